package com.drarinex.capture.javaswigast;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.E_other;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.S_expr;
import FrontierAPISwig.S_label;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.alternative_names_t;
import FrontierAPISwig.block_scope_t;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_base_annotation_t;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;

public class InternalASTEmitter {
    static class ExtendedEmitSourceRegion {
        EmitSourceRegion loc;
        /** Beginning column of the region, kept apart from {@code loc}. */
        int column;

        @Override
        public String toString() {
            return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
        }
    }

    /**
     * Represents a class. Keeps track of the mapping between member name and Drarinex object.
     */
    class ClassInfo {
        fe_class_type_t drarinexClass;

        int fieldIndex;
        int fieldOffset;

        Map<String, field_t> fields;
        Map<String, fe_global_variable_t> staticFields;

        List<FieldDeclaration> fieldDeclsWithInit;
        List<FieldDeclaration> staticFieldDeclsWithInit;

        /** Functions of this class; only set for Java array classes. */
        List<fe_function_t> arrayFunctions;

        /** Keeps track of the lambdas defined within this class */
        Map<String, MethodInfo> lambdaInfos;

        ClassInfo enclosingClass;
        ClassInfo superClass;

        /* Members of this class */
        Set<ClassInfo> memberClasses;

        /* Local vars of enclosing methods, passed to anonymous inner class constructor */
        List<SyntheticArgumentBinding> outerLocalVars;

        // Java source code name for the class.
        String sourceName;

        // Indicates whether this class was created before or after we read
        // the package declaration for the containing Java file.
        boolean createdWithPackageDcl;

        ClassInfo(fe_class_type_t drarinexClass) {
            this.drarinexClass = drarinexClass;
            this.enclosingClass = null;
            this.superClass = null;
            this.fieldIndex = 0;
            this.fieldOffset = 0;
            this.fields = new LinkedHashMap<String, field_t>();
            this.staticFields = new HashMap<String, fe_global_variable_t>();
            this.fieldDeclsWithInit = new ArrayList<FieldDeclaration>();
            this.staticFieldDeclsWithInit = new ArrayList<FieldDeclaration>();
            if (drarinexClass.is_java_array()) {
                this.arrayFunctions = new ArrayList<fe_function_t>();
            }
            this.lambdaInfos = new HashMap<String, MethodInfo>();
            this.outerLocalVars = new ArrayList<SyntheticArgumentBinding>();
            this.memberClasses = new HashSet<>();
            // Captured once at construction from the compilation unit being processed, so a class
            // created before the package declaration is read keeps false even after the package
            // becomes known.
            this.createdWithPackageDcl = (cu.currentPackage != null);
        }

        void setEnclosingClass(ClassInfo enclosingClass) {
            // Registers this class in the enclosing class's member set first, so hasMember on the
            // outer class sees it.
            enclosingClass.memberClasses.add(this);
            this.enclosingClass = enclosingClass;
        }

        void setSuperClass(ClassInfo superClass) {
            this.superClass = superClass;
        }

        /**
         * A class needs an enclosing instance exactly when the synthetic outer-this field has been
         * added. This test also records a field reference in the current unit.
         */
        boolean needsEnclosingInstance() {
            return getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME) != null;
        }

        void addOuterLocalVar(SyntheticArgumentBinding arg) {
            outerLocalVars.add(arg);
        }

        /** Returns true if {@code memberClass} is a member of this class or any of its superclasses
         *
         */
        boolean hasMember(ClassInfo memberClass) {
            // Membership is inherited, so a class declared in any superclass also counts as a
            // member.
            return memberClasses.contains(memberClass) ||
                   (superClass != null && superClass.hasMember(memberClass));
        }

        /** Returns true if {@code potentialSuperClass} is a superclass of this class */
        boolean isSubclassOf(ClassInfo potentialSuperClass) {
            ClassInfo classInfo = superClass;
            while (classInfo != null) {
                if (classInfo == potentialSuperClass) {
                    return true;
                }
                classInfo = classInfo.superClass;
            }
            return false;
        }

        boolean isLambdaWrapperInNonstaticContext() {
            return (getField(LAMBDA_SYNTHETIC_THIS_FIELD_NAME) != null);
        }

        type_t getDrarinexType() {
            return typeGen.make_VM_ref(drarinexClass);
        }

        String getName() {
            return drarinexClass.get_name();
        }

