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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import org.eclipse.jdt.internal.compiler.ast.CaseStatement;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import org.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import org.eclipse.jdt.internal.compiler.ast.IfStatement;
import org.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import org.eclipse.jdt.internal.compiler.ast.NameReference;
import org.eclipse.jdt.internal.compiler.ast.OperatorIds;
import org.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import org.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import org.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.BaseTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;

public class InternalASTEmitter
{
    boolean handleMissingTypes;
    CompilationUnitDeclaration cu;
    TypeGen typeGen;
    /** The method currently being translated */
    MethodInfo currentMethod;
    
    private fe_function_t getBoxingMethod(TypeBinding from)
    {
        // Only primitives and their wrapper types have a boxing counterpart. Anything else returns
        // null when missing types are tolerated, and throws otherwise.
        if (!from.isPrimitiveType() && !from.isBoxedPrimitiveType()) {
            if (handleMissingTypes) {
                return null;
            }
            throw new IllegalArgumentException("Invalid boxing type " + from.debugName());
        }
        TypeBinding to = getEnvironment().computeBoxingType(from);
        MethodBinding boxingMethod;
        // From a primitive, the wrapper's static valueOf taking that primitive is looked up. From
        // a wrapper, the instance method named after the primitive plus "Value" with no parameters
        // is looked up. For example, int gives Integer.valueOf(int), and Integer gives intValue().
        if (from.isPrimitiveType()) {
            if (!to.isBoxedPrimitiveType()) {
                if (handleMissingTypes) {
                    return null;
                }
                throw new IllegalArgumentException("Invalid boxing primitive target type " + to.debugName());
            }
            ReferenceBinding toRef = (ReferenceBinding)to;
            boxingMethod = toRef.getExactMethod("valueOf".toCharArray(), new TypeBinding[] {from}, cu.scope);
            
        } else {
            if (!to.isPrimitiveType()) {
                if (handleMissingTypes) {
                    return null;
                }
                throw new IllegalArgumentException("Invalid boxing primitive target type " + to.debugName());
            }
            BaseTypeBinding toBase = (BaseTypeBinding)to;
            String simpleName = String.valueOf(toBase.simpleName);
            ReferenceBinding fromRef = (ReferenceBinding)from;
            boxingMethod = fromRef.getExactMethod((simpleName + "Value").toCharArray(), Binding.NO_PARAMETERS, cu.scope);
        }
        // A method that cannot be found is reported as null only under handleMissingTypes.
        // Otherwise the null binding is passed to getMethod.
        if (handleMissingTypes && boxingMethod == null) {
            return null;
        }
        return getMethod(boxingMethod);
    }
    
    private Expression implicitCastExpression(type_t type, Expression expr)
    {
        return castExpression(type, expr, CastKind.CK_IMPLICIT);
    }


    private Expression castExpression(type_t type, Expression expr, int castKind)
    {
        return E_cast.create(expr.getLoc(),
                type, expr, castKind);
    }

    private boolean isBoxing(int implicitConversion)
    {
        // A value of -1 is treated as carrying no conversion at all, so no flag test is done on
        // it.
        return (implicitConversion != -1 && (implicitConversion & TypeIds.BOXING) != 0);
    }
    private boolean hasAnnotationsInCurrentInvocation(ReferenceBinding referenceBinding) {
        // Only source types are checked. The prototype is consulted as well, because its
        // annotations may differ from those on this binding.
        if (!(referenceBinding instanceof SourceTypeBinding)) {
            return false;
        }
        boolean hasAnnotations = referenceBinding.getAnnotations() != Binding.NO_ANNOTATIONS;
        if (!hasAnnotations) {
            SourceTypeBinding sourceTypeBinding = (SourceTypeBinding)referenceBinding;
            hasAnnotations = sourceTypeBinding.prototype().getAnnotations() != Binding.NO_ANNOTATIONS;
        }
        return hasAnnotations;
    }

    private boolean isUnboxing(int implicitConversion)
    {
        // A value of -1 is treated as carrying no conversion at all, so no flag test is done on
        // it.
        return (implicitConversion != -1 && (implicitConversion & TypeIds.UNBOXING) != 0);
    }

