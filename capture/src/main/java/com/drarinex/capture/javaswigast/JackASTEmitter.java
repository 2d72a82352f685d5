/*
 * Converts each resolved JDT compilation unit into a translation unit of the target AST, with
 * classes, fields, parents, functions and bodies, cross-references and annotations. emit calls
 * emit_setup, which sets cu, the source file and tu and then calls xlateCompilationUnit. That
 * method walks every type through xlateTypeDeclaration, whose fields, synthesized initializer
 * methods and method bodies pass through the xlateStatement and xlateExpression dispatchers and
 * their helpers. The classes, classInfos, methods and methodInfos maps persist across units, so
 * each symbol is created once and later units only reference it. currentClass and currentMethod
 * are saved and restored around nested types, lambdas and synthesized methods.
 */
package com.drarinex.capture.javaswigast;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.AnnotationPair;
import FrontierAPISwig.AnnotationPairArenaVec;
import FrontierAPISwig.BaseClassInit;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.BoxData;
import FrontierAPISwig.BoxKind;
import FrontierAPISwig.CN_expr;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.ClassKey;
import FrontierAPISwig.CondExprKind;
import FrontierAPISwig.Condition;
import FrontierAPISwig.CtorInit;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.Declaration;
import FrontierAPISwig.E_arraylength;
import FrontierAPISwig.E_assign;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_box;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_classLit;
import FrontierAPISwig.E_cond;
import FrontierAPISwig.E_deref;
import FrontierAPISwig.E_effect;
import FrontierAPISwig.E_fieldAcc;
import FrontierAPISwig.E_floatLit;
import FrontierAPISwig.E_funCall;
import FrontierAPISwig.E_instanceof;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.E_new;
import FrontierAPISwig.E_other;
import FrontierAPISwig.E_stringLit;
import FrontierAPISwig.E_subscript;
import FrontierAPISwig.E_throw;
import FrontierAPISwig.E_unary;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EffectOp;
import FrontierAPISwig.EmitFileKind;
import FrontierAPISwig.EmitFileOrigin;
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.FD_array;
import FrontierAPISwig.FD_iterable;
import FrontierAPISwig.ForeachData;
import FrontierAPISwig.Handler;
import FrontierAPISwig.IN_aggregate;
import FrontierAPISwig.IN_annotation;
import FrontierAPISwig.IN_arrayDims;
import FrontierAPISwig.IN_ctor;
import FrontierAPISwig.IN_expr;
import FrontierAPISwig.IN_zero;
import FrontierAPISwig.ImportRef;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.JavaNewInfo;
import FrontierAPISwig.JvmBoxData;
import FrontierAPISwig.LabelScope;
import FrontierAPISwig.MemberInit;
import FrontierAPISwig.MemberInitSyntacticForm;
import FrontierAPISwig.NewInfo;
import FrontierAPISwig.PeerCtorInit;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.S_assert;
import FrontierAPISwig.S_break;
import FrontierAPISwig.S_case;
import FrontierAPISwig.S_compound;
import FrontierAPISwig.S_continue;
import FrontierAPISwig.S_decl;
import FrontierAPISwig.S_default;
import FrontierAPISwig.S_doWhile;
import FrontierAPISwig.S_enhancedFor;
import FrontierAPISwig.S_expr;
import FrontierAPISwig.S_for;
import FrontierAPISwig.S_if;
import FrontierAPISwig.S_label;
import FrontierAPISwig.S_labeledBreak;
import FrontierAPISwig.S_labeledContinue;
import FrontierAPISwig.S_return;
import FrontierAPISwig.S_skip;
import FrontierAPISwig.S_switch;
import FrontierAPISwig.S_synchronized;
import FrontierAPISwig.S_try;
import FrontierAPISwig.S_while;
import FrontierAPISwig.SkipType;
import FrontierAPISwig.Statement;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.UnaryOp;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.alternative_names_t;
import FrontierAPISwig.ast;
import FrontierAPISwig.block_scope_t;
import FrontierAPISwig.class_type_t;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.local_variable_t;
import FrontierAPISwig.parameter_t;
import FrontierAPISwig.pointer_type_t;
import FrontierAPISwig.scalar_type_t;
import FrontierAPISwig.symbol_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.unknown_type_t;
import FrontierAPISwig.variable_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_base_annotation_t;
import FrontierAPISwig.vector_type_t;
import com.android.jack.eclipse.jdt.core.compiler.CategorizedProblem;
import com.android.jack.eclipse.jdt.core.compiler.CharOperation;
import com.android.jack.eclipse.jdt.core.compiler.IProblem;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ASTNode;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Annotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AnnotationMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Argument;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AssertStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Assignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Block;
import com.android.jack.eclipse.jdt.internal.compiler.ast.BreakStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CaseStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CastExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CharLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ContinueStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.DoStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.DoubleLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FloatLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ForeachStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IfStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ImportReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IntLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LabeledStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Literal;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LongLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MemberValuePair;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NullLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NumberLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.OperatorIds;
import com.android.jack.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.StringLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.SynchronizedStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThisReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ThrowStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TryStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeParameter;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.WhileStatement;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Wildcard;
import com.android.jack.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import com.android.jack.eclipse.jdt.internal.compiler.impl.BooleanConstant;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.AnnotationBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.BaseTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ElementValuePair;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.IntersectionTypeBinding18;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LookupEnvironment;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MostSpecificExceptionMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.NullTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ParameterizedMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ParameterizedTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.PolyTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.PolymorphicMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReasons;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeIds;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.VariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.VoidTypeBinding;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One instance translates many units in turn. Its public entry points are emit, emit_finish and
 * the static problemIsRealError. Every private helper assumes emit_setup has already set cu,
 * cuSource, tu, srcFile and typeGen for the unit being translated.
 */
@SuppressWarnings("restriction") // Using Eclipse's internal classes directly...
public class JackASTEmitter {
  /**
   * Supplies handleMissingTypes (copied into its own field at construction), webappMode for
   * location mapping, and the emit directory and invocation id passed on by emit.
   */
  EmitConfiguration config;
  /**
   * Assigned on every emit call. Failures in method bodies, lambdas, initializers and annotations
   * are reported here as recoverable and translation goes on. Its flags are copied onto the unit
   * when emit_to_dir ends.
   */
  ErrorState errorState;

  // When set, try to handle partially-resolved types. May produce an AST
  // with NULLs as children where valid but unknowable information would
  // be required.
  boolean handleMissingTypes;
  boolean processedAtLeastOneCU;

  /**
   * Unit being translated. Its scope provides the well-known bindings (Object, String, Class,
   * Cloneable, Serializable) and array type creation. Its compilation result provides the line
   * separator table behind every location.
   */
  CompilationUnitDeclaration cu;
  /**
   * Source characters of cu. The offsets from sourceStart and sourceEnd index this array directly,
   * which getSourceText relies on when searching for a token inside a node's range.
   */
  char[] cuSource;
  // Translation unit being dumped:
  TranslationUnit tu;
  /**
   * Every unit created so far; emit_finish attaches all source files to each of them.
   */
  List<TranslationUnit> tus;

  /**
   * Taken from the per-invocation info in each emit_setup; makes the primitive, void and reference
   * types used everywhere.
   */
  TypeGen typeGen;
  /*
   * Generated files will refer to this source file.
   */
  InputFile srcFile;
  /**
   * Every source file seen, in emit order; see emit_finish.
   */
  List<InputFile> srcFiles;

  // Current class being translated.
  ClassInfo currentClass;
  /**
   * Context of the body being emitted, or null while only declarations are processed.
   * createSingleNameFieldReference throws without it, and xlateSingleNameVariableBinding reads
   * null as a reference from outside any body.
   */
  MethodInfo currentMethod;

  // This maps qualified class names to frontend type objects.
  // map of qualified types to created Drarinex classes
  Map<String, fe_class_type_t> classes;
  // the classInfo data is stored in a separate map from the classes, allowing
  // us to complete it without being sure that the fe_class_type_t gets added to
  // the TU (i.e. not being sure that it is referenced).
  // Additional info on the translated classes, by name
  Map<String, ClassInfo> classInfos;
  /**
   * Functions keyed by mangled name of the form Class.selector(paramTypes)returnType, for example
   * p.A.m(int, java.lang.String)void; filled by ClassInfo.addMethodRef.
   */
  Map<String, fe_function_t> methods;
  /**
   * Per-function translation state under the same mangled names; lambda functions and the
   * synthesized initializer methods are stored under their function names.
   */
  Map<String, MethodInfo> methodInfos;

  /**
   * Selector of the synthesized method that runs instance field initializers and instance
   * initializer blocks; constructors chaining to super call it first.
   */
  private static final String INSTANCE_FIELD_INIT_METHOD_SELECTOR_NAME = "<instance_field_initializations>";
  /**
   * Class name plus this suffix is the mangled name the method is created under, so getMethod can
   * find it again by name.
   */
  private static final String INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX = ".<instance_field_initializations>()void";
  /**
   * Selector recorded for the static initializer context; missing-type checks compare against it
   * to recognize static initialization.
   */
  private static final String CLINIT_METHOD_SELECTOR_NAME = "<clinit>";
  /**
   * Class name plus this suffix names the static initializer; looking it up by this name is what
   * keeps it from being created twice for a class.
   */
  private static final String CLINIT_METHOD_NAME_SUFFIX = ".<clinit>()void";
  /**
   * Field of a lambda wrapper class holding the instance of the class whose non-static method
   * created the lambda.
   */
  private static final String LAMBDA_SYNTHETIC_THIS_FIELD_NAME = "__drarinex_captured_this";
  /**
   * Field of a nested class holding its enclosing instance. needsEnclosingInstance tests for it,
   * and chains of it are walked to reach outer fields and outer this.
   */
  private static final String INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME = "this$0";
  /**
   * Name of the enclosing-instance parameter of anonymous class constructors; the same constant is
   * used when the parameter is added and when initializeCtorInits looks it up.
   */
  private static final String ENCLOSING_CLASS_REF_PARAMETER_NAME = "";
  /**
   * Field name for a bound method reference's receiver when the left side is not a simple name; a
   * simple name keeps the variable's own name.
   */
  private static final String METHOD_REFERENCE_SYNTHETIC_FIELD_NAME = "__drarinex_receiver";
  /**
   * Name of the placeholder class binding used when a receiver or type is unresolved.
   */
  private static final String UNKNOWN_CLASS_NAME = "__drarinex_unknown_class";

  /**
   * Extended EmitSourceRegion which includes column
   * information. This is used for some special workarounds.
   */
  static class ExtendedEmitSourceRegion {
    /**
     * Region of the node, or the unknown region when it has no position.
     */
    EmitSourceRegion loc;
    /**
     * Start column, stored only for columns of 255 or more outside webapp mode and zero otherwise;
     * passed next to loc in every xref call.
     */
    int column;

    /**
     * Returns a string description for this extended source
     * location. Used for debugging.
     */
    @Override
    public String toString() {
      // Prints line:column, for example 12:300, or a marker when loc was never set.
      return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
    }
  }

  /**
   * Bookkeeping for one class kept outside the emitted class: fields, synthetic captures, nesting
   * and inheritance links. One exists per qualified name in classInfos, so a class can be
   * completed even when no unit ever adds it.
   */
  class ClassInfo {
    /**
     * The emitted class this info describes; its name is the key in classInfos.
     */
    fe_class_type_t drarinexClass;
    /**
     * Lexically enclosing class, set once by getClassInfoWithoutAddingToTU, or by
     * generateLambdaClassDecl for lambda wrappers.
     */
    ClassInfo enclosingClass;
    /**
     * Direct superclass only. Interfaces are not tracked, so isSubclassOf and hasMember follow the
     * class chain alone.
     */
    ClassInfo superClass;
    // Non-static fields by name, in declaration order.
    Map<String, field_t> fields;
    /**
     * Static fields keyed by class-qualified name such as p.A.count, the form both addStaticField
     * and getStaticField build.
     */
    Map<String, fe_global_variable_t> staticFields;
    /**
     * Instance field declarations with initializers, plus instance initializer blocks, in source
     * order; they become the body of the instance initialization method.
     */
    List<FieldDeclaration> fieldDeclsWithInit;
    /**
     * Static counterparts in source order, consumed by xlateClinitMethodDefinition so field
     * assignments and static blocks run interleaved as written.
     */
    List<FieldDeclaration> staticFieldDeclsWithInit;
    // Only created for Java array classes
    List<fe_function_t> arrayFunctions;
    /**
     * Index handed to the next added field, counting from zero.
     */
    int fieldIndex;
    /**
     * Running byte offset. Each field is placed at the current value, then the value grows by the
     * field type's size, so fields of sizes 4 and 8 land at 0 and 4 and leave 12.
     * xlateCompilationUnit stores the final value as the class size.
     */
    int fieldOffset;
    /**
     * Info of each lambda written in this class, keyed by the lambda binding's unique key.
     */
    Map<String, MethodInfo> lambdaInfos;
    /**
     * Captured outer locals in the order their fields were added; allocations and lambda
     * constructions pass values in this same order.
     */
    List<SyntheticArgumentBinding> outerLocalVars;
    /**
     * Classes that named this one as their enclosing class through setEnclosingClass.
     */
    Set<ClassInfo> memberClasses;
    /**
     * Simple source name from the binding, refreshed on every lookup; lambda class names use it
     * for constructors.
     */
    String sourceName;
    // Whether the compilation unit had a package declaration when this class was created.
    boolean createdWithPackageDcl;

    /**
     * Reads cu, so it must be constructed while a unit is set. arrayFunctions exists only for
     * array classes.
     */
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
      if (drarinexClass.is_java_array()) arrayFunctions = new ArrayList<fe_function_t>();
      lambdaInfos = new HashMap<String, MethodInfo>();
      outerLocalVars = new ArrayList<SyntheticArgumentBinding>();
      memberClasses = new HashSet<ClassInfo>();
      // Lets xlateTypeDeclaration skip a later package-less duplicate of this class.
      createdWithPackageDcl = cu.currentPackage != null;
    }

    /**
     * Links both directions; callers guard with a null check so it runs once per class.
     */
    void setEnclosingClass(ClassInfo enclosingClass) {
      enclosingClass.memberClasses.add(this);
      this.enclosingClass = enclosingClass;
    }

    void setSuperClass(ClassInfo superClass) {
      this.superClass = superClass;
    }

