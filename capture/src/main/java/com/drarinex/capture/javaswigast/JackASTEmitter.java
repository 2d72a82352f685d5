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
import com.android.jack.eclipse.jdt.internal.compiler.ast.ASTNode;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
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

public class JackASTEmitter {
  EmitConfiguration config;
  ErrorState errorState;

  boolean handleMissingTypes;
  boolean processedAtLeastOneCU;

  CompilationUnitDeclaration cu;
  char[] cuSource;
  TranslationUnit tu;
  List<TranslationUnit> tus;

  TypeGen typeGen;
  InputFile srcFile;
  List<InputFile> srcFiles;

  ClassInfo currentClass;
  MethodInfo currentMethod;

  Map<String, fe_class_type_t> classes;
  Map<String, ClassInfo> classInfos;
  Map<String, fe_function_t> methods;
  Map<String, MethodInfo> methodInfos;

  private static final String INSTANCE_FIELD_INIT_METHOD_SELECTOR_NAME = "<instance_field_initializations>";
  private static final String INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX = ".<instance_field_initializations>()void";
  private static final String CLINIT_METHOD_SELECTOR_NAME = "<clinit>";
  private static final String CLINIT_METHOD_NAME_SUFFIX = ".<clinit>()void";
  private static final String LAMBDA_SYNTHETIC_THIS_FIELD_NAME = "__drarinex_captured_this";
  private static final String INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME = "this$0";
  private static final String ENCLOSING_CLASS_REF_PARAMETER_NAME = "";
  private static final String METHOD_REFERENCE_SYNTHETIC_FIELD_NAME = "__drarinex_receiver";
  private static final String UNKNOWN_CLASS_NAME = "__drarinex_unknown_class";

  static class ExtendedEmitSourceRegion {
    EmitSourceRegion loc;
    int column;

    @Override
    public String toString() {
      return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
    }
  }

  class ClassInfo {
    fe_class_type_t drarinexClass;
    ClassInfo enclosingClass;
    ClassInfo superClass;
    // Non-static fields by name, in declaration order.
    Map<String, field_t> fields;
    Map<String, fe_global_variable_t> staticFields;
    List<FieldDeclaration> fieldDeclsWithInit;
    List<FieldDeclaration> staticFieldDeclsWithInit;
    // Only created for Java array classes
    List<fe_function_t> arrayFunctions;
    int fieldIndex;
    int fieldOffset;
    Map<String, MethodInfo> lambdaInfos;
    List<SyntheticArgumentBinding> outerLocalVars;
    Set<ClassInfo> memberClasses;
    String sourceName;
    // Whether the compilation unit had a package declaration when this class was created.
    boolean createdWithPackageDcl;

    ClassInfo(fe_class_type_t drarinexClass) {
      this.drarinexClass = drarinexClass;
      enclosingClass = null;
      superClass = null;
      fieldIndex = 0;
      fieldOffset = 0;
      fields = new LinkedHashMap<String, field_t>();
      staticFields = new HashMap<String, fe_global_variable_t>();
      fieldDeclsWithInit = new ArrayList<FieldDeclaration>();
      staticFieldDeclsWithInit = new ArrayList<FieldDeclaration>();
      // arrayFunctions stays null for classes that are not Java arrays, so callers must check
      // is_java_array() before using it.
      if (drarinexClass.is_java_array()) arrayFunctions = new ArrayList<fe_function_t>();
      lambdaInfos = new HashMap<String, MethodInfo>();
      outerLocalVars = new ArrayList<SyntheticArgumentBinding>();
      memberClasses = new HashSet<ClassInfo>();
      // Records whether the compilation unit being emitted when this object is built has a package
      // declaration, so ClassInfo must only be constructed while cu is set.
      createdWithPackageDcl = cu.currentPackage != null;
    }

    void setEnclosingClass(ClassInfo enclosingClass) {
      enclosingClass.memberClasses.add(this);
      this.enclosingClass = enclosingClass;
    }

    void setSuperClass(ClassInfo superClass) {
      this.superClass = superClass;
    }

    /**
     * A class counts as needing an enclosing instance only once
     * addSyntheticThisFieldForNestedClass has run for it.
     */
    boolean needsEnclosingInstance() {
      return getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME) != null;
    }