        String getDrarinexTypeName() {
            // Replaces every '$' in the class name with '.'. For example, "Outer$Inner" becomes
            // "Outer.Inner". quoteReplacement only escapes the '$'; the pattern still treats it as
            // the end-of-line anchor.
            return getName().replaceAll(Matcher.quoteReplacement("$"), ".");
        }

        fe_function_t addMethodRef(EmitSourceRegion loc,
                                   int declarationFlags,
                                   int visibility,
                                   String mangledName,
                                   function_type_t funcType,
                                   boolean isConstructor,
                                   alternative_names_t alternativeNames) {
            // Every method is entered into the class, the unit's function references, and the
            // global methods map keyed by mangled name. A later method with the same mangled name
            // replaces the map entry.
            fe_function_t func =  fe_function_t.create(TU_LANG.TU_LANG_JAVA_SOURCE, declarationFlags, mangledName, loc, funcType,
                              visibility, isConstructor, false, alternativeNames);
            drarinexClass.addMethod(func);
            tu.addFunctionReference(func);
            methods.put(mangledName, func);
            return func;
        }

        fe_function_t addMethod(EmitSourceRegion loc,
                        int declarationFlags,
                        int visibility,
                        String mangledName,
                        function_type_t funcType,
                        boolean isConstructor,
                        alternative_names_t alternativeNames) {
            fe_function_t func = addMethodRef(loc, declarationFlags, visibility, mangledName, funcType, isConstructor, alternativeNames);
            // Unlike addMethodRef, this also adds the function's body to the current unit, so use
            // it only for methods defined here.
            tu.addFunction(func);

            return func;
        }

        /** Add a new non-static field {@code name} to this class */
        field_t addField(EmitSourceRegion loc, int declarationFlags, int visibility,
                       String name, type_t type) {
            // Duplicate names are rejected because the map and the running index and offset would
            // disagree with the class's field list. getField also records a reference in the
            // current unit as a side effect of this check.
            if (getField(name) != null) {
                throw new IllegalStateException("field " + name + " already exists");
            }
            // The field index is taken before the increment, so fields are numbered 0, 1, 2 in the
            // order they are added. The offset passed is the running total before this field's
            // size is added.
            field_t field = drarinexClass.addField(loc, declarationFlags, visibility, name, fieldIndex++,
                type, false, field_t.not_a_bit_field, fieldOffset, 0L, false);

            fields.put(name, field);
            // Offsets grow by the Java size of each field in insertion order. For example, an int
            // followed by a long gives offsets 0 and then the int's size. Removing or reordering
            // fields would shift every later offset.
            fieldOffset += getJavaTypeSize(type);

            return field;
        }

        /** Returns the field of this class with name {@code name} */
        field_t getField(String name) {
            // A successful lookup also registers the field and its type with the current
            // translation unit. Calling this only to test for existence still adds those
            // references.
            field_t field = fields.get(name);
            if (field != null) {
                tu.addFieldReference(field);
                addTypeToTU(field.get_type());
            }
            return field;
        }

        void addSyntheticThisFieldForNestedClass() {
            field_t field = addField(EmitSourceRegion.getUnknownRegion(),
                DeclFlags.DF_FINAL | DeclFlags.DF_COMPILER_GENERATED,
                AccessKeyword.AK_INTERNAL,
                INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME,
                enclosingClass.getDrarinexType());
            tu.addFieldReference(field);
        }

        List<field_t> getAllNonStaticFields() {
            return new ArrayList<field_t>(fields.values());
        }

        /** Add a static field {@code fieldName} to this class */
        fe_global_variable_t addStaticField(EmitSourceRegion loc, int declarationFlags, int visibility,
                           String fieldName, type_t type) {
            // Static fields are keyed by the qualified "ClassName.field" form. getStaticField
            // applies the same prefix, so both must keep building the key the same way.
            fieldName = getName() + "." + fieldName;
            fe_global_variable_t staticField = drarinexClass.addStaticField(TU_LANG.TU_LANG_JAVA_SOURCE, loc, declarationFlags,
                visibility, fieldName, type);
            staticFields.put(fieldName, staticField);
            return staticField;
        }

        /** Returns the static field of this class with name {@code name} */
        fe_global_variable_t getStaticField(String fieldName) {
            fieldName = getName() + "." + fieldName;
            fe_global_variable_t staticField = staticFields.get(fieldName);
            if (staticField != null) {
                tu.addGlobalReference(staticField);
                addTypeToTU(staticField.get_type());
            }
            return staticField;
        }

