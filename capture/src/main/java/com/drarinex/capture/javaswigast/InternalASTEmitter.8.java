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
import java.util.ArrayList;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.Assignment;
import org.eclipse.jdt.internal.compiler.ast.CastExpression;
import org.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.StringLiteral;
import org.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.LookupEnvironment;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;
import org.eclipse.jdt.internal.compiler.lookup.TypeVariableBinding;

@SuppressWarnings("restriction")
public class InternalASTEmitter {
  boolean handleMissingTypes;
  CompilationUnitDeclaration cu;
  TypeGen typeGen;
  ClassInfo currentClass;
  MethodInfo currentMethod;

  /**
   * Create expression to hold allocation, including allocation type, initializer, and constructor
   * call. This is E_new plus whatever side effects the initializer causes.
   *
   * @param allocExpr
   * @return an expression for the scrubbed allocation.
   */
  private Expression xlateAllocation(AllocationExpression allocExpr) {
    EmitSourceRegion loc = xlateLocation(allocExpr);

    MethodBinding allocBinding = allocExpr.binding();
    if (handleMissingTypes
        && (allocExpr.resolvedType == null
            || allocExpr.resolvedType instanceof MissingTypeBinding
            || !allocExpr.resolvedType.isValidBinding()
            || allocBinding == null
            || !allocBinding.isValidBinding())) {
      return createUnimplementedExpression(allocExpr);
    }
    type_t type = xlateType(allocExpr.resolvedType);
    ClassInfo declaringClass = getClassInfo(allocBinding.declaringClass);
    // Under handleMissingTypes, a private constructor of another class is not emitted from a
    // method with errors, from a static initializer or from a constructor. Such a call stands for
    // a synthetic accessor path that the emitted code would not have.
    if (handleMissingTypes
        && (currentMethod.hasErrors
            || currentMethod.selectorName.equals("<clinit>")
            || currentMethod.selectorName.equals("<init>"))
        && allocBinding.isPrivate()
        && declaringClass != currentClass) {
      // we access a private constructor of a different class.
      return createUnimplementedExpression(allocExpr);
    }

    ArrayList<Expression> xlatedArgs = new ArrayList<>();
    Expression enclosingClassRef = null;
    if (allocExpr instanceof QualifiedAllocationExpression) {
      QualifiedAllocationExpression qualifiedAlloc = (QualifiedAllocationExpression) allocExpr;
      // An anonymous class whose superclass needs an enclosing instance takes that instance as its
      // first constructor argument. This comes from the explicit qualifier if one is given,
      // otherwise from this.
      if (qualifiedAlloc.anonymousType != null) {
        // When you create anonymous class, you can't use "new E()". You have to use
        // instance.new E().
        // check the class the anonymous class will extend
        if (classNeedsEnclosingInstance(allocExpr.resolvedType.superclass())) {
          if (qualifiedAlloc.enclosingInstance != null) {
            xlatedArgs.add(xlateExpression(qualifiedAlloc.enclosingInstance));
          } else {
            // With no this parameter there is no enclosing instance to pass, so under
            // handleMissingTypes the whole allocation is emitted as unimplemented. Without
            // handleMissingTypes, getThisParam() returning null would throw.
            if (handleMissingTypes && currentMethod.getThisParam() == null) {
              return createUnimplementedExpression(allocExpr);
            }
            xlatedArgs.add(
                E_variable.create(
                    EmitSourceRegion.getUnknownRegion(),
                    currentMethod.getThisParam().getType(),
                    currentMethod.getThisParam()));
          }
        }
        // we create anonymous class.
        xlateTypeDeclaration(qualifiedAlloc.anonymousType);
        if (classNeedsEnclosingInstance(allocBinding.declaringClass)) {
          // class $E extends B implements A; D.new $E()
          // we should pass D.this.
          enclosingClassRef = currentMethod.getThisExpression(loc);
        }
      } else {
        if (qualifiedAlloc.enclosingInstance() != null) {
          enclosingClassRef = xlateExpression(qualifiedAlloc.enclosingInstance());
        }
      }
    } else {
      if (classNeedsEnclosingInstance(allocBinding.declaringClass)) {
        // A lambda body has no this of its own, so the outer instance is read from the
        // captured-this field.
        if (currentMethodIsLambdaInNonstaticContext()) {
          enclosingClassRef =
              createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass);
        } else {
          ClassInfo enclosingClass;
          // need to find the class which owns allocated class
          if (currentClass.hasMember(declaringClass)) {
            enclosingClassRef = currentMethod.getThisExpression(loc);
            enclosingClass = currentClass;
          } else {
            enclosingClass = currentClass.getEnclosingClassOf(declaringClass);
            enclosingClassRef = createSingleNameFieldReference(loc, "this$0", enclosingClass);
            enclosingClass = enclosingClass.enclosingClass;
          }

          // When the instance found is not typed as the allocated class's direct enclosing class,
          // an implicit cast makes the outer-reference type match the constructor.
          if (enclosingClass != declaringClass.enclosingClass) {
            enclosingClassRef =
                castExpression(
                    declaringClass.enclosingClass.getDrarinexType(),
                    enclosingClassRef,
                    CastKind.CK_IMPLICIT);
          }
        }
      }
    }

