package com.drarinex.capture.javaswigast;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.BaseClassInit;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.Condition;
import FrontierAPISwig.CtorInit;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.E_assign;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_classLit;
import FrontierAPISwig.E_instanceof;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_aggregate;
import FrontierAPISwig.IN_annotation;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.IN_zero;
import FrontierAPISwig.MemberInit;
import FrontierAPISwig.MemberInitSyntacticForm;
import FrontierAPISwig.PeerCtorInit;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_for;
import FrontierAPISwig.S_skip;
import FrontierAPISwig.S_while;
import FrontierAPISwig.SkipType;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_type_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Block;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.WhileStatement;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.AnnotationBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MostSpecificExceptionMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ParameterizedMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.PolymorphicMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JackASTEmitter {
    ErrorState errorState;
    boolean handleMissingTypes;
    CompilationUnitDeclaration cu;
    TypeGen typeGen;
    ClassInfo currentClass;
    MethodInfo currentMethod;
    Map<String, MethodInfo> methodInfos;

    private Statement xlateWhileStatement(WhileStatement whileStmt) {
        EmitSourceRegion loc = xlateLocation(whileStmt);
        Condition cond = xlateCondition(whileStmt.condition);
        Statement body = xlateStatement(whileStmt.action);
        S_while ret = S_while.create(loc, cond, body);
        return ret;
    }

    private Statement xlateForStatement(ForStatement forStmt) {
        EmitSourceRegion loc = xlateLocation(forStmt);
        // The for scope opens before the initializers are translated, so variables declared in the
        // init clause belong to this scope and are visible in the condition, body and increments.
        currentMethod.createScope(false, false);
        try {
            Statement init = xlateForStatementInitializations(loc, forStmt.initializations);
            Condition cond = xlateCondition(forStmt.condition);
            Statement body = xlateStatement(forStmt.action);
            Statement after = xlateForStatementIncrements(loc, forStmt.increments);
            return S_for.create(loc, init, cond, after, body, currentMethod.getCurrentScope());
        } finally {
            currentMethod.popScope();
        }
    }

    private Statement xlateForStatementInitializations(EmitSourceRegion forStmtLoc, com.android.jack.eclipse.jdt.internal.compiler.ast.Statement[] inits) {
        /* Handle comma separated list of expressions */
        if (inits != null && inits.length > 1) {
            boolean allExpressions = Arrays.stream(inits).allMatch(init -> init instanceof com.android.jack.eclipse.jdt.internal.compiler.ast.Expression);
            if (allExpressions) {
                // With two or more initializer expressions, they are folded left into one comma
                // expression. For example, a, b, c becomes ((a, b), c), and each comma node takes
                // the type of its right operand.
                Expression binExpr = Arrays.stream(inits).map(init -> xlateExpression((com.android.jack.eclipse.jdt.internal.compiler.ast.Expression)init)).
                    reduce((accumulator, expr) -> E_binary.create(forStmtLoc, expr.getType(), accumulator, BinaryOp.BIN_COMMA, expr)).get();
                return createStatementExpression(binExpr);
            }
        }
        /* Handle all non-sequential expressions */
        ArrayList<Statement> statements = xlateStatementSequenceToList(inits);
        // An empty initializer list yields a placeholder skip, so the for node always has a
        // non-null init statement.
        if (statements.isEmpty()) {
            return S_skip.create(forStmtLoc, SkipType.ST_PLACEHOLDER);
        } else if (statements.size() == 1) {
            return statements.get(0);
        } else {
            return S_compound.create(forStmtLoc, statements, currentMethod.getCurrentScope());
        }
    }

    private Statement xlateForStatementIncrements(EmitSourceRegion forStmtLoc, com.android.jack.eclipse.jdt.internal.compiler.ast.Statement[] increments) {
        if (isEmptyArray(increments)) {
            return S_skip.create(forStmtLoc, SkipType.ST_PLACEHOLDER);
        }
        /* Increment statements are always listed as comma separated expressions */
        Expression incrementExpr = Arrays.stream(increments).map(stmt -> xlateExpression((com.android.jack.eclipse.jdt.internal.compiler.ast.Expression)stmt)).
            reduce((accumulator, expr) -> E_binary.create(forStmtLoc, expr.getType(), accumulator, BinaryOp.BIN_COMMA, expr)).get();
        return createStatementExpression(incrementExpr);
    }

    private S_compound xlateBlock(Block block) {
        EmitSourceRegion loc = xlateLocation(block);
        currentMethod.createScope(false, false);
        try {
            ArrayList<Statement> statements = xlateStatementSequenceToList(block.statements);
            return S_compound.create(loc, statements, currentMethod.getCurrentScope());
        } finally {
            currentMethod.popScope();
        }
    }

    private ArrayList<Statement> xlateStatementSequenceToList(com.android.jack.eclipse.jdt.internal.compiler.ast.Statement[] statements) {
        if (isEmptyArray(statements)) {
            return new ArrayList<Statement>();
        }
        ArrayList<Statement> xlatedStatements = new ArrayList<Statement>();
        for (com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement : statements) {
            // Local and anonymous type declarations are emitted as classes of their own and add
            // nothing to the statement list.
            if (statement instanceof TypeDeclaration) {
                xlateTypeDeclaration((TypeDeclaration)statement);
            } else {
                xlatedStatements.add(xlateStatement(statement));
            }
        }
        return xlatedStatements;
    }

    private void appendStatementsToList(com.android.jack.eclipse.jdt.internal.compiler.ast.Statement[] statements, ArrayList<Statement> list) {
        if (isEmptyArray(statements)) {
            return;
        }
        list.addAll(xlateStatementSequenceToList(statements));
    }

    private void initializeCtorInits(ConstructorDeclaration constructorDeclaration) {
        ArrayList<CtorInit> inits = new ArrayList<CtorInit>();
        ExplicitConstructorCall constructorCall =  constructorDeclaration.constructorCall;

        // When missing types are tolerated, a constructor whose explicit call is absent or
        // unresolved gets no inits at all. Ordinary fields are also left without their zero
        // initializers.
        if (handleMissingTypes && (constructorCall == null || null == constructorCall.binding || !constructorCall.binding.isValidBinding())) {
            /* Missing dependencies will cause MethodBinding to be a ProblemMethodBinding. Bail.*/
            return;
        }

        if (constructorCall != null) {
            // init the this or super ctor
            ArrayList<Expression> ctorArgs = new ArrayList<Expression>();

            // Enum constructors pass the implicit name and ordinal parameters up the chain in that
            // order, instead of the source arguments.
            if (constructorDeclaration.binding.declaringClass.isEnum()) {
                // Implicit $name param
                local_or_param_t nameParam = currentMethod.getVariable("$name");
                if (nameParam == null) {
                    if (handleMissingTypes) {
                        return;
                    }
                    throw new IllegalStateException("Name parameter is missing");
                }
                ctorArgs.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), nameParam.getType(), nameParam));
                // Implicit $ordinal param
                local_or_param_t ordinalParam = currentMethod.getVariable("$ordinal");
                if (ordinalParam == null) {
                    if (handleMissingTypes) {
                        return;
                    }
                    throw new IllegalStateException("Ordinal parameter is missing");
                }
                ctorArgs.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), ordinalParam.getType(), ordinalParam));
            } else {
                xlateMethodCallArguments(constructorCall.binding, constructorCall.arguments, ctorArgs);
            }
            EmitSourceRegion loc = xlateLocation(constructorCall);

            if (handleMissingTypes && constructorCall.binding.returnType == null) {
                return;
            }

            fe_function_t ctor = getMethod(constructorCall.binding);

            ClassInfo constructorCallClass = getClassInfo(constructorCall.binding.declaringClass);
            Expression enclosingClassRef = null;

            // Precedence for the enclosing instance is: the explicit qualifier (outer.super())
            // first, then the anonymous-constructor parameter, then this$0 for an implicit super
            // of an inner class. Otherwise it stays null.
            if (constructorCall.qualification != null) {
                enclosingClassRef = xlateExpression(constructorCall.qualification);
            } else if (anonymousConstructorRequiresEnclosingClassRefParameter(constructorDeclaration.binding)) {
                local_or_param_t enclosingClassRefParam = currentMethod.getVariable("");
                if (handleMissingTypes && (null == enclosingClassRefParam || enclosingClassRefParam.getType() == null)) {
                    return;
                }
                enclosingClassRef = E_variable.create(loc, enclosingClassRefParam.getType(), enclosingClassRefParam);
            } else {
                // implicit super as opposed to explicit super in the class body.
                if (constructorCall.isImplicitSuper()) {
                    // The enclosing instance is looked up through the current class's this$0 field
                    // relative to the superclass.
                    if (constructorCallClass.needsEnclosingInstance()) {
                        ClassInfo enclosingClass = currentClass.getEnclosingClassOf(constructorCallClass);
                        enclosingClassRef = createSingleNameFieldReference(EmitSourceRegion.getUnknownRegion(), "this$0", enclosingClass);
                    }
                }
            }

            IN_ctor ctorInit = IN_ctor.create(ctor, enclosingClassRef, ctorArgs, null);
            int isImplicit = constructorCall.isImplicitSuper() ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT;

            // A super call becomes a base-class init followed by zero inits for instance fields. A
            // this(...) call becomes a peer init only, because the peer constructor already zeroes
            // the fields.
            if (constructorCall.isSuperAccess()) {
                BaseClassInit bcInit = BaseClassInit.create(loc, ctorInit, constructorCallClass.drarinexClass);
                if (bcInit != null) {
                    bcInit.setIsImplicit(isImplicit);
                }
                inits.add(bcInit);
                // Add compiler-generated zero initializers for the class's non-static fields.
                TypeDeclaration typeDeclaration = constructorDeclaration.scope.classScope().referenceContext;
                if (!isEmptyArray(typeDeclaration.fields)) {
                    // keep only non-static fields that are not initializer blocks
                    List<FieldDeclaration> nonStaticFields =
                        Arrays.stream(typeDeclaration.fields)
                            .filter(field -> !field.isStatic() && !(field instanceof Initializer))
                            .collect(Collectors.toList());

                    inits.addAll(
                        nonStaticFields.stream()
                        .map(fieldDeclaration -> fieldDeclaration.binding)
                        .filter(fdbinding -> !handleMissingTypes || fdbinding != null) /* Skip fields whose binding is null. */
                        .map(this::getField)
                        .map(field -> {
                            // Every zero init uses the constructor's location and is marked
                            // implicit and compiler-generated.
                            MemberInit memberInit = MemberInit.create(
                                    xlateLocation(constructorDeclaration), IN_zero.create(), field,
                                    MemberInitSyntacticForm.MISF_COMPILER_GENERATED);
                            memberInit.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                            return memberInit;
                    }).collect(Collectors.toList()));
                }
            } else {
                PeerCtorInit peerCtorInit = PeerCtorInit.create(loc, ctorInit);
                if (peerCtorInit != null) {
                    peerCtorInit.setIsImplicit(isImplicit);
                }
                inits.add(peerCtorInit);
            }
        }

        // The inits are always set, even when empty, such as a constructor with no constructor
        // call.
        currentMethod.drarinexFunc.setInits(inits);
    }

    private void xlateMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
        if (methodDeclaration.isClinit()) {
            // The class initializer is emitted only when the class has static fields or static
            // initializer blocks.
            if (currentClass.hasStaticFields() || currentClass.hasStaticInitializers()) {
                xlateClinitMethodDeclaration();
            }
        } else {
            xlateAbstractMethodDeclaration(methodDeclaration);
        }
    }

    private void xlateClinitMethodDeclaration() {
        String mangledName = currentClass.getName() + ".<clinit>()void";
        fe_function_t func = getMethod(mangledName);
        try {
            // An existing <clinit> with this mangled name is not rebuilt, so each class gets at
            // most one definition.
            if (func == null) {
                EmitSourceRegion loc = currentClass.drarinexClass.getDeclLoc();
                function_type_t funcType = function_type_t.get_function(
                    vector_type_t.create(), /* param types */
                    typeGen.get_void(), /* return type */
                    xlateFunctionTypeFlags(true, false),
                    new BitmapByte(), /*ellipsis info*/
                    null, /* param names (not available) */
                    PerInvocationInfo.getInvocInfo().getTypeCache());

                // The synthesized class initializer is private, static and compiler-generated, and
                // takes no parameters and returns void.
                int visibility = AccessKeyword.AK_PRIVATE;
                int declarationFlags = DeclFlags.DF_NONE;
                declarationFlags |= DeclFlags.DF_STATIC;
                declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;

                func = currentClass.addMethod(loc, declarationFlags, visibility, mangledName, funcType,
                    false, /* non-ctor */
                    null /* no origin */);
                xlateClinitMethodDefinition(func);
            }
        } catch (Exception e) {
            errorState.handleRecoverableError(e, "Static initialization for '" + mangledName + "'");
        }
    }

    private void xlateClinitMethodDefinition(fe_function_t func) {
        // Setting this environment variable forces the recoverable-error path, for exercising it.
        if (System.getenv("DRARINEX_INJECT_CLINIT_ERROR") != null) {
            throw new IllegalStateException("Injected error encountered");
        }

        List<FieldDeclaration> staticFields = currentClass.staticFieldDeclsWithInit;

        // The enclosing method context is saved and restored in finally, because <clinit> can be
        // built while another method is current.
        MethodInfo saveMethod = currentMethod;
        currentMethod = new MethodInfo(func, TypeBinding.NO_PARAMETERS, TypeBinding.VOID, "<clinit>", null);
        // Registering under the function's name lets later lookups by name find this MethodInfo.
        methodInfos.put(func.getName(), currentMethod);
        currentMethod.createScope(false, false);
        try {
            // Static field inits and static blocks are kept in declaration order, which sets the
            // order they run in.
            ArrayList<Statement> statements = staticFields.stream()
                .filter(staticFieldDeclaration -> !handleMissingTypes || staticFieldDeclaration.binding != null
                                                || staticFieldDeclaration instanceof Initializer) /* Skip fields whose binding is null. */
                .map(staticFieldDeclaration -> {
                if (staticFieldDeclaration instanceof Initializer) {
                    return xlateBlock(((Initializer)staticFieldDeclaration).block);
                } else {
                    // Create assignment
                    fe_global_variable_t staticField = getStaticField(staticFieldDeclaration.binding);
                    E_variable lhs = E_variable.create(EmitSourceRegion.getUnknownRegion(), staticField.getType(), staticField);
                    Expression rhs = xlateExpression(staticFieldDeclaration.initialization);
                    // handle implicit cast
                    if (staticFieldDeclaration.getKind() == 1) {
                        rhs = xlateImplicitCast(staticFieldDeclaration.initialization, rhs, staticFieldDeclaration.type.resolvedType);
                    }
                    EmitSourceRegion loc = xlateLocation(staticFieldDeclaration);
                    E_assign assign = E_assign.create(loc, lhs.getType(), lhs, BinaryOp.BIN_ASSIGN, rhs);
                    return createStatementExpression(assign);
                }
            }).collect(Collectors.toCollection(ArrayList::new));

            S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(), statements, currentMethod.getCurrentScope());
            // The body has no source text of its own, so it uses the builtin region and is marked
            // implicit.
            bodyStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            func.setBody(bodyStmt);
        } finally {
            currentMethod.popScope();
            currentMethod = saveMethod;
        }
    }

    private Expression xlateInstanceOfExpression(InstanceOfExpression instanceOfExpr) {
        EmitSourceRegion loc = xlateLocation(instanceOfExpr);
        type_t type = xlateType(instanceOfExpr.resolvedType);
        type_t checkType = getClass(instanceOfExpr.type.resolvedType);
        Expression expr = xlateExpression(instanceOfExpr.expression);
        E_instanceof ret = E_instanceof.create(loc, type, expr, checkType);
        // The checked type is recorded as a type reference after the node is built.
        processTypeRef(instanceOfExpr.type);
        return ret;
    }

    private MethodBinding getOriginalMethodBinding(MethodBinding methodBinding) {
        // Problem bindings are returned unchanged, so their original() is never consulted.
        if (handleMissingTypes && methodBinding instanceof ProblemMethodBinding) {
            return methodBinding;
        }
        // Need to get original method binding to avoid processing parameterized types.
        if (methodBinding instanceof ParameterizedMethodBinding) {
            return ((ParameterizedMethodBinding)methodBinding).original();
        } else if (methodBinding instanceof PolymorphicMethodBinding) {
            return ((PolymorphicMethodBinding)methodBinding).original();
        } else if (methodBinding instanceof MostSpecificExceptionMethodBinding) {
            return ((MostSpecificExceptionMethodBinding)methodBinding).original();
        }
        return methodBinding;
    }

    private fe_function_t xlateMethodBinding(EmitSourceRegion loc, MethodBinding methodBinding) {
        fe_class_type_t declaringClass = getClass(methodBinding.declaringClass);
        // The declaring class is resolved before the binding is replaced by its original, so it
        // comes from the binding as passed in.
        methodBinding = getOriginalMethodBinding(methodBinding);
        String mangledName = getMangledMethodName(methodBinding);

        // A function already registered under the same mangled name is reused rather than added
        // again, so repeated references share one entry.
        fe_function_t func = getMethod(mangledName);
        if (func != null) {
            // A known source position means this reference carries a declaration site, so the
            // function's declaration location moves to the most recently seen one; unknown
            // positions leave it unchanged.
            if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
                // The last seen location becomes the declaration location.
                func.setDeclLoc(loc);
                // A method whose location equals its class's declaration location has no source of
                // its own, so it is flagged as compiler-generated.
                if (loc.compare(declaringClass.getDeclLoc()) == 0) {
                    int currentDeclFlags = func.getDeclFlags();
                    func.setDflags(currentDeclFlags | DeclFlags.DF_COMPILER_GENERATED);
                }
            }

            // Figure out type refs
            xlateFunctionType(methodBinding);
            return func;
        }

        function_type_t funcType = xlateFunctionType(methodBinding);

        int visibility = modifiersToAccessKeyword(methodBinding.modifiers);
        int declarationFlags = modifiersToDeclarationFlags(methodBinding.modifiers);
        if (methodBinding instanceof ProblemMethodBinding) {
            // Unresolved bindings still produce a method entry, but it is marked missing so later
            // stages can tell it apart.
            declarationFlags |= DeclFlags.DF_MISSING;
        }

        /* Methods are never marked as transient. */
        declarationFlags &= ~DeclFlags.DF_TRANSIENT;

        boolean isConstructor = methodBinding.isConstructor();
        if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0 && loc.compare(declaringClass.getDeclLoc()) == 0) {
            declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
        }

        // Constructors get neither final nor virtual flags. Private methods and methods of final
        // classes count as final because they cannot be overridden.
        if (!isConstructor) {
            // Final methods
            if (methodBinding.isPrivate() || methodBinding.isFinal() || methodBinding.declaringClass.isFinal()) {
                declarationFlags |= DeclFlags.DF_FINAL;
            }

            // Virtual methods
            if (!methodBinding.isPrivate() && !methodBinding.isStatic()) {
                declarationFlags |= DeclFlags.DF_VIRTUAL;
            }
        }

        ClassInfo declaringClassInfo = getClassInfo(methodBinding.declaringClass);
        func = declaringClassInfo.addMethodRef(loc, declarationFlags,
                                               visibility,
                                               mangledName,
                                               funcType,
                                               isConstructor,
                                               null);
        return func;
    }

    private FrontierAPISwig.Initializer xlateAnnotationValue(Object value, boolean isArray) {
        FrontierAPISwig.Initializer initializer = null;
        FrontierAPISwig.Initializer annotationElement;
        // An array value becomes an aggregate of its elements, each translated with isArray false,
        // so nested elements are not wrapped again.
        if (value instanceof Object[]) {
            // Array
            Object[] array = (Object[])value;
            ArrayList<FrontierAPISwig.Initializer> initializers = Arrays.stream(array)
                                                        .map(element -> xlateAnnotationValue(element, false))
                                                        .collect(Collectors.toCollection(ArrayList::new));
            initializer = IN_aggregate.create(initializers, null);
            return initializer;
        } else if (value instanceof TypeBinding) {
            // Class
            type_t classType = xlateType((TypeBinding)value);
            // A class value becomes a class literal whose expression type is a reference to
            // java.lang.Class.
            Expression classLiteral = E_classLit.create(EmitSourceRegion.getUnknownRegion(),
                typeGen.make_VM_ref(getClass(cu.scope.getJavaLangClass())), classType);
            annotationElement = IN_expr.create(classLiteral);
        } else if (value instanceof Constant) {
            // Simple Constant
            // Also handle string.
            Expression constantExpr = xlateConstant((Constant)value);
            annotationElement = IN_expr.create(constantExpr);
        } else if (value instanceof FieldBinding) {
            // Enum
            fe_global_variable_t enumConstant = getStaticField((FieldBinding)value);
            Expression enumExpr = E_variable.create(EmitSourceRegion.getUnknownRegion(), enumConstant.getType(), enumConstant);
            annotationElement = IN_expr.create(enumExpr);
        } else if (value instanceof AnnotationBinding) {
            // Annotation
            FrontierAPISwig.Annotation annotation = xlateAnnotationBinding((AnnotationBinding)value);
            annotationElement = IN_annotation.create(annotation);
        } else {
            // With missing types tolerated, an unrecognized value becomes an empty aggregate
            // instead of an error. A null value would throw here.
            if (handleMissingTypes) {
                // use an empty initializer list for an unrecognized value
                ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<FrontierAPISwig.Initializer>();
                annotationElement = IN_aggregate.create(initializers, null);
            } else {
                throw new IllegalStateException("Unrecognized annotation value type " + value.getClass().getName());
            }
        }

        // A single value for an array-typed element is wrapped in a one-element aggregate. For
        // example, @A(x = 1) with x of type int[] becomes {1}.
        if (isArray) {
            ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<FrontierAPISwig.Initializer>();
            initializers.add(annotationElement);
            annotationElement = IN_aggregate.create(initializers, null);
        }
        return annotationElement;
    }
}