    void addOuterLocalVar(SyntheticArgumentBinding arg) {
      outerLocalVars.add(arg);
    }

    boolean hasMember(ClassInfo memberClass) {
      // Member classes inherited through the superclass chain also count, so a nested class of a
      // superclass is a member here too.
      return memberClasses.contains(memberClass)
              || ((superClass != null) && (superClass.hasMember(memberClass)));
    }

    boolean isSubclassOf(ClassInfo potentialSuperClass) {
      // Starts at the direct superclass, so a class is never reported as a subclass of itself.
      for (ClassInfo classInfo = this.superClass; classInfo != null; classInfo = classInfo.superClass) {
        if (classInfo == potentialSuperClass) {
          return true;
        }
      }
      return false;
    }

    boolean isLambdaWrapperInNonstaticContext() {
      return getField(LAMBDA_SYNTHETIC_THIS_FIELD_NAME) != null;
    }

    type_t getDrarinexType() {
      return typeGen.make_VM_ref(drarinexClass);
    }

    String getName() {
      return drarinexClass.get_name();
    }

    String getDrarinexTypeName() {
      // Maps nested class names such as "Outer$Inner" to "Outer.Inner". quoteReplacement quotes
      // the pattern string, so "$" is matched as a literal dollar sign and not as an end-of-input
      // anchor.
      return getName().replaceAll(Matcher.quoteReplacement("$"), ".");
    }

    fe_function_t addMethodRef(
            EmitSourceRegion loc, int declarationFlags, int visibility, String mangledName,
            function_type_t funcType, boolean isConstructor, alternative_names_t alternativeNames) {
      fe_function_t func = fe_function_t.create(
              TU_LANG.TU_LANG_JAVA_SOURCE, declarationFlags, mangledName, loc, funcType, visibility,
              isConstructor, false, alternativeNames);
      drarinexClass.addMethod(func);
      tu.addFunctionReference(func);
      methods.put(mangledName, func);
      return func;
    }

    fe_function_t addMethod(
            EmitSourceRegion loc, int declarationFlags, int visibility, String mangledName,
            function_type_t funcType, boolean isConstructor, alternative_names_t alternativeNames) {
      // addMethod is addMethodRef plus registering the function in the translation unit. The
      // reference-only path serves methods that are referenced but not defined in this unit.
      fe_function_t func = addMethodRef(
              loc, declarationFlags, visibility, mangledName, funcType, isConstructor, alternativeNames);
      tu.addFunction(func);
      return func;
    }

    field_t addField(
            EmitSourceRegion loc, int declarationFlags, int visibility, String name, type_t type) {
      // A duplicate name throws here, so adding the synthetic this$0 field twice to one class
      // fails instead of shadowing the first.
      if (getField(name) != null) {
        throw new IllegalStateException("field " + name + " already exists");
      }
      // Field indexes count up from zero in add order and each offset is the running sum of
      // earlier field sizes, e.g. adding fields of sizes 4 then 8 gives offsets 0 and 4, leaving
      // fieldOffset at 12.
      field_t field = drarinexClass.addField(
              loc, declarationFlags, visibility, name, fieldIndex++, type, false,
              field_t.not_a_bit_field, fieldOffset, 0L, false);
      fields.put(name, field);
      fieldOffset += getJavaTypeSize(type);
      return field;
    }

    field_t getField(String name) {
      field_t field = fields.get(name);
      if (field != null) {
        // A successful lookup also records the field and its type in the current translation unit,
        // so repeated lookups keep adding references to tu.
        tu.addFieldReference(field);
        addTypeToTU(field.get_type());
      }
      return field;
    }

    // Add an implicitly-generated handle to the enclosing instance to non-static
    // nested classes.
    void addSyntheticThisFieldForNestedClass() {
      field_t field = addField(
              EmitSourceRegion.getUnknownRegion(),
              DeclFlags.DF_FINAL | DeclFlags.DF_COMPILER_GENERATED, AccessKeyword.AK_INTERNAL,
              INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingClass.getDrarinexType());
      tu.addFieldReference(field);
    }

    List<field_t> getAllNonStaticFields() {
      return new ArrayList<field_t>(fields.values());
    }