    // Enum constant constructors take the constant name and its ordinal as two leading synthetic
    // arguments, ahead of the source arguments. For the third constant FOO these are "FOO" and 2.
    FieldDeclaration enumDeclaration = allocExpr.enumConstant;
    if (enumDeclaration != null) {
      FieldBinding enumBinding = enumDeclaration.binding;
      String enumName = String.valueOf(enumBinding.name);
      xlatedArgs.add(
          E_stringLit.create(
              EmitSourceRegion.getUnknownRegion(),
              typeGen.make_VM_ref(getJavaLangString()),
              enumName));
      int enumOrdinal = (enumBinding.original()).id;
      xlatedArgs.add(
          E_intLit.create(EmitSourceRegion.getUnknownRegion(), typeGen.get_java_int(), enumOrdinal));
    }
    xlateMethodCallArguments(allocBinding, allocExpr.arguments(), xlatedArgs);
    fe_function_t ctor = getMethod(allocBinding);
    ArrayList<Expression> capturedLocalArgs = new ArrayList<>();
    // A local or anonymous class receives captured outer locals as separate trailing constructor
    // arguments, in outerLocalVars order.
    if (!declaringClass.outerLocalVars.isEmpty()) {
      for (SyntheticArgumentBinding arg : declaringClass.outerLocalVars) {
        LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
        capturedLocalArgs.add(xlateSingleNameVariableBinding(loc, variableBinding, true, false, null));
      }
    }
    FrontierAPISwig.Initializer init =
        IN_ctor.create(ctor, enclosingClassRef, xlatedArgs, capturedLocalArgs);
    // Anonymous class constructors are synthetic and have no source name, so they get no
    // cross-reference.
    if (allocExpr.type != null && !isAnonymousClassConstructor(allocBinding)) {
      if (allocExpr.type instanceof QualifiedTypeReference) {
        QualifiedTypeReference qType = (QualifiedTypeReference) allocExpr.type;
        // For a qualified name such as a.b.C, the cross-reference points at the last segment, C.
        addXref(ctor, XrefVerb.CALL, qType.sourcePositions[qType.sourcePositions.length - 1]);
      } else {
        addXref(ctor, XrefVerb.CALL, allocExpr.type);
      }
      processGenericParameterTypeRef(allocExpr.type, true);
    }

