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
import java.util.Arrays;
import java.util.List;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.jdt.internal.compiler.ast.ArrayReference;
import org.eclipse.jdt.internal.compiler.ast.Assignment;
import org.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import org.eclipse.jdt.internal.compiler.ast.CastExpression;
import org.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import org.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import org.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import org.eclipse.jdt.internal.compiler.ast.Literal;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.NullLiteral;
import org.eclipse.jdt.internal.compiler.ast.NumberLiteral;
import org.eclipse.jdt.internal.compiler.ast.OperatorIds;
import org.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import org.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.StringLiteral;
import org.eclipse.jdt.internal.compiler.ast.ThisReference;
import org.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import org.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import org.eclipse.jdt.internal.compiler.impl.BooleanConstant;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.IntersectionTypeBinding18;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;

public class InternalASTEmitter {
  boolean handleMissingTypes;
  CompilationUnitDeclaration cu;
  TypeGen typeGen;
  InputFile srcFile;
  ClassInfo currentClass;
  MethodInfo currentMethod;

  private Constant getOptimizedConstant(org.eclipse.jdt.internal.compiler.ast.Expression expression) {
    Constant constant = expression.constant;

    // Only binary expressions can be refined here; any other expression keeps the compiler's
    // constant.
    if (expression instanceof BinaryExpression == false) {
      return constant;
    }

    BinaryExpression binaryExpression = (BinaryExpression)expression;
    int operator = bitsToOperatorId(binaryExpression.bits);
    // Only null == null and null != null qualify. Both sides must have a resolved type whose id is
    // the null type.
    boolean isNullLiteralComparison = binaryExpression.left.resolvedType != null
        && binaryExpression.right.resolvedType != null &&
        (operator == OperatorIds.EQUAL_EQUAL || operator == OperatorIds.NOT_EQUAL) &&
        binaryExpression.left.resolvedType.id == TypeIds.T_null &&
        binaryExpression.right.resolvedType.id == TypeIds.T_null;

    if (isNullLiteralComparison) {
      // The comparison is folded: == gives true and != gives false.
      constant = BooleanConstant.fromValue(operator == OperatorIds.EQUAL_EQUAL);
    }

    return constant;
  }

  /* Creator of synthetic lambda classes */
  private class LambdaCreator {

    // Location of the lambda expression
    private EmitSourceRegion loc;
    // Name of the synthesized class that contains the function we're adding
    private String mangledLambdaClassName;
    // Name of the function inside which the lambda expression appears
    private String ownerMethodSelectorName;
    private boolean ownerMethodStatic;
    // Info about the lambda method itself
    private MethodBinding lambdaMethod;
    private MethodBinding functionalInterfaceMethod;
    private List<TypeBinding> lambdaParameters;
    private Argument[] lambdaFuncArgs;
    private org.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement;
    private fe_class_type_t methodReferenceReceiverType;
    private org.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;
    private boolean methodReferenceIsConstructorRef;
    private boolean methodReferenceIsArrayConstructorRef;
    private String methodReferenceReceiverName;
    private SyntheticArgumentBinding[] outerLocalVariables;

    private type_t lambdaExprType;
    private fe_class_type_t functionalInterface;

    // Owning class
    private ClassInfo owningClass;
    private ClassInfo lambdaClass;
    private fe_function_t lambdaFunc;
    private fe_function_t lambdaCtor;

    // Discriminator among lambdas of the same functional interface, used in the lambda class name
    private int instance;

