package com.drarinex.capture.javaswigast;

import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.BoxData;
import FrontierAPISwig.BoxKind;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.E_assign;
import FrontierAPISwig.E_box;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_classLit;
import FrontierAPISwig.E_effect;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.E_new;
import FrontierAPISwig.E_stringLit;
import FrontierAPISwig.E_unary;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.JavaNewInfo;
import FrontierAPISwig.JvmBoxData;
import FrontierAPISwig.NewInfo;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.type_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Assignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CastExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.StringLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LookupEnvironment;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeIds;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeVariableBinding;
import java.util.ArrayList;

public class JackASTEmitter {
  boolean handleMissingTypes;
  CompilationUnitDeclaration cu;
  TypeGen typeGen;
  ClassInfo currentClass;
  MethodInfo currentMethod;

  private Expression xlateAllocation(final AllocationExpression allocExpr) {
    final EmitSourceRegion loc = xlateLocation(allocExpr);

    // Check for missing types.
    final MethodBinding allocBinding = allocExpr.binding();
    // With handleMissingTypes set, an unresolved or invalid type or constructor binding makes the
    // allocation an unimplemented expression. The code below dereferences both bindings.
    if (handleMissingTypes && (allocExpr.resolvedType == null
      || allocExpr.resolvedType instanceof MissingTypeBinding
      || !allocExpr.resolvedType.isValidBinding() || allocBinding == null
      || !allocBinding.isValidBinding())) {
      return createUnimplementedExpression(allocExpr);
    }

    final type_t type = xlateType(allocExpr.resolvedType);

    final ClassInfo declaringClass = getClassInfo(allocBinding.declaringClass);

    // Check for inappropriate accesses to private constructors of other classes.
    if (handleMissingTypes && (currentMethod.hasErrors || currentMethod.selectorName.equals("<clinit>") || //$NON-NLS-1$
        currentMethod.selectorName.equals("<init>")) && //$NON-NLS-1$
        allocBinding.isPrivate() && declaringClass != currentClass) {
      return createUnimplementedExpression(allocExpr);
    }

    Expression enclosingClassRef = null;
    final ArrayList<Expression> xlatedArgs = new ArrayList<Expression>();

    if (allocExpr instanceof QualifiedAllocationExpression) {
      // In this case, inner class construction was found.
      final QualifiedAllocationExpression qualifiedAlloc = (QualifiedAllocationExpression)allocExpr;

      if (qualifiedAlloc.anonymousType != null) {
        // Anonymous inner class ctor takes enclosing instance.

        if (classNeedsEnclosingInstance(allocExpr.resolvedType.superclass())) {
          // The super class is an inner class.
          // Its constructor needs the explicit enclosing instance.

          if (qualifiedAlloc.enclosingInstance != null) {
            xlatedArgs.add(xlateExpression(qualifiedAlloc.enclosingInstance));
          }
          else {
            // Use the current method's this parameter as the enclosing instance.
            if (handleMissingTypes && currentMethod.getThisParam() == null) {
              return createUnimplementedExpression(allocExpr);
            }
            xlatedArgs.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), currentMethod
              .getThisParam().getType(), currentMethod.getThisParam()));
          }
        }

        // The anonymous class body is translated here, so the constructor it declares exists
        // before getMethod is called below.
        xlateTypeDeclaration(qualifiedAlloc.anonymousType);

