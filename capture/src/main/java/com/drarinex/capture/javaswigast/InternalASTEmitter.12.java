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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.eclipse.jdt.internal.compiler.ast.AnnotationMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.lookup.AnnotationBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.ElementValuePair;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;

public class InternalASTEmitter {
    ErrorState errorState;
    boolean handleMissingTypes;
    TranslationUnit tu;
    TypeGen typeGen;
    ClassInfo currentClass;
    MethodInfo currentMethod;
    Map<String, MethodInfo> methodInfos;

    private FrontierAPISwig.Annotation xlateAnnotationBinding(AnnotationBinding annotationBinding) {
        ReferenceBinding annotationTypeBinding = annotationBinding.getAnnotationType();
        fe_class_type_t annotationType = this.getClass(annotationTypeBinding);
        FrontierAPISwig.Annotation annotation = FrontierAPISwig.Annotation.create(annotationType);
        List<MethodBinding> methodBindings = new ArrayList<>();
        // Source types with a live scope expose their declaration; otherwise use the binding's methods
        boolean canAccessDeclarationFromBinding = annotationTypeBinding instanceof SourceTypeBinding
                && ((SourceTypeBinding)annotationTypeBinding).scope != null;
        if (canAccessDeclarationFromBinding) {
            TypeDeclaration typeDeclaration = ((SourceTypeBinding)annotationTypeBinding).scope.referenceContext;
            if (!this.isEmptyArray(typeDeclaration.methods)) {
                // Only MethodDeclaration entries become annotation elements; any other method
                // declarations are filtered out.
                methodBindings.addAll(Arrays.stream(typeDeclaration.methods).filter(methodDeclaration -> {
                    return methodDeclaration instanceof MethodDeclaration;
                }).map(methodDeclaration -> methodDeclaration.binding).collect(Collectors.toList()));
            }
        } else {
            methodBindings.addAll(Arrays.asList(annotationTypeBinding.methods()));
        }

        // An annotation type with no elements gets no contents set at all.
        if (!methodBindings.isEmpty()) {
            AnnotationPairArenaVec annotationPairArenaVec = AnnotationPairArenaVec.create();
            ElementValuePair[] elementValuePairs = annotationBinding.getElementValuePairs();
            Map<String, Object> elementValueMap = new HashMap<>();
            if (!this.isEmptyArray(elementValuePairs)) {
                elementValueMap.putAll(Arrays.stream(elementValuePairs).filter(pair -> {
                    // With missing-type handling on, pairs with a null name or value are dropped,
                    // so those elements fall back to their defaults.
                    return !this.handleMissingTypes || pair != null && pair.getName() != null && pair.getValue() != null;
                }).collect(Collectors.toMap(pair -> String.valueOf(pair.getName()), pair -> pair.getValue())));
            }

            for (MethodBinding methodBinding : methodBindings) {
                String name = String.valueOf(methodBinding.selector);
                // An element with no explicit value takes the method's declared default.
                Object value = elementValueMap.containsKey(name) ? elementValueMap.get(name) : methodBinding.getDefaultValue();
                FrontierAPISwig.Initializer initializer;
                // No explicit value and no default is an error in strict mode. With missing-type
                // handling on it becomes an empty aggregate instead.
                if (value == null) {
                    String annotationName = annotationType.get_name();
                    if (!this.handleMissingTypes) {
                        throw new IllegalStateException("Value missing for annotation " + annotationName + " with key named " + name);
                    }
                    ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<>();
                    initializer = IN_aggregate.create(initializers, null);
                } else {
                    initializer = this.xlateAnnotationValue(value, methodBinding.returnType.isArrayType());
                }

                // The pair is explicit only when the element was written at the use site;
                // defaulted elements are marked implicit.
                int isImplicit = elementValueMap.containsKey(name) ? PossiblyImplicit.PI_EXPLICIT : PossiblyImplicit.PI_IMPLICIT;
                AnnotationPair annotationPair = AnnotationPair.createc(name, initializer, isImplicit);
                annotationPairArenaVec.push_back(annotationPair);
            }

            annotation.setContents(annotationPairArenaVec);
        }

        return annotation;
    }