    /**
     * Shared setup for lambdas and method references. currentMethod and currentClass must already
     * be set, because the owner's name, staticness and lambda discriminator come from them.
     */
    public LambdaCreator(EmitSourceRegion loc,
        MethodBinding lambdaMethodBinding,
        Argument[] lambdaFuncArgs,
        org.eclipse.jdt.internal.compiler.ast.Statement lambdaBody,
        ReferenceBinding functionalInterfaceBinding,
        SyntheticArgumentBinding[] outerLocalVariables) {
      this.loc = loc;

      this.ownerMethodSelectorName = currentMethod.selectorName;
      this.ownerMethodStatic = (currentMethod.drarinexFunc.getDeclFlags() & DeclFlags.DF_STATIC) != 0;

      this.lambdaMethod = lambdaMethodBinding;
      this.lambdaFuncArgs = lambdaFuncArgs;
      this.lambdaBodyStatement = lambdaBody;
      // The single abstract method the lambda implements, looked up in the compilation unit's
      // scope.
      this.functionalInterfaceMethod = functionalInterfaceBinding.getSingleAbstractMethod(cu.scope, false);
      this.outerLocalVariables = outerLocalVariables;

      this.lambdaExprType = xlateType(functionalInterfaceBinding);

      // For an intersection target type, the class comes from its SAM type. Otherwise the
      // translated type must be a pointer to a class type, or the chain of conversions fails.
      if (functionalInterfaceBinding instanceof IntersectionTypeBinding18) {
        IntersectionTypeBinding18 iType = (IntersectionTypeBinding18)functionalInterfaceBinding;
        TypeBinding samType = iType.getSAMType(cu.scope);

        if (samType == null) {
          throw new IllegalStateException("couldn't get SAM type from intersection type");
        }

        this.functionalInterface = InternalASTEmitter.this.getClass(samType);
      } else {
        this.functionalInterface = lambdaExprType.aspointer_type_tC()
            .get_pointed_to().asclass_type_tC()
            .asfe_class_type_t();
      }

      // If the current method names a lambda owner class, it takes precedence over the enclosing
      // class.
      this.owningClass = currentMethod.lambdaOwnerClass != null ? currentMethod.lambdaOwnerClass : currentClass;

      String functionalInterfaceName = functionalInterface.get_name();
      // Lambdas in the same method with the same functional interface are told apart by this
      // number, which goes into the class name.
      this.instance = currentMethod.getLambdaNameDiscriminator(functionalInterfaceName);

      lambdaParameters = Arrays.asList(lambdaMethod.parameters);
    }

    public LambdaCreator(LambdaExpression lambdaExpr) {
      this(xlateLocation(lambdaExpr),
          lambdaExpr.getMethodBinding(), lambdaExpr.arguments, lambdaExpr.body,
          (ReferenceBinding)lambdaExpr.resolvedType, lambdaExpr.outerLocalVariables);
      // Assumes the binding's parameter list is at least as long as the written argument list.
      int size = lambdaParameters.size();

      // Keep only the trailing parameters, which correspond to the lambda's own
      // arguments; the leading ones are synthetic.
      lambdaParameters = lambdaParameters.subList(size - lambdaFuncArgs.length, size);
    }

    private void initializeMethodReferenceData(ReferenceExpression referenceExpr) {
      methodReferenceReceiverType = InternalASTEmitter.this.getClass(referenceExpr.receiverType);
      methodReferenceLHS = referenceExpr.lhs;
      methodReferenceIsConstructorRef = referenceExpr.isConstructorReference();
      methodReferenceIsArrayConstructorRef = referenceExpr.isArrayConstructorReference();

      if (methodReferenceLHS instanceof SingleNameReference) {
        SingleNameReference varRef = (SingleNameReference)methodReferenceLHS;
        methodReferenceReceiverName = String.valueOf(varRef.token);
      } else {
        // A receiver that is not a plain name gets a fixed placeholder name.
        methodReferenceReceiverName = "__drarinex_receiver";
      }

    }

    public LambdaCreator(ReferenceExpression referenceExpr) {
      // Method references have no written arguments or body and capture no locals, so empty values
      // are passed; the method-reference data is then filled in, which is what makes
      // isMethodReference true.
      this(xlateLocation(referenceExpr), referenceExpr.getMethodBinding(), null, null,
          (ReferenceBinding)referenceExpr.resolvedType, new SyntheticArgumentBinding[0]);
      initializeMethodReferenceData(referenceExpr);
    }

    /**
     * The class name must come first, because the class declaration uses it. Each function is
     * declared before it is defined.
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

    /**
     * Builds a name of the form Outer.method_ParamType/<gen>Iface_instance_N. Constructors use the
     * class's source name in place of <init>. The method part is omitted when a lambda owner class
     * is set.
     */
    private void initializeLambdaClassName() {
      StringBuilder className = new StringBuilder();
      className.append(currentClass.getName());

      if (currentMethod.lambdaOwnerClass == null) {
        className.append(".");

        if (ownerMethodSelectorName.equals("<init>")) {
          className.append(currentClass.sourceName);
        } else {
          className.append(ownerMethodSelectorName);
        }

        for (TypeBinding paramType : currentMethod.paramTypes) {
          className.append("_");
          className.append(getQualifiedTypeName(paramType));
        }
      }

      className.append("/");
      className.append("<gen>");
      className.append(functionalInterface.get_name());
      className.append("_instance_");
      className.append(instance);
      mangledLambdaClassName = className.toString();
    }

