package com.drarinex.capture.javaswigast;
import FrontierAPISwig.AnnotationPair;
import FrontierAPISwig.AnnotationPairArenaVec;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.E_assign;
import FrontierAPISwig.E_deref;
import FrontierAPISwig.E_fieldAcc;
import FrontierAPISwig.E_funCall;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_aggregate;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;

import com.android.jack.eclipse.jdt.core.compiler.CategorizedProblem;
import com.android.jack.eclipse.jdt.core.compiler.CharOperation;
import com.android.jack.eclipse.jdt.core.compiler.IProblem;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Annotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AnnotationMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Argument;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.AnnotationBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ElementValuePair;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JackASTEmitter {
	ErrorState errorState;
	boolean handleMissingTypes;

	TranslationUnit tu;
	TypeGen typeGen;
	ClassInfo currentClass;
	MethodInfo currentMethod;
	Map<String, MethodInfo> methodInfos;

	private vector_annotation_t xlateAnnotationBindings(AnnotationBinding[] annotationBindings) {
		vector_annotation_t annotations = vector_annotation_t.create();
		for (AnnotationBinding annotationBinding : annotationBindings) {
			// && binds tighter than ||. With handleMissingTypes off, every binding is translated.
			// With it on, null bindings and bindings whose type is missing are dropped.
			if (!handleMissingTypes || annotationBinding != null
					&& !(annotationBinding.getAnnotationType() instanceof MissingTypeBinding)) {
				FrontierAPISwig.Annotation annotation = xlateAnnotationBinding(annotationBinding);
				annotations.push_back(annotation);
			}
		}
		return annotations;
	}

	private FrontierAPISwig.Annotation xlateAnnotationBinding(AnnotationBinding annotationBinding) {
		// Step 1: create an annotation object for the annotation type
		ReferenceBinding annotationTypeBinding = annotationBinding.getAnnotationType();
		fe_class_type_t annotationType = getClass(annotationTypeBinding);
		FrontierAPISwig.Annotation annotation = FrontierAPISwig.Annotation.create(annotationType);

		// Step 2: Get the method bindings from either the annotation declaration or the binding
		List<MethodBinding> methodBindings = new ArrayList<>();
		// The declaration can be read only when the type comes from source and still has a scope.
		// Otherwise the members come from the binding's methods().
		boolean canAccessDeclarationFromBinding = (annotationTypeBinding instanceof SourceTypeBinding
				&& ((SourceTypeBinding) annotationTypeBinding).scope != null);
		if (canAccessDeclarationFromBinding) {
			TypeDeclaration typeDeclaration =
					((SourceTypeBinding) annotationTypeBinding).scope.referenceContext;
			if (!isEmptyArray(typeDeclaration.methods)) {
				// Only MethodDeclaration members become annotation elements. Other declarations in
				// the annotation body are filtered out.
				methodBindings.addAll(Arrays.stream(typeDeclaration.methods)
						.filter(methodDeclaration -> methodDeclaration instanceof MethodDeclaration)
						.map(methodDeclaration -> methodDeclaration.binding)
						.collect(Collectors.toList()));
			}
		} else {
			methodBindings.addAll(Arrays.asList(annotationTypeBinding.methods()));
		}

		if (!methodBindings.isEmpty()) {
			AnnotationPairArenaVec annotationPairArenaVec = AnnotationPairArenaVec.create();

			// Step 3: Gather up all of the values that were explicitly set
			ElementValuePair[] elementValuePairs = annotationBinding.getElementValuePairs();
			Map<String, Object> elementValueMap = new HashMap<>();

			if (!isEmptyArray(elementValuePairs)) {
				// With handleMissingTypes off, nothing is filtered. A null value or a repeated
				// name then makes Collectors.toMap throw.
				elementValueMap.putAll(Arrays.stream(elementValuePairs)
						.filter(pair -> !handleMissingTypes || (pair != null
								&& pair.getName() != null && pair.getValue() != null))
						.collect(Collectors.toMap(
								pair -> String.valueOf(pair.getName()),
								ElementValuePair::getValue)));
			}

			// Step 4: Go through the list of members and add them as annotation_pairs, translating
			// each value and handling defaults
			for (MethodBinding methodBinding : methodBindings) {
				String name = String.valueOf(methodBinding.selector);
				// An explicitly set value wins over the member's declared default. A member with
				// neither ends up null.
				Object value =
						elementValueMap.containsKey(name) ? elementValueMap.get(name) : methodBinding.getDefaultValue();

				FrontierAPISwig.Initializer initializer;
				// A member with no value is fatal unless missing types are tolerated. In that case
				// it gets an empty aggregate initializer so the pair still exists.
				if (value == null) {
					String annotationName = annotationType.get_name();
					if (!handleMissingTypes) {
						throw new IllegalStateException(
								"Value missing for annotation " + annotationName + " with key named " + name);
					}
					ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<>();
					initializer = IN_aggregate.create(initializers, null);
				} else {
					initializer = xlateAnnotationValue(value, methodBinding.returnType.isArrayType());
				}

				// Only names found among the explicit element values are PI_EXPLICIT. Values taken
				// from defaults are marked implicit.
				int isImplicit = elementValueMap.containsKey(name) ?
						PossiblyImplicit.PI_EXPLICIT : PossiblyImplicit.PI_IMPLICIT;
				AnnotationPair annotationPair = AnnotationPair.createc(name, initializer, isImplicit);
				annotationPairArenaVec.push_back(annotationPair);
			}
			annotation.setContents(annotationPairArenaVec);
		}
		return annotation;
	}

	/**
	 * Builds the function-type flags. Every function gets FT_EXN_SPEC; a static varargs method,
	 * for example, gets FT_EXN_SPEC | FT_VARARG_ARRAY and no FT_METHOD.
	 */
	private byte xlateFunctionTypeFlags(boolean isStaticMethod, boolean isVarArgsMethod) {
		byte flags = (byte) function_type_t.function_type_flags_t.FT_NONE;
		flags |= function_type_t.function_type_flags_t.FT_EXN_SPEC;  // Java has checked exceptions
		if (!isStaticMethod) {
			flags |= function_type_t.function_type_flags_t.FT_METHOD;
		}

		if (isVarArgsMethod) {
			flags |= function_type_t.function_type_flags_t.FT_VARARG_ARRAY;
		}
		return flags;
	}

	private void xlateInstanceFieldsInitMethodDefinition(fe_function_t func) {
		// The instance field initializations have no method in the JDT AST, so synthesize one.
		MethodInfo saveMethod = currentMethod;
		// The synthesized method has no parameters and returns void. It is registered under the
		// function's name so later lookups by name find it.
		currentMethod = new MethodInfo(func,
				TypeBinding.NO_PARAMETERS, TypeBinding.VOID, "<instance_field_initializations>", null);
		methodInfos.put(func.getName(), currentMethod);
		// The synthetic "this" must be added before the scope is created and the statements are
		// built, since each field assignment reads it through getThisParam().
		currentMethod.addParameter(func.getDeclLoc(),
				"this", DeclFlags.DF_NONE, currentClass.getDrarinexType(), null);

		currentMethod.createScope(false, false);
		try {
			// With handleMissingTypes on, field declarations whose binding is null are skipped.
			// Initializer blocks are always kept.
			ArrayList<Statement> statements = currentClass.fieldDeclsWithInit.stream()
					.filter(field -> !handleMissingTypes
							|| (field instanceof Initializer)
							|| field.binding != null)
					.map(field -> {
				if (field instanceof Initializer) {
					return xlateBlock(((Initializer) field).block);
				} else {
					E_variable thisVar = E_variable.create(
							EmitSourceRegion.getUnknownRegion(),
							currentMethod.getThisParam().getType(),
							currentMethod.getThisParam());
					E_deref thisDeref = E_deref.create(
							EmitSourceRegion.getUnknownRegion(),
							currentClass.drarinexClass,
							thisVar);
					// The field access is written as an implicit this->field because the source
					// has no explicit receiver.
					thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
					field_t drarinexField = getField(field.binding);

					E_fieldAcc lhs = E_fieldAcc.create(
							EmitSourceRegion.getUnknownRegion(), drarinexField.get_type(), thisDeref, drarinexField);
					Expression rhs;
					try {
						rhs = xlateExpression(field.initialization);
					} catch (Exception e) {
						String fieldName = drarinexField.get_owner_class().get_name()
								+ "." + drarinexField.get_name();
						errorState.handleRecoverableError(
								e, "Initialization of field '" + fieldName + "'");
						rhs = createErrorExpression(EmitSourceRegion.getUnknownRegion());
						return createStatementExpression(rhs);
					}
					E_assign assign = E_assign.create(xlateLocation(field),
							lhs.get_type_t(),
							lhs,
							BinaryOp.BIN_ASSIGN,
							xlateImplicitCast(field.initialization, rhs, field.binding.type));
					return createStatementExpression(assign);
				}
			}).collect(Collectors.toCollection(ArrayList::new));

			S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(),
					statements,
					currentMethod.getCurrentScope());
			bodyStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
			func.setBody(bodyStmt);
		} catch (Exception e) {
			errorState.handleRecoverableError(
					e, "Initializer of class '" + currentClass.getName() + "'");
		} finally {
			// The scope and the previous current method are restored even on failure, so the
			// enclosing method's state is unchanged.
			currentMethod.popScope();
			currentMethod = saveMethod;
		}
	}

	private boolean classNeedsEnclosingInstance(ReferenceBinding binding) {
		ClassInfo classInfo = getClassInfo(binding);
		return classInfo.needsEnclosingInstance();
	}

	public static boolean problemIsRealError(IProblem p, boolean handle_missing_types) {
		if (handle_missing_types) {
			switch (p.getID()) {
			case 16777219:
			case 67108965:
			case 134217859:
				return true;
			default:
				// Otherwise only problems of these two categories count
				int errorCategory = p.getID() & ~0xffffff;
				return errorCategory == 1073741824 || errorCategory == 1610612736;
			}
		}
		switch (p.getID()) {
		// Problem IDs that are never treated as real errors
		case 16777384:
		case 16777540:
		case 536870963:
		case 536871061:
		case 536871073:
			return false;
		default:
			return p.isError();
		}
	}
	private boolean methodBodyHasErrors(AbstractMethodDeclaration methodDeclaration) {
		if (!methodDeclaration.hasErrors()) {
			return false;
		} else {
			// Look through the compilation errors and see if there are any real ones within the
			// bounds of the method body.
			CategorizedProblem[] errors = methodDeclaration.compilationResult.getErrors();
			if (!isEmptyArray(errors)) {
				for (IProblem p : errors) {
					// Only problems whose start offset lies within bodyStart..bodyEnd, both ends
					// inclusive, are considered for the body.
					if (p.getSourceStart() >= methodDeclaration.bodyStart
							&& p.getSourceStart() <= methodDeclaration.bodyEnd) {
						if (problemIsRealError(p, this.handleMissingTypes)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void xlateAbstractMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
		// With missing types tolerated, a method without a binding is skipped entirely. Everything
		// below dereferences the binding.
		if (handleMissingTypes && methodDeclaration.binding == null) {
			return;
		}
		EmitSourceRegion methodLoc = xlateLocation(methodDeclaration);
		fe_function_t func = xlateMethodBinding(methodLoc, methodDeclaration.binding);
		tu.addFunction(func);
		// Enum and anonymous-class constructors get no DECLARE cross-reference.
		if (!isEnumConstructor(methodDeclaration.binding)
				&& !isAnonymousClassConstructor(methodDeclaration.binding)) {
			addXref(func, XrefVerb.DECLARE, methodDeclaration);
		}
		if (methodDeclaration instanceof MethodDeclaration) {
			MethodDeclaration m = (MethodDeclaration) methodDeclaration;
			processTypeRef(m.returnType);
		}
		if (methodDeclaration instanceof AnnotationMethodDeclaration) {
			AnnotationMethodDeclaration annMethod = (AnnotationMethodDeclaration) methodDeclaration;
			try {
				xlateExpression(annMethod.defaultValue);
				xlateExpression(annMethod.defaultValue);
			} catch (Exception e) {
				String methodName = func.get_pretty_name();
				errorState.handleRecoverableError(
						e, "Default value expression for '" + methodName + "'");
			}
		}
		// This is an identity check against the shared empty-annotations array.
		if (methodDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
			vector_annotation_t annotations = vector_annotation_t.create();
			if (!isEmptyArray(methodDeclaration.annotations)) {
				for (Annotation ann : methodDeclaration.annotations) {
					try {
						processAnnotation(ann);
						// An annotation with no compiler binding is still processed, but it is
						// added to the list only when missing types are not tolerated or the
						// binding exists.
						if (!handleMissingTypes || ann.getCompilerAnnotation() != null) {
							FrontierAPISwig.Annotation annotation =
									xlateAnnotationBinding(ann.getCompilerAnnotation());
							annotations.push_back(annotation);
						}
					} catch (Exception e) {
						String methodName = func.get_pretty_name();
						String annotationTypeName = String.valueOf(CharOperation.concatWith(ann.type.getTypeName(), '.'));
						errorState.handleRecoverableError(e, "Annotation '"
								+ annotationTypeName + "' for method '" + methodName + "'");
					}
				}
			}
			// DF_ANNOTATED is set only if at least one annotation was actually translated.
			if (!annotations.empty()) {
				func.setDflags(func.getDflags() | DeclFlags.DF_ANNOTATED);
				currentClass.drarinexClass.addMethodAnnotations(func, annotations);
			}
		}

		if (!isEmptyArray(methodDeclaration.arguments)) {
			for (int i = 0; i < methodDeclaration.arguments.length; i++) {
				Argument param = methodDeclaration.arguments[i];
				processTypeRef(param.type);
			}
		}
		processTypeRefs(methodDeclaration.thrownExceptions);

		// Abstract methods get a declaration but no body, parameters or scope.
		if (methodDeclaration.isAbstract()) {
			return;
		}
		// In missing-types mode, a method whose mangled name already has a MethodInfo entry is not
		// given a body again.
		if (handleMissingTypes && methodInfos.get(getMangledMethodName(methodDeclaration.binding)) != null) {
			return;
		}

		MethodInfo saveMethod = currentMethod;
		currentMethod = getMethodInfo(methodDeclaration.binding);
		currentMethod.hasErrors = methodDeclaration.hasErrors();
		currentMethod.createScope(false, false);
		try {
			// Instance methods take "this" as their first parameter, ahead of any synthetic
			// parameters and the declared arguments.
			if (!methodDeclaration.isStatic()) {
				currentMethod.addParameter(methodLoc,
						"this", DeclFlags.DF_NONE, currentClass.getDrarinexType(), null);
			}

			// Enum constructors get the synthetic name and ordinal parameters.
			if (isEnumConstructor(methodDeclaration.binding)) {
				currentMethod.addParameter(methodLoc, "$name", DeclFlags.DF_NONE,
						typeGen.make_VM_ref(getJavaLangString()), null);
				currentMethod.addParameter(methodLoc, "$ordinal", DeclFlags.DF_NONE,
						typeGen.get_java_int(), null);
			} else if (anonymousConstructorRequiresEnclosingClassRefParameter(methodDeclaration.binding)) {
				// The anonymous constructor's first parameter is an instance of the enclosing type;
				// it gets no name.
				currentMethod.addParameter(methodLoc, "", DeclFlags.DF_NONE,
						xlateType(getSuperClassEnclosingType(methodDeclaration.binding)), null);
			}

			if (!isEmptyArray(methodDeclaration.arguments)) {
				for (int i = 0; i < methodDeclaration.arguments.length; i++) {
					final Argument param = methodDeclaration.arguments[i];
					type_t type;
					// In missing-types mode, or when the source has no type reference, parameter
					// types come from the method binding. Otherwise they come from the resolved
					// source type.
					if (handleMissingTypes || param.type == null) {
						type = xlateType(methodDeclaration.binding.parameters[i]);
					} else {
						type = xlateType(param.type.resolvedType);
					}
					int declarationFlags = modifiersToDeclarationFlags(param.modifiers);
					LocalVariableBinding binding = param.binding;
					vector_annotation_t annotations = null;
					// Parameter annotations are attached only when the binding carries some.
					if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
						declarationFlags |= DeclFlags.DF_ANNOTATED;
						processAnnotations(param.annotations);
						annotations = xlateAnnotationBindings(binding.getAnnotations());
					}
					String name = String.valueOf(param.name);
					EmitSourceRegion loc = xlateLocation(param);
					parameter_t covParam = currentMethod.addParameter(loc,
							name, declarationFlags, type, annotations);
					if (!methodDeclaration.isNative()) {
						addLocalXref(covParam, XrefVerb.DECLARE, currentMethod.drarinexFunc, param);
					}
				}
			}

			S_compound compound;
			ArrayList<Statement> bodyStatements = new ArrayList<>();
			// When the body has real errors, an empty body is installed first so the function
			// still has one. The exception that follows is caught below and reported as
			// recoverable.
			if (methodBodyHasErrors(methodDeclaration)) {
				EmitSourceRegion loc = xlateLocation(methodDeclaration.bodyStart, methodDeclaration.bodyEnd);
				compound = S_compound.create(loc, bodyStatements, currentMethod.getCurrentScope());
				currentMethod.drarinexFunc.setBody(compound);
				// A body with real errors is left empty instead of being translated.
				throw new NativeCompilationFailureException("Native compilation failure");
			}

			boolean hasNonStaticFields = Arrays.stream(methodDeclaration.binding
					.declaringClass.fields()).anyMatch(field -> !field.isStatic());
			if (methodDeclaration.isConstructor()) {
				ConstructorDeclaration ctorDecl = (ConstructorDeclaration) methodDeclaration;
				ExplicitConstructorCall ctorCall = ctorDecl.constructorCall;
				// The field-initialization call is inserted only when the constructor delegates to
				// a superclass constructor. A constructor calling this(...) reaches it through the
				// constructor it delegates to, so fields are initialized once. The call is placed
				// before the constructor's own statements.
				if (hasNonStaticFields
						&& ctorCall != null
						&& ctorCall.isSuperAccess()) {
					createInstanceFieldInitMethodCall(bodyStatements);
				}
				initializeCtorInits((ConstructorDeclaration) methodDeclaration);
			}

			// Native methods get a null body.
			if (methodDeclaration.isNative()) {
				compound = null;
			} else {
				appendStatementsToList(methodDeclaration.statements, bodyStatements);

				EmitSourceRegion loc;
				// A default constructor has no source body, so the class's declaration location is
				// used instead.
				if (methodDeclaration.isDefaultConstructor()) {
					loc = currentClass.drarinexClass.getDeclLoc();
				} else {
					loc = xlateLocation(methodDeclaration.bodyStart, methodDeclaration.declarationSourceEnd);
				}
				compound = S_compound.create(loc, bodyStatements, currentMethod.getCurrentScope());
			}
			currentMethod.drarinexFunc.setBody(compound);
		} catch (Exception e) {
			String methodName = currentMethod.drarinexFunc.get_pretty_name();
			errorState.handleRecoverableError(e, "Body of method '" + methodName + "'");
		} finally {
			currentMethod.popScope();
		}
		// This restore runs only after the try block completes. The catch block handles any
		// exception from the body, so the restore is reached on the normal path.
		currentMethod = saveMethod;
	}

	private void createInstanceFieldInitMethodCall(ArrayList<Statement> bodyStatements) {
		// This name must match the name under which the synthesized
		// "<instance_field_initializations>" method was registered, including the "()void" suffix.
		// Otherwise the lookup fails and this method throws.
		final String methodName = currentClass.getName()
				+ ".<instance_field_initializations>()void";
		final fe_function_t synthesizedFunction = getMethod(methodName);
		if (synthesizedFunction == null) {
			throw new IllegalStateException("Cannot find instance field init method for class "
					+ currentClass.getName());
		}
		ArrayList<Expression> args = new ArrayList<>();

		// The only argument is the constructor's own "this", which the synthesized method receives
		// as its "this" parameter.
		args.add(E_variable.create(EmitSourceRegion.getUnknownRegion(),
				currentMethod.getThisParam().getType(),
				currentMethod.getThisParam()));
		E_funCall funCall = E_funCall.create(
				currentMethod.drarinexFunc.getDeclLoc(),
				typeGen.get_void(),
				E_variable.create(EmitSourceRegion.getUnknownRegion(),
						synthesizedFunction.get_type(),
						synthesizedFunction),
				args);
		funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
		funCall.setIsMethodCall(true);
		// Wrap the func call in a statement expression (S_expr).
		Statement sExpr = createStatementExpression(funCall);
		bodyStatements.add(sExpr);
	}
}
