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
import FrontierAPISwig.SkipType;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_type_t;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Block;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ForStatement;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.AnnotationBinding;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.MostSpecificExceptionMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ParameterizedMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.PolymorphicMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;

public class InternalASTEmitter  {

    ErrorState errorState;
    boolean handleMissingTypes;
    CompilationUnitDeclaration cu;
    TypeGen typeGen;
    ClassInfo currentClass;
    MethodInfo currentMethod;
    Map<String, MethodInfo> methodInfos;

    private Statement xlateForStatement(ForStatement forStmt) {
        EmitSourceRegion loc = xlateLocation(forStmt);
        // The for statement gets its own scope, so variables declared in the initializer do not
        // leak into the enclosing block; the finally pops it even when translation throws, keeping
        // the scope stack balanced.
        currentMethod.createScope(false, false);
        try {
            Statement init = xlateForStatementInitializations(loc, forStmt.initializations);
            Condition cond = xlateCondition(forStmt.condition);
            Statement body = xlateStatement(forStmt.action);
            // The increments are cast to Expression without a check, so every entry must be an
            // expression; several are folded left into comma expressions, e.g. i++, j-- becomes
            // (i++ , j--) typed as the last operand.
            Statement after = xlateForStatementIncrements(loc, forStmt.increments);
            // The scope is read before the finally pops it, so the S_for keeps the scope holding
            // the loop variables.
            return S_for.create(loc, init, cond, after, body, currentMethod.getCurrentScope());
        } finally {
            currentMethod.popScope();
        }
    }

    private Statement xlateForStatementInitializations(EmitSourceRegion forStmtLoc,
            org.eclipse.jdt.internal.compiler.ast.Statement[] inits) {
        // Several expression initializers are joined into one comma expression.
        if (inits != null && inits.length > 1) {
            boolean allExpressions = Arrays.stream(inits)
                    .allMatch(init -> init instanceof org.eclipse.jdt.internal.compiler.ast.Expression);
            if (allExpressions) {
                // Folding is left-associative, so a, b, c becomes ((a , b) , c), and the type of
                // each comma node is that of its right operand, matching the value a comma
                // expression yields.
                Expression binExpr = Arrays.stream(inits)
                        .map(init -> xlateExpression((org.eclipse.jdt.internal.compiler.ast.Expression) init))
                        .reduce((accumulator, expr) -> E_binary.create(forStmtLoc, expr.getType(), accumulator,
                                BinaryOp.BIN_COMMA, expr)).get();
                return createStatementExpression(binExpr);
            }
        }
        // Mixed or declaration initializers are kept as separate statements in the for scope, so
        // declared loop variables stay visible to the condition, body and increments.
        ArrayList<Statement> statements = xlateStatementSequenceToList(inits);
        // A for loop with no initializer still needs a statement in that slot, so an empty or null
        // array yields a placeholder skip.
        if (statements.isEmpty()) {
            return S_skip.create(forStmtLoc, SkipType.ST_PLACEHOLDER);
        }
        if (statements.size() == 1) {
            return statements.get(0);
        }
        return S_compound.create(forStmtLoc, statements, currentMethod.getCurrentScope());
    }