        MethodInfo getLambdaMethod(MethodBinding methodBinding) {
            return lambdaInfos.get(String.valueOf(methodBinding.computeUniqueKey()));
        }

        void addLambdaMethod(MethodBinding methodBinding, MethodInfo lambdaMethod) {
            lambdaInfos.put(String.valueOf(methodBinding.computeUniqueKey()), lambdaMethod);
        }

        boolean hasNonStaticFields() {
            return !fields.isEmpty();
        }

        boolean hasStaticFields() {
            return !staticFields.isEmpty();
        }

        boolean hasStaticInitializers() {
            for (FieldDeclaration staticFieldDeclaration : staticFieldDeclsWithInit) {
                if (staticFieldDeclaration instanceof Initializer)
                    return true;
            }

            return false;
        }

        void addFieldDeclWithInit(FieldDeclaration fieldDeclaration) {
            if (fieldDeclaration.isStatic()) {
                staticFieldDeclsWithInit.add(fieldDeclaration);
            } else {
                fieldDeclsWithInit.add(fieldDeclaration);
            }
        }

        boolean hasEnclosingClass() {
            return enclosingClass != null;
        }

        boolean isStatic() {
            return (drarinexClass.get_dflags() & DeclFlags.DF_STATIC) != 0;
        }

        /**
         * Returns all the enclosing classes for this class {@code this} --- starting with the closest
         * enclosing class. Optionally add {@code this} to the list.
         */
        Queue<ClassInfo> getEnclosingClasses(boolean includeThis) {
            Queue<ClassInfo> enclosingClasses = new ArrayDeque<ClassInfo>();
            if (includeThis) {
                enclosingClasses.add(this);
            }

            ClassInfo classInfo = enclosingClass;
            while (classInfo != null) {
                enclosingClasses.add(classInfo);
                classInfo = classInfo.enclosingClass;
            }
            return enclosingClasses;
        }