    fe_global_variable_t addStaticField(
            EmitSourceRegion loc, int declarationFlags, int visibility, String fieldName, type_t type) {
      // Static fields are keyed by the class name plus ".", plus the field name, e.g. "Foo.count".
      // getStaticField must build the key the same way.
      fieldName = getName() + "." + fieldName;
      fe_global_variable_t staticField = drarinexClass.addStaticField(
              TU_LANG.TU_LANG_JAVA_SOURCE, loc, declarationFlags, visibility, fieldName, type);
      staticFields.put(fieldName, staticField);
      return staticField;
    }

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
      // Lambda methods are keyed by the binding's unique key, so lookup and registration have to
      // use bindings that produce the same key.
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
      // Initializer blocks are stored with the static field declarations, and only these blocks
      // count as static initializers.
      return staticFieldDeclsWithInit.stream()
              .anyMatch(staticFieldDeclaration -> staticFieldDeclaration instanceof Initializer);
    }

    void addFieldDeclWithInit(FieldDeclaration fieldDeclaration) {
      if (fieldDeclaration.isStatic())
        staticFieldDeclsWithInit.add(fieldDeclaration);
      else
        fieldDeclsWithInit.add(fieldDeclaration);
    }

    boolean hasEnclosingClass() {
      return enclosingClass != null;
    }

    boolean isStatic() {
      return (drarinexClass.get_dflags() & DeclFlags.DF_STATIC) != 0;
    }

    Queue<ClassInfo> getEnclosingClasses(boolean includeThis) {
      Queue<ClassInfo> enclosingClasses = new ArrayDeque<ClassInfo>();
      if (includeThis) enclosingClasses.add(this);
      for (ClassInfo classInfo = enclosingClass; classInfo != null; classInfo = classInfo.enclosingClass)
        enclosingClasses.add(classInfo);
      return enclosingClasses;
    }

    ClassInfo getEnclosingClassOf(ClassInfo otherClass) {
      // Walks outward from this class, this class first, and returns the first class whose direct
      // enclosing class, or any superclass of it, declares otherClass as a member. Each candidate
      // must have an enclosing class, and get() throws when none matches.
      return this.getEnclosingClasses(true).stream()
              .filter(classInfo -> classInfo.enclosingClass.hasMember(otherClass))
              .findFirst().get();
    }
  }

  class MethodInfo {
    fe_function_t drarinexFunc;
    int paramCount;
    Map<String, parameter_t> parameters;
    Deque<BlockScope> blockScopes;
    Map<String, S_label> labels;
    boolean hasErrors;
    TypeBinding[] paramTypes;
    TypeBinding returnType;
    String selectorName;
    ClassInfo lambdaOwnerClass;
    Map<String, Integer> lambdaInstances;
    private class BlockScope {
      block_scope_t drarinexBlockScope;
      Map<String, local_variable_t> localVariables;

      BlockScope(block_scope_t drarinexBlockScope) {
        this.drarinexBlockScope = drarinexBlockScope;
        this.localVariables = new HashMap<String, local_variable_t>();
      }

      void addLocalVariable(String name, local_variable_t localVariable) {
        localVariables.put(name, localVariable);
      }

      local_variable_t getLocalVariable(String name) {
        return localVariables.get(name);
      }
    }

    MethodInfo(fe_function_t drarinexFunc, MethodBinding method) {
      this(drarinexFunc, method.parameters, method.returnType,
              String.valueOf(method.selector), null);
    }

    MethodInfo(
            fe_function_t drarinexFunc, TypeBinding[] paramTypes, TypeBinding returnType,
            String selectorName, ClassInfo lambdaOwnerClass) {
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
      this.lambdaInstances = new HashMap<String, Integer>();
    }

    block_scope_t createScope(boolean isForConditionScope, boolean isCatchScope) {
      block_scope_t scope = block_scope_t.create(
              drarinexFunc, getCurrentScope(), isForConditionScope, isCatchScope);
      blockScopes.push(new BlockScope(scope));
      return scope;
    }

    block_scope_t getCurrentScope() {
      return blockScopes.isEmpty() ? null : blockScopes.peek().drarinexBlockScope;
    }

    void popScope() {
      blockScopes.pop();
    }

    parameter_t addParameter(
            EmitSourceRegion loc, String name, int declarationFlags, type_t type,
            vector_base_annotation_t annotations) {
      parameter_t param = parameter_t.create(
              loc, declarationFlags, name, type, drarinexFunc, paramCount++, null);
      if (annotations != null) param.setAnnotations(annotations);
      parameters.put(name, param);
      return param;
    }

    boolean isStatic() {
      return (drarinexFunc.getDeclFlags() & DeclFlags.DF_STATIC) != 0;
    }

    parameter_t getThisParam() {
      return parameters.get("this");
    }

    Expression getThisExpression(EmitSourceRegion loc) {
      Expression thisExpression = null;
      // In a lambda wrapper inside a non-static context, "this" is read from the captured field on
      // currentClass. In a static method with no such field, the result is null.
      if (isLambda() && currentClass.isLambdaWrapperInNonstaticContext()) {
        thisExpression = createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
      } else if (!isStatic()) {
        // Relies on a parameter named "this" having been added for every non-static method,
        // otherwise getThisParam() returns null here.
        thisExpression = E_variable.create(loc, getThisParam().getType(), getThisParam());
      }
      return thisExpression;
    }

    local_variable_t addLocalVariable(
            EmitSourceRegion loc, String name, int declarationFlags, type_t type,
            function_t cleanupFunc, vector_base_annotation_t annotations) {
      // The variable is attached to the current scope before the empty-scope check, so the check
      // only guards registering the name.
      local_variable_t localVariable = local_variable_t.create(
              loc, TU_LANG.TU_LANG_JAVA_SOURCE, declarationFlags, name, type, getCurrentScope(), 0L,
              cleanupFunc);
      if (annotations != null) localVariable.setAnnotations(annotations);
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
      // blockScopes is used as a stack with push, so streaming it visits the innermost scope
      // first, and an inner declaration hides an outer one of the same name. Parameters are
      // checked before any local.
      Optional<local_variable_t> maybeVar = blockScopes.stream()
              .filter(scope -> scope.getLocalVariable(name) != null)
              .findFirst()
              .map(scope -> scope.getLocalVariable(name));
      return maybeVar.orElse(null);
    }

    void pushLabel(String name, S_label label) {
      // Labels are keyed only by name, so an inner label with the same name replaces the outer
      // one, and popping it removes the name entirely instead of restoring the outer label.
      labels.put(name, label);
    }

    S_label getLabel(String name) {
      return labels.get(name);
    }

    void popLabel(String labelName) {
      labels.remove(labelName);
    }

    /**
     * Counts uses per lambda name and starts at 1, e.g. the first call for "lambda$run" returns 1
     * and the second returns 2.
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
      return (lambdaOwnerClass != null);
    }
  }

  public JackASTEmitter(EmitConfiguration config) {
    this.config = config;
    handleMissingTypes = config.handleMissingTypes;
    processedAtLeastOneCU = false;
    classes = new HashMap<String, fe_class_type_t>();
    classInfos = new HashMap<String, ClassInfo>();
    methods = new HashMap<String, fe_function_t>();
    methodInfos = new HashMap<String, MethodInfo>();
    srcFiles = new ArrayList<InputFile>();
    tus = new ArrayList<TranslationUnit>();
  }

  private String getSourceText(ASTNode ast) {
    // sourceEnd is inclusive, so the length is end minus start plus one, e.g. start 10 and end 14
    // gives 5 chars.
    return new String(cuSource, ast.sourceStart(), ast.sourceEnd()-ast.sourceStart()+1);
  }

  private Statement createStatementExpression(Expression expr) {
    return S_expr.create(expr.getLoc(), expr);
  }

  private Expression createErrorExpression(EmitSourceRegion loc) {
    // The integer operand is the line plus the column, e.g. line 12, column 5 gives 17. Different
    // positions can produce the same value.
    Expression expr = E_intLit.create(loc, typeGen.get_java_long(), loc.getLine()+loc.getColumn());
    ArrayList<Expression> sub_expr = new ArrayList<Expression> ();
    sub_expr.add(expr);
    expr = E_other.createc(loc, getUnknownType(), "error", sub_expr);
    return expr;
  }

  private Expression createUnimplementedExpression(EmitSourceRegion loc) {
    Expression expr = E_intLit.create(loc, typeGen.get_java_long(), loc.getLine()+loc.getColumn());
    ArrayList<Expression> sub_expr = new ArrayList<Expression> ();
    sub_expr.add(expr);
    expr = E_other.createc(loc, getUnknownType(), "unimplemented", sub_expr);
    return expr;
  }

  private Expression createUnimplementedExpression(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
    final int LABEL_LEN = 40;
    EmitSourceRegion loc = xlateLocation(expression);
    ArrayList<Expression> sub_exprs = new ArrayList<Expression>();
    String label;
    if (expression instanceof MessageSend) {
      MessageSend messageExpr = (MessageSend) expression;
      // Arguments are still translated, so their side effects appear in the output even when the
      // call or allocation itself cannot be resolved.
      if (messageExpr.arguments != null) {
        for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument : messageExpr.arguments)
          sub_exprs.add(xlateExpression(argument));
      }
      label = "unknown_method_call:" + messageExpr.toString();
    } else if (expression instanceof AllocationExpression) {
      AllocationExpression allocExpr = (AllocationExpression) expression;
      if (allocExpr.arguments != null) {
        for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument : allocExpr.arguments)
          sub_exprs.add(xlateExpression(argument));
      }
      label = "unknown_allocation:" + allocExpr.toString();
    } else {
      label = "unknown_expr:" + expression.toString();
    }
    // Truncate long labels.
    if (label.length() > LABEL_LEN) {
      label = label.substring(0, LABEL_LEN);
    }
    return E_other.createc(loc, getUnknownType(), label, sub_exprs);
  }

  private Statement createUnimplementedStatement(EmitSourceRegion loc) {
    Expression expr = createUnimplementedExpression(loc);
    Statement statement = createStatementExpression(expr);
    return statement;
  }

  private Statement createUnimplementedStatement(com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement) {
    EmitSourceRegion loc = xlateLocation(statement);
    Statement stmt = createUnimplementedStatement(loc);
    return stmt;
  }

  private Statement warnUnimplementedStatement(com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement) {
    EmitSourceRegion loc = xlateLocation(statement);
    System.err.print(srcFile.getFileNameStr()+":"+loc.getLine()+":"+loc.getColumn());
    System.err.println(": Unrecognized Statement type " + statement.toString());
    Statement stmt = createUnimplementedStatement(statement);
    return stmt;
  }

  private type_t warnUnimplementedType(TypeBinding typeBinding) {
    System.err.println("Unsupported type " + String.valueOf(typeBinding.readableName()));
    // Fall back to java int as a placeholder type.
    return typeGen.get_java_int();
  }

  private MethodInfo getMethodInfo(MethodBinding methodBinding) {
    ClassInfo declaringClass = getClassInfo(methodBinding.declaringClass);

    fe_function_t drarinexMethod = getMethod(methodBinding);

    String name = getMangledMethodName(methodBinding);
    MethodInfo methodInfo = methodInfos.get(name);
    // A known method is re-registered as a reference in the current translation unit, because
    // methodInfos outlives any single unit.
    if (methodInfo != null) {
      tu.addFunctionReference(methodInfo.drarinexFunc);
      return methodInfo;
    }

    // We may be looking for the method info of a lambda method
    methodInfo = declaringClass.getLambdaMethod(methodBinding);
    if (methodInfo != null) return methodInfo;

    // A first lookup creates and caches the info under the mangled name, so later calls reuse the
    // same object across units.
    methodInfo = new MethodInfo(drarinexMethod, methodBinding);
    methodInfos.put(name, methodInfo);

    return methodInfo;
  }

  private ClassInfo getClassInfo(fe_class_type_t drarinexClass) {
    String name = drarinexClass.get_name();
    ClassInfo classInfo = classInfos.get(name);
    // ClassInfo objects are created lazily and shared by class name across all translation units.
    if (classInfo == null) {
      classInfo = new ClassInfo(drarinexClass);
      classInfos.put(name, classInfo);
    }
    return classInfo;
  }

  private ClassInfo getClassInfo(ReferenceBinding classBinding) {
    ClassInfo classInfo = getClassInfoWithoutAddingToTU(classBinding);
    // Each lookup adds the class to the current translation unit, so tu must be set before this is
    // called.
    tu.addClass(classInfo.drarinexClass);
    return classInfo;
  }

}
