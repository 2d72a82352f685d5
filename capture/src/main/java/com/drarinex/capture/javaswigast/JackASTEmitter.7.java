package com.drarinex.capture.javaswigast;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.CondExprKind;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_cond;
import FrontierAPISwig.E_funCall;
import FrontierAPISwig.E_subscript;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_aggregate;
import FrontierAPISwig.IN_arrayDims;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_expr;
import FrontierAPISwig.S_return;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.type_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Block;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeIds;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

@SuppressWarnings("restriction") // Using Eclipse's internal classes directly...
public class JackASTEmitter {

    boolean handleMissingTypes;

    CompilationUnitDeclaration cu;

    TranslationUnit tu;

    ClassInfo currentClass;

    MethodInfo currentMethod;

    private static final ProblemReferenceBinding UNKNOWN_CLASS_BINDING = new ProblemReferenceBinding(
            new char[][]{"__drarinex_unknown_class".toCharArray()}, null, 1);

    private class LambdaCreator {

        private EmitSourceRegion loc;

        private boolean ownerMethodStatic;
        private MethodBinding lambdaMethod;
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement;

        // receiver expression on the left-hand side of a method reference
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;

        private type_t lambdaExprType;

        // the lambda class generated under the hood
        private ClassInfo lambdaClass;

        // constructor of the lambda class
        private fe_function_t lambdaCtor;

        /**
         * A lambda body is either a method reference, a block, or a single expression; an
         * expression body gets a synthesized compound statement with its own scope.
         */
        private S_compound generateLambdaFuncDefinitionBody() {
            if (isMethodReference()) {
                return generateMethodReferenceSyntheticBody();
            } else if (lambdaBodyStatement instanceof Block) {
                Block lambdaBody = (Block) lambdaBodyStatement;
                return xlateBlock(lambdaBody);
            } else if (lambdaBodyStatement instanceof com.android.jack.eclipse.jdt.internal.compiler.ast.Expression) {
                com.android.jack.eclipse.jdt.internal.compiler.ast.Expression lambdaBodyExpression = (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression) lambdaBodyStatement;
                // The scope opened here is popped in the finally block, so it is removed even when
                // translating the body throws.
                currentMethod.createScope(false, false);
                try {
                    Expression retExpr = xlateExpression(lambdaBodyExpression);
                    // The body expression is cast to the lambda method's return type before it is
                    // returned.
                    retExpr = xlateImplicitCast(lambdaBodyExpression, retExpr, currentMethod.returnType);
                    Statement retStmt;
                    // A void lambda method evaluates its expression body for its effects only, so
                    // it becomes an expression statement rather than a return.
                    if (lambdaMethod.isVoidMethod()) {
                        retStmt = S_expr.create(loc, retExpr);
                    } else {
                        retStmt = S_return.create(loc, retExpr);
                    }
                    ArrayList<Statement> bodyStmtList = new ArrayList<>();
                    bodyStmtList.add(retStmt);
                    return S_compound.create(loc, bodyStmtList, currentMethod.getCurrentScope());
                } catch (Exception e) {
                    throw e;
                } finally {
                    currentMethod.popScope();
                }
            } else {
                throw new IllegalStateException("Lambda body is not a block nor an expression");
            }
        }

        /**
         * Constructor arguments follow the lambda class's constructor parameters: the outer this
         * if any, then captured locals, then the method reference receiver.
         */
        private Expression createConstructorInvocation() {
            initialize();

            // 1. constructor args
            ArrayList<Expression> args = new ArrayList<>();
            // Inside a lambda that itself captured this, the outer instance is taken from its
            // __drarinex_captured_this field rather than from the wrapper's own this.
            if (!ownerMethodStatic) {
                if (currentMethodIsLambdaInNonstaticContext()) {
                    args.add(createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass));
                } else {
                    E_variable wrapperThis = E_variable.create(loc, currentMethod.getThisParam().getType(),
                            currentMethod.getThisParam());
                    args.add(wrapperThis);
                }
            }
            // referenced outer local variables
            for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars) {
                LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
                args.add(xlateSingleNameVariableBinding(loc, variableBinding));
            }
            if (requiresMethodReferenceInstanceField()) {
                args.add(xlateExpression(methodReferenceLHS));
            }
            // 2. initializer
            FrontierAPISwig.Initializer init = IN_ctor.create(lambdaCtor, null, args, new ArrayList<>());
            // 3. use the init
            Expression newExpr = createNewExpression(loc, lambdaClass.getDrarinexType(), init, lambdaClass.drarinexClass,
                    PossiblyImplicit.PI_EXPLICIT);

