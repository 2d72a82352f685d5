package com.drarinex.capture.javaswigast;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.Declaration;
import FrontierAPISwig.E_floatLit;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_zero;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.ast;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_type_t;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import org.eclipse.jdt.internal.compiler.ast.CharLiteral;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.DoubleLiteral;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FloatLiteral;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.IntLiteral;
import org.eclipse.jdt.internal.compiler.ast.LongLiteral;
import org.eclipse.jdt.internal.compiler.ast.NullLiteral;
import org.eclipse.jdt.internal.compiler.ast.NumberLiteral;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.IntersectionTypeBinding18;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.PolyTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;
import org.eclipse.jdt.internal.compiler.lookup.VariableBinding;

public class InternalASTEmitter {
	EmitConfiguration config;
	boolean handleMissingTypes;
	CompilationUnitDeclaration cu;
	TranslationUnit tu;
	TypeGen typeGen;
	InputFile srcFile;
	ClassInfo currentClass;
	MethodInfo currentMethod;
	/**
	 * @see InternalASTEmitter#xlateExtendedLocation(int, int)
	 *
	 */
	static class ExtendedEmitSourceRegion {
		EmitSourceRegion loc;
		int column; /* Zero unless the column is 255 or greater outside webapp mode */
		public String toString() {
			return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
		}
	}
	/**
	 * Convert AST location into an ExtendedEmitSourceRegion record
	 *
	 * @param astNode
	 * @return ExtendedEmitSourceRegion record representing the specified AST node
	 */
	private ExtendedEmitSourceRegion xlateExtendedLocation(ASTNode astNode) {
		int startPos = astNode.sourceStart();
		int stopPos = astNode.sourceEnd();
		return xlateExtendedLocation(startPos, stopPos);
	}
	/**
	 * Removes enclosing parentheses (if any) from the location of an AST node. The number
	 * of parentheses is taken from the node's bits; when the span does not simply shrink by
	 * those parentheses, the expected string is searched for in the node's source text.
	 *
	 * @param astNode
	 * @param expectedStr the text the adjusted location is expected to cover. It is possible
	 *   that the expected string could occur more than once in the source span containing the AST node.
	 * @return location of the AST node without enclosing parentheses
	 */
	private ExtendedEmitSourceRegion xlateLocationRemoveParenIfNecessary(ASTNode astNode, char[] expectedStr) {
		int startPos = astNode.sourceStart();
		int stopPos = astNode.sourceEnd();
		// Parenthesis count is packed into the node's bits; masking then shifting gives how many
		// enclosing pairs JDT recorded, e.g. ((x)) gives 2.
		int parenCount = (astNode.bits & ASTNode.ParenthesizedMASK) >> ASTNode.ParenthesizedSHIFT;
		if(parenCount > 0) {
			int astLength = stopPos - startPos + 1;
			int expectedLength = expectedStr.length;
			if(astLength != expectedLength) {
				// When the span is exactly the expected text plus one character per parenthesis on
				// each side, trimming both ends is enough: a span of 7 for "abc" with 2 pairs
				// becomes 3 after moving start and stop inward by 2.
				if(astLength == expectedLength + parenCount*2) {
					startPos += parenCount;
					stopPos -= parenCount;
				} else {
					String sourceText = getSourceText(astNode);
					int offset = sourceText.indexOf(new String(expectedStr));
					// An offset of 0 or -1 leaves the span unchanged; 0 means the text already
					// starts at the node start, and -1 means it was not found. Only the first
					// occurrence is used.
					if(offset > 0) {
						startPos += offset;
						stopPos = startPos + expectedLength - 1;
					}
				}
			}
		}
		return xlateExtendedLocation(startPos, stopPos);
	}