        if (classNeedsEnclosingInstance(allocBinding.declaringClass)) {
          // Any enclosing instance has to be passed to the synthetic
          // inner class's constructor.
          enclosingClassRef = currentMethod.getThisExpression(loc);
        }
      }
      else if (qualifiedAlloc.enclosingInstance() != null) {
        // Normal inner class ctor takes enclosing instance.
        enclosingClassRef = xlateExpression(qualifiedAlloc.enclosingInstance());
      }
    }
    else if (classNeedsEnclosingInstance(allocBinding.declaringClass)) {
      // Normal inner class takes enclosing instance for free.

      if (currentMethodIsLambdaInNonstaticContext()) {
        enclosingClassRef = createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass);
      }
      else {
        ClassInfo enclosingClass;

        // The current class either declares the inner class itself and passes this, or reaches the
        // enclosing instance through the this$0 chain.
        if (currentClass.hasMember(declaringClass)) {
          enclosingClassRef = currentMethod.getThisExpression(loc);
          enclosingClass = currentClass;
        }
        else {
          ClassInfo enclosingInstance = currentClass.getEnclosingClassOf(declaringClass);
          enclosingClassRef = createSingleNameFieldReference(loc, "this$0", enclosingInstance);

          enclosingClass = enclosingInstance.enclosingClass;
        }

        // If the reference is not of the declaring class's enclosing class,
        // then we need to cast it.

        if (enclosingClass != declaringClass.enclosingClass) {
          enclosingClassRef = castExpression(declaringClass.enclosingClass.getDrarinexType(),
              enclosingClassRef, CastKind.CK_IMPLICIT);
        }
      }
    }

    // Enum constants get name and ordinal parameters added.
    final FieldDeclaration enumDeclaration = allocExpr.enumConstant;
    if (enumDeclaration != null) {
      final FieldBinding enumBinding = enumDeclaration.binding;
      final String enumName = String.valueOf(enumBinding.name);
      xlatedArgs.add(E_stringLit.create(EmitSourceRegion.getUnknownRegion(), typeGen
          .make_VM_ref(getJavaLangString()), enumName));
      final int enumOrdinal = enumBinding.original().id;
      xlatedArgs.add(E_intLit.create(EmitSourceRegion.getUnknownRegion(), typeGen.get_java_int(),
          enumOrdinal));
    }

    xlateMethodCallArguments(allocBinding, allocExpr.arguments(), xlatedArgs);

    final fe_function_t ctor = getMethod(allocBinding);

    final ArrayList<Expression> capturedLocalArgs = new ArrayList<Expression>();

    // Local variables captured by a local or anonymous class are passed as extra constructor
    // arguments, in declaration order.
    if (!declaringClass.outerLocalVars.isEmpty()) {
      for (SyntheticArgumentBinding arg : declaringClass.outerLocalVars) {
        LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
        capturedLocalArgs
          .add(xlateSingleNameVariableBinding(loc, variableBinding, true, false, null));
      }
    }

    final FrontierAPISwig.Initializer init = IN_ctor.create(ctor, enclosingClassRef, xlatedArgs, capturedLocalArgs);

    // Anonymous constructors have no source type reference of their own to cross-reference. For a
    // qualified name, the cross-reference sits on its last segment.
    if (allocExpr.type != null && !isAnonymousClassConstructor(allocBinding)) {
      if (allocExpr.type instanceof QualifiedTypeReference) {
        final QualifiedTypeReference qType = (QualifiedTypeReference)allocExpr.type;
    	addXref(ctor, XrefVerb.CALL, qType.sourcePositions[qType.sourcePositions.length - 1]);
      }
      else {
    	addXref(ctor, XrefVerb.CALL, allocExpr.type);
      }

      processGenericParameterTypeRef(allocExpr.type, true);
    }

    return createNewExpression(loc, type, init, declaringClass.drarinexClass,
        PossiblyImplicit.PI_EXPLICIT);
  }

  private Expression createNewExpression(EmitSourceRegion loc, type_t type, FrontierAPISwig.Initializer init,
      fe_class_type_t clazz, int possiblyImplicit) {
    NewInfo newInfo = JavaNewInfo.create(init, clazz, possiblyImplicit);
    E_new newExpr = E_new.create(loc, type, newInfo);
    return newExpr;
  }

  private Expression xlateCast(final CastExpression castExpr) {
    final EmitSourceRegion loc = xlateLocation(castExpr);

    processTypeRef(castExpr.type);

    TypeBinding expectedType = castExpr.resolvedType;
    if (expectedType == null) {
      expectedType = cu.scope.getJavaLangObject();
    }

    TypeBinding actualType = castExpr.expression.resolvedType;
    if (actualType == null) {
      actualType = cu.scope.getJavaLangObject();
    }

    // Translate the cast type before erasure so its type arguments are kept.

    type_t type = xlateType(expectedType);

    // Erase types that are neither parameterized, raw, nor type variables
    // with multiple bounds.

    if (!expectedType.isParameterizedType() && !expectedType.isRawType()
        && !isTypeVariableWithMultipleBounds(expectedType)) {
      expectedType = expectedType.erasure();
    }

    if (!actualType.isParameterizedType() && !actualType.isRawType()
        && !isTypeVariableWithMultipleBounds(actualType)) {
      actualType = actualType.erasure();
    }

    Expression expr = xlateExpression(castExpr.expression);

    if (isUnboxing(castExpr.expression.implicitConversion)) {
      // In the implicit boxing case, the compile-time type can be a
      // primitive or parameterized types. We want it going into the
      // boxing call to be the boxed type, not the parameterized type. 

      if (!actualType.isBoxedPrimitiveType()) {
        // In this case, the actualType must be a generic, so it is
        // first cast to the boxed type.
        actualType = getEnvironment().computeBoxingType(expectedType);
        expr = castExpression(xlateType(actualType), expr, CastKind.CK_CHECKED_SYNTHETIC);
      }

      // First unbox the expression.
      // Then cast it to the expected type.
      // e.g. the expression is Integer, the expected type is long.
      // Unbox to int, and use an implicit cast to long.
      final fe_function_t unboxMethod = getBoxingMethod(actualType);

      // A missing unbox method means the expression has errors. The subexpression is still
      // returned so its uses are recorded.
      if (handleMissingTypes && unboxMethod == null) {
        // Return the expression. We know the expression has an error,
        // but at least we can capture the uses of the subexpression.
        return expr;
      }

      final BoxData boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null, unboxMethod);
      expr = E_box.create(expr.getLoc(), unboxMethod.get_return_type(), expr, boxData);
    }
    else if (isBoxing(castExpr.expression.implicitConversion)) {
      // Convert this to the call to valueOf on the boxed type.

      final fe_function_t boxMethod = getBoxingMethod(actualType);

      if (handleMissingTypes && boxMethod == null) {
        // Return the expression. We know the expression has an error,
        // but at least we can capture the uses of the subexpression.
        return expr;
      }

      final BoxData boxData = JvmBoxData.create(BoxKind.BK_BOX, boxMethod, null);
      expr = E_box.create(expr.getLoc(), boxMethod.get_return_type(), expr, boxData);
    }

    int castKind;

    // A cast between primitives or boxed primitives, or one statically compatible, is explicit.
    // Any other cast is checked because it may fail at run time.
    final boolean isPrimitiveCast = expectedType.isPrimitiveOrBoxedPrimitiveType()
        && actualType.isPrimitiveOrBoxedPrimitiveType();

    if (isPrimitiveCast || actualType.isCompatibleWith(expectedType)) {
      castKind = CastKind.CK_EXPLICIT;
    }
    else {
      // Java source code cast that may fail at run time.
      castKind = CastKind.CK_CHECKED;
    }

    final Expression castExpr2 = E_cast.create(loc, type, expr, castKind);

    return castExpr2;
  }

  private Expression xlateStringLiteral(final StringLiteral stringExpr) {
    final EmitSourceRegion loc = xlateLocation(stringExpr);

    stringExpr.computeConstant();
    final String val = stringExpr.constant.stringValue();
    final E_stringLit stringLit = E_stringLit.create(loc,
        typeGen.make_VM_ref(getJavaLangString()), val);

    return stringLit;
  }

  private Expression xlateClassLiteralAccess(final ClassLiteralAccess classExpr) {
    final EmitSourceRegion loc = xlateLocation(classExpr);

    final type_t classType = xlateType(classExpr.type.resolvedType);
    final E_classLit classLit = E_classLit.create(loc, xlateType(classExpr.resolvedType), classType);

    addTypeXref(classType, classExpr.type);

    return classLit;
  }

  private Expression xlateUnaryExpression(final UnaryExpression unaryExpr) {
    final EmitSourceRegion loc = xlateLocation(unaryExpr);

    final type_t type = xlateType(unaryExpr.resolvedType);

    final int op = operatorIdToUnaryOpEnum(bitsToOperatorId(unaryExpr.bits));
    Expression expr = xlateExpression(unaryExpr.expression);
    expr = xlateImplicitCast(unaryExpr.expression, expr, unaryExpr.resolvedType);

    final E_unary unary = E_unary.create(loc, type, op, expr);

    return unary;
  }

  private Expression xlateCompoundAssignment(final CompoundAssignment asgnExpr) {
    // LHS must be both used and assigned.

    makeAssignedTo(asgnExpr.lhs);

    final EmitSourceRegion loc = xlateLocation(asgnExpr);

    final type_t type = xlateType(asgnExpr.resolvedType);

    final Expression expr;

    // An exact class match separates plain compound assignments such as "+=" from subclasses such
    // as prefix and postfix increment. Those take the E_effect branch below. An instanceof test
    // would also send the subclasses here.
    if (asgnExpr.getClass().equals(CompoundAssignment.class)) {
      // The second argument selects string concatenation when the compound assignment's type is
      // java.lang.String. With handleMissingTypes set and a null resolved type, the parenthesized
      // test is false, so the && short-circuits before .id is read.
      final int op = operatorIdToBinaryOpEnum(asgnExpr.operator,
          (!handleMissingTypes || asgnExpr.resolvedType != null)
              && asgnExpr.resolvedType.id == TypeIds.T_JavaLangString);
      Expression lhs = xlateExpression(asgnExpr.lhs);

      // A boxed LHS such as Integer x in "x += 1" is unboxed, operated on, and boxed back into the
      // variable. BK_BOXED_SIDE_EFFECT carries both methods. The box method is looked up on
      // computeBoxingType of the LHS type.
      if (isUnboxing(asgnExpr.lhs.implicitConversion)) {
        final fe_function_t boxMethod = getBoxingMethod(getEnvironment().computeBoxingType(
            asgnExpr.lhs.resolvedType));
        final fe_function_t unboxMethod = getBoxingMethod(asgnExpr.lhs.resolvedType);

        final BoxData boxData = JvmBoxData.create(BoxKind.BK_BOXED_SIDE_EFFECT, boxMethod,
            unboxMethod);

        lhs = E_box.create(lhs.getLoc(), lhs.getType(), lhs, boxData);
      }

      Expression rhs = xlateExpression(asgnExpr.expression);

      // String concatenation accepts an operand of any type, so numeric promotion does not apply
      // to it.
      if (isWidening(asgnExpr.expression.implicitConversion) && op != BinaryOp.BIN_STRCAT) {
        // This is a widening operation and it is not a string append.
        // It handles the implicit cast for the RHS.
        final TypeBinding expectedType = getBinaryNumericPromotionResultType(
            asgnExpr.lhs.resolvedType, asgnExpr.expression.resolvedType);
        rhs = xlateImplicitCast(asgnExpr.expression, rhs, expectedType);
      }

      expr = E_assign.create(loc, type, lhs, op, rhs);
    }
    else {
      final int op = operatorIdToEffectOpEnum(asgnExpr.operator,
          asgnExpr instanceof PrefixExpression);
      Expression expr2 = xlateExpression(asgnExpr.lhs);

      if (isUnboxing(asgnExpr.lhs.implicitConversion)) {
        final fe_function_t boxMethod = getBoxingMethod(getEnvironment().computeBoxingType(
            asgnExpr.lhs.resolvedType));
        final fe_function_t unboxMethod = getBoxingMethod(asgnExpr.lhs.resolvedType);

        final BoxData boxData = JvmBoxData.create(BoxKind.BK_BOXED_SIDE_EFFECT, boxMethod,
            unboxMethod);

        expr2 = E_box.create(expr2.getLoc(), expr2.getType(), expr2, boxData);
      }

      expr = E_effect.create(loc, type, op, expr2);
    }

    return expr;
  }

  private Expression xlateAssignment(final Assignment asgnExpr) {
    final EmitSourceRegion loc = xlateLocation(asgnExpr);

    // The assignment type may be missing; fall back to the LHS type then.

    final type_t type;
    // With missing types the assignment may lack a resolved type, so the LHS type stands in for
    // it.
    if (handleMissingTypes && asgnExpr.resolvedType == null) {
      type = xlateType(asgnExpr.lhs.resolvedType);
    }
    else {
      type = xlateType(asgnExpr.resolvedType);
    }

    // The result type is still computed above, but compound assignments are rebuilt by
    // xlateCompoundAssignment, which translates the type again itself.
    if (asgnExpr instanceof CompoundAssignment) {
      return xlateCompoundAssignment((CompoundAssignment)asgnExpr);
    }

    Expression rhs = xlateExpression(asgnExpr.expression);

    // The implicit cast is skipped only when missing types are tolerated and the LHS type is
    // unresolved. Without handleMissingTypes, a null LHS type is not guarded here.
    if (!handleMissingTypes || asgnExpr.lhs.resolvedType != null) {
      rhs = xlateImplicitCast(asgnExpr.expression, rhs, asgnExpr.lhs.resolvedType);
    }

    final E_assign assign = E_assign.create(loc, type, xlateExpression(asgnExpr.lhs),
        BinaryOp.BIN_ASSIGN, rhs);

    return assign;
  }

  /**
   * Packs both ids into one int: the target id shifted left four bits, plus the source id. For
   * example, toTypeId 10 and fromTypeId 7 give (10 << 4) + 7 = 167. This only round-trips while
   * fromTypeId fits in four bits (0..15).
   */
  private int createImplicitCastTypeId(final int fromTypeId, final int toTypeId) {
    // Packs the target and source type ids as Constant.castTo expects them.

    return (toTypeId << 4) + fromTypeId;
  }

  private Expression xlateImplicitPrimitiveCast(TypeBinding expectedType, TypeBinding actualType,
      Constant constant, Expression expression) {

    // Be careful with null type bindings in these cases.

    final boolean needsCast = (!handleMissingTypes || (expectedType != null && actualType != null))
        && expectedType.isPrimitiveType() && actualType.isPrimitiveType()
        && expectedType.id != actualType.id;

    if (!needsCast) {
      return expression;
    }

    // Cast to the expected primitive type.
    expression = implicitCastExpression(xlatePrimitiveTypeId(expectedType.id), expression);

    // Convert from the actual type to the expected type.
    constant = constant.castTo(createImplicitCastTypeId(actualType.id, expectedType.id));

    expression = optimizeConstantExpression(constant, expression);

    return expression;
  }

  private Expression xlateImplicitUnboxing(final TypeBinding expectedType,
      final com.android.jack.eclipse.jdt.internal.compiler.ast.Expression nativeExpression,
      Expression expression) {
    // The type is erased, so a parameterized or captured boxed type still reaches the
    // boxed-primitive check.
    final TypeBinding actualType = nativeExpression.resolvedType.erasure();

    // Unboxing requires a boxed source and a primitive target. With handleMissingTypes set, the
    // expression passes through unchanged instead of throwing.
    if (!actualType.isBoxedPrimitiveType() || !expectedType.isPrimitiveType()) {
      // Shouldn't happen.

      if (handleMissingTypes) {
        return expression;
      }

      throw new IllegalArgumentException("Invalid unboxing type " + actualType.debugName());
    }

    final fe_function_t unboxMethod = getBoxingMethod(actualType);

    if (handleMissingTypes && unboxMethod == null) {
      return expression;
    }

    final JvmBoxData boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null, unboxMethod);

    expression = E_box.create(expression.getLoc(), unboxMethod.get_return_type(), expression,
        boxData);

    // computeBoxingType maps the boxed type back to its primitive, for example Integer to int.
    // That primitive then gets widened to the expected primitive, for example from int to long.
    final TypeBinding unboxedType = getEnvironment().computeBoxingType(actualType);

    expression = xlateImplicitPrimitiveCast(expectedType, unboxedType, nativeExpression.constant,
        expression);

    return expression;
  }

  private Expression xlateImplicitBoxing(TypeBinding expectedType,
      final com.android.jack.eclipse.jdt.internal.compiler.ast.Expression nativeExpression,
      Expression expression) {
    final TypeBinding actualType = nativeExpression.resolvedType;

    if (!actualType.isPrimitiveType()) {
      // Shouldn't happen.

      if (handleMissingTypes) {
        return expression;
      }

      throw new IllegalArgumentException("Illegal boxing type: " + actualType.debugName());
    }

    // Target of the boxing operation.
    // This can be boxed primitive type parameterized or not.
    final TypeBinding boxedType = expectedType.isBoxedPrimitiveType() ? getEnvironment()
        .computeBoxingType(expectedType) : actualType;

    expression = xlateImplicitPrimitiveCast(boxedType, actualType, nativeExpression.constant,
        expression);

    final fe_function_t boxMethod = getBoxingMethod(boxedType);

    if (handleMissingTypes && boxMethod == null) {
      return expression;
    }

    final JvmBoxData boxData = JvmBoxData.create(BoxKind.BK_BOX, boxMethod, null);

    expression = E_box.create(expression.getLoc(), boxMethod.get_return_type(), expression,
        boxData);

    // A target that is not boxed, such as Object or Number, gets the boxed value through an
    // implicit widening cast.
    if (!expectedType.isBoxedPrimitiveType()) {
      // Cast the boxed value to the expected reference type.
      expression = implicitCastExpression(xlateType(expectedType), expression);
    }

    return expression;
  }

  private Expression xlateImplicitCast(
      final com.android.jack.eclipse.jdt.internal.compiler.ast.Expression nativeExpr,
      final Expression xlatedExpr, TypeBinding expectedType) {
    // The order matters. Unboxing and boxing conversions are checked before the primitive and
    // reference paths, because they read the bits of the source expression rather than comparing
    // types.
    if (handleMissingTypes && expectedType == null) {
      return xlatedExpr;
    }

    if (isUnboxing(nativeExpr.implicitConversion)) {
      return xlateImplicitUnboxing(expectedType, nativeExpr, xlatedExpr);
    }

    if (isBoxing(nativeExpr.implicitConversion)) {
      return xlateImplicitBoxing(expectedType, nativeExpr, xlatedExpr);
    }

    final TypeBinding actualType = nativeExpr.resolvedType;

    if (handleMissingTypes && actualType == null) {
      return xlatedExpr;
    }

    if (expectedType.isPrimitiveType() && actualType.isPrimitiveType()) {
      // The expression must be converted to the expected type.
      return xlateImplicitPrimitiveCast(expectedType, actualType, nativeExpr.constant, xlatedExpr);
    }

    return xlateImplicitReferenceCast(xlatedExpr, expectedType, actualType);
  }

  private boolean isTypeVariableWithMultipleBounds(final TypeBinding typeBinding) {
    if (typeBinding instanceof TypeVariableBinding) {
      final TypeVariableBinding typeVarBinding = (TypeVariableBinding)typeBinding;
      return typeVarBinding.boundsCount() > 1;
    }

    return false;
  }

  private Expression xlateImplicitReferenceCast(Expression xlatedExpr,
      TypeBinding expectedType, TypeBinding actualType) {
    if (handleMissingTypes && (expectedType == null || actualType == null)) {
      return xlatedExpr;
    }

    // A capture type converts to Object without a cast. Any other target gets a synthetic checked
    // cast.
    if (TypeBinding.notEquals(expectedType, actualType) && actualType.isCapture()) {
      if (expectedType.id == TypeIds.T_JavaLangObject) {
        // A capture is always an Object. Don't emit a cast in this case.
	return xlatedExpr;
      }
	
      // Probably should be IMPLICIT for the widening case.
      return castExpression(xlateType(expectedType), xlatedExpr, CastKind.CK_CHECKED_SYNTHETIC);
    }

    // Erase types that are neither parameterized, raw, nor type variables
    // with multiple bounds.

    if (!actualType.isParameterizedType() && !actualType.isRawType()
        && !isTypeVariableWithMultipleBounds(actualType)) {
      actualType = actualType.erasure();
    }

    if (!expectedType.isParameterizedType() && !expectedType.isRawType()
        && !isTypeVariableWithMultipleBounds(expectedType)) {
      expectedType = expectedType.erasure();
    }

    final type_t castedType = xlateType(expectedType);

    // If the expression was cast from a generic type, don't add a
    // useless implicit cast on top of it.

    if (xlatedExpr.kind() == Expression.Kind.E_CAST) {
      E_cast castExpr = (E_cast)xlatedExpr;
      if (castExpr.getCkind() == CastKind.CK_FROM_GENERICS) {
        if (expectedType.id == TypeIds.T_JavaLangObject) {
          // No cast to Object is needed.
	  return xlatedExpr;
        }

        return castExpression(castedType, xlatedExpr, CastKind.CK_CHECKED_SYNTHETIC);
      }
    }

    if (TypeBinding.notEquals(expectedType, actualType)) {
      // The types differ, so cast to the expected type.

      if (!actualType.isCompatibleWith(expectedType)) {
        if (actualType.isRawType() && !expectedType.isRawType()) {
          // Java erasure magic.
          return implicitCastExpression(castedType, xlatedExpr);
        }

        // Cast that may fail at run time.
        return castExpression(castedType, xlatedExpr, CastKind.CK_CHECKED_SYNTHETIC);
      }

      // Legal implicit reference widening cast.
      return implicitCastExpression(castedType, xlatedExpr);
    }

    return xlatedExpr;
  }

  private LookupEnvironment getEnvironment() {
    return cu.scope.environment();
  }

}