            // the actual type of the lambda expression
            E_cast castExpr = E_cast.create(loc, lambdaExprType, newExpr, CastKind.CK_IMPLICIT);

            return castExpr;
        }
    }

    private Expression xlateConditionalExpression(ConditionalExpression condExpr) {
        EmitSourceRegion loc = xlateLocation(condExpr);
        type_t type = xlateType(condExpr.resolvedType);
        Expression condition = xlateExpression(condExpr.condition);
        // The condition is converted to boolean, covering unboxing of a Boolean operand.
        condition = xlateImplicitCast(condExpr.condition, condition, TypeBinding.BOOLEAN);
        Expression then = xlateExpression(condExpr.valueIfTrue);
        Expression el = xlateExpression(condExpr.valueIfFalse);
        // Both branches are converted to the conditional's resolved type, so the ternary's
        // operands agree with its result type.
        then = xlateImplicitCast(condExpr.valueIfTrue, then, condExpr.resolvedType);
        el = xlateImplicitCast(condExpr.valueIfFalse, el, condExpr.resolvedType);
        E_cond ternary = E_cond.create(loc, type, condition, then, el, CondExprKind.CEK_TERNARY);
        return ternary;
    }

    private Expression xlateVarargs(ArrayBinding paramType,
            com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] arguments) {
        type_t xlatedParamType = xlateType(paramType);
        // The varargs are being passed directly
        if (arguments != null && arguments.length == 1) {
            com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[0];

            // With missing-type handling a single argument of unknown type falls through and is
            // wrapped into an array like other varargs.
            if (handleMissingTypes && argument.resolvedType == null) {
                // TODO: Do something sensible here
            } else if (argument.resolvedType.id == TypeIds.T_null
                    || (argument.resolvedType.isArrayType() && argument.resolvedType.isCompatibleWith(paramType))) {
                Expression xlatedArgument = xlateExpression(argument);

                // Note that there's a convenient type compatibility check done in here
                xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
                return xlatedArgument;
            }
        }

        // We need to pass in varargs as an array of some sort. We'll do so by synthesizing an aggregate
        ArrayList<FrontierAPISwig.Initializer> varArgsInit = new ArrayList<>();
        if (!isEmptyArray(arguments)) {
            // Since javac supports weird (but stupid) mixes of passing multi-dim arrays as trailing "varargs", we
            // need to calculate what the type of "each" of the passed entries to the varargs array will be - they
            // can be an array of varargs, or they can be single elements.
            int paramTypeDimension = paramType.dimensions;
            TypeBinding paramLeafType = paramType.leafComponentType;
            // Each element has the parameter type with one dimension removed, e.g. int[][] varargs
            // take int[] elements and int[] varargs take int elements.
            TypeBinding expectedTypeOfEachVararg =
                    (paramTypeDimension == 1) ? paramLeafType
                            : cu.scope.createArrayType(paramLeafType, paramTypeDimension - 1);

            for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument : arguments) {
                Expression xlatedArgument = xlateExpression(argument);

                // Note that there's a convenient type compatibility check done in here
                xlatedArgument = xlateImplicitCast(argument, xlatedArgument, expectedTypeOfEachVararg);
                varArgsInit.add(IN_expr.create(xlatedArgument));
            }
        }

        // Zero varargs still produce an empty array, so the callee always receives an array.
        FrontierAPISwig.Initializer arrayInit = IN_aggregate.create(varArgsInit, null);
        // The allocation is implicit and has no source location because the array is synthesized
        // for the call.
        return createNewExpression(EmitSourceRegion.getUnknownRegion(), xlatedParamType, arrayInit,
                xlatedParamType.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_tC(),
                PossiblyImplicit.PI_IMPLICIT);
    }

    private void xlateMethodCallArguments(MethodBinding methodBinding,
            com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] arguments,
            ArrayList<Expression> xlatedArgs) {
        // Every declared parameter is visited in order; the varargs parameter, if any, is always
        // last.
        if (methodBinding.parameters != Binding.NO_PARAMETERS) {
            for (int i = 0; i < methodBinding.parameters.length; i++) {
                TypeBinding paramType = methodBinding.parameters[i];
                boolean isVarargsParam = methodBinding.isVarargs() && (i == methodBinding.parameters.length - 1);
                Expression xlatedArgument;
                if (isVarargsParam) {
                    // The varargs slice runs from the varargs position to the end of the argument
                    // list, so it may be empty.
                    com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] varArgs =
                            isEmptyArray(arguments) ? null : Arrays.copyOfRange(arguments, i, arguments.length);
                    xlatedArgument = xlateVarargs((ArrayBinding) paramType, varArgs);
                } else {
                    // We act as if the arguments to the call and the parameters in the
                    // method declaration are the same length, but this is not necessarily the
                    // case when we're compiling a broken ast. We stop compiling arguments if
                    // we get to one that doesn't match up.
                    if (handleMissingTypes && (arguments == null || i >= arguments.length)) {
                        break;
                    }
                    com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[i];
                    xlatedArgument = xlateExpression(argument);

                    xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
                }
                xlatedArgs.add(xlatedArgument);
            }
        }
    }

    private String getMangledCloneMethodNameForArray(String arrayTypeName) {
        return arrayTypeName + ".clone()" + arrayTypeName;
    }

    private boolean isCloneOnArray(MessageSend messageExpr) {
        // With missing-type handling an unresolved receiver or binding cannot be a clone on an
        // array.
        if (handleMissingTypes && (messageExpr.receiver.resolvedType == null || messageExpr.binding == null)) {
            return false;
        }
        return messageExpr.receiver.resolvedType.isArrayType()
                && String.valueOf(messageExpr.binding.selector).equals("clone");
    }

    private Expression xlateMessageSend(MessageSend messageExpr) {
        EmitSourceRegion loc = xlateLocation(messageExpr);
        MethodBinding methodBinding = messageExpr.binding();
        Object resolvedType = messageExpr.receiver.resolvedType;

        // With missing-type handling, calls that cannot be resolved soundly become unimplemented
        // expressions instead of failing the whole translation.
        if (handleMissingTypes) {
            // A valid receiver type with an invalid method binding means the method itself could
            // not be resolved.
            if (resolvedType != null && ((TypeBinding) resolvedType).isValidBinding()
                    && methodBinding != null && !methodBinding.isValidBinding()) {
                return createUnimplementedExpression(messageExpr);
            } else if (methodBinding == null) {
                // A call on a missing type still gets a problem method binding so the call and its
                // arguments can be emitted.
                if (resolvedType instanceof MissingTypeBinding) {
                    methodBinding = getProblemMethodBinding(messageExpr);
                } else {
                    return createUnimplementedExpression(messageExpr);
                }
            }

            if (resolvedType == null) {
                resolvedType = UNKNOWN_CLASS_BINDING;
            }

            if (methodBinding.parameters == null) {
                return createUnimplementedExpression(messageExpr);
            }

            // Outside varargs, an argument count that differs from the parameter count cannot be
            // matched parameter by parameter.
            if (!methodBinding.isVarargs() && messageExpr.arguments != null
                    && messageExpr.arguments.length != methodBinding.parameters.length) {
                return createUnimplementedExpression(messageExpr);
            }

            // We don't seem to process private methods from errored ast's, so don't allow calls to them
            if (methodBinding.isPrivate() && methodBinding.declaringClass != null &&
                    (currentMethod.hasErrors
                            || currentMethod.selectorName.equals("<clinit>")
                            || currentMethod.selectorName.equals("<init>"))
                    && getClassInfo(methodBinding.declaringClass) != currentClass) {
                return createUnimplementedExpression(messageExpr);
            }
        }

        fe_function_t funcSym;
        // clone() on an array has no declared method, so the symbol is looked up under a name
        // built from the array class name, e.g. "int[]" gives "int[].clone()int[]".
        if (isCloneOnArray(messageExpr)) {
            // clone() on arrays has no method declaration of its own, so the
            // method symbol is looked up by a mangled name built from the array class
            ArrayBinding arrStyle = (ArrayBinding) resolvedType;
            // get a symbol for the class type first
            fe_class_type_t arrayClass = getArray(arrStyle);
            funcSym = getMethod(getMangledCloneMethodNameForArray(arrayClass.get_name()));
        } else {
            funcSym = getMethod(methodBinding);

        }

        /* If you create xrefs as part of lowering expressions, it should
         * pretty much always be under a source location associated with the
         * original expression that's being lowered.  For this case, we're
         * creating a call, and since we want to stay consistent with the
         * compiler, we should treat it as if it's in the source location of
         * the original method name (the nameSourcePosition) of the
         * messageSend expression, rather than as if it is just going to cover
         * the entire message send expression.
         */
        EmitSourceRegion methodNameLoc = xlateLocation(messageExpr.nameSourcePosition);
        addXref(funcSym, XrefVerb.CALL, messageExpr.nameSourcePosition);
        Expression func = E_variable.create(methodNameLoc, funcSym.get_type(), funcSym);
        ArrayList<Expression> xlatedArgs = new ArrayList<>();

        boolean isStatic = methodBinding.isStatic();

        if (!isStatic) {
            Expression receiver = xlateExpression(messageExpr.receiver);

            // The receiver of clone() on an array is not cast.
            if (!isCloneOnArray(messageExpr)) {
                TypeBinding expected = methodBinding.declaringClass;
                Object o = resolvedType;
                // An implicit-this call whose receiver type is not a subtype of the declaring
                // class must target an enclosing instance, which is reached through that class's
                // this$0 field.
                boolean receiverIsEnclosingInstance = messageExpr.receiverIsImplicitThis() &&
                        !((TypeBinding) o).isSubtypeOf(expected);

                if (receiverIsEnclosingInstance) {
                    ClassInfo receiverClass = getClassInfo((ReferenceBinding) messageExpr.actualReceiverType);
                    // The first class in the enclosing chain whose own enclosing class is the
                    // actual receiver class holds the this$0 field that points at that receiver.
                    ClassInfo enclosingClass = currentClass.getEnclosingClasses(true).stream()
                            .filter(classInfo -> classInfo.enclosingClass == receiverClass).findFirst()
                            .orElse(null);

                    if (handleMissingTypes && enclosingClass == null) {
                        return createUnimplementedExpression(messageExpr);
                    }

                    receiver = createSingleNameFieldReference(loc, "this$0", enclosingClass);

                    o = messageExpr.actualReceiverType;
                }
                // A default method is declared on an interface, so a class-typed receiver is cast
                // to the superclass that implements that interface instead of to the interface
                // itself.
                boolean needsToCastReceiverForDefaultMethod =
                        methodBinding.isDefaultMethod() && !((TypeBinding) o).erasure().isInterface();
                if (needsToCastReceiverForDefaultMethod) {
                    ReferenceBinding superclassImplementing = (ReferenceBinding) messageExpr.actualReceiverType;
                    // walk up to the superclass that implements the default method's interface
                    while (!superclassImplementing.implementsInterface(methodBinding.declaringClass, false)) {
                        superclassImplementing = superclassImplementing.superclass();
                    }
                    expected = superclassImplementing;
                }

                receiver = xlateImplicitReferenceCast(receiver, expected, (TypeBinding) o);
            }
            xlatedArgs.add(receiver);
        }

        xlateMethodCallArguments(methodBinding, messageExpr.arguments, xlatedArgs);

        // Polymorphic-signature methods get a function symbol per call shape, so the symbol is
        // added to the translation unit here.
        if (methodBinding.isPolymorphic()) {
            tu.addFunction(funcSym);
        }

        E_funCall funCall = E_funCall.create(loc, funcSym.get_return_type(), func, xlatedArgs);
        funCall.setIsMethodCall(!isStatic);
        // Calls through super are not dispatched virtually.
        funCall.setIsEmitTimeVirtual(funcSym.is_virtual() && !messageExpr.receiver.isSuper());

        boolean isImplicitMethodCall = messageExpr.receiverIsImplicitThis() && !isStatic;
        if (isImplicitMethodCall) {
            funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        } else {
            funCall.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);
        }
        Expression result;
        // A static method called through an object expression still evaluates that expression, so
        // it becomes the left operand of a comma expression and the call is the result.
        boolean isStaticMethodCallOnObject = isStatic &&
                !messageExpr.receiverIsImplicitThis()
                && !messageExpr.receiver.isTypeReference();

        if (isStaticMethodCallOnObject) {
            Expression receiver = xlateExpression(messageExpr.receiver);
            result = E_binary.create(loc, funCall.get_type_t(), receiver, BinaryOp.BIN_COMMA, funCall);
            result.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        } else {
            result = funCall;
        }

        // Without missing-type handling, a null resolved type is a hard error because xlateType
        // and the cast check below need it.
        if (!handleMissingTypes && messageExpr.resolvedType == null) {
            throw new IllegalStateException("Null resolved type for messageSend expression");
        }

        type_t type = xlateType(messageExpr.resolvedType);

        // When the resolved type differs from the declared return type, as with a generic method
        // returning T, a generics cast restores the resolved type; capture types are left uncast.
        if ((!handleMissingTypes || messageExpr.resolvedType != null)
                && !drarinexTypesEqual(type, funcSym.get_return_type())
                && !messageExpr.resolvedType.isCapture()) {
            result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
        }

        return result;
    }

    private FrontierAPISwig.Initializer xlateArrayInitializer(ArrayInitializer initializer) {
        TypeBinding elementType = null;
        // With missing-type handling and no binding, the element type stays null and no element
        // type is applied to the elements.
        if (!handleMissingTypes || initializer.binding != null) {
            elementType = initializer.binding.elementsType();
        }

        ArrayList<FrontierAPISwig.Initializer> inits = new ArrayList<>();
        com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] expressions = initializer.expressions;
        if (!isEmptyArray(expressions)) {
            for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expr : expressions) {
                Expression xlatedExpr = xlateExpression(expr);
                xlatedExpr = xlateImplicitCast(expr, xlatedExpr, elementType);
                inits.add(IN_expr.create(xlatedExpr));
            }
        }

        IN_aggregate init = IN_aggregate.create(inits, null);

        return init;
    }

    private Expression xlateArrayInitializerExpression(ArrayInitializer initializer) {
        EmitSourceRegion loc = xlateLocation(initializer);
        type_t type = xlateType(initializer.binding);
        FrontierAPISwig.Initializer init = xlateArrayInitializer(initializer);

        fe_class_type_t clazz = type.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_t();

        return createNewExpression(loc, type, init, clazz, PossiblyImplicit.PI_IMPLICIT);
    }

    private Expression xlateArrayAllocation(ArrayAllocationExpression arrayAlloc) {
        EmitSourceRegion loc = xlateLocation(arrayAlloc);
        type_t type = xlateType(arrayAlloc.resolvedType);
        FrontierAPISwig.Initializer o;

        if (arrayAlloc.initializer != null) {
            o = xlateArrayInitializer(arrayAlloc.initializer);
        } else {
            ArrayList<Expression> dimensions = new ArrayList<>();
            if (!isEmptyArray(arrayAlloc.dimensions)) {
                // Trailing unspecified dimensions, as in new int[3][], are null and are left out
                // of the dimension list.
                dimensions.addAll(Arrays.stream(arrayAlloc.dimensions)
                        .filter(dimension -> dimension != null)
                        .map(dimension -> xlateExpression(dimension)).collect(Collectors.toList()));
            }
            o = IN_arrayDims.create(dimensions);
        }
        // This check comes after the initializer or dimensions have been translated; only the
        // class lookup below needs the resolved type.
        if (handleMissingTypes && arrayAlloc.resolvedType == null) {
            return createUnimplementedExpression(arrayAlloc);
        }
        fe_class_type_t clazz = getClass(arrayAlloc.resolvedType);

        processTypeRef(arrayAlloc.type);

        return createNewExpression(loc, type, o, clazz, PossiblyImplicit.PI_EXPLICIT);
    }

    private Expression xlateArrayReference(ArrayReference arrayRef) {
        // A write to an array element also counts as a write to the array expression.
        if (isAssignedTo(arrayRef)) {
            makeAssignedTo(arrayRef.receiver);
        }

        EmitSourceRegion loc = xlateLocation(arrayRef);
        type_t type = xlateType(arrayRef.resolvedType);
        Expression array = xlateExpression(arrayRef.receiver);
        Expression index = xlateExpression(arrayRef.position);

        // The index is converted to int, covering promotion of narrower types and unboxing of
        // Integer.
        index = xlateImplicitCast(arrayRef.position, index, TypeBinding.INT);

        E_subscript subscriptExpr = E_subscript.create(loc, type, array, index);
        return subscriptExpr;
    }
}
