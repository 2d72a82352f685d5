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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.jdt.internal.compiler.ast.ArrayReference;
import org.eclipse.jdt.internal.compiler.ast.Block;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReasons;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;

/**
 * Translator of Eclipse AST/bindings model into FrontEnd API type model using Swig based C++
 * interface.
 */
public class InternalASTEmitter {
	CompilationUnitDeclaration cu;
	TranslationUnit tu;
	ClassInfo currentClass;
	MethodInfo currentMethod;
	private static final ProblemReferenceBinding UNKNOWN_CLASS_BINDING = new ProblemReferenceBinding(
			new char[][] { "__drarinex_unknown_class".toCharArray() }, null,
			ProblemReasons.NotFound);
	// If true, JDT bindings are inconsistent and the emitter needs to handle it gracefully
	boolean handleMissingTypes;

	private class LambdaCreator {
		private EmitSourceRegion loc;
		private boolean ownerMethodStatic;
		private MethodBinding lambdaMethod;
		// The body of the lambda is either a Block (if it was denoted by braces) or an Expression
		// (if it's a one-liner)
		private org.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement;
		// Receiver expression of a method reference
		private org.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;
		private type_t lambdaExprType;
		private ClassInfo lambdaClass;
		private fe_function_t lambdaCtor;

		/**
		 * Generate the body of the synthetic method for lambda. A method reference gets its own
		 * synthetic body, a block body is translated as is, and an expression body becomes a
		 * single return statement, or an expression statement if the lambda method returns void.
		 *
		 * @return Synthetic method body
		 */
		private S_compound generateLambdaFuncDefinitionBody() {
			if (isMethodReference()) {
				return generateMethodReferenceSyntheticBody();
			}
			if (lambdaBodyStatement instanceof Block) {
				return xlateBlock((Block) lambdaBodyStatement);
			}
			else if (lambdaBodyStatement instanceof org.eclipse.jdt.internal.compiler.ast.Expression) {
				org.eclipse.jdt.internal.compiler.ast.Expression lambdaBodyExpression = (org.eclipse.jdt.internal.compiler.ast.Expression) lambdaBodyStatement;
				// Create a new scope for the function def to add return value statement
				currentMethod.createScope(false, false);
				try {
					Expression retExpr = xlateExpression(lambdaBodyExpression);

					// Implicit cast on the lambda body return expression, if applicable
					retExpr = xlateImplicitCast(lambdaBodyExpression, retExpr, currentMethod.returnType);

					Statement retStmt;
					// If lambda method returns void then LambdaExpression.Expression is a
					// statement
					if (lambdaMethod.isVoidMethod()) {
						retStmt = S_expr.create(loc, retExpr);
					}
					else {
						// Create the return statement
						retStmt = S_return.create(loc, retExpr);
					}
					// Create the Statement list of just return statement
					ArrayList<Statement> bodyStmtList = new ArrayList<Statement>();
					bodyStmtList.add(retStmt);
					// Create compound statement with the return statement and pop the scope created
					// above
					return S_compound.create(loc, bodyStmtList, currentMethod.getCurrentScope());
				}
				catch (Exception e) {
					throw e;
				}
				finally {
					currentMethod.popScope();
				}
			}
			// Reached only when the body is neither a Block nor an Expression.
			throw new IllegalStateException("Lambda body is not a block nor an expression");
		}

		/**
		 * Create a new expression of the lambda synthetic class, implicitly cast to the type of
		 * the lambda expression.
		 * 
		 * @return Expression object constructed with the new expression
		 */
		private Expression createConstructorInvocation() {
			// The lambda state is initialized before any of its fields are read.
			initialize();
			ArrayList<Expression> args = new ArrayList<Expression>();
			// Constructor arguments follow a fixed order: the outer this (non-static owners only),
			// then the captured locals in outerLocalVars order, then the method reference
			// receiver. This must match the synthetic constructor's parameters.
			if (!ownerMethodStatic) {
				// Inside another lambda there is no direct outer this parameter, so the captured
				// copy held in a field is forwarded instead.
				if (currentMethodIsLambdaInNonstaticContext()) {
					// Inside a lambda the outer "this" is passed on from the captured field
					args.add(createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass));
				}
				else {
					E_variable wrapperThis = E_variable.create(loc, currentMethod.getThisParam().getType(),
							currentMethod.getThisParam());
					args.add(wrapperThis);
				}
			}

