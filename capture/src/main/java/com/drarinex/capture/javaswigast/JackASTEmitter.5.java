package com.drarinex.capture.javaswigast;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.CN_expr;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.Condition;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.E_arraylength;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_deref;
import FrontierAPISwig.E_fieldAcc;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.class_type_t;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.type_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Annotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Argument;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Assignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CastExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Literal;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NullLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NumberLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.OperatorIds;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.StringLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.impl.BooleanConstant;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.IntersectionTypeBinding18;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeIds;
import java.util.Arrays;
import java.util.List;

public class JackASTEmitter {
    boolean handleMissingTypes;

    CompilationUnitDeclaration cu;
    TypeGen typeGen;
    InputFile srcFile;
    ClassInfo currentClass;
    MethodInfo currentMethod;

    /**
     * Wraps the EmitSourceRegion object with the column.
     */
    static class ExtendedEmitSourceRegion {
        EmitSourceRegion loc;
        int column;

        @Override public String toString() {
            return (loc != null) ? (loc.getLine() + ":" + column) : "uninitialized ExtendedEmitSourceRegion";
        }
    }

    private Expression xlateQualifiedNameReference(QualifiedNameReference qualifiedNameReference) {
        EmitSourceRegion loc = xlateLocation(qualifiedNameReference);
        int finalXrefVerb = getXrefVerb(qualifiedNameReference);
        Binding firstBinding = qualifiedNameReference.binding;
        // With missing-type handling on, an absent or invalid first binding yields a placeholder
        // expression instead of a failed translation.
        if (handleMissingTypes && (firstBinding == null || !firstBinding.isValidBinding())) {
            return createUnimplementedExpression(qualifiedNameReference);
        }
        FieldBinding[] otherBindings = qualifiedNameReference.otherBindings;
        Expression firstBindingExpr;
        if (firstBinding instanceof FieldBinding) {
            FieldBinding fieldBinding = (FieldBinding) firstBinding;
            if (fieldBinding.isStatic()) {
                fe_global_variable_t staticField = getStaticField(fieldBinding);
                // The static first field's name is the token just before the remaining field
                // names. For example, with 3 source positions and 1 other binding it sits at index
                // 3 - 1 - 1 = 1, because earlier tokens may be a type qualifier.
                int sourcePos = qualifiedNameReference.sourcePositions.length - 1;
                if (otherBindings != null) {
                    sourcePos -= otherBindings.length;
                }
                // The final verb applies only when this field is the last name in the chain. Any
                // field that is dereferenced further is just a use.
                addXref(staticField, isEmptyArray(otherBindings) ? finalXrefVerb : XrefVerb.USE, qualifiedNameReference.sourcePositions[sourcePos]);
                firstBindingExpr = E_variable.create(loc, staticField.getType(), staticField);
            } else {
                // A non-static first field is reached through the current method's implicit this,
                // so its name is always the first source position.
                Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());
                field_t field = getField(fieldBinding);
                addXref(field, isEmptyArray(otherBindings) ? finalXrefVerb : XrefVerb.USE, qualifiedNameReference.sourcePositions[0]);
                Expression receiver = E_deref.create(thisVar.getLoc(), thisVar.getType().aspointer_type_tC().get_pointed_to(), thisVar);
                // The dereference of this is marked implicit because it has no counterpart in the
                // source text.
                receiver.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                firstBindingExpr = E_fieldAcc.create(loc, field.get_type(), receiver, field);
            }
        } else if (firstBinding instanceof LocalVariableBinding) {
            LocalVariableBinding localVariableBinding = (LocalVariableBinding) firstBinding;
            if (handleMissingTypes && localVariableBinding.type instanceof MissingTypeBinding) {
                return createUnimplementedExpression(qualifiedNameReference);
            }
            // A captured local followed by a static field is resolved to the static field
            // directly. The local's value is not needed to reach it.
            boolean isStaticFieldAccessOnCapturedLocalVariable = isCapturedLocalVariable(localVariableBinding) && !isEmptyArray(qualifiedNameReference.otherBindings) && qualifiedNameReference.otherBindings[0].isStatic();
            if (isStaticFieldAccessOnCapturedLocalVariable) {
                FieldBinding staticFieldBinding = qualifiedNameReference.otherBindings[0];
                fe_global_variable_t staticField = getStaticField(staticFieldBinding);
                // The static field just consumed is dropped from the chain, so the loop below
                // handles only the fields after it. The copy may be empty, and then the static
                // field alone is returned.
                otherBindings = Arrays.copyOfRange(qualifiedNameReference.otherBindings, 1, qualifiedNameReference.otherBindings.length);
                firstBindingExpr = E_variable.create(loc, staticField.getType(), staticField);
            } else {
                // A local's location comes from its own token, including the column, and not from
                // the start of the whole reference.
                ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(qualifiedNameReference.sourcePositions[0]);
                firstBindingExpr = xlateSingleNameVariableBinding(eLoc.loc, localVariableBinding, false, false, eLoc);
            }
        } else if (handleMissingTypes) {
            return createUnimplementedExpression(qualifiedNameReference);
        } else {
            // Without missing-type handling, any first binding other than a field or a local
            // variable is a hard error.
            throw new IllegalStateException("Unrecognized first binding: " + firstBinding.getClass().getName());
        }
        if (isEmptyArray(otherBindings)) {
            return firstBindingExpr;
        }
        Expression result = firstBindingExpr;
        type_t type = xlateType(qualifiedNameReference.resolvedType);
        // Field names in the chain occupy the last otherBindings.length source positions. For
        // example, with 4 positions and 2 other bindings, the loop reads positions 2 and 3.
        int fieldNo = qualifiedNameReference.sourcePositions.length - otherBindings.length;
        for (FieldBinding fieldBinding : otherBindings) {
            if (handleMissingTypes && fieldBinding == null) {
                return createUnimplementedExpression(qualifiedNameReference);
            }
            long dualFieldLoc = qualifiedNameReference.sourcePositions[fieldNo++];
            // The counter has already advanced, so it equals the length only on the last field of
            // the chain. Only that field gets the final verb.
            int xrefVerb = fieldNo == qualifiedNameReference.sourcePositions.length ? finalXrefVerb : XrefVerb.USE;
            // The built-in array length pseudo-field becomes an array-length node rather than a
            // field access.
            if (fieldBinding == ArrayBinding.ArrayLength) {
                result = E_arraylength.create(result.getLoc(), type, result);
            } else {
                if (handleMissingTypes && (fieldBinding.declaringClass == null || fieldBinding.type == null || result.getType().isPointerToUnknownType())) {
                    return createUnimplementedExpression(qualifiedNameReference);
                }
                fe_class_type_t fieldDeclaringClass = getClass(fieldBinding.declaringClass);
                class_type_t resultClassType = result.getType().aspointer_type_tC().get_pointed_to().asclass_type_tC();
                // The receiver is cast to the field's declaring class when its static class
                // differs, for example when the field is inherited. Without the cast, the field
                // access would not type-check against the receiver.
                if (!resultClassType.get_name().equals(fieldDeclaringClass.get_name())) {
                    result = E_cast.create(result.getLoc(), typeGen.make_VM_ref(fieldDeclaringClass), result, PossiblyImplicit.PI_EXPLICIT);
                }
                if (fieldBinding.isStatic()) {
                    fe_global_variable_t staticField = getStaticField(fieldBinding);
                    addXref(staticField, xrefVerb, dualFieldLoc);
                    E_variable staticFieldExpr = E_variable.create(loc, staticField.getType(), staticField);
                    // A static field reached through an instance still evaluates the receiver. The
                    // comma expression keeps that evaluation, and the static field's value is the
                    // result.
                    result = E_binary.create(loc, staticFieldExpr.getType(), result, BinaryOp.BIN_COMMA, staticFieldExpr);
                    result.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                } else {
                    field_t field = getField(fieldBinding);
                    addXref(field, xrefVerb, dualFieldLoc);
                    Expression receiver = E_deref.create(result.getLoc(), result.getType().aspointer_type_tC().get_pointed_to(), result);
                    receiver.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);
                    result = E_fieldAcc.create(loc, field.get_type(), receiver, field);
                }
            }
        }
        // The chain's final type can differ from the resolved source type when generics are
        // involved, so a generics cast reconciles the two. Captured wildcard types are left
        // uncast.
        if (!drarinexTypesEqual(type, result.getType())
            && (!handleMissingTypes || qualifiedNameReference.resolvedType != null)
            && !qualifiedNameReference.resolvedType.isCapture()
            ) {
            result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
        }
        return result;
    }

    private Expression xlateConstant(Constant constant) {
        return optimizeConstantExpression(constant, null);
    }

    /**
     * A condition that does not translate becomes a literal true, so the condition node always
     * holds an expression.
     */
    private Condition xlateCondition(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        Expression condExpr = xlateExpression(expression);
        if (condExpr == null) {
            condExpr = createBooleanLiteral(EmitSourceRegion.getUnknownRegion(), true);
        } else if ((!handleMissingTypes || expression.resolvedType != null) && expression.resolvedType.id == 33) {
            condExpr = xlateImplicitUnboxing(TypeBinding.BOOLEAN, expression, condExpr);
        }
        return CN_expr.create(condExpr);
    }

    /**
     * Wraps any failure except one that already carries a location with the file, line and column
     * of this expression. If that location is unknown, the original exception is rethrown
     * unchanged.
     */
    private Expression xlateExpression(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        Expression result = null;
        try {
            result = xlateExpressionInternal(expression);
            return result;
        } catch (SourceLocationRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            EmitSourceRegion sourceRegion = xlateLocation(expression);
            if (sourceRegion.isUnknown()) {
                throw e;
            }
            throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(), sourceRegion.getLine(), sourceRegion.getColumn());
        }
    }

    /**
     * Returns null for a null expression. Each supported node kind is dispatched to its own
     * translator, and an unknown kind throws.
     */
    private Expression xlateExpressionInternal(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        if (expression == null) {
            return null;
        }
        Expression result = null;
        if (expression instanceof NullLiteral) {
            result = xlateNullLiteral((NullLiteral) expression);
        } else if (expression instanceof NumberLiteral) {
            result = xlateNumberLiteral((NumberLiteral) expression);
        } else if (expression instanceof SingleNameReference) {
            result = xlateSingleNameReference((SingleNameReference) expression);
        } else if (expression instanceof QualifiedNameReference) {
            result = xlateQualifiedNameReference((QualifiedNameReference) expression);
        } else if (expression instanceof ThisReference) {
            result = xlateThisReference((ThisReference) expression);
        } else if (expression instanceof TrueLiteral) {
            result = xlateTrueLiteral((TrueLiteral) expression);
        } else if (expression instanceof FalseLiteral) {
            result = xlateFalseLiteral((FalseLiteral) expression);
        } else if (expression instanceof BinaryExpression) {
            result = xlateBinaryExpression((BinaryExpression) expression);
        } else if (expression instanceof Assignment) {
            result = xlateAssignment((Assignment) expression);
        } else if (expression instanceof UnaryExpression) {
            result = xlateUnaryExpression((UnaryExpression) expression);
        } else if (expression instanceof ClassLiteralAccess) {
            result = xlateClassLiteralAccess((ClassLiteralAccess) expression);
        } else if (expression instanceof StringLiteral) {
            result = xlateStringLiteral((StringLiteral) expression);
        } else if (expression instanceof CastExpression) {
            result = xlateCast((CastExpression) expression);
        } else if (expression instanceof AllocationExpression) {
            result = xlateAllocation((AllocationExpression) expression);
        } else if (expression instanceof MessageSend) {
            result = xlateMessageSend((MessageSend) expression);
        } else if (expression instanceof FieldReference) {
            result = xlateFieldReference((FieldReference) expression);
        } else if (expression instanceof ArrayAllocationExpression) {
            result = xlateArrayAllocation((ArrayAllocationExpression) expression);
        } else if (expression instanceof ArrayReference) {
            result = xlateArrayReference((ArrayReference) expression);
        } else if (expression instanceof ArrayInitializer) {
            result = xlateArrayInitializerExpression((ArrayInitializer) expression);
        } else if (expression instanceof InstanceOfExpression) {
            result = xlateInstanceOfExpression((InstanceOfExpression) expression);
        } else if (expression instanceof ConditionalExpression) {
            result = xlateConditionalExpression((ConditionalExpression) expression);
        } else if (expression instanceof LambdaExpression) {
            result = xlateLambdaExpression((LambdaExpression) expression);
        } else if (expression instanceof ReferenceExpression) {
            result = xlateReferenceExpression((ReferenceExpression) expression);
        } else if (expression instanceof Annotation) {
            // An annotation is processed for its side effects, and its value is represented by a
            // placeholder expression.
            processAnnotation((Annotation) expression);
            return createUnimplementedExpression(expression);
        } else {
            throw new IllegalStateException("Unimplemented expression type: " + expression.getClass().getName());
        }
        // For non-literals, a compile-time constant, if there is one, replaces or wraps the
        // translated tree. Literals are skipped because they are already constants.
        if (!(expression instanceof Literal)) {
            Constant constant = getOptimizedConstant(expression);
            result = optimizeConstantExpression(constant, result);
        }
        return result;
    }

    /**
     * With missing-type handling on, an unresolved method reference becomes a placeholder.
     * Otherwise it is translated as the construction of a synthesized lambda class.
     */
    private Expression xlateReferenceExpression(ReferenceExpression referenceExpr) {
        if (handleMissingTypes) {
            if (referenceExpr.resolvedType == null) {
                return createUnimplementedExpression(referenceExpr);
            }
        }

        LambdaCreator lc = new LambdaCreator(referenceExpr);
        return lc.createConstructorInvocation();
    }

    /**
     * Returns the expression's own constant, except for a comparison of two null-typed operands.
     * For example, null == null folds to true and null != null folds to false.
     */
    private Constant getOptimizedConstant(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        Constant constant = expression.constant;
        if (!(expression instanceof BinaryExpression)) {
        } else {
            BinaryExpression binaryExpression = (BinaryExpression) expression;
            int operator = bitsToOperatorId(binaryExpression.bits);
            boolean isNullLiteralComparison = (binaryExpression.left.resolvedType != null)
                && (binaryExpression.right.resolvedType != null)
                && (operator == OperatorIds.EQUAL_EQUAL || operator == OperatorIds.NOT_EQUAL)
                && binaryExpression.left.resolvedType.id == TypeIds.T_null
                && binaryExpression.right.resolvedType.id == TypeIds.T_null
                ;
            if (isNullLiteralComparison) {
                constant = BooleanConstant.fromValue(operator == OperatorIds.EQUAL_EQUAL);
            }
        }
        return constant;
    }

    /**
     * Gathers what is needed to synthesize a class for a lambda expression or a method reference.
     * It also holds the pieces generated for that class.
     */
    private class LambdaCreator {
        private EmitSourceRegion loc;
        private String mangledLambdaClassName;
        private String ownerMethodSelectorName;
        private boolean ownerMethodStatic;
        private MethodBinding lambdaMethod;
        private MethodBinding functionalInterfaceMethod;
        private List<TypeBinding> lambdaParameters;
        private Argument[] lambdaFuncArgs;
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement;
        private fe_class_type_t methodReferenceReceiverType;
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;
        private boolean methodReferenceIsConstructorRef;
        private boolean methodReferenceIsArrayConstructorRef;
        private String methodReferenceReceiverName;
        private SyntheticArgumentBinding[] outerLocalVariables;
        private type_t lambdaExprType;
        private fe_class_type_t functionalInterface;
        private ClassInfo owningClass;
        private ClassInfo lambdaClass;
        private fe_function_t lambdaFunc;
        private fe_function_t lambdaCtor;
        private int instance;
        private List<parameter_t> constructorParameters;

        /**
         * Initializes the fields shared by lambda expressions and method references.
         */
        public LambdaCreator(EmitSourceRegion loc,
                MethodBinding lambdaMethod,
                Argument[] lambdaFuncArgs,
                com.android.jack.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement,
                ReferenceBinding functionalInterface,
                SyntheticArgumentBinding[] outerLocalVariables) {
            this.loc = loc;
            this.ownerMethodSelectorName = currentMethod.selectorName;
            // Records whether the enclosing method is static. That decides whether the generated
            // code can refer to an enclosing instance.
            this.ownerMethodStatic = (currentMethod.drarinexFunc.getDeclFlags() & DeclFlags.DF_STATIC) != 0;
            this.lambdaMethod = lambdaMethod;
            this.lambdaFuncArgs = lambdaFuncArgs;
            this.lambdaBodyStatement = lambdaBodyStatement;
            this.functionalInterfaceMethod = functionalInterface.getSingleAbstractMethod(cu.scope, false);
            this.outerLocalVariables = outerLocalVariables;
            this.lambdaExprType = xlateType(functionalInterface);

            // For an intersection target type, the functional interface is the
            // single-abstract-method member of the intersection. Failing to find one is an error.
            if (functionalInterface instanceof IntersectionTypeBinding18) {
                IntersectionTypeBinding18 iType = (IntersectionTypeBinding18)functionalInterface;
                TypeBinding samType = iType.getSAMType(cu.scope);
                if (samType == null) {
                    throw new IllegalStateException("couldn't get SAM type from intersection type");
                }
                this.functionalInterface = JackASTEmitter.this.getClass(samType);
            } else {
                this.functionalInterface = lambdaExprType.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_t();
            }

            // Lambdas in a method that has a lambda owner class are attached to that class instead
            // of the class currently being emitted.
            this.owningClass = currentMethod.lambdaOwnerClass != null ? currentMethod.lambdaOwnerClass : currentClass;

            String functionalInterfaceName = this.functionalInterface.get_name();
            // The discriminator keeps generated names distinct when one method holds several
            // lambdas for the same interface.
            this.instance = currentMethod.getLambdaNameDiscriminator(functionalInterfaceName);

            // The view is backed by the binding's parameter array.
            this.lambdaParameters = Arrays.asList(lambdaMethod.parameters);
        }

        /**
         * Initializes this LambdaCreator with fields from a LambdaExpression.
         * @param lambdaExpr the LambdaExpression
         */
        public LambdaCreator(LambdaExpression lambdaExpr) {
            this(xlateLocation(lambdaExpr), lambdaExpr.getMethodBinding(), lambdaExpr.arguments, lambdaExpr.body, (ReferenceBinding)lambdaExpr.resolvedType, lambdaExpr.outerLocalVariables);
            int size = lambdaParameters.size();

            // Keep only the trailing parameters that match the lambda's own arguments.
            lambdaParameters = lambdaParameters.subList(size - lambdaFuncArgs.length, size);
        }

        private void initializeMethodReferenceData(ReferenceExpression referenceExpr) {
            // Setting the receiver type here is what makes isMethodReference return true. Lambda
            // expressions never set it.
            this.methodReferenceReceiverType = JackASTEmitter.this.getClass(referenceExpr.receiverType);
            this.methodReferenceLHS = referenceExpr.lhs;
            this.methodReferenceIsConstructorRef = referenceExpr.isConstructorReference();
            this.methodReferenceIsArrayConstructorRef = referenceExpr.isArrayConstructorReference();

            // The receiver takes the variable's name when the left side is a simple name,
            // otherwise a synthetic one.
            if (methodReferenceLHS instanceof SingleNameReference) {
                SingleNameReference varRef = (SingleNameReference)methodReferenceLHS;
                this.methodReferenceReceiverName = String.valueOf(varRef.token);
            } else {
                this.methodReferenceReceiverName = "__drarinex_receiver";
            }
        }

        /**
         * Initializes this LambdaCreator with fields from a ReferenceExpression.
         * @param referenceExpr the ReferenceExpression
         */
        public LambdaCreator(ReferenceExpression referenceExpr) {
            // A method reference has no arguments or body of its own.
            this(xlateLocation(referenceExpr), referenceExpr.getMethodBinding(), null, null, (ReferenceBinding)referenceExpr.resolvedType, new SyntheticArgumentBinding[0]);
            initializeMethodReferenceData(referenceExpr);
        }

        /**
         * Builds the lambda class in order: its name, class declaration, constructor
         * declaration and definition, and lambda function declaration and definition.
         */
        private void initialize() {
            initializeLambdaClassName();

            generateLambdaClassDecl();

            generateCtorDecl();

            generateCtorDefinition();

            generateLambdaFuncDecl();

            generateLambdaFuncDefinition();
        }

        private boolean isMethodReference() {
            return methodReferenceReceiverType != null;
        }
    }
}