    // Parameters of the lambda class constructor
    private List<parameter_t> constructorParameters;
  }

  private Expression xlateConstant(Constant constant) {
    return optimizeConstantExpression(constant, null);
  }

  static class ExtendedEmitSourceRegion {
    EmitSourceRegion loc;
    int column;

    @Override
    public String toString() {
      // The text is line:column, where the column comes from this object rather than from the
      // region.
      return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
    }
  }

  private Expression xlateQualifiedNameReference(QualifiedNameReference qualifiedNameReference) {
    EmitSourceRegion loc = xlateLocation(qualifiedNameReference);
    int finalXrefVerb = getXrefVerb(qualifiedNameReference);
    Binding firstBinding = qualifiedNameReference.binding;

    // With missing types, an invalid or absent first binding gives a placeholder expression
    // instead of failing.
    if (handleMissingTypes && (firstBinding == null || ! firstBinding.isValidBinding())) {
      return createUnimplementedExpression(qualifiedNameReference);
    }

    FieldBinding[] otherBindings = qualifiedNameReference.otherBindings;

    Expression firstBindingExpr;

    if (firstBinding instanceof FieldBinding) {
      FieldBinding fieldBinding = (FieldBinding)firstBinding;

      if (fieldBinding.isStatic()) {
        fe_global_variable_t staticField = getStaticField(fieldBinding);
        // Index of the first name's own position: the last entry minus one per trailing binding.
        // For a.b.c with one trailing binding and three positions, this gives 3 - 1 - 1 = 1.
        int sourcePos = qualifiedNameReference.sourcePositions.length - 1;
        if (otherBindings != null) {
          sourcePos -= otherBindings.length;
        }
        // The first name gets the caller's verb only when it ends the chain; otherwise it is only
        // read on the way to a later field.
        addXref(staticField, isEmptyArray(otherBindings) ? finalXrefVerb : XrefVerb.USE,
            qualifiedNameReference.sourcePositions[sourcePos]);

        firstBindingExpr = E_variable.create(loc, staticField.getType(), staticField);
      } else {
        // Non-static field
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());

        field_t field = getField(fieldBinding);
        // A non-static first field has no qualifier in the source, so its position is the first
        // one.
        addXref(field, isEmptyArray(otherBindings) ? finalXrefVerb : XrefVerb.USE,
            qualifiedNameReference.sourcePositions[0]);

        // The receiver is an implicit this; the dereference is marked implicit so it is not
        // treated as written code.
        Expression receiver = E_deref.create(thisVar.getLoc(), thisVar.getType().aspointer_type_tC().get_pointed_to(), thisVar);
        receiver.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        firstBindingExpr = E_fieldAcc.create(loc, field.get_type(), receiver, field);        
      }      
    } else if (firstBinding instanceof LocalVariableBinding) {
      LocalVariableBinding localVariableBinding = (LocalVariableBinding) firstBinding;

      if (handleMissingTypes && localVariableBinding.type instanceof MissingTypeBinding) {
        return createUnimplementedExpression(qualifiedNameReference);
      }

      // A captured local followed by a static field: the static field is taken directly, without
      // reading the captured variable first.
      boolean isStaticFieldAccessOnCapturedLocalVariable =
          (isCapturedLocalVariable(localVariableBinding) && !isEmptyArray(qualifiedNameReference.otherBindings) &&
          qualifiedNameReference.otherBindings[0].isStatic());

      if (isStaticFieldAccessOnCapturedLocalVariable) {
        FieldBinding staticFieldBinding = qualifiedNameReference.otherBindings[0];
        fe_global_variable_t staticField = getStaticField(staticFieldBinding);

        // The consumed static field is dropped from the chain, so the loop below starts at the
        // next binding.
        otherBindings = Arrays.copyOfRange(qualifiedNameReference.otherBindings, 1, qualifiedNameReference.otherBindings.length);
        firstBindingExpr = E_variable.create(loc, staticField.getType(), staticField);
      } else {
        ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(qualifiedNameReference.sourcePositions[0]);
        firstBindingExpr = xlateSingleNameVariableBinding(eLoc.loc, localVariableBinding, false, false, eLoc);
      }
    } else {
      if (handleMissingTypes) {
        return createUnimplementedExpression(qualifiedNameReference);
      }
      // Without missing-type handling, any first binding other than a field or a local variable is
      // an error.
      throw new IllegalStateException("Unrecognized first binding: " + firstBinding.getClass().getName());
    }