    private boolean isWidening(int implicitConversion)
    {
        // Only the remainder modulo 256 is used as the index into BaseTypeBinding.CONVERSIONS, so
        // any flag bits above the low eight, such as BOXING or UNBOXING, do not affect the lookup.
        implicitConversion %= 256;
        return (implicitConversion != -1 && BaseTypeBinding.CONVERSIONS[implicitConversion] == 2);
    }

    private Expression optimizeConstantExpression(Constant value, Expression xlatedExpr)
    {
        // With missing types tolerated, a null constant means the value could not be resolved, and
        // the expression is returned untouched.
        if (handleMissingTypes && value == null) {
            return xlatedExpr;
        }
        // Only compile-time constants are folded. The original translated expression is passed as
        // the last argument of each literal, so the literal keeps a link to the source form it
        // replaces.
        if (value != Constant.NotAConstant) {
            EmitSourceRegion loc;
            // A constant can arrive without a translated expression, so the location falls back to
            // the unknown region instead of dereferencing null.
            if (xlatedExpr == null) {
                loc = EmitSourceRegion.getUnknownRegion();
            } else {
                loc = xlatedExpr.getLoc();
            }
            // Constant type ids not listed here, such as null, leave xlatedExpr unchanged.
            // Booleans become the integer literals 1 and 0.
            switch (value.typeID()) {
            case TypeIds.T_int:
                xlatedExpr = E_intLit.create(loc, typeGen.get_java_int(), value.intValue(), xlatedExpr);
                break;
            case TypeIds.T_char:
                xlatedExpr = E_intLit.create(loc, typeGen.get_java_char(), value.charValue(), xlatedExpr);
                break;
            case TypeIds.T_byte:
                xlatedExpr = E_intLit.create(loc, typeGen.get_java_byte(), value.byteValue(), xlatedExpr);
                break;
            case TypeIds.T_short:
                xlatedExpr = E_intLit.create(loc, typeGen.get_java_short(), value.shortValue(), xlatedExpr);
                break;
            case TypeIds.T_boolean:
                xlatedExpr = E_intLit.create(loc, typeGen.get_java_boolean(), (value.booleanValue() ? 1L : 0L), xlatedExpr);
                break;
            case TypeIds.T_long:
                xlatedExpr = E_intLit.create(loc, typeGen.get_java_long(), value.longValue(), xlatedExpr);
                break;
            case TypeIds.T_float:
                xlatedExpr = E_floatLit.create(loc, typeGen.get_java_float(), value.floatValue(), xlatedExpr);
                break;
            case TypeIds.T_double:
                xlatedExpr = E_floatLit.create(loc, typeGen.get_java_double(), value.doubleValue(), xlatedExpr);
                break;
            case TypeIds.T_JavaLangString:
                xlatedExpr = E_stringLit.create(loc, typeGen.make_VM_ref(getJavaLangString()), value.stringValue(), xlatedExpr);
                break;
            }
        }
        return xlatedExpr;
    }

    /**
     * Returns true if the typeBinding denotes some kind of reference, false otherwise.
     */
    private boolean isReferenceOrNullBinding(TypeBinding typeBinding) {
        // A null binding counts as a non-reference only when missing types are tolerated.
        // Otherwise the id access below dereferences it.
        if (handleMissingTypes && typeBinding == null) {
            return false;
        }
        return (typeBinding instanceof ReferenceBinding ||
                typeBinding instanceof ArrayBinding || 
                typeBinding.id == TypeIds.T_null);
    }
    /** Returns true if the type denotes a boolean or Boolean, false otherwise. */
    private boolean isBooleanOrJavaLangBoolean(TypeBinding typeBinding)
    {
        // When missing types are not tolerated, a null binding is dereferenced here rather than
        // treated as false.
        return ((!handleMissingTypes || typeBinding != null) &&
                (typeBinding.id == TypeIds.T_boolean || typeBinding.id == TypeIds.T_JavaLangBoolean));
    }
    /**
     * Returns true if the binaryExpression is a reference equality check (== or !=), false otherwise.
     */
    private boolean isReferenceEquality(BinaryExpression binaryExpression) {
        TypeBinding leftType = binaryExpression.left.resolvedType;
        TypeBinding rightType = binaryExpression.right.resolvedType;
        int operator = bitsToOperatorId(binaryExpression.bits);
        return (isReferenceOrNullBinding(leftType) && 
                isReferenceOrNullBinding(rightType) &&
                (operator == OperatorIds.EQUAL_EQUAL || operator == OperatorIds.NOT_EQUAL));
    }
    private boolean isBooleanOnlyOperator(int op)
    {
        return(op == BinaryOp.BIN_BITAND || op == BinaryOp.BIN_BITOR || op == BinaryOp.BIN_BITXOR ||
               op == BinaryOp.BIN_AND || op == BinaryOp.BIN_OR || 
               op == BinaryOp.BIN_EQUAL || op == BinaryOp.BIN_NOTEQUAL);
    }

