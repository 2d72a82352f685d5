package com.drarinex.capture.javaswigast;

import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.CN_expr;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.Condition;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.Declaration;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_floatLit;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.E_stringLit;
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.S_case;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_decl;
import FrontierAPISwig.S_default;
import FrontierAPISwig.S_if;
import FrontierAPISwig.S_return;
import FrontierAPISwig.S_skip;
import FrontierAPISwig.S_switch;
import FrontierAPISwig.SkipType;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CaseStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IfStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.BaseTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class JackASTEmitter {
	// When set, try to handle partially-resolved types. May produce an AST
	// with NULLs as children where valid but unknowable information would
	// be required.
	boolean handleMissingTypes;

	CompilationUnitDeclaration cu;

	TypeGen typeGen;
	
	MethodInfo currentMethod;

	private fe_function_t getBoxingMethod(TypeBinding from) {
		TypeBinding to;
        // Only primitives and boxed primitives have a boxing counterpart; other types yield null
        // under handleMissingTypes and throw otherwise.
        if (!from.isPrimitiveType() && !from.isBoxedPrimitiveType()) {
        	if (handleMissingTypes) {
        		return null;
        	} else {
        		throw new IllegalArgumentException("Invalid boxing type "
        				+ from.debugName());
        	}
        }

		to = getEnvironment().computeBoxingType(from);

	    MethodBinding boxingMethod = null;

        // Boxing goes through the wrapper's static valueOf taking the primitive; unboxing goes
        // through the wrapper's no-argument method named after the primitive plus Value, such as
        // intValue.
        if (from.isPrimitiveType()) {
        	if (to.isBoxedPrimitiveType()) {
				ReferenceBinding toRef = (ReferenceBinding) to;
				boxingMethod = toRef.getExactMethod(String.valueOf("valueOf")
						.toCharArray(), new TypeBinding[] { from }, cu.scope);
			} else {
				if (handleMissingTypes) {
					return null;
				} else {
					throw new IllegalArgumentException(
							"Invalid boxing primitive target type "
									+ to.debugName());
				}
			}
		} else if (to.isPrimitiveType()) {
			BaseTypeBinding toBase = (BaseTypeBinding) to;
			String simpleName = String.valueOf(toBase.simpleName);
			ReferenceBinding fromRef = (ReferenceBinding) from;
			boxingMethod = fromRef.getExactMethod((simpleName + "Value")
					.toCharArray(), Binding.NO_PARAMETERS, cu.scope);
		} else {
			if (handleMissingTypes) {
				return null;
			} else {
				throw new IllegalArgumentException(
						"Invalid boxing primitive target type " + to.debugName());
			}
        }

        // Under handleMissingTypes an unresolved accessor yields null rather than passing null to
        // getMethod.
        if (handleMissingTypes && boxingMethod == null) {
            return null;
        }

        return getMethod(boxingMethod);    
    }

	private Expression implicitCastExpression(type_t type, Expression expr) {
		return castExpression(type, expr, CastKind.CK_IMPLICIT);
	}

	private Expression castExpression(type_t type, Expression expr, int castKind) {
		return E_cast.create(expr.getLoc(), type, expr,
				castKind);
	}

	private boolean isBoxing(int implicitConversion) {
		// A value of -1 means no implicit conversion was recorded and is never treated as boxing,
		// even though all its bits are set.
		return implicitConversion != -1
				&& (implicitConversion & 0x200) != 0;
	}

    private boolean hasAnnotationsInCurrentInvocation(ReferenceBinding referenceBinding) {
        // Only types compiled from source in this run are checked; annotations on the type or on
        // its prototype both count.
        if (!(referenceBinding instanceof SourceTypeBinding)) {
            return false;
        }

        boolean hasAnnotations =
                referenceBinding.getAnnotations() != Binding.NO_ANNOTATIONS;
        if (!hasAnnotations) {
            SourceTypeBinding sourceTypeBinding = (SourceTypeBinding) referenceBinding;
            hasAnnotations =
                sourceTypeBinding.prototype().getAnnotations() != Binding.NO_ANNOTATIONS;
        }
        return hasAnnotations;
    }
	
	private boolean isUnboxing(int implicitConversion) {
		// As with boxing, -1 is excluded first because every flag bit is set in it.
		return implicitConversion != -1
				&& (implicitConversion & 0x400) != 0;
	}

	private boolean isWidening(int implicitConversion) {
		// Only the low byte of the conversion code indexes CONVERSIONS; the upper bits carry the
		// boxing (0x200) and unboxing (0x400) flags tested above, so 0x20A looks up entry 0x0A.
		int maskedConversion = implicitConversion % 256;
		return implicitConversion != -1
				&& BaseTypeBinding.CONVERSIONS[maskedConversion] == 2;
	}

	private Expression optimizeConstantExpression(Constant value,
			Expression xlatedExpr) {
		// Bail out if the constant could not be resolved.
		if (handleMissingTypes && value == null) {
			return xlatedExpr;
		}

		// Folds a compile-time constant into a typed literal that keeps the translated expression
		// as its original; non-constants and unlisted type ids return the expression unchanged.
		if (value != Constant.NotAConstant) {
			EmitSourceRegion loc;
			if (xlatedExpr == null) {
				// A constant with no translated expression still needs a location, so the unknown
				// region is used.
				loc = EmitSourceRegion.getUnknownRegion();
			} else {
				loc = xlatedExpr.getLoc();
			}
			switch (value.typeID()) {
			case 10:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_int(), value
						.intValue(), xlatedExpr);
				break;
			case 3:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_byte(), value
						.byteValue(), xlatedExpr);
				break;
			case 4:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_short(),
						value.shortValue(), xlatedExpr);
				break;
			case 2:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_char(), value
						.charValue(), xlatedExpr);
				break;
			case 9:
				xlatedExpr = E_floatLit.create(loc, typeGen.get_java_float(),
						value.floatValue(), xlatedExpr);
				break;
			case 8:
				xlatedExpr = E_floatLit.create(loc, typeGen.get_java_double(),
						value.doubleValue(), xlatedExpr);
				break;
			case 5:
				// Boolean constants are emitted as integer literals 1 or 0 of the boolean type,
				// matching createBooleanLiteral.
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_boolean(),
						value.booleanValue() ? 1L : 0L, xlatedExpr);
				break;
			case 7:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_long(), value
						.longValue(), xlatedExpr);
				break;
			case 11:
				xlatedExpr = E_stringLit.create(loc, typeGen
						.make_VM_ref(getJavaLangString()), value.stringValue(),
						xlatedExpr);
				break;
			default:
				break;
			}
		}

		return xlatedExpr;
	}

	private boolean isReferenceOrNullBinding(TypeBinding typeBinding) {
		// Under handleMissingTypes an unresolved type counts as neither reference nor null, so
		// reference equality is not assumed.
		if (handleMissingTypes && typeBinding == null) {
			return false;
		}

		// Id 12 is checked alongside reference and array bindings so that comparison with the null
		// literal also counts as reference equality.
		return typeBinding instanceof ReferenceBinding
				|| typeBinding instanceof ArrayBinding
				|| typeBinding.id == 12;
	}

	private boolean isBooleanOrJavaLangBoolean(TypeBinding typeBinding) {
		if (handleMissingTypes && typeBinding == null) {
			return false;
		}

		// Ids 5 and 33 cover both primitive boolean and its boxed form.
		return typeBinding.id == 5
				|| typeBinding.id == 33;
	}

	private boolean isReferenceEquality(BinaryExpression binaryExpression) {
		TypeBinding leftType = binaryExpression.left.resolvedType;
		TypeBinding rightType = binaryExpression.right.resolvedType;
		int operator = bitsToOperatorId(binaryExpression.bits);

		// Operator ids 18 and 29 are == and !=.
		return isReferenceOrNullBinding(leftType)
				&& isReferenceOrNullBinding(rightType)
				&& (operator == 18 || operator == 29);
	}

	private boolean isBooleanOnlyOperator(int op) {
		return op == BinaryOp.BIN_BITAND || op == BinaryOp.BIN_BITOR
				|| op == BinaryOp.BIN_BITXOR || op == BinaryOp.BIN_AND
				|| op == BinaryOp.BIN_OR || op == BinaryOp.BIN_EQUAL
				|| op == BinaryOp.BIN_NOTEQUAL;
	}

	private TypeBinding getBinaryNumericPromotionResultType(
			TypeBinding leftType, TypeBinding rightType) {
		// A set of both operand ids; boxed ids (32, 31, 30) rank with their primitives, so Double
		// plus int yields double and byte plus short falls through to int.
		Set<Integer> typeIds = new HashSet<Integer>();
		typeIds.add(leftType.id);
		typeIds.add(rightType.id);
		TypeBinding targetType;

		if (typeIds.contains(8)
				|| typeIds.contains(32)) {
			targetType = TypeBinding.DOUBLE;
		} else if (typeIds.contains(9)
				|| typeIds.contains(31)) {
			targetType = TypeBinding.FLOAT;
		} else if (typeIds.contains(7)
				|| typeIds.contains(30)) {
			targetType = TypeBinding.LONG;
		} else {
			targetType = TypeBinding.INT;
		}

		return targetType;
	}

	private Expression xlateBinaryExpression(BinaryExpression binExpr) {
		EmitSourceRegion loc = xlateLocation(binExpr);
		type_t type = xlateType(binExpr.resolvedType);
		com.android.jack.eclipse.jdt.internal.compiler.ast.Expression leftExpr = binExpr.left;
		com.android.jack.eclipse.jdt.internal.compiler.ast.Expression rightExpr = binExpr.right;
        // String concatenation is chosen by the result type id 11; with handleMissingTypes a null
        // result type short-circuits to false instead of dereferencing it.
        int op = operatorIdToBinaryOpEnum(bitsToOperatorId(binExpr.bits),
            (!handleMissingTypes || binExpr.resolvedType != null) &&
            binExpr.resolvedType.id == 11);
		Expression xlatedLeft = xlateExpression(leftExpr);
		Expression xlatedRight = xlateExpression(rightExpr);
		TypeBinding leftType = leftExpr.resolvedType;
		TypeBinding rightType = rightExpr.resolvedType;
		boolean isReferenceEquality = isReferenceEquality(binExpr);
		boolean isBooleanLogicalOperator = isBooleanOrJavaLangBoolean(leftType)
				&& isBooleanOrJavaLangBoolean(rightType)
				&& isBooleanOnlyOperator(op);

		// Reference comparison casts only one side, toward whichever type the other is compatible
		// with; if neither is compatible, both operands are left uncast.
		if (isReferenceEquality) {
			if (leftType.isCompatibleWith(rightType)) {
				xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, rightType);
			} else if (rightType.isCompatibleWith(leftType)) {
				xlatedRight = xlateImplicitCast(rightExpr, xlatedRight,
						leftType);
			}

		} else if (isBooleanLogicalOperator) {
			xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft,
					BaseTypeBinding.BOOLEAN);
			xlatedRight = xlateImplicitCast(rightExpr, xlatedRight,
					BaseTypeBinding.BOOLEAN);

		} else if (op == BinaryOp.BIN_LSHIFT ||
            op == BinaryOp.BIN_RSHIFT ||
            op == BinaryOp.BIN_URSHIFT) {
			Set<Integer> expectedTypeIds = new HashSet<Integer>();
			expectedTypeIds.add(10);
			expectedTypeIds.add(7);
			TypeBinding expectedLeftType = leftType;
			TypeBinding expectedRightType = rightType;

			if ((!handleMissingTypes || expectedLeftType != null)
					&& expectedLeftType.isBoxedPrimitiveType()) {
				expectedLeftType = getEnvironment().computeBoxingType(
						expectedLeftType);
			}

			if ((!handleMissingTypes || expectedRightType != null)
					&& expectedRightType.isBoxedPrimitiveType()) {
				expectedRightType = getEnvironment().computeBoxingType(
						expectedRightType);
			}

			if ((!handleMissingTypes || expectedLeftType != null)
					&& !expectedTypeIds.contains(expectedLeftType.id)) {
				expectedLeftType = TypeBinding.INT;
			}

			if ((!handleMissingTypes || expectedRightType != null)
					&& !expectedTypeIds.contains(expectedRightType.id)) {
				expectedRightType = TypeBinding.INT;
			}

			xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft,
					expectedLeftType);
			xlatedRight = xlateImplicitCast(rightExpr, xlatedRight,
					expectedRightType);

		} else if (op == BinaryOp.BIN_STRCAT
				|| handleMissingTypes
				&& (leftType == null || rightType == null)) {
			// Do nothing.
		} else {
			TypeBinding targetType = getBinaryNumericPromotionResultType(
					leftType, rightType);
			xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, targetType);
			xlatedRight = xlateImplicitCast(rightExpr, xlatedRight, targetType);
		}

		E_binary binary = E_binary.create(loc, type, xlatedLeft,
				op, xlatedRight);
		return binary;
	}

	private Expression createBooleanLiteral(EmitSourceRegion loc, boolean value) {
		return E_intLit.create(loc, typeGen.get_java_boolean(), value ? 1L : 0L);
	}

	private Expression xlateTrueLiteral(TrueLiteral trueExpr) {
		EmitSourceRegion loc = xlateLocation(trueExpr);
		return createBooleanLiteral(loc, true);
	}

	private Expression xlateFalseLiteral(FalseLiteral falseExpr) {
		EmitSourceRegion loc = xlateLocation(falseExpr);
		return createBooleanLiteral(loc, false);
	}

	private Statement xlateEmptyStatement(EmptyStatement emptyStatement) {
		EmitSourceRegion loc = xlateLocation(emptyStatement);
		S_skip skip = S_skip.create(loc, SkipType.ST_EMPTY);
		return skip;
	}

	private Statement xlateReturnStatement(ReturnStatement returnStatement) {
		EmitSourceRegion loc = xlateLocation(returnStatement);
		Expression retExpr = null;

		if (returnStatement.expression != null) {
			retExpr = xlateExpression(returnStatement.expression);
			// The returned value is cast to the method's return type; a bare return produces a
			// null expression.
			retExpr = xlateImplicitCast(returnStatement.expression, retExpr,
					currentMethod.returnType);
		}

		S_return returnStmt = S_return.create(loc, retExpr);
		return returnStmt;
	}

	private local_or_param_t getLocalVariableOrParameter(
			LocalVariableBinding localVariableBinding) {
		return xlateLocalVariableBinding(EmitSourceRegion.getUnknownRegion(),
				localVariableBinding);
	}

	private local_or_param_t xlateLocalVariableBinding(
			EmitSourceRegion loc,
			LocalVariableBinding localVariableBinding) {

		return xlateLocalVariableBinding(loc, localVariableBinding, null);
	}

	private local_or_param_t xlateLocalVariableBinding(
			EmitSourceRegion loc,
			LocalVariableBinding localVariableBinding,
			fe_function_t cleanupFunc) {
		String name = String.valueOf(localVariableBinding.name);
		local_or_param_t var = currentMethod.getVariable(name);
		
		// A variable already registered under the same name in the current method is reused, so
		// repeated references share one entry and its declaration flags and annotations are not
		// recomputed.
		if (var != null) {
			// Only update the location when the given one isn't unknown.
			if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
				var.setLoc(loc);
			}

			return var;
		}
		
		TypeBinding varTypeBinding = localVariableBinding.type;
		type_t varType = xlateType(varTypeBinding);
		int declarationFlags = modifiersToDeclarationFlags(localVariableBinding.modifiers);
		vector_annotation_t annotations = null;

		if (localVariableBinding.getAnnotations() != Binding.NO_ANNOTATIONS) {
            declarationFlags |= DeclFlags.DF_ANNOTATED;
			annotations = xlateAnnotationBindings(localVariableBinding.getAnnotations());
		}

		local_variable_t localVariable = currentMethod.addLocalVariable
            (loc, name, declarationFlags, varType, cleanupFunc, annotations);
			
		return localVariable;
	}

	private MethodBinding getExactMethodIncludingInterfaces(
			ReferenceBinding type, String selector, TypeBinding[] parameters) {
		MethodBinding method;
		method = type
				.getExactMethod(selector.toCharArray(), parameters, cu.scope);

		// Lookup order is the type itself, then its superinterfaces depth-first, then the
		// superclass chain; the first match wins.
		if (method == null) {
			for (ReferenceBinding superInterface : type.superInterfaces()) {
				method = getExactMethodIncludingInterfaces(superInterface,
						selector, parameters);
				if (method != null) {
					break;
				}
			}
		}
		
		if (method == null && type.superclass() != null) {
			method = getExactMethodIncludingInterfaces(type.superclass(),
					selector, parameters);
		}

		return method;
	}

	private local_variable_t xlateLocalVariable(
			LocalDeclaration localDeclaration, fe_function_t cleanupFunc) {
		EmitSourceRegion loc = xlateLocation(localDeclaration);
		
		processAnnotations(localDeclaration.annotations);

		return (local_variable_t)xlateLocalVariableBinding(loc, localDeclaration.binding, cleanupFunc);
	}

	private local_variable_t xlateLocalVariable(
			LocalDeclaration localDeclaration) {
		return xlateLocalVariable(localDeclaration, null);
	}

	private FrontierAPISwig.Initializer xlateLocalVariableInitializer(
			LocalDeclaration localDeclaration) {
		FrontierAPISwig.Initializer init = null;

		if (localDeclaration.initialization != null) {
			Expression initExpr = xlateExpression(localDeclaration.initialization);
			// The initializer is cast to the declared type so that implicit widening or boxing
			// becomes explicit.
			initExpr = xlateImplicitCast(localDeclaration.initialization,
					initExpr, localDeclaration.type.resolvedType);
			init = IN_expr.create(initExpr);
		}

		return init;
	}

	private Statement xlateLocalVariableDeclaration(
			LocalDeclaration localDeclaration) {
		EmitSourceRegion loc = xlateLocation(
				localDeclaration.declarationSourceStart,
				localDeclaration.declarationSourceEnd);

		// Under handleMissingTypes a declaration with no binding becomes an unimplemented
		// statement before any variable or cross-reference is created.
		if (handleMissingTypes && localDeclaration.binding == null) {
			return createUnimplementedStatement(localDeclaration);
		}

		local_variable_t var = xlateLocalVariable(localDeclaration);
		addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc,
				localDeclaration.sourceStart, localDeclaration.sourceEnd);
		processTypeRef(localDeclaration.type);
		// The MODIFY cross-reference is added only when an initializer exists.
		FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(localDeclaration);

		if (init != null) {
			addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc,
					localDeclaration.sourceStart, localDeclaration.sourceEnd);
		}

		Declaration decl = Declaration.create(var, init);
		S_decl declStmt = S_decl.create(loc, decl);
		return declStmt;
	}

	private Statement xlateIfStatement(IfStatement ifStmt) {
		EmitSourceRegion loc = xlateLocation(ifStmt);
		Condition cond = xlateCondition(ifStmt.condition);
		Statement thenStmt = xlateStatement(ifStmt.thenStatement);
		Statement elseStmt;

		if (ifStmt.elseStatement != null) {
			elseStmt = xlateStatement(ifStmt.elseStatement);
		} else {
			// An if without else still gets a placeholder skip so the else branch is never null.
			elseStmt = S_skip.create(EmitSourceLoc.getUnknownRegion(),
					SkipType.ST_PLACEHOLDER);
		}

		S_if ret = S_if.create(loc, cond, thenStmt, elseStmt);
		return ret;
	}

	private Statement xlateCaseStatement(CaseStatement caseStatement,
			TypeBinding switchExpressionType) {
		EmitSourceRegion loc = xlateLocation(caseStatement);
		Expression expression = xlateExpression(caseStatement.constantExpression);

		// Empty case statements are used for default labels.
		if (expression == null) {
			return S_default.create(loc);
		}

		expression = xlateImplicitPrimitiveCast(switchExpressionType,
				caseStatement.constantExpression.resolvedType,
				caseStatement.constantExpression.constant, expression);

		S_case result = S_case.create(loc, expression);

		// For enum cases the field's original binding id is recorded as the ordinal; the cast
		// assumes an enum case constant is always a name reference.
		if (!handleMissingTypes
				|| caseStatement.constantExpression.resolvedType != null) {
			if (caseStatement.constantExpression.resolvedType.isEnum()) {
				FieldBinding enumBinding = ((NameReference) caseStatement.constantExpression)
						.fieldBinding();
				int ordinal = enumBinding.original().id;
				result.setEnumOrdinal(ordinal);
			}
		}

		return result;
	}

	private Statement xlateSwitchStatement(SwitchStatement switchStatement) {
		EmitSourceRegion loc = xlateLocation(switchStatement);
		Expression condExpr = xlateExpression(switchStatement.expression);

		// When the switch selector is unboxed, the cast is made explicit before the case constants
		// are compared.
		if (isUnboxing(switchStatement.expression.implicitConversion)) {
			TypeBinding unboxedType = getEnvironment().computeBoxingType(
					switchStatement.expression.resolvedType);
			condExpr = xlateImplicitUnboxing(unboxedType,
					switchStatement.expression, condExpr);
		}

		// The scope must be popped on every path, including exceptions, so the finally block keeps
		// scopes balanced.
		currentMethod.createScope(false, false);
		S_compound body = null;

		try {
			// Case labels and other statements are collected in source
			// order; local type declarations are translated separately.
			ArrayList<Statement> statements = new ArrayList<Statement>();

			if (!isEmptyArray(switchStatement.statements)) {
				for (com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement : switchStatement.statements) {
					if (statement instanceof CaseStatement) {
						statements.add(xlateCaseStatement(
								(CaseStatement) statement,
								switchStatement.expression.resolvedType));
					} else if (statement instanceof TypeDeclaration) {
						// Local type declarations are translated but not added to the switch body.
						xlateTypeDeclaration((TypeDeclaration)statement);
					} else {
						statements.add(xlateStatement(statement));
					}
				}
			}

			body = S_compound.create(loc, statements, currentMethod.getCurrentScope());
		} catch (Exception e) {
			throw e;
		} finally {
			currentMethod.popScope();
		}

		return S_switch.create(loc, CN_expr.create(condExpr), body);
	}
}