    /**
     * FT_EXN_SPEC is always set; FT_METHOD marks instance methods, which take an implicit "this".
     */
    private byte xlateFunctionTypeFlags(boolean isStaticMethod, boolean isVarArgsMethod) {
        byte flags = (byte)function_type_t.function_type_flags_t.FT_NONE;
        flags |= function_type_t.function_type_flags_t.FT_EXN_SPEC;
        if (!isStaticMethod) {
            flags |= function_type_t.function_type_flags_t.FT_METHOD;
        }
        if (isVarArgsMethod) {
            flags |= function_type_t.function_type_flags_t.FT_VARARG_ARRAY;
        }
        return flags;
    }

    /**
     * Builds the synthetic "<instance_field_initializations>" method. Its only parameter is
     * "this", and it runs field initializers and instance initializer blocks in declaration order.
     */
    private void xlateInstanceFieldsInitMethodDefinition(fe_function_t func) {
        MethodInfo saveMethod = this.currentMethod;
        this.currentMethod = new MethodInfo(func, TypeBinding.NO_PARAMETERS, TypeBinding.VOID, "<instance_field_initializations>", null);
        this.methodInfos.put(func.getName(), this.currentMethod);
        this.currentMethod.addParameter(func.getDeclLoc(), "this", DeclFlags.DF_NONE, this.currentClass.getDrarinexType(), null);
        this.currentMethod.createScope(false, false);

        try {
            ArrayList<Statement> statements = this.currentClass.fieldDeclsWithInit.stream().filter(field -> {
                // With missing-type handling on, fields whose binding did not resolve are skipped;
                // initializer blocks are always kept.
                return !this.handleMissingTypes || field instanceof Initializer || field.binding != null;
            }).map(field -> {
                if (field instanceof Initializer) {
                    return this.xlateBlock(((Initializer)field).block);
                } else {
                    E_variable thisVar = E_variable.create(EmitSourceRegion.getUnknownRegion(), this.currentMethod.getThisParam().getType(), this.currentMethod.getThisParam());
                    E_deref thisDeref = E_deref.create(EmitSourceRegion.getUnknownRegion(), this.currentClass.drarinexClass, thisVar);
                    thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                    field_t drarinexField = this.getField(field.binding);
                    E_fieldAcc lhs = E_fieldAcc.create(EmitSourceRegion.getUnknownRegion(), drarinexField.get_type(), thisDeref, drarinexField);
                    Expression rhs;
                    // If one field's initializer fails, the error is recorded and an error
                    // expression stands in for it, so the remaining fields are still emitted.
                    try {
                        rhs = this.xlateExpression(field.initialization);
                    } catch (Exception fieldInitError) {
                        String fieldName = drarinexField.get_owner_class().get_name() + "." + drarinexField.get_name();
                        this.errorState.handleRecoverableError(fieldInitError, "Initialization of field '" + fieldName + "'");
                        rhs = this.createErrorExpression(EmitSourceRegion.getUnknownRegion());
                        return this.createStatementExpression(rhs);
                    }

                    // The initializer is cast implicitly to the field's declared type before
                    // assignment.
                    E_assign assign = E_assign.create(this.xlateLocation(field), lhs.get_type_t(), lhs, BinaryOp.BIN_ASSIGN, this.xlateImplicitCast(field.initialization, rhs, field.binding.type));
                    return this.createStatementExpression(assign);
                }
            }).collect(Collectors.toCollection(ArrayList::new));
            S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(), statements, this.currentMethod.getCurrentScope());
            bodyStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            func.setBody(bodyStmt);
            return;
        } catch (Exception e) {
            this.errorState.handleRecoverableError(e, "Initializer of class '" + this.currentClass.getName() + "'");
        } finally {
            // The scope is popped and the outer method restored on every path, including the early
            // return.
            this.currentMethod.popScope();
            this.currentMethod = saveMethod;
        }

    }

    private boolean classNeedsEnclosingInstance(ReferenceBinding binding) {
        return getClassInfo(binding).needsEnclosingInstance();
    }

    public static boolean problemIsRealError(IProblem p, boolean handle_missing_types) {
        if (handle_missing_types) {
            switch(p.getID()) {
                // With missing-type handling on, only these three IDs and problems in the two
                // masked categories count as real errors; everything else is tolerated.
                case 134217859:
                case 67108965:
                case 16777219:
                    return true;
                default:
                    // The mask keeps only the high category bits of the problem ID, so IDs in the
                    // same category compare equal here.
                    int errorCategory = p.getID() & -8388608;
                    return errorCategory == 1073741824 || errorCategory == 1610612736;
            }
        } else {
            // Without missing-type handling, every JDT error counts except these five IDs, which
            // are never treated as errors.
            switch(p.getID()) {
                case 536870963:
                case 536871061:
                case 536871073:
                case 16777384:
                case 16777540:
                    return false;
                default:
                    return p.isError();
            }
        }
    }

    /**
     * Returns true only when a problem that counts as a real error starts inside the body range;
     * problems in the signature or elsewhere in the compilation unit are ignored.
     */
    private boolean methodBodyHasErrors(AbstractMethodDeclaration methodDeclaration) {
        if (!methodDeclaration.hasErrors()) {
            return false;
        } else {
            CategorizedProblem[] errors = methodDeclaration.compilationResult.getErrors();
            if (!this.isEmptyArray(errors)) {
                CategorizedProblem[] problems = errors;
                int length = problems.length;

                for(int i = 0; i < length; ++i) {
                    IProblem p = problems[i];
                    // Both ends of the range are inclusive, so a problem starting exactly at
                    // bodyStart or bodyEnd is counted.
                    if (p.getSourceStart() >= methodDeclaration.bodyStart && p.getSourceStart() <= methodDeclaration.bodyEnd && problemIsRealError(p, this.handleMissingTypes)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private void xlateAbstractMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
        if (!this.handleMissingTypes || methodDeclaration.binding != null) {
            EmitSourceRegion methodLoc = this.xlateLocation(methodDeclaration);
            fe_function_t func = this.xlateMethodBinding(methodLoc, methodDeclaration.binding);
            this.tu.addFunction(func);
            // Enum and anonymous-class constructors are synthesized, so they get no DECLARE
            // cross-reference.
            if (!this.isEnumConstructor(methodDeclaration.binding) && !this.isAnonymousClassConstructor(methodDeclaration.binding)) {
                this.addXref(func, XrefVerb.DECLARE, methodDeclaration);
            }

            if (methodDeclaration instanceof MethodDeclaration) {
                MethodDeclaration m = (MethodDeclaration)methodDeclaration;
                this.processTypeRef(m.returnType);
            }

            if (methodDeclaration instanceof AnnotationMethodDeclaration) {
                AnnotationMethodDeclaration annMethod = (AnnotationMethodDeclaration)methodDeclaration;

                try {
                    this.xlateExpression(annMethod.defaultValue);
                    this.xlateExpression(annMethod.defaultValue);
                } catch (Exception e) {
                    String methodName = func.get_pretty_name();
                    this.errorState.handleRecoverableError(e, "Default value expression for '" + methodName + "'");
                }
            }

            // Annotations are translated only when the binding reports some, and only those
            // written on this declaration are walked.
            if (methodDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                vector_annotation_t annotations = vector_annotation_t.create();
                if (!this.isEmptyArray(methodDeclaration.annotations)) {
                    Annotation[] declaredAnnotations = methodDeclaration.annotations;
                    int annotationCount = declaredAnnotations.length;

                    for(int j = 0; j < annotationCount; ++j) {
                        Annotation ann = declaredAnnotations[j];

                        try {
                            this.processAnnotation(ann);
                            // With missing-type handling on, an annotation that did not resolve to
                            // a compiler annotation is skipped without error.
                            if (!this.handleMissingTypes || ann.getCompilerAnnotation() != null) {
                                FrontierAPISwig.Annotation annotation = this.xlateAnnotationBinding(ann.getCompilerAnnotation());
                                annotations.push_back(annotation);
                            }
                        } catch (Exception e) {
                            String methodName = func.get_pretty_name();
                            String annotationTypeName = String.valueOf(CharOperation.concatWith(ann.type.getTypeName(), '.'));
                            this.errorState.handleRecoverableError(e, "Annotation '" + annotationTypeName + "' for method '" + methodName + "'");
                        }
                    }
                }

                // DF_ANNOTATED is set only when at least one annotation was translated.
                if (!annotations.empty()) {
                    func.setDflags(func.getDflags() | DeclFlags.DF_ANNOTATED);
                    this.currentClass.drarinexClass.addMethodAnnotations(func, annotations);
                }
            }

            if (!this.isEmptyArray(methodDeclaration.arguments)) {
                for(int i = 0; i < methodDeclaration.arguments.length; ++i) {
                    Argument param = methodDeclaration.arguments[i];
                    this.processTypeRef(param.type);
                }
            }

            this.processTypeRefs(methodDeclaration.thrownExceptions);
            if (!methodDeclaration.isAbstract()) {
                // With missing-type handling on, a method whose mangled name already has a
                // MethodInfo is not translated again.
                if (!this.handleMissingTypes || this.methodInfos.get(this.getMangledMethodName(methodDeclaration.binding)) == null) {
                    MethodInfo saveMethod = this.currentMethod;
                    this.currentMethod = this.getMethodInfo(methodDeclaration.binding);
                    this.currentMethod.hasErrors = methodDeclaration.hasErrors();
                    this.currentMethod.createScope(false, false);

                    try {
                        if (!methodDeclaration.isStatic()) {
                            this.currentMethod.addParameter(methodLoc, "this", DeclFlags.DF_NONE, this.currentClass.getDrarinexType(), null);
                        }

                        // Enum constructors receive hidden name and ordinal parameters right after
                        // "this", ahead of the declared arguments.
                        if (this.isEnumConstructor(methodDeclaration.binding)) {
                            this.currentMethod.addParameter(methodLoc, "$name", DeclFlags.DF_NONE, this.typeGen.make_VM_ref(this.getJavaLangString()), null);
                            this.currentMethod.addParameter(methodLoc, "$ordinal", DeclFlags.DF_NONE, this.typeGen.get_java_int(), null);
                        } else if (this.anonymousConstructorRequiresEnclosingClassRefParameter(methodDeclaration.binding)) {
                            // This hidden parameter has an empty name and carries the enclosing
                            // instance of the superclass.
                            this.currentMethod.addParameter(methodLoc, "", DeclFlags.DF_NONE, this.xlateType(this.getSuperClassEnclosingType(methodDeclaration.binding)), null);
                        }

                        if (!this.isEmptyArray(methodDeclaration.arguments)) {
                            for(int i = 0; i < methodDeclaration.arguments.length; ++i) {
                                Argument param = methodDeclaration.arguments[i];
                                type_t type;
                                // With missing-type handling on, or with no source type, the
                                // parameter type comes from the method binding's parameter list.
                                // That list is assumed to line up index for index with the
                                // declared arguments.
                                if (!this.handleMissingTypes && param.type != null) {
                                    type = this.xlateType(param.type.resolvedType);
                                } else {
                                    type = this.xlateType(methodDeclaration.binding.parameters[i]);
                                }

                                int declarationFlags = this.modifiersToDeclarationFlags(param.modifiers);
                                LocalVariableBinding binding = param.binding;
                                vector_annotation_t annotations = null;
                                // Parameters with annotations are flagged DF_ANNOTATED and get
                                // their annotation list; all others are passed a null list.
                                if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                                    declarationFlags |= DeclFlags.DF_ANNOTATED;
                                    this.processAnnotations(param.annotations);
                                    annotations = this.xlateAnnotationBindings(binding.getAnnotations());
                                }

                                String name = String.valueOf(param.name);
                                EmitSourceRegion loc = this.xlateLocation(param);
                                parameter_t covParam = this.currentMethod.addParameter(loc, name, declarationFlags, type, annotations);
                                if (!methodDeclaration.isNative()) {
                                    this.addLocalXref(covParam, XrefVerb.DECLARE, this.currentMethod.drarinexFunc, param);
                                }
                            }
                        }

                        ArrayList<Statement> bodyStatements = new ArrayList();
                        // A body with real errors still gets an empty compound bound to the
                        // current scope before the exception, so the function is never left
                        // without a body.
                        if (this.methodBodyHasErrors(methodDeclaration)) {
                            EmitSourceRegion loc = this.xlateLocation(methodDeclaration.bodyStart, methodDeclaration.bodyEnd);
                            S_compound compound = S_compound.create(loc, bodyStatements, this.currentMethod.getCurrentScope());
                            this.currentMethod.drarinexFunc.setBody(compound);
                            // The exception is caught below as a recoverable error; popScope in
                            // the finally block still runs.
                            throw new NativeCompilationFailureException("Native compilation failure");
                        }

                        // The field-init call is only worth emitting when the declaring class has
                        // at least one instance field.
                        boolean hasNonStaticFields = Arrays.stream(methodDeclaration.binding.declaringClass.fields()).anyMatch((field) -> {
                            return !field.isStatic();
                        });
                        if (methodDeclaration.isConstructor()) {
                            ConstructorDeclaration ctorDecl = (ConstructorDeclaration)methodDeclaration;
                            ExplicitConstructorCall ctorCall = ctorDecl.constructorCall;
                            // The field-init call is added only for constructors that call super,
                            // never for ones that delegate through this(...), so the initializers
                            // run once per object. It is placed before the constructor's own
                            // statements.
                            if (hasNonStaticFields && ctorCall != null && ctorCall.isSuperAccess()) {
                                this.createInstanceFieldInitMethodCall(bodyStatements);
                            }

                            this.initializeCtorInits((ConstructorDeclaration)methodDeclaration);
                        }

                        S_compound compound;
                        // Native methods get a null body, unlike error bodies, which get an empty
                        // compound.
                        if (methodDeclaration.isNative()) {
                            compound = null;
                        } else {
                            this.appendStatementsToList(methodDeclaration.statements, bodyStatements);
                            // Default constructors have no body text, so the class declaration
                            // location is used instead.
                            EmitSourceRegion loc = methodDeclaration.isDefaultConstructor() ? this.currentClass.drarinexClass.getDeclLoc() : this.xlateLocation(methodDeclaration.bodyStart, methodDeclaration.declarationSourceEnd);
                            compound = S_compound.create(loc, bodyStatements, this.currentMethod.getCurrentScope());
                        }

                        this.currentMethod.drarinexFunc.setBody(compound);
                    } catch (Exception e) {
                        String methodName = this.currentMethod.drarinexFunc.get_pretty_name();
                        this.errorState.handleRecoverableError(e, "Body of method '" + methodName + "'");
                    } finally {
                        this.currentMethod.popScope();
                    }

                    // This is restored outside the finally, after the scope is popped; exceptions
                    // from the body are already caught above.
                    this.currentMethod = saveMethod;
                }
            }
        }
    }

    private void createInstanceFieldInitMethodCall(ArrayList<Statement> bodyStatements) {
        // The lookup name must match the mangled name of the synthetic method: class name, method
        // name, empty parameter list, void return.
        fe_function_t synthesizedFunction = this.getMethod(this.currentClass.getName() + ".<instance_field_initializations>()void");
        if (synthesizedFunction == null) {
            throw new IllegalStateException("Cannot find instance field init method for class " + this.currentClass.getName());
        } else {
            ArrayList<Expression> args = new ArrayList();
            args.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), this.currentMethod.getThisParam().getType(), this.currentMethod.getThisParam()));
            // The call passes the constructor's own "this" as the only argument and is marked as
            // an implicit method call.
            E_funCall funCall = E_funCall.create(this.currentMethod.drarinexFunc.getDeclLoc(), this.typeGen.get_void(), E_variable.create(EmitSourceRegion.getUnknownRegion(), synthesizedFunction.get_type(), synthesizedFunction), args);
            funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            funCall.setIsMethodCall(true);
            Statement sExpr = this.createStatementExpression(funCall);
            bodyStatements.add(sExpr);
        }
    }
}