        /**
         * Returns the closest class C out of {@code this} class and its enclosing classes
         * such that C.enclosingClass.hasMember(otherClass) == true.
         */
        ClassInfo getEnclosingClassOf(ClassInfo otherClass) {
            // Takes the closest match from this class outward. Each candidate's enclosingClass is
            // dereferenced without a check, and get() throws NoSuchElementException if no class in
            // the chain has a matching enclosing class, so callers must know such a class exists.
            return getEnclosingClasses(true).stream().filter(classInfo -> classInfo.enclosingClass.hasMember(otherClass)).findFirst().get();
        }

    }

    /**
     * Represents a member method, tracking the mapping between
     * variable name and Drarinex object.
     */
    class MethodInfo {
        fe_function_t drarinexFunc;

        int paramCount;

        Map<String, parameter_t> parameters;
        Deque<BlockScope> blockScopes;
        Map<String, S_label> labels;

        // Types for parameters
        TypeBinding[] paramTypes;
        TypeBinding returnType;

        String selectorName;

        ClassInfo lambdaOwnerClass;
        Map<String, Integer> lambdaInstances;
        boolean hasErrors;

        private class BlockScope {
            block_scope_t drarinexBlockScope;
            Map<String, local_variable_t> localVariables;

            BlockScope(block_scope_t drarinexBlockScope) {
                this.drarinexBlockScope = drarinexBlockScope;
                localVariables = new HashMap<>();
            }

            void addLocalVariable(String name,local_variable_t localVariable) {
                localVariables.put(name, localVariable);
            }

            local_variable_t getLocalVariable(String name) {
                return localVariables.get(name);
            }
        }

        MethodInfo(fe_function_t drarinexFunc, MethodBinding method) {
            this(drarinexFunc, method.parameters,
                 method.returnType, String.valueOf(method.selector), null);
        }

        MethodInfo(fe_function_t drarinexFunc, TypeBinding[] paramTypes, TypeBinding returnType, String selectorName, ClassInfo lambdaOwnerClass) {
            this.drarinexFunc = drarinexFunc;

            this.parameters = new LinkedHashMap<String, parameter_t>();
            this.blockScopes = new ArrayDeque<BlockScope>();
            this.labels = new HashMap<String, S_label>();
            this.paramCount = 0;
            this.hasErrors = false;
            this.paramTypes = paramTypes;
            this.returnType = returnType;
            this.selectorName = selectorName;
            this.lambdaOwnerClass = lambdaOwnerClass;
            this.lambdaInstances = new HashMap<>();
        }

        /* Creates a new scope and pushes it onto the scope stack.  */
        block_scope_t createScope(boolean isForConditionScope, boolean isCatchScope) {
            // The scope currently on top, or null when no scope is open, becomes the parent, so
            // nested calls build a chain of parent scopes.
            block_scope_t scope = block_scope_t.create(drarinexFunc, getCurrentScope(), isForConditionScope, isCatchScope);
            blockScopes.push(new BlockScope(scope));
            return scope;
        }

        block_scope_t getCurrentScope() {
            return blockScopes.isEmpty() ? null : blockScopes.peek().drarinexBlockScope;
        }

        void popScope() {
            blockScopes.pop();
        }

        parameter_t addParameter(EmitSourceRegion loc,
                                 String name,
                                 int declarationFlags,
                                 type_t type,
                                 vector_base_annotation_t annotations) {

            // Parameters are numbered in the order they are added, so "this" must be added first
            // if it is to be position 0.
            parameter_t param = parameter_t.create(loc, declarationFlags, name, type, drarinexFunc, paramCount++, null);

            if (annotations != null) {
                 param.setAnnotations(annotations);
            }

            parameters.put(name, param);

            return param;
        }

        boolean isStatic() {
            return (drarinexFunc.getDeclFlags() & DeclFlags.DF_STATIC) != 0;
        }

        /** Returns the "this" parameter declaration of this method */
        parameter_t getThisParam() {
            return parameters.get("this");
        }

        /**
        * Returns the expression that represents {@code this} for this method or null if within a static
        * method. If a lambda is enclosed inside a non-static context (e.g., a class or instance method)
        * then the "this" expression will be the captured "this" field of the lambda wrapper.
        */
        Expression getThisExpression(EmitSourceRegion loc) {
            Expression thisExpression = null;

            // Inside a lambda whose wrapper captured an outer this, "this" is read from the
            // wrapper's captured field rather than from a parameter. This relies on currentClass
            // being that wrapper.
            if (isLambda() && currentClass.isLambdaWrapperInNonstaticContext()) {
                thisExpression = createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
            } else if (!isStatic()) {
                // This assumes a non-static method registered a "this" parameter; otherwise
                // getThisParam returns null and this line throws.
                thisExpression = E_variable.create(loc, getThisParam().getType(), getThisParam());
            }
            return thisExpression;
        }

        local_variable_t addLocalVariable( EmitSourceRegion loc,
                                      String name,
                                      int declarationFlags,
                                      type_t type,
                                      function_t cleanupFunc,
                                      vector_base_annotation_t annotations) {

            // The variable is created before the empty-scope check below, so a call with no open
            // scope still creates an object before throwing.
            local_variable_t localVariable = local_variable_t.create(loc, TU_LANG.TU_LANG_JAVA_SOURCE, declarationFlags, name, type, getCurrentScope(), 0, cleanupFunc);

            if (annotations != null) {
                localVariable.setAnnotations(annotations);
            }

            if (blockScopes.isEmpty()) {
                throw new IllegalStateException("Empty scope in method " + drarinexFunc.getName());
            }

            blockScopes.peek().addLocalVariable(name, localVariable);

            return localVariable;
        }

        local_or_param_t getVariable(String name) {
            if (parameters.containsKey(name)) {
                return parameters.get(name);
            }

            // The ArrayDeque streams from the top of the stack, so the innermost scope's variable
            // shadows outer ones. Parameters are checked first and shadow locals of the same name.
            Optional<local_variable_t> maybeVar = blockScopes.stream().filter(scope -> scope.getLocalVariable(name) != null)
                    .findFirst().map(scope -> scope.getLocalVariable(name));
            return maybeVar.orElse(null);
        }

        void pushLabel(String name, S_label label) {
            labels.put(name, label);
        }

        S_label getLabel(String name) {
            return labels.get(name);
        }

        void popLabel(String labelName) {
            labels.remove(labelName);
        }

        /**
         * Returns 1 for the first lambda of a given name and counts up for each later one. For
         * example, three lambdas named "run" yield 1, 2 and 3.
         */
        int getLambdaNameDiscriminator(String lambdaName) {
            int instance = 1;
            if (lambdaInstances.containsKey(lambdaName)) {
                instance = lambdaInstances.get(lambdaName) + 1;
            }
            lambdaInstances.put(lambdaName, instance);

            return instance;
        }

        boolean isLambda() {
            return lambdaOwnerClass != null;
        }
    }

    EmitConfiguration config;
    ErrorState errorState;
    boolean handleMissingTypes;
    boolean processedAtLeastOneCU;

    CompilationUnitDeclaration cu;
    char []cuSource;

    TranslationUnit tu;
    List<TranslationUnit> tus;

    TypeGen typeGen;

    InputFile srcFile;
    List<InputFile> srcFiles;

    /** The class currently being translated */
    ClassInfo currentClass;
    /** The method currently being translated */
    MethodInfo currentMethod;

    Map<String, fe_class_type_t> classes;
    Map<String, ClassInfo> classInfos;

    Map<String, fe_function_t> methods;
    Map<String, MethodInfo> methodInfos;

    /**
     * The angle brackets cannot appear in a Java identifier, so these synthetic names never
     * collide with user methods.
     */
    private static final String INSTANCE_FIELD_INIT_METHOD_SELECTOR_NAME = "<instance_field_initializations>";
    private static final String INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX = "." + INSTANCE_FIELD_INIT_METHOD_SELECTOR_NAME + "()void";

    private static final String CLINIT_METHOD_SELECTOR_NAME = "<clinit>";
    private static final String CLINIT_METHOD_NAME_SUFFIX = "." + CLINIT_METHOD_SELECTOR_NAME + "()void";

    private static final String LAMBDA_SYNTHETIC_THIS_FIELD_NAME = "__drarinex_captured_this";
    private static final String INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME = "this$0";
    private static final String ENCLOSING_CLASS_REF_PARAMETER_NAME = "";
    private static final String METHOD_REFERENCE_SYNTHETIC_FIELD_NAME = "__drarinex_receiver";
    private static final String UNKNOWN_CLASS_NAME = "__drarinex_unknown_class";

    public InternalASTEmitter(EmitConfiguration config) {
        this.config = config;
        this.handleMissingTypes = config.handleMissingTypes;

        this.processedAtLeastOneCU = false;

        this.classes = new HashMap<String, fe_class_type_t>();
        this.classInfos = new HashMap<String, ClassInfo>();

        this.methods = new HashMap<String, fe_function_t>();
        this.methodInfos = new HashMap<String, MethodInfo>();
        this.srcFiles = new ArrayList<InputFile>();
        this.tus = new ArrayList<TranslationUnit>();
    }

    private String getSourceText(ASTNode ast) {
        // sourceEnd is inclusive, hence the +1. A node spanning offsets 10 to 14 yields 5
        // characters.
        return new String(cuSource, ast.sourceStart(), ast.sourceEnd() - ast.sourceStart() + 1);
    }

    private Statement createStatementExpression(Expression expr) {
        return S_expr.create(expr.getLoc(), expr);
    }

    /*
     * Create the Drarinex Analysis AST for a simple expression denoting an error.
     */
    private Expression createErrorExpression(EmitSourceRegion loc) {
        // The literal is the line plus the column, only so each error node carries a value tied to
        // its location. Different positions can produce the same sum.
        Expression expr = E_intLit.create(loc, typeGen.get_java_long(),
            loc.getLine() + loc.getColumn());
        ArrayList<Expression> sub_expr = new ArrayList<Expression>();
        sub_expr.add(expr);
        expr = E_other.createc(loc, getUnknownType(), "error", sub_expr);
        return expr;
    }

    /*
     * Create the Drarinex Analysis AST for a simple expression denoting an
     * unimplemented feature.
     */
    private Expression createUnimplementedExpression(EmitSourceRegion loc) {
        Expression expr = E_intLit.create(loc, typeGen.get_java_long(),
                loc.getLine() + loc.getColumn());
        ArrayList<Expression> sub_expr = new ArrayList<Expression>();
        sub_expr.add(expr);
        expr = E_other.createc(loc, getUnknownType(), "unimplemented", sub_expr);
        return expr;
    }

    /*
     * Create the Drarinex Analysis AST for a simple expression denoting an
     * unimplemented feature based on the translated Java code from nested "expression".
     */
    private Expression createUnimplementedExpression(org.eclipse.jdt.internal.compiler.ast.Expression expression) {

        final int LABEL_LEN = 40;
        EmitSourceRegion loc = xlateLocation(expression);
        ArrayList<Expression> sub_exprs = new ArrayList<Expression>();
        String label;

        if (expression instanceof MessageSend) {
            MessageSend messageExpr = (MessageSend) expression;
            // Arguments are still translated, so expressions nested inside an unknown call are
            // kept as sub-expressions.
            if (messageExpr.arguments != null) {
                for (org.eclipse.jdt.internal.compiler.ast.Expression argument : messageExpr.arguments) {
                    sub_exprs.add(xlateExpression(argument));
                }
            }
            label = "unknown_method_call:" + messageExpr.toString();
        } else if (expression instanceof AllocationExpression) {
            AllocationExpression allocExpr = (AllocationExpression) expression;
            if (allocExpr.arguments != null) {
                for (org.eclipse.jdt.internal.compiler.ast.Expression argument : allocExpr.arguments) {
                    sub_exprs.add(xlateExpression(argument));
                }
            }
            label = "unknown_allocation:" + allocExpr.toString();
        } else {
            label = "unknown_expr:" + expression.toString();
        }

        // Labels are cut to 40 characters, so long expressions lose their tail and distinct
        // expressions can share a label.
        if (label.length() > LABEL_LEN) {
            label = label.substring(0, LABEL_LEN);
        }

        return E_other.createc(loc, getUnknownType(), label, sub_exprs);
    }

    /*
     * Create the Drarinex Analysis AST for a simple statement denoting an
     * unimplemented feature.
     */
    private Statement createUnimplementedStatement(EmitSourceRegion loc) {
        Expression expr = createUnimplementedExpression(loc);
        Statement statement = createStatementExpression(expr);
        return statement;
    }

    private Statement createUnimplementedStatement(org.eclipse.jdt.internal.compiler.ast.Statement statement) {
        EmitSourceRegion loc = xlateLocation(statement);
        Statement stmt = createUnimplementedStatement(loc);
        return stmt;
    }

    private Statement warnUnimplementedStatement(org.eclipse.jdt.internal.compiler.ast.Statement statement) {
        EmitSourceRegion loc = xlateLocation(statement);
        System.err.print(srcFile.getFileNameStr() + ":" + loc.getLine() + ":" + loc.getColumn());
        System.err.println(": Unrecognized Statement type " + statement.toString());
        Statement stmt = createUnimplementedStatement(statement);
        return stmt;
    }

    private type_t warnUnimplementedType(TypeBinding typeBinding) {
        System.err.println("Unsupported type " + String.valueOf(typeBinding.readableName()));
        // Unsupported types fall back to int, so translation can continue after the warning.
        return typeGen.get_java_int();
    }

    private MethodInfo getMethodInfo(MethodBinding methodBinding) {
        ClassInfo declaringClass = getClassInfo(methodBinding.declaringClass);
        fe_function_t drarinexMethod = getMethod(methodBinding);

        String name = getMangledMethodName(methodBinding);

        // An entry already in methodInfos is reused and recorded as referenced in the current
        // unit. Lambdas are looked up on the declaring class instead, and only non-lambda methods
        // are cached here.
        MethodInfo methodInfo = methodInfos.get(name);
        if (methodInfo != null) {
            tu.addFunctionReference(methodInfo.drarinexFunc);
            return methodInfo;
        }

        methodInfo = declaringClass.getLambdaMethod(methodBinding);
        if (methodInfo != null) {
            return methodInfo;
        }

        // The method is created or fetched on the lines above before the cache is checked, so
        // those lookups always run.
        methodInfo = new MethodInfo(drarinexMethod, methodBinding);
        methodInfos.put(name, methodInfo);

        return methodInfo;
    }

    private ClassInfo getClassInfo(fe_class_type_t drarinexClass) {
        String name = drarinexClass.get_name();

        ClassInfo classInfo = classInfos.get(name);
        if (classInfo == null) {
                    classInfo = new ClassInfo(drarinexClass);
                    classInfos.put(name, classInfo);
        }

        return classInfo;
    }

    private ClassInfo getClassInfo(ReferenceBinding classBinding) {
        ClassInfo classInfo = getClassInfoWithoutAddingToTU(classBinding);
        // Every lookup through a binding adds the class to the current translation unit, unlike
        // the fe_class_type_t overload.
        tu.addClass(classInfo.drarinexClass);
        return classInfo;
    }

}