    if (isEmptyArray(otherBindings)) {
      return firstBindingExpr;
    }

    Expression result = firstBindingExpr;

    type_t type = xlateType(qualifiedNameReference.resolvedType);

    // The next source location to use
    int fieldNo = qualifiedNameReference.sourcePositions.length - otherBindings.length;

    for (FieldBinding fieldBinding : otherBindings) {
      if (handleMissingTypes && fieldBinding == null) {
        return createUnimplementedExpression(qualifiedNameReference);
      }

      long dualFieldLoc = qualifiedNameReference.sourcePositions[fieldNo++];
      // fieldNo has already been incremented here, so this is true only for the last name, which
      // gets the caller's verb.
      int xrefVerb = (fieldNo == qualifiedNameReference.sourcePositions.length ? finalXrefVerb : XrefVerb.USE);

      // A length access on an array has no declaring class, so it becomes an array-length node
      // instead of a field access.
      if (fieldBinding == ArrayBinding.ArrayLength) {
        result = E_arraylength.create(result.getLoc(), type, result);
      } else {

        // With missing types, a field with no class or type, or a receiver of unknown type, cannot
        // be cast or dereferenced.
        if (handleMissingTypes && (fieldBinding.declaringClass == null || fieldBinding.type == null ||
                                   result.getType().isPointerToUnknownType())) {
          return createUnimplementedExpression(qualifiedNameReference);
        }

        fe_class_type_t fieldDeclaringClass = getClass(fieldBinding.declaringClass);
        class_type_t resultClassType = result.getType().aspointer_type_tC().get_pointed_to().asclass_type_tC();

        // Classes are compared by name; when the receiver's static class differs from the field's
        // declaring class, an explicit upcast keeps the field access well-typed.
        if (! resultClassType.get_name().equals(fieldDeclaringClass.get_name())) {
          result = E_cast.create(result.getLoc(), typeGen.make_VM_ref(fieldDeclaringClass), result, PossiblyImplicit.PI_EXPLICIT);          
        }

        // A static field reached through an expression is emitted as (receiver, field). The
        // receiver is still evaluated, but its value is discarded.
        if (fieldBinding.isStatic()) {
          fe_global_variable_t staticField = getStaticField(fieldBinding);
          addXref(staticField, xrefVerb, dualFieldLoc);
          E_variable staticFieldExpr = E_variable.create(loc, staticField.getType(), staticField);
          result = E_binary.create(loc, staticFieldExpr.getType(),
              result, BinaryOp.BIN_COMMA, staticFieldExpr);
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

    // When generics make the declared field type differ from the resolved type, a generics cast is
    // added. Capture types are skipped, and with missing types a null resolved type is skipped
    // too.
    if (!drarinexTypesEqual(type, result.getType()) &&
        (!handleMissingTypes || qualifiedNameReference.resolvedType != null) &&
        ! qualifiedNameReference.resolvedType.isCapture()
        ) {
      // The fields in the face of generics
      result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
    }

    return result;
  }

  private Condition xlateCondition(org.eclipse.jdt.internal.compiler.ast.Expression expression) {
    Expression condExpr = xlateExpression(expression);
    // A null condition, such as an absent for-loop test, is emitted as the literal true.
    if (condExpr == null) {
      // A missing condition is treated as true
      condExpr = createBooleanLiteral(EmitSourceRegion.getUnknownRegion(), true);
    }
    else if ((!handleMissingTypes || expression.resolvedType != null) && expression.resolvedType.id == TypeIds.T_JavaLangBoolean) {
        condExpr = xlateImplicitUnboxing(TypeBinding.BOOLEAN, expression, condExpr);
    }

    return CN_expr.create(condExpr);
  }

  private Expression xlateExpression(org.eclipse.jdt.internal.compiler.ast.Expression expression) {
    Expression result = null;

    try {
      result = xlateExpressionInternal(expression);
      return result;
    } catch (SourceLocationRuntimeException e) {
      throw e;
    } catch (RuntimeException e) {
      // Decorate a RuntimeException with the location of the relevant
      // expression
      EmitSourceRegion sourceRegion = xlateLocation(expression);
      // Without a known location, the original exception is passed up unchanged.
      if (sourceRegion.isUnknown()) {
        throw e;
      }
      throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(), sourceRegion.getLine(),
          sourceRegion.getColumn());
    }
  }

  private Expression xlateExpressionInternal(org.eclipse.jdt.internal.compiler.ast.Expression expression) {
    if (expression == null) {
      return null;
    }

    Expression result = null;

    if (expression instanceof NullLiteral) {
      result = xlateNullLiteral((NullLiteral)expression);
    } else if (expression instanceof NumberLiteral) {
      result = xlateNumberLiteral((NumberLiteral) expression);
    } else if (expression instanceof SingleNameReference) {
      result = xlateSingleNameReference((SingleNameReference)expression);
    } else if (expression instanceof QualifiedNameReference) {
      result = xlateQualifiedNameReference((QualifiedNameReference)expression);
    } else if (expression instanceof ThisReference) {
      result = xlateThisReference((ThisReference) expression);
    } else if (expression instanceof TrueLiteral) {
      result = xlateTrueLiteral((TrueLiteral) expression);
    } else if (expression instanceof FalseLiteral) {
      result = xlateFalseLiteral((FalseLiteral) expression);
    } else if (expression instanceof BinaryExpression) {
      result = xlateBinaryExpression((BinaryExpression) expression);
    } else if (expression instanceof Assignment) {
      result = xlateAssignment((Assignment)expression);
    } else if (expression instanceof UnaryExpression) {
      result = xlateUnaryExpression((UnaryExpression)expression);
    } else if (expression instanceof ClassLiteralAccess) {
      result = xlateClassLiteralAccess((ClassLiteralAccess)expression);
    } else if (expression instanceof StringLiteral) {
      result = xlateStringLiteral((StringLiteral)expression);
    } else if (expression instanceof CastExpression) {
      result = xlateCast((CastExpression)expression);
    } else if (expression instanceof AllocationExpression) {
      result = xlateAllocation((AllocationExpression) expression);
    } else if (expression instanceof MessageSend) {
      result = xlateMessageSend((MessageSend) expression);
    } else if (expression instanceof FieldReference) {
      result = xlateFieldReference((FieldReference) expression);
    } else if (expression instanceof ArrayAllocationExpression) {
      result = xlateArrayAllocation((ArrayAllocationExpression) expression);
    } else if (expression instanceof ArrayReference) {
      result = xlateArrayReference((ArrayReference)expression);
    } else if (expression instanceof org.eclipse.jdt.internal.compiler.ast.ArrayInitializer) {
      result = xlateArrayInitializerExpression((org.eclipse.jdt.internal.compiler.ast.ArrayInitializer)expression);
    } else if (expression instanceof InstanceOfExpression) {
      result = xlateInstanceOfExpression((InstanceOfExpression)expression);
    } else if (expression instanceof ConditionalExpression) {
      result = xlateConditionalExpression((ConditionalExpression)expression);
    } else if (expression instanceof LambdaExpression) {
      result = xlateLambdaExpression((LambdaExpression)expression);
    } else if (expression instanceof ReferenceExpression) {
      result = xlateReferenceExpression((ReferenceExpression) expression);
    } else if (expression instanceof Annotation) {
      // The annotation is still processed for its side effects, but a placeholder is returned in
      // place of an expression.
      processAnnotation((Annotation) expression);
      // Annotations are not translated as expressions
      return createUnimplementedExpression(expression);
    } else {
      throw new IllegalStateException("Unimplemented expression type: " + expression.getClass().getName());
    }

    // Compile-time constants from non-literal expressions replace or annotate the translated tree;
    // literals already carry their value.
    if (! (expression instanceof Literal)) {
      Constant constant = getOptimizedConstant(expression);
      result = optimizeConstantExpression(constant, result);
    }

    return result;
  }

  private Expression xlateReferenceExpression(ReferenceExpression referenceExpr) {

    // An unresolved method reference under missing-type handling becomes a placeholder rather than
    // a synthesized class.
    if (handleMissingTypes && referenceExpr.resolvedType == null) {
      return createUnimplementedExpression(referenceExpr);
    }

    LambdaCreator lc = new LambdaCreator(referenceExpr);
    return lc.createConstructorInvocation();
  }
}