    private Statement xlateForStatementIncrements(EmitSourceRegion forStmtLoc,
            org.eclipse.jdt.internal.compiler.ast.Statement[] increments) {
        if (isEmptyArray(increments)) {
            return S_skip.create(forStmtLoc, SkipType.ST_PLACEHOLDER);
        }
        Expression incrementExpr = Arrays.stream(increments)
                .map(stmt -> xlateExpression((org.eclipse.jdt.internal.compiler.ast.Expression) stmt))
                .reduce((accumulator, expr) -> E_binary.create(forStmtLoc, expr.getType(), accumulator,
                        BinaryOp.BIN_COMMA, expr)).get();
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

    private ArrayList<Statement> xlateStatementSequenceToList(org.eclipse.jdt.internal.compiler.ast.Statement[] statements) {
        if (isEmptyArray(statements)) {
            return new ArrayList<>();
        }
        ArrayList<Statement> xlatedStatements = new ArrayList<>();
        for (org.eclipse.jdt.internal.compiler.ast.Statement statement : statements) {
            // Local type declarations are emitted as classes, not as statements.
            if (statement instanceof TypeDeclaration) {
                xlateTypeDeclaration((TypeDeclaration) statement);
            } else {
                xlatedStatements.add(xlateStatement(statement));
            }
        }
        return xlatedStatements;
    }

    private void appendStatementsToList(org.eclipse.jdt.internal.compiler.ast.Statement[] statements,
            ArrayList<Statement> list) {
        if (isEmptyArray(statements)) {
            return;
        }
        list.addAll(xlateStatementSequenceToList(statements));
    }

    private void initializeCtorInits(ConstructorDeclaration constructorDeclaration) {
        ArrayList<CtorInit> inits = new ArrayList<>();
        ExplicitConstructorCall constructorCall = constructorDeclaration.constructorCall;
        // With missing-type handling on, a constructor whose explicit or implicit call cannot be
        // resolved gets no initializers at all, not even an empty list set on the function.
        if (handleMissingTypes && (constructorCall == null || constructorCall.binding == null
                || !constructorCall.binding.isValidBinding())) {
            return;
        }
        if (constructorCall != null) {
            ArrayList<Expression> ctorArgs = new ArrayList<>();
            // Enum constructors never use the written call arguments; the synthetic name and
            // ordinal parameters are passed on in that order instead.
            if (constructorDeclaration.binding.declaringClass.isEnum()) {
                // Enum constructors pass on their synthetic name and ordinal parameters.
                local_or_param_t nameParam = currentMethod.getVariable("$name");
                if (nameParam == null) {
                    if (handleMissingTypes) {
                        return;
                    }
                    throw new IllegalStateException("Name parameter is missing");
                }
                ctorArgs.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), nameParam.getType(), nameParam));
                local_or_param_t ordinalParam = currentMethod.getVariable("$ordinal");
                if (ordinalParam == null) {
                    if (handleMissingTypes) {
                        return;
                    }
                    throw new IllegalStateException("Ordinal parameter is missing");
                }
                ctorArgs.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), ordinalParam.getType(),
                        ordinalParam));
            } else {
                xlateMethodCallArguments(constructorCall.binding, constructorCall.arguments, ctorArgs);
            }
            EmitSourceRegion loc = xlateLocation(constructorCall);
            // This check comes after the arguments are translated but before getMethod, which
            // needs a usable binding.
            if (handleMissingTypes && constructorCall.binding.returnType == null) {
                return;
            }
            fe_function_t ctor = getMethod(constructorCall.binding);
            ClassInfo constructorCallClass = getClassInfo(constructorCall.binding.declaringClass);
            Expression enclosingClassRef = null;
            // An explicit qualifier such as outer.super() takes priority; otherwise an anonymous
            // class constructor passes on its enclosing-instance parameter, and an implicit super
            // call to an inner class reads this$0 from the current class.
            if (constructorCall.qualification != null) {
                enclosingClassRef = xlateExpression(constructorCall.qualification);
            } else if (anonymousConstructorRequiresEnclosingClassRefParameter(constructorDeclaration.binding)) {
                local_or_param_t enclosingClassRefParam = currentMethod.getVariable("");
                if (handleMissingTypes && (enclosingClassRefParam == null || enclosingClassRefParam.getType() == null)) {
                    return;
                }
                enclosingClassRef = E_variable.create(loc, enclosingClassRefParam.getType(), enclosingClassRefParam);
            } else if (constructorCall.isImplicitSuper() && constructorCallClass.needsEnclosingInstance()) {
                ClassInfo enclosingClass = currentClass.getEnclosingClassOf(constructorCallClass);
                enclosingClassRef = createSingleNameFieldReference(EmitSourceRegion.getUnknownRegion(), "this$0",
                        enclosingClass);
            }
            IN_ctor ctorInit = IN_ctor.create(ctor, enclosingClassRef, ctorArgs, null);
            // The implicit flag is applied only when create returns non-null, yet the result is
            // added to the list either way.
            int isImplicit = constructorCall.isImplicitSuper() ? PossiblyImplicit.PI_IMPLICIT
                    : PossiblyImplicit.PI_EXPLICIT;
            if (constructorCall.isSuperAccess()) {
                BaseClassInit bcInit = BaseClassInit.create(loc, ctorInit, constructorCallClass.drarinexClass);
                if (bcInit != null) {
                    bcInit.setIsImplicit(isImplicit);
                }
                inits.add(bcInit);
                // After the super call, every instance field gets an implicit zero initialization.
                TypeDeclaration typeDeclaration = constructorDeclaration.scope.classScope().referenceContext;
                // Only instance fields are zero-initialized here; static fields and initializer
                // blocks are left to the static initializer method.
                if (!isEmptyArray(typeDeclaration.fields)) {
                    List<FieldDeclaration> nonStaticFields = Arrays.stream(typeDeclaration.fields)
                            .filter(field -> !field.isStatic() && !(field instanceof Initializer))
                            .collect(Collectors.toList());
                    // With missing-type handling on, fields whose binding failed to resolve are
                    // skipped, so the list can be shorter than the declared fields.
                    inits.addAll(nonStaticFields.stream().map(fieldDeclaration -> fieldDeclaration.binding)
                            .filter(fdbinding -> !handleMissingTypes || fdbinding != null).map(this::getField)
                            .map(field -> {
                        MemberInit memberInit = MemberInit.create(xlateLocation(constructorDeclaration),
                                IN_zero.create(), field, MemberInitSyntacticForm.MISF_COMPILER_GENERATED);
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
        currentMethod.drarinexFunc.setInits(inits);
    }

    private void xlateMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
        // A static initializer method is only emitted when the class has static fields or static
        // initializer blocks to run.
        if (methodDeclaration.isClinit()) {
            if (!currentClass.hasStaticFields() && !currentClass.hasStaticInitializers()) {
                return;
            }
            xlateClinitMethodDeclaration();
        } else {
            xlateAbstractMethodDeclaration(methodDeclaration);
        }
    }

    private void xlateClinitMethodDeclaration() {
        String mangledName = currentClass.getName() + ".<clinit>()void";
        fe_function_t func = getMethod(mangledName);
        try {
            // The function is built only the first time; if one with this mangled name already
            // exists, nothing is translated again.
            if (func == null) {
                EmitSourceRegion loc = currentClass.drarinexClass.getDeclLoc();
                function_type_t funcType = function_type_t.get_function(vector_type_t.create(), typeGen.get_void(),
                        xlateFunctionTypeFlags(true, false), new BitmapByte(), null,
                        PerInvocationInfo.getInvocInfo().getTypeCache());
                int visibility = AccessKeyword.AK_PRIVATE;
                int declarationFlags = DeclFlags.DF_NONE;
                declarationFlags |= DeclFlags.DF_STATIC;
                declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
                func = currentClass.addMethod(loc, declarationFlags, visibility, mangledName, funcType, false, null);
                xlateClinitMethodDefinition(func);
            }
        } catch (Exception e) {
            errorState.handleRecoverableError(e, "Static initialization for '" + mangledName + "'");
        }
    }

    private void xlateClinitMethodDefinition(fe_function_t func) {
        // Setting this environment variable forces a failure, which exercises the
        // recoverable-error path in the caller.
        if (System.getenv("DRARINEX_INJECT_CLINIT_ERROR") != null) {
            throw new IllegalStateException("Injected error encountered");
        }
        List<FieldDeclaration> staticFields = currentClass.staticFieldDeclsWithInit;
        // The current method is swapped for the static initializer and put back afterward, so
        // nested translation resolves variables and scopes against the static initializer. The
        // restore is not inside the finally, so after an exception currentMethod is left pointing
        // at it.
        MethodInfo saveMethod = currentMethod;
        currentMethod = new MethodInfo(func, TypeBinding.NO_PARAMETERS, TypeBinding.VOID, "<clinit>", null);
        methodInfos.put(func.getName(), currentMethod);
        currentMethod.createScope(false, false);
        try {
            // Static initializer blocks become nested blocks; static fields become assignments.
            ArrayList<Statement> statements = staticFields.stream()
                    .filter(staticFieldDeclaration -> !handleMissingTypes || staticFieldDeclaration.binding != null
                            || staticFieldDeclaration instanceof Initializer).map(staticFieldDeclaration -> {
                if (staticFieldDeclaration instanceof Initializer) {
                    return xlateBlock(((Initializer) staticFieldDeclaration).block);
                }
                fe_global_variable_t staticField = getStaticField(staticFieldDeclaration.binding);
                E_variable lhs = E_variable.create(EmitSourceRegion.getUnknownRegion(), staticField.getType(),
                        staticField);
                Expression rhs = xlateExpression(staticFieldDeclaration.initialization);
                // Kind 1 is a plain field, as opposed to an enum constant.
                if (staticFieldDeclaration.getKind() == 1) {
                    rhs = xlateImplicitCast(staticFieldDeclaration.initialization, rhs,
                            staticFieldDeclaration.type.resolvedType);
                }
                EmitSourceRegion loc = xlateLocation(staticFieldDeclaration);
                E_assign assign = E_assign.create(loc, lhs.getType(), lhs, BinaryOp.BIN_ASSIGN, rhs);
                return createStatementExpression(assign);
            }).collect(Collectors.toCollection(ArrayList::new));
            // The body carries the builtin region and is marked implicit, since no source text
            // corresponds to it.
            S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(), statements,
                    currentMethod.getCurrentScope());
            bodyStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            func.setBody(bodyStmt);
        } finally {
            currentMethod.popScope();
        }
        currentMethod = saveMethod;
    }

    private Expression xlateInstanceOfExpression(InstanceOfExpression instanceOfExpr) {
        EmitSourceRegion loc = xlateLocation(instanceOfExpr);
        type_t type = xlateType(instanceOfExpr.resolvedType);
        type_t checkType = getClass(instanceOfExpr.type.resolvedType);
        Expression expr = xlateExpression(instanceOfExpr.expression);
        E_instanceof ret = E_instanceof.create(loc, type, expr, checkType);
        processTypeRef(instanceOfExpr.type);
        return ret;
    }

    private MethodBinding getOriginalMethodBinding(MethodBinding methodBinding) {
        if (handleMissingTypes && methodBinding instanceof ProblemMethodBinding) {
            return methodBinding;
        }
        if (methodBinding instanceof ParameterizedMethodBinding) {
            return ((ParameterizedMethodBinding) methodBinding).original();
        }
        if (methodBinding instanceof PolymorphicMethodBinding) {
            return ((PolymorphicMethodBinding) methodBinding).original();
        }
        if (methodBinding instanceof MostSpecificExceptionMethodBinding) {
            return ((MostSpecificExceptionMethodBinding) methodBinding).original();
        }
        return methodBinding;
    }

    private fe_function_t xlateMethodBinding(EmitSourceRegion loc, MethodBinding methodBinding) {
        fe_class_type_t declaringClass = getClass(methodBinding.declaringClass);
        // The declaring class is looked up before the binding is reduced to its original, so it
        // comes from the binding as used at the call site.
        methodBinding = getOriginalMethodBinding(methodBinding);
        String mangledName = getMangledMethodName(methodBinding);
        fe_function_t func = getMethod(mangledName);
        if (func != null) {
            // An unknown location never overwrites an existing declaration location or sets the
            // compiler-generated flag.
            if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
                func.setDeclLoc(loc);
                // A method located at its class's declaration was generated by the compiler.
                if (loc.compare(declaringClass.getDeclLoc()) == 0) {
                    int currentDeclFlags = func.getDeclFlags();
                    func.setDflags(currentDeclFlags | DeclFlags.DF_COMPILER_GENERATED);
                }
            }
            // The function type is translated again even for a known method, presumably so the
            // types it refers to are registered; the result is discarded.
            xlateFunctionType(methodBinding);
            return func;
        }
        function_type_t funcType = xlateFunctionType(methodBinding);
        int visibility = modifiersToAccessKeyword(methodBinding.modifiers);
        int declarationFlags = modifiersToDeclarationFlags(methodBinding.modifiers);
        if (methodBinding instanceof ProblemMethodBinding) {
            declarationFlags |= DeclFlags.DF_MISSING;
        }
        // The transient modifier bit is cleared because it has no meaning on a method.
        declarationFlags &= ~DeclFlags.DF_TRANSIENT;
        boolean isConstructor = methodBinding.isConstructor();
        if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0 && loc.compare(declaringClass.getDeclLoc()) == 0) {
            declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
        }
        // Constructors are never marked final or virtual. Private, final, or final-class methods
        // are final, and every non-private instance method is virtual, so a public final method
        // gets both flags.
        if (!isConstructor) {
            if (methodBinding.isPrivate() || methodBinding.isFinal() || methodBinding.declaringClass.isFinal()) {
                declarationFlags |= DeclFlags.DF_FINAL;
            }
            if (!methodBinding.isPrivate() && !methodBinding.isStatic()) {
                declarationFlags |= DeclFlags.DF_VIRTUAL;
            }
        }
        ClassInfo declaringClassInfo = getClassInfo(methodBinding.declaringClass);
        func = declaringClassInfo.addMethodRef(loc, declarationFlags, visibility, mangledName, funcType, isConstructor,
                null);
        return func;
    }

    private FrontierAPISwig.Initializer xlateAnnotationValue(Object value, boolean isArray) {
        FrontierAPISwig.Initializer initializer = null;
        // An array value becomes an aggregate of its elements, each with isArray false so no
        // element is wrapped again; the array itself is never wrapped.
        if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            ArrayList<FrontierAPISwig.Initializer> initializers = Arrays.stream(array)
                    .map(element -> xlateAnnotationValue(element, false))
                    .collect(Collectors.toCollection(ArrayList::new));
            initializer = IN_aggregate.create(initializers, null);
            return initializer;
        }
        if (value instanceof TypeBinding) {
            type_t classType = xlateType((TypeBinding) value);
            Expression classLiteral = E_classLit.create(EmitSourceRegion.getUnknownRegion(),
                    typeGen.make_VM_ref(getClass(cu.scope.getJavaLangClass())), classType);
            initializer = IN_expr.create(classLiteral);
        } else if (value instanceof Constant) {
            Expression constantExpr = xlateConstant((Constant) value);
            initializer = IN_expr.create(constantExpr);
        } else if (value instanceof FieldBinding) {
            fe_global_variable_t enumConstant = getStaticField((FieldBinding) value);
            Expression enumExpr = E_variable.create(EmitSourceRegion.getUnknownRegion(), enumConstant.getType(),
                    enumConstant);
            initializer = IN_expr.create(enumExpr);
        } else if (value instanceof AnnotationBinding) {
            FrontierAPISwig.Annotation annotation = xlateAnnotationBinding((AnnotationBinding) value);
            initializer = IN_annotation.create(annotation);
        } else {
            // Without missing-type handling an unknown value kind is an error; with it, the value
            // becomes an empty aggregate. A null value reaches this branch and the getClass call
            // throws.
            if (!handleMissingTypes) {
                throw new IllegalStateException("Unrecognized annotation value type " + value.getClass().getName());
            }
            ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<>();
            initializer = IN_aggregate.create(initializers, null);
        }
        // A single value given for an array-typed element is wrapped in an aggregate.
        if (isArray) {
            ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<>();
            initializers.add(initializer);
            initializer = IN_aggregate.create(initializers, null);
        }
        return initializer;
    }

    private vector_annotation_t xlateAnnotationBindings(AnnotationBinding[] annotationBindings) {
        vector_annotation_t annotations = vector_annotation_t.create();
        for (AnnotationBinding annotationBinding : annotationBindings) {
            // With missing-type handling on, null annotations and those whose type is missing are
            // skipped; with it off, every entry is translated.
            if (!handleMissingTypes || annotationBinding != null
                    && !(annotationBinding.getAnnotationType() instanceof MissingTypeBinding)) {
                FrontierAPISwig.Annotation annotation = xlateAnnotationBinding(annotationBinding);
                annotations.push_back(annotation);
            }
        }
        return annotations;
    }
}