    /**
     * Tests for this$0. Because getField is used, the field and its type are also marked as
     * referenced in the current unit.
     */
    boolean needsEnclosingInstance() {
      return getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME) != null;
    }

    void addOuterLocalVar(SyntheticArgumentBinding arg) {
      outerLocalVars.add(arg);
    }

    /**
     * Member classes count when declared here or in any superclass, since an inherited member
     * class can also be created with this as its enclosing instance.
     */
    boolean hasMember(ClassInfo memberClass) {
      return memberClasses.contains(memberClass)
              || ((superClass != null) && (superClass.hasMember(memberClass)));
    }

    /**
     * Strict: the walk starts at the superclass, so a class is not its own subclass, and
     * interfaces are not followed.
     */
    boolean isSubclassOf(ClassInfo potentialSuperClass) {
      for (ClassInfo classInfo = this.superClass; classInfo != null; classInfo = classInfo.superClass) {
        if (classInfo == potentialSuperClass) {
          return true;
        }
      }
      return false;
    }

    /**
     * True for lambda wrappers made from a non-static method, the only ones that get the captured
     * this field.
     */
    boolean isLambdaWrapperInNonstaticContext() {
      return getField(LAMBDA_SYNTHETIC_THIS_FIELD_NAME) != null;
    }

    /**
     * Reference type pointing to this class, the type of values and of this parameters.
     */
    type_t getDrarinexType() {
      return typeGen.make_VM_ref(drarinexClass);
    }

    String getName() {
      return drarinexClass.get_name();
    }

    String getDrarinexTypeName() {
      // Maps nested class names such as "Outer$Inner" to "Outer.Inner".
      return getName().replace('$', '.');
    }

    /**
     * Declares a function on the class, adds it to the unit as a referenced function and records
     * it in methods by mangled name; it does not make the unit own the function.
     */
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

    /**
     * Same as addMethodRef, and the function is also added to the unit as one whose body this unit
     * emits.
     */
    fe_function_t addMethod(
            EmitSourceRegion loc, int declarationFlags, int visibility, String mangledName,
            function_type_t funcType, boolean isConstructor, alternative_names_t alternativeNames) {
      fe_function_t func = addMethodRef(
              loc, declarationFlags, visibility, mangledName, funcType, isConstructor, alternativeNames);
      tu.addFunction(func);
      return func;
    }

    /**
     * Names are unique per class and a second add throws. The field receives the next index and
     * the current offset, after which the offset grows by the type's size.
     */
    field_t addField(
            EmitSourceRegion loc, int declarationFlags, int visibility, String name, type_t type) {
      if (getField(name) != null) {
        throw new IllegalStateException("field " + name + " already exists");
      }
      field_t field = drarinexClass.addField(
              loc, declarationFlags, visibility, name, fieldIndex++, type, false,
              field_t.not_a_bit_field, fieldOffset, 0L, false);
      fields.put(name, field);
      fieldOffset += getJavaTypeSize(type);
      return field;
    }

    /**
     * Lookup with side effects: a found field and its type are registered in the current unit.
     * Returns null when absent.
     */
    field_t getField(String name) {
      field_t field = fields.get(name);
      if (field != null) {
        tu.addFieldReference(field);
        addTypeToTU(field.get_type());
      }
      return field;
    }

    // Add an implicitly-generated handle to the enclosing instance to non-static
    // nested classes.
    void addSyntheticThisFieldForNestedClass() {
      // The field's type refers to the enclosing class, so enclosingClass must already be set.
      // addField throws if the field exists, which callers avoid by checking getField first.
      field_t field = addField(
              EmitSourceRegion.getUnknownRegion(),
              DeclFlags.DF_FINAL | DeclFlags.DF_COMPILER_GENERATED, AccessKeyword.AK_INTERNAL,
              INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingClass.getDrarinexType());
      // Referenced at once because the field is synthesized rather than declared in source.
      tu.addFieldReference(field);
    }

    /**
     * Copy in declaration order, so callers may iterate while fields are added.
     */
    List<field_t> getAllNonStaticFields() {
      return new ArrayList<field_t>(fields.values());
    }

    fe_global_variable_t addStaticField(
            EmitSourceRegion loc, int declarationFlags, int visibility, String fieldName, type_t type) {
      // e.g. field x of p.A is stored and keyed as p.A.x.
      fieldName = getName() + "." + fieldName;
      fe_global_variable_t staticField = drarinexClass.addStaticField(
              TU_LANG.TU_LANG_JAVA_SOURCE, loc, declarationFlags, visibility, fieldName, type);
      staticFields.put(fieldName, staticField);
      return staticField;
    }

    /**
     * Takes the bare name and qualifies it like addStaticField. A found field and its type are
     * registered in the current unit.
     */
    fe_global_variable_t getStaticField(String fieldName) {
      fieldName = getName() + "." + fieldName;
      fe_global_variable_t staticField = staticFields.get(fieldName);
      if (staticField != null) {
        tu.addGlobalReference(staticField);
        addTypeToTU(staticField.get_type());
      }
      return staticField;
    }

    /**
     * Lambda infos are keyed by the binding's unique key, not by mangled name.
     */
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

    /**
     * Counts only initializer blocks, not field initializers; xlateMethodDeclaration combines it
     * with hasStaticFields.
     */
    boolean hasStaticInitializers() {
      return staticFieldDeclsWithInit.stream()
              .anyMatch(staticFieldDeclaration -> staticFieldDeclaration instanceof Initializer);
    }

    /**
     * Routed by the declaration's static modifier; both lists keep source order.
     */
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

    /**
     * Innermost first: for C in B in A, the queue is C, B, A with includeThis and B, A without.
     */
    Queue<ClassInfo> getEnclosingClasses(boolean includeThis) {
      Queue<ClassInfo> enclosingClasses = new ArrayDeque<ClassInfo>();
      if (includeThis) enclosingClasses.add(this);
      for (ClassInfo classInfo = enclosingClass; classInfo != null; classInfo = classInfo.enclosingClass)
        enclosingClasses.add(classInfo);
      return enclosingClasses;
    }

    /**
     * Finds the nearest class, starting with this one, whose enclosing class has otherClass as a
     * member. That class's this$0 is the enclosing instance for otherClass. get() throws when none
     * is found.
     */
    ClassInfo getEnclosingClassOf(ClassInfo otherClass) {
      return this.getEnclosingClasses(true).stream()
              .filter(classInfo -> classInfo.enclosingClass.hasMember(otherClass))
              .findFirst().get();
    }
  }

  /**
   * Translation state of one emitted function: parameters in order, a stack of block scopes
   * holding locals, active labels and lambda data. A new one exists per method, lambda function
   * and synthesized initializer.
   */
  class MethodInfo {
    fe_function_t drarinexFunc;
    /**
     * Next parameter index; parameters must be added in the order of the function type's parameter
     * list.
     */
    int paramCount;
    /**
     * Insertion-ordered; this comes first in non-static functions.
     */
    Map<String, parameter_t> parameters;
    /**
     * Open scopes as a stack whose head is the innermost one.
     */
    Deque<BlockScope> blockScopes;
    /**
     * Labels enclosing the statement being translated, by name.
     */
    Map<String, S_label> labels;
    /**
     * Taken from the declaration; missing-type paths use it to refuse calls to private members of
     * other classes.
     */
    boolean hasErrors;
    /**
     * Declared parameter types, used to build lambda class names.
     */
    TypeBinding[] paramTypes;
    /**
     * Declared return type; return statements and expression lambdas cast their value to it.
     */
    TypeBinding returnType;
    /**
     * Source selector such as run, <init> or <clinit>.
     */
    String selectorName;
    /**
     * Non-null only for lambda functions: the class whose instance the lambda captures. isLambda
     * tests it.
     */
    ClassInfo lambdaOwnerClass;
    /**
     * Per functional interface name, how many lambda classes this method has created.
     */
    Map<String, Integer> lambdaInstances;
    /**
     * Pairs a target block scope with the locals declared in it.
     */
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

    /**
     * For ordinary methods: types and selector come from the binding, and isLambda is false.
     */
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

    /**
     * Creates a scope nested in the current one, with a null parent at the function's top level,
     * and pushes it. Every caller pops it in a finally block so the stack stays balanced when
     * translation throws.
     */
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

    /**
     * The index is assigned by call order. So this, then synthetic parameters, then declared ones
     * must be added in the same order in which xlateFunctionType lists the parameter types.
     */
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

    /**
     * Null in static functions, which get no this parameter.
     */
    parameter_t getThisParam() {
      return parameters.get("this");
    }

    /**
     * In a lambda wrapper made from a non-static method, this is the captured outer instance read
     * from the wrapper's field. Otherwise it is the this parameter, or null in a static context.
     */
    Expression getThisExpression(EmitSourceRegion loc) {
      Expression thisExpression = null;
      if (isLambda() && currentClass.isLambdaWrapperInNonstaticContext()) {
        thisExpression = createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
      } else if (!isStatic()) {
        thisExpression = E_variable.create(loc, getThisParam().getType(), getThisParam());
      }
      return thisExpression;
    }

    /**
     * Declares the variable in the innermost scope; with no scope open it throws instead of
     * registering the variable.
     */
    local_variable_t addLocalVariable(
            EmitSourceRegion loc, String name, int declarationFlags, type_t type,
            function_t cleanupFunc, vector_base_annotation_t annotations) {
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

    /**
     * Parameters win over locals. Locals are searched from the innermost scope outwards, so the
     * first match is the nearest declaration.
     */
    local_or_param_t getVariable(String name) {
      if (parameters.containsKey(name)) {
        return parameters.get(name);
      }
      Optional<local_variable_t> maybeVar = blockScopes.stream()
              .filter(scope -> scope.getLocalVariable(name) != null)
              .findFirst()
              .map(scope -> scope.getLocalVariable(name));
      return maybeVar.orElse(null);
    }

    /**
     * Keyed by name only; popLabel removes the name entirely.
     */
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
     * Counts from 1 per name: the first Runnable lambda in a method gets 1, the second 2.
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

  /**
   * The maps start empty and are never cleared, so symbols accumulate over all later emit calls.
   */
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
    // Positions are inclusive: sourceStart 10 and sourceEnd 14 give the five characters at offsets
    // 10 to 14.
    return new String(cuSource, ast.sourceStart(), ast.sourceEnd()-ast.sourceStart()+1);
  }

  private Statement createStatementExpression(Expression expr) {
    return S_expr.create(expr.getLoc(), expr);
  }

  private Expression createErrorExpression(EmitSourceRegion loc) {
    Expression expr = E_intLit.create(loc, typeGen.get_java_long(), loc.getLine()+loc.getColumn());
    ArrayList<Expression> sub_expr = new ArrayList<Expression> ();
    sub_expr.add(expr);
    return E_other.createc(loc, getUnknownType(), "error", sub_expr);
  }

  /**
   * Same shape as createErrorExpression, but labelled unimplemented.
   */
  private Expression createUnimplementedExpression(EmitSourceRegion loc) {
    Expression expr = E_intLit.create(loc, typeGen.get_java_long(), loc.getLine()+loc.getColumn());
    ArrayList<Expression> sub_expr = new ArrayList<Expression> ();
    sub_expr.add(expr);
    return E_other.createc(loc, getUnknownType(), "unimplemented", sub_expr);
  }

  /**
   * Placeholder for an expression that cannot be translated. Call and allocation arguments are
   * still translated so the uses inside them are recorded. The label is a kind prefix plus the
   * node's source form.
   */
  private Expression createUnimplementedExpression(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
    final int LABEL_LEN = 40;
    EmitSourceRegion loc = xlateLocation(expression);
    ArrayList<Expression> sub_exprs = new ArrayList<Expression>();
    String label;
    if (expression instanceof MessageSend) {
      MessageSend messageExpr = (MessageSend) expression;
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
      // e.g. a 55-character label keeps only its first 40 characters.
      label = label.substring(0, LABEL_LEN);
    }
    return E_other.createc(loc, getUnknownType(), label, sub_exprs);
  }

  /**
   * Expression statement around an unimplemented placeholder at loc.
   */
  private Statement createUnimplementedStatement(EmitSourceRegion loc) {
    Expression expr = createUnimplementedExpression(loc);
    return createStatementExpression(expr);
  }

  private Statement createUnimplementedStatement(com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement) {
    EmitSourceRegion loc = xlateLocation(statement);
    return createUnimplementedStatement(loc);
  }

  private Statement warnUnimplementedStatement(com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement) {
    EmitSourceRegion loc = xlateLocation(statement);
    // Prints file:line:column and the statement text to standard error, then emits a placeholder.
    System.err.print(srcFile.getFileNameStr()+":"+loc.getLine()+":"+loc.getColumn());
    System.err.println(": Unrecognized Statement type " + statement.toString());
    return createUnimplementedStatement(statement);
  }

  private type_t warnUnimplementedType(TypeBinding typeBinding) {
    // The type's readable name goes to standard error, and int is returned so translation can go
    // on.
    System.err.println("Unsupported type " + String.valueOf(typeBinding.readableName()));
    // Fall back to java int as a placeholder type.
    return typeGen.get_java_int();
  }

  /**
   * Makes sure the function exists first, since getMethod creates it. Returns the cached info for
   * its mangled name, else a lambda info registered on the declaring class, else a new cached
   * info.
   */
  private MethodInfo getMethodInfo(MethodBinding methodBinding) {
    // Also adds the declaring class to the current unit.
    ClassInfo declaringClass = getClassInfo(methodBinding.declaringClass);

    fe_function_t drarinexMethod = getMethod(methodBinding);

    String name = getMangledMethodName(methodBinding);
    MethodInfo methodInfo = methodInfos.get(name);
    if (methodInfo != null) {
      // A cached info may come from an earlier unit, so the function is referenced from this one.
      tu.addFunctionReference(methodInfo.drarinexFunc);
      return methodInfo;
    }

    // We may be looking for the method info of a lambda method
    methodInfo = declaringClass.getLambdaMethod(methodBinding);
    if (methodInfo != null) return methodInfo;

    methodInfo = new MethodInfo(drarinexMethod, methodBinding);
    methodInfos.put(name, methodInfo);

    return methodInfo;
  }

  /**
   * Get or create by class name without touching the unit; array classes get their function list
   * when created.
   */
  private ClassInfo getClassInfo(fe_class_type_t drarinexClass) {
    String name = drarinexClass.get_name();
    ClassInfo classInfo = classInfos.get(name);
    if (classInfo == null) {
      classInfo = new ClassInfo(drarinexClass);
      classInfos.put(name, classInfo);
    }
    return classInfo;
  }

  /**
   * Variant that also adds the class to the current unit.
   */
  private ClassInfo getClassInfo(ReferenceBinding classBinding) {
    ClassInfo classInfo = getClassInfoWithoutAddingToTU(classBinding);
    tu.addClass(classInfo.drarinexClass);
    return classInfo;
  }


   // Note that getClassInfo() is the variant that also adds the class to the TU.
   private ClassInfo getClassInfoWithoutAddingToTU(ReferenceBinding classBinding) {
      // First get the actual fe_class_type_t via getClassWithoutAddingToTU(), before
      // actually using it.
      fe_class_type_t drarinexClass = getClassWithoutAddingToTU(classBinding);
      // One info per name, shared across units.
      String name = drarinexClass.get_name();
      ClassInfo classInfo = classInfos.get(name);
      if (classInfo == null) {
         classInfo = new ClassInfo(drarinexClass);
         classInfos.put(name, classInfo);
      }
      // With the source name we get the correct name for anonymous,
      // inner classes.
      classInfo.sourceName = String.valueOf(classBinding.sourceName());

      // The superclass info is linked once, recursively and without adding it to the unit; the
      // chain ends at a class whose superclass is null.
      if (classBinding.superclass() != null && classInfo.superClass == null) {
         classInfo.setSuperClass(getClassInfoWithoutAddingToTU(classBinding.superclass()));
      }
      // Runs once per info, since enclosingClass is set first and later lookups fail this null
      // check. That keeps the synthetic fields below from being added twice.
      if (classBinding.enclosingType() != null && classInfo.enclosingClass == null) {
         classInfo.setEnclosingClass(getClassInfo((classBinding.enclosingType())));
         // Proper fields for synthetic this of enclosing class:
         boolean addedSyntheticThis = false;
         // A non-empty list means instances carry their outer this.
         if (!isEmptyArray(classBinding.syntheticEnclosingInstanceTypes())) {
            classInfo.addSyntheticThisFieldForNestedClass();
            addedSyntheticThis = true;
         }
         // Captured outer local variables become "val$" fields of the nested class.
         if (!isEmptyArray(classBinding.syntheticOuterLocalVariables())) {
            // The synthetic outer local variables are walked in reverse order:
            List<SyntheticArgumentBinding> outerLocalVars =
                  Arrays.asList(classBinding.syntheticOuterLocalVariables());
            // Starts past the end so previous() yields the last element first.
            ListIterator<SyntheticArgumentBinding> sArgIter =
                  outerLocalVars.listIterator(outerLocalVars.size());
            while (sArgIter.hasPrevious()) {
               SyntheticArgumentBinding arg = sArgIter.previous();
               LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
               // A name starting this$ stands for an enclosing instance, not a local, and maps to
               // the single this$0 field instead of a val$ field.
               if (String.valueOf(variableBinding.name).startsWith("this$")) {
                  if (!addedSyntheticThis) {
                     // An enclosing instance captured as outer local: give it the synthetic this field.
                     classInfo.addSyntheticThisFieldForNestedClass();
                     addedSyntheticThis = true;
                  }
                  continue;
               }
               // Captured copies in anonymous classes are final; other local classes give them no
               // flags.
               int declFlags = DeclFlags.DF_NONE;
               if (classBinding.isAnonymousType()) {
                  declFlags |= DeclFlags.DF_FINAL;
               }
               // e.g. captured local count becomes field val$count, the name
               // xlateSingleNameVariableBinding builds for captured locals outside lambdas.
               String varName = "val$" + String.valueOf(variableBinding.name);
               classInfo.addField(EmitSourceRegion.getUnknownRegion(), declFlags,
                     AccessKeyword.AK_INTERNAL, varName, xlateType(arg.actualOuterLocalVariable.type));
               // Kept in field order so constructor argument lists line up with the fields.
               classInfo.addOuterLocalVar(arg);
            }
         }
      }
      return classInfo;
   }

   /**
    * Creates or finds the class for an array type, named like java.lang.String[][]. The element
    * type is translated first, which creates inner array classes, so String[] exists before
    * String[][].
    */
   private fe_class_type_t getArray(ArrayBinding arrayBinding) {
      String name = getQualifiedArrayClassName(arrayBinding);
      type_t arrayElementType = xlateType(arrayBinding.elementsType());
      fe_class_type_t arrayClass = classes.get(name);
      // already translated? Then only make sure it is in the TU.
      if (arrayClass != null) {
         // Already known, perhaps from an earlier unit: only make it and its element classes part
         // of this unit.
         addArrayToTU(arrayClass);
         return arrayClass;
      }
      int declarationFlags = DeclFlags.DF_NONE;
      declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
      declarationFlags |= DeclFlags.DF_FINAL;
      // Arrays are public, final and compiler-generated, with key CK_ARRAY.
      arrayClass = fe_class_type_t.create(name, EmitSourceRegion.getUnknownRegion(),
            TU_LANG.TU_LANG_JAVA_SOURCE, ClassKey.CK_ARRAY, declarationFlags, AccessKeyword.AK_PUBLIC, 0);
      tu.addClass(arrayClass);
      // Stored before resolveInheritanceChain, which looks the array class up again through
      // getClass and must find it cached instead of creating it again.
      classes.put(name, arrayClass);
      // Element with count 1: each dimension is its own class, so String[][] has element String[].
      arrayClass.setArrayElement(arrayElementType, 1);

      // Parents are Object, Cloneable and Serializable.
      resolveInheritanceChain(arrayBinding);

      // Add the array's built-in methods and make the class definition available.
      createBuiltinMethodsForArray(arrayClass);
      tu.makeClassDefinition(arrayClass);
      return arrayClass;
   }

   /**
    * Translates the binding and adds the class to the current unit.
    */
   private fe_class_type_t xlateClassBinding(EmitSourceRegion loc, TypeBinding type) {
      fe_class_type_t clazz = xlateClassBindingWithoutAddingToTU(loc, type);
      tu.addClass(clazz);
      return clazz;
   }

   /**
    * Get or create the class for a binding without adding it to the unit. Arrays are the
    * exception: they go through getArray, which adds them.
    */
   private fe_class_type_t xlateClassBindingWithoutAddingToTU(EmitSourceRegion loc, TypeBinding type) {
      TypeBinding typeOrUnknown = type;
      if (handleMissingTypes && typeOrUnknown == null) {
         // See the type's declaration for details.
         typeOrUnknown = UNKNOWN_CLASS_BINDING;
      }
      // The erasure is what we really use in Java's type system.
      // Type vars vanish.
      TypeBinding erasedType = typeOrUnknown.erasure();
      // Without missing-type handling a problem binding is replaced by its closest match; with it,
      // the problem binding is kept and named as it stands.
      if (!handleMissingTypes && !erasedType.isValidBinding()) {
         erasedType = erasedType.closestMatch();
      }

      // The qualified name is the identity: bindings with the same erased name share one class.
      String name = getQualifiedTypeName(erasedType);
      fe_class_type_t clazz = classes.get(name);
      if (clazz != null) {
         // A known location replaces the stored one, so a declaration site wins over the unknown
         // region that plain references pass.
         if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
            clazz.setDeclLoc(loc);
         }
         if (clazz.is_java_array()) {
            // Possibly, the array info will still need to be extended and added:
            addArrayToTU(clazz);
         }
         return clazz;
      }

      if (erasedType.isArrayType()) {
         return getArray((ArrayBinding)erasedType);
      } else if (erasedType instanceof ReferenceBinding) {
         ReferenceBinding referenceType = (ReferenceBinding)erasedType;
         // Visibility, class kind and flags all come from the modifiers.
         int modifiers = referenceType.modifiers;
         int visibility = modifiersToAccessKeyword(modifiers);
         int classKey = modifiersToClassKey(modifiers);
         int declarationFlags = modifiersToDeclarationFlags(modifiers);
         // Unresolved types are flagged missing.
         if (erasedType instanceof MissingTypeBinding) {
             declarationFlags |= DeclFlags.DF_MISSING;
         }
         // Not declared "synchronized":
         declarationFlags &= ~DeclFlags.DF_SYNCHRONIZED;
         if (referenceType.isInterface()) {
            // Interfaces are understood as if they were abstract classes.
            declarationFlags |= DeclFlags.DF_PURE_ABSTRACT;
         }
         else if (referenceType.isEnum()) {
            // Enums are implicitly final:
            declarationFlags |= DeclFlags.DF_FINAL;
         }
         // Only source types of this invocation can be flagged annotated; see
         // hasAnnotationsInCurrentInvocation.
         if (hasAnnotationsInCurrentInvocation(referenceType)) {
            declarationFlags |= DeclFlags.DF_ANNOTATED;
         }
         clazz = fe_class_type_t.create(name, loc, TU_LANG.TU_LANG_JAVA_SOURCE,
               classKey, declarationFlags, visibility, 0);
         // Cached so the next lookup in classes finds it.
         classes.put(name, clazz);
         // Record the enclosing class of a nested class:
         if (referenceType.enclosingType() != null) {
            // Recorded by name, so the enclosing class need not exist yet.
            clazz.setMemberOfClass(getQualifiedTypeName(referenceType.enclosingType()));
         }
         return clazz;
      } else {
         // Reached for bindings that are neither arrays nor reference types.
         throw new IllegalArgumentException("Unrecognized type binding: " + erasedType.getClass().getName());
      }
   }

   private fe_class_type_t getClassWithoutAddingToTU(TypeBinding type) {
      // The unknown region never overwrites a stored declaration location.
      return xlateClassBindingWithoutAddingToTU(EmitSourceRegion.getUnknownRegion(), type);
   }

   private fe_class_type_t getClass(TypeBinding type) {
      return xlateClassBinding(EmitSourceRegion.getUnknownRegion(), type);
   }

   /**
    * Strips at most one pointer level; null when the type is not a class, such as int.
    */
   private fe_class_type_t getTopClassFromType(type_t typ) {
      pointer_type_t ptr = typ.ifpointer_type_tC();
      if (ptr != null) {
         typ = ptr.get_pointed_to();
      }
      class_type_t clsType = typ.ifclass_type_tC();
      if (clsType == null) {
         return null;
      }
      return clsType.asfe_class_type_t();
   }


   /**
    * Like getTopClassFromType but unwraps arrays to the innermost element: String[][] gives
    * String, int[] gives null.
    */
   private fe_class_type_t getClassFromType(type_t typ) {
      fe_class_type_t clsType= getTopClassFromType(typ);
      if (clsType != null) {
         if (!clsType.is_java_array()) {
            return clsType;
         }
         // Unpack nested arrays:
         return getClassFromType(clsType.getArrayElement());
      }
      return null;
   }

   // Whether the type is a type variable or an array of type variables.
   private boolean isTypeVariable(TypeBinding typeBinding) {
      if (typeBinding == null) {
         return false;
      }
      if (typeBinding.isTypeVariable()) {
         return true;
      }
      // Arrays of type variables, such as T[][], count too.
      if (typeBinding.isArrayType()) {
         ArrayBinding arrayBinding = (ArrayBinding) typeBinding;
         return isTypeVariable(arrayBinding.elementsType());
      }
      return false;
   }

   // Assignment targets are modifications, everything else is a use.
   int getXrefVerb(ASTNode astNode) {
      // The assignment mark comes from the node's bits; see isAssignedTo.
      return isAssignedTo(astNode)
             ? XrefVerb.MODIFY
             : XrefVerb.USE;
   }

   /**
    * Records a use xref for the class a written type names.
    */
   private void addTypeXref(type_t typ, TypeReference typeRef) {
      // Type variables are skipped; their erasure would point the xref at the bound's class.
      if (isTypeVariable(typeRef.resolvedType)) {
         return;
      }
      // Array references point at their element class; primitive types give no class and no xref.
      class_type_t clsType = getClassFromType(typ);
      if (clsType != null) {
         if (typeRef instanceof QualifiedTypeReference) {
            // Do our best to get only the last part of the qualified type:
            QualifiedTypeReference qTypeRef = (QualifiedTypeReference)typeRef;
            // Only the last segment is used, so for java.util.List the xref covers List.
            int lastPos = qTypeRef.sourcePositions.length - 1;
            addXref(clsType, XrefVerb.USE, qTypeRef.sourcePositions[lastPos]);
         } else {
            addXref(clsType, XrefVerb.USE, typeRef);
         }
      }
   }

   /**
    * The overloads differ only in how the position arrives: a prepared extended region, a node's
    * range or a long packing start and end.
    */
   private void addXref(symbol_t sym, ExtendedEmitSourceRegion eLoc, int verb) {
       tu.addXref(sym, eLoc.loc, eLoc.column, verb);
    }

    private void addXref(symbol_t sym, int verb, ASTNode astNode) {
      ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(astNode);
      tu.addXref(sym, eLoc.loc, eLoc.column, verb);
   }

    /**
     * dualPos packs the start offset in the high 32 bits and the end in the low 32.
     */
    private void addXref(symbol_t sym, int verb, long dualPos) {
       ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(dualPos);
       tu.addXref(sym, eLoc.loc, eLoc.column, verb);
    }

    private void addXref(class_type_t clsType, int verb, ASTNode astNode) {
       ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(astNode);
       tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
    }

    private void addXref(class_type_t clsType, int verb, long dualPos) {
       ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(dualPos);
       tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
    }


   /**
    * Type references use xlateLocationTypeRef so array brackets are left out of the range.
    */
   private void addXref(class_type_t clsType, int verb, TypeReference typeRef) {
      ExtendedEmitSourceRegion eLoc = xlateLocationTypeRef(typeRef);
      tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
   }


   private void addLocalXref(local_or_param_t var, ExtendedEmitSourceRegion emitSourceLoc,
                             int verb, fe_function_t func) {
      // Local xrefs also name the function that owns the variable.
      tu.addLocalXref(var,  emitSourceLoc.loc, emitSourceLoc.column, verb, func);
   }
   private void addLocalXref(local_or_param_t var, int verb, fe_function_t func, int startPos, int stopPos) {
      ExtendedEmitSourceRegion emitSourceLoc = xlateExtendedLocation(startPos, stopPos);
      tu.addLocalXref(var, emitSourceLoc.loc, emitSourceLoc.column, verb, func);
   }

   private void addLocalXref(local_or_param_t var, int verb, fe_function_t func, ASTNode astNode) {
      ExtendedEmitSourceRegion emitSourceLoc = xlateExtendedLocation(astNode);
      tu.addLocalXref(var, emitSourceLoc.loc, emitSourceLoc.column, verb, func);
   }

   // Processes the type arguments of a parameterized type reference.
   private void processGenericParameterTypeRef(TypeReference typeRef, boolean addToTU) {
      // Only parameterized references carry arguments. getTypeArguments gives one array per name
      // segment, and a segment without arguments has a null entry, skipped below.
      if (typeRef.isParameterizedTypeReference()) {
         if (typeRef.getTypeArguments() != null) {
            for (TypeReference[] typeRefArr: typeRef.getTypeArguments()) {
               if (typeRefArr != null) {
                  for (TypeReference aTypeRef: typeRefArr) {
                     // Processed recursively: Map<String, List<Integer>> reaches String, List and
                     // Integer.
                     processTypeRef(aTypeRef, addToTU);
                  }
               }
            }
         }
      }
   }

   // Here we only use the typeRef for properties that we do not derive from typ.
   private void processTypeRef(type_t typ, TypeReference typeRef, boolean addToTU) {
      // A wildcard has no class of its own; only a bound, as in ? extends Number, is processed,
      // and a bare ? does nothing.
      if (typeRef.isWildcard()) {
         Wildcard wildCard = (Wildcard)typeRef;
         if (wildCard.bound != null) {
            processTypeRef(wildCard.bound, addToTU);
         }
         return;
      }

      if (typeRef.isUnionType()) {
         UnionTypeReference unionTypeRef = (UnionTypeReference)typeRef;
         // Each multi-catch alternative is processed with addToTU true whatever flag was passed.
         processTypeRefs(unionTypeRef.typeReferences);
         return;
      }

      // addToTU is false for superclass and interface references, which then only get xrefs.
      if (addToTU) {
         addTypeToTU(typ);
      }
      addTypeXref(typ, typeRef);

      processGenericParameterTypeRef(typeRef, addToTU);
   }

   private void processTypeRef(type_t typ, TypeReference typeRef) {
      processTypeRef(typ, typeRef, true);
   }

   // Translates the resolved type of the reference and processes it together with
   // its type arguments.
   private void processTypeRef(TypeReference typeRef, boolean addToTU) {
      // Tolerates absent references, such as the return type of a constructor.
      if (typeRef == null) {
         return;
      }

      // Translating the resolved type creates its class if needed.
      type_t typ = xlateType(typeRef.resolvedType);
      processTypeRef(typ, typeRef, addToTU);
   }


   private void processTypeRef(TypeReference typeRef) {
      processTypeRef(typeRef, true);
   }

   private void processTypeRefs(TypeReference[] typeRefs) {
      if (typeRefs != null) {
         for (TypeReference typeRef : typeRefs)
            processTypeRef(typeRef);
      }
   }

   /**
    * Records the annotation type and, for each member value, translates the value so uses inside
    * it are recorded; the translated values are then dropped.
    */
   private void processAnnotation(Annotation ann) {
      // This adds the annotation declaration itself
      processTypeRef(ann.type);
      // Now its arguments:
      for (MemberValuePair memberValuePair: ann.memberValuePairs()) {
         xlateExpression(memberValuePair.value);
         // The ranges differ when the member is written as name = value; for a single-member form
         // like @A(5) the pair spans only the value.
         if (memberValuePair.sourceEnd != memberValuePair.value.sourceEnd || memberValuePair.sourceStart != memberValuePair.value.sourceStart) {
            // Only pairs whose location differs from the value's get an xref
            // for the annotation member.
            if (!handleMissingTypes || memberValuePair.binding != null) {
               // Annotation members are methods, so the xref goes to the member's function.
               fe_function_t annFunc = getMethod(memberValuePair.binding);
               if (annFunc != null) {
                  addXref(annFunc, XrefVerb.USE, memberValuePair);
               }
            }
         }
      }
   }

   private void processAnnotations(Annotation[] annotations) {
      if (annotations == null) {
         return;
      }
      for (Annotation ann : annotations) {
         processAnnotation(ann) ;
      }
   }


   /**
    * Puts one array class, its definition and its clone and constructor functions into the current
    * unit.
    */
   private void addTopArrayToTU(fe_class_type_t arrayClass) {
      tu.addClass(arrayClass);
      tu.makeClassDefinition(arrayClass);
      // The info holds the functions created by createBuiltinMethodsForArray.
      ClassInfo arrayClassInfo = getClassInfo(arrayClass);
      for (fe_function_t arrayFunc: arrayClassInfo.arrayFunctions) {
         tu.addFunction(arrayFunc);
      }
   }

   // Adds the array class and all nested array classes down to the element class
   // to the TU, together with the classes every array depends on.
   private void addArrayToTU(fe_class_type_t arrayCls) {
      // e.g. for String[][]: String[][] and String[] are added with their functions, then String,
      // and the loop ends; for int[] it ends after int[] since int is not a class.
      while (true) {
         addTopArrayToTU(arrayCls);
         type_t elemType = arrayCls.getArrayElement();
         pointer_type_t ptr = elemType.ifpointer_type_tC();
         if (ptr != null) {
            elemType = ptr.get_pointed_to();
         }
         class_type_t clsElemType = elemType.ifclass_type_tC();
         if (clsElemType == null) {
            // The array element is not a class type.
            break;
         }
         fe_class_type_t elementClass = clsElemType.asfe_class_type_t();
         if (elementClass.is_java_array()) {
            // Iterate over nested arrays:
            arrayCls = elementClass;
         } else {
            tu.addClass(elementClass);
            // This is the innermost element class, so leave the loop:
            break;
         }
      }
      // The classes every array inherits from are referenced from every unit that uses an array.
      getJavaLangObject();
      getClass(cu.scope.getJavaLangCloneable());
      getClass(cu.scope.getJavaIoSerializable());
   }

   /**
    * Adds the class a type refers to; array types pull in their whole element chain.
    */
   private void addTypeToTU(type_t typ) {
      fe_class_type_t clsType = getTopClassFromType(typ);
      if (clsType != null) {
         if (clsType.is_java_array()) {
            addArrayToTU(clsType);
         } else {
            tu.addClass(clsType);
         }
      }
   }

   // Returns the class of the given name, creating it if needed, and adds it to the TU.
   private fe_class_type_t getClass(String name, EmitSourceRegion loc, int declarationFlags, int visibility) {
      // Plain class kind; used for lambda wrapper classes.
      return getGenericClass(name, loc, ClassKey.CK_CLASS, declarationFlags, visibility);
    }

    /**
     * Get or create by name and add to the current unit. Key, flags and visibility only apply when
     * the class is created.
     */
    private fe_class_type_t getGenericClass(String name, EmitSourceRegion loc, int classKey, int declFlags, int visibility) {
      fe_class_type_t genericClass = classes.get(name);
      if (genericClass != null) {
          tu.addClass(genericClass);
          return genericClass;
      }

      genericClass = fe_class_type_t.create(name, loc, TU_LANG.TU_LANG_JAVA_SOURCE, classKey, declFlags, visibility, 0);
      tu.addClass(genericClass);
      classes.put(name, genericClass);
      return genericClass;
    }

   private fe_class_type_t getJavaLangObject() {
      return getClass(cu.scope.getJavaLangObject());
   }

   private fe_class_type_t getJavaLangString() {
      return getClass(cu.scope.getJavaLangString());
   }

   /**
    * Builds the name used as class key: arrays like java.lang.String[][], primitives and void by
    * keyword, nested classes like p.Outer$Inner.
    */
   private String getQualifiedTypeName(TypeBinding type) {
      // With missing-type handling a null or poly type is named as Object.
      if (handleMissingTypes && (type == null || type instanceof PolyTypeBinding)) {
         return "java.lang.Object";
      }
      type = type.erasure();
      // The null type is given the pointer-to-void name.
      if (handleMissingTypes && type instanceof NullTypeBinding) {
         return "void*";
      }
      if (type.isArrayType()) {
         return getQualifiedArrayClassName((ArrayBinding)type);
      }
      if (type instanceof VoidTypeBinding || type.isPrimitiveType()) {
         // Primitive types and void are named by their source name.
         return String.valueOf(type.sourceName());
      }
      // For missing type bindings, we need to include the enclosing class in the lookup name.
      // Otherwise their nested classes sometimes get assigned to the wrong outer class.
      if (handleMissingTypes && type instanceof MissingTypeBinding) {
         // e.g. a missing Inner inside a missing Outer becomes Outer$Inner.
         String qualifiedName = String.valueOf(type.sourceName());
         TypeBinding enclosingClass = type.enclosingType();
         if (enclosingClass != null) {
            String parentQualifiedName = getQualifiedTypeName(enclosingClass);
            qualifiedName = parentQualifiedName + "$" + qualifiedName;
         }
         return qualifiedName;
      }
      // Constant-pool names use slashes: any dot becomes $ and each slash a dot, so
      // java/util/Map$Entry gives java.util.Map$Entry.
      return String.valueOf(type.constantPoolName()).replaceAll("\\.", "\\$").replaceAll("/", ".");
   }

   private String getQualifiedArrayClassName(ArrayBinding type) {
      // Leaf type plus one bracket pair per dimension: int with 2 dimensions gives int[][].
      String leafType = getQualifiedTypeName(type.leafComponentType());
      StringBuilder builder = new StringBuilder();
      builder.append(leafType);
      for (int i = 0; i < type.dimensions; i++) {
         builder.append("[]");
      }
      return builder.toString();
   }

   // The enclosing type of the superclass of the method's declaring class.
   private TypeBinding getSuperClassEnclosingType(MethodBinding method) {
      // The type of the enclosing instance an anonymous subclass constructor must pass to its
      // superclass constructor.
      return method.declaringClass.superclass().enclosingType();
   }

   /**
    * Parameter type names in parentheses, separated by comma and space, followed by the return
    * type name, e.g. (int, java.lang.String)void.
    */
   private String getMethodSignature(MethodBinding method) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("(");

      List<String> paramTypeSignatures = new ArrayList<>();
      // Hidden parameters lead, in the order xlateFunctionType adds them: enum constructor E(long)
      // gives (java.lang.String, int, long)void.
      if (isEnumConstructor(method)) {
            // Enum constructors have two implicit parameters: String name and int ordinal.
         paramTypeSignatures.add("java.lang.String");
         paramTypeSignatures.add("int");
      } else if (anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
            // For anonymous classes, when the super class has an enclosing type, we need to add it
            // to the parameter type list.
         paramTypeSignatures.add(getQualifiedTypeName(getSuperClassEnclosingType(method)));
      }

      // NO_PARAMETERS is the shared empty array, so an identity test suffices.
      if (method.parameters != Binding.NO_PARAMETERS) {
         paramTypeSignatures.addAll(
            Arrays.stream(method.parameters).map(this::getQualifiedTypeName).collect(Collectors.toList()));
      }

      if (!paramTypeSignatures.isEmpty()) {
         stringBuilder.append(paramTypeSignatures.get(0));
         // The first name is written bare and later ones after a comma and space.
         for (String typeSignature : paramTypeSignatures.subList(1, paramTypeSignatures.size())) {
            stringBuilder.append(", ");
            stringBuilder.append(typeSignature);
         }
      }

      stringBuilder.append(")");
      // If we could not resolve the return type, use "Object" as best guess.
      if (handleMissingTypes && method instanceof ProblemMethodBinding && method.returnType == null) {
         stringBuilder.append("java.lang.Object");
      }
      else {
         stringBuilder.append(getQualifiedTypeName(method.returnType));
      }
      return stringBuilder.toString();
   }

   /**
    * Class.selector plus signature, e.g. p.A.<init>(int)void. getClass also adds the declaring
    * class to the unit as a side effect.
    */
   private String getMangledMethodName(MethodBinding method) {
      String name = String.valueOf(method.selector);
      String qualifiedClassName = getClass(method.declaringClass).get_name();

      String signature = getMethodSignature(method);
      return qualifiedClassName + "." + name + signature;
   }

   /**
    * Looks up by mangled name only and never creates; a found function is referenced from the
    * current unit.
    */
   private fe_function_t getMethod(String methodName) {
      fe_function_t func = methods.get(methodName);
      if (func == null) {
         return null;
      } else {
         tu.addFunctionReference(func);
         return func;
      }
   }

  /**
   * Returns the fe_function_t corresponding to a MethodBinding.
   */
  private fe_function_t getMethod(MethodBinding methodBinding) {
    // Creates the function when needed; see xlateMethodBinding.
    return xlateMethodBinding(EmitSourceRegion.getUnknownRegion(), methodBinding);
  }

  /**
   * Helper to translate a Jack start and stop position to a Capture
   * location object.
   */
  private EmitSourceRegion xlateLocation(ASTNode astNode) {
    // Node positions are inclusive character offsets.
    int startPos = astNode.sourceStart();
    int stopPos = astNode.sourceEnd();
    return xlateLocation(startPos, stopPos);
  }

  /**
   * Helper to translate a Jack start and stop position to a Capture
   * location object, which includes the parenthesis if the expression
   * has the form (expression).
   */
  private ExtendedEmitSourceRegion xlateExtendedLocation(ASTNode astNode) {
    int startPos = astNode.sourceStart();
    int stopPos = astNode.sourceEnd();
    return xlateExtendedLocation(startPos, stopPos);
  }

  /**
   * Helper to translate a Jack ASTNode start and stop positions to a Capture
   * location object, excluding the parenthesis if the expression has the
   * form (expression).
   *
   * Prefer this over xlateExtendedLocation() only if you are sure
   * that the ASTNode cannot include a declaration that uses parenthesis.
   */
  private ExtendedEmitSourceRegion xlateLocationRemoveParenIfNecessary(ASTNode astNode, char[] expectedStr) {
    // Narrows a node's range to expectedStr when the parser recorded parentheses around it.
    int startPos = astNode.sourceStart();
    int stopPos = astNode.sourceEnd();

    // Number of parentheses the parser recorded around the node.
    int parenCount =
        (astNode.bits & ASTNode.ParenthesizedMASK) >> ASTNode.ParenthesizedSHIFT;

    if (parenCount > 0) {
      // With at least one parenthesis, the node's range may include the parenthesis.
      int astLength = stopPos - startPos + 1;
      int expectedLength = expectedStr.length;

      // A matching length means the range already excludes the parentheses.
      if (astLength != expectedLength) {
        // e.g. x written ((x)): parenCount 2 and length 5 = 1 + 2 * 2, so the start moves right by
        // 2 and the end left by 2.
        if (astLength == expectedLength + (parenCount * 2)) {
          // strip one parenthesis per level from each end
          startPos += parenCount;
          stopPos  -= parenCount;
        } else {
          // otherwise look for the expected string in the sourceText
          String sourceText = getSourceText(astNode);
          // Otherwise the token is searched in the node's text; an offset of 0 or no match leaves
          // the range unchanged.
          int offset = sourceText.indexOf(new String(expectedStr));
          if (offset > 0) {
            // the sourceText matches our expectedStr at an offset,
            // so we simply change the end bounds based on the length
            startPos += offset;
            stopPos = startPos + expectedLength - 1;
          }
        }
      }
    }

    return xlateExtendedLocation(startPos, stopPos);
  }

  /**
   * Gets the source location for the type reference. For array types
   * whose range does not match the token and its dimensions, the range
   * is narrowed to the token found in the source text.
   */
  private ExtendedEmitSourceRegion xlateLocationTypeRef(TypeReference typeRef) {
    // Narrows an array type reference to the element type name.
    if (typeRef instanceof ArrayTypeReference) {
      ArrayTypeReference arrayTypeRef = (ArrayTypeReference) typeRef;
      int startPos = arrayTypeRef.sourceStart();
      int stopPos = arrayTypeRef.sourceEnd();
      // e.g. String[] spans 8 characters: 6 for the token and 2 for one dimension.
      int typeRefLen = stopPos - startPos + 1;

      // arrayTypeRef.token only contains the type name, not extra characters
      // like '[' and ']'. For an array, the length of that range is
      // expected to be sizeof(token) + 2 * dimensions.
      if (typeRefLen != arrayTypeRef.token.length + (2 * arrayTypeRef.dimensions)) {
        // get the offset into the current source text of the enclosing ASTNode.
        String sourceText = getSourceText(arrayTypeRef);
        // When the range does not have that length, it is moved to the token's first occurrence,
        // but only if that occurrence starts after the range start.
        int offset = sourceText.indexOf(new String(arrayTypeRef.token));
        if (offset > 0) {
          // the sourceText for the ASTNode matches the token at an offset,
          // so we simply change the end bounds based on the length
          startPos += offset;
          stopPos = startPos + arrayTypeRef.token.length - 1;
        }
      }
      return xlateExtendedLocation(startPos, stopPos);
    } else {
      // non-array type is handled normally
      return xlateExtendedLocation(typeRef);
    }
  }

  /**
   * Helper to translate a Jack start and stop position to a Capture
   * location object, which includes the parenthesis if the expression
   * has the form (expression).
   */
  private ExtendedEmitSourceRegion xlateExtendedLocation(int startPos, int stopPos) {
    // Converts inclusive offsets into a region; -1 at either end means no position.
    ExtendedEmitSourceRegion eloc = new ExtendedEmitSourceRegion();
    eloc.column = 0;
    if (startPos == -1 || stopPos == -1) {
      // No position available: use the unknown region.
      eloc.loc = EmitSourceRegion.getUnknownRegion();
      return eloc;
    }
    // The unit's line separator offsets turn character offsets into line and column.
    int[] lineSep = cu.compilationResult().getLineSeparatorPositions();
    int[] start = InternalASTHelper.getLineColumn(lineSep, startPos);
    // Line and column from the helper are both increased by one below.
    int[] stop = InternalASTHelper.getLineColumn(lineSep, stopPos);
    EmitSourceLoc startLoc;
    EmitSourceLoc stopLoc;
    // Webapp mode maps both ends through the AST library and records no separate column.
    if (config.webappMode) {
      // re-translate source locations for WebApp mode
      startLoc = ast.get_mapped_source_location_webapp(
          srcFile.getFileNameStr(), start[0] + 1, start[1] + 1);
      stopLoc = ast.get_mapped_source_location_webapp(
          srcFile.getFileNameStr(), stop[0] + 1, stop[1] + 1);
    } else {
      startLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), start[0] + 1, start[1] + 1);
      // The file name is the one emit_setup chose, rewritten for source jar entries.
      stopLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), stop[0] + 1, stop[1] + 1);

      // If the start column is 255 or more, remember it in eloc.column.
      if (start[1] + 1 >= 255) {
        // e.g. a start column of 300 is also kept in eloc.column; smaller columns leave it 0.
        eloc.column = start[1] + 1;
      }
    }
    eloc.loc = EmitSourceRegion.create(startLoc, stopLoc);
    return eloc;
  }

  /**
   * Helper to translate a Jack start and stop position to a Capture
   * location object.
   */
  private EmitSourceRegion xlateLocation(int startPos, int stopPos) {
    // Drops the column part.
    return xlateExtendedLocation(startPos, stopPos).loc;
  }

  /**
   * Helper to translate a Jack long position to a Capture
   * location object.
   */
  private EmitSourceRegion xlateLocation(long pos) {
    // The high 32 bits are the start and the low 32 the end: (5L << 32) | 9 gives start 5 and end
    // 9.
    return xlateLocation((int) (pos >> 32), (int) pos);
  }

  /**
   * Helper to translate a Jack long position to an ExtendedEmitSourceRegion
   * which includes column information.
   */
  private ExtendedEmitSourceRegion xlateExtendedLocation(long pos) {
    return xlateExtendedLocation((int) (pos >> 32), (int) pos);
  }

  /**
   * Helper to translates a Jack PrimitiveType to a Frontier type_t.
   */
  private type_t xlatePrimitiveTypeId(int typeId) {
    // Maps JDT primitive ids; void and null are handled by xlateType first, and any other id
    // throws.
    switch (typeId) {
      case TypeIds.T_boolean:
        return typeGen.get_java_boolean();
      case TypeIds.T_byte:
        return typeGen.get_java_byte();
      case TypeIds.T_char:
        // not really an int_t!
        return typeGen.get_java_char();
      case TypeIds.T_short:
        return typeGen.get_java_short();
      case TypeIds.T_int:
        return typeGen.get_java_int();
      case TypeIds.T_long:
        return typeGen.get_java_long();
      case TypeIds.T_float:
        return typeGen.get_java_float();
      case TypeIds.T_double:
        return typeGen.get_java_double();
      default:
        throw new IllegalArgumentException("Unrecognized type id " + typeId);
    }
  }

  /**
   * Helper to translates a Jack TypeBinding to a Frontier type_t.
   */
  private type_t xlateType(TypeBinding typeBinding) {
    // The order of tests matters. Intersections and problem references are handled before the
    // general class test, and void before the primitive test, because void is modelled with the
    // same base type binding as primitives.
    type_t result;
    if (typeBinding == null) {
      // With or without handleMissingTypes, a missing binding maps to a reference to
      // java.lang.Object, so a null type never fails.
      result = typeGen.make_VM_ref(getJavaLangObject());

    } else if (typeBinding instanceof IntersectionTypeBinding18) {
      // An intersection such as Number & Comparable is represented by its superclass's class.
      fe_class_type_t clazz = getClass(typeBinding.superclass());
      result = typeGen.make_VM_ref(clazz);

    } else if (handleMissingTypes && typeBinding instanceof ProblemReferenceBinding) {
      // An unknown type: use the closest match
      typeBinding = typeBinding.closestMatch();
      fe_class_type_t clazz = getClass(typeBinding);
      result = typeGen.make_VM_ref(clazz);

    } else if (typeBinding.isClass() || typeBinding.isEnum() || typeBinding.isArrayType()
        || typeBinding.isInterface()) {
      // Classes, enums, interfaces and arrays all become references to a class; generic arguments
      // are erased on the way.
      fe_class_type_t clazz = getClass(typeBinding);
      result = typeGen.make_VM_ref(clazz);

    } else if (typeBinding.id == TypeIds.T_void) {
      // Jack's BaseTypeBinding is used for both primitives and 'void':
      // distinguish between void and primitives now:
      result = typeGen.get_void();

    } else if (typeBinding.isPrimitiveType()) {
      result = xlatePrimitiveTypeId(typeBinding.id);

    } else if (typeBinding.id == TypeIds.T_null) {
      // There is no specific null type, so type void* represents it
      result = typeGen.get_void_p();

    } else if (handleMissingTypes && typeBinding instanceof PolyTypeBinding) {
      // Use Object as the stub for a PolyTypeBinding
      result = typeGen.make_VM_ref(getJavaLangObject());

    } else {
      // Unsupported binding, indicate unimplemented
      result = warnUnimplementedType(typeBinding);
    }
    return result;
  }

  /**
   * Gets or adds a Frontier function_type_t type corresponding to a MethodBinding.
   */
  private function_type_t xlateFunctionType(MethodBinding method) {
    // Builds the function type. Parameters run this, then hidden enum or enclosing-instance
    // parameters, then declared ones. The method's thrown types form its exception list, and flags
    // mark static and varargs.
    type_t returnType = xlateType(method.returnType);
    byte flags = xlateFunctionTypeFlags(method.isStatic(), method.isVarargs());

    // Create parameter list. The length of the parameters list includes 'this'
    // and 'hidden parameters' (for enums and anonymous classes)

    vector_type_t paramTypes = vector_type_t.create();
    // Non-static methods, constructors included, take the declaring class first.
    if (!method.isStatic()) {
      paramTypes.push_back(xlateType(method.declaringClass));
    }
    // Must agree with getMethodSignature and with the parameters added in
    // xlateAbstractMethodDeclaration: enum constructor E(long) takes E, String, int, long.
    if (isEnumConstructor(method)) {
      // Add the hidden enum string and int parameters
      paramTypes.push_back(typeGen.make_VM_ref(getJavaLangString()));
      paramTypes.push_back(typeGen.get_java_int());
    } else if (anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
      // Add the implicit enclosing instance parameter
      paramTypes.push_back(xlateType(getSuperClassEnclosingType(method)));
    }
    if (method.parameters != Binding.NO_PARAMETERS) {
      for (TypeBinding paramTypeBinding : method.parameters) {
        paramTypes.push_back(xlateType(paramTypeBinding));
      }
    }

    // Create exception specifications
    vector_type_t exceptionSpecifications = vector_type_t.create();
    // NO_EXCEPTIONS is the shared empty array.
    if (method.thrownExceptions != Binding.NO_EXCEPTIONS) {
      for (ReferenceBinding exception : method.thrownExceptions) {
        exceptionSpecifications.push_back(xlateType(exception));
      }
    }
    // Function types are obtained through the per-invocation type cache.
    return function_type_t.get_function(paramTypes, returnType, flags,
        new BitmapByte(), exceptionSpecifications, PerInvocationInfo.getInvocInfo().getTypeCache());
  }

  private boolean isEnumConstructor(MethodBinding method) {
    // Every constructor of an enum takes the hidden name and ordinal parameters.
    return method.isConstructor() && method.declaringClass.isEnum();
  }

  private boolean isAnonymousClassConstructor(MethodBinding method) {
    return method.isConstructor() && method.declaringClass.isAnonymousType();
  }

  /**
   * Returns true if the class needs an implicit enclosing
   * instance parameter.
   */
  private boolean anonymousConstructorRequiresEnclosingClassRefParameter(MethodBinding method) {
    // Only anonymous class constructors whose superclass has this$0, that is, an inner superclass
    // that needs an enclosing instance.
    return isAnonymousClassConstructor(method)
        && classNeedsEnclosingInstance(method.declaringClass.superclass());
  }

  /**
   * Helper to check if an array is {@code null} or empty (has zero length)
   */
  private boolean isEmptyArray(Object[] array) {
    return array == null || array.length == 0;
  }

  /**
   * Returns true if the current class has an enclosing class, and the
   * local variable is not declared in the current method. This
   * indicates that the local variable is captured.
   */
  private boolean isCapturedLocalVariable(VariableBinding variableBinding) {
    // A local counts as captured when the current class is nested, a method is being translated
    // and the name is neither a parameter nor a local of the open scopes.
    String name = String.valueOf(variableBinding.name);
    return currentClass.hasEnclosingClass() &&
        currentMethod != null &&
        currentMethod.getVariable(name) == null &&
        variableBinding instanceof LocalVariableBinding;
  }

  /**
   * Returns true if we previously set this node as an assignment
   * target.
   */
  private boolean isAssignedTo(ASTNode astNode) {
    // Tests the JDT bit that marks an assignment target; xlateCompoundAssignment and
    // xlateArrayReference set it on targets before translating them, so their xrefs use MODIFY.
    return (astNode.bits & ASTNode.IsStrictlyAssignedMASK) != 0;
  }

  /**
   * Marks an AST node as an assignment target.
   */
  private void makeAssignedTo(ASTNode astNode) {
    // Mutates the JDT node; the mark stays on it.
    astNode.bits |= ASTNode.IsStrictlyAssignedMASK;
  }

  /**
   * Gets or adds a static field of a class corresponding to a fe_class_t.
   */
  private fe_global_variable_t getStaticField(FieldBinding staticFieldBinding) {
    return xlateStaticFieldBinding(EmitSourceRegion.getUnknownRegion(), staticFieldBinding);
  }

  /**
   * Gets or adds a static field of a class corresponding to a fe_class_t.
   */
  private fe_global_variable_t xlateStaticFieldBinding(EmitSourceRegion loc,
      FieldBinding staticFieldBinding) {
    // Get or create the global for a static field; a non-static binding throws.
    String fieldName = String.valueOf(staticFieldBinding.name);
    String className = getQualifiedTypeName(staticFieldBinding.declaringClass);
    if (!staticFieldBinding.isStatic()) {
      throw new IllegalStateException(
          "Field " + fieldName + " in class " + className + " is not a static field");
    }
    ClassInfo classInfo = getClassInfo(staticFieldBinding.declaringClass);
    fe_global_variable_t staticField = classInfo.getStaticField(fieldName);
    // Known field: a real location, such as its declaration, replaces the stored one.
    if (staticField != null) {
      if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
        // call this on the symbol to update location
        staticField.setDeclLoc(loc);
      }
      return staticField;
    }
    type_t type = xlateType(staticFieldBinding.type);
    int modifiers = staticFieldBinding.modifiers;
    int visibility = modifiersToAccessKeyword(modifiers);
    // Bridge and volatile share one modifier bit, so modifiersToDeclarationFlags sets both flags
    // for a volatile field; the bridge flag is removed because fields are never bridges.
    int declarationFlags = modifiersToDeclarationFlags(modifiers) & ~DeclFlags.DF_BRIDGE_METHOD;
    boolean isEnum = (staticFieldBinding.modifiers & ClassFileConstants.AccEnum)
        != 0;
    
    // Enum constants carry the enum bit and are flagged compiler-generated.
    if (isEnum) {
      declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
    }
    
    // Stored under the class-qualified name.
    staticField = classInfo.addStaticField(loc, declarationFlags, visibility, fieldName, type);

    // Keep track of newly created symbol
    tu.addGlobalReference(staticField);
    return staticField;
  }

  /**
   * Each translated static field is declared with a zero initializer and becomes a global of this
   * unit; the source's initial values are assignments inside the static initializer.
   */
  private void setDeclAstForStaticField(fe_global_variable_t staticField) {
    // Give the static field a declaration with a zero initializer.
    Declaration declaration = Declaration.create(staticField, IN_zero.create());
    staticField.setDeclAst(declaration);

    // Also add to tu's globals.
    tu.addGlobal(staticField);
  }

  /**
   * Gets or creates a field for a class.
   */
  private field_t getField(FieldBinding fieldBinding) {
    return xlateFieldBinding(EmitSourceRegion.getUnknownRegion(), fieldBinding);
  }

  /**
   * Gets or creates a field for a class.
   */
  private field_t xlateFieldBinding(EmitSourceRegion loc, FieldBinding fieldBinding) {
    // original() maps a field seen through a parameterized type to the declared field, so
    // Box<String>.value and Box<Integer>.value share one field.
    if (fieldBinding.original() != null) {
      fieldBinding = fieldBinding.original();
    }
    String fieldName = String.valueOf(fieldBinding.name);
    ClassInfo classInfo = getClassInfo(fieldBinding.declaringClass);
    field_t field = classInfo.getField(fieldName);

    if (field != null) {
      if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
        // call this on the symbol to update location
        field.set_location(loc);
      }
      return field;
    }
    type_t type = xlateType(fieldBinding.type);
    int visibility = modifiersToAccessKeyword(fieldBinding.modifiers);
    // Bridge flag removed for the same reason as for static fields.
    int declarationFlags = modifiersToDeclarationFlags(fieldBinding.modifiers) & ~DeclFlags.DF_BRIDGE_METHOD;
    // A new field gets the next index and offset in its class.
    field = classInfo.addField(loc, declarationFlags, visibility, fieldName, type);

    // Keep track of newly created symbol
    tu.addFieldReference(field);
    return field;
  }

  /**
   * Adds the fields within a class and generates field initializers.
   * This
   * method assumes that it will only be called once for a class
   *
   * @param fieldDeclarations
   *          array of all field declarations for a class
   */
  private void xlateFieldDeclarations(FieldDeclaration[] fieldDeclarations) {
    // The static fields are added first, then the nonstatic ones.
    List<FieldDeclaration> fieldDeclarationList = new ArrayList<FieldDeclaration>(
        Arrays.asList(fieldDeclarations));

    // Jack uses "Initializer extends FieldDeclaration" to model an
    // 'initializer' of a class with no declaration. (This applies to both
    // static and nonstatic initializers). We just ignore them here...
    Map<Boolean, List<FieldDeclaration>> partitionedFields = fieldDeclarationList.stream()
        .filter(fieldDeclaration -> !(fieldDeclaration instanceof Initializer))
        .collect(Collectors.partitioningBy(fieldDeclaration -> {
          // Static fields are handled first, then instance fields, both taken from the
          // declarations without initializer blocks.
          return fieldDeclaration.isStatic();
        }));
    // partitioningBy always yields both keys, so both lists exist even when empty.
    List<FieldDeclaration> staticFields = partitionedFields.get(true);
    List<FieldDeclaration> nonStaticFields = partitionedFields.get(false);

    // With missing types, skip fields without a binding.
    staticFields.stream().filter(staticFieldDeclaration -> {
      return !handleMissingTypes || staticFieldDeclaration.binding != null;
    }).forEach(staticFieldDeclaration -> {
      // Add static globals for the class
      EmitSourceRegion loc = xlateLocation(staticFieldDeclaration);
      fe_global_variable_t staticField = xlateStaticFieldBinding(loc,
          staticFieldDeclaration.binding);
      addXref(staticField, XrefVerb.DECLARE, staticFieldDeclaration);
      processTypeRef(staticFieldDeclaration.type);

      // Mark static initializations, except allocations in enum classes
      if (staticFieldDeclaration.initialization != null &&
          (!(staticFieldDeclaration.binding.declaringClass.isEnum() &&
          staticFieldDeclaration.initialization instanceof AllocationExpression))) {
        addXref(staticField, XrefVerb.MODIFY, staticFieldDeclaration);
      }
      setDeclAstForStaticField(staticField);
      
      if (staticFieldDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
        processAnnotations(staticFieldDeclaration.annotations);
        staticField.setDflags(staticField.getDflags() | DeclFlags.DF_ANNOTATED);
        vector_annotation_t annotations =
            xlateAnnotationBindings(staticFieldDeclaration.binding.getAnnotations());
        currentClass.drarinexClass.addStaticFieldAnnotations(staticField, annotations);
      }
    });

    // Instance fields are sorted by field name.
    nonStaticFields.stream().filter(nonStaticField -> {
      return !handleMissingTypes || nonStaticField.binding != null;
    }).sorted((FieldDeclaration left, FieldDeclaration right) -> {
      return String.valueOf(left.binding.name)
          .compareTo(String.valueOf(right.binding.name));
    }).forEach(nonStaticField -> {
      // Instance fields of a class
      EmitSourceRegion loc = xlateLocation(nonStaticField);
      field_t field = xlateFieldBinding(loc, nonStaticField.binding);
      addXref(field, XrefVerb.DECLARE, nonStaticField);
      processTypeRef(field.get_type(), nonStaticField.type);

      // Mark field initializations.
      if (nonStaticField.initialization != null) {
        addXref(field, XrefVerb.MODIFY, nonStaticField);
      }
      if (nonStaticField.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
        processAnnotations(nonStaticField.annotations);
        field.setDflags(field.getDflags() | DeclFlags.DF_ANNOTATED);
        vector_annotation_t annotations =
            xlateAnnotationBindings(nonStaticField.binding.getAnnotations());
        field.setAnnotations(annotations);
      }
    });

    fieldDeclarationList.stream().filter(fieldDeclaration -> (fieldDeclaration.initialization != null || (fieldDeclaration instanceof Initializer)))
        .forEach(fieldDeclaration -> {
          currentClass.addFieldDeclWithInit(fieldDeclaration);
        });
  }

  /**
   * Translate Jack NullLiteral to a Frontier integer literal of type void*.
   */
  private Expression xlateNullLiteral(NullLiteral nullLiteral) {
    EmitSourceRegion loc = xlateLocation(nullLiteral);
    return E_intLit.create(loc, typeGen.get_void_p(), 0L);
  }

  /**
   * Translate Jack NumberLiteral to Frontier expression. Supports
   * IntLiteral, CharLiteral, DoubleLiteral, FloatLiteral, LongLiteral
   */
  private Expression xlateNumberLiteral(NumberLiteral numberLiteral) {
    EmitSourceRegion loc = xlateLocation(numberLiteral);
    Constant val = numberLiteral.constant;

    // With missing types, a literal without a constant is unimplemented.
    if (handleMissingTypes && val == null) {
      return createUnimplementedExpression(numberLiteral);
    }

    if (numberLiteral instanceof IntLiteral) {
      int value = val.intValue();
      return E_intLit.create(loc, typeGen.get_java_int(), value);

    } else if (numberLiteral instanceof CharLiteral) {
      char value = val.charValue();
      return E_intLit.create(loc, typeGen.get_java_char(), value);

    } else if (numberLiteral instanceof DoubleLiteral) {
      double value = val.doubleValue();
      return E_floatLit.create(loc, typeGen.get_java_double(), value);

    } else if (numberLiteral instanceof FloatLiteral) {
      float value = val.floatValue();
      return E_floatLit.create(loc, typeGen.get_java_float(), value);

    } else if (numberLiteral instanceof LongLiteral) {
      long value = val.longValue();
      return E_intLit.create(loc, typeGen.get_java_long(), value);

    } else {
      throw new IllegalArgumentException(
          "Unrecognized NumberLiteral instance " + numberLiteral.getClass().toString());
    }
  }

    private Expression xlateFieldReference(FieldReference fieldReference) {
        EmitSourceRegion loc = xlateLocation(fieldReference);
        FieldBinding binding = fieldReference.binding;
        if (handleMissingTypes && binding == null) {
            return createUnimplementedExpression(fieldReference);
        }

        type_t type = xlateType(fieldReference.resolvedType);                             // the type the caller expects
        Expression receiver = xlateExpression(fieldReference.receiver);

        if (binding == ArrayBinding.ArrayLength) {
            return E_arraylength.create(loc, type, receiver);
        }

        if (handleMissingTypes && binding.declaringClass == null) {
            return createUnimplementedExpression(fieldReference);
        }
        ClassInfo ownerClass = getClassInfo(binding.declaringClass);
        
        ClassInfo thisClass = currentMethod.isLambda() ? currentMethod.lambdaOwnerClass : this.currentClass; // handles captured lambda state

        if (fieldReference.receiver.isThis() && thisClass.isSubclassOf(ownerClass))              // "this" object, up-cast
          {
            receiver = E_cast.create(receiver.getLoc(), ownerClass.getDrarinexType(), receiver,
                                                            PossiblyImplicit.PI_EXPLICIT);
        } else if (fieldReference.receiver.isSuper() && ownerClass != thisClass.superClass) {  // super, not current direct superclass; up-cast
            // Cast up through the ancestor classes, stopping at the owner class
            ClassInfo classInfo = thisClass.superClass.superClass;
            while (classInfo != null) {
                receiver = E_cast.create(receiver.getLoc(), classInfo.getDrarinexType(), receiver, PossiblyImplicit.PI_EXPLICIT);
                if (classInfo == ownerClass)
                    break;
                classInfo = classInfo.superClass;
            }
        } else {
            if (getClassInfo((ReferenceBinding)fieldReference.receiver.resolvedType) != ownerClass) {
                receiver = E_cast.create(receiver.getLoc(), ownerClass.getDrarinexType(), receiver, PossiblyImplicit.PI_EXPLICIT);
            }
        }
        if (binding.isStatic()) {
            // Convert a static field into an expression of comma, { receiver, static-var-variable }
            fe_global_variable_t staticField = getStaticField(binding);
            addXref(staticField, getXrefVerb(fieldReference), fieldReference.nameSourcePosition);
            Expression staticFieldReference = E_variable.create(loc, staticField.getType(), staticField);
            Expression rv = E_binary.create(loc, type, receiver, BinaryOp.BIN_COMMA, staticFieldReference);
            rv.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            return rv;
        }
        else {
            // Dereference the pointer-typed receiver, which has been cast to the owner class
            receiver = E_deref.create(receiver.getLoc(), receiver.getType().aspointer_type_tC().get_pointed_to(), receiver);
            field_t field = getField(binding);
            addXref(field, getXrefVerb(fieldReference), fieldReference.nameSourcePosition);
            Expression result = E_fieldAcc.create(loc, field.get_type(), receiver, field);

            // Cast the field access to the expected type when the declared field type differs from it
            if (!drarinexTypesEqual(type, result.getType())
                && (!handleMissingTypes || fieldReference.resolvedType != null)
                && !fieldReference.resolvedType.isCapture())
                result = castExpression(type, result, CastKind.CK_FROM_GENERICS);

            return result;
        }
    }

    private boolean currentMethodIsLambdaInNonstaticContext() {
        return currentMethod.isLambda() && currentClass.isLambdaWrapperInNonstaticContext();
    }

    private Expression createSingleNameFieldReference(EmitSourceRegion loc, String name, ClassInfo ownerClass) {
        return createSingleNameFieldReference(loc, name, ownerClass, false);
    }

    private Expression createSingleNameFieldReference(EmitSourceRegion loc, String name, ClassInfo ownerClass, boolean forceImplicit) {

        field_t field = ownerClass.getField(name);
        if (field == null) {
            if (handleMissingTypes) {
                return createUnimplementedExpression(loc);
            }
            throw new IllegalStateException("Unable to find field " + name + " in class " + ownerClass.getName());
        }

        if (currentMethod == null)
            throw new IllegalStateException("Attempted to call createSingleNameFieldReference outside of method translation");

        if (handleMissingTypes && currentMethod.getThisParam() == null) {
            return createUnimplementedExpression(loc);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());

        boolean accessInnerClassSyntheticFieldDirectly = (name.startsWith("val$") || name.equals(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME)) &&
                ownerClass == currentClass;
        int isImplicit = PossiblyImplicit.PI_IMPLICIT;
        if (!forceImplicit &&
            (currentMethod.isLambda() || ownerClass != currentClass || accessInnerClassSyntheticFieldDirectly ))
        {
            isImplicit = PossiblyImplicit.PI_EXPLICIT;
        }
        Expression thisDeref = E_deref.create(loc, currentClass.drarinexClass, thisVar);
        thisDeref.setIsImplicit(isImplicit);

        if (ownerClass != currentClass) {
            if (!currentMethod.isLambda()) {
                for (ClassInfo classInfo : currentClass.getEnclosingClasses(true)) {
                    if (classInfo == ownerClass) {
                        break;
                    }
                    if (classInfo.isSubclassOf(ownerClass)) {
                        // In the case where ownerClass is a parent of the current class,
                        // we should be able to rely on normal field resolution for "this"
                        thisVar = E_cast.create(thisVar.getLoc(), ownerClass.getDrarinexType(), thisVar, PossiblyImplicit.PI_EXPLICIT);
                        thisDeref = E_deref.create(loc, ownerClass.drarinexClass, thisVar);
                        thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                        break;
                    }
                    field_t outerThis = classInfo.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
                    if (handleMissingTypes && outerThis == null) {
                        return createUnimplementedExpression(loc);
                    }
                    // Add the missing synthetic outer "this" field on demand
                    if (outerThis == null) {
                        classInfo.addSyntheticThisFieldForNestedClass();
                        outerThis = classInfo.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
                    }

                    thisVar = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);

                    // If we're going to deref this in the next iteration or exit here,
                    // we need to implicitly get ownerClass's synthetic this$0 field
                    boolean isOuterMostDeref = classInfo.enclosingClass == ownerClass;
                    isImplicit = (isOuterMostDeref && !name.equals(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME)) ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT;
                    thisDeref = E_deref.create(loc, outerThis.get_type().aspointer_type_tC().get_pointed_to(), thisVar);
                    thisDeref.setIsImplicit(isImplicit);
                }
            }
            else {
                // Otherwise, we're referring to a field in an enclosing class from within a lambda.
                // thisVar (a captured "this" param of the lambda) should point to a wrapper class
                // that holds the outer class "this" object.
                //
                // Transform lambdaWrapper.__drarinex_captured_this().field into ownerClass.field


                field_t syntheticThisField = currentClass.getField(LAMBDA_SYNTHETIC_THIS_FIELD_NAME);
                Expression syntheticFieldAccess = E_fieldAcc.create(loc, syntheticThisField.get_type(), thisDeref, syntheticThisField);

                // The captured instance is the lambda's owner. A field of an enclosing class is
                // reached through this$0 hops; one inherited there is seen through a cast to
                // ownerClass.
                ClassInfo capturedClass = currentMethod.lambdaOwnerClass;
                while (capturedClass != ownerClass && !capturedClass.isSubclassOf(ownerClass)) {
                    field_t outerThis = capturedClass.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
                    Expression capturedDeref = E_deref.create(loc, capturedClass.drarinexClass, syntheticFieldAccess);
                    capturedDeref.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);
                    syntheticFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), capturedDeref, outerThis);
                    capturedClass = capturedClass.enclosingClass;
                }
                boolean fromSuperClass = capturedClass != ownerClass;
                if (fromSuperClass) {
                    // If accessing a field from our superclass, we need to add a cast to be able to see it
                    syntheticFieldAccess = E_cast.create(loc, ownerClass.getDrarinexType(), syntheticFieldAccess, PossiblyImplicit.PI_EXPLICIT);
                }
                thisDeref = E_deref.create(loc, syntheticFieldAccess.getType().aspointer_type_tC().get_pointed_to(), syntheticFieldAccess);
                thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            }
        }
        return E_fieldAcc.create(loc, field.get_type(), thisDeref, field);
    }

    private Expression xlateSingleNameVariableBinding(EmitSourceRegion loc, VariableBinding variableBinding) {
        return xlateSingleNameVariableBinding(loc, variableBinding, false, false, null);
    }

    private Expression xlateSingleNameVariableBinding(EmitSourceRegion loc, VariableBinding variableBinding,
        boolean forceImplicit, boolean isAssign, ExtendedEmitSourceRegion xrefLoc) {
        int xrefVerb = isAssign ? XrefVerb.MODIFY : XrefVerb.USE;
        String name = String.valueOf(variableBinding.name);
        boolean isNonStaticField = variableBinding instanceof FieldBinding && !((FieldBinding)variableBinding).isStatic();
        boolean isCapturedLocalVariable = isCapturedLocalVariable(variableBinding);
        // type id 11 is java.lang.String
        boolean isCapturedFromFinalLiteral =
            isCapturedLocalVariable && variableBinding.isFinal() && (!handleMissingTypes || variableBinding.type != null) &&
            (variableBinding.type.isPrimitiveType() || variableBinding.type.id == TypeIds.T_JavaLangString) && 
            variableBinding.constant() != Constant.NotAConstant;
        boolean isFinalFieldReferencedFromAnnotation = variableBinding.isFinal() && isNonStaticField && currentMethod == null;
        if (isCapturedFromFinalLiteral || isFinalFieldReferencedFromAnnotation) {
            // A captured final constant, or a final field referenced outside a method,
            // is translated as its constant value.
            return xlateConstant(variableBinding.constant());
        }
        if (isNonStaticField || isCapturedLocalVariable) {
            ClassInfo declaringClass;
            if (isCapturedLocalVariable) {
                declaringClass = currentClass;

                boolean isNonLambdaCapturedLocal = !currentMethod.isLambda();
                if (isNonLambdaCapturedLocal)
                    name = "val$" + name;
            } else {
                FieldBinding fieldBinding = (FieldBinding) variableBinding;
                field_t field = getField(fieldBinding);
                if (xrefLoc != null)
                    addXref(field, xrefLoc, xrefVerb);
                declaringClass = getClassInfo(fieldBinding.declaringClass);
            }
            return createSingleNameFieldReference(loc, name, declaringClass, forceImplicit);
        } else {
            // A static field or a local variable / parameter.
            variable_t variable;
            if (variableBinding instanceof FieldBinding) {
                variable = getStaticField((FieldBinding) variableBinding);
                if (xrefLoc != null)
                    addXref(variable, xrefLoc, xrefVerb);
            } else {
                variable = getLocalVariableOrParameter((LocalVariableBinding) variableBinding);
                if (xrefLoc != null)
                    addLocalXref((local_or_param_t)variable, xrefLoc, xrefVerb, currentMethod.drarinexFunc);
            }
            return E_variable.create(loc, variable.get_type(), variable);
        }
    }

    private Expression xlateQualifiedThisReference(QualifiedThisReference qualifiedThisReference) {
        EmitSourceRegion loc = xlateLocation(qualifiedThisReference);
        if (currentMethod.isLambda()) {
            return createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());
        ClassInfo qualifiedClassInfo = getClassInfo((ReferenceBinding)qualifiedThisReference.qualification.resolvedType);
        if (qualifiedThisReference.isQualifiedSuper()) {
            type_t type;
            if (qualifiedThisReference.qualification.resolvedType.isInterface())
                type = qualifiedClassInfo.getDrarinexType();
            else if (currentClass.hasEnclosingClass() && !currentClass.isStatic())
                type = thisVar.getType();
            else
                type = qualifiedClassInfo.superClass.getDrarinexType();
            thisVar = E_cast.create(loc, type, thisVar, PossiblyImplicit.PI_EXPLICIT);

            // For interfaces, static nested classes and non-nested classes
            // the cast result is used directly.
            if (qualifiedThisReference.qualification.resolvedType.isInterface()
                || !currentClass.hasEnclosingClass() || currentClass.isStatic()) {
                return thisVar;
            }
        }

        if (currentClass == qualifiedClassInfo) {
            if (qualifiedThisReference.isQualifiedSuper())
                thisVar.setType(qualifiedClassInfo.superClass.getDrarinexType());
            return thisVar;
        }

        processTypeRef(qualifiedThisReference.qualification);

        Expression thisDeref = E_deref.create(loc, thisVar.getType().aspointer_type_tC().get_pointed_to(), thisVar);
        field_t outerThis = currentClass.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
        if (handleMissingTypes && outerThis == null) {
            return createUnimplementedExpression(qualifiedThisReference);
        }
        Expression outerThisFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);

        for (ClassInfo classInfo : currentClass.getEnclosingClasses(false)) {
            if (classInfo == qualifiedClassInfo)
                break;

            thisDeref = E_deref.create(loc, classInfo.drarinexClass, outerThisFieldAccess);
            outerThis = classInfo.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
            if (handleMissingTypes && outerThis == null) {
                return createUnimplementedExpression(qualifiedThisReference);
            }
            outerThisFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);
        }
        if (qualifiedThisReference.isQualifiedSuper())
            outerThisFieldAccess.setType(qualifiedClassInfo.superClass.getDrarinexType());
        return outerThisFieldAccess;
    }

    private Expression xlateSingleNameReference(SingleNameReference singleNameReference) {
        ExtendedEmitSourceRegion eLoc = xlateLocationRemoveParenIfNecessary(singleNameReference, singleNameReference.token);
        // A VariableBinding means the name refers to a variable;
        // any other binding (like a type reference) is not translated
        Binding binding = singleNameReference.binding;
        if (!(binding instanceof VariableBinding)) {
            if (!handleMissingTypes)
                System.err.println("[WARNING] Unknown name: " + singleNameReference.toString());
            return createUnimplementedExpression(singleNameReference);
        }
        VariableBinding variableBinding = (VariableBinding) binding;

        return xlateSingleNameVariableBinding(eLoc.loc, variableBinding, false,
            isAssignedTo(singleNameReference), eLoc);
    }

    private Expression xlateThisReference(ThisReference thisReference) {
        if (thisReference instanceof QualifiedThisReference)
            return xlateQualifiedThisReference((QualifiedThisReference) thisReference);
        EmitSourceRegion loc = xlateLocation(thisReference);
        if (thisReference.isImplicitThis()) {
            // An implicit this has no source text of its own, so use the unknown region
            loc = EmitSourceRegion.getUnknownRegion();
        }

        if (currentMethod.isLambda()) {
            return createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
        }
        if (handleMissingTypes && currentMethod.getThisParam() == null) {
            return createUnimplementedExpression(thisReference);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());
        if (thisReference.isSuper())
            thisVar = E_cast.create(loc, currentClass.superClass.getDrarinexType(), thisVar, PossiblyImplicit.PI_EXPLICIT);

        return thisVar;
    }
    private Expression xlateQualifiedNameReference(QualifiedNameReference qualifiedNameReference) {
        EmitSourceRegion loc = xlateLocation(qualifiedNameReference);
        int finalXrefVerb = getXrefVerb(qualifiedNameReference);
        Binding firstBinding = qualifiedNameReference.binding;
        if (handleMissingTypes && (firstBinding == null || !firstBinding.isValidBinding())) {
            return createUnimplementedExpression(qualifiedNameReference);
        }
        FieldBinding[] otherBindings = qualifiedNameReference.otherBindings;
        Expression firstBindingExpr;
        if (firstBinding instanceof FieldBinding) {
            FieldBinding fieldBinding = (FieldBinding) firstBinding;
            if (fieldBinding.isStatic()) {
                fe_global_variable_t staticField = getStaticField(fieldBinding);
                int sourcePos = qualifiedNameReference.sourcePositions.length - 1;
                if (otherBindings != null) {
                    sourcePos -= otherBindings.length;
                }
                addXref(staticField, isEmptyArray(otherBindings) ? finalXrefVerb : XrefVerb.USE, qualifiedNameReference.sourcePositions[sourcePos]);
                firstBindingExpr = E_variable.create(loc, staticField.getType(), staticField);
            } else {
                Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());
                field_t field = getField(fieldBinding);
                addXref(field, isEmptyArray(otherBindings) ? finalXrefVerb : XrefVerb.USE, qualifiedNameReference.sourcePositions[0]);
                Expression receiver = E_deref.create(thisVar.getLoc(), thisVar.getType().aspointer_type_tC().get_pointed_to(), thisVar);
                receiver.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                firstBindingExpr = E_fieldAcc.create(loc, field.get_type(), receiver, field);
            }
        } else if (firstBinding instanceof LocalVariableBinding) {
            LocalVariableBinding localVariableBinding = (LocalVariableBinding) firstBinding;
            if (handleMissingTypes && localVariableBinding.type instanceof MissingTypeBinding) {
                return createUnimplementedExpression(qualifiedNameReference);
            }
            boolean isStaticFieldAccessOnCapturedLocalVariable = isCapturedLocalVariable(localVariableBinding) && !isEmptyArray(qualifiedNameReference.otherBindings) && qualifiedNameReference.otherBindings[0].isStatic();
            if (isStaticFieldAccessOnCapturedLocalVariable) {
                FieldBinding staticFieldBinding = qualifiedNameReference.otherBindings[0];
                fe_global_variable_t staticField = getStaticField(staticFieldBinding);
                otherBindings = Arrays.copyOfRange(qualifiedNameReference.otherBindings, 1, qualifiedNameReference.otherBindings.length);
                firstBindingExpr = E_variable.create(loc, staticField.getType(), staticField);
            } else {
                ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(qualifiedNameReference.sourcePositions[0]);
                firstBindingExpr = xlateSingleNameVariableBinding(eLoc.loc, localVariableBinding, false, false, eLoc);
            }
        } else if (handleMissingTypes) {
            return createUnimplementedExpression(qualifiedNameReference);
        } else {
            throw new IllegalStateException("Unrecognized first binding: " + firstBinding.getClass().getName());
        }
        if (isEmptyArray(otherBindings)) {
            return firstBindingExpr;
        }
        Expression result = firstBindingExpr;
        type_t type = xlateType(qualifiedNameReference.resolvedType);
        int fieldNo = qualifiedNameReference.sourcePositions.length - otherBindings.length;
        for (FieldBinding fieldBinding : otherBindings) {
            if (handleMissingTypes && fieldBinding == null) {
                return createUnimplementedExpression(qualifiedNameReference);
            }
            long dualFieldLoc = qualifiedNameReference.sourcePositions[fieldNo++];
            int xrefVerb = fieldNo == qualifiedNameReference.sourcePositions.length ? finalXrefVerb : XrefVerb.USE;
            if (fieldBinding == ArrayBinding.ArrayLength) {
                result = E_arraylength.create(result.getLoc(), type, result);
            } else {
                if (handleMissingTypes && (fieldBinding.declaringClass == null || fieldBinding.type == null || result.getType().isPointerToUnknownType())) {
                    return createUnimplementedExpression(qualifiedNameReference);
                }
                fe_class_type_t fieldDeclaringClass = getClass(fieldBinding.declaringClass);
                class_type_t resultClassType = result.getType().aspointer_type_tC().get_pointed_to().asclass_type_tC();
                if (!resultClassType.get_name().equals(fieldDeclaringClass.get_name())) {
                    result = E_cast.create(result.getLoc(), typeGen.make_VM_ref(fieldDeclaringClass), result, PossiblyImplicit.PI_EXPLICIT);
                }
                if (fieldBinding.isStatic()) {
                    fe_global_variable_t staticField = getStaticField(fieldBinding);
                    addXref(staticField, xrefVerb, dualFieldLoc);
                    E_variable staticFieldExpr = E_variable.create(loc, staticField.getType(), staticField);
                    result = E_binary.create(loc, staticFieldExpr.getType(), result, BinaryOp.BIN_COMMA, staticFieldExpr);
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
        if (!drarinexTypesEqual(type, result.getType())
            && (!handleMissingTypes || qualifiedNameReference.resolvedType != null)
            && !qualifiedNameReference.resolvedType.isCapture()
            ) {
            result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
        }
        return result;
    }

    private Expression xlateConstant(Constant constant) {
        return optimizeConstantExpression(constant, null);
    }

    private Condition xlateCondition(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        Expression condExpr = xlateExpression(expression);
        if (condExpr == null) {
            condExpr = createBooleanLiteral(EmitSourceRegion.getUnknownRegion(), true);
        } else if ((!handleMissingTypes || expression.resolvedType != null) && expression.resolvedType.id == TypeIds.T_JavaLangBoolean) {
            condExpr = xlateImplicitUnboxing(TypeBinding.BOOLEAN, expression, condExpr);
        }
        return CN_expr.create(condExpr);
    }

    private Expression xlateExpression(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        try {
            return xlateExpressionInternal(expression);
        } catch (SourceLocationRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            EmitSourceRegion sourceRegion = xlateLocation(expression);
            if (sourceRegion.isUnknown()) {
                throw e;
            }
            throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(), sourceRegion.getLine(), sourceRegion.getColumn());
        }
    }

    private Expression xlateExpressionInternal(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        if (expression == null) {
            return null;
        }
        Expression result = null;
        if (expression instanceof NullLiteral) {
            result = xlateNullLiteral((NullLiteral) expression);
        } else if (expression instanceof NumberLiteral) {
            result = xlateNumberLiteral((NumberLiteral) expression);
        } else if (expression instanceof SingleNameReference) {
            result = xlateSingleNameReference((SingleNameReference) expression);
        } else if (expression instanceof QualifiedNameReference) {
            result = xlateQualifiedNameReference((QualifiedNameReference) expression);
        } else if (expression instanceof ThisReference) {
            result = xlateThisReference((ThisReference) expression);
        } else if (expression instanceof TrueLiteral) {
            result = xlateTrueLiteral((TrueLiteral) expression);
        } else if (expression instanceof FalseLiteral) {
            result = xlateFalseLiteral((FalseLiteral) expression);
        } else if (expression instanceof BinaryExpression) {
            result = xlateBinaryExpression((BinaryExpression) expression);
        } else if (expression instanceof Assignment) {
            result = xlateAssignment((Assignment) expression);
        } else if (expression instanceof UnaryExpression) {
            result = xlateUnaryExpression((UnaryExpression) expression);
        } else if (expression instanceof ClassLiteralAccess) {
            result = xlateClassLiteralAccess((ClassLiteralAccess) expression);
        } else if (expression instanceof StringLiteral) {
            result = xlateStringLiteral((StringLiteral) expression);
        } else if (expression instanceof CastExpression) {
            result = xlateCast((CastExpression) expression);
        } else if (expression instanceof AllocationExpression) {
            result = xlateAllocation((AllocationExpression) expression);
        } else if (expression instanceof MessageSend) {
            result = xlateMessageSend((MessageSend) expression);
        } else if (expression instanceof FieldReference) {
            result = xlateFieldReference((FieldReference) expression);
        } else if (expression instanceof ArrayAllocationExpression) {
            result = xlateArrayAllocation((ArrayAllocationExpression) expression);
        } else if (expression instanceof ArrayReference) {
            result = xlateArrayReference((ArrayReference) expression);
        } else if (expression instanceof ArrayInitializer) {
            result = xlateArrayInitializerExpression((ArrayInitializer) expression);
        } else if (expression instanceof InstanceOfExpression) {
            result = xlateInstanceOfExpression((InstanceOfExpression) expression);
        } else if (expression instanceof ConditionalExpression) {
            result = xlateConditionalExpression((ConditionalExpression) expression);
        } else if (expression instanceof LambdaExpression) {
            result = xlateLambdaExpression((LambdaExpression) expression);
        } else if (expression instanceof ReferenceExpression) {
            result = xlateReferenceExpression((ReferenceExpression) expression);
        } else if (expression instanceof Annotation) {
            processAnnotation((Annotation) expression);
            return createUnimplementedExpression(expression);
        } else {
            throw new IllegalStateException("Unimplemented expression type: " + expression.getClass().getName());
        }
        if (!(expression instanceof Literal)) {
            Constant constant = getOptimizedConstant(expression);
            result = optimizeConstantExpression(constant, result);
        }
        return result;
    }

    private Expression xlateReferenceExpression(ReferenceExpression referenceExpr) {
        if (handleMissingTypes) {
            if (referenceExpr.resolvedType == null) {
                return createUnimplementedExpression(referenceExpr);
            }
        }

        return new LambdaCreator(referenceExpr).createConstructorInvocation();
    }

    private Constant getOptimizedConstant(com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expression) {
        Constant constant = expression.constant;
        if (expression instanceof BinaryExpression) {
            BinaryExpression binaryExpression = (BinaryExpression) expression;
            int operator = bitsToOperatorId(binaryExpression.bits);
            boolean isNullLiteralComparison = (binaryExpression.left.resolvedType != null)
                && (binaryExpression.right.resolvedType != null)
                && (operator == OperatorIds.EQUAL_EQUAL || operator == OperatorIds.NOT_EQUAL)
                && binaryExpression.left.resolvedType.id == TypeIds.T_null
                && binaryExpression.right.resolvedType.id == TypeIds.T_null
                ;
            if (isNullLiteralComparison) {
                constant = BooleanConstant.fromValue(operator == OperatorIds.EQUAL_EQUAL);
            }
        }
        return constant;
    }

    private class LambdaCreator {
        private EmitSourceRegion loc;
        private String mangledLambdaClassName;
        private String ownerMethodSelectorName;
        private boolean ownerMethodStatic;
        private MethodBinding lambdaMethod;
        private MethodBinding functionalInterfaceMethod;
        private List<TypeBinding> lambdaParameters;
        private Argument[] lambdaFuncArgs;
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement;
        private fe_class_type_t methodReferenceReceiverType;
        // receiver expression on the left-hand side of a method reference
        private com.android.jack.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;
        private boolean methodReferenceIsConstructorRef;
        private boolean methodReferenceIsArrayConstructorRef;
        private String methodReferenceReceiverName;
        private SyntheticArgumentBinding[] outerLocalVariables;
        private type_t lambdaExprType;
        private fe_class_type_t functionalInterface;
        private ClassInfo owningClass;
        // the lambda class generated under the hood
        private ClassInfo lambdaClass;
        private fe_function_t lambdaFunc;
        // constructor of the lambda class
        private fe_function_t lambdaCtor;
        private int instance;
        private List<parameter_t> constructorParameters;

        /**
         * Initializes the fields shared by lambda expressions and method references.
         */
        public LambdaCreator(EmitSourceRegion loc,
                MethodBinding lambdaMethod,
                Argument[] lambdaFuncArgs,
                com.android.jack.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement,
                ReferenceBinding functionalInterface,
                SyntheticArgumentBinding[] outerLocalVariables) {
            this.loc = loc;
            this.ownerMethodSelectorName = currentMethod.selectorName;
            this.ownerMethodStatic = (currentMethod.drarinexFunc.getDeclFlags() & DeclFlags.DF_STATIC) != 0;
            this.lambdaMethod = lambdaMethod;
            this.lambdaFuncArgs = lambdaFuncArgs;
            this.lambdaBodyStatement = lambdaBodyStatement;
            this.functionalInterfaceMethod = functionalInterface.getSingleAbstractMethod(cu.scope, false);
            this.outerLocalVariables = outerLocalVariables;
            this.lambdaExprType = xlateType(functionalInterface);

            if (functionalInterface instanceof IntersectionTypeBinding18) {
                IntersectionTypeBinding18 intersectionType = (IntersectionTypeBinding18)functionalInterface;
                TypeBinding samType = intersectionType.getSAMType(cu.scope);
                if (samType == null) {
                    throw new IllegalStateException("couldn't get SAM type from intersection type");
                }
                this.functionalInterface = JackASTEmitter.this.getClass(samType);
            } else {
                this.functionalInterface = lambdaExprType.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_t();
            }

            this.owningClass = currentMethod.lambdaOwnerClass != null ? currentMethod.lambdaOwnerClass : currentClass;

            String functionalInterfaceName = this.functionalInterface.get_name();
            this.instance = currentMethod.getLambdaNameDiscriminator(functionalInterfaceName);

            this.lambdaParameters = Arrays.asList(lambdaMethod.parameters);
        }

        /**
         * Initializes this LambdaCreator with fields from a LambdaExpression.
         * @param lambdaExpr the LambdaExpression
         */
        public LambdaCreator(LambdaExpression lambdaExpr) {
            this(xlateLocation(lambdaExpr), lambdaExpr.getMethodBinding(), lambdaExpr.arguments, lambdaExpr.body, (ReferenceBinding)lambdaExpr.resolvedType, lambdaExpr.outerLocalVariables);
            int size = lambdaParameters.size();

            // Keep only the trailing parameters that match the lambda's own arguments.
            lambdaParameters = lambdaParameters.subList(size - lambdaFuncArgs.length, size);
        }

        private void initializeMethodReferenceData(ReferenceExpression referenceExpr) {
            this.methodReferenceReceiverType = JackASTEmitter.this.getClass(referenceExpr.receiverType);
            this.methodReferenceLHS = referenceExpr.lhs;
            this.methodReferenceIsConstructorRef = referenceExpr.isConstructorReference();
            this.methodReferenceIsArrayConstructorRef = referenceExpr.isArrayConstructorReference();

            // The receiver takes the variable's name when the left side is a simple name,
            // otherwise a synthetic one.
            if (methodReferenceLHS instanceof SingleNameReference) {
                SingleNameReference varRef = (SingleNameReference)methodReferenceLHS;
                this.methodReferenceReceiverName = String.valueOf(varRef.token);
            } else {
                this.methodReferenceReceiverName = METHOD_REFERENCE_SYNTHETIC_FIELD_NAME;
            }
        }

        /**
         * Initializes this LambdaCreator with fields from a ReferenceExpression.
         * @param referenceExpr the ReferenceExpression
         */
        public LambdaCreator(ReferenceExpression referenceExpr) {
            // A method reference has no arguments or body of its own.
            this(xlateLocation(referenceExpr), referenceExpr.getMethodBinding(), null, null, (ReferenceBinding)referenceExpr.resolvedType, new SyntheticArgumentBinding[0]);
            initializeMethodReferenceData(referenceExpr);
        }

        /**
         * Builds the lambda class in order: its name, class declaration, constructor
         * declaration and definition, and lambda function declaration and definition.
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

        /*
         * Here's how the name is derived:
         *   <ClassName>.<OwnerMethodName>_<ParamType>.../<gen><FunctionalInterfaceName>_instance_<id>
         * The owner method part is left out when the current method already has a lambda owner class.
         */
        private void initializeLambdaClassName() {
            StringBuilder className = new StringBuilder();

            className.append(currentClass.getName());

            if (currentMethod.lambdaOwnerClass == null)
            {
                className.append(".");

                if (ownerMethodSelectorName.equals("<init>"))
                    className.append(currentClass.sourceName);  // Use the java name of the constructor method, not the fake qname
                else
                    className.append(ownerMethodSelectorName);

                for (TypeBinding paramType : currentMethod.paramTypes) {
                    className.append("_");
                    className.append(getQualifiedTypeName(paramType));
                }
            }

            className.append("/<gen>");
            className.append(functionalInterface.get_name());
            className.append("_instance_");
            className.append(instance);

            this.mangledLambdaClassName = className.toString();
        }

        private void generateLambdaClassDecl() {
            // Create a class for it
            fe_class_type_t clazz = JackASTEmitter.this.getClass(mangledLambdaClassName, loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC);

            // Add the interface
            clazz.addSimpleParent(functionalInterface.asclass_or_instantiation_ptr());
            // And object
            clazz.addSimpleParent(getJavaLangObject().asclass_or_instantiation_ptr());

            ClassInfo lambdaInfo = new ClassInfo(clazz);
            lambdaInfo.setEnclosingClass(owningClass);
            classInfos.put(mangledLambdaClassName, lambdaInfo);

            // Add a synthetic field to keep track of the enclosing 'this'
            if (!ownerMethodStatic)
                lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, owningClass.getDrarinexType());

            // Now add other captured args, taken in reverse order.
            List<SyntheticArgumentBinding> outerLocalVars =  Arrays.asList(outerLocalVariables);
            ListIterator<SyntheticArgumentBinding> sArgIter = outerLocalVars.listIterator(outerLocalVars.size());
            while (sArgIter.hasPrevious())
            {
                SyntheticArgumentBinding arg = sArgIter.previous();
                if (arg.type != null)
                {
                    // We skip arguments whose name starts with a 'this$', signifying a synthetic
                    // this argument.
                    if (String.valueOf(arg.actualOuterLocalVariable.name).startsWith("this$")) continue;

                    type_t argType = xlateType(arg.type);
                    lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC, String.valueOf(arg.actualOuterLocalVariable.name), argType);
                    lambdaInfo.addOuterLocalVar(arg);
                }
                else
                    throw new IllegalStateException("null type for outerlocal");
            }

            if (requiresMethodReferenceInstanceField())
            {
                lambdaInfo.addField(EmitSourceRegion.getUnknownRegion(),
                                    DeclFlags.DF_NONE,
                                    AccessKeyword.AK_PUBLIC,
                                    methodReferenceReceiverName,
                                    typeGen.make_VM_ref(methodReferenceReceiverType));
            }

            JackASTEmitter.this.classes.put(mangledLambdaClassName, clazz);
            tu.makeClassDefinition(clazz);
            lambdaClass = lambdaInfo;
        }

        private alternative_names_t getAlternativeNames(String lambdaFuncParamSignatures)
        {
            alternative_names_t names = alternative_names_t.create();
            names.setSimpleName(getSimpleName());
            names.setSearchName(getSearchName());
            names.setListingName(getListingName());
            names.setDisplayName(getDisplayName(lambdaFuncParamSignatures));
            names.setHtmlDisplayName(getHTMLDisplayName(lambdaFuncParamSignatures));

            return names;
        }

        private String generateAlternativeNamesPreamble()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(isMethodReference() ? "<method reference" : "<lambda");
            builder.append(" implementing ");
            builder.append(functionalInterface.get_name());
            builder.append(">.");

            return builder.toString();
        }

        private String getSimpleName()
        {
            return String.valueOf(functionalInterfaceMethod.selector);
        }

        private String getSearchName()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(functionalInterface.get_name());
            builder.append(".");
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        private String getListingName()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        private String getDisplayName(String lambdaFuncParamSignatures)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));
            builder.append("(");
            builder.append(lambdaFuncParamSignatures);
            builder.append(")");

            return builder.toString();
        }

        private String getSpan(String className, String body)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("<span class=\"");
            builder.append(className);
            builder.append("\">");
            builder.append(body);
            builder.append("</span>");

            return builder.toString();
        }

        private String getHTMLDisplayName(String lambdaFuncParamSignatures)
        {
            StringBuilder builder = new StringBuilder();

            if (isMethodReference())
                builder.append("&ltmethod reference implementing ");
            else
                builder.append("&ltlambda implementing ");

            builder.append(getSpan("func-container", functionalInterface.get_name()));
            builder.append("&gt.");
            builder.append(getSpan("func-name", String.valueOf(functionalInterfaceMethod.selector)));
            builder.append("(");

            if (!lambdaFuncParamSignatures.isEmpty())
                builder.append(getSpan("func-args", lambdaFuncParamSignatures));

            builder.append(")");

            return builder.toString();
        }

        private boolean requiresMethodReferenceInstanceField()
        {
            return isMethodReference() &&
                   !lambdaMethod.isStatic() &&          // static refs never have receivers
                   !methodReferenceIsConstructorRef &&  // c'tor refs never have receivers
                   !isUnboundMethodReference();         // unbound refs get the receiver as a parameter
        }

        private boolean isUnboundMethodReference()
        {
            return isMethodReference() &&
                   methodReferenceLHS.isTypeReference() &&          // only unbound refs have a type on the LHS
                   !methodReferenceIsArrayConstructorRef &&         // array ctor refs have type LHS as well but they shouldn't be treated as unbound method refs
                   !methodReferenceIsConstructorRef &&              // likewise refs
                   !lambdaMethod.isStatic();
        }

        private void generateLambdaFuncDecl() {
            int declFlags = DeclFlags.DF_NONE;
            // all lambda methods are virtual
            declFlags |= DeclFlags.DF_VIRTUAL;
            // and final:
            declFlags |= DeclFlags.DF_FINAL;
            type_t returnType = xlateType(lambdaMethod.returnType);
            // we know that lambda methods are non-vararg:
            vector_type_t paramTypes = vector_type_t.create();
            ArrayList<String> paramTypeSignatures = new ArrayList<>();
            // the lambda class's 'this' type:
            paramTypes.push_back(lambdaClass.getDrarinexType());

            if (isUnboundMethodReference())
            {
                // For an unbound reference such as Foo::f, the receiver of type Foo
                // is passed as the first parameter after 'this'.
                paramTypes.push_back(typeGen.make_VM_ref(methodReferenceReceiverType));
                paramTypeSignatures.add(methodReferenceReceiverType.get_name());
            }

            for (TypeBinding paramType : lambdaParameters) {
                type_t xlatedParamType = xlateType(paramType);
                paramTypes.push_back(xlatedParamType);
                paramTypeSignatures.add(getQualifiedTypeName(paramType));
            }

            String lambdaFuncParamSignatures = paramTypeSignatures.stream().collect(Collectors.joining(", "));
            String mangledMethodName = mangledLambdaClassName + "." + String.valueOf(functionalInterfaceMethod.selector)
                            + "(" + lambdaFuncParamSignatures + ")" + getQualifiedTypeName(lambdaMethod.returnType);

            vector_type_t exceptionSpecifications = vector_type_t.create();
            if (lambdaMethod.thrownExceptions != null) {
                for (ReferenceBinding exception : lambdaMethod.thrownExceptions) {
                    exceptionSpecifications.push_back(xlateType(exception));
                }
            }

            function_type_t funcType = function_type_t.get_function(paramTypes, returnType,
                xlateFunctionTypeFlags(false, false), new BitmapByte(), null,
                PerInvocationInfo.getInvocInfo().getTypeCache());

            // now add this method decl to the drarinex ast model:
            lambdaFunc = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC,
                mangledMethodName, funcType, false, getAlternativeNames(lambdaFuncParamSignatures));
            tu.addFunction(lambdaFunc);
        }

        private void generateCtorDecl()
        {
            vector_type_t paramTypesVector = vector_type_t.create();
            List<type_t> paramTypes = new ArrayList<>();
            this.constructorParameters = new ArrayList<parameter_t>();
            List<String> paramTypeSignatures = new ArrayList<>();

            /* the lambda object is the first parameter, followed by the enclosing
             * 'this' if the owner method is not static:
             */
            type_t wrapperType = lambdaClass.getDrarinexType();
            paramTypes.add(wrapperType);

            if (!ownerMethodStatic) {
                type_t syntheticThisType = owningClass.getDrarinexType();
                paramTypes.add(syntheticThisType);
                paramTypeSignatures.add(owningClass.getDrarinexTypeName());
            }

            /* capture outer local vars lexically scoped by the function in which
             * the lambda is declared:
             */
            for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars)
            {
                type_t argType = xlateType(arg.type);
                paramTypes.add(argType);
                paramTypeSignatures.add(getQualifiedTypeName(arg.type));
            }

            if (requiresMethodReferenceInstanceField()) {
                type_t argType = typeGen.make_VM_ref(methodReferenceReceiverType);
                paramTypes.add(argType);
                paramTypeSignatures.add(methodReferenceReceiverType.get_name());
            }

            for (type_t paramType : paramTypes)
                paramTypesVector.push_back(paramType);

            // Constructors return void
            type_t returnType = typeGen.get_void();

            // A Java constructor is a lot like a regular function, although having different properties;
            // we can represent it using a fe_function_t with a special (compiler-generated) attribute
            function_type_t funcType = function_type_t.get_function(paramTypesVector, returnType, xlateFunctionTypeFlags(false, false), new BitmapByte(), null,
                PerInvocationInfo.getInvocInfo().getTypeCache());

            String mangledCtorName = getLambdaConstructorName(mangledLambdaClassName, paramTypeSignatures);
            int declFlags = DeclFlags.DF_NONE;
            declFlags |= DeclFlags.DF_COMPILER_GENERATED;
            lambdaCtor = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC, mangledCtorName, funcType, true, null);

            for (int i = 0; i < paramTypes.size(); ++i)
            {
                type_t paramType = paramTypes.get(i);
                this.constructorParameters.add(parameter_t.create(loc, DeclFlags.DF_NONE, i == 0 ? "this" : "arg" + i, paramType, lambdaCtor, i, null));
            }
        }

        private void generateCtorDefinition() {
            /* Synthetic constructor: the captured fields are initialized from the
             * constructor parameters, and the body itself is empty.
             */
            ArrayList<CtorInit> ctorInits = generateLambdaCtorInits();
            lambdaCtor.setInits(ctorInits);

            block_scope_t ctorScope = block_scope_t.create(lambdaCtor, null, false, false);
            ArrayList<Statement> stmts = new ArrayList<>();
            S_compound body = S_compound.create(loc, stmts, ctorScope);
            lambdaCtor.setBody(body);
        }

        private ArrayList<CtorInit> generateLambdaCtorInits() {
            ArrayList<CtorInit> inits = new ArrayList<>();
            Iterator<parameter_t> paramIterator = this.constructorParameters.subList(1, this.constructorParameters.size()).iterator();

            if ((this.constructorParameters.size() - 1 != this.lambdaClass.fields.size()) && paramIterator.hasNext()) {
                throw new IllegalStateException("There are more parameters to the lambdaconstructor than expected");
            }

            for (field_t field : this.lambdaClass.getAllNonStaticFields()) {
                parameter_t param = paramIterator.next();
                if (param != null) {
                    E_variable var = E_variable.create(loc, param.getType(), param);
                    inits.add(MemberInit.create(loc, IN_expr.create(var), field,
                                                MemberInitSyntacticForm.MISF_COMPILER_GENERATED));
                } else {
                    throw new IllegalArgumentException("Encountered null parameter");
                }
            }
            return inits;
        }


        private String getLambdaConstructorName(String lambdaClassName, List<String> paramTypeSignatures) {
            StringBuilder mangledCtorName = new StringBuilder();
            mangledCtorName.append(lambdaClassName);
            mangledCtorName.append(".<init>(");

            if (!paramTypeSignatures.isEmpty()) {
                mangledCtorName.append(paramTypeSignatures.get(0));
                List<String> remainingTypeSignatures = paramTypeSignatures.subList(1, paramTypeSignatures.size());

                for (String paramTypeSignature : remainingTypeSignatures) {
                    mangledCtorName.append(", ");
                    mangledCtorName.append(paramTypeSignature);
                }
            }

            mangledCtorName.append(")");
            mangledCtorName.append("void");

            return mangledCtorName.toString();
        }

        private S_compound generateMethodReferenceSyntheticBody()
        {
            // scope for the synthetic body:
            currentMethod.createScope(false, false);

            try
            {

            // The body forwards the call to the referenced method:
            MethodInfo methodReference = null;

            if (!methodReferenceIsArrayConstructorRef)
            {
                methodReference = getMethodInfo(lambdaMethod);
                if (methodReferenceReceiverType.is_java_array())
                    tu.addFunction(methodReference.drarinexFunc);
            }

            ArrayList<Expression> xlatedArgs = new ArrayList<>();
            boolean isStatic = lambdaMethod.isStatic();
            int paramNum = 1;

            // now generate and add the receiver object if needed
            if (!methodReferenceIsConstructorRef && !methodReference.isStatic())
            {
                Expression receiver;
                if (isUnboundMethodReference())
                {
                    // Use the first parameter after 'this' as the receiver
                    parameter_t receiverParam = currentMethod.parameters.get("arg" + paramNum++);
                    receiver = E_variable.create(loc, receiverParam.getType(), receiverParam);
                }
                else
                    receiver = createSingleNameFieldReference(loc, methodReferenceReceiverName, currentClass);

                xlatedArgs.add(receiver);
            }

            for (int i = 0; i < lambdaMethod.parameters.length; i++)
            {
                String lambdaFuncArgName = "arg" + paramNum++;

                parameter_t param = currentMethod.parameters.get(lambdaFuncArgName);
                Expression arg = E_variable.create(loc, param.getType(), param);
                xlatedArgs.add(arg);
            }

            Expression returnExpression;
            if (methodReferenceIsConstructorRef)
            {
                FrontierAPISwig.Initializer initializer;

                if (methodReferenceIsArrayConstructorRef)
                    initializer = IN_arrayDims.create(xlatedArgs);
                else
                    initializer = IN_ctor.create(methodReference.drarinexFunc, null, xlatedArgs, null);

                returnExpression = createNewExpression(loc, typeGen.make_VM_ref(methodReferenceReceiverType), initializer, methodReferenceReceiverType, PossiblyImplicit.PI_EXPLICIT);
            }
            else
            {
                // call the referenced method through a plain E_variable
                Expression func = E_variable.create(loc, methodReference.drarinexFunc.get_type(), methodReference.drarinexFunc);
                E_funCall funCall = E_funCall.create(loc, methodReference.drarinexFunc.get_return_type(), func, xlatedArgs);
                funCall.setIsMethodCall(!isStatic);
                funCall.setIsEmitTimeVirtual(!isStatic);  // Java's default is virtual dispatch
                returnExpression = funCall;
            }

            Statement statement;
            if(returnExpression.get_type_t().is_void()) {
                statement = S_expr.create(loc, returnExpression);
            } else {
                statement = S_return.create(loc, returnExpression);
            }

            ArrayList<Statement> statements = new ArrayList<>();
            statements.add(statement);
            return S_compound.create(loc, statements, currentMethod.getCurrentScope());

            }
            finally
            {
                currentMethod.popScope();
            }
        }

        private void generateLambdaFuncDefinition() {
            // Save the current state while the lambda function is defined:
            ClassInfo saveCls = currentClass;
            MethodInfo saveMethod = currentMethod;

            // we'll use a synthetic "class" to hold the lambda method:
            currentClass = lambdaClass;

            // now construct the method info for the lambda function:
            currentMethod = new MethodInfo(lambdaFunc, lambdaMethod.parameters,
                                           lambdaMethod.returnType,
                                           String.valueOf(functionalInterfaceMethod.selector),
                                           owningClass);
            methodInfos.put(lambdaFunc.getName(), currentMethod);

            // "this" comes first: it is the lambda object itself:
            currentMethod.addParameter(loc, "this", DeclFlags.DF_NONE, lambdaClass.getDrarinexType(), null);

            int methodReferenceArgNum = 1;

            if (isUnboundMethodReference())
            {
                // For unbound method references, we need to push on a parameter that
                // represents the instance of class this method is called from
                currentMethod.addParameter(loc, "arg" + methodReferenceArgNum++, DeclFlags.DF_NONE,
                                           typeGen.make_VM_ref(methodReferenceReceiverType), null);
            }

            for (int i = 0; i < lambdaParameters.size(); i++)
            {
                type_t type = xlateType(lambdaParameters.get(i));

                if(isMethodReference())
                {
                    String name = "arg" + methodReferenceArgNum++;
                    currentMethod.addParameter(loc, name, DeclFlags.DF_NONE, type, null);

                }
                else
                {
                    Argument param = lambdaFuncArgs[i];
                    String name = String.valueOf(param.name);
                    LocalVariableBinding binding = param.binding;
                    vector_annotation_t annotations = null;

                    int declarationFlags = modifiersToDeclarationFlags(param.modifiers);

                    if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                        declarationFlags |= DeclFlags.DF_ANNOTATED;
                        annotations = xlateAnnotationBindings(binding.getAnnotations());
                    }

                    EmitSourceRegion paramLoc = xlateLocation(param);
                    parameter_t covParam = currentMethod.addParameter(paramLoc, name, declarationFlags, type, annotations);

                    addLocalXref(covParam, XrefVerb.DECLARE, currentMethod.drarinexFunc, param);
                }
            }
            if(!isMethodReference())
            {
                saveCls.addLambdaMethod(lambdaMethod, currentMethod);
            }

            // Generate the body; errors in it are recoverable.
            try
            {
                lambdaFunc.setBody(generateLambdaFuncDefinitionBody());
            } catch (Exception e) {
                String lambdaName = currentMethod.drarinexFunc.get_pretty_name();
                errorState.handleRecoverableError(e, "Body of lambda '" + lambdaName + "'");
            }
            // and restore what we had:
            currentMethod = saveMethod;
            currentClass = saveCls;
        }

        private S_compound generateLambdaFuncDefinitionBody() {
            if (isMethodReference()) {
                return generateMethodReferenceSyntheticBody();
            } else if (lambdaBodyStatement instanceof Block) {
                return xlateBlock((Block) lambdaBodyStatement);
            } else if (lambdaBodyStatement instanceof com.android.jack.eclipse.jdt.internal.compiler.ast.Expression) {
                com.android.jack.eclipse.jdt.internal.compiler.ast.Expression lambdaBodyExpression = (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression) lambdaBodyStatement;
                currentMethod.createScope(false, false);
                try {
                    Expression retExpr = xlateExpression(lambdaBodyExpression);
                    retExpr = xlateImplicitCast(lambdaBodyExpression, retExpr, currentMethod.returnType);
                    Statement retStmt;
                    if (lambdaMethod.isVoidMethod()) {
                        retStmt = S_expr.create(loc, retExpr);
                    } else {
                        retStmt = S_return.create(loc, retExpr);
                    }
                    ArrayList<Statement> bodyStmtList = new ArrayList<>();
                    bodyStmtList.add(retStmt);
                    return S_compound.create(loc, bodyStmtList, currentMethod.getCurrentScope());
                } finally {
                    currentMethod.popScope();
                }
            } else {
                throw new IllegalStateException("Lambda body is not a block nor an expression");
            }
        }

        private Expression createConstructorInvocation() {
            initialize();

            // 1. constructor args
            ArrayList<Expression> args = new ArrayList<>();
            // Inside a lambda that itself captured this, the outer instance is taken from its
            // __drarinex_captured_this field rather than from the wrapper's own this.
            if (!ownerMethodStatic) {
                if (currentMethodIsLambdaInNonstaticContext()) {
                    args.add(createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass));
                } else {
                    E_variable wrapperThis = E_variable.create(loc, currentMethod.getThisParam().getType(),
                            currentMethod.getThisParam());
                    args.add(wrapperThis);
                }
            }
            // referenced outer local variables
            for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars) {
                LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
                args.add(xlateSingleNameVariableBinding(loc, variableBinding));
            }
            if (requiresMethodReferenceInstanceField()) {
                args.add(xlateExpression(methodReferenceLHS));
            }
            // 2. initializer
            FrontierAPISwig.Initializer init = IN_ctor.create(lambdaCtor, null, args, new ArrayList<>());
            // 3. use the init
            Expression newExpr = createNewExpression(loc, lambdaClass.getDrarinexType(), init, lambdaClass.drarinexClass,
                    PossiblyImplicit.PI_EXPLICIT);

            // the actual type of the lambda expression
            return E_cast.create(loc, lambdaExprType, newExpr, CastKind.CK_IMPLICIT);
        }
    }
    private Expression xlateConditionalExpression(ConditionalExpression condExpr) {
        EmitSourceRegion loc = xlateLocation(condExpr);
        type_t type = xlateType(condExpr.resolvedType);
        Expression condition = xlateExpression(condExpr.condition);
        condition = xlateImplicitCast(condExpr.condition, condition, TypeBinding.BOOLEAN);
        Expression thenExpr = xlateExpression(condExpr.valueIfTrue);
        Expression elseExpr = xlateExpression(condExpr.valueIfFalse);
        thenExpr = xlateImplicitCast(condExpr.valueIfTrue, thenExpr, condExpr.resolvedType);
        elseExpr = xlateImplicitCast(condExpr.valueIfFalse, elseExpr, condExpr.resolvedType);
        return E_cond.create(loc, type, condition, thenExpr, elseExpr, CondExprKind.CEK_TERNARY);
    }

    private Expression xlateVarargs(ArrayBinding paramType,
            com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] arguments) {
        type_t xlatedParamType = xlateType(paramType);
        // The varargs are being passed directly
        if (arguments != null && arguments.length == 1) {
            com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[0];

            if (handleMissingTypes && argument.resolvedType == null) {
                // TODO: Do something sensible here
            } else if (argument.resolvedType.id == TypeIds.T_null
                    || (argument.resolvedType.isArrayType() && argument.resolvedType.isCompatibleWith(paramType))) {
                Expression xlatedArgument = xlateExpression(argument);

                // Note that there's a convenient type compatibility check done in here
                xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
                return xlatedArgument;
            }
        }

        // We need to pass in varargs as an array of some sort. We'll do so by synthesizing an aggregate
        ArrayList<FrontierAPISwig.Initializer> varArgsInit = new ArrayList<>();
        if (!isEmptyArray(arguments)) {
            // Since javac supports weird (but stupid) mixes of passing multi-dim arrays as trailing "varargs", we
            // need to calculate what the type of "each" of the passed entries to the varargs array will be - they
            // can be an array of varargs, or they can be single elements.
            int paramTypeDimension = paramType.dimensions;
            TypeBinding paramLeafType = paramType.leafComponentType;
            TypeBinding expectedTypeOfEachVararg =
                    (paramTypeDimension == 1) ? paramLeafType
                            : cu.scope.createArrayType(paramLeafType, paramTypeDimension - 1);

            for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument : arguments) {
                Expression xlatedArgument = xlateExpression(argument);

                // Note that there's a convenient type compatibility check done in here
                xlatedArgument = xlateImplicitCast(argument, xlatedArgument, expectedTypeOfEachVararg);
                varArgsInit.add(IN_expr.create(xlatedArgument));
            }
        }

        FrontierAPISwig.Initializer arrayInit = IN_aggregate.create(varArgsInit, null);
        return createNewExpression(EmitSourceRegion.getUnknownRegion(), xlatedParamType, arrayInit,
                xlatedParamType.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_tC(),
                PossiblyImplicit.PI_IMPLICIT);
    }

    private void xlateMethodCallArguments(MethodBinding methodBinding,
            com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] arguments,
            ArrayList<Expression> xlatedArgs) {
        if (methodBinding.parameters != Binding.NO_PARAMETERS) {
            for (int i = 0; i < methodBinding.parameters.length; i++) {
                TypeBinding paramType = methodBinding.parameters[i];
                boolean isVarargsParam = methodBinding.isVarargs() && (i == methodBinding.parameters.length - 1);
                Expression xlatedArgument;
                if (isVarargsParam) {
                    com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] varArgs =
                            isEmptyArray(arguments) ? null : Arrays.copyOfRange(arguments, i, arguments.length);
                    xlatedArgument = xlateVarargs((ArrayBinding) paramType, varArgs);
                } else {
                    // We act as if the arguments to the call and the parameters in the
                    // method declaration are the same length, but this is not necessarily the
                    // case when we're compiling a broken ast. We stop compiling arguments if
                    // we get to one that doesn't match up.
                    if (handleMissingTypes && (arguments == null || i >= arguments.length)) {
                        break;
                    }
                    com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[i];
                    xlatedArgument = xlateExpression(argument);

                    xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
                }
                xlatedArgs.add(xlatedArgument);
            }
        }
    }

    private String getMangledCloneMethodNameForArray(String arrayTypeName) {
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
        TypeBinding resolvedType = messageExpr.receiver.resolvedType;

        if (handleMissingTypes) {
            if (resolvedType != null && resolvedType.isValidBinding()
                    && methodBinding != null && !methodBinding.isValidBinding()) {
                return createUnimplementedExpression(messageExpr);
            } else if (methodBinding == null) {
                if (resolvedType instanceof MissingTypeBinding) {
                    methodBinding = getProblemMethodBinding(messageExpr);
                } else {
                    return createUnimplementedExpression(messageExpr);
                }
            }

            if (resolvedType == null) {
                resolvedType = UNKNOWN_CLASS_BINDING;
            }

            if (methodBinding.parameters == null) {
                return createUnimplementedExpression(messageExpr);
            }

            if (!methodBinding.isVarargs() && messageExpr.arguments != null
                    && messageExpr.arguments.length != methodBinding.parameters.length) {
                return createUnimplementedExpression(messageExpr);
            }

            // We don't seem to process private methods from errored ast's, so don't allow calls to them
            if (methodBinding.isPrivate() && methodBinding.declaringClass != null &&
                    (currentMethod.hasErrors
                            || currentMethod.selectorName.equals(CLINIT_METHOD_SELECTOR_NAME)
                            || currentMethod.selectorName.equals("<init>"))
                    && getClassInfo(methodBinding.declaringClass) != currentClass) {
                return createUnimplementedExpression(messageExpr);
            }
        }

        fe_function_t funcSym;
        if (isCloneOnArray(messageExpr)) {
            // clone() on arrays has no method declaration of its own, so the
            // method symbol is looked up by a mangled name built from the array class
            // get a symbol for the class type first
            fe_class_type_t arrayClass = getArray((ArrayBinding) resolvedType);
            funcSym = getMethod(getMangledCloneMethodNameForArray(arrayClass.get_name()));
        } else {
            funcSym = getMethod(methodBinding);

        }

        /* If you create xrefs as part of lowering expressions, it should
         * pretty much always be under a source location associated with the
         * original expression that's being lowered.  For this case, we're
         * creating a call, and since we want to stay consistent with the
         * compiler, we should treat it as if it's in the source location of
         * the original method name (the nameSourcePosition) of the
         * messageSend expression, rather than as if it is just going to cover
         * the entire message send expression.
         */
        EmitSourceRegion methodNameLoc = xlateLocation(messageExpr.nameSourcePosition);
        addXref(funcSym, XrefVerb.CALL, messageExpr.nameSourcePosition);
        Expression func = E_variable.create(methodNameLoc, funcSym.get_type(), funcSym);
        ArrayList<Expression> xlatedArgs = new ArrayList<>();

        boolean isStatic = methodBinding.isStatic();

        if (!isStatic) {
            Expression receiver = xlateExpression(messageExpr.receiver);

            // The receiver of clone() on an array is not cast.
            if (!isCloneOnArray(messageExpr)) {
                TypeBinding expected = methodBinding.declaringClass;
                TypeBinding receiverType = resolvedType;
                boolean receiverIsEnclosingInstance = messageExpr.receiverIsImplicitThis() &&
                        !receiverType.isSubtypeOf(expected, false);

                if (receiverIsEnclosingInstance) {
                    ClassInfo receiverClass = getClassInfo((ReferenceBinding) messageExpr.actualReceiverType);
                    ClassInfo enclosingClass = currentClass.getEnclosingClasses(true).stream()
                            .filter(classInfo -> classInfo.enclosingClass == receiverClass).findFirst()
                            .orElse(null);

                    if (handleMissingTypes && enclosingClass == null) {
                        return createUnimplementedExpression(messageExpr);
                    }

                    receiver = createSingleNameFieldReference(loc, INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingClass);

                    receiverType = messageExpr.actualReceiverType;
                }
                boolean needsToCastReceiverForDefaultMethod =
                        methodBinding.isDefaultMethod() && !receiverType.erasure().isInterface();
                if (needsToCastReceiverForDefaultMethod) {
                    ReferenceBinding superclassImplementing = (ReferenceBinding) messageExpr.actualReceiverType;
                    // walk up to the superclass that implements the default method's interface
                    while (!superclassImplementing.implementsInterface(methodBinding.declaringClass, false)) {
                        superclassImplementing = superclassImplementing.superclass();
                    }
                    expected = superclassImplementing;
                }

                receiver = xlateImplicitReferenceCast(receiver, expected, receiverType);
            }
            xlatedArgs.add(receiver);
        }

        xlateMethodCallArguments(methodBinding, messageExpr.arguments, xlatedArgs);

        if (methodBinding.isPolymorphic()) {
            tu.addFunction(funcSym);
        }

        E_funCall funCall = E_funCall.create(loc, funcSym.get_return_type(), func, xlatedArgs);
        funCall.setIsMethodCall(!isStatic);
        // Calls through super are not dispatched virtually.
        funCall.setIsEmitTimeVirtual(funcSym.is_virtual() && !messageExpr.receiver.isSuper());

        boolean isImplicitMethodCall = messageExpr.receiverIsImplicitThis() && !isStatic;
        if (isImplicitMethodCall) {
            funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        } else {
            funCall.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);
        }
        Expression result;
        boolean isStaticMethodCallOnObject = isStatic &&
                !messageExpr.receiverIsImplicitThis()
                && !messageExpr.receiver.isTypeReference();

        if (isStaticMethodCallOnObject) {
            Expression receiver = xlateExpression(messageExpr.receiver);
            result = E_binary.create(loc, funCall.get_type_t(), receiver, BinaryOp.BIN_COMMA, funCall);
            result.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
        } else {
            result = funCall;
        }

        if (!handleMissingTypes && messageExpr.resolvedType == null) {
            throw new IllegalStateException("Null resolved type for messageSend expression");
        }

        type_t type = xlateType(messageExpr.resolvedType);

        if ((!handleMissingTypes || messageExpr.resolvedType != null)
                && !drarinexTypesEqual(type, funcSym.get_return_type())
                && !messageExpr.resolvedType.isCapture()) {
            result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
        }

        return result;
    }

    private FrontierAPISwig.Initializer xlateArrayInitializer(ArrayInitializer initializer) {
        TypeBinding elementType = null;
        if (!handleMissingTypes || initializer.binding != null) {
            elementType = initializer.binding.elementsType();
        }

        ArrayList<FrontierAPISwig.Initializer> inits = new ArrayList<>();
        com.android.jack.eclipse.jdt.internal.compiler.ast.Expression[] expressions = initializer.expressions;
        if (!isEmptyArray(expressions)) {
            for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression expr : expressions) {
                Expression xlatedExpr = xlateExpression(expr);
                xlatedExpr = xlateImplicitCast(expr, xlatedExpr, elementType);
                inits.add(IN_expr.create(xlatedExpr));
            }
        }

        return IN_aggregate.create(inits, null);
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
        FrontierAPISwig.Initializer initOrDims;

        if (arrayAlloc.initializer != null) {
            initOrDims = xlateArrayInitializer(arrayAlloc.initializer);
        } else {
            ArrayList<Expression> dimensions = new ArrayList<>();
            if (!isEmptyArray(arrayAlloc.dimensions)) {
                dimensions.addAll(Arrays.stream(arrayAlloc.dimensions)
                        .filter(dimension -> dimension != null)
                        .map(dimension -> xlateExpression(dimension)).collect(Collectors.toList()));
            }
            initOrDims = IN_arrayDims.create(dimensions);
        }
        if (handleMissingTypes && arrayAlloc.resolvedType == null) {
            return createUnimplementedExpression(arrayAlloc);
        }
        fe_class_type_t clazz = getClass(arrayAlloc.resolvedType);

        processTypeRef(arrayAlloc.type);

        return createNewExpression(loc, type, initOrDims, clazz, PossiblyImplicit.PI_EXPLICIT);
    }

    private Expression xlateArrayReference(ArrayReference arrayRef) {
        if (isAssignedTo(arrayRef)) {
            makeAssignedTo(arrayRef.receiver);
        }

        EmitSourceRegion loc = xlateLocation(arrayRef);
        type_t type = xlateType(arrayRef.resolvedType);
        Expression array = xlateExpression(arrayRef.receiver);
        Expression index = xlateExpression(arrayRef.position);

        index = xlateImplicitCast(arrayRef.position, index, TypeBinding.INT);

        return E_subscript.create(loc, type, array, index);
    }
  private Expression xlateAllocation(final AllocationExpression allocExpr) {
    final EmitSourceRegion loc = xlateLocation(allocExpr);

    // Check for missing types.
    final MethodBinding allocBinding = allocExpr.binding();
    if (handleMissingTypes && (allocExpr.resolvedType == null
      || allocExpr.resolvedType instanceof MissingTypeBinding
      || !allocExpr.resolvedType.isValidBinding() || allocBinding == null
      || !allocBinding.isValidBinding())) {
      return createUnimplementedExpression(allocExpr);
    }

    final type_t type = xlateType(allocExpr.resolvedType);

    final ClassInfo declaringClass = getClassInfo(allocBinding.declaringClass);

    // Check for inappropriate accesses to private constructors of other classes.
    if (handleMissingTypes && (currentMethod.hasErrors || currentMethod.selectorName.equals(CLINIT_METHOD_SELECTOR_NAME) || //$NON-NLS-1$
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
        enclosingClassRef = createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
      }
      else {
        ClassInfo enclosingClass;

        if (currentClass.hasMember(declaringClass)) {
          enclosingClassRef = currentMethod.getThisExpression(loc);
          enclosingClass = currentClass;
        }
        else {
          ClassInfo enclosingInstance = currentClass.getEnclosingClassOf(declaringClass);
          enclosingClassRef = createSingleNameFieldReference(loc, INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingInstance);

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

    if (!declaringClass.outerLocalVars.isEmpty()) {
      for (SyntheticArgumentBinding arg : declaringClass.outerLocalVars) {
        LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
        capturedLocalArgs
          .add(xlateSingleNameVariableBinding(loc, variableBinding, true, false, null));
      }
    }

    final FrontierAPISwig.Initializer init = IN_ctor.create(ctor, enclosingClassRef, xlatedArgs, capturedLocalArgs);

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
    return E_new.create(loc, type, newInfo);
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
      actualType = getEnvironment().computeBoxingType(actualType);
    }

    int castKind;

    final boolean isPrimitiveCast = expectedType.isPrimitiveOrBoxedPrimitiveType()
        && actualType.isPrimitiveOrBoxedPrimitiveType();

    if (isPrimitiveCast || actualType.isCompatibleWith(expectedType)) {
      castKind = CastKind.CK_EXPLICIT;
    }
    else {
      // Java source code cast that may fail at run time.
      castKind = CastKind.CK_CHECKED;
    }

    return E_cast.create(loc, type, expr, castKind);
  }

  private Expression xlateStringLiteral(final StringLiteral stringExpr) {
    final EmitSourceRegion loc = xlateLocation(stringExpr);

    stringExpr.computeConstant();
    final String val = stringExpr.constant.stringValue();
    return E_stringLit.create(loc,
        typeGen.make_VM_ref(getJavaLangString()), val);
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

    return E_unary.create(loc, type, op, expr);
  }

  private Expression xlateCompoundAssignment(final CompoundAssignment asgnExpr) {
    // LHS must be both used and assigned.

    makeAssignedTo(asgnExpr.lhs);

    final EmitSourceRegion loc = xlateLocation(asgnExpr);

    final type_t type = xlateType(asgnExpr.resolvedType);

    final Expression expr;

    if (asgnExpr.getClass().equals(CompoundAssignment.class)) {
      final int op = operatorIdToBinaryOpEnum(asgnExpr.operator,
          (!handleMissingTypes || asgnExpr.resolvedType != null)
              && asgnExpr.resolvedType.id == TypeIds.T_JavaLangString);
      Expression lhs = xlateExpression(asgnExpr.lhs);

      if (isUnboxing(asgnExpr.lhs.implicitConversion)) {
        final fe_function_t boxMethod = getBoxingMethod(getEnvironment().computeBoxingType(
            asgnExpr.lhs.resolvedType));
        final fe_function_t unboxMethod = getBoxingMethod(asgnExpr.lhs.resolvedType);

        final BoxData boxData = JvmBoxData.create(BoxKind.BK_BOXED_SIDE_EFFECT, boxMethod,
            unboxMethod);

        lhs = E_box.create(lhs.getLoc(), lhs.getType(), lhs, boxData);
      }

      Expression rhs = xlateExpression(asgnExpr.expression);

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
      Expression operand = xlateExpression(asgnExpr.lhs);

      if (isUnboxing(asgnExpr.lhs.implicitConversion)) {
        final fe_function_t boxMethod = getBoxingMethod(getEnvironment().computeBoxingType(
            asgnExpr.lhs.resolvedType));
        final fe_function_t unboxMethod = getBoxingMethod(asgnExpr.lhs.resolvedType);

        final BoxData boxData = JvmBoxData.create(BoxKind.BK_BOXED_SIDE_EFFECT, boxMethod,
            unboxMethod);

        operand = E_box.create(operand.getLoc(), operand.getType(), operand, boxData);
      }

      expr = E_effect.create(loc, type, op, operand);
    }

    return expr;
  }

  private Expression xlateAssignment(final Assignment asgnExpr) {
    final EmitSourceRegion loc = xlateLocation(asgnExpr);

    // The assignment type may be missing; fall back to the LHS type then.

    final type_t type;
    if (handleMissingTypes && asgnExpr.resolvedType == null) {
      type = xlateType(asgnExpr.lhs.resolvedType);
    }
    else {
      type = xlateType(asgnExpr.resolvedType);
    }

    if (asgnExpr instanceof CompoundAssignment) {
      return xlateCompoundAssignment((CompoundAssignment)asgnExpr);
    }

    Expression rhs = xlateExpression(asgnExpr.expression);

    if (!handleMissingTypes || asgnExpr.lhs.resolvedType != null) {
      rhs = xlateImplicitCast(asgnExpr.expression, rhs, asgnExpr.lhs.resolvedType);
    }

    return E_assign.create(loc, type, xlateExpression(asgnExpr.lhs),
        BinaryOp.BIN_ASSIGN, rhs);
  }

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
    final TypeBinding actualType = nativeExpression.resolvedType.erasure();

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

    if (!expectedType.isBoxedPrimitiveType()) {
      // Cast the boxed value to the expected reference type.
      expression = implicitCastExpression(xlateType(expectedType), expression);
    }

    return expression;
  }

  private Expression xlateImplicitCast(
      final com.android.jack.eclipse.jdt.internal.compiler.ast.Expression nativeExpr,
      final Expression xlatedExpr, TypeBinding expectedType) {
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

	private fe_function_t getBoxingMethod(TypeBinding from) {
		TypeBinding to;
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

        if (from.isPrimitiveType()) {
        	if (to.isBoxedPrimitiveType()) {
				ReferenceBinding toRef = (ReferenceBinding) to;
				boxingMethod = toRef.getExactMethod("valueOf"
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
		return implicitConversion != -1
				&& (implicitConversion & TypeIds.BOXING) != 0;
	}

    private boolean hasAnnotationsInCurrentInvocation(ReferenceBinding referenceBinding) {
        if (!(referenceBinding instanceof SourceTypeBinding)) {
            return false;
        }

        boolean hasAnnotations =
                referenceBinding.getAnnotations() != Binding.NO_ANNOTATIONS;
        if (!hasAnnotations) {
            hasAnnotations =
                referenceBinding.prototype().getAnnotations() != Binding.NO_ANNOTATIONS;
        }
        return hasAnnotations;
    }
	
	private boolean isUnboxing(int implicitConversion) {
		return implicitConversion != -1
				&& (implicitConversion & TypeIds.UNBOXING) != 0;
	}

	private boolean isWidening(int implicitConversion) {
		int maskedConversion = implicitConversion % BaseTypeBinding.MAX_CONVERSIONS;
		return implicitConversion != -1
				&& BaseTypeBinding.CONVERSIONS[maskedConversion] == BaseTypeBinding.WIDENING;
	}

	private Expression optimizeConstantExpression(Constant value,
			Expression xlatedExpr) {
		// Bail out if the constant could not be resolved.
		if (handleMissingTypes && value == null) {
			return xlatedExpr;
		}

		if (value != Constant.NotAConstant) {
			EmitSourceRegion loc;
			if (xlatedExpr == null) {
				loc = EmitSourceRegion.getUnknownRegion();
			} else {
				loc = xlatedExpr.getLoc();
			}
			switch (value.typeID()) {
			case TypeIds.T_int:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_int(), value
						.intValue(), xlatedExpr);
				break;
			case TypeIds.T_byte:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_byte(), value
						.byteValue(), xlatedExpr);
				break;
			case TypeIds.T_short:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_short(),
						value.shortValue(), xlatedExpr);
				break;
			case TypeIds.T_char:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_char(), value
						.charValue(), xlatedExpr);
				break;
			case TypeIds.T_float:
				xlatedExpr = E_floatLit.create(loc, typeGen.get_java_float(),
						value.floatValue(), xlatedExpr);
				break;
			case TypeIds.T_double:
				xlatedExpr = E_floatLit.create(loc, typeGen.get_java_double(),
						value.doubleValue(), xlatedExpr);
				break;
			case TypeIds.T_boolean:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_boolean(),
						value.booleanValue() ? 1L : 0L, xlatedExpr);
				break;
			case TypeIds.T_long:
				xlatedExpr = E_intLit.create(loc, typeGen.get_java_long(), value
						.longValue(), xlatedExpr);
				break;
			case TypeIds.T_JavaLangString:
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
		if (handleMissingTypes && typeBinding == null) {
			return false;
		}

		return typeBinding instanceof ReferenceBinding
				|| typeBinding instanceof ArrayBinding
				|| typeBinding.id == TypeIds.T_null;
	}

	private boolean isBooleanOrJavaLangBoolean(TypeBinding typeBinding) {
		if (handleMissingTypes && typeBinding == null) {
			return false;
		}

		return typeBinding.id == TypeIds.T_boolean
				|| typeBinding.id == TypeIds.T_JavaLangBoolean;
	}

	private boolean isReferenceEquality(BinaryExpression binaryExpression) {
		TypeBinding leftType = binaryExpression.left.resolvedType;
		TypeBinding rightType = binaryExpression.right.resolvedType;
		int operator = bitsToOperatorId(binaryExpression.bits);

		// Operator ids 18 and 29 are == and !=.
		return isReferenceOrNullBinding(leftType)
				&& isReferenceOrNullBinding(rightType)
				&& (operator == OperatorIds.EQUAL_EQUAL || operator == OperatorIds.NOT_EQUAL);
	}

	private boolean isBooleanOnlyOperator(int op) {
		return op == BinaryOp.BIN_BITAND || op == BinaryOp.BIN_BITOR
				|| op == BinaryOp.BIN_BITXOR || op == BinaryOp.BIN_AND
				|| op == BinaryOp.BIN_OR || op == BinaryOp.BIN_EQUAL
				|| op == BinaryOp.BIN_NOTEQUAL;
	}

	private TypeBinding getBinaryNumericPromotionResultType(
			TypeBinding leftType, TypeBinding rightType) {
		Set<Integer> typeIds = new HashSet<Integer>();
		typeIds.add(leftType.id);
		typeIds.add(rightType.id);
		TypeBinding targetType;

		if (typeIds.contains(TypeIds.T_double)
				|| typeIds.contains(TypeIds.T_JavaLangDouble)) {
			targetType = TypeBinding.DOUBLE;
		} else if (typeIds.contains(TypeIds.T_float)
				|| typeIds.contains(TypeIds.T_JavaLangFloat)) {
			targetType = TypeBinding.FLOAT;
		} else if (typeIds.contains(TypeIds.T_long)
				|| typeIds.contains(TypeIds.T_JavaLangLong)) {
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
        int op = operatorIdToBinaryOpEnum(bitsToOperatorId(binExpr.bits),
            (!handleMissingTypes || binExpr.resolvedType != null) &&
            binExpr.resolvedType.id == TypeIds.T_JavaLangString);
		Expression xlatedLeft = xlateExpression(leftExpr);
		Expression xlatedRight = xlateExpression(rightExpr);
		TypeBinding leftType = leftExpr.resolvedType;
		TypeBinding rightType = rightExpr.resolvedType;
		boolean isReferenceEquality = isReferenceEquality(binExpr);
		boolean isBooleanLogicalOperator = isBooleanOrJavaLangBoolean(leftType)
				&& isBooleanOrJavaLangBoolean(rightType)
				&& isBooleanOnlyOperator(op);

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
			expectedTypeIds.add(TypeIds.T_int);
			expectedTypeIds.add(TypeIds.T_long);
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

		return E_binary.create(loc, type, xlatedLeft,
				op, xlatedRight);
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
		return S_skip.create(loc, SkipType.ST_EMPTY);
	}

	private Statement xlateReturnStatement(ReturnStatement returnStatement) {
		EmitSourceRegion loc = xlateLocation(returnStatement);
		Expression retExpr = null;

		if (returnStatement.expression != null) {
			retExpr = xlateExpression(returnStatement.expression);
			retExpr = xlateImplicitCast(returnStatement.expression, retExpr,
					currentMethod.returnType);
		}

		return S_return.create(loc, retExpr);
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

		return currentMethod.addLocalVariable
            (loc, name, declarationFlags, varType, cleanupFunc, annotations);
	}

	private MethodBinding getExactMethodIncludingInterfaces(
			ReferenceBinding type, String selector, TypeBinding[] parameters) {
		MethodBinding method;
		method = type
				.getExactMethod(selector.toCharArray(), parameters, cu.scope);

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

		if (handleMissingTypes && localDeclaration.binding == null) {
			return createUnimplementedStatement(localDeclaration);
		}

		local_variable_t var = xlateLocalVariable(localDeclaration);
		addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc,
				localDeclaration.sourceStart, localDeclaration.sourceEnd);
		processTypeRef(localDeclaration.type);
		FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(localDeclaration);

		if (init != null) {
			addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc,
					localDeclaration.sourceStart, localDeclaration.sourceEnd);
		}

		Declaration decl = Declaration.create(var, init);
		return S_decl.create(loc, decl);
	}

	private Statement xlateIfStatement(IfStatement ifStmt) {
		EmitSourceRegion loc = xlateLocation(ifStmt);
		Condition cond = xlateCondition(ifStmt.condition);
		Statement thenStmt = xlateStatement(ifStmt.thenStatement);
		Statement elseStmt;

		if (ifStmt.elseStatement != null) {
			elseStmt = xlateStatement(ifStmt.elseStatement);
		} else {
			elseStmt = S_skip.create(EmitSourceLoc.getUnknownRegion(),
					SkipType.ST_PLACEHOLDER);
		}

		return S_if.create(loc, cond, thenStmt, elseStmt);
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

		if (isUnboxing(switchStatement.expression.implicitConversion)) {
			TypeBinding unboxedType = getEnvironment().computeBoxingType(
					switchStatement.expression.resolvedType);
			condExpr = xlateImplicitUnboxing(unboxedType,
					switchStatement.expression, condExpr);
		}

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
						xlateTypeDeclaration((TypeDeclaration)statement);
					} else {
						statements.add(xlateStatement(statement));
					}
				}
			}

			body = S_compound.create(loc, statements, currentMethod.getCurrentScope());
		} finally {
			currentMethod.popScope();
		}

		return S_switch.create(loc, CN_expr.create(condExpr), body);
	}
  private Statement xlateStatement(
    com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement)
  {
    try
    {
      return xlateStatementInternal(statement);
    }
    catch (SourceLocationRuntimeException e)
    {
      // Rethrowing exceptions as is so that the inner most source location is kept
      throw e;
    }
    catch (java.lang.RuntimeException e)
    {
      EmitSourceRegion sourceRegion = xlateLocation(statement);
      if (sourceRegion.isUnknown())
      {
        throw e;
      }
      else
      {
        // add the statement location information to the exception
        throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(), sourceRegion.getLine(), sourceRegion.getColumn());
      }
    }
  }

  private Statement xlateStatementInternal(
    com.android.jack.eclipse.jdt.internal.compiler.ast.Statement statement)
  {
    Statement result = null;
    if      (statement instanceof EmptyStatement)
      result = xlateEmptyStatement((EmptyStatement) statement);
    else if (statement instanceof LocalDeclaration)
      result = xlateLocalVariableDeclaration((LocalDeclaration) statement);
    else if (statement instanceof ReturnStatement)
      result = xlateReturnStatement((ReturnStatement) statement);
    else if (statement instanceof com.android.jack.eclipse.jdt.internal.compiler.ast.Expression)
    {
      Expression expr = xlateExpression((com.android.jack.eclipse.jdt.internal.compiler.ast.Expression) statement);
      result = createStatementExpression(expr);
    }
    else if (statement instanceof IfStatement)
      result = xlateIfStatement((IfStatement) statement);
    else if (statement instanceof Block)
      result = xlateBlock((Block) statement);
    else if (statement instanceof WhileStatement)
      result = xlateWhileStatement((WhileStatement) statement);
    else if (statement instanceof ForStatement)
      result = xlateForStatement((ForStatement) statement);
    else if (statement instanceof ForeachStatement)
      result = xlateForeachStatement((ForeachStatement) statement);
    else if (statement instanceof DoStatement)
      result = xlateDoStatement((DoStatement) statement);
    else if (statement instanceof LabeledStatement)
      result = xlateLabeledStatement((LabeledStatement) statement);
    else if (statement instanceof BreakStatement)
      result = xlateBreakStatement((BreakStatement) statement);
    else if (statement instanceof ContinueStatement)
      result = xlateContinueStatement((ContinueStatement) statement);
    else if (statement instanceof SwitchStatement)
      result = xlateSwitchStatement((SwitchStatement) statement);
    else if (statement instanceof TryStatement)
      result = xlateTryStatement((TryStatement) statement);
    else if (statement instanceof ThrowStatement)
      result = xlateThrowStatement((ThrowStatement) statement);
    else if (statement instanceof AssertStatement)
      result = xlateAssertStatement((AssertStatement) statement);
    else if (statement instanceof SynchronizedStatement)
      result = xlateSynchronizedStatement((SynchronizedStatement) statement);
    else
      result = warnUnimplementedStatement(statement);
    return result;
  }

  private Expression xlateLambdaExpression(
    LambdaExpression lambdaExpr)
  {
    if (handleMissingTypes &&
        lambdaExpr.resolvedType == null)
      return createUnimplementedExpression(lambdaExpr);
    LambdaCreator lambdaCreator = new LambdaCreator(lambdaExpr);
    return lambdaCreator.createConstructorInvocation();
  }

  private Statement xlateThrowStatement(
    ThrowStatement throwStmt)
  {
    EmitSourceRegion loc = xlateLocation(throwStmt);
    type_t voidType = typeGen.get_void();
    Expression expr = xlateExpression(throwStmt.exception);
    return createStatementExpression(E_throw.create(loc, voidType, expr));
  }

  private Statement xlateSynchronizedStatement(
    SynchronizedStatement synchronizedStmt)
  {
    EmitSourceRegion loc = xlateLocation(synchronizedStmt);
    Expression lockExpr =
      xlateExpression(synchronizedStmt.expression);
    S_compound criticalSection = xlateBlock(synchronizedStmt.block);
    return S_synchronized.create(loc, lockExpr, criticalSection);
  }

  private Statement xlateAssertStatement(
    AssertStatement assertStmt)
  {
    EmitSourceRegion loc = xlateLocation(assertStmt);
    Expression expr = xlateExpression(assertStmt.assertExpression);
    expr = xlateImplicitCast(assertStmt.assertExpression, expr, TypeBinding.BOOLEAN);
    Expression messageExpr = null;
    if (assertStmt.exceptionArgument != null)
    {
      messageExpr = xlateExpression(assertStmt.exceptionArgument);
      // 1 is the type id of java.lang.Object
      if ((!handleMissingTypes || assertStmt.exceptionArgument.resolvedType != null) &&
          assertStmt.exceptionArgument.resolvedType.id != TypeIds.T_JavaLangObject)
      {
        messageExpr =
          implicitCastExpression(
            typeGen.make_VM_ref(getJavaLangObject()), messageExpr);
      }
    }
    return S_assert.create(loc, expr, messageExpr);
  }

  private Declaration xlateTryStatementResource(
    com.android.jack.eclipse.jdt.internal.compiler.ast.Statement stmt) throws IllegalStateException
  {
    EmitSourceRegion loc = xlateLocation(stmt);
    Declaration drarinexDecl;
    
    // Transform a resource of a try-with-resources statement into a declaration
    // with an initializer. A resource is either a SingleNameReference to an
    // existing variable or a LocalDeclaration. In both cases the resource's
    // "close()" method is attached to the generated variable as its finalizer.
    if (stmt instanceof SingleNameReference)
    {
      SingleNameReference ref = (SingleNameReference) stmt;
      
      // Translate the initializer.
      Expression expr = xlateSingleNameReference(ref);
      FrontierAPISwig.Initializer init = IN_expr.create(expr);
  
      if (handleMissingTypes &&
          ref.binding == null)
        // This resource type is not supported.
        return null;

      if (!(ref.binding instanceof VariableBinding))
        throw new IllegalStateException(
          "Unexpected binding of type " + ref.binding.getClass().getName() +
          " encountered during Try statement translation");
      VariableBinding binding = (VariableBinding) ref.binding;

      if (handleMissingTypes &&
          binding.type == null)
        // This resource type is not supported.
        return null;

      // Create the new local variable.
      type_t type = xlateType(binding.type);
        
      // The resource's 'close' method is used as the variable's finalizer.
      MethodBinding closeMethod =
        getExactMethodIncludingInterfaces(
          (ReferenceBinding)binding.type,
          "close",
          Binding.NO_PARAMETERS);
      fe_function_t closeFunc;
      if (handleMissingTypes &&
          closeMethod == null)
        closeFunc = null;
      else
        closeFunc = getMethod(closeMethod);
      
      local_variable_t var =
        local_variable_t.create(
          loc,
          TU_LANG.TU_LANG_JAVA_SOURCE,
          DeclFlags.DF_COMPILER_GENERATED,
          "<temporary>",
          type,
          currentMethod.getCurrentScope(),
          0L,
          closeFunc);
      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);
      drarinexDecl = Declaration.create(var, init);
    }
    else if (stmt instanceof LocalDeclaration)
    {
      LocalDeclaration decl = (LocalDeclaration) stmt;

      if (handleMissingTypes &&
          (decl.binding == null ||
           decl.binding.type == null))
        //  This resource type is not supported.
        return null;

      MethodBinding closeMethod =
        getExactMethodIncludingInterfaces(
          (ReferenceBinding)decl.binding.type,
          "close",
          Binding.NO_PARAMETERS);
      local_variable_t var;
      if (handleMissingTypes &&
          closeMethod == null)
        var = xlateLocalVariable(decl, null);
      else
        var = xlateLocalVariable(decl, getMethod(closeMethod));
      
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, decl);
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, decl);

      processTypeRef(var.get_type(), decl.type);

      // Make the resource implicitly final.
      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);

      FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(decl);
      drarinexDecl = Declaration.create(var, init);
    }
    else
    {
      if (handleMissingTypes)
        // This resource type is not supported.
        return null;

      throw new IllegalStateException(
        "Unexpected resource type " + stmt.getClass().getName());
    }
    return drarinexDecl;
  }

  private Statement xlateTryStatement(
    TryStatement tryStmt)
  {
    EmitSourceRegion loc = xlateLocation(tryStmt);
    Statement tryBlock;
    ArrayList<Declaration> resources = null;
    if (!isEmptyArray(tryStmt.resources))
    {
      currentMethod.createScope(false, false);
      resources = new ArrayList<Declaration>();
      try
      {
        for (com.android.jack.eclipse.jdt.internal.compiler.ast.Statement stmt : tryStmt.resources)
        {
          Declaration drarinexDecl = xlateTryStatementResource(stmt);
          if (handleMissingTypes &&
              drarinexDecl == null)
            return createUnimplementedStatement(tryStmt);
          resources.add(drarinexDecl);
        }

        tryBlock =
          S_compound.create(
            loc,
            xlateStatementSequenceToList(tryStmt.tryBlock.statements),
            currentMethod.getCurrentScope());
      } finally
      {
        currentMethod.popScope();
      }
    }
    else
      tryBlock = xlateBlock(tryStmt.tryBlock);
    ArrayList<Handler> handlers = new ArrayList<Handler>();
    if (!isEmptyArray(tryStmt.catchArguments))
    {
      for (int i = 0; i < tryStmt.catchArguments.length; ++i)
      {
        Argument arg = tryStmt.catchArguments[i];
        vector_type_t multiCatchTypes = null;
        if (arg.type instanceof UnionTypeReference)
        {
          multiCatchTypes = vector_type_t.create();
          UnionTypeReference unionType = (UnionTypeReference) arg.type;
          for (TypeReference typeRef : unionType.typeReferences)
          {
            multiCatchTypes.push_back(xlateType(typeRef.resolvedType));
          }
        }
        Block block = tryStmt.catchBlocks[i];
        currentMethod.createScope(false, true);
        try
        {
          local_variable_t catchVar = xlateLocalVariable(arg);
          addLocalXref(catchVar, XrefVerb.DECLARE, currentMethod.drarinexFunc, arg);
          addLocalXref(catchVar, XrefVerb.MODIFY, currentMethod.drarinexFunc, arg);
          processTypeRef(catchVar.get_type(), arg.type);
          if (multiCatchTypes != null)
            catchVar.setDflags(catchVar.getDeclFlags() | DeclFlags.DF_FINAL);
          S_compound body = xlateBlock(block);
          currentMethod.getCurrentScope().setStmt(body);
          handlers.add(Handler.create(catchVar, multiCatchTypes, null, null, null, body));
        } finally
        {
          currentMethod.popScope();
        }
      }
    }
    S_compound finallyBlock = null;
    if (tryStmt.finallyBlock != null)
    {
      finallyBlock = xlateBlock(tryStmt.finallyBlock);
    }
    return S_try.create(loc, tryBlock, handlers, finallyBlock, resources);
  }

  private Statement xlateContinueStatement(
    ContinueStatement continueStmt)
  {
    EmitSourceRegion loc = xlateLocation(continueStmt);
    return
      continueStmt.label == null
        ? S_continue.create(loc)
        : S_labeledContinue.create(
            loc, currentMethod.getLabel(String.valueOf(continueStmt.label)));
  }

  private Statement xlateLabeledStatement(
    LabeledStatement labeledStatement)
  {
    EmitSourceRegion loc = xlateLocation(labeledStatement);
    String labelName = String.valueOf(labeledStatement.label);
    Statement body = null;
    S_label label =
      S_label.createc(loc, body, labelName, LabelScope.LS_SCOPED);
    currentMethod.pushLabel(labelName, label);
    try
    {
      body = xlateStatement(labeledStatement.statement);
      label.setStmt(body);
    } finally
    {
      currentMethod.popLabel(labelName);
    }
    return label;
  }

  private Statement xlateBreakStatement(
    BreakStatement breakStmt)
  {
    EmitSourceRegion loc = xlateLocation(breakStmt);
    return
      breakStmt.label == null
        ? S_break.create(loc)
        : S_labeledBreak.create(loc, currentMethod.getLabel(String.valueOf(breakStmt.label)));
  }

  private Statement xlateDoStatement(
    DoStatement doStmt)
  {
    EmitSourceRegion loc = xlateLocation(doStmt.condition);
    Expression cond = xlateExpression(doStmt.condition);
    Statement body = xlateStatement(doStmt.action);
    return S_doWhile.create(loc, body, cond);
  }

  private Statement xlateForeachStatement(
    ForeachStatement foreachStmt)
  {
    TypeBinding variableType = foreachStmt.elementVariable.type.resolvedType;
    TypeBinding collectionType = foreachStmt.collection.resolvedType;
    if (handleMissingTypes)
    {
      if (variableType == null || !variableType.isValidBinding())
        return createUnimplementedStatement(foreachStmt);
      if (collectionType == null || !collectionType.isValidBinding())
        return createUnimplementedStatement(foreachStmt);
      if (collectionType instanceof ParameterizedTypeBinding)
      {
        ReferenceBinding iterable = (ReferenceBinding) collectionType;
        // 38 is the type id of java.lang.Iterable
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
          iterable.findSuperTypeOriginatingFrom(TypeIds.T_JavaLangIterable, false
        );
        
        if (genericIterable == null ||
            genericIterable.arguments == null)
          return createUnimplementedStatement(foreachStmt);
      }
      if (collectionType instanceof ReferenceBinding)
      {
        ReferenceBinding iterableType = (ReferenceBinding) collectionType;
        if (iterableType.isTypeVariable())
          iterableType = (ReferenceBinding) iterableType.erasure();
        MethodBinding iteratorMethod =
          getExactMethodIncludingInterfaces(
            iterableType,
            "iterator",
            Binding.NO_PARAMETERS);
        if (handleMissingTypes &&
            iteratorMethod == null)
          return createUnimplementedStatement(foreachStmt);
        ReferenceBinding iteratorType = (ReferenceBinding) iteratorMethod.returnType;
        MethodBinding hasNextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "hasNext",
            Binding.NO_PARAMETERS);
        if (handleMissingTypes &&
            hasNextMethod == null)
          return createUnimplementedStatement(foreachStmt);
        MethodBinding nextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "next",
            Binding.NO_PARAMETERS);
        if (handleMissingTypes &&
            nextMethod == null)
          return createUnimplementedStatement(foreachStmt);
      }
    }
    EmitSourceRegion loc = xlateLocation(foreachStmt);
    S_enhancedFor ret;
    currentMethod.createScope(false, false);
    try
    {
      Expression container = xlateExpression(foreachStmt.collection);
      local_variable_t var = xlateLocalVariable(foreachStmt.elementVariable);
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      processTypeRef(var.get_type(), foreachStmt.elementVariable.type);
      Statement body = xlateStatement(foreachStmt.action);
      TypeBinding collectionElementType;
      if (collectionType.isArrayType())
        collectionElementType = ((ArrayBinding) collectionType).elementsType();
      else if (collectionType.isRawType())
        collectionElementType = cu.scope.getJavaLangObject();
      else
      {
        ReferenceBinding iterable = (ReferenceBinding) collectionType;
        // 38 is the type id of java.lang.Iterable
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
          iterable.findSuperTypeOriginatingFrom(TypeIds.T_JavaLangIterable, false
        );
        if (genericIterable == null ||
            genericIterable.arguments == null)
          collectionElementType = cu.scope.getJavaLangObject();
        else
          collectionElementType = genericIterable.arguments[0];
      }
      final JvmBoxData boxData;
      ForeachData foreachData;
      if (isUnboxing(foreachStmt.elementVariableImplicitWidening) &&
          (!handleMissingTypes ||
           variableType != null))
        boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null, getBoxingMethod(collectionElementType));
      else if (isBoxing(foreachStmt.elementVariableImplicitWidening) &&
               (!handleMissingTypes ||
                variableType != null))
        boxData = JvmBoxData.create(BoxKind.BK_BOX, getBoxingMethod(collectionElementType), null);
      else
        boxData = null;
      if (collectionType.isArrayType())
      {
        foreachData = FD_array.create(boxData);
      }
      else
      {
        ReferenceBinding iterableType = (ReferenceBinding) collectionType;
        if (iterableType.isTypeVariable())
          iterableType = (ReferenceBinding) iterableType.erasure();
        MethodBinding iteratorMethod =
          getExactMethodIncludingInterfaces(
            iterableType,
            "iterator",
            Binding.NO_PARAMETERS);
        ReferenceBinding iteratorType = (ReferenceBinding) iteratorMethod.returnType;
        MethodBinding hasNextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "hasNext",
            Binding.NO_PARAMETERS);
        MethodBinding nextMethod =
          getExactMethodIncludingInterfaces(
            iteratorType,
            "next",
            Binding.NO_PARAMETERS);
        foreachData =
          FD_iterable.create(
            boxData,
            getMethod(iteratorMethod),
            getMethod(hasNextMethod),
            getMethod(nextMethod));
      }
      ret =
        S_enhancedFor.create(
          loc,
          var,
          container,
          foreachData,
          body,
          currentMethod.getCurrentScope());
    } finally
    {
      currentMethod.popScope();
    }
    return ret;
  }

    private Statement xlateWhileStatement(WhileStatement whileStmt) {
        EmitSourceRegion loc = xlateLocation(whileStmt);
        Condition cond = xlateCondition(whileStmt.condition);
        Statement body = xlateStatement(whileStmt.action);
        return S_while.create(loc, cond, body);
    }

    private Statement xlateForStatement(ForStatement forStmt) {
        EmitSourceRegion loc = xlateLocation(forStmt);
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
                Expression binExpr = Arrays.stream(inits).map(init -> xlateExpression((com.android.jack.eclipse.jdt.internal.compiler.ast.Expression)init)).
                    reduce((accumulator, expr) -> E_binary.create(forStmtLoc, expr.getType(), accumulator, BinaryOp.BIN_COMMA, expr)).get();
                return createStatementExpression(binExpr);
            }
        }
        /* Handle all non-sequential expressions */
        ArrayList<Statement> statements = xlateStatementSequenceToList(inits);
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

        if (handleMissingTypes && (constructorCall == null || null == constructorCall.binding || !constructorCall.binding.isValidBinding())) {
            /* Missing dependencies will cause MethodBinding to be a ProblemMethodBinding. Bail.*/
            return;
        }

        if (constructorCall != null) {
            // init the this or super ctor
            ArrayList<Expression> ctorArgs = new ArrayList<Expression>();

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

            if (constructorCall.qualification != null) {
                enclosingClassRef = xlateExpression(constructorCall.qualification);
            } else if (anonymousConstructorRequiresEnclosingClassRefParameter(constructorDeclaration.binding)) {
                local_or_param_t enclosingClassRefParam = currentMethod.getVariable(ENCLOSING_CLASS_REF_PARAMETER_NAME);
                if (handleMissingTypes && (null == enclosingClassRefParam || enclosingClassRefParam.getType() == null)) {
                    return;
                }
                enclosingClassRef = E_variable.create(loc, enclosingClassRefParam.getType(), enclosingClassRefParam);
            } else {
                // implicit super as opposed to explicit super in the class body.
                if (constructorCall.isImplicitSuper()) {
                    if (constructorCallClass.needsEnclosingInstance()) {
                        ClassInfo enclosingClass = currentClass.getEnclosingClassOf(constructorCallClass);
                        enclosingClassRef = createSingleNameFieldReference(EmitSourceRegion.getUnknownRegion(), INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingClass);
                    }
                }
            }

            IN_ctor ctorInit = IN_ctor.create(ctor, enclosingClassRef, ctorArgs, null);
            int isImplicit = constructorCall.isImplicitSuper() ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT;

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

        currentMethod.drarinexFunc.setInits(inits);
    }

    private void xlateMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
        if (methodDeclaration.isClinit()) {
            if (currentClass.hasStaticFields() || currentClass.hasStaticInitializers()) {
                xlateClinitMethodDeclaration();
            }
        } else {
            xlateAbstractMethodDeclaration(methodDeclaration);
        }
    }

    private void xlateClinitMethodDeclaration() {
        String mangledName = currentClass.getName() + CLINIT_METHOD_NAME_SUFFIX;
        fe_function_t func = getMethod(mangledName);
        try {
            if (func == null) {
                EmitSourceRegion loc = currentClass.drarinexClass.getDeclLoc();
                function_type_t funcType = function_type_t.get_function(
                    vector_type_t.create(), /* param types */
                    typeGen.get_void(), /* return type */
                    xlateFunctionTypeFlags(true, false),
                    new BitmapByte(), /*ellipsis info*/
                    null, /* param names (not available) */
                    PerInvocationInfo.getInvocInfo().getTypeCache());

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
        if (System.getenv("DRARINEX_INJECT_CLINIT_ERROR") != null) {
            throw new IllegalStateException("Injected error encountered");
        }

        List<FieldDeclaration> staticFields = currentClass.staticFieldDeclsWithInit;

        MethodInfo saveMethod = currentMethod;
        currentMethod = new MethodInfo(func, TypeBinding.NO_PARAMETERS, TypeBinding.VOID, CLINIT_METHOD_SELECTOR_NAME, null);
        methodInfos.put(func.getName(), currentMethod);
        currentMethod.createScope(false, false);
        try {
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
                    if (staticFieldDeclaration.getKind() == FieldDeclaration.FIELD) {
                        rhs = xlateImplicitCast(staticFieldDeclaration.initialization, rhs, staticFieldDeclaration.type.resolvedType);
                    }
                    EmitSourceRegion loc = xlateLocation(staticFieldDeclaration);
                    E_assign assign = E_assign.create(loc, lhs.getType(), lhs, BinaryOp.BIN_ASSIGN, rhs);
                    return createStatementExpression(assign);
                }
            }).collect(Collectors.toCollection(ArrayList::new));

            S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(), statements, currentMethod.getCurrentScope());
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
        processTypeRef(instanceOfExpr.type);
        return ret;
    }

    private MethodBinding getOriginalMethodBinding(MethodBinding methodBinding) {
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
        methodBinding = getOriginalMethodBinding(methodBinding);
        String mangledName = getMangledMethodName(methodBinding);

        fe_function_t func = getMethod(mangledName);
        if (func != null) {
            if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
                // The last seen location becomes the declaration location.
                func.setDeclLoc(loc);
                if (loc.compare(declaringClass.getDeclLoc()) == 0) {
                    func.setDflags(func.getDeclFlags() | DeclFlags.DF_COMPILER_GENERATED);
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
            declarationFlags |= DeclFlags.DF_MISSING;
        }

        /* Methods are never marked as transient or volatile: those bits are varargs and bridge. */
        declarationFlags &= ~(DeclFlags.DF_TRANSIENT | DeclFlags.DF_JAVA_CS_VOLATILE);

        boolean isConstructor = methodBinding.isConstructor();
        if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0 && loc.compare(declaringClass.getDeclLoc()) == 0) {
            declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
        }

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
        FrontierAPISwig.Initializer annotationElement;
        if (value instanceof Object[]) {
            // Array
            Object[] array = (Object[])value;
            ArrayList<FrontierAPISwig.Initializer> initializers = Arrays.stream(array)
                                                        .map(element -> xlateAnnotationValue(element, false))
                                                        .collect(Collectors.toCollection(ArrayList::new));
            return IN_aggregate.create(initializers, null);
        } else if (value instanceof TypeBinding) {
            // Class
            type_t classType = xlateType((TypeBinding)value);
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
            if (handleMissingTypes) {
                // use an empty initializer list for an unrecognized value
                ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<FrontierAPISwig.Initializer>();
                annotationElement = IN_aggregate.create(initializers, null);
            } else {
                throw new IllegalStateException("Unrecognized annotation value type " + value.getClass().getName());
            }
        }

        if (isArray) {
            ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<FrontierAPISwig.Initializer>();
            initializers.add(annotationElement);
            annotationElement = IN_aggregate.create(initializers, null);
        }
        return annotationElement;
    }
	private vector_annotation_t xlateAnnotationBindings(AnnotationBinding[] annotationBindings) {
		vector_annotation_t annotations = vector_annotation_t.create();
		for (AnnotationBinding annotationBinding : annotationBindings) {
			if (!handleMissingTypes || annotationBinding != null
					&& !(annotationBinding.getAnnotationType() instanceof MissingTypeBinding)) {
				FrontierAPISwig.Annotation annotation = xlateAnnotationBinding(annotationBinding);
				annotations.push_back(annotation);
			}
		}
		return annotations;
	}

	private FrontierAPISwig.Annotation xlateAnnotationBinding(AnnotationBinding annotationBinding) {
		// Step 1: create an annotation object for the annotation type
		ReferenceBinding annotationTypeBinding = annotationBinding.getAnnotationType();
		fe_class_type_t annotationType = getClass(annotationTypeBinding);
		FrontierAPISwig.Annotation annotation = FrontierAPISwig.Annotation.create(annotationType);

		// Step 2: Get the method bindings from either the annotation declaration or the binding
		List<MethodBinding> methodBindings = new ArrayList<>();
		boolean canAccessDeclarationFromBinding = (annotationTypeBinding instanceof SourceTypeBinding
				&& ((SourceTypeBinding) annotationTypeBinding).scope != null);
		if (canAccessDeclarationFromBinding) {
			TypeDeclaration typeDeclaration =
					((SourceTypeBinding) annotationTypeBinding).scope.referenceContext;
			if (!isEmptyArray(typeDeclaration.methods)) {
				methodBindings.addAll(Arrays.stream(typeDeclaration.methods)
						.filter(methodDeclaration -> methodDeclaration instanceof MethodDeclaration)
						.map(methodDeclaration -> methodDeclaration.binding)
						.collect(Collectors.toList()));
			}
		} else {
			methodBindings.addAll(Arrays.asList(annotationTypeBinding.methods()));
		}

		if (!methodBindings.isEmpty()) {
			AnnotationPairArenaVec annotationPairArenaVec = AnnotationPairArenaVec.create();

			// Step 3: Gather up all of the values that were explicitly set
			ElementValuePair[] elementValuePairs = annotationBinding.getElementValuePairs();
			Map<String, Object> elementValueMap = new HashMap<>();

			if (!isEmptyArray(elementValuePairs)) {
				elementValueMap.putAll(Arrays.stream(elementValuePairs)
						.filter(pair -> !handleMissingTypes || (pair != null
								&& pair.getName() != null && pair.getValue() != null))
						.collect(Collectors.toMap(
								pair -> String.valueOf(pair.getName()),
								ElementValuePair::getValue)));
			}

			// Step 4: Go through the list of members and add them as annotation_pairs, translating
			// each value and handling defaults
			for (MethodBinding methodBinding : methodBindings) {
				String name = String.valueOf(methodBinding.selector);
				Object value =
						elementValueMap.containsKey(name) ? elementValueMap.get(name) : methodBinding.getDefaultValue();

				FrontierAPISwig.Initializer initializer;
				if (value == null) {
					String annotationName = annotationType.get_name();
					if (!handleMissingTypes) {
						throw new IllegalStateException(
								"Value missing for annotation " + annotationName + " with key named " + name);
					}
					ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<>();
					initializer = IN_aggregate.create(initializers, null);
				} else {
					initializer = xlateAnnotationValue(value, methodBinding.returnType.isArrayType());
				}

				int isImplicit = elementValueMap.containsKey(name) ?
						PossiblyImplicit.PI_EXPLICIT : PossiblyImplicit.PI_IMPLICIT;
				AnnotationPair annotationPair = AnnotationPair.createc(name, initializer, isImplicit);
				annotationPairArenaVec.push_back(annotationPair);
			}
			annotation.setContents(annotationPairArenaVec);
		}
		return annotation;
	}

	private byte xlateFunctionTypeFlags(boolean isStaticMethod, boolean isVarArgsMethod) {
		byte flags = (byte) function_type_t.function_type_flags_t.FT_NONE;
		flags |= function_type_t.function_type_flags_t.FT_EXN_SPEC;  // Java has checked exceptions
		if (!isStaticMethod) {
			flags |= function_type_t.function_type_flags_t.FT_METHOD;
		}

		if (isVarArgsMethod) {
			flags |= function_type_t.function_type_flags_t.FT_VARARG_ARRAY;
		}
		return flags;
	}

	private void xlateInstanceFieldsInitMethodDefinition(fe_function_t func) {
		// The instance field initializations have no method in the JDT AST, so synthesize one.
		MethodInfo saveMethod = currentMethod;
		currentMethod = new MethodInfo(func,
				TypeBinding.NO_PARAMETERS, TypeBinding.VOID, INSTANCE_FIELD_INIT_METHOD_SELECTOR_NAME, null);
		methodInfos.put(func.getName(), currentMethod);
		currentMethod.addParameter(func.getDeclLoc(),
				"this", DeclFlags.DF_NONE, currentClass.getDrarinexType(), null);

		currentMethod.createScope(false, false);
		try {
			ArrayList<Statement> statements = currentClass.fieldDeclsWithInit.stream()
					.filter(field -> !handleMissingTypes
							|| (field instanceof Initializer)
							|| field.binding != null)
					.map(field -> {
				if (field instanceof Initializer) {
					return xlateBlock(((Initializer) field).block);
				} else {
					E_variable thisVar = E_variable.create(
							EmitSourceRegion.getUnknownRegion(),
							currentMethod.getThisParam().getType(),
							currentMethod.getThisParam());
					E_deref thisDeref = E_deref.create(
							EmitSourceRegion.getUnknownRegion(),
							currentClass.drarinexClass,
							thisVar);
					thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
					field_t drarinexField = getField(field.binding);

					E_fieldAcc lhs = E_fieldAcc.create(
							EmitSourceRegion.getUnknownRegion(), drarinexField.get_type(), thisDeref, drarinexField);
					Expression rhs;
					try {
						rhs = xlateExpression(field.initialization);
					} catch (Exception e) {
						String fieldName = drarinexField.get_owner_class().get_name()
								+ "." + drarinexField.get_name();
						errorState.handleRecoverableError(
								e, "Initialization of field '" + fieldName + "'");
						rhs = createErrorExpression(EmitSourceRegion.getUnknownRegion());
						return createStatementExpression(rhs);
					}
					E_assign assign = E_assign.create(xlateLocation(field),
							lhs.get_type_t(),
							lhs,
							BinaryOp.BIN_ASSIGN,
							xlateImplicitCast(field.initialization, rhs, field.binding.type));
					return createStatementExpression(assign);
				}
			}).collect(Collectors.toCollection(ArrayList::new));

			S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(),
					statements,
					currentMethod.getCurrentScope());
			bodyStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
			func.setBody(bodyStmt);
		} catch (Exception e) {
			errorState.handleRecoverableError(
					e, "Initializer of class '" + currentClass.getName() + "'");
		} finally {
			currentMethod.popScope();
			currentMethod = saveMethod;
		}
	}

	private boolean classNeedsEnclosingInstance(ReferenceBinding binding) {
		return getClassInfo(binding).needsEnclosingInstance();
	}

	public static boolean problemIsRealError(IProblem p, boolean handle_missing_types) {
		if (handle_missing_types) {
			switch (p.getID()) {
			case IProblem.NotVisibleType:
			case IProblem.NotVisibleMethod:
			case IProblem.NotVisibleConstructor:
				return true;
			default:
				// Otherwise only problems of these two categories count
				int errorCategory = p.getID() & ~0xffffff;
				return errorCategory == IProblem.Syntax || errorCategory == (IProblem.Syntax | IProblem.Internal);
			}
		}
		switch (p.getID()) {
		// Problem IDs that are never treated as real errors
		case IProblem.UnhandledException:
		case IProblem.IsClassPathCorrect:
		case IProblem.UninitializedLocalVariable:
		case IProblem.DeadCode:
		case IProblem.CodeCannotBeReached:
			return false;
		default:
			return p.isError();
		}
	}
	private boolean methodBodyHasErrors(AbstractMethodDeclaration methodDeclaration) {
		if (!methodDeclaration.hasErrors()) {
			return false;
		} else {
			// Look through the compilation errors and see if there are any real ones within the
			// bounds of the method body.
			CategorizedProblem[] errors = methodDeclaration.compilationResult.getErrors();
			if (!isEmptyArray(errors)) {
				for (IProblem p : errors) {
					if (p.getSourceStart() >= methodDeclaration.bodyStart
							&& p.getSourceStart() <= methodDeclaration.bodyEnd) {
						if (problemIsRealError(p, this.handleMissingTypes)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void xlateAbstractMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
		if (handleMissingTypes && methodDeclaration.binding == null) {
			return;
		}
		EmitSourceRegion methodLoc = xlateLocation(methodDeclaration);
		fe_function_t func = xlateMethodBinding(methodLoc, methodDeclaration.binding);
		tu.addFunction(func);
		if (!isEnumConstructor(methodDeclaration.binding)
				&& !isAnonymousClassConstructor(methodDeclaration.binding)) {
			addXref(func, XrefVerb.DECLARE, methodDeclaration);
		}
		if (methodDeclaration instanceof MethodDeclaration) {
			MethodDeclaration m = (MethodDeclaration) methodDeclaration;
			processTypeRef(m.returnType);
		}
		if (methodDeclaration instanceof AnnotationMethodDeclaration) {
			AnnotationMethodDeclaration annMethod = (AnnotationMethodDeclaration) methodDeclaration;
			try {
				xlateExpression(annMethod.defaultValue);
			} catch (Exception e) {
				String methodName = func.get_pretty_name();
				errorState.handleRecoverableError(
						e, "Default value expression for '" + methodName + "'");
			}
		}
		if (methodDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
			vector_annotation_t annotations = vector_annotation_t.create();
			if (!isEmptyArray(methodDeclaration.annotations)) {
				for (Annotation ann : methodDeclaration.annotations) {
					try {
						processAnnotation(ann);
						if (!handleMissingTypes || ann.getCompilerAnnotation() != null) {
							FrontierAPISwig.Annotation annotation =
									xlateAnnotationBinding(ann.getCompilerAnnotation());
							annotations.push_back(annotation);
						}
					} catch (Exception e) {
						String methodName = func.get_pretty_name();
						String annotationTypeName = String.valueOf(CharOperation.concatWith(ann.type.getTypeName(), '.'));
						errorState.handleRecoverableError(e, "Annotation '"
								+ annotationTypeName + "' for method '" + methodName + "'");
					}
				}
			}
			if (!annotations.empty()) {
				func.setDflags(func.getDflags() | DeclFlags.DF_ANNOTATED);
				currentClass.drarinexClass.addMethodAnnotations(func, annotations);
			}
		}

		if (!isEmptyArray(methodDeclaration.arguments)) {
			for (int i = 0; i < methodDeclaration.arguments.length; i++) {
				Argument param = methodDeclaration.arguments[i];
				processTypeRef(param.type);
			}
		}
		processTypeRefs(methodDeclaration.thrownExceptions);

		if (methodDeclaration.isAbstract()) {
			return;
		}
		if (handleMissingTypes && methodInfos.get(getMangledMethodName(methodDeclaration.binding)) != null) {
			return;
		}

		MethodInfo saveMethod = currentMethod;
		currentMethod = getMethodInfo(methodDeclaration.binding);
		currentMethod.hasErrors = methodDeclaration.hasErrors();
		currentMethod.createScope(false, false);
		try {
			if (!methodDeclaration.isStatic()) {
				currentMethod.addParameter(methodLoc,
						"this", DeclFlags.DF_NONE, currentClass.getDrarinexType(), null);
			}

			// Enum constructors get the synthetic name and ordinal parameters.
			if (isEnumConstructor(methodDeclaration.binding)) {
				currentMethod.addParameter(methodLoc, "$name", DeclFlags.DF_NONE,
						typeGen.make_VM_ref(getJavaLangString()), null);
				currentMethod.addParameter(methodLoc, "$ordinal", DeclFlags.DF_NONE,
						typeGen.get_java_int(), null);
			} else if (anonymousConstructorRequiresEnclosingClassRefParameter(methodDeclaration.binding)) {
				// The anonymous constructor's first parameter is an instance of the enclosing type;
				// it gets no name.
				currentMethod.addParameter(methodLoc, ENCLOSING_CLASS_REF_PARAMETER_NAME, DeclFlags.DF_NONE,
						xlateType(getSuperClassEnclosingType(methodDeclaration.binding)), null);
			}

			if (!isEmptyArray(methodDeclaration.arguments)) {
				for (int i = 0; i < methodDeclaration.arguments.length; i++) {
					final Argument param = methodDeclaration.arguments[i];
					type_t type;
					if (handleMissingTypes || param.type == null) {
						type = xlateType(methodDeclaration.binding.parameters[i]);
					} else {
						type = xlateType(param.type.resolvedType);
					}
					int declarationFlags = modifiersToDeclarationFlags(param.modifiers);
					LocalVariableBinding binding = param.binding;
					vector_annotation_t annotations = null;
					if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
						declarationFlags |= DeclFlags.DF_ANNOTATED;
						processAnnotations(param.annotations);
						annotations = xlateAnnotationBindings(binding.getAnnotations());
					}
					String name = String.valueOf(param.name);
					EmitSourceRegion loc = xlateLocation(param);
					parameter_t covParam = currentMethod.addParameter(loc,
							name, declarationFlags, type, annotations);
					if (!methodDeclaration.isNative()) {
						addLocalXref(covParam, XrefVerb.DECLARE, currentMethod.drarinexFunc, param);
					}
				}
			}

			S_compound compound;
			ArrayList<Statement> bodyStatements = new ArrayList<>();
			if (methodBodyHasErrors(methodDeclaration)) {
				EmitSourceRegion loc = xlateLocation(methodDeclaration.bodyStart, methodDeclaration.bodyEnd);
				compound = S_compound.create(loc, bodyStatements, currentMethod.getCurrentScope());
				currentMethod.drarinexFunc.setBody(compound);
				// A body with real errors is left empty instead of being translated.
				throw new NativeCompilationFailureException("Native compilation failure");
			}

			boolean hasNonStaticFields = Arrays.stream(methodDeclaration.binding
					.declaringClass.fields()).anyMatch(field -> !field.isStatic());
			if (methodDeclaration.isConstructor()) {
				ConstructorDeclaration ctorDecl = (ConstructorDeclaration) methodDeclaration;
				ExplicitConstructorCall ctorCall = ctorDecl.constructorCall;
				if (hasNonStaticFields
						&& ctorCall != null
						&& ctorCall.isSuperAccess()) {
					createInstanceFieldInitMethodCall(bodyStatements);
				}
				initializeCtorInits(ctorDecl);
			}

			if (methodDeclaration.isNative()) {
				compound = null;
			} else {
				appendStatementsToList(methodDeclaration.statements, bodyStatements);

				EmitSourceRegion loc;
				if (methodDeclaration.isDefaultConstructor()) {
					loc = currentClass.drarinexClass.getDeclLoc();
				} else {
					loc = xlateLocation(methodDeclaration.bodyStart, methodDeclaration.declarationSourceEnd);
				}
				compound = S_compound.create(loc, bodyStatements, currentMethod.getCurrentScope());
			}
			currentMethod.drarinexFunc.setBody(compound);
		} catch (Exception e) {
			String methodName = currentMethod.drarinexFunc.get_pretty_name();
			errorState.handleRecoverableError(e, "Body of method '" + methodName + "'");
		} finally {
			currentMethod.popScope();
		}
		currentMethod = saveMethod;
	}

	private void createInstanceFieldInitMethodCall(ArrayList<Statement> bodyStatements) {
		final String methodName = currentClass.getName()
				+ INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX;
		final fe_function_t synthesizedFunction = getMethod(methodName);
		if (synthesizedFunction == null) {
			throw new IllegalStateException("Cannot find instance field init method for class "
					+ currentClass.getName());
		}
		ArrayList<Expression> args = new ArrayList<>();

		args.add(E_variable.create(EmitSourceRegion.getUnknownRegion(),
				currentMethod.getThisParam().getType(),
				currentMethod.getThisParam()));
		E_funCall funCall = E_funCall.create(
				currentMethod.drarinexFunc.getDeclLoc(),
				typeGen.get_void(),
				E_variable.create(EmitSourceRegion.getUnknownRegion(),
						synthesizedFunction.get_type(),
						synthesizedFunction),
				args);
		funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
		funCall.setIsMethodCall(true);
		// Wrap the func call in a statement expression (S_expr).
		bodyStatements.add(createStatementExpression(funCall));
	}
	private void xlateTypeDeclaration(TypeDeclaration type) {
		if (handleMissingTypes && type.binding == null) {
			return;
		}
		
		// in a compilation unit without a package declaration, skip a type
		// that was already created from a unit with a package declaration
		if(handleMissingTypes && cu.currentPackage == null) {
			String name = getQualifiedTypeName(type.binding);
			ClassInfo seenClass = classInfos.get(name);
			if(seenClass != null && seenClass.createdWithPackageDcl)
				return;
		}
		
		ClassInfo saveCls = currentClass;
		
		EmitSourceRegion loc = xlateLocation(type);
		
		this.xlateClassBinding(loc, type.binding);
		currentClass = getClassInfo(type.binding);
		
		if(!type.binding.isAnonymousType()) {
			addXref(currentClass.drarinexClass, XrefVerb.DECLARE, type);

			// make refs to any declared type parameters of the class
			if (type.typeParameters != null) {
				for(TypeParameter paramType : type.typeParameters) {
					processTypeRef(paramType.type);
				}
			}
		}
		
		// make refs to any declared superclass/interfaces
		if(type.superclass != null)
			processTypeRef(type.superclass, false);
		
		if(type.superInterfaces != null) {
			for(TypeReference interfaceType : type.superInterfaces) {
				processTypeRef(interfaceType, false);
			}
		}
		
		// process annotations on the class
		if (type.binding.getAnnotations() != Binding.NO_ANNOTATIONS){
			vector_annotation_t annotations = vector_annotation_t.create();
			if (!isEmptyArray(type.annotations)){
				for (Annotation ann : type.annotations) {	
					try {
						processAnnotation(ann);
						//if handling missing types, then it is possible for an annotation to have no resolved compiler annotation 
						if(! handleMissingTypes || ann.getCompilerAnnotation() != null) {
							FrontierAPISwig.Annotation annotation 
								= xlateAnnotationBinding(ann.getCompilerAnnotation());
							annotations.push_back(annotation);
                        }
					} catch(Exception e) {
						String annotationTypeName = String.valueOf(CharOperation.concatWith(ann.type.getTypeName(), '.'));
						errorState.handleRecoverableError(e, "Annotation '"+annotationTypeName+"' for type '"+currentClass.getName()+"'");
					}
				}
			}
			currentClass.drarinexClass.setClassAnnotations(annotations);
		}
		
		// make sure classes exist for the member types
		if(!isEmptyArray(type.memberTypes)) {
			Arrays.stream(type.memberTypes)
				.map(memberType -> memberType.binding)
				.forEach(this::getClass);
		}

		if(!isEmptyArray(type.fields)) {
			xlateFieldDeclarations(type.fields);
			boolean hasInstanceFields = Arrays.stream(type.fields).anyMatch(fieldDeclaration -> !fieldDeclaration.isStatic() 
					&& !(fieldDeclaration instanceof Initializer)); 

			if (hasInstanceFields) {
				xlateInstanceFieldsInitMethodDeclaration();
			}

			boolean hasInitializer = Arrays.stream(type.fields).anyMatch(fieldDeclaration -> fieldDeclaration instanceof Initializer);
			if (hasInitializer) {
				xlateClinitMethodDeclaration();
			}
		}
		
		if(!isEmptyArray(type.methods)) {
			for (AbstractMethodDeclaration methodDeclaration : type.methods) {
				xlateMethodDeclaration(methodDeclaration);
			}
		}
		// add the synthetic enum methods values() and valueOf()
		if(type.binding.isEnum()) {
			Arrays.stream(type.binding.methods())
				.filter(methodBinding -> {
					String methodName = String.valueOf(methodBinding.selector);
					return methodName.equals("values") || methodName.equals("valueOf");
				}).forEach(methodBinding -> {
					fe_function_t func = xlateMethodBinding(loc, methodBinding);
					tu.addFunction(func);
				});
		}
		
		if(!isEmptyArray(type.memberTypes)) {
			for (TypeDeclaration memberType : type.memberTypes) {
				xlateTypeDeclaration(memberType);
			}
		}
		
		resolveInheritanceChain(type);
		tu.makeClassDefinition(currentClass.drarinexClass);
		currentClass = saveCls;
	}
	
	private int modifiersToDeclarationFlags(int modifiers) {
		int declarationFlags = DeclFlags.DF_NONE;

		if ((modifiers & ClassFileConstants.AccFinal) != 0) {
			declarationFlags |= DeclFlags.DF_FINAL;
		}

		if ((modifiers & ClassFileConstants.AccStatic) != 0) {
			declarationFlags |= DeclFlags.DF_STATIC;
		}

		if ((modifiers & ClassFileConstants.AccAbstract) != 0) {
			declarationFlags |= DeclFlags.DF_PURE_ABSTRACT;
		}

		if ((modifiers & ClassFileConstants.AccVolatile) != 0) {
			declarationFlags |= DeclFlags.DF_JAVA_CS_VOLATILE;
		}

		if ((modifiers & ClassFileConstants.AccTransient) != 0) {
			declarationFlags |= DeclFlags.DF_TRANSIENT;
		}

		if ((modifiers & ClassFileConstants.AccSynthetic) != 0) {
			declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		}

		if ((modifiers & ClassFileConstants.AccSynchronized) != 0) {
			declarationFlags |= DeclFlags.DF_SYNCHRONIZED;
		}

		if ((modifiers & ClassFileConstants.AccNative) != 0) {
			declarationFlags |= DeclFlags.DF_EXTERN_NATIVE;
		}

		if ((modifiers & ClassFileConstants.AccStrictfp) != 0) {
			declarationFlags |= DeclFlags.DF_STRICTFP;
		}

		if ((modifiers & ClassFileConstants.AccBridge) != 0) {
			declarationFlags |= DeclFlags.DF_BRIDGE_METHOD;
		}

		return declarationFlags;
	}
	
	private int modifiersToAccessKeyword(int modifiers) {
		if ((modifiers & ClassFileConstants.AccPublic) != 0) {
			return AccessKeyword.AK_PUBLIC;
		}
		else if ((modifiers & ClassFileConstants.AccProtected) != 0) {
			return AccessKeyword.AK_PROTECTED;
		}
		else if ((modifiers & ClassFileConstants.AccPrivate) != 0) {
			return AccessKeyword.AK_PRIVATE;
		}
		else {
			return AccessKeyword.AK_INTERNAL;
		}
	}
	
	private int modifiersToClassKey(int modifiers) {
		
		switch (TypeDeclaration.kind(modifiers)) {
		case TypeDeclaration.CLASS_DECL:
			return ClassKey.CK_CLASS;
		case TypeDeclaration.INTERFACE_DECL:
			return ClassKey.CK_INTERFACE;
		case TypeDeclaration.ENUM_DECL:
			return ClassKey.CK_ENUM;
		case TypeDeclaration.ANNOTATION_TYPE_DECL:
			return ClassKey.CK_ANNOTATION;
		default:
			return ClassKey.CK_CLASS;
		}
				
	}

	private int operatorIdToBinaryOpEnum(int operator, boolean isStringConcat) {
		switch (operator) {
		case OperatorIds.AND_AND:
			return BinaryOp.BIN_AND;
		case OperatorIds.OR_OR:
			return BinaryOp.BIN_OR;
		case OperatorIds.AND:
			return BinaryOp.BIN_BITAND;
		case OperatorIds.OR:
			return BinaryOp.BIN_BITOR;
		case OperatorIds.LESS:
			return BinaryOp.BIN_LESS;
		case OperatorIds.LESS_EQUAL:
			return BinaryOp.BIN_LESSEQ;
		case OperatorIds.GREATER:
			return BinaryOp.BIN_GREATER;
		case OperatorIds.GREATER_EQUAL:
			return BinaryOp.BIN_GREATEREQ;
		case OperatorIds.XOR:
			return BinaryOp.BIN_BITXOR;
		case OperatorIds.DIVIDE:
			return BinaryOp.BIN_DIV;
		case OperatorIds.LEFT_SHIFT:
			return BinaryOp.BIN_LSHIFT;
		case OperatorIds.MINUS:
			return BinaryOp.BIN_MINUS;
		case OperatorIds.PLUS:
			return isStringConcat ? BinaryOp.BIN_STRCAT : BinaryOp.BIN_PLUS;
		case OperatorIds.MULTIPLY:
			return BinaryOp.BIN_MULT;
		case OperatorIds.REMAINDER:
			return BinaryOp.BIN_MOD;
		case OperatorIds.RIGHT_SHIFT:
			return BinaryOp.BIN_RSHIFT;
		case OperatorIds.EQUAL_EQUAL:
			return BinaryOp.BIN_EQUAL;
		case OperatorIds.UNSIGNED_RIGHT_SHIFT:
			return BinaryOp.BIN_URSHIFT;
		case OperatorIds.NOT_EQUAL:
			return BinaryOp.BIN_NOTEQUAL;
		default:
			throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}
	
	private int operatorIdToUnaryOpEnum(int operator) {
		switch (operator) {
		case OperatorIds.NOT:
			return UnaryOp.UNY_NOT;
		case OperatorIds.TWIDDLE:
			return UnaryOp.UNY_BITNOT;
		case OperatorIds.MINUS:
			return UnaryOp.UNY_MINUS;
		case OperatorIds.PLUS:
			return UnaryOp.UNY_PLUS;
		default:
			throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}

	private int operatorIdToEffectOpEnum(int operator, boolean isPreEffect) {
		if (operator == OperatorIds.PLUS) {
			return isPreEffect ? EffectOp.EFF_PREINC : EffectOp.EFF_POSTINC;
		}
		if (operator == OperatorIds.MINUS) {
			return isPreEffect ? EffectOp.EFF_PREDEC : EffectOp.EFF_POSTDEC;
		}
		throw new IllegalArgumentException("Unrecognized operator " + operator);
	}


	/**
	 * Process the Jack operator id which is in bits 6 through 11
	 * @param bits
	 * @return the operator id
	 */
	private int bitsToOperatorId(int bits) {
		return ((bits & ASTNode.OperatorMASK) >> ASTNode.OperatorSHIFT);
	}

	/**
	 * compares two drarinex types for "full" equality
	 * @param left
	 * @param right
	 */
	private boolean drarinexTypesEqual(type_t left, type_t right){
		return left.compare(right, type_t.ComparisonFlags.CMP_FULL) == 0;
	}
	
	private int getJavaTypeSize(type_t type){
		scalar_type_t scalarType = type.ifscalar_type_tC();
		if(scalarType != null){
			return scalarType.get_type_size().intValue();
		}
		
		pointer_type_t pointerType = type.ifpointer_type_tC();
		if(pointerType != null){
			return pointerType.get_type_size().intValue();
		}
		
		throw new IllegalArgumentException("Unrecognized Java type " + type.kindName());
	}

	private void xlateInstanceFieldsInitMethodDeclaration() {
        vector_type_t paramTypes = vector_type_t.create();
        paramTypes.push_back(currentClass.getDrarinexType());

        function_type_t funcType = function_type_t.get_function(paramTypes, typeGen.get_void(),
                xlateFunctionTypeFlags(false, false), new BitmapByte(), null,
                PerInvocationInfo.getInvocInfo().getTypeCache());

        String mangledName = currentClass.getName() + INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX;
        fe_function_t func = currentClass.addMethod(currentClass.drarinexClass.getDeclLoc(), DeclFlags.DF_COMPILER_GENERATED, AccessKeyword.AK_PRIVATE,
                mangledName, funcType, false, null);
        xlateInstanceFieldsInitMethodDefinition(func);
    }

	private void createBuiltinMethodsForArray(fe_class_type_t arrayClass) {
		if(!arrayClass.is_java_array()){
			throw new IllegalArgumentException("Expected array class, got "+arrayClass.get_pretty_name());
		}
		createCloneMethodForArray(arrayClass);
		createInitMethodForArray(arrayClass);
	}
	private void createInitMethodForArray(fe_class_type_t arrayClass) {
		if(!arrayClass.is_java_array()){
			throw new IllegalArgumentException("Expected array class, got "+arrayClass.get_pretty_name());
		}
		
	    String className = arrayClass.get_name();
		String methodMangledName = className+".<init>(int)void";
		
		// make fe_function for the synthetic array constructor
		int declarationFlags = DeclFlags.DF_NONE;
		declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		declarationFlags |= DeclFlags.DF_FINAL;
		
		vector_type_t paramTypes =  vector_type_t.create();
		paramTypes.push_back(typeGen.make_VM_ref(arrayClass));
		paramTypes.push_back(typeGen.get_java_int());
		function_type_t funcType = function_type_t.get_function(paramTypes,
                typeGen.get_void(),
                xlateFunctionTypeFlags(false, false),
                new BitmapByte(),
                null, // since no default args
                PerInvocationInfo.getInvocInfo().getTypeCache()
        );
        
        ClassInfo arrayClassInfo = getClassInfo(arrayClass);      
        fe_function_t arrayFunc = arrayClassInfo.addMethod(arrayClass.getDeclLoc(), declarationFlags, AccessKeyword.AK_PUBLIC, methodMangledName, funcType, true, null);
        arrayClassInfo.arrayFunctions.add(arrayFunc);
	}
	
	private void createCloneMethodForArray(fe_class_type_t arrayClass) {
		if(!arrayClass.is_java_array()){
			throw new IllegalArgumentException("Expected array class, got "+arrayClass.get_pretty_name());
		}
		
	    String className = arrayClass.get_name();
		String methodMangledName = getMangledCloneMethodNameForArray(className);
		
		// make fe_function for the synthetic clone method
		int declarationFlags = DeclFlags.DF_NONE;
		declarationFlags |= DeclFlags.DF_VIRTUAL;
		declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		declarationFlags |= DeclFlags.DF_FINAL;
		
		vector_type_t paramTypes =  vector_type_t.create();
		paramTypes.push_back(typeGen.make_VM_ref(arrayClass));
		function_type_t funcType = function_type_t.get_function(paramTypes,
                typeGen.make_VM_ref(arrayClass),
                xlateFunctionTypeFlags(false, false),
                new BitmapByte(),
                null, // since no default args
                PerInvocationInfo.getInvocInfo().getTypeCache()
        );
        
        ClassInfo arrayClassInfo = getClassInfo(arrayClass);      
        fe_function_t arrayFunc = arrayClassInfo.addMethod(arrayClass.getDeclLoc(), declarationFlags, AccessKeyword.AK_PUBLIC, methodMangledName, funcType, false, null);
        arrayClassInfo.arrayFunctions.add(arrayFunc);
	}

	private void xlateCompilationUnit(){
		// emit imports if requested
		if(handleMissingTypes && !isEmptyArray(cu.imports)){
			for (ImportReference importRef : cu.imports) {
				StringBuffer sb = new StringBuffer();
			    importRef.print(0, sb);
				tu.addImportRef(ImportRef.create(sb.toString()));
			}
    	}
		
		if(handleMissingTypes){
			// make sure java.lang.Object gets added to the TU if it is not there
			//(since it is required for all Array types)
			getJavaLangObject();
		}
    	
		xlateTypeDeclarations();
		
		// fix size for all created classes
		for(fe_class_type_t drarinexClass : classes.values()) {
			ClassInfo info = getClassInfo(drarinexClass);
			drarinexClass.setSize(info.fieldOffset);
		}
	}
	
	/**
	 * resolve types so Jack AST TypeDeclarations are mapped to front-end/Drarinex AST classes
	 */
	private void xlateTypeDeclarations() {
		if (!isEmptyArray(cu.types)) {
			Arrays.stream(cu.types).filter(type -> !type.isPackageInfo())
				.forEach(this::xlateTypeDeclaration);
		}
	}
	
	private void resolveInheritanceChain(ArrayBinding arrayBinding) {
		fe_class_type_t arrayClass = getClass(arrayBinding);
		fe_class_type_t rootClass = getJavaLangObject();
		arrayClass.addSimpleParent(rootClass.asclass_or_instantiation_ptr());
		
		fe_class_type_t cloneable = getClass(cu.scope.getJavaLangCloneable());
		fe_class_type_t serializable = getClass(cu.scope.getJavaIoSerializable());
		arrayClass.addSimpleParent(cloneable.asclass_or_instantiation_ptr());
		arrayClass.addSimpleParent(serializable.asclass_or_instantiation_ptr());
	}
	
	/**
	 * Adds the superclass and super interfaces of a type as parents of its Drarinex class
	 * @param typeDeclaration the type to resolve inheritance for
	 */
	private void resolveInheritanceChain(TypeDeclaration typeDeclaration) {
		SourceTypeBinding binding = typeDeclaration.binding;
		fe_class_type_t drarinexClass = getClass(binding);
		
		if (!drarinexClass.get_name().equals("java.lang.Object")) {
			ReferenceBinding superclassBinding = binding.superclass();
			fe_class_type_t parentClass = (superclassBinding == null) ? getJavaLangObject() : getClass(superclassBinding);
			drarinexClass.addSimpleParent(parentClass.asclass_or_instantiation_ptr());
			
			if (binding.superInterfaces() != Binding.NO_SUPERINTERFACES) {
				for (TypeBinding superInterface : binding.superInterfaces()) {
					drarinexClass.addSimpleParent(getClass(superInterface).asclass_or_instantiation_ptr());
				}
			}
		}
		
	}
	
	public void emit(String fileName, String fileEncoding, CompilationUnitDeclaration pcu, ErrorState errorState, boolean isModuleInfoFile) {
		this.errorState = errorState;
		if(pcu.isEmpty() && !isModuleInfoFile)
			System.err.println("[WARNING] Compilation unit empty for source file: "+ fileName);
		
		emit_to_dir(fileName, fileEncoding, config.emitDir, config.invocId, pcu);
	}

	public void emit_finish() {
		for(TranslationUnit tu: tus)
			for(InputFile srcFile: srcFiles)
				tu.addSourceFile(srcFile);
	}
	
	private void emit_to_dir(String fileName, String fileEncoding, String emitDir, String invocId, CompilationUnitDeclaration pcu) {
		tu = null;
		try {
			emit_setup(fileName, fileEncoding, invocId, pcu);
		}
		catch (Exception e) {
			System.err.println("[ERROR] Exception while emitting: "+fileName);
			e.printStackTrace();
			errorState.recordError();
			return;
		}
		finally {
			// Runs whether emit_setup succeeded or threw, so the unit is stamped with the error
			// flags. If TranslationUnit.create was never reached, no unit of this file exists.
			if (tu != null) {
				tu.setHadRecoverableErrors(errorState.hasRecoverableErrors());
				tu.setIsFailure(errorState.hasErrors());
			}
		}
	}
	
	private void emit_setup(String fileName, String encoding, String invocId, CompilationUnitDeclaration pcu) {
		typeGen = PerInvocationInfo.getInvocInfo().getTypeGen();

		cu = pcu;
		
		cuSource = cu.compilationResult.compilationUnit.getContents();

		String packageName = "";
		if(cu.currentPackage != null) {
			packageName = String.valueOf(CharOperation.concatWith(pcu.currentPackage.getImportName(), '.'));
		}

		// a path separator in the file name marks a file inside a source jar
		int separatorIndex = fileName.indexOf(File.pathSeparatorChar);
		boolean isFromSourceJar = separatorIndex != -1;

		String fileContents = "";
		if (isFromSourceJar) {
			fileContents = String.valueOf(cuSource);

			//Takes <dir>/<jar><path separator><entry path>
			//and returns <dir>/<entry path>, or <entry path> for a jar named without a directory
			String sourceJarPath = fileName.substring(0, separatorIndex);
			String newFileName = sourceJarPath.substring(0, sourceJarPath.lastIndexOf(File.separatorChar) + 1);
			newFileName += fileName.substring(separatorIndex+1);
			fileName = newFileName;
		}
		
		this.srcFile = InputFile.create(
				fileName,
				packageName,
				EmitFileKind.EFK_SOURCE,
				EmitFileOrigin.EFO_USER,
				true,
				encoding,
				"",
				fileContents);
		srcFiles.add(this.srcFile);
		
		this.tu = TranslationUnit.create(TU_LANG.TU_LANG_JAVA_SOURCE, this.srcFile, false);
		tus.add(tu);
		
		xlateCompilationUnit();
	}

    private type_t getUnknownType() {
        return unknown_type_t.get_pointer_unknown();
    }
    
    /**
     * A single shared placeholder declaring class. It is used when the receiver's type is
     * unresolved or is not a reference type, such as a primitive or an array.
     * Stands in for a missing (null) type binding when missing types are handled.
     */
    private static final ProblemReferenceBinding UNKNOWN_CLASS_BINDING = 
        new ProblemReferenceBinding(new char[][] { UNKNOWN_CLASS_NAME //$NON-NLS-1$
            .toCharArray()}, null, ProblemReasons.NotFound);
    
    private MethodBinding getProblemMethodBinding(MessageSend messageExpr) {
        ReferenceBinding declaringClass = null;
        
        TypeBinding receiverType = messageExpr.receiver.resolvedType;
        if(receiverType == null)
            declaringClass = UNKNOWN_CLASS_BINDING; // dummy binding
        else if(receiverType instanceof ReferenceBinding)
            declaringClass = (ReferenceBinding) receiverType;
        else
            declaringClass = UNKNOWN_CLASS_BINDING; // dummy binding
        
        List<TypeBinding> args = new ArrayList<TypeBinding>();
        if(messageExpr.arguments != null) {
            for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument : messageExpr.arguments) {
                xlateType(argument.resolvedType);
                args.add(argument.resolvedType);
            }
        }
        
        return new ProblemMethodBinding(
            messageExpr.selector,
            (messageExpr.arguments == null) ? null : args.toArray(new TypeBinding[0]),
            declaringClass,
            ProblemReasons.NotFound);
    }
}