			for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars) {
				LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
				args.add(xlateSingleNameVariableBinding(loc, variableBinding));
			}

			// The receiver of a method reference is passed to the constructor as well
			if (requiresMethodReferenceInstanceField()) {
				args.add(xlateExpression(methodReferenceLHS));
			}
			FrontierAPISwig.Initializer init = IN_ctor.create(lambdaCtor, null, args, new ArrayList<>());
			Expression newExpr = createNewExpression(loc, lambdaClass.getDrarinexType(), init,
					lambdaClass.drarinexClass, PossiblyImplicit.PI_EXPLICIT);
			// The new synthetic-class object is implicitly cast to the lambda's functional
			// interface type.
			E_cast castExpr = E_cast.create(loc, lambdaExprType, newExpr, CastKind.CK_IMPLICIT);
			return castExpr;
		}
	}

	private Expression xlateConditionalExpression(ConditionalExpression condExpr) {
		EmitSourceRegion loc = xlateLocation(condExpr);
		type_t type = xlateType(condExpr.resolvedType);
		Expression condition = xlateExpression(condExpr.condition);
		// The condition is converted to boolean, which also covers unboxing a Boolean condition.
		condition = xlateImplicitCast(condExpr.condition, condition, TypeBinding.BOOLEAN);
		Expression thenExpr = xlateExpression(condExpr.valueIfTrue);
		Expression elseExpr = xlateExpression(condExpr.valueIfFalse);
		// Both branches are converted to the ternary's resolved type so that they agree with the
		// expression type.
		thenExpr = xlateImplicitCast(condExpr.valueIfTrue, thenExpr, condExpr.resolvedType);
		elseExpr = xlateImplicitCast(condExpr.valueIfFalse, elseExpr, condExpr.resolvedType);

		E_cond ternary = E_cond.create(loc, type, condition, thenExpr, elseExpr,
				CondExprKind.CEK_TERNARY);
		return ternary;
	}

	/**
	 * Translate the arguments given for a varargs parameter. A single null or compatible array
	 * argument is passed as is; otherwise the arguments are wrapped in a new array.
	 */
	private Expression xlateVarargs(ArrayBinding paramType, org.eclipse.jdt.internal.compiler.ast.Expression[] arguments) {
		type_t xlatedParamType = xlateType(paramType);
		// A single argument that is null or an array compatible with the varargs array type is
		// passed through unwrapped, matching Java's rule that such an argument is the array
		// itself. When handleMissingTypes is set, a null resolved type skips this path and the
		// argument gets wrapped.
		if (arguments != null
				&& arguments.length == 1
				&& (!handleMissingTypes || arguments[0].resolvedType != null)
				&& (arguments[0].resolvedType.id == TypeIds.T_null || (arguments[0].resolvedType
						.isArrayType() && arguments[0].resolvedType.isCompatibleWith(paramType)))) {
			org.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[0];
			Expression xlatedArgument = xlateExpression(argument);
			xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
			return xlatedArgument;
		}
		ArrayList<FrontierAPISwig.Initializer> varArgsInit = new ArrayList<FrontierAPISwig.Initializer>();
		if (!isEmptyArray(arguments)) {
			int paramTypeDimension = paramType.dimensions;
			TypeBinding paramLeafType = paramType.leafComponentType;
			// Each vararg element has the parameter's type with one dimension fewer. For example,
			// for String[][] each element is String[], and for int[] each element is int.
			TypeBinding expectedTypeOfEachVararg = paramTypeDimension == 1 ? paramLeafType : cu.scope
					.createArrayType(paramLeafType, paramTypeDimension - 1);
			for (org.eclipse.jdt.internal.compiler.ast.Expression argument : arguments) {
				Expression xlatedArgument = xlateExpression(argument);
				xlatedArgument = xlateImplicitCast(argument, xlatedArgument, expectedTypeOfEachVararg);
				varArgsInit.add(IN_expr.create(xlatedArgument));
			}
		}

		FrontierAPISwig.Initializer arrayInit = IN_aggregate.create(varArgsInit, null);
		// The implicit array allocation has no source text of its own, so it gets the unknown
		// region. The class is taken from the pointed-to type of the array pointer type.
		return createNewExpression(EmitSourceRegion.getUnknownRegion(), xlatedParamType, arrayInit,
				xlatedParamType.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_tC(),
				PossiblyImplicit.PI_IMPLICIT);
	}

	/**
	 * Translate the call arguments into xlatedArgs, one per parameter of the method.
	 */
	private void xlateMethodCallArguments(MethodBinding methodBinding,
			org.eclipse.jdt.internal.compiler.ast.Expression[] arguments, ArrayList<Expression> xlatedArgs) {
		if (methodBinding.parameters != Binding.NO_PARAMETERS) {
			// The last parameter of a varargs method takes all remaining arguments
			for (int i = 0; i < methodBinding.parameters.length; i++) {
				TypeBinding paramType = methodBinding.parameters[i];
				boolean isVarargsParam = (methodBinding.isVarargs() && i == methodBinding.parameters.length - 1);
				Expression xlatedArgument;
				if (isVarargsParam) {
					// The varargs parameter takes every argument from index i onward. With no
					// arguments at all, null is passed, so xlateVarargs builds an empty array; for
					// example, f(int a, String... s) called as f(1, "x", "y") passes {"x", "y"}.
					org.eclipse.jdt.internal.compiler.ast.Expression[] varArgs = isEmptyArray(arguments) ? null : Arrays
							.copyOfRange(arguments, i, arguments.length);
					xlatedArgument = xlateVarargs((ArrayBinding) paramType, varArgs);
				}
				else {
					// With inconsistent bindings there may be fewer arguments than parameters.
					// Translation stops early, leaving xlatedArgs shorter than the parameter list
					// instead of indexing past the end.
					if (handleMissingTypes && (arguments == null || i >= arguments.length)) {
						break;
					}
					org.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[i];
					xlatedArgument = xlateExpression(argument);
					xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
				}
				xlatedArgs.add(xlatedArgument);
			}
		}
	}

	private String getMangledCloneMethodNameForArray(String arrayTypeName) {
		// For example, "int[]" gives "int[].clone()int[]".
		return arrayTypeName + ".clone()" + arrayTypeName;
	}

	private boolean isCloneOnArray(MessageSend messageExpr) {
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
		if (handleMissingTypes) {
			// The receiver is resolved but the method is not
			if (resolvedType != null && ((TypeBinding) resolvedType).isValidBinding() && methodBinding != null
					&& !methodBinding.isValidBinding()) {
				return createUnimplementedExpression(messageExpr);
			}
			if (methodBinding == null) {
				if (!(resolvedType instanceof MissingTypeBinding)) {
					return createUnimplementedExpression(messageExpr);
				}
				// Only a missing receiver type gets a substitute problem method binding; any other
				// null binding is given up on above.
				methodBinding = getProblemMethodBinding(messageExpr);
			}
			if (resolvedType == null) {
				// A null receiver type is replaced by a shared placeholder class binding so that
				// later casts and type checks have a non-null type.
				resolvedType = UNKNOWN_CLASS_BINDING;
			}
			if (methodBinding.parameters == null) {
				return createUnimplementedExpression(messageExpr);
			}
			if (!methodBinding.isVarargs() && messageExpr.arguments != null
					&& messageExpr.arguments.length != methodBinding.parameters.length) {
				return createUnimplementedExpression(messageExpr);
			}
			// A private method of another class, called from a method with errors or from an initializer
			if (methodBinding.isPrivate() && methodBinding.declaringClass != null
					&& (currentMethod.hasErrors || currentMethod.selectorName.equals("<clinit>")
							|| currentMethod.selectorName.equals("<init>"))
					&& getClassInfo(methodBinding.declaringClass) != currentClass) {
				return createUnimplementedExpression(messageExpr);
			}
		}
		fe_function_t funcSym;
		// clone() on an array has no declared method of its own, so the call resolves to a
		// per-array-class method under a mangled name.
		if (isCloneOnArray(messageExpr)) {
			fe_class_type_t arrayClass = getArray((ArrayBinding) resolvedType);
			funcSym = getMethod(getMangledCloneMethodNameForArray(arrayClass.get_name()));
		}
		else {
			funcSym = getMethod(methodBinding);
		}

		EmitSourceRegion methodNameLoc = xlateLocation(messageExpr.nameSourcePosition);
		addXref(funcSym, XrefVerb.CALL, messageExpr.nameSourcePosition);
		Expression func = E_variable.create(methodNameLoc, funcSym.get_type(), funcSym);
		ArrayList<Expression> xlatedArgs = new ArrayList<Expression>();
		// Instance calls take the receiver as an explicit first argument, before the declared
		// arguments; static calls have no receiver argument.
		boolean isStatic = methodBinding.isStatic();
		if (!isStatic) {
			// If the method is an instance method, add the receiver as first argument
			Expression receiver = xlateExpression(messageExpr.receiver);
			// Array clone needs no receiver cast, since the mangled method belongs to the array
			// class itself.
			if (!isCloneOnArray(messageExpr)) {
				TypeBinding expected = methodBinding.declaringClass;
				Object receiverType = resolvedType;
				// An implicit-this receiver that is not a subtype of the declaring class must come
				// from an enclosing instance. It is reached through the this$0 field of the
				// enclosing class whose own enclosing class is the receiver's class.
				boolean receiverIsEnclosingInstance = messageExpr.receiverIsImplicitThis()
						&& !((TypeBinding) receiverType).isSubtypeOf(expected, false);
				if (receiverIsEnclosingInstance) {
					// The method receiver is implicit and actually refers to the "this" of an
					// enclosing instance
					ClassInfo receiverClass = getClassInfo((ReferenceBinding) messageExpr.actualReceiverType);
					ClassInfo enclosingClass = currentClass.getEnclosingClasses(true)
							.stream()
							.filter(classInfo -> (classInfo.enclosingClass == receiverClass))
							.findFirst()
							.orElse(null);
					// We'd like to assert, but we can get here if the code in unresolved.
					if (handleMissingTypes && enclosingClass == null) {
						return createUnimplementedExpression(messageExpr);
					}
					receiver = createSingleNameFieldReference(loc, "this$0", enclosingClass);
					receiverType = messageExpr.actualReceiverType;
				}

				// A default method called on a class receiver is not cast to the interface but to
				// the nearest superclass of the receiver that implements the interface
				boolean needsToCastReceiverForDefaultMethod = methodBinding.isDefaultMethod()
						&& !((TypeBinding) receiverType).erasure().isInterface();
				if (needsToCastReceiverForDefaultMethod) {
					ReferenceBinding superclassImplementing = (ReferenceBinding) messageExpr.actualReceiverType;
					// Walk up from the actual receiver type until a superclass implements the
					// default method's interface. This assumes such a superclass exists; a null
					// superclass would throw before the loop ends.
					while (!superclassImplementing.implementsInterface(methodBinding.declaringClass, false)) {
						superclassImplementing = superclassImplementing.superclass();
					}
					expected = superclassImplementing;

				}

				receiver = xlateImplicitReferenceCast(receiver, expected, (TypeBinding) receiverType);
			}

			xlatedArgs.add(receiver);
		}

		xlateMethodCallArguments(methodBinding, messageExpr.arguments, xlatedArgs);

		if (methodBinding.isPolymorphic()) {
			// Signature-polymorphic functions are added to the translation unit here
			tu.addFunction(funcSym);
		}
		E_funCall funCall = E_funCall.create(loc, funcSym.get_return_type(), func, xlatedArgs);
		funCall.setIsMethodCall(!isStatic);
		// Calls through "super" are not virtual
		funCall.setIsEmitTimeVirtual(funcSym.is_virtual() && !messageExpr.receiver.isSuper());

		// Calls on an implicit "this" are marked implicit
		boolean isImplicitMethodCall = messageExpr.receiverIsImplicitThis() && !isStatic;
		if (isImplicitMethodCall)
			funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
		else
			funCall.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);

		// A static method called through an expression is represented as a comma operator with
		// the receiver expression on the left and the call on the right.
		Expression result;
		boolean isStaticMethodCallOnObject = isStatic && !messageExpr.receiverIsImplicitThis()
				&& !messageExpr.receiver.isTypeReference();
		// The receiver is evaluated a second time here, separately from the instance path, because
		// static calls never added it as an argument.
		if (isStaticMethodCallOnObject) {
			// qualifier is expression receiver that is evaluated and discarded.
			Expression receiver = xlateExpression(messageExpr.receiver);
			result = E_binary.create(loc, funCall.get_type_t(), receiver, BinaryOp.BIN_COMMA, funCall);
			result.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
		}
		else {
			result = funCall;
		}

		// Without missing-type handling, a null result type is treated as an internal error rather
		// than tolerated.
		if (!handleMissingTypes && messageExpr.resolvedType == null)
			throw new IllegalStateException("Null resolved type for messageSend expression");
		type_t type = xlateType(messageExpr.resolvedType);

		// The call's static type can differ from the function's return type through generics, so a
		// cast is added. Capture types are left uncast.
		if ((!handleMissingTypes || messageExpr.resolvedType != null)
				&& !drarinexTypesEqual(type, funcSym.get_return_type())
				&& !messageExpr.resolvedType.isCapture()) {
			result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
		}

		return result;
	}

	private FrontierAPISwig.Initializer xlateArrayInitializer(ArrayInitializer initializer) {

		TypeBinding elementType = null;
		// With a null binding under missing-type handling, elementType stays null and is passed to
		// the casts as is.
		if (!handleMissingTypes || initializer.binding != null)
			elementType = initializer.binding.elementsType();

		ArrayList<FrontierAPISwig.Initializer> inits = new ArrayList<FrontierAPISwig.Initializer>();
		org.eclipse.jdt.internal.compiler.ast.Expression[] expressions = initializer.expressions;
		if (!isEmptyArray(expressions)) {
			for (org.eclipse.jdt.internal.compiler.ast.Expression expr : expressions) {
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
		// arrayAlloc is of form "new <type> [dimensions] initializer";
		// it's either an initializer or a list of dimensions.
		FrontierAPISwig.Initializer initOrDims;
		if (arrayAlloc.initializer != null) {
			initOrDims = xlateArrayInitializer(arrayAlloc.initializer);
		}
		else {
			ArrayList<Expression> dimensions = new ArrayList<Expression>();
			if (!isEmptyArray(arrayAlloc.dimensions)) {
				// Null dimension entries are dropped, so "new int[3][]" yields a single dimension
				// expression.
				dimensions.addAll(Arrays.stream(arrayAlloc.dimensions).filter(dimension -> dimension != null)
						.map(dimension -> xlateExpression(dimension)).collect(Collectors.toList()));
			}
			initOrDims = IN_arrayDims.create(dimensions);
		}

		// This check follows the initializer and dimension translation, so those sub-expressions
		// are still translated even when the result is unimplemented.
		if (handleMissingTypes && arrayAlloc.resolvedType == null)
			return createUnimplementedExpression(arrayAlloc);

		fe_class_type_t clazz = getClass(arrayAlloc.resolvedType);
		processTypeRef(arrayAlloc.type);
		return createNewExpression(loc, type, initOrDims, clazz, PossiblyImplicit.PI_EXPLICIT);
	}

	private Expression xlateArrayReference(ArrayReference arrayRef) {

		// An assignment to an element also marks the array receiver as assigned to, before the
		// receiver is translated.
		if (isAssignedTo(arrayRef)) {
			makeAssignedTo(arrayRef.receiver);
		}

		EmitSourceRegion loc = xlateLocation(arrayRef);
		type_t type = xlateType(arrayRef.resolvedType);
		Expression array = xlateExpression(arrayRef.receiver);
		Expression index = xlateExpression(arrayRef.position);
		// The index is converted to int, which covers promotion from narrower integer types and
		// unboxing.
		index = xlateImplicitCast(arrayRef.position, index, TypeBinding.INT);
		E_subscript subscriptExpr = E_subscript.create(loc, type, array, index);
		return subscriptExpr;
	}
}