    return createNewExpression(loc, type, init, declaringClass.drarinexClass, PossiblyImplicit.PI_EXPLICIT);
  }

  private Expression createNewExpression(EmitSourceRegion loc, type_t type, FrontierAPISwig.Initializer init,
          fe_class_type_t clazz, int possiblyImplicit) {
      NewInfo newInfo = JavaNewInfo.create(init, clazz, possiblyImplicit);
      E_new newExpr = E_new.create(loc, type, newInfo);
      return newExpr;
  }

  /**
   * Convert an E_cast expression
   *
   * @param castExpr
   * @return the translated cast expression
   */
  private Expression xlateCast(CastExpression castExpr) {
    EmitSourceRegion loc = xlateLocation(castExpr);
    processTypeRef(castExpr.type);
    TypeBinding expectedType = castExpr.resolvedType;
    if (expectedType == null) {
      expectedType = cu.scope.getJavaLangObject();
    }
    TypeBinding actualType = castExpr.expression.resolvedType;
    if (actualType == null) {
      actualType = cu.scope.getJavaLangObject();
    }
    type_t type = xlateType(expectedType);
    // Types are reduced to their erasure unless they are parameterized, raw or multi-bound type
    // variables. Those keep enough structure for the compatibility check below.
    if (!(expectedType.isParameterizedType())
        && !(expectedType.isRawType())
        && !isTypeVariableWithMultipleBounds(expectedType)) {
      expectedType = expectedType.erasure();
    }
    if (!(actualType.isParameterizedType())
        && !(actualType.isRawType())
        && !isTypeVariableWithMultipleBounds(actualType)) {
      actualType = actualType.erasure();
    }

    Expression expr = xlateExpression(castExpr.expression);

    // JDT may unbox straight from a non-boxed reference type such as Object. A synthetic checked
    // cast to the box type is inserted first, so the unbox method has a receiver of the right
    // type.
    if (isUnboxing(castExpr.expression.implicitConversion)) {
      if (!actualType.isBoxedPrimitiveType()) {
        // before jdt call unboxing, it adds checked cast (if(obj instanceof Integer))
        actualType = getEnvironment().computeBoxingType(expectedType);
        expr = castExpression(xlateType(actualType), expr, CastKind.CK_CHECKED_SYNTHETIC);
      }

      // wrap the expression in an unbox using the unboxing method
      fe_function_t unboxMethod = getBoxingMethod(actualType);
      // Under handleMissingTypes, a missing box method leaves the expression unboxed instead of
      // failing.
      if (handleMissingTypes && unboxMethod == null) {
        return expr;
      }
      BoxData boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null, unboxMethod);
      expr = E_box.create(expr.getLoc(), unboxMethod.get_return_type(), expr, boxData);
    } else if (isBoxing(castExpr.expression.implicitConversion)) {

      // wrap the expression in a box using the boxing method
      fe_function_t boxMethod = getBoxingMethod(actualType);
      if (handleMissingTypes && boxMethod == null) {
        return expr;
      }
      BoxData boxData = JvmBoxData.create(BoxKind.BK_BOX, boxMethod, null);
      expr = E_box.create(expr.getLoc(), boxMethod.get_return_type(), expr, boxData);
    }

    // If the source and target types are both primitives (or boxed primitives),
    // the cast is explicit. If they are not, assign an obj ref cast type based
    // on whether the cast was valid.
    boolean isPrimitiveCast =
        expectedType.isPrimitiveOrBoxedPrimitiveType()
            && actualType.isPrimitiveOrBoxedPrimitiveType();
    int castKind;
    // A cast the type system already proves is explicit. Any other reference cast can fail at run
    // time, so it is checked.
    if (isPrimitiveCast) {
      castKind = CastKind.CK_EXPLICIT;
    } else if (actualType.isCompatibleWith(expectedType)) {
      castKind = CastKind.CK_EXPLICIT;
    } else {
      castKind = CastKind.CK_CHECKED;
    }

    return E_cast.create(loc, type, expr, castKind);
  }

  private Expression xlateStringLiteral(StringLiteral stringExpr) {
    EmitSourceRegion loc = xlateLocation(stringExpr);
    stringExpr.computeConstant();
    String val = stringExpr.constant.stringValue();
    E_stringLit stringLit = E_stringLit.create(loc, typeGen.make_VM_ref(getJavaLangString()), val);
    return stringLit;
  }

  /**
   * Convert a class literal access (e.g. Foo.class).
   *
   * @param classExpr
   * @return the translated class literal
   */
  private Expression xlateClassLiteralAccess(ClassLiteralAccess classExpr) {
    EmitSourceRegion loc = xlateLocation(classExpr);
    type_t classType = xlateType(classExpr.type.resolvedType);
    E_classLit classLit = E_classLit.create(loc, xlateType(classExpr.resolvedType), classType);
    addTypeXref(classType, classExpr.type);
    return classLit;
  }

  private Expression xlateUnaryExpression(UnaryExpression unaryExpr) {
    EmitSourceRegion loc = xlateLocation(unaryExpr);
    type_t type = xlateType(unaryExpr.resolvedType);
    int op = operatorIdToUnaryOpEnum(bitsToOperatorId(unaryExpr.bits));

    Expression expr = xlateExpression(unaryExpr.expression);
    expr = xlateImplicitCast(unaryExpr.expression, expr, unaryExpr.resolvedType);

    E_unary unary = E_unary.create(loc, type, op, expr);
    return unary;
  }

  private Expression xlateCompoundAssignment(CompoundAssignment asgnExpr) {
    makeAssignedTo(asgnExpr.lhs);
    Expression o;
    EmitSourceRegion loc = xlateLocation(asgnExpr);
    type_t type = xlateType(asgnExpr.resolvedType);
    // Only exact CompoundAssignment objects are op-assignments such as +=. Subclasses are the
    // prefix and postfix forms, handled in the else branch.
    if (asgnExpr.getClass().equals(CompoundAssignment.class)) {
      int op =
          operatorIdToBinaryOpEnum(
              asgnExpr.operator,
              (handleMissingTypes && asgnExpr.resolvedType == null)
                  ? false
                  : (asgnExpr.resolvedType.id == TypeIds.T_JavaLangString));
      Expression lhs = xlateExpression(asgnExpr.lhs);
      // For a boxed lhs such as Integer i; i += 1, the lhs is wrapped so the side effect unboxes,
      // computes, and then reboxes. The boxing method of the primitive type gives valueOf, and
      // that of the wrapper gives the unbox method.
      if (isUnboxing(asgnExpr.lhs.implicitConversion)) {
        // hack: use getBoxingMethod to find corresponding boxing method
        fe_function_t boxMethod =
            getBoxingMethod(getEnvironment().computeBoxingType(asgnExpr.lhs.resolvedType));
        fe_function_t unboxMethod = getBoxingMethod(asgnExpr.lhs.resolvedType);

        BoxData boxData =
            JvmBoxData.create(BoxKind.BK_BOXED_SIDE_EFFECT, boxMethod, unboxMethod);
        lhs = E_box.create(lhs.getLoc(), lhs.getType(), lhs, boxData);

      }
      Expression rhs = xlateExpression(asgnExpr.expression);
      // String concatenation converts its operand to text, so it gets no numeric-promotion cast.
      if (isWidening(asgnExpr.expression.implicitConversion) && op != BinaryOp.BIN_STRCAT) {
        // need to create implicit cast
        TypeBinding expectedType =
            getBinaryNumericPromotionResultType(
                asgnExpr.lhs.resolvedType, asgnExpr.expression.resolvedType);
        rhs = xlateImplicitCast(asgnExpr.expression, rhs, expectedType);
      }
      o = E_assign.create(loc, type, lhs, op, rhs);
    } else {
      // prefix and postfix expressions
      int op =
          operatorIdToEffectOpEnum(asgnExpr.operator, asgnExpr instanceof PrefixExpression);
      Expression expr = xlateExpression(asgnExpr.lhs);
      if (isUnboxing(asgnExpr.lhs.implicitConversion)) {
        // hack: use getBoxingMethod to find corresponding boxing method
        fe_function_t boxMethod =
            getBoxingMethod(getEnvironment().computeBoxingType(asgnExpr.lhs.resolvedType));
        fe_function_t unboxMethod = getBoxingMethod(asgnExpr.lhs.resolvedType);

        BoxData boxData =
            JvmBoxData.create(BoxKind.BK_BOXED_SIDE_EFFECT, boxMethod, unboxMethod);
        expr = E_box.create(expr.getLoc(), expr.getType(), expr, boxData);
      }
      o = E_effect.create(loc, type, op, expr);
    }
    return o;
  }

  private Expression xlateAssignment(Assignment asgnExpr) {
    EmitSourceRegion loc = xlateLocation(asgnExpr);
    type_t type;
    // Under handleMissingTypes, a missing assignment type falls back to the lhs type.
    if (handleMissingTypes && asgnExpr.resolvedType == null) {
      type = xlateType(asgnExpr.lhs.resolvedType);
    } else {
      type = xlateType(asgnExpr.resolvedType);
    }
    // Compound assignments take a separate path. The rhs translation below is skipped, so their
    // subexpressions are translated only once.
    if (asgnExpr instanceof CompoundAssignment) {
      return xlateCompoundAssignment((CompoundAssignment) asgnExpr);
    }
    Expression rhs = xlateExpression(asgnExpr.expression);
    // The rhs is converted to the lhs type, which may mean boxing, unboxing, widening or a
    // reference cast. This step is skipped only when the lhs type is missing under
    // handleMissingTypes.
    rhs =
        (!handleMissingTypes || asgnExpr.lhs.resolvedType != null)
            ? xlateImplicitCast(asgnExpr.expression, rhs, asgnExpr.lhs.resolvedType)
            : rhs;

    E_assign assign =
        E_assign.create(
            loc,
            type,
            xlateExpression(asgnExpr.lhs),
            BinaryOp.BIN_ASSIGN,
            rhs);
    return assign;
  }

  /**
   * returns the type-id, corresponding to an implicit cast, i.e. (toType << 4) + fromType
   *
   * @param fromTypeId
   * @param toTypeId
   * @return the combined type-id
   */
  private int createImplicitCastTypeId(int fromTypeId, int toTypeId) {
    // Packs both ids into one int with the target in the high bits, e.g. from 10 to 8 gives (8 <<
    // 4) + 10 = 138. Each id must fit in 4 bits (0..15), or it spills into the target's bits.
    return (toTypeId << 4) + fromTypeId;
  }

  /**
   * Possibly add (implicitly) a cast expression to a primitive type, if the provided implicit cast
   * is between two different primitive types (from 'actualType' to 'expectedType').
   * Returns the original expression otherwise.
   *
   * @param expectedType
   * @param actualType
   * @param constant
   * @param expression
   * @return the possibly cast expression
   */
  private Expression xlateImplicitPrimitiveCast(
      TypeBinding expectedType,
      TypeBinding actualType,
      Constant constant,
      Expression expression) {
    // Both types must be primitive and have different ids. When handleMissingTypes is false, a
    // null type reaches isPrimitiveType and throws.
    boolean needsCast =
        (!handleMissingTypes
                || (expectedType != null && actualType != null))
            && expectedType.isPrimitiveType()
            && actualType.isPrimitiveType()
            && expectedType.id != actualType.id;

    if (!needsCast) {
      return expression;
    }
    expression = implicitCastExpression(xlatePrimitiveTypeId(expectedType.id), expression);

    // The constant is folded only after the cast node is built, so optimizeConstantExpression sees
    // both the folded value and the cast it may replace.
    constant = constant.castTo(createImplicitCastTypeId(actualType.id, expectedType.id));
    expression = optimizeConstantExpression(constant, expression);
    return expression;
  }

  private Expression xlateImplicitUnboxing(
      TypeBinding expectedType, org.eclipse.jdt.internal.compiler.ast.Expression nativeExpression,
      Expression expression) {
    // Erasure lets a type variable bounded by a wrapper, such as T extends Integer, be recognized
    // as boxed.
    TypeBinding actualType = nativeExpression.resolvedType.erasure();
    if (actualType.isBoxedPrimitiveType() && expectedType.isPrimitiveType()) {
      // With JDT, unboxing is modeled as an implicit conversion; emit it as
      // an unbox with the unboxing method.
      fe_function_t unboxMethod = getBoxingMethod(actualType);
      if (handleMissingTypes && unboxMethod == null) {
        return expression;
      }
      JvmBoxData boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null, unboxMethod);
      expression =
          E_box.create(
              expression.getLoc(),
              unboxMethod.get_return_type(),
              expression,
              boxData);

      // add any primitive cast from the unboxed type to the expected type
      TypeBinding unboxedType = getEnvironment().computeBoxingType(actualType);
      expression =
          xlateImplicitPrimitiveCast(
              expectedType, unboxedType, nativeExpression.constant, expression);
      return expression;
    } else if (handleMissingTypes) {
      return expression;
    }
    // This is reached only without handleMissingTypes, when the source is not a wrapper or the
    // target is not a primitive.
    throw new IllegalArgumentException("Invalid unboxing type " + actualType.debugName());
  }

  private Expression xlateImplicitBoxing(
      TypeBinding expectedType, org.eclipse.jdt.internal.compiler.ast.Expression nativeExpression, Expression expression) {
    TypeBinding actualType = nativeExpression.resolvedType;

    if (!actualType.isPrimitiveType()) {
      if (handleMissingTypes) {
        return expression;
      }
      throw new IllegalArgumentException("Illegal boxing type: " + actualType.debugName());
    }
    // When boxing into a wrapper, the value is first cast to that wrapper's primitive. For
    // example, an int constant assigned to Long is widened to long, then boxed with Long's method.
    // Otherwise the value is boxed in its own type.
    TypeBinding boxedType =
        expectedType.isBoxedPrimitiveType()
            ? getEnvironment().computeBoxingType(expectedType)
            : actualType;

    // add any primitive cast to the boxed type's primitive before boxing
    expression = xlateImplicitPrimitiveCast(boxedType, actualType, nativeExpression.constant, expression);
    fe_function_t boxMethod = getBoxingMethod(boxedType);
    if (handleMissingTypes && boxMethod == null) {
      return expression;
    }
    JvmBoxData boxData = JvmBoxData.create(BoxKind.BK_BOX, boxMethod, null);
    expression = E_box.create(expression.getLoc(), boxMethod.get_return_type(), expression, boxData);

    // When the target is not a wrapper, such as Object or Number, the boxed value gets an implicit
    // reference cast to it.
    if (!expectedType.isBoxedPrimitiveType()) {
      expression = implicitCastExpression(xlateType(expectedType), expression);
    }
    return expression;
  }

  /**
   * Returns an Expression converted to expectedType by the implicit unboxing, boxing, primitive
   * or reference cast that applies, or 'xlatedExpr' itself if none is needed.
   *
   * @param nativeExpr
   * @param xlatedExpr
   * @param expectedType
   * @return the possibly converted expression
   */
  private Expression xlateImplicitCast(
      org.eclipse.jdt.internal.compiler.ast.Expression nativeExpr,
      Expression xlatedExpr,
      TypeBinding expectedType) {
    if (handleMissingTypes && expectedType == null) {
      return xlatedExpr;  // if expectedType is null, return xlatedExpr as-is
    }

    // Figure out if unboxing or boxing need to be applied before widening/narrowing.

    if (isUnboxing(nativeExpr.implicitConversion)) {
      return xlateImplicitUnboxing(expectedType, nativeExpr, xlatedExpr);
    } else if (isBoxing(nativeExpr.implicitConversion)) {
      return xlateImplicitBoxing(expectedType, nativeExpr, xlatedExpr);
    }
    TypeBinding actualType = nativeExpr.resolvedType;   // type of the xlated expression
    if (handleMissingTypes && actualType == null) {
      return xlatedExpr; // if actualType is null, return xlatedExpr, as-is.
    }
    if (expectedType.isPrimitiveType() && actualType.isPrimitiveType()) {
      // Must be widening or narrowing of primitive types.
      return xlateImplicitPrimitiveCast(expectedType, actualType, nativeExpr.constant, xlatedExpr);
    } else {
      return xlateImplicitReferenceCast(xlatedExpr, expectedType, actualType);
    }
  }

  private boolean isTypeVariableWithMultipleBounds(TypeBinding typeBinding) {
    if (typeBinding instanceof TypeVariableBinding) {
      TypeVariableBinding typeVarBinding = (TypeVariableBinding) typeBinding;
      return typeVarBinding.boundsCount() > 1;
    }
    return false;
  }

  private Expression xlateImplicitReferenceCast(
      Expression xlatedExpr, TypeBinding expectedType, TypeBinding actualType) {
    if (handleMissingTypes && (expectedType == null || actualType == null)) {
      return xlatedExpr;
    }
    // Different types where the source is a capture type: issue a checked
    // cast and let the analyzer handle the rest.
    if (TypeBinding.notEquals(expectedType, actualType) && actualType.isCapture()) {
      if (expectedType.id == TypeIds.T_JavaLangObject) {
        return xlatedExpr; // cast from generics to java.lang.Object isn't a real cast
      } else {
        // Use the cast type rather than expanding the capture type.
        return castExpression(xlateType(expectedType), xlatedExpr, CastKind.CK_CHECKED_SYNTHETIC);
      }
    }

    // Fold types that are neither parameterized, raw nor multi-bound type variables to their erasure.
    if (!actualType.isParameterizedType()
        && !actualType.isRawType()
        && !isTypeVariableWithMultipleBounds(actualType)) {
      actualType = actualType.erasure();
    }
    if (!expectedType.isParameterizedType()
        && !expectedType.isRawType()
        && !isTypeVariableWithMultipleBounds(expectedType)) {
      expectedType = expectedType.erasure();
    }
    type_t castedType = xlateType(expectedType);
    // A value already cast from a generic type gets a checked synthetic cast, except when the
    // target is Object.
    if (xlatedExpr.kind() == Expression.Kind.E_CAST) {
      E_cast castExpr = (E_cast) xlatedExpr;
      if (castExpr.getCkind() == CastKind.CK_FROM_GENERICS) {
        if (expectedType.id == TypeIds.T_JavaLangObject) {
          return xlatedExpr; // cast from generics to java.lang.Object isn't a real cast
        } else {
          return castExpression(castedType, xlatedExpr, CastKind.CK_CHECKED_SYNTHETIC);
        }
      }
    }
    if (TypeBinding.notEquals(expectedType, actualType)) {
      if (!actualType.isCompatibleWith(expectedType)) {
        // A raw source is not checked against a parameterized target, as in Java, where such
        // conversions are unchecked.
        if (actualType.isRawType() && !expectedType.isRawType()) {
          // Casts from raw types are not checked.
          return implicitCastExpression(castedType, xlatedExpr);
        } else {
          return castExpression(castedType, xlatedExpr, CastKind.CK_CHECKED_SYNTHETIC);
        }
      } else {
        return implicitCastExpression(castedType, xlatedExpr);
      }
    } else {
      return xlatedExpr;
    }
  }

  private LookupEnvironment getEnvironment() {
    return cu.scope.environment();
  }
}