    /** Returns the actual promoted types of a binary numeric promotion operation. */
    private TypeBinding getBinaryNumericPromotionResultType(TypeBinding leftType,
                                                            TypeBinding rightType)
    {
        // A set is used because only the presence of each id matters. The checks run from widest
        // to narrowest, so double wins over float, float over long, and anything else, including
        // byte, short and char, ends up int. For example, long combined with Integer gives LONG,
        // and short combined with char gives INT.
        Set<Integer> typeIds = new HashSet<Integer>();
        typeIds.add(leftType.id);
        typeIds.add(rightType.id);
        TypeBinding targetType;
        if (typeIds.contains(TypeIds.T_double) ||
            typeIds.contains(TypeIds.T_JavaLangDouble)) {
            targetType = TypeBinding.DOUBLE;
        } else if (typeIds.contains(TypeIds.T_float) ||
                   typeIds.contains(TypeIds.T_JavaLangFloat)) {
            targetType = TypeBinding.FLOAT;
        } else if (typeIds.contains(TypeIds.T_long) ||
                   typeIds.contains(TypeIds.T_JavaLangLong)) {
            targetType = TypeBinding.LONG;
        } else {
            targetType = TypeBinding.INT;
        }
        return targetType;
    }

    private Expression xlateBinaryExpression(BinaryExpression binExpr)
    {
        EmitSourceRegion loc = xlateLocation(binExpr);
        type_t type = xlateType(binExpr.resolvedType);
        org.eclipse.jdt.internal.compiler.ast.Expression leftExpr = binExpr.left;
        org.eclipse.jdt.internal.compiler.ast.Expression rightExpr = binExpr.right;
        // The second argument tells the operator mapping whether the result is a String. That is
        // how + is told apart from string concatenation. When the result type is unresolved and
        // missing types are tolerated, it is taken as not a String.
        int op = operatorIdToBinaryOpEnum(bitsToOperatorId(binExpr.bits), 
                                          (handleMissingTypes && binExpr.resolvedType == null ? false : binExpr.resolvedType.id == TypeIds.T_JavaLangString));
        Expression xlatedLeft = xlateExpression(leftExpr);
        Expression xlatedRight = xlateExpression(rightExpr);
        /* Binary numeric promotion (JLS 5.6): both operands are cast to the
         * promoted common type.
         */
        TypeBinding leftType = leftExpr.resolvedType;
        TypeBinding rightType = rightExpr.resolvedType;
        boolean isReferenceEquality = isReferenceEquality(binExpr);
        boolean isBooleanLogicalOperator = isBooleanOrJavaLangBoolean(leftType) &&
            isBooleanOrJavaLangBoolean(rightType) &&
            isBooleanOnlyOperator(op);
        // For == and != on references, only the operand that is assignable to the other side's
        // type is cast. When neither type is compatible, both operands stay as they are.
        if (isReferenceEquality) {
            if (leftType.isCompatibleWith((TypeBinding) rightType)) {
                xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, rightType);
            } else if (rightType.isCompatibleWith((TypeBinding) leftType)) {
                xlatedRight = xlateImplicitCast(rightExpr, xlatedRight, leftType);
            }            
        } else if (isBooleanLogicalOperator) {
            xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, BaseTypeBinding.BOOLEAN);
            xlatedRight = xlateImplicitCast(rightExpr, xlatedRight, BaseTypeBinding.BOOLEAN);
        } else if (op == BinaryOp.BIN_LSHIFT || op == BinaryOp.BIN_RSHIFT || op == BinaryOp.BIN_URSHIFT) {
            Set<Integer> expectedTypeIds = new HashSet<Integer>();
            expectedTypeIds.add(TypeIds.T_int);
            expectedTypeIds.add(TypeIds.T_long);
            TypeBinding expectedLeftType = leftType;
            TypeBinding expectedRightType = rightType;
            // Because && binds tighter than ?:, this reads as (handleMissingTypes && type == null)
            // ? false : type.isBoxedPrimitiveType(). That guards the call only for a null type
            // when missing types are tolerated.
            if (handleMissingTypes && expectedLeftType == null ? false : expectedLeftType.isBoxedPrimitiveType()) {
                // Unboxing conversion
                expectedLeftType = getEnvironment().computeBoxingType(expectedLeftType);
            }
            if (handleMissingTypes && expectedRightType == null ? false : expectedRightType.isBoxedPrimitiveType()) {
                // Unboxing conversion
                expectedRightType = getEnvironment().computeBoxingType(expectedRightType);
            }
            // A null type is left as null when missing types are tolerated. It still goes to
            // xlateImplicitCast below.
            if ((!(handleMissingTypes && expectedLeftType == null)) && (!expectedTypeIds.contains(expectedLeftType.id))) {
                expectedLeftType = TypeBinding.INT;
            }
            if ((!(handleMissingTypes && expectedRightType == null)) && (!expectedTypeIds.contains(expectedRightType.id))) {
                expectedRightType = TypeBinding.INT;
            }
            xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, expectedLeftType);
            xlatedRight = xlateImplicitCast(rightExpr, xlatedRight, expectedRightType);
        } else if (op != BinaryOp.BIN_STRCAT &&
                   // Skip operands with missing type bindings.
                   !(handleMissingTypes && (leftType == null || rightType == null))) {
            TypeBinding targetType = getBinaryNumericPromotionResultType(leftType, rightType);
            xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, targetType);
            xlatedRight = xlateImplicitCast(rightExpr, xlatedRight, targetType);
        }
        E_binary binary = E_binary.create(loc, type, xlatedLeft, op, xlatedRight);
        
        return binary;
    }

    /** Returns an integer literal that captures java true or false depending on the value */
    private Expression createBooleanLiteral(EmitSourceRegion loc, boolean value) {
        // Java booleans are represented as integer literals of the java boolean type, with 1 for
        // true and 0 for false.
        return E_intLit.create(loc, typeGen.get_java_boolean(), value ? 1L : 0L);
    }

    private Expression xlateTrueLiteral(TrueLiteral trueExpr)
    {
        EmitSourceRegion loc = xlateLocation(trueExpr);
        return createBooleanLiteral(loc, true);
    }


    private Expression xlateFalseLiteral(FalseLiteral falseExpr)
    {
        EmitSourceRegion loc = xlateLocation(falseExpr);
        return createBooleanLiteral(loc, false);
    }


    private Statement xlateEmptyStatement(EmptyStatement emptyStatement)
    {
        EmitSourceRegion loc = xlateLocation(emptyStatement);
        // An empty statement becomes a skip marked ST_EMPTY, which is distinct from the
        // placeholder used for a missing else branch.
        final S_skip skip = S_skip.create(loc, SkipType.ST_EMPTY);
        return skip;
    }

    private Statement xlateReturnStatement(ReturnStatement returnStatement)
    {
        EmitSourceRegion loc = xlateLocation(returnStatement);
        Expression retExpr = null;
        if (returnStatement.expression != null) {
            retExpr = xlateExpression(returnStatement.expression);
            // The returned value is cast to the current method's return type, so a return from a
            // method with no current method set would fail here.
            retExpr = xlateImplicitCast(returnStatement.expression, retExpr, currentMethod.returnType);
        }
        final S_return returnStmt = S_return.create(loc, retExpr);
        return returnStmt;
    }
    /** Returns the translated local variable or parameter, creating and storing it as
     * a side effect if the variable hasn't been found in the translation.
     */
    private local_or_param_t getLocalVariableOrParameter(LocalVariableBinding localVariableBinding) {
        // The unknown region is passed so that an existing variable keeps its stored location.
        return xlateLocalVariableBinding(EmitSourceRegion.getUnknownRegion(), localVariableBinding);
    }

    private local_or_param_t xlateLocalVariableBinding(EmitSourceRegion loc, LocalVariableBinding localVariableBinding) {
        return xlateLocalVariableBinding(loc, localVariableBinding, null);
    }


    private local_or_param_t xlateLocalVariableBinding(EmitSourceRegion loc,
                                                       LocalVariableBinding localVariableBinding,
                                                       fe_function_t cleanupFunc) {
        String name = String.valueOf(localVariableBinding.name);
        // Variables are looked up by name in the current method, so a second binding with the same
        // name reuses the first translation. Its location is replaced only when a real,
        // non-unknown region is supplied.
        local_or_param_t var = currentMethod.getVariable(name);
        if (var != null) {
            if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
                var.setLoc(loc);
            }
            return var;
        }
        TypeBinding varTypeBinding = localVariableBinding.type;
        type_t varType = xlateType(varTypeBinding);
        int declarationFlags = modifiersToDeclarationFlags(localVariableBinding.modifiers);
        vector_annotation_t annotations = null;
        // DF_ANNOTATED is set only when annotations are actually present, and the annotation
        // vector stays null otherwise.
        if (localVariableBinding.getAnnotations() != Binding.NO_ANNOTATIONS) {
            declarationFlags |= DeclFlags.DF_ANNOTATED;
            annotations = xlateAnnotationBindings(localVariableBinding.getAnnotations());
        }
        local_variable_t localVariable = currentMethod.addLocalVariable(loc, name, declarationFlags, varType, cleanupFunc, annotations);
        return localVariable;
    }

    private MethodBinding getExactMethodIncludingInterfaces(ReferenceBinding type, String selector,
                                                            TypeBinding[] parameters) {
        // Lookup order is the type itself, then each super-interface depth-first in declaration
        // order, then the superclass chain. The first match wins, and null means no type in the
        // hierarchy declares the method.
        MethodBinding method = type.getExactMethod(selector.toCharArray(), parameters, cu.scope);
        if (method == null) {
            // Look for the method in the super-interfaces.
            for (ReferenceBinding superInterface : type.superInterfaces()) {
                method = getExactMethodIncludingInterfaces(superInterface, selector, parameters);
                if (method != null) {
                    break;
                }
            }
        }
        if (method == null && type.superclass() != null) {
            // Recursively walk type hierarchy looking for the method.
            method = getExactMethodIncludingInterfaces(type.superclass(), selector, parameters);
        }
        return method;
    }
    private local_variable_t xlateLocalVariable(LocalDeclaration localDeclaration, fe_function_t cleanupFunc) {
        EmitSourceRegion loc = xlateLocation(localDeclaration);
        // Process the annotations on the declaration.
        processAnnotations(localDeclaration.annotations);
        // The cast relies on a newly declared name producing a local_variable_t. If the name
        // already exists, whatever the method previously stored under it is returned.
        return (local_variable_t) xlateLocalVariableBinding(loc, localDeclaration.binding, cleanupFunc);
    }

    private local_variable_t xlateLocalVariable(LocalDeclaration localDeclaration) {
        return xlateLocalVariable(localDeclaration, null);
    }
    
    private FrontierAPISwig.Initializer xlateLocalVariableInitializer(LocalDeclaration localDeclaration)
    {
        FrontierAPISwig.Initializer init = null;
        if (localDeclaration.initialization != null) {
            Expression initExpr = xlateExpression(localDeclaration.initialization);
            // The initializer is cast to the declared type of the variable, so widening or boxing
            // appears explicitly in the tree.
            initExpr = xlateImplicitCast(localDeclaration.initialization, initExpr, localDeclaration.type.resolvedType);
            init = IN_expr.create(initExpr);
        }
        return init;
    }

    private Statement xlateLocalVariableDeclaration(LocalDeclaration localDeclaration)
    {
        EmitSourceRegion loc = xlateLocation(localDeclaration.declarationSourceStart,
                                              localDeclaration.declarationSourceEnd);
        // Without a binding, the declaration is emitted as an unimplemented statement, and no
        // variable or cross references are created.
        if (handleMissingTypes && localDeclaration.binding == null) {
            // No binding for the variable.
            return createUnimplementedStatement(localDeclaration);
        }
        final local_variable_t var = xlateLocalVariable(localDeclaration);
        addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, localDeclaration.sourceStart,
                     localDeclaration.sourceEnd);
        // The type reference is processed after the declaration xref.
        processTypeRef(localDeclaration.type);
        final FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(localDeclaration);
        // A MODIFY cross reference is added only when there is an initializer. A bare declaration
        // records DECLARE alone.
        if (init != null) {
            addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, localDeclaration.sourceStart,
                         localDeclaration.sourceEnd);
        }
        final Declaration decl = Declaration.create(var, init);
        final S_decl declStmt = S_decl.create(loc, decl);
        return declStmt;
    }

    private Statement xlateIfStatement(IfStatement ifStmt)
    {
        EmitSourceRegion loc = xlateLocation(ifStmt);
        final Condition cond  = xlateCondition(ifStmt.condition);
        final Statement thenStmt = xlateStatement(ifStmt.thenStatement);
        final Statement elseStmt;
        if (ifStmt.elseStatement != null) {
            elseStmt = xlateStatement(ifStmt.elseStatement);
        } else {
            // A missing else branch becomes a placeholder skip, so S_if always receives a non-null
            // else statement.
            elseStmt = S_skip.create(EmitSourceLoc.getUnknownRegion(), SkipType.ST_PLACEHOLDER);
        }
        final S_if ret = S_if.create(loc, cond, thenStmt, elseStmt);
        return ret;
    }

    private Statement xlateCaseStatement(CaseStatement caseStatement
                                         , TypeBinding switchExpressionType
                                         )
    {
        EmitSourceRegion loc = xlateLocation(caseStatement);
        Expression expression = xlateExpression(caseStatement.constantExpression);
        // A null translation of the constant expression marks the default label.
        if (expression == null) {
            // It's a default: statement.
            return S_default.create(loc);
        }
        // Convert the case constant to the type of the switch expression.
        expression = xlateImplicitPrimitiveCast(switchExpressionType,
                                                caseStatement.constantExpression.resolvedType,
                                                caseStatement.constantExpression.constant,
                                                expression);
        final S_case result = S_case.create(loc, expression);
        // For enum cases, the ordinal is taken from the id of the original field binding. This
        // requires the constant to be a NameReference.
        if ((!handleMissingTypes || caseStatement.constantExpression.resolvedType != null)
                && caseStatement.constantExpression.resolvedType.isEnum()) {
            final FieldBinding enumBinding = ((NameReference)caseStatement.constantExpression).fieldBinding();
            int ordinal = enumBinding.original().id;
            result.setEnumOrdinal(ordinal);
        }
        return result;
    }

    private Statement xlateSwitchStatement(SwitchStatement switchStatement)
    {
        EmitSourceRegion loc = xlateLocation(switchStatement);
        final Expression condExpr; 
        Expression expr = xlateExpression(switchStatement.expression);
        // A wrapper switch expression is unboxed so that the condition has the primitive type.
        if (isUnboxing(switchStatement.expression.implicitConversion)) {
            // Unbox the switch expression.
            TypeBinding unboxedType = getEnvironment().computeBoxingType(switchStatement.expression.resolvedType);
            expr = xlateImplicitUnboxing(unboxedType, switchStatement.expression, expr);
        }
        condExpr = expr;
        // The switch body gets its own scope. Declarations between case labels land in that scope,
        // and it is attached to the compound body before being popped.
        currentMethod.createScope(false, false);
        S_compound body = null;
        try {
            final ArrayList<Statement> statements = new ArrayList<Statement>();
            if (!isEmptyArray(switchStatement.statements)) {
                for (org.eclipse.jdt.internal.compiler.ast.Statement statement : switchStatement.statements) {
                    if (statement instanceof CaseStatement) {
                        statements.add(xlateCaseStatement((CaseStatement)statement,
                                                          switchStatement.expression.resolvedType
                                                          ));
                    } else if (statement instanceof TypeDeclaration) {
                        xlateTypeDeclaration((TypeDeclaration)statement);
                    } else {
                        statements.add(xlateStatement(statement));
                    }
                }
            }
            body = S_compound.create(loc, statements, currentMethod.getCurrentScope());
        } catch (Exception e) {
            // The exception is rethrown unchanged. The catch exists only alongside the finally
            // block, which still pops the scope.
            throw e;
        } finally {
            // Scope(s) must be popped even if there's an exception
            currentMethod.popScope();
        }
        return S_switch.create(loc, CN_expr.create(condExpr), body);
    }

}