	/**
	 * For an ArrayTypeReference whose span does not match the token plus its square brackets,
	 * the location is narrowed to the token by looking for it in the source text associated
	 * with the AST node. Other type references use their own location.
	 *
	 * @param typeRef TypeReference whose location is needed
	 * @return ExtendedEmitSourceRegion for the specified TypeReference
	 */
	private ExtendedEmitSourceRegion xlateLocationTypeRef(TypeReference typeRef) {
		if(typeRef instanceof ArrayTypeReference) {
			ArrayTypeReference arrayTypeRef = (ArrayTypeReference)typeRef;
			int startPos = arrayTypeRef.sourceStart();
			int stopPos = arrayTypeRef.sourceEnd();
			int typeRefLen = stopPos - startPos + 1;
			// An array type spans its token plus two bracket characters per dimension, e.g.
			// "int[][]" is 3 + 2*2 = 7. Any other length means extra text such as whitespace or
			// annotations is inside the span.
			if(typeRefLen != arrayTypeRef.token.length + 2*arrayTypeRef.dimensions) {
				String sourceText = getSourceText(arrayTypeRef);
				int offset = sourceText.indexOf(new String(arrayTypeRef.token));
				// As with the parenthesis case, an offset of 0 or -1 keeps the whole span;
				// otherwise the region covers only the first occurrence of the token.
				if(offset > 0) {
					startPos += offset;
					stopPos = startPos + arrayTypeRef.token.length - 1;
				}
			}
			return xlateExtendedLocation(startPos, stopPos);
		}
		return xlateExtendedLocation(typeRef);
	}

	/**
	 * Convert source location belonging to JDT AST into an ExtendedEmitSourceRegion record.
	 * Outside webapp mode, columns of 255 or greater are also recorded in the column field
	 * of the record. Unknown positions give the unknown region.
	 *
	 * @param startPos offset within the source for range start
	 * @param stopPos offset within the source for range end
	 * @return corresponding location record
	 */
	private ExtendedEmitSourceRegion xlateExtendedLocation(int startPos, int stopPos) {
		ExtendedEmitSourceRegion eloc = new ExtendedEmitSourceRegion();
		eloc.column = 0;
		/* -1 marks an unknown position */
		if(startPos == -1 || stopPos == -1) {
			eloc.loc = EmitSourceRegion.getUnknownRegion();
			return eloc;
		}
		int[] lineSep = cu.compilationResult().getLineSeparatorPositions();
		int[] start = InternalASTHelper.getLineColumn(lineSep, startPos);
		int[] stop = InternalASTHelper.getLineColumn(lineSep, stopPos);
		/* Drarinex uses 1-based lines and columns */
		eloc.column = 0; /* Unless set below */
		EmitSourceLoc startLoc;
		EmitSourceLoc stopLoc;
		if(config.webappMode) {
			// Webapp mode maps the position through the library instead of creating the location
			// directly; both forms take 1-based line and column.
			startLoc = ast.get_mapped_source_location_webapp(srcFile.getFileNameStr(), start[0]+1, start[1]+1);
			stopLoc = ast.get_mapped_source_location_webapp(srcFile.getFileNameStr(), stop[0]+1, stop[1]+1);
		} else {
			startLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), start[0]+1, start[1]+1);
			stopLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), stop[0]+1, stop[1]+1);

			// Columns of 255 or more are also kept in the column field, so the record holds the
			// exact value alongside the region. Webapp mode never sets it.
			if(start[1]+1 >= 255) {
				eloc.column = start[1]+1;
			}
		}
		eloc.loc = EmitSourceRegion.create(startLoc, stopLoc);
		return eloc;
	}

	private EmitSourceRegion xlateLocation(int startPos, int stopPos) {
		ExtendedEmitSourceRegion eloc = xlateExtendedLocation(startPos, stopPos);
		return eloc.loc; 
	}

	private EmitSourceRegion xlateLocation(long pos) {
		/* JDT combines the start and stop positions into a single long with start pos in the high
		 * 32 bits and the stop pos in the low 32 bits.
		 */
		return xlateLocation((int)(pos>>32), (int)(pos & 0xFFFFFFFFL));
	}

	private ExtendedEmitSourceRegion xlateExtendedLocation(long pos) {
		/* JDT combines the start and stop positions into a single long with start pos in the high
		 * 32 bits and the stop pos in the low 32 bits.
		 */
		return xlateExtendedLocation((int)(pos>>32), (int)(pos & 0xFFFFFFFFL));
	}

	/**
	 * Convert the ID for Java Primitive types to a type_t structure.
	 * 
	 * @param typeId
	 *            the id for a primitive type. Must be one of the following:
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_char},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_short},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_boolean},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_long},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_double},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_float},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_int} or
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_byte}
	 * @return a type_t structure for the primitive type.
	 */
	private type_t xlatePrimitiveTypeId(int typeId) {
		// Any id outside the eight primitives, including T_void, throws, so callers must test for
		// void before calling here.
		switch(typeId) {
		case TypeIds.T_boolean: return typeGen.get_java_boolean();
		case TypeIds.T_byte: return typeGen.get_java_byte();
		case TypeIds.T_char: return typeGen.get_java_char();
		case TypeIds.T_double: return typeGen.get_java_double();
		case TypeIds.T_float: return typeGen.get_java_float();
		case TypeIds.T_int: return typeGen.get_java_int();
		case TypeIds.T_long: return typeGen.get_java_long();
		case TypeIds.T_short: return typeGen.get_java_short();
		default:
			throw new IllegalArgumentException("Unrecognized type id "+typeId);
		}
	}

	/**
	 * Create a type_t structure based on a TypeBinding instance. It may make type references
	 * that are not directly representative of the source code. This may be an issue for
	 * anonymous inner classes or other types that have no explicit type references associated
	 * with them. Generally this function assumes that the type is referenced to create or
	 * handle a variable of this type rather than defining the actual class structure. 
	 * 
	 * @param typeBinding TypeBinding representing the type to be converted
	 * @return a type_t structure
	 */
	private type_t xlateType(TypeBinding typeBinding) {
		type_t result;
		// A null binding maps to java.lang.Object whether or not missing types are handled.
		if(typeBinding == null) {
			if(handleMissingTypes) {
				/* For lack of anything better, use java.lang.Object for a missing type */
				result = typeGen.make_VM_ref(getJavaLangObject());
			} else {
				result = typeGen.make_VM_ref(getJavaLangObject());
			}
		} else if(typeBinding instanceof IntersectionTypeBinding18) {
			/* For an IntersectionTypeBinding its super class is used */
			fe_class_type_t clazz = getClass(typeBinding.superclass());
			result = typeGen.make_VM_ref(clazz);
		} else if(handleMissingTypes && typeBinding instanceof ProblemReferenceBinding) {
			/* An unresolved type reference uses the closest matching type */
			typeBinding = typeBinding.closestMatch();
			fe_class_type_t clazz = getClass(typeBinding);
			result = typeGen.make_VM_ref(clazz);
		} else if(   typeBinding.isClass()
				  || typeBinding.isEnum()
				  || typeBinding.isArrayType()
				  || typeBinding.isInterface()) {
			/* This branch handles a mix of basic classes or class derived types. Enum
			 * types are class-like in Java.
			 */
			fe_class_type_t clazz = getClass(typeBinding);
			result = typeGen.make_VM_ref(clazz);
		} else if(typeBinding.id == TypeIds.T_void) {
			result = typeGen.get_void();
		} else if(typeBinding.isPrimitiveType()) {
			result = xlatePrimitiveTypeId(typeBinding.id);
		} else if (typeBinding.id == TypeIds.T_null) {
			result = typeGen.get_void_p();
		} else if(handleMissingTypes && typeBinding instanceof PolyTypeBinding) {
			result = typeGen.make_VM_ref(getJavaLangObject());
		} else {
			result = warnUnimplementedType(typeBinding);
		}
		return result;
	}

	/**
	 * Create a function_type_t structure based on a MethodBinding instance. It may make type
	 * references that are not directly representative of the source code. This may be an issue
	 * for anonymous inner classes or other types that have no explicit type references
	 * associated with them.
	 * 
	 * @param method MethodBinding representing the type to be converted
	 * @return a function_type_t structure
	 */
	private function_type_t xlateFunctionType(MethodBinding method) {
		// Parameter order is fixed: the self-reference first for instance methods, then any
		// implied parameters, then the declared parameters. Emitted calls must supply arguments in
		// the same order.
		type_t returnType = xlateType(method.returnType);
		byte flags = xlateFunctionTypeFlags(method.isStatic(), method.isVarargs());
		vector_type_t paramTypes = vector_type_t.create();
		/* If method is not static then add the implied self-reference parameter */
		if(!method.isStatic()) {
			paramTypes.push_back(xlateType(method.declaringClass));
		}
		/* Implied parameters that have no declarations in the source code are
		 * added here so that the function type has all parameters on it.
		 */
		if(isEnumConstructor(method)) {
			// Enum constructors take an implied name String and ordinal int ahead of the declared
			// parameters.
			paramTypes.push_back(typeGen.make_VM_ref(getJavaLangString()));
			paramTypes.push_back(typeGen.get_java_int());
		} else if(anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
			// An anonymous class whose superclass needs an enclosing instance takes that instance
			// as an extra leading parameter.
			paramTypes.push_back(xlateType(getSuperClassEnclosingType(method)));
		}
		// The sentinel comparisons skip the loop for the shared empty arrays; any other array,
		// even an empty one, is iterated.
		if(method.parameters != Binding.NO_PARAMETERS) {
			for(TypeBinding paramTypeBinding : method.parameters) {
				paramTypes.push_back(xlateType(paramTypeBinding));
			}
		}
		vector_type_t exceptionSpecifications = vector_type_t.create();
		if(method.thrownExceptions != Binding.NO_EXCEPTIONS) {
			for(ReferenceBinding exception: method.thrownExceptions) {
				exceptionSpecifications.push_back(xlateType(exception));
			}
		}
		function_type_t funcType = function_type_t.get_function(paramTypes,
		                         returnType, flags, new BitmapByte(), exceptionSpecifications,
		                         PerInvocationInfo.getInvocInfo().getTypeCache());
		return funcType;
	}

	private boolean isEnumConstructor(MethodBinding method) {
		return method.isConstructor() && method.declaringClass.isEnum();
	}
	private boolean isAnonymousClassConstructor(MethodBinding method) {
		return method.isConstructor() && method.declaringClass.isAnonymousType();
	}
	private boolean anonymousConstructorRequiresEnclosingClassRefParameter(MethodBinding method) {
		return isAnonymousClassConstructor(method)
			&& classNeedsEnclosingInstance(method.declaringClass.superclass());
	}

	private boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}
	
	/**
	 * Determines if the variable named by the specified variable binding happens
	 * to be a captured local variable that belongs to an enclosing method. An
	 * example of this is shown below.
	 *
	 * <code><pre>
	 *   class Outer {
	 *     void method1() {
	 *       final int i = 0;
	 *       new Thread() {
	 *         void run() {
	 *           method1();
	 *           printf(i);
	 *         }
	 *       }.start();
	 *     }
	 *   }
	 * </pre></code>
	 *
	 * In this example {@code method1} is an enclosing method and {@code i}
	 * is a captured local variable.
	 *    
	 * @param variableBinding a reference to the variable in question.
	 * @return true if captured, false otherwise.
	 */
	private boolean isCapturedLocalVariable(VariableBinding variableBinding) {
		String name = String.valueOf(variableBinding.name);
		// A variable counts as captured only inside a nested class, while translating a method
		// that does not itself declare the name, and only for local variable bindings. Field
		// bindings never qualify.
		return currentClass.hasEnclosingClass()
			&& currentMethod != null
			&& currentMethod.getVariable(name) == null
			&& variableBinding instanceof LocalVariableBinding;
	}
	private boolean isAssignedTo(ASTNode astNode) {
		// Bit 0x2000 of the node's bits serves as an assigned-to marker; makeAssignedTo sets the
		// same bit, so the two must agree.
		return (astNode.bits & 0x2000) != 0;
	}
	private void makeAssignedTo(ASTNode astNode) {
		astNode.bits |= 0x2000;
	}
	private fe_global_variable_t getStaticField(FieldBinding staticFieldBinding) {
		return xlateStaticFieldBinding(EmitSourceRegion.getUnknownRegion(), staticFieldBinding);
	}
	private fe_global_variable_t xlateStaticFieldBinding(EmitSourceRegion loc, FieldBinding staticFieldBinding) {
		String fieldName = String.valueOf(staticFieldBinding.name);
		String className = getQualifiedTypeName(staticFieldBinding.declaringClass);
		// Only static fields may be turned into globals; an instance field here throws rather than
		// being emitted as a global.
		if(!staticFieldBinding.isStatic()) {
			throw new IllegalStateException("Field "+fieldName+" in class "+className+" is not a static field");
		}
		ClassInfo classInfo = getClassInfo(staticFieldBinding.declaringClass);
		fe_global_variable_t staticField = classInfo.getStaticField(fieldName);
		// An already known field is reused. A known location replaces the stored declaration
		// location, while an unknown one leaves it as it is, so lookups by reference do not
		// overwrite a real declaration site.
		if(staticField != null) {
			if(loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
				staticField.setDeclLoc(loc);
			}
			return staticField;
		}
		type_t type = xlateType(staticFieldBinding.type);
		int modifiers = staticFieldBinding.modifiers; 
		int visibility = modifiersToAccessKeyword(modifiers);
		int declarationFlags = modifiersToDeclarationFlags(modifiers);
		boolean isEnum = (staticFieldBinding.modifiers & ClassFileConstants.AccEnum) != 0;
		// Enum constants are marked compiler generated because their declarations come from enum
		// syntax rather than an ordinary field declaration.
		if(isEnum) {
			declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		}
		staticField = classInfo.addStaticField(loc, declarationFlags, visibility, fieldName, type);
		// A field is registered with the translation unit only when first created, so repeated
		// lookups do not add duplicate global references.
		tu.addGlobalReference(staticField);
		return staticField;
	}

	/**
	 * Set the declaration AST of the static field and add the field to the translation
	 * unit's globals.
	 */
	private void setDeclAstForStaticField(fe_global_variable_t staticField) {
		Declaration declaration = Declaration.create(staticField, IN_zero.create());
		staticField.setDeclAst(declaration);
		tu.addGlobal(staticField);
	}
	private field_t getField(FieldBinding fieldBinding) {
		return xlateFieldBinding(EmitSourceRegion.getUnknownRegion(), fieldBinding);
	}
	private field_t xlateFieldBinding(EmitSourceRegion loc, FieldBinding fieldBinding) {
		// Fields of parameterized types are resolved to their original binding, so every
		// instantiation shares one field entry per declaring class.
		if(fieldBinding.original() != null)
			fieldBinding = fieldBinding.original();
		String fieldName = String.valueOf(fieldBinding.name);
		ClassInfo classInfo = getClassInfo(fieldBinding.declaringClass);
		field_t field = classInfo.getField(fieldName);
		if(field != null) {
			if(loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
				field.set_location(loc);
			}
			return field;
		}
		type_t type = xlateType(fieldBinding.type);
		int visibility = modifiersToAccessKeyword(fieldBinding.modifiers);
		int declarationFlags = modifiersToDeclarationFlags(fieldBinding.modifiers);
		field = classInfo.addField(loc, declarationFlags, visibility, fieldName, type);
		// As with static fields, the reference is added once, on first creation.
		tu.addFieldReference(field);
		return field;
	}
	
	private void xlateFieldDeclarations(FieldDeclaration[] fieldDeclarations) {
		List<FieldDeclaration> fieldDeclarationList = new ArrayList<FieldDeclaration>(Arrays.asList(fieldDeclarations));
		Map<Boolean, List<FieldDeclaration>> partitionedFields =
				fieldDeclarationList
				.stream()
				.filter(fieldDeclaration -> ! (fieldDeclaration instanceof Initializer))
				.collect(Collectors.partitioningBy(fieldDeclaration -> fieldDeclaration.isStatic()));
		List<FieldDeclaration> staticFields = partitionedFields.get(true);
		List<FieldDeclaration> nonStaticFields = partitionedFields.get(false);
		/* Declare all static fields first */
		staticFields
			.stream()
			.filter(staticFieldDeclaration -> !handleMissingTypes || staticFieldDeclaration.binding != null)
			.forEach(staticFieldDeclaration -> {
				EmitSourceRegion loc = xlateLocation(staticFieldDeclaration);
				fe_global_variable_t staticField = xlateStaticFieldBinding(loc, staticFieldDeclaration.binding);
				addXref(staticField, XrefVerb.DECLARE, staticFieldDeclaration);
				processTypeRef(staticFieldDeclaration.type);
				if(staticFieldDeclaration.initialization != null) {
					/* No modify cross-reference here for enum constants, whose initializers are
					 * allocation expressions.
					 */
					if(!staticFieldDeclaration.binding.declaringClass.isEnum()
					|| !(staticFieldDeclaration.initialization instanceof AllocationExpression)) {
						addXref(staticField, XrefVerb.MODIFY, staticFieldDeclaration);
					}
				}
				// The declaration AST is set after the cross-references, and it adds the field to
				// the translation unit's globals.
				setDeclAstForStaticField(staticField);
				if(staticFieldDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
					processAnnotations(staticFieldDeclaration.annotations);
					staticField.setDflags(staticField.getDflags() | DeclFlags.DF_ANNOTATED);
					vector_annotation_t annotations =
							xlateAnnotationBindings(staticFieldDeclaration.binding.getAnnotations());
					currentClass.drarinexClass.addStaticFieldAnnotations(staticField, annotations);
				}
			});
		/* Declare all non-static fields second, sorted by name so that fields are
		 * declared in a repeatable order.
		 */
		nonStaticFields
			.stream()
			.filter(nonStaticField -> !handleMissingTypes || nonStaticField.binding != null)
			.sorted((left, right) -> {
				String leftName = String.valueOf(left.binding.name);
				String rightName = String.valueOf(right.binding.name);
				return leftName.compareTo(rightName);
			})
			.forEach(nonStaticField -> {
				EmitSourceRegion loc = xlateLocation(nonStaticField);
				field_t field = xlateFieldBinding(loc, nonStaticField.binding);
				addXref(field, XrefVerb.DECLARE, nonStaticField);
				processTypeRef(field.get_type(), nonStaticField.type);
				if(nonStaticField.initialization != null) {
					addXref(field, XrefVerb.MODIFY, nonStaticField);
				}
				if(nonStaticField.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
					processAnnotations(nonStaticField.annotations);
					field.setDflags(field.getDflags() | DeclFlags.DF_ANNOTATED);
					vector_annotation_t annotations = xlateAnnotationBindings(nonStaticField.binding.getAnnotations());
					field.setAnnotations(annotations);
				}
			});
		/* Once all fields are declared, record the ones with initializers and the
		 * initializer blocks, in order of declaration.
		 */
		fieldDeclarationList
			.stream()
			.filter(fieldDeclaration -> fieldDeclaration.initialization != null
				|| fieldDeclaration instanceof Initializer)
			.forEach(fieldDeclaration -> currentClass.addFieldDeclWithInit(fieldDeclaration));
	}

	private Expression xlateNullLiteral(NullLiteral nullLiteral) {
		EmitSourceRegion loc = xlateLocation(nullLiteral);
		/* A null literal is a "void *" that evaluates to 0 */
		Expression nullPtr = E_intLit.create(loc, typeGen.get_void_p(), 0L);
		return nullPtr;
	}

	private Expression xlateNumberLiteral(NumberLiteral numberLiteral) {
		EmitSourceRegion loc = xlateLocation(numberLiteral);
		Constant val = numberLiteral.constant;
		// A missing constant is tolerated only in missing-type mode; otherwise the calls below
		// would fail on a null constant.
		if(handleMissingTypes && val == null) {
			return createUnimplementedExpression(numberLiteral);
		} else if (numberLiteral instanceof IntLiteral) {
			int value = val.intValue();
			E_intLit ret = E_intLit.create(loc, typeGen.get_java_int(), value);
			return ret;
		} else if (numberLiteral instanceof CharLiteral) {
			// A char literal becomes an integer literal of Java char type holding the character's
			// code value.
			char value = val.charValue();
			E_intLit ret = E_intLit.create(loc, typeGen.get_java_char(), value);
			return ret;
		} else if (numberLiteral instanceof DoubleLiteral) {
			double value = val.doubleValue();
			E_floatLit ret = E_floatLit.create(loc, typeGen.get_java_double(), value);
			return ret;
		} else if (numberLiteral instanceof FloatLiteral) {
			float value = val.floatValue();
			E_floatLit ret = E_floatLit.create(loc, typeGen.get_java_float(), value);
			return ret;
		} else if (numberLiteral instanceof LongLiteral) {
			long value = val.longValue();
			E_intLit ret = E_intLit.create(loc, typeGen.get_java_long(), value);
			return ret;
		} else {
			throw new IllegalArgumentException("Unrecognized NumberLiteral instance "
					+numberLiteral.getClass().toString());
		}
	}
}
