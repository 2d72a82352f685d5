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
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.eclipse.jdt.internal.compiler.ast.AnnotationMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.ArrayAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.ArrayInitializer;
import org.eclipse.jdt.internal.compiler.ast.ArrayReference;
import org.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import org.eclipse.jdt.internal.compiler.ast.AssertStatement;
import org.eclipse.jdt.internal.compiler.ast.Assignment;
import org.eclipse.jdt.internal.compiler.ast.BinaryExpression;
import org.eclipse.jdt.internal.compiler.ast.Block;
import org.eclipse.jdt.internal.compiler.ast.BreakStatement;
import org.eclipse.jdt.internal.compiler.ast.CaseStatement;
import org.eclipse.jdt.internal.compiler.ast.CastExpression;
import org.eclipse.jdt.internal.compiler.ast.CharLiteral;
import org.eclipse.jdt.internal.compiler.ast.ClassLiteralAccess;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.CompoundAssignment;
import org.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import org.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ContinueStatement;
import org.eclipse.jdt.internal.compiler.ast.DoStatement;
import org.eclipse.jdt.internal.compiler.ast.DoubleLiteral;
import org.eclipse.jdt.internal.compiler.ast.EmptyStatement;
import org.eclipse.jdt.internal.compiler.ast.ExplicitConstructorCall;
import org.eclipse.jdt.internal.compiler.ast.FalseLiteral;
import org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.FloatLiteral;
import org.eclipse.jdt.internal.compiler.ast.ForStatement;
import org.eclipse.jdt.internal.compiler.ast.ForeachStatement;
import org.eclipse.jdt.internal.compiler.ast.IfStatement;
import org.eclipse.jdt.internal.compiler.ast.ImportReference;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.InstanceOfExpression;
import org.eclipse.jdt.internal.compiler.ast.IntLiteral;
import org.eclipse.jdt.internal.compiler.ast.LabeledStatement;
import org.eclipse.jdt.internal.compiler.ast.LambdaExpression;
import org.eclipse.jdt.internal.compiler.ast.Literal;
import org.eclipse.jdt.internal.compiler.ast.LocalDeclaration;
import org.eclipse.jdt.internal.compiler.ast.LongLiteral;
import org.eclipse.jdt.internal.compiler.ast.MemberValuePair;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.NameReference;
import org.eclipse.jdt.internal.compiler.ast.NullLiteral;
import org.eclipse.jdt.internal.compiler.ast.NumberLiteral;
import org.eclipse.jdt.internal.compiler.ast.OperatorIds;
import org.eclipse.jdt.internal.compiler.ast.PrefixExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedAllocationExpression;
import org.eclipse.jdt.internal.compiler.ast.QualifiedNameReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedThisReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.ReferenceExpression;
import org.eclipse.jdt.internal.compiler.ast.ReturnStatement;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.StringLiteral;
import org.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import org.eclipse.jdt.internal.compiler.ast.SynchronizedStatement;
import org.eclipse.jdt.internal.compiler.ast.ThisReference;
import org.eclipse.jdt.internal.compiler.ast.ThrowStatement;
import org.eclipse.jdt.internal.compiler.ast.TrueLiteral;
import org.eclipse.jdt.internal.compiler.ast.TryStatement;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeParameter;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.ast.UnaryExpression;
import org.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import org.eclipse.jdt.internal.compiler.ast.WhileStatement;
import org.eclipse.jdt.internal.compiler.ast.Wildcard;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.impl.BooleanConstant;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.AnnotationBinding;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.BaseTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.ElementValuePair;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.IntersectionTypeBinding18;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.LookupEnvironment;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.MostSpecificExceptionMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.NullTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ParameterizedMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ParameterizedTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.PolyTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.PolymorphicMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReasons;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;
import org.eclipse.jdt.internal.compiler.lookup.TypeVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.VariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.VoidTypeBinding;

/**
 * This generates a FrontierAPISwig AST.
 *
 * Translator of Eclipse AST/bindings model into FrontEnd API type model using Swig based C++
 * interface.
 *
 * Translates Eclipse compiler references to fields, variables and 'this' into Drarinex AST
 * expressions, using currentMethod and currentClass as the translation context.
 */
@SuppressWarnings("restriction")
public class InternalASTEmitter {
    /**
     * Pairs a source region with a column, which EmitSourceRegion does not carry, so
     * cross-references can point at the exact token.
	 * @see InternalASTEmitter#xlateExtendedLocation(int, int)
	 *
	 */
    static class ExtendedEmitSourceRegion {
        EmitSourceRegion loc;
        /** Beginning column of the region, kept apart from {@code loc}. */
        int column; /* Zero unless the column is 255 or greater outside webapp mode */

		/**
		 * This method is used only for debugging
		 */
        @Override
        public String toString() {
      // The text is line:column, where the column comes from this object rather than from the
      // region.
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
            // "Outer.Inner".
            return getName().replace('$', '.');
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
    /**
     * Whether missing or unresolved types are tolerated and replaced
	 * by stand-in types.
     * Whether to emit an unimplemented expression instead of failing when types or bindings are missing
     * If symbol resolution fails, omit the specific problematic item if possible, rather than rejecting the whole translation unit.
	 */
	// If true, JDT bindings are inconsistent and the emitter needs to handle it gracefully
    boolean handleMissingTypes; //whether some types of invocation will require special handling
    boolean processedAtLeastOneCU;

	/**
	 * The current compilation unit declaration
	 */
    CompilationUnitDeclaration cu;
    char []cuSource; //source contents of the compilation unit

    /**
	 * The translation unit containing all information related to the current file
	 */
    TranslationUnit tu; //Frontier TranslationUnit
    List<TranslationUnit> tus; //List of all Frontier TranslationUnits to be created by this invocation

    TypeGen typeGen; //Gateway to type construction in Frontier

    InputFile srcFile; //Frontier InputFile object
    List<InputFile> srcFiles; //all of the Frontier InputFile objects to be created

    // The class and method we are currently working on
    /** The class currently being translated */
    ClassInfo currentClass; //Frontier fe_class_type_t being built
    /** The method currently being translated */
    MethodInfo currentMethod;

    /**
	 * The classes declared so far
	 * This maps name -> class type
	 */
    // Mapping from the fully-qualified name to fe_class_type_t.
	//maps fully qualified class names to Frontier fe_class_type_t objects
    Map<String, fe_class_type_t> classes;
	/**
	 * Extensible infos about classes
	 * This maps name -> class info
	 */
    // Mapping from the fully-qualified name to ClassInfo.
	//maps fully qualified class names to ClassInfo extensions for Frontier fe_class_type_t objects
    Map<String, ClassInfo> classInfos;

	/**
	 * The methods declared so far
	 * This maps name -> method 
	 */
    Map<String, fe_function_t> methods;
    // Mapping from the mangled name to MethodInfo.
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
        return E_other.createc(loc, getUnknownType(), "error", sub_expr);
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
        return E_other.createc(loc, getUnknownType(), "unimplemented", sub_expr);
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
        return createStatementExpression(expr);
    }

    private Statement createUnimplementedStatement(org.eclipse.jdt.internal.compiler.ast.Statement statement) {
        EmitSourceRegion loc = xlateLocation(statement);
        return createUnimplementedStatement(loc);
    }

    private Statement warnUnimplementedStatement(org.eclipse.jdt.internal.compiler.ast.Statement statement) {
        EmitSourceRegion loc = xlateLocation(statement);
        System.err.print(srcFile.getFileNameStr() + ":" + loc.getLine() + ":" + loc.getColumn());
        System.err.println(": Unrecognized Statement type " + statement.toString());
        return createUnimplementedStatement(statement);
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

	/**
	 * Stand-in binding used when a type binding is missing
	 * One shared placeholder class binding stands in for receivers whose type is unknown or not a
	 * reference type.
	 */
	private final static ProblemReferenceBinding UNKNOWN_CLASS_BINDING = new ProblemReferenceBinding(new char[][] {UNKNOWN_CLASS_NAME.toCharArray()}, null, ProblemReasons.NotFound );

	/**
	* Get extended class info for the specified JDT ReferenceBinding.
	* (JDT ReferenceBinding corresponds roughly to a class, interface, or enum.)
	* If class is not in our table yet, insert it, but don't call tu.addClass() for it.
	*/
	private ClassInfo getClassInfoWithoutAddingToTU( ReferenceBinding classBinding ) { 
		fe_class_type_t drarinexClass = getClassWithoutAddingToTU(classBinding);
		String name = drarinexClass.get_name();
		ClassInfo classInfo = classInfos.get(name);
		if (classInfo == null) {
			classInfo = new ClassInfo(drarinexClass);
			classInfos.put( name, classInfo );
		}
		// The source name is refreshed on every call, even for cached entries.
		classInfo.sourceName = String.valueOf(classBinding.sourceName());
		
		// The superclass and enclosing class are linked only once per ClassInfo, so repeated calls
		// don't add synthetic fields twice.
		if (classBinding.superclass() != null && classInfo.superClass == null) {
			classInfo.setSuperClass(getClassInfoWithoutAddingToTU( classBinding.superclass()));
		}
		if (classBinding.enclosingType() != null && classInfo.enclosingClass == null){
			// The enclosing class goes through getClassInfo, not the WithoutAddingToTU variant, so
			// it is added to the TU.
			classInfo.setEnclosingClass(getClassInfo( classBinding.enclosingType()));
			
			// This tracks whether a this$ field exists yet, so a this$ name among the outer locals
			// below doesn't create a second one.
			boolean addedSyntheticThis = false;
			// All the this$i are the "same" field, so it is only added once
			if (!isEmptyArray(classBinding.syntheticEnclosingInstanceTypes())) {
			    classInfo.addSyntheticThisFieldForNestedClass();
			    addedSyntheticThis = true;
			}
			if (!isEmptyArray(classBinding.syntheticOuterLocalVariables())) {
			    // Walk the outer local variables in reverse order
			    List<SyntheticArgumentBinding> outerLocalVars = Arrays.asList(classBinding.syntheticOuterLocalVariables());
			    ListIterator<SyntheticArgumentBinding> sArgIter = outerLocalVars.listIterator(outerLocalVars.size());
			    while (sArgIter.hasPrevious()) {
			        SyntheticArgumentBinding arg = sArgIter.previous();
			        LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
			        // Sometimes the compiler passes a this$0 as part of syntheticOuterLocalVariables()
			        // If it were taken as a local, we would get two this$0 fields
			        if (String.valueOf(variableBinding.name).startsWith("this$")) {
			            if (!addedSyntheticThis) {
			                classInfo.addSyntheticThisFieldForNestedClass();
			                addedSyntheticThis = true;
			            }
			            continue;
			        }
			        
			        int declFlags = DeclFlags.DF_NONE;
			        // Captured local variables of an anonymous type are treated as final
			        if (classBinding.isAnonymousType()) {
			            declFlags |= DeclFlags.DF_FINAL;
			        }
			        // A captured local becomes a field named "val$" plus the local's name. For
			        // example, a captured "count" becomes "val$count".
			        String varName = "val$"+String.valueOf(variableBinding.name);
			        classInfo.addField(EmitSourceRegion.getUnknownRegion(), declFlags, AccessKeyword.AK_INTERNAL, varName, xlateType(arg.actualOuterLocalVariable.type));
			        classInfo.addOuterLocalVar(arg);
			    }
			}

		}
		return classInfo;
	}
	
	/**
	* Get an array with the specified JDT ArrayBinding in our table. 
	*/
    private fe_class_type_t getArray(ArrayBinding arrayBinding) {
		// the name of an array is the name of its element type followed by a [] for each dimension
		String name = getQualifiedArrayClassName(arrayBinding);
        // The element type is translated before the cache lookup, so element classes are
        // registered even when the array class already exists.
        type_t arrayElementType = xlateType(arrayBinding.elementsType());
        
        fe_class_type_t arrayClass = classes.get(name);
        if (arrayClass != null) {
        	// mark existing class as used
        	addArrayToTU(arrayClass);
        	return arrayClass;
        }

		int declarationFlags = DeclFlags.DF_NONE;
		declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		declarationFlags |= DeclFlags.DF_FINAL;
		arrayClass = fe_class_type_t.create(name, EmitSourceRegion.getUnknownRegion(), TU_LANG.TU_LANG_JAVA_SOURCE, ClassKey.CK_ARRAY, declarationFlags, AccessKeyword.AK_PUBLIC, 0);
		// The array class is added to the TU and cached before the inheritance chain and builtin
		// methods are built. Recursive lookups of this name during those steps then find the
		// existing class instead of creating another.
		tu.addClass(arrayClass);
		classes.put( name, arrayClass );
		
		// The element is set with dimension 1, so a multi-dimensional array is a chain of
		// one-dimensional array classes. For example, "int[][]" has the element "int[]".
		arrayClass.setArrayElement(arrayElementType, 1);
		resolveInheritanceChain( arrayBinding);
		
		// build the builtin methods of the array
		createBuiltinMethodsForArray( arrayClass);

		tu.makeClassDefinition(arrayClass);
		
		return arrayClass;
	}

    /**
	 * Get a class with the specified binding in our table. Insert it if it isn't found.
	 * Also, add it to the TranslationUnit if it isn't there already.
	 */
	private fe_class_type_t xlateClassBinding(EmitSourceRegion loc, TypeBinding binding) {
		fe_class_type_t clazz = xlateClassBindingWithoutAddingToTU(loc, binding);
    	tu.addClass(clazz);
		return clazz;
	}
	
	/**
	 * Same as the other method, but don't add the class to the TU 
	 */
	private fe_class_type_t xlateClassBindingWithoutAddingToTU(EmitSourceRegion loc, TypeBinding binding) {
		// a missing binding is replaced by a stand-in binding
		TypeBinding type = binding;
        if (handleMissingTypes && type == null) {
            type = UNKNOWN_CLASS_BINDING;
        }
        // The lookup key is built from the erasure, so every parameterization of a generic type
        // maps to one class entry. Without handleMissingTypes, an invalid binding is swapped for
        // its closest match before naming.
        TypeBinding erasedType = type.erasure();
        if (!handleMissingTypes && !erasedType.isValidBinding()) {
        	erasedType = erasedType.closestMatch();
        }
		String name = getQualifiedTypeName(erasedType);
		
		fe_class_type_t clazz = classes.get( name );
		if (clazz != null) {
			// A cached class keeps its first declaration location unless a real location arrives.
			// Lookups through getClass pass the unknown region and leave the location untouched.
			if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
				clazz.setDeclLoc(loc);
			}
			// Returning a cached array still re-adds the whole array chain to the TU, because an
			// earlier lookup may have skipped the TU.
			if (clazz.is_java_array()) {
				addArrayToTU(clazz);
			}
			return clazz;
		}
		
		// Arrays are created and added to the TU by getArray, even when the caller asked not to
		// add the class.
		if (erasedType.isArrayType()) {
			// special handling of array types
			return getArray((ArrayBinding) erasedType);
		}
		if (!(erasedType instanceof ReferenceBinding)) {
			throw new IllegalArgumentException("Unrecognized type binding: " + erasedType.getClass().getName());
		}

        ReferenceBinding referenceType = (ReferenceBinding)erasedType;
		
        int modifiers = referenceType.modifiers;
        int visibility = modifiersToAccessKeyword( modifiers);
        int classKey = modifiersToClassKey( modifiers);
        int declarationFlags = modifiersToDeclarationFlags( modifiers);
        if (erasedType instanceof MissingTypeBinding) {
        	declarationFlags |= DeclFlags.DF_MISSING;
        }

        // synchronization is not mutually exclusive with a class - we can have normal synchronized methods
        declarationFlags &= ~(DeclFlags.DF_SYNCHRONIZED);
        
		if (referenceType.isInterface()) {
			declarationFlags |= DeclFlags.DF_PURE_ABSTRACT;
        }
		else if (referenceType.isEnum()) {
			// enums are marked final
			declarationFlags |= DeclFlags.DF_FINAL;
		}
        
		if(hasAnnotationsInCurrentInvocation(referenceType) ){
			declarationFlags |= DeclFlags.DF_ANNOTATED;
		}
		
		// Create the class -- but don't add it to the TU: let the calling function decide to do that or not.
		clazz = fe_class_type_t.create( name, loc,
				TU_LANG.TU_LANG_JAVA_SOURCE,
				classKey,
				declarationFlags,
				visibility,
				0
		);
		// The class is cached before its enclosing type is named, which keeps later lookups of the
		// same name from creating a second class.
		classes.put(name, clazz);
		
		if( referenceType.enclosingType() != null) {
			clazz.setMemberOfClass( getQualifiedTypeName( referenceType.enclosingType()));
		}
		return clazz;
	}
	
	/**
	 * Get a class with the specified type in our table. Insert it if it isn't found.
	 * If handleMissingTypes is true and the type is null, a stand-in unknown class binding is substituted.
	 */
	private fe_class_type_t getClassWithoutAddingToTU(TypeBinding type) {
		return xlateClassBindingWithoutAddingToTU( EmitSourceRegion.getUnknownRegion(), type);
	}
	
	private fe_class_type_t getClass(TypeBinding type) {
		return xlateClassBinding( EmitSourceRegion.getUnknownRegion(), type);
	}

	private fe_class_type_t getTopClassFromType( type_t typ){

        // Take typ and its outermost pointer
        pointer_type_t ptr = typ.ifpointer_type_tC();
        if (ptr != null) {
            typ = ptr.get_pointed_to();
        }
        
        // Get to the class associated to the type
        class_type_t clsType = typ.ifclass_type_tC();
        if (clsType == null) {
            return null;
        }
        return clsType.asfe_class_type_t();
	}
	
	/**
	 * This descends through array element types to the innermost non-array class. It returns null
	 * for primitives and other non-class types.
	 */
	private fe_class_type_t getClassFromType( type_t typ) {
		fe_class_type_t clsType = getTopClassFromType(typ);
        if (clsType != null){
            if(!clsType.is_java_array()){
                return clsType;
            }
            // if it is an array, go to the element type
            type_t elemType = clsType.getArrayElement();
            // check recursively
            return getClassFromType(elemType);
        }
        // Failed to get the class
        return null;
	}
	
	/**
	 * Arrays of type variables, such as "T[][]", count as type variables too. A null binding does
	 * not.
	 */
	private boolean isTypeVariable( TypeBinding typeBinding ) {
		if( typeBinding == null) {
			return false;
		}
		else if(typeBinding.isTypeVariable()) {
			return true;
		}else if (typeBinding.isArrayType()){
			ArrayBinding arrayBinding = (ArrayBinding)typeBinding;
			return isTypeVariable(arrayBinding.elementsType());
		}
		return false;
	}


	/**
	 * Determine the cross-reference verb for the given node.
	 * Node is usually an expression.
	 * 
	 * @return the xref verb type (int)
	 * @see XrefVerb
	 */
	int getXrefVerb(ASTNode astNode) {
		return isAssignedTo(astNode) ? XrefVerb.MODIFY : XrefVerb.USE;
	}
	
	private void addTypeXref( type_t typ, TypeReference typeRef) {
		// References to type variables get no type xref.
		if( isTypeVariable( typeRef.resolvedType)){
			return;
		}
		
		class_type_t clsType = getClassFromType(typ);
		if( clsType != null){
			if(typeRef instanceof QualifiedTypeReference){
				QualifiedTypeReference qTypeRef = (QualifiedTypeReference)typeRef;
				// Ex. for a.b.c we just want a XREF.USE to the class c
				int lastPos = qTypeRef.sourcePositions.length - 1;
				addXref( clsType, XrefVerb.USE, qTypeRef.sourcePositions[ lastPos]);
			}
			else{
				addXref( clsType, XrefVerb.USE, typeRef);
			}
		}
	}
	
	private void addXref(symbol_t sym, ExtendedEmitSourceRegion eLoc, int verb){
		tu.addXref(sym, eLoc.loc, eLoc.column, verb);
	}
	
	private void addXref(symbol_t sym, int verb, ASTNode astNode){
		ExtendedEmitSourceRegion eLoc = xlateExtendedLocation( astNode);
		tu.addXref(sym, eLoc.loc, eLoc.column, verb);
	}
	
	private void addXref(symbol_t sym, int verb, long dualPos){
		ExtendedEmitSourceRegion eLoc = xlateExtendedLocation( dualPos);
		tu.addXref(sym, eLoc.loc, eLoc.column, verb);
	}

	private void addXref(class_type_t clsType, int verb, ASTNode astNode){
		ExtendedEmitSourceRegion eLoc = xlateExtendedLocation( astNode);
		tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
	}
	
	private void addXref(class_type_t clsType, int verb, long dualPos){
		ExtendedEmitSourceRegion eLoc = xlateExtendedLocation( dualPos);
		tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
	}
	
	private void addXref(class_type_t clsType, int verb, TypeReference typeRef){
		ExtendedEmitSourceRegion eLoc = xlateLocationTypeRef( typeRef);
		tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
	}
	
	private void addLocalXref(local_or_param_t var, ExtendedEmitSourceRegion emitSourceLoc, int verb, fe_function_t func) {
		tu.addLocalXref(var, emitSourceLoc.loc, emitSourceLoc.column, verb, func);
	}
	
	private void addLocalXref(local_or_param_t var, int verb, fe_function_t func, int startPos, int stopPos) {
		ExtendedEmitSourceRegion emitSourceLoc = xlateExtendedLocation(startPos, stopPos);
		tu.addLocalXref(var, emitSourceLoc.loc, emitSourceLoc.column, verb, func);
	}
	
	private void addLocalXref(local_or_param_t var,  int verb, fe_function_t func, ASTNode astNode) {
		ExtendedEmitSourceRegion emitSourceLoc = xlateExtendedLocation( astNode);
		tu.addLocalXref(var, emitSourceLoc.loc, emitSourceLoc.column, verb, func);
	}
	
	
	/**
	 * Converts all TypeReferences inside a generic parameterized TypeReference (see isParameterizedTypeReference)
	 * to type_ts and adds their respective XREF. 
	 * If addToTU is set, it adds the class to the TU for its first non-array component
	 */
	private void processGenericParameterTypeRef( TypeReference typeRef, boolean addToTU) {
		if( typeRef.isParameterizedTypeReference() && typeRef.getTypeArguments() != null) {
			for( TypeReference[] typeRefArr : typeRef.getTypeArguments()) {
				if( typeRefArr != null) {
					for( TypeReference aTypeRef : typeRefArr) {
						processTypeRef(aTypeRef, addToTU);
					}
				}
			}
		} 
	}
	
	private void processTypeRef(type_t typ, TypeReference typeRef, boolean addToTU){
		// addToTU -- whether we should add the type to the translation unit
		if( typeRef.isWildcard()) {
			Wildcard wildCard = (Wildcard)typeRef;
			if( wildCard.bound != null) {
				processTypeRef( wildCard.bound, addToTU);
			}
		} else if( typeRef.isUnionType()) {
			UnionTypeReference unionTypeRef = (UnionTypeReference)typeRef;
			processTypeRefs( unionTypeRef.typeReferences);
		} else {
			if( addToTU) {
				addTypeToTU(typ);
			}
			addTypeXref(typ, typeRef);
			processGenericParameterTypeRef( typeRef, addToTU);
		}
	}
	private void processTypeRef(type_t typ, TypeReference typeRef){
		processTypeRef( typ, typeRef, true);
	}

	/**
	 * Converts typeRef to a type_t, adds XREF, and adds to TU if desired 
	 */
	private void processTypeRef(TypeReference typeRef, boolean addToTU){
		if( typeRef == null) {
			return;
		}
		type_t typ = xlateType(typeRef.resolvedType);
		processTypeRef(typ, typeRef, addToTU);
	}

	private void processTypeRef(TypeReference typeRef) {
		processTypeRef( typeRef, /* addToTU */ true);
	}

	private void processTypeRefs(TypeReference[] typeRefs){
		if(typeRefs != null) {
			for(TypeReference typeRef : typeRefs){
				processTypeRef(typeRef);
			}
		}
	}

	private void processAnnotation( Annotation ann) {
		processTypeRef(ann.type);
		
		for( MemberValuePair memberValuePair : ann.memberValuePairs() ){
			xlateExpression(memberValuePair.value);
			// A member whose source range equals its value's range, like the shorthand "@A(x)",
			// has no name in the source, so only its value is translated.
			if (memberValuePair.sourceEnd != memberValuePair.value.sourceEnd || memberValuePair.sourceStart != memberValuePair.value.sourceStart) {
			    // When missing types are tolerated, an unresolved member binding is skipped
			    // instead of being looked up.
			    if (handleMissingTypes && memberValuePair.binding == null) {
			        continue;
			    }
			    // the source range differs from the value => process the member as a method
			    fe_function_t annFunc = getMethod( memberValuePair.binding);
			    if( annFunc != null) {
			    	addXref(annFunc, XrefVerb.USE, memberValuePair);
			    }
			}
			
		}
	}
	private void processAnnotations(Annotation[] annotations) {
		if (annotations == null) {
			return;
		}
		for(Annotation ann : annotations) {
			processAnnotation(ann);
		}
	}

	private void addTopArrayToTU( fe_class_type_t arrayClass) {
	    tu.addClass(arrayClass);
		tu.makeClassDefinition(arrayClass);
		
		// This expects a ClassInfo for the array class to exist already, with arrayFunctions
		// filled in by createBuiltinMethodsForArray.
		ClassInfo arrayClassInfo = getClassInfo(arrayClass);
		for(fe_function_t arrayFunc : arrayClassInfo.arrayFunctions){
			tu.addFunction( arrayFunc);
		}
		
	}
	
	/**
	 * This walks from the outermost array class down to the first non-array element. Each array
	 * level gets its class, definition and builtin functions. The walk stops at a non-class
	 * element, such as a primitive, or after adding the non-array element class.
	 */
	private void addArrayToTU( fe_class_type_t arrayCls) {
        // Complete the array definitions from the top to the bottom
        fe_class_type_t clsType = arrayCls;
        while(true) {
            addTopArrayToTU(clsType);
            
            // Get down to the class at the bottom (non-array class)
            type_t elemType = clsType.getArrayElement();
    		pointer_type_t ptr = elemType.ifpointer_type_tC();
    		if (ptr != null) {
    			elemType = ptr.get_pointed_to();
    		}
    		class_type_t clsElemType = elemType.ifclass_type_tC();
    		if (clsElemType == null){
    		    break;
    		}
        	fe_class_type_t elementClass = clsElemType.asfe_class_type_t();
        	if(!elementClass.is_java_array()){
        	    tu.addClass(elementClass);
        	    break;
        	}
        	clsType = elementClass;
        }
		// Arrays need Object, Cloneable and Serializable
        getJavaLangObject(); 
		getClass(cu.scope.getJavaLangCloneable()); 
		getClass(cu.scope.getJavaIoSerializable()); 
		
	}
	private void addTypeToTU( type_t typ){
		fe_class_type_t clsType = getTopClassFromType(typ);
		if (clsType != null){
			if(clsType.is_java_array()){
				addArrayToTU(clsType);
			}
			else {
				tu.addClass(clsType);
			}
		}
	}
	
	private fe_class_type_t getClass(String name, EmitSourceRegion loc, int declarationFlags, int visibility ) {
		return getGenericClass(name, loc, ClassKey.CK_CLASS, declarationFlags, visibility);
	}

	private fe_class_type_t getGenericClass(String name, EmitSourceRegion loc, int classKey, int declFlags, int visibility ) {
		
		fe_class_type_t genericClass = classes.get( name);
		
		if(genericClass == null){
			genericClass = fe_class_type_t.create( name, loc, TU_LANG.TU_LANG_JAVA_SOURCE, 
											classKey, 
											declFlags, 
											visibility, 0);
			tu.addClass(genericClass);
			classes.put( name, genericClass );
			
		}else{
			tu.addClass(genericClass);
		}
		
		return genericClass;
	}
	
	private fe_class_type_t getJavaLangObject() {
		return getClass(cu.scope.getJavaLangObject());
	}

	private fe_class_type_t getJavaLangString() {
		return getClass(cu.scope.getJavaLangString());
	}

	/**
	 * Get the qualified source name of the binding (in the language of the
	 * supplied source file).
	 * 
	 * @return A name in the form a.b.c suitable for use in Java source code.
	 */
	private String getQualifiedTypeName(TypeBinding type) {
	    // Use the erasure type to keep a uniform naming for different parameterizations
	    // of the same type: List<Integer>, List<String>, etc. all get the same name.
	    if( handleMissingTypes && (type == null || type instanceof PolyTypeBinding)) {
	        return "java.lang.Object";
	    }
	    type = type.erasure();

	    if( handleMissingTypes && (type instanceof NullTypeBinding)) {
	        return "void*";
	    }
	    
		if (type.isArrayType()){
			return getQualifiedArrayClassName( (ArrayBinding)type);
		}
		if (type instanceof VoidTypeBinding  || type.isPrimitiveType()){
			// Base types are emitted by their source name
			return String.valueOf(type.sourceName());
		}
		if(handleMissingTypes && type instanceof MissingTypeBinding) {
			// a type we couldn't resolve: build the name from its source name and enclosing types
			String qualifiedName = String.valueOf(type.sourceName());

			// Unresolved nested types are named outer-first with '$', matching the constant-pool
			// form below. For example, "Outer$Inner".
			TypeBinding enclosingClass = type.enclosingType();
			if( enclosingClass != null) {
				String parentQualifiedName = getQualifiedTypeName( enclosingClass);
				qualifiedName = parentQualifiedName + "$" + qualifiedName;
			}
			return qualifiedName;
		}
		
		// constantPoolName separates packages with '/' and nested classes with '$'. Any '.' is
		// first turned into '$', then each '/' into '.', so "java/util/Map$Entry" becomes
		// "java.util.Map$Entry". Swapping the two replacements would turn the package dots into
		// '$' as well.
		return String.valueOf(type.constantPoolName()).replaceAll("\\.", "\\$").replaceAll("/", ".");
	}
	
	private String getQualifiedArrayClassName(ArrayBinding type) {
		String leafType = getQualifiedTypeName( type.leafComponentType());
		StringBuilder builder = new StringBuilder();
		builder.append( leafType);
		// One "[]" is appended per dimension after the leaf name. For example, a 2-dimensional int
		// array gives "int[][]".
		for (int i=0; i<type.dimensions; ++i) {
			builder.append("[]");
		}
		return builder.toString();
	}
	
	
    private TypeBinding getSuperClassEnclosingType( MethodBinding method) {
    	// This assumes the superclass is not null.
    	return method.declaringClass.superclass().enclosingType();
    }
	
	/**
	* Get the method signature of the supplied JDT MethodBinding.
	* (Adds pseudo-parameters if the method is a constructor for an enum or anonymous class.)
	*/
	private String getMethodSignature( MethodBinding method) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("(");
		List<String> paramTypeSignatures = new ArrayList<>();
		// Enum constructors get leading String and int pseudo-parameters. Anonymous constructors
		// may get the superclass's enclosing type instead. The two are never added together.
		if (isEnumConstructor(method)) {
			paramTypeSignatures.add("java.lang.String");
			paramTypeSignatures.add("int");
		}
        else if (anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
        	paramTypeSignatures.add( getQualifiedTypeName( getSuperClassEnclosingType( method)));
        }
		if (method.parameters != Binding.NO_PARAMETERS) {
			paramTypeSignatures.addAll(Arrays.stream(method.parameters).map(this::getQualifiedTypeName).collect(Collectors.toList()));
		}
		 
		// Parameters are joined with ", " and the return type follows the closing parenthesis
		// directly. For example, "(java.lang.String, int)void".
		if (!paramTypeSignatures.isEmpty()) {
			stringBuilder.append(paramTypeSignatures.get(0));
			for (String typeSignature : paramTypeSignatures.subList(1, paramTypeSignatures.size())) {
				stringBuilder.append(", ").append(typeSignature);
			}
		}
		stringBuilder.append(")");
		if(handleMissingTypes && method instanceof ProblemMethodBinding && method.returnType == null) {
			// the return type is unknown, fall back to Object
			stringBuilder.append("java.lang.Object"); 
		} else {
			stringBuilder.append(getQualifiedTypeName(method.returnType));
		}
		return stringBuilder.toString();
	}
	
	private String getMangledMethodName(MethodBinding method) {
		String name = String.valueOf(method.selector);
		// getClass also adds the declaring class to the TU as a side effect.
		String qualifiedClassName = getClass(method.declaringClass).get_name();
		String signature = getMethodSignature(method);
		// The mangled name is the class, then '.', the selector and the signature. For example,
		// "a.B.m(int)void".
		return qualifiedClassName + "." + name + signature;
	}	
	
	/**
	 * This returns null for unknown names without creating anything. A found method is recorded as
	 * referenced in the TU.
	 */
	private fe_function_t getMethod( String methodName) {
		fe_function_t func = methods.get( methodName);
		if (func == null) {
			return null;
		}
		tu.addFunctionReference(func);
		return func;
	}
	
	private fe_function_t getMethod(MethodBinding methodBinding) {
		return xlateMethodBinding( EmitSourceRegion.getUnknownRegion(), methodBinding);
	}

	/**
	 * xlate the astNode location
	 * @return the source region spanning the node
	 */
	private EmitSourceRegion xlateLocation(ASTNode astNode) {
		int startPos = astNode.sourceStart();
		int stopPos = astNode.sourceEnd();
		return xlateLocation(startPos, stopPos);
	}
	
	
	/**
	 * Convert AST location into an ExtendedEmitSourceRegion record
	 *
	 * @param astNode
	 * @return ExtendedEmitSourceRegion record representing the specified AST node
	 */
	private ExtendedEmitSourceRegion xlateExtendedLocation(ASTNode astNode) {
		int startPos = astNode.sourceStart();
		int stopPos = astNode.sourceEnd();
		return xlateExtendedLocation(startPos, stopPos);
	}
	/**
	 * Removes enclosing parentheses (if any) from the location of an AST node. The number
	 * of parentheses is taken from the node's bits; when the span does not simply shrink by
	 * those parentheses, the expected string is searched for in the node's source text.
	 *
	 * @param astNode
	 * @param expectedStr the text the adjusted location is expected to cover. It is possible
	 *   that the expected string could occur more than once in the source span containing the AST node.
	 * @return location of the AST node without enclosing parentheses
	 */
	private ExtendedEmitSourceRegion xlateLocationRemoveParenIfNecessary(ASTNode astNode, char[] expectedStr) {
		int startPos = astNode.sourceStart();
		int stopPos = astNode.sourceEnd();
		// Parenthesis count is packed into the node's bits; masking then shifting gives how many
		// enclosing pairs JDT recorded, e.g. ((x)) gives 2.
		int parenCount = (astNode.bits & ASTNode.ParenthesizedMASK) >> ASTNode.ParenthesizedSHIFT;
		if(parenCount > 0) {
			int astLength = stopPos - startPos + 1;
			int expectedLength = expectedStr.length;
			if(astLength != expectedLength) {
				// When the span is exactly the expected text plus one character per parenthesis on
				// each side, trimming both ends is enough: a span of 7 for "abc" with 2 pairs
				// becomes 3 after moving start and stop inward by 2.
				if(astLength == expectedLength + parenCount*2) {
					startPos += parenCount;
					stopPos -= parenCount;
				} else {
					String sourceText = getSourceText(astNode);
					int offset = sourceText.indexOf(new String(expectedStr));
					// An offset of 0 or -1 leaves the span unchanged; 0 means the text already
					// starts at the node start, and -1 means it was not found. Only the first
					// occurrence is used.
					if(offset > 0) {
						startPos += offset;
						stopPos = startPos + expectedLength - 1;
					}
				}
			}
		}
		return xlateExtendedLocation(startPos, stopPos);
	}

	/**
	 * For an ArrayTypeReference whose span does not match the token plus its square brackets,
	 * the location is narrowed to the token by looking for it in the source text associated
	 * with the AST node. Other type references use their own location.
	 *
	 * @param typeRef TypeReference whose location is needed
	 * @return ExtendedEmitSourceRegion for the specified TypeReference
	 */
	private ExtendedEmitSourceRegion xlateLocationTypeRef(TypeReference typeRef) {
		if(typeRef instanceof ArrayTypeReference) {
			ArrayTypeReference arrayTypeRef = (ArrayTypeReference)typeRef;
			int startPos = arrayTypeRef.sourceStart();
			int stopPos = arrayTypeRef.sourceEnd();
			int typeRefLen = stopPos - startPos + 1;
			// An array type spans its token plus two bracket characters per dimension, e.g.
			// "int[][]" is 3 + 2*2 = 7. Any other length means extra text such as whitespace or
			// annotations is inside the span.
			if(typeRefLen != arrayTypeRef.token.length + 2*arrayTypeRef.dimensions) {
				String sourceText = getSourceText(arrayTypeRef);
				int offset = sourceText.indexOf(new String(arrayTypeRef.token));
				// As with the parenthesis case, an offset of 0 or -1 keeps the whole span;
				// otherwise the region covers only the first occurrence of the token.
				if(offset > 0) {
					startPos += offset;
					stopPos = startPos + arrayTypeRef.token.length - 1;
				}
			}
			return xlateExtendedLocation(startPos, stopPos);
		}
		return xlateExtendedLocation(typeRef);
	}

	/**
	 * Convert source location belonging to JDT AST into an ExtendedEmitSourceRegion record.
	 * Outside webapp mode, columns of 255 or greater are also recorded in the column field
	 * of the record. Unknown positions give the unknown region.
	 *
	 * @param startPos offset within the source for range start
	 * @param stopPos offset within the source for range end
	 * @return corresponding location record
	 */
	private ExtendedEmitSourceRegion xlateExtendedLocation(int startPos, int stopPos) {
		ExtendedEmitSourceRegion eloc = new ExtendedEmitSourceRegion();
		eloc.column = 0;
		/* -1 marks an unknown position */
		if(startPos == -1 || stopPos == -1) {
			eloc.loc = EmitSourceRegion.getUnknownRegion();
			return eloc;
		}
		int[] lineSep = cu.compilationResult().getLineSeparatorPositions();
		int[] start = InternalASTHelper.getLineColumn(lineSep, startPos);
		int[] stop = InternalASTHelper.getLineColumn(lineSep, stopPos);
		/* Drarinex uses 1-based lines and columns */
		EmitSourceLoc startLoc;
		EmitSourceLoc stopLoc;
		if(config.webappMode) {
			// Webapp mode maps the position through the library instead of creating the location
			// directly; both forms take 1-based line and column.
			startLoc = ast.get_mapped_source_location_webapp(srcFile.getFileNameStr(), start[0]+1, start[1]+1);
			stopLoc = ast.get_mapped_source_location_webapp(srcFile.getFileNameStr(), stop[0]+1, stop[1]+1);
		} else {
			startLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), start[0]+1, start[1]+1);
			stopLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), stop[0]+1, stop[1]+1);

			// Columns of 255 or more are also kept in the column field, so the record holds the
			// exact value alongside the region. Webapp mode never sets it.
			if(start[1]+1 >= 255) {
				eloc.column = start[1]+1;
			}
		}
		eloc.loc = EmitSourceRegion.create(startLoc, stopLoc);
		return eloc;
	}

	private EmitSourceRegion xlateLocation(int startPos, int stopPos) {
		return xlateExtendedLocation(startPos, stopPos).loc; 
	}

	private EmitSourceRegion xlateLocation(long pos) {
		/* JDT combines the start and stop positions into a single long with start pos in the high
		 * 32 bits and the stop pos in the low 32 bits.
		 */
		return xlateLocation((int)(pos>>32), (int)pos);
	}

	private ExtendedEmitSourceRegion xlateExtendedLocation(long pos) {
		/* JDT combines the start and stop positions into a single long with start pos in the high
		 * 32 bits and the stop pos in the low 32 bits.
		 */
		return xlateExtendedLocation((int)(pos>>32), (int)pos);
	}

	/**
	 * Convert the ID for Java Primitive types to a type_t structure.
	 * 
	 * @param typeId
	 *            the id for a primitive type. Must be one of the following:
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_char},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_short},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_boolean},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_long},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_double},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_float},
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_int} or
	 *            {@link org.eclipse.jdt.internal.compiler.lookup.TypeIds#T_byte}
	 * @return a type_t structure for the primitive type.
	 */
	private type_t xlatePrimitiveTypeId(int typeId) {
		// Any id outside the eight primitives, including T_void, throws, so callers must test for
		// void before calling here.
		switch(typeId) {
		case TypeIds.T_boolean: return typeGen.get_java_boolean();
		case TypeIds.T_byte: return typeGen.get_java_byte();
		case TypeIds.T_char: return typeGen.get_java_char();
		case TypeIds.T_double: return typeGen.get_java_double();
		case TypeIds.T_float: return typeGen.get_java_float();
		case TypeIds.T_int: return typeGen.get_java_int();
		case TypeIds.T_long: return typeGen.get_java_long();
		case TypeIds.T_short: return typeGen.get_java_short();
		default:
			throw new IllegalArgumentException("Unrecognized type id "+typeId);
		}
	}

	/**
	 * Create a type_t structure based on a TypeBinding instance. It may make type references
	 * that are not directly representative of the source code. This may be an issue for
	 * anonymous inner classes or other types that have no explicit type references associated
	 * with them. Generally this function assumes that the type is referenced to create or
	 * handle a variable of this type rather than defining the actual class structure. 
	 * 
	 * @param typeBinding TypeBinding representing the type to be converted
	 * @return a type_t structure
	 */
	private type_t xlateType(TypeBinding typeBinding) {
		type_t result;
		// A null binding maps to java.lang.Object whether or not missing types are handled.
		if(typeBinding == null) {
			/* For lack of anything better, use java.lang.Object for a missing type */
			result = typeGen.make_VM_ref(getJavaLangObject());
		} else if(typeBinding instanceof IntersectionTypeBinding18) {
			/* For an IntersectionTypeBinding its super class is used */
			fe_class_type_t clazz = getClass(typeBinding.superclass());
			result = typeGen.make_VM_ref(clazz);
		} else if(handleMissingTypes && typeBinding instanceof ProblemReferenceBinding) {
			/* An unresolved type reference uses the closest matching type */
			typeBinding = typeBinding.closestMatch();
			fe_class_type_t clazz = getClass(typeBinding);
			result = typeGen.make_VM_ref(clazz);
		} else if(   typeBinding.isClass()
				  || typeBinding.isEnum()
				  || typeBinding.isArrayType()
				  || typeBinding.isInterface()) {
			/* This branch handles a mix of basic classes or class derived types. Enum
			 * types are class-like in Java.
			 */
			fe_class_type_t clazz = getClass(typeBinding);
			result = typeGen.make_VM_ref(clazz);
		} else if(typeBinding.id == TypeIds.T_void) {
			result = typeGen.get_void();
		} else if(typeBinding.isPrimitiveType()) {
			result = xlatePrimitiveTypeId(typeBinding.id);
		} else if (typeBinding.id == TypeIds.T_null) {
			result = typeGen.get_void_p();
		} else if(handleMissingTypes && typeBinding instanceof PolyTypeBinding) {
			result = typeGen.make_VM_ref(getJavaLangObject());
		} else {
			result = warnUnimplementedType(typeBinding);
		}
		return result;
	}

	/**
	 * Create a function_type_t structure based on a MethodBinding instance. It may make type
	 * references that are not directly representative of the source code. This may be an issue
	 * for anonymous inner classes or other types that have no explicit type references
	 * associated with them.
	 * 
	 * @param method MethodBinding representing the type to be converted
	 * @return a function_type_t structure
	 */
	private function_type_t xlateFunctionType(MethodBinding method) {
		// Parameter order is fixed: the self-reference first for instance methods, then any
		// implied parameters, then the declared parameters. Emitted calls must supply arguments in
		// the same order.
		type_t returnType = xlateType(method.returnType);
		byte flags = xlateFunctionTypeFlags(method.isStatic(), method.isVarargs());
		vector_type_t paramTypes = vector_type_t.create();
		/* If method is not static then add the implied self-reference parameter */
		if(!method.isStatic()) {
			paramTypes.push_back(xlateType(method.declaringClass));
		}
		/* Implied parameters that have no declarations in the source code are
		 * added here so that the function type has all parameters on it.
		 */
		if(isEnumConstructor(method)) {
			// Enum constructors take an implied name String and ordinal int ahead of the declared
			// parameters.
			paramTypes.push_back(typeGen.make_VM_ref(getJavaLangString()));
			paramTypes.push_back(typeGen.get_java_int());
		} else if(anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
			// An anonymous class whose superclass needs an enclosing instance takes that instance
			// as an extra leading parameter.
			paramTypes.push_back(xlateType(getSuperClassEnclosingType(method)));
		}
		// The sentinel comparisons skip the loop for the shared empty arrays; any other array,
		// even an empty one, is iterated.
		if(method.parameters != Binding.NO_PARAMETERS) {
			for(TypeBinding paramTypeBinding : method.parameters) {
				paramTypes.push_back(xlateType(paramTypeBinding));
			}
		}
		vector_type_t exceptionSpecifications = vector_type_t.create();
		if(method.thrownExceptions != Binding.NO_EXCEPTIONS) {
			for(ReferenceBinding exception: method.thrownExceptions) {
				exceptionSpecifications.push_back(xlateType(exception));
			}
		}
		return function_type_t.get_function(paramTypes,
		                         returnType, flags, new BitmapByte(), exceptionSpecifications,
		                         PerInvocationInfo.getInvocInfo().getTypeCache());
	}

	private boolean isEnumConstructor(MethodBinding method) {
		return method.isConstructor() && method.declaringClass.isEnum();
	}
	private boolean isAnonymousClassConstructor(MethodBinding method) {
		return method.isConstructor() && method.declaringClass.isAnonymousType();
	}
	private boolean anonymousConstructorRequiresEnclosingClassRefParameter(MethodBinding method) {
		return isAnonymousClassConstructor(method)
			&& classNeedsEnclosingInstance(method.declaringClass.superclass());
	}

	private boolean isEmptyArray(Object[] array) {
		return array == null || array.length == 0;
	}
	
	/**
	 * Determines if the variable named by the specified variable binding happens
	 * to be a captured local variable that belongs to an enclosing method. An
	 * example of this is shown below.
	 *
	 * <code><pre>
	 *   class Outer {
	 *     void method1() {
	 *       final int i = 0;
	 *       new Thread() {
	 *         void run() {
	 *           method1();
	 *           printf(i);
	 *         }
	 *       }.start();
	 *     }
	 *   }
	 * </pre></code>
	 *
	 * In this example {@code method1} is an enclosing method and {@code i}
	 * is a captured local variable.
	 *    
	 * @param variableBinding a reference to the variable in question.
	 * @return true if captured, false otherwise.
	 */
	private boolean isCapturedLocalVariable(VariableBinding variableBinding) {
		String name = String.valueOf(variableBinding.name);
		// A variable counts as captured only inside a nested class, while translating a method
		// that does not itself declare the name, and only for local variable bindings. Field
		// bindings never qualify.
		return currentClass.hasEnclosingClass()
			&& currentMethod != null
			&& currentMethod.getVariable(name) == null
			&& variableBinding instanceof LocalVariableBinding;
	}
	private boolean isAssignedTo(ASTNode astNode) {
		// Bit 0x2000 of the node's bits serves as an assigned-to marker; makeAssignedTo sets the
		// same bit, so the two must agree.
		return (astNode.bits & ASTNode.IsStrictlyAssigned) != 0;
	}
	private void makeAssignedTo(ASTNode astNode) {
		astNode.bits |= ASTNode.IsStrictlyAssigned;
	}
	private fe_global_variable_t getStaticField(FieldBinding staticFieldBinding) {
		return xlateStaticFieldBinding(EmitSourceRegion.getUnknownRegion(), staticFieldBinding);
	}
	private fe_global_variable_t xlateStaticFieldBinding(EmitSourceRegion loc, FieldBinding staticFieldBinding) {
		String fieldName = String.valueOf(staticFieldBinding.name);
		String className = getQualifiedTypeName(staticFieldBinding.declaringClass);
		// Only static fields may be turned into globals; an instance field here throws rather than
		// being emitted as a global.
		if(!staticFieldBinding.isStatic()) {
			throw new IllegalStateException("Field "+fieldName+" in class "+className+" is not a static field");
		}
		ClassInfo classInfo = getClassInfo(staticFieldBinding.declaringClass);
		fe_global_variable_t staticField = classInfo.getStaticField(fieldName);
		// An already known field is reused. A known location replaces the stored declaration
		// location, while an unknown one leaves it as it is, so lookups by reference do not
		// overwrite a real declaration site.
		if(staticField != null) {
			if(loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
				staticField.setDeclLoc(loc);
			}
			return staticField;
		}
		type_t type = xlateType(staticFieldBinding.type);
		int modifiers = staticFieldBinding.modifiers; 
		int visibility = modifiersToAccessKeyword(modifiers);
		int declarationFlags = modifiersToDeclarationFlags(modifiers) & ~DeclFlags.DF_BRIDGE_METHOD;
		boolean isEnum = (staticFieldBinding.modifiers & ClassFileConstants.AccEnum) != 0;
		// Enum constants are marked compiler generated because their declarations come from enum
		// syntax rather than an ordinary field declaration.
		if(isEnum) {
			declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		}
		staticField = classInfo.addStaticField(loc, declarationFlags, visibility, fieldName, type);
		// A field is registered with the translation unit only when first created, so repeated
		// lookups do not add duplicate global references.
		tu.addGlobalReference(staticField);
		return staticField;
	}

	/**
	 * Set the declaration AST of the static field and add the field to the translation
	 * unit's globals.
	 */
	private void setDeclAstForStaticField(fe_global_variable_t staticField) {
		Declaration declaration = Declaration.create(staticField, IN_zero.create());
		staticField.setDeclAst(declaration);
		tu.addGlobal(staticField);
	}
	private field_t getField(FieldBinding fieldBinding) {
		return xlateFieldBinding(EmitSourceRegion.getUnknownRegion(), fieldBinding);
	}
	private field_t xlateFieldBinding(EmitSourceRegion loc, FieldBinding fieldBinding) {
		// Fields of parameterized types are resolved to their original binding, so every
		// instantiation shares one field entry per declaring class.
		if(fieldBinding.original() != null)
			fieldBinding = fieldBinding.original();
		String fieldName = String.valueOf(fieldBinding.name);
		ClassInfo classInfo = getClassInfo(fieldBinding.declaringClass);
		field_t field = classInfo.getField(fieldName);
		if(field != null) {
			if(loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
				field.set_location(loc);
			}
			return field;
		}
		type_t type = xlateType(fieldBinding.type);
		int visibility = modifiersToAccessKeyword(fieldBinding.modifiers);
		int declarationFlags = modifiersToDeclarationFlags(fieldBinding.modifiers) & ~DeclFlags.DF_BRIDGE_METHOD;
		field = classInfo.addField(loc, declarationFlags, visibility, fieldName, type);
		// As with static fields, the reference is added once, on first creation.
		tu.addFieldReference(field);
		return field;
	}
	
	private void xlateFieldDeclarations(FieldDeclaration[] fieldDeclarations) {
		List<FieldDeclaration> fieldDeclarationList = new ArrayList<FieldDeclaration>(Arrays.asList(fieldDeclarations));
		Map<Boolean, List<FieldDeclaration>> partitionedFields =
				fieldDeclarationList
				.stream()
				.filter(fieldDeclaration -> ! (fieldDeclaration instanceof Initializer))
				.collect(Collectors.partitioningBy(fieldDeclaration -> fieldDeclaration.isStatic()));
		List<FieldDeclaration> staticFields = partitionedFields.get(true);
		List<FieldDeclaration> nonStaticFields = partitionedFields.get(false);
		/* Declare all static fields first */
		staticFields
			.stream()
			.filter(staticFieldDeclaration -> !handleMissingTypes || staticFieldDeclaration.binding != null)
			.forEach(staticFieldDeclaration -> {
				EmitSourceRegion loc = xlateLocation(staticFieldDeclaration);
				fe_global_variable_t staticField = xlateStaticFieldBinding(loc, staticFieldDeclaration.binding);
				addXref(staticField, XrefVerb.DECLARE, staticFieldDeclaration);
				processTypeRef(staticFieldDeclaration.type);
				if(staticFieldDeclaration.initialization != null) {
					/* No modify cross-reference here for enum constants, whose initializers are
					 * allocation expressions.
					 */
					if(!staticFieldDeclaration.binding.declaringClass.isEnum()
					|| !(staticFieldDeclaration.initialization instanceof AllocationExpression)) {
						addXref(staticField, XrefVerb.MODIFY, staticFieldDeclaration);
					}
				}
				// The declaration AST is set after the cross-references, and it adds the field to
				// the translation unit's globals.
				setDeclAstForStaticField(staticField);
				if(staticFieldDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
					processAnnotations(staticFieldDeclaration.annotations);
					staticField.setDflags(staticField.getDflags() | DeclFlags.DF_ANNOTATED);
					vector_annotation_t annotations =
							xlateAnnotationBindings(staticFieldDeclaration.binding.getAnnotations());
					currentClass.drarinexClass.addStaticFieldAnnotations(staticField, annotations);
				}
			});
		/* Declare all non-static fields second, sorted by name so that fields are
		 * declared in a repeatable order.
		 */
		nonStaticFields
			.stream()
			.filter(nonStaticField -> !handleMissingTypes || nonStaticField.binding != null)
			.sorted((left, right) -> {
				String leftName = String.valueOf(left.binding.name);
				String rightName = String.valueOf(right.binding.name);
				return leftName.compareTo(rightName);
			})
			.forEach(nonStaticField -> {
				EmitSourceRegion loc = xlateLocation(nonStaticField);
				field_t field = xlateFieldBinding(loc, nonStaticField.binding);
				addXref(field, XrefVerb.DECLARE, nonStaticField);
				processTypeRef(field.get_type(), nonStaticField.type);
				if(nonStaticField.initialization != null) {
					addXref(field, XrefVerb.MODIFY, nonStaticField);
				}
				if(nonStaticField.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
					processAnnotations(nonStaticField.annotations);
					field.setDflags(field.getDflags() | DeclFlags.DF_ANNOTATED);
					vector_annotation_t annotations = xlateAnnotationBindings(nonStaticField.binding.getAnnotations());
					field.setAnnotations(annotations);
				}
			});
		/* Once all fields are declared, record the ones with initializers and the
		 * initializer blocks, in order of declaration.
		 */
		fieldDeclarationList
			.stream()
			.filter(fieldDeclaration -> fieldDeclaration.initialization != null
				|| fieldDeclaration instanceof Initializer)
			.forEach(fieldDeclaration -> currentClass.addFieldDeclWithInit(fieldDeclaration));
	}

	private Expression xlateNullLiteral(NullLiteral nullLiteral) {
		EmitSourceRegion loc = xlateLocation(nullLiteral);
		/* A null literal is a "void *" that evaluates to 0 */
		return E_intLit.create(loc, typeGen.get_void_p(), 0L);
	}

	private Expression xlateNumberLiteral(NumberLiteral numberLiteral) {
		EmitSourceRegion loc = xlateLocation(numberLiteral);
		Constant val = numberLiteral.constant;
		// A missing constant is tolerated only in missing-type mode; otherwise the calls below
		// would fail on a null constant.
		if(handleMissingTypes && val == null) {
			return createUnimplementedExpression(numberLiteral);
		} else if (numberLiteral instanceof IntLiteral) {
			int value = val.intValue();
			return E_intLit.create(loc, typeGen.get_java_int(), value);
		} else if (numberLiteral instanceof CharLiteral) {
			// A char literal becomes an integer literal of Java char type holding the character's
			// code value.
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
			throw new IllegalArgumentException("Unrecognized NumberLiteral instance "
					+numberLiteral.getClass().toString());
		}
	}
    /**
     * Translates an explicit field access such as a.f, this.f or super.f, casting the receiver to
     * the field's declaring class whenever the static receiver type differs from it.
     */
    private Expression xlateFieldReference(FieldReference fieldReference) {
        EmitSourceRegion loc = xlateLocation(fieldReference);

        FieldBinding binding = fieldReference.binding;

        // With missing types the binding can be null; without handleMissingTypes a null binding
        // fails below at binding.declaringClass.
        if (handleMissingTypes && binding == null) {
            return createUnimplementedExpression(fieldReference);
        }

        // The type of the field reference is the resolved type of the accessed field.
        type_t type = xlateType(fieldReference.resolvedType);
        Expression receiver = xlateExpression(fieldReference.receiver);


        // The array length pseudo-field has no declaring class and no field_t, so it must be
        // handled before getClassInfo(binding.declaringClass) is reached.
        if (binding == ArrayBinding.ArrayLength) {
            return E_arraylength.create(loc, type, receiver);
        }
        if(handleMissingTypes && binding.declaringClass == null) {
            return createUnimplementedExpression(fieldReference);
        }
        ClassInfo ownerClass = getClassInfo(binding.declaringClass);
        // Inside a lambda body, 'this' means the instance of the class that owns the lambda, not
        // the class wrapping the lambda.
        ClassInfo thisClass = (currentMethod.isLambda() ? currentMethod.lambdaOwnerClass : this.currentClass);
        // A field inherited from a superclass still needs an explicit upcast of 'this' so the
        // access names the class that actually declares it.
        if (fieldReference.receiver.isThis() && thisClass.isSubclassOf(ownerClass)) {
            receiver = E_cast.create(receiver.getLoc(),
                    ownerClass.getDrarinexType(),
                    receiver,
                    PossiblyImplicit.PI_EXPLICIT);
        } else if (fieldReference.receiver.isSuper() && ownerClass != thisClass.superClass){
            // The field is declared further up the superclass chain: cast step by step up to its owner.
            for (ClassInfo classInfo = thisClass.superClass.superClass; classInfo != null; classInfo = classInfo.superClass) {
                receiver = E_cast.create(receiver.getLoc(),
                        classInfo.getDrarinexType(),
                        receiver,
                        PossiblyImplicit.PI_EXPLICIT);
                if (classInfo == ownerClass) {
                    break;
                }
            }
        } else if (getClassInfo((ReferenceBinding)fieldReference.receiver.resolvedType) != ownerClass) {
            receiver = E_cast.create(receiver.getLoc(),
                    ownerClass.getDrarinexType(),
                    receiver,
                    PossiblyImplicit.PI_EXPLICIT);
        }

        // Checked after the receiver casts so the receiver expression keeps its full form in the
        // comma expression.
        if (binding.isStatic()) {
            // The receiver is still evaluated; an implicit comma expression yields the static field.
            fe_global_variable_t staticField = getStaticField(binding);
            // The cross-reference uses nameSourcePosition so it points at the field name, not at
            // the start of the receiver.
            addXref(staticField, getXrefVerb(fieldReference), fieldReference.nameSourcePosition);

            Expression staticFieldReference = E_variable.create(loc, staticField.getType(), staticField);

            Expression rv = E_binary.create(loc,
                    type,
                    receiver,
                    BinaryOp.BIN_COMMA,
                    staticFieldReference);
            // The comma is synthesized and marked implicit, so it should not appear as written
            // source.
            rv.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            return rv;
        }

        // Dereference the receiver pointer to access the field
        receiver = E_deref.create(receiver.getLoc(), receiver.getType().aspointer_type_tC().get_pointed_to(), receiver);

        field_t field = getField(binding);
        addXref(field, getXrefVerb(fieldReference), fieldReference.nameSourcePosition);

        Expression result = E_fieldAcc.create(loc, field.get_type(), receiver, field);
        // A generic field's declared type can differ from the resolved type at this use site, so a
        // CK_FROM_GENERICS cast restores the use-site type; capture types are left uncast.
        if (!drarinexTypesEqual(type, result.getType())
                && (!handleMissingTypes || fieldReference.resolvedType != null)
                && !fieldReference.resolvedType.isCapture()) {
            result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
        }

        return result;
    }

    /**
     * True only for a lambda whose wrapper class was created in an instance context, where a
     * captured 'this' exists.
     */
    private boolean currentMethodIsLambdaInNonstaticContext() {
        return (currentMethod.isLambda() && currentClass.isLambdaWrapperInNonstaticContext());
    }

    /**
     * Create a field access expression corresponding to a single name
     * reference of an instance variable.
     * @param loc
     *            the source region of the expression to use
     * @param name
     *            The name of the field being accessed
     * @param ownerClass
     *            The ClassInfo for resolving the owner of the field. If this is not
     *            the current class, we must walk up the list of enclosing this$0 fields
     * @return a field access expression, or an unimplemented expression if
     *         types are missing
     */
    private Expression createSingleNameFieldReference(EmitSourceRegion loc, String name, ClassInfo ownerClass) {
        // Same as the four-argument overload with forceImplicit false, so the usual
        // implicit/explicit rules apply.
        return createSingleNameFieldReference(loc, name, ownerClass, false);
    }

    /**
     * Create a field access expression corresponding to a single name reference of an instance variable.
     *
     * @param loc            the source region of the expression to use
     * @param name           The name of the field being accessed
     * @param ownerClass     The ClassInfo for resolving the owner of the field. If this is not
     *                       the current class, we must walk up the list of enclosing this$0 fields
     * @param forceImplicit  If true, the dereference of the current 'this' is marked as implicit.
     * @return a field access expression, or an unimplemented expression if
     * types are missing
     */
    private Expression createSingleNameFieldReference(EmitSourceRegion loc, String name, ClassInfo ownerClass, boolean forceImplicit) {
        // find the correct field_t in the given class
        field_t field = ownerClass.getField(name);
        // A missing field is an error unless handleMissingTypes allows a placeholder expression.
        if (field == null) {
            if (handleMissingTypes) {
                return createUnimplementedExpression(loc);
            }
            throw new IllegalStateException("Unable to find field " + name + " in class " + ownerClass.getName());
        }

        // Field references need a 'this' parameter, which exists only while a method is being
        // translated.
        if(currentMethod == null) {
            throw new IllegalStateException("Attempted to call createSingleNameFieldReference outside of method translation");
        }
        if (handleMissingTypes && currentMethod.getThisParam() == null) {
            return createUnimplementedExpression(loc);
        }
        Expression thisVar = E_variable.create(loc, currentMethod.getThisParam().getType(), currentMethod.getThisParam());

        // Synthetic captured-value and outer-this fields of the current class are real field
        // accesses in the emitted code, so their 'this' is shown.
        boolean accessInnerClassSyntheticFieldDirectly = ((name.startsWith("val$") || name.equals(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME)) && ownerClass == currentClass);

        int isImplicit = PossiblyImplicit.PI_IMPLICIT;
        // forceImplicit overrides every other reason to show the 'this' dereference.
        if (!forceImplicit && (currentMethod.isLambda() || ownerClass != currentClass || accessInnerClassSyntheticFieldDirectly)) {
            // The dereference of 'this' is shown explicitly
            isImplicit = PossiblyImplicit.PI_EXPLICIT;
        }

        Expression thisDeref = E_deref.create(loc,
                currentClass.drarinexClass,
                thisVar);
        thisDeref.setIsImplicit(isImplicit);

        if (ownerClass != currentClass) {
            if (currentMethod.isLambda()) {
                // In a lambda, the enclosing instance is reached through the captured 'this' field
                // instead of walking the enclosing classes.
                field_t syntheticThisField = currentClass.getField(LAMBDA_SYNTHETIC_THIS_FIELD_NAME);
                // Assumes the lambda wrapper class declares the captured-this field; it is not
                // checked for null here.
                Expression syntheticFieldAccess = E_fieldAcc.create(loc, syntheticThisField.get_type(),
                        thisDeref, syntheticThisField);
                // The captured 'this' is the lambda owner. A field of an enclosing class is reached
                // through this$0 hops, up to the class that declares or inherits it.
                ClassInfo capturedClass = currentMethod.lambdaOwnerClass;
                while (capturedClass != ownerClass && !capturedClass.isSubclassOf(ownerClass)) {
                    field_t outerThis = capturedClass.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
                    Expression capturedDeref = E_deref.create(loc, capturedClass.drarinexClass, syntheticFieldAccess);
                    capturedDeref.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);
                    syntheticFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), capturedDeref, outerThis);
                    capturedClass = capturedClass.enclosingClass;
                }
                boolean fromSuperClass = capturedClass != ownerClass;
                if (fromSuperClass) { // The field is inherited by an enclosing class: cast to its owner
                    syntheticFieldAccess = E_cast.create(loc, ownerClass.getDrarinexType(), syntheticFieldAccess, PossiblyImplicit.PI_EXPLICIT);
                }
                thisDeref = E_deref.create(loc, syntheticFieldAccess.getType().aspointer_type_tC().get_pointed_to(), syntheticFieldAccess);
                thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            } else {
                // Walk outward through the enclosing classes via their this$0 fields
                for (ClassInfo classInfo : currentClass.getEnclosingClasses(true)) {
                    // Reaching the owner ends the walk, and thisDeref then already points at an
                    // instance of it.
                    if (classInfo == ownerClass) {
                        // The inherited case returns at once, so no further this$0 hops are added
                        // after the cast.
                        break;
                    } else if (classInfo.isSubclassOf(ownerClass)) {
                        // An enclosing class inherits the field from its owner.

                        // Add cast of the this variable to the owning class of the field being referenced
                        thisVar = E_cast.create(thisVar.getLoc(),
                                ownerClass.getDrarinexType(),
                                thisVar,
                                PossiblyImplicit.PI_EXPLICIT);

                        // re-create thisDeref now that the thisVar has been cast
                        thisDeref = E_deref.create(loc,
                                ownerClass.drarinexClass,
                                thisVar);
                        thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);

                        return E_fieldAcc.create(loc, field.get_type(), thisDeref, field);
                    } else {
                        field_t outerThis = classInfo.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
                        if (handleMissingTypes && outerThis == null) {
                            return createUnimplementedExpression(loc);
                        }
                        // When handleMissingTypes is off, a missing this$0 is created on demand
                        // rather than treated as an error.
                        if (outerThis == null) {
                            // The enclosing class lacks its synthetic outer 'this' field; add it
                            classInfo.addSyntheticThisFieldForNestedClass();
                            outerThis = classInfo.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
                        }
                        thisVar = E_fieldAcc.create(loc,
                                outerThis.get_type(),
                                thisDeref, outerThis);

                        // Only the outermost dereference is implicit, unless this$0 itself is accessed
                        isImplicit = ((classInfo.enclosingClass == ownerClass) && !name.equals(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME) ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT);
                        // Each hop dereferences the previous class's this$0, so reaching a field
                        // two classes out takes two field accesses.
                        thisDeref = E_deref.create(loc,
                                outerThis.get_type().aspointer_type_tC().get_pointed_to(),
                                thisVar);
                        thisDeref.setIsImplicit(isImplicit);
                    }
                }
            }
        }

        // Reached when the owner is the current class, after the lambda path, or once the
        // enclosing walk has found the owner.
        return E_fieldAcc.create(loc, field.get_type(), thisDeref, field);
    }

    private Expression xlateSingleNameVariableBinding(EmitSourceRegion loc, VariableBinding variableBinding) {
        return xlateSingleNameVariableBinding(loc, variableBinding, false, false, null);
    }

    /**
     * Translate a single name VariableBinding into a Drarinex AST Expression.
     * @param loc               The source region to use for the emitted expression
     * @param variableBinding   The variable being referenced
     * @param forceImplicit     If true, the dereference of the current 'this' is marked as implicit.
     * @param isAssign          If the expression is being assigned to
     * @param xrefLoc           The source location where this symbol occurs
     * @return the translated expression
     */
    private Expression xlateSingleNameVariableBinding(EmitSourceRegion loc, VariableBinding variableBinding, boolean forceImplicit, boolean isAssign,
                                                      ExtendedEmitSourceRegion xrefLoc) {
        // Assignment targets are recorded as modifications, and all other occurrences as uses.
        int xrefVerb = (isAssign ? XrefVerb.MODIFY : XrefVerb.USE);
        String name = String.valueOf(variableBinding.name);

        boolean isNonStaticField = (variableBinding instanceof FieldBinding) && !((FieldBinding)variableBinding).isStatic();

        boolean isCapturedLocalVariable = isCapturedLocalVariable(variableBinding);

        // Only a final primitive or String local with a compile-time constant can be folded into
        // its value; any other captured local is read from storage.
        boolean isCapturedFromFinalLiteral =
            isCapturedLocalVariable &&
            variableBinding.isFinal() &&
            (!handleMissingTypes || variableBinding.type != null) &&
            (variableBinding.type.isPrimitiveType() || variableBinding.type.id == TypeIds.T_JavaLangString) &&
            variableBinding.constant() != Constant.NotAConstant;

        // Final constants captured from an enclosing scope, and final fields referenced outside
        // of a method (e.g. from an annotation), are emitted as their constant value.
        boolean isFinalFieldReferencedFromAnnotation = variableBinding.isFinal() && isNonStaticField && currentMethod == null;
        // Folding the value avoids needing a 'this' when no method is being translated.
        if (isCapturedFromFinalLiteral || isFinalFieldReferencedFromAnnotation) {
            return xlateConstant(variableBinding.constant());
        } else if (isNonStaticField || isCapturedLocalVariable) {
            ClassInfo declaringClass;
            if (isCapturedLocalVariable) {
                declaringClass = currentClass;

                // Anonymous and local classes keep captured locals in val$ fields, while lambdas
                // reference the name as it stands.
                boolean isNonLambdaCapturedLocal = !currentMethod.isLambda();
                if (isNonLambdaCapturedLocal) {
                    // Translate it as a field so we use the synthetic name for captured local variables,
                    // which are held in the current class.
                    name = "val$" + name;
                }
            } else {
                FieldBinding fieldBinding = (FieldBinding) variableBinding;
                field_t field = getField(fieldBinding);
                // Cross-references are added only when the caller supplied the source position of
                // the symbol.
                if (xrefLoc != null) {
                    addXref(field, xrefLoc, xrefVerb);
                }
                declaringClass = getClassInfo(fieldBinding.declaringClass);
            }

            return createSingleNameFieldReference(loc, name, declaringClass, forceImplicit);

        } else { // static variable / local variable
            variable_t var;
            if (variableBinding instanceof FieldBinding) {
                var = getStaticField((FieldBinding) variableBinding);
                if (xrefLoc != null) {
                    addXref(var, xrefLoc, xrefVerb);
                }
            } else {
                var = getLocalVariableOrParameter((LocalVariableBinding) variableBinding);
                if (xrefLoc != null) {
                    addLocalXref((local_or_param_t) var, xrefLoc, xrefVerb, currentMethod.drarinexFunc);
                }
            }

            return E_variable.create(loc,
                    var.get_type(),
                    var);
        }
    }

    /**
     * Return an Expression giving the value of a qualified 'this' or 'super'
     * reference, walking the enclosing instances through their this$0 fields.
     *
     * @param qualifiedThisReference
     * @return an expression, or an unimplemented expression if types are missing
     */
    private Expression xlateQualifiedThisReference(QualifiedThisReference qualifiedThisReference) {
        // Translates Outer.this or Outer.super by following this$0 links from the current class
        // out to the qualifying class.
        EmitSourceRegion loc = xlateLocation(qualifiedThisReference);

        if (currentMethod.isLambda()) {
            // In a lambda, 'this' is the captured enclosing instance
            return createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
        }

        Expression thisVar = E_variable.create(loc,
                currentMethod.getThisParam().getType(),
                currentMethod.getThisParam());

        ClassInfo qualifiedClassInfo = getClassInfo((ReferenceBinding) qualifiedThisReference.qualification.resolvedType);

        // For an interface-qualified super, and in static or top-level classes, the cast 'this' is
        // the whole result.
        if (qualifiedThisReference.isQualifiedSuper()) {
            type_t type;
            if (qualifiedThisReference.qualification.resolvedType.isInterface()) {
                type = qualifiedClassInfo.getDrarinexType();
            } else if (!currentClass.hasEnclosingClass() || currentClass.isStatic()) {
                type = qualifiedClassInfo.superClass.getDrarinexType();
            } else {
                // An inner class keeps its own 'this' type here; the enclosing walk below sets the
                // final type.
                type = thisVar.getType(); // type of current 'this'
            }
            thisVar = E_cast.create(loc, type, thisVar, PossiblyImplicit.PI_EXPLICIT);
            if (qualifiedThisReference.qualification.resolvedType.isInterface() ||
                    !currentClass.hasEnclosingClass() || currentClass.isStatic()) {
                // No enclosing instance needs to be reached: the cast 'this' is the result.
                return thisVar;
            }
        }

        if (currentClass == qualifiedClassInfo) {
            if (qualifiedThisReference.isQualifiedSuper()) {
                // setType changes the type of the cast expression in place instead of adding
                // another cast.
                thisVar.setType(qualifiedClassInfo.superClass.getDrarinexType());
            }
            return thisVar;
        }

        processTypeRef(qualifiedThisReference.qualification);

        // The first hop always goes through the current class's this$0, and the loop adds one hop
        // for each further enclosing class.
        Expression thisDeref = E_deref.create(loc, thisVar.getType().aspointer_type_tC().get_pointed_to(), thisVar);
        field_t outerThis = currentClass.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
        if (handleMissingTypes && outerThis == null) {
            return createUnimplementedExpression(qualifiedThisReference);
        }
        E_fieldAcc outerThisFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);

        // getEnclosingClasses(false) excludes the current class, whose hop was already built
        // above.
        for (ClassInfo classInfo : currentClass.getEnclosingClasses(false)) {
            if (classInfo == qualifiedClassInfo) {
                break;
            }
            thisDeref = E_deref.create(loc, classInfo.drarinexClass, outerThisFieldAccess);
            outerThis = classInfo.getField(INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME);
            if (handleMissingTypes && outerThis == null) {
                return createUnimplementedExpression(qualifiedThisReference);
            }
            outerThisFieldAccess = E_fieldAcc.create(loc, outerThis.get_type(), thisDeref, outerThis);
        }

        if (qualifiedThisReference.isQualifiedSuper()) {
            // A qualified super reference has the superclass type of the qualifying class.
            outerThisFieldAccess.setType(qualifiedClassInfo.superClass.getDrarinexType());
        }
        return outerThisFieldAccess;
    }

    /**
     * Generate an Expression representing a single name that refers to a
     * variable; other names yield an unimplemented expression.
     *
     */
    private Expression xlateSingleNameReference(SingleNameReference singleNameReference) {
        // Takes the location with surrounding parentheses removed, keeping the token column for
        // the cross-reference.
        ExtendedEmitSourceRegion eLoc = xlateLocationRemoveParenIfNecessary(singleNameReference, singleNameReference.token);

        Binding binding = singleNameReference.binding;
        // Names that resolve to types or packages cannot be translated here; a warning is printed
        // only when missing types are not expected.
        if (!(binding instanceof VariableBinding)) {
            if (!handleMissingTypes) {
                System.err.println("[WARNING] Unknown name: " + singleNameReference.toString());
            }
            return createUnimplementedExpression(singleNameReference);
        }

        VariableBinding variableBinding = (VariableBinding) binding;

        return xlateSingleNameVariableBinding(eLoc.loc, variableBinding, false, isAssignedTo(singleNameReference), eLoc);
    }

    /**
     * Generate an Expression representing a Java 'this' or 'super' reference.
     * Qualified references are handled by xlateQualifiedThisReference.
     *
     * @param thisReference
     */
    private Expression xlateThisReference(ThisReference thisReference) {
        if (thisReference instanceof QualifiedThisReference) {
            return xlateQualifiedThisReference((QualifiedThisReference) thisReference);
        }
        EmitSourceRegion loc = xlateLocation(thisReference);
        // Replacing the location keeps a synthesized 'this' from pointing at the source text of
        // the name it qualifies.
        if (thisReference.isImplicitThis()) {
            // An implicit 'this' has no source position.
            loc = EmitSourceRegion.getUnknownRegion();
        }

        if (currentMethod.isLambda()) {
            // In a lambda, 'this' is the captured enclosing instance
            return createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
        }

        if (handleMissingTypes && currentMethod.getThisParam() == null) {
            return createUnimplementedExpression(thisReference);
        }
        Expression thisVar = E_variable.create(loc,
                    currentMethod.getThisParam().getType(),
                    currentMethod.getThisParam());

        // A super reference is 'this' upcast to the direct superclass.
        if (thisReference.isSuper()) {
            thisVar = E_cast.create(loc, currentClass.superClass.getDrarinexType(), thisVar, PossiblyImplicit.PI_EXPLICIT);
        }
        return thisVar;
    }
  private Constant getOptimizedConstant(org.eclipse.jdt.internal.compiler.ast.Expression expression) {
    Constant constant = expression.constant;

    // Only binary expressions can be refined here; any other expression keeps the compiler's
    // constant.
    if (!(expression instanceof BinaryExpression)) {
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
    // helper class to isolate code for emitting lambda expressions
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
		// The body of the lambda is either a Block (if it was denoted by braces) or an Expression
		// (if it's a one-liner)
    private org.eclipse.jdt.internal.compiler.ast.Statement lambdaBodyStatement;
        // should only be non-null if isMethodReference() == true
    private fe_class_type_t methodReferenceReceiverType;
        // should only be non-null if isMethodReference() == true
		// Receiver expression of a method reference
    private org.eclipse.jdt.internal.compiler.ast.Expression methodReferenceLHS;
        // only meaningful if isMethodReference() == true
    private boolean methodReferenceIsConstructorRef;
        // only meaningful if isMethodReference() == true
    private boolean methodReferenceIsArrayConstructorRef;
        // should only be non-null if isMethodReference() == true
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
        IntersectionTypeBinding18 intersectionType = (IntersectionTypeBinding18)functionalInterfaceBinding;
        TypeBinding samType = intersectionType.getSAMType(cu.scope);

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
        methodReferenceReceiverName = METHOD_REFERENCE_SYNTHETIC_FIELD_NAME;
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

        /**
         * Create the lambda class' declaration.
         */
        private void generateLambdaClassDecl() {
            // Declare the class.
            fe_class_type_t clazz = InternalASTEmitter.this.getClass(mangledLambdaClassName, loc,
                    DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC);

            // Make the class directly inherit from the functional interface
            // and from java.lang.Object.
            clazz.addSimpleParent(functionalInterface.asclass_or_instantiation_ptr());
            clazz.addSimpleParent(InternalASTEmitter.this.getJavaLangObject()
                    .asclass_or_instantiation_ptr());

            ClassInfo lambdaInfo = new ClassInfo(clazz);
            lambdaInfo.setEnclosingClass(owningClass);
            InternalASTEmitter.this.classInfos.put(mangledLambdaClassName, lambdaInfo);

            // Create a field for "this" in case of the lambda function requiring access to
            // instance fields or methods of the outer class
            if (!ownerMethodStatic) {
                lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC,
                        LAMBDA_SYNTHETIC_THIS_FIELD_NAME, owningClass.getDrarinexType());
            }

            List<SyntheticArgumentBinding> outerLocalVars = Arrays
                    .asList(outerLocalVariables);
            // The fields of the outer local variables are added in reverse order.
            ListIterator<SyntheticArgumentBinding> sArgIter = outerLocalVars.listIterator(
                    outerLocalVars.size());
            while (sArgIter.hasPrevious()) {
                SyntheticArgumentBinding arg = sArgIter.previous();
                if (arg.type == null) {
                    throw new IllegalStateException("null type for outerlocal");
                }
                // Outer locals whose name starts with "this$" get neither a field nor an entry in
                // outerLocalVars. The outer instance is held by __drarinex_captured_this instead.
                if (String.valueOf(arg.actualOuterLocalVariable.name).startsWith("this$")) {
                    // Skip synthetic "this$" outer locals.
                    continue;
                }
                type_t argType = InternalASTEmitter.this.xlateType(arg.type);
                lambdaInfo.addField(loc, DeclFlags.DF_NONE, AccessKeyword.AK_PUBLIC,
                        String.valueOf(arg.actualOuterLocalVariable.name), argType);
                // The constructor parameters are built from outerLocalVars in generateCtorDecl, so
                // they follow this same reversed order and skip the same entries.
                lambdaInfo.addOuterLocalVar(arg);
            }

            // if we're dealing with a bound method reference (E.g: obj::foo),
            // create a field for the receiver
            if (requiresMethodReferenceInstanceField()) {
                lambdaInfo.addField(EmitSourceRegion.getUnknownRegion(), DeclFlags.DF_NONE,
                        AccessKeyword.AK_PUBLIC, methodReferenceReceiverName,
                        typeGen.make_VM_ref(methodReferenceReceiverType));
            }

            // The class is registered and defined only after all of its fields have been added.
            InternalASTEmitter.this.classes.put(mangledLambdaClassName, clazz);
            InternalASTEmitter.this.tu.makeClassDefinition(clazz);

            // Store the lambda classinfo for later use
            lambdaClass = lambdaInfo;
        }

        /**
         * Get the alternative names of the lambda.
         *
         * @param lambdaFuncParamSignatures
         *            Signatures of the lambda parameters.
         * @return Alternative names of the lambda.
         */
        private alternative_names_t getAlternativeNames(String lambdaFuncParamSignatures) {
            alternative_names_t names = alternative_names_t.create();
            // The simple name is the selector of the functional interface method, not a name
            // generated for the lambda class.
            names.setSimpleName(this.getSimpleName());
            names.setSearchName(this.getSearchName());
            names.setListingName(this.getListingName());
            names.setDisplayName(this.getDisplayName(lambdaFuncParamSignatures));
            names.setHtmlDisplayName(this.getHTMLDisplayName(lambdaFuncParamSignatures));
            return names;
        }

        /**
         * Helper method for generating the preamble string for alternative names.
         *
         * @return A string describing the alternative name preamble.
         */
        private String generateAlternativeNamesPreamble() {
            StringBuilder builder = new StringBuilder();
            // Example: a lambda implementing Runnable gets the preamble "<lambda implementing
            // Runnable>.".
            builder.append(isMethodReference() ? "<method reference" : "<lambda");
            builder.append(" implementing ");
            builder.append(functionalInterface.get_name());
            builder.append(">.");

            return builder.toString();
        }

        /**
         * Get the simple name of the lambda.
         *
         * @return Simple name of the lambda.
         */
        private String getSimpleName() {
            return String.valueOf(functionalInterfaceMethod.selector);
        }

        /**
         * Get the search name of the lambda.
         *
         * @return The search name of the lambda.
         */
        private String getSearchName() {
            StringBuilder builder = new StringBuilder();
            builder.append(functionalInterface.get_name());
            builder.append(".");
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        /**
         * Get the listing name of the lambda.
         *
         * @return The listing name of the lambda.
         */
        private String getListingName() {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));

            return builder.toString();
        }

        /**
         * Get the display name of the lambda.
         *
         * @param lambdaFuncParamSignatures
         *            The lambda parameter signatures
         * @return The display name of the lambda.
         */
        private String getDisplayName(String lambdaFuncParamSignatures) {
            StringBuilder builder = new StringBuilder();
            builder.append(generateAlternativeNamesPreamble());
            builder.append(String.valueOf(functionalInterfaceMethod.selector));
            builder.append("(");
            builder.append(lambdaFuncParamSignatures);
            builder.append(")");

            return builder.toString();
        }

        /**
         * Helper method for wrapping body in a span with a particular class.
         *
         * @param className
         *            Class to assign to the span.
         * @param body
         *            Contents of the span.
         * @return The HTML span.
         */
        private String getSpan(String className, String body) {
            StringBuilder builder = new StringBuilder();
            builder.append("<span class=\"");
            builder.append(className);
            builder.append("\">");
            builder.append(body);
            builder.append("</span>");

            return builder.toString();
        }

        /**
         * Get the HTML display name of the lambda.
         *
         * @param lambdaFuncParamSignatures
         *            The lambda parameter signatures
         * @return The HTML display name of the lambda.
         */
        private String getHTMLDisplayName(String lambdaFuncParamSignatures) {
            StringBuilder builder = new StringBuilder();
            if (isMethodReference()) {
                // These are HTML entities, so the display text shows angle brackets rather than
                // markup. They are written without the terminating semicolon.
                builder.append("&ltmethod reference implementing ");
            } else {
                builder.append("&ltlambda implementing ");
            }
            builder.append(getSpan("func-container", functionalInterface.get_name()));
            builder.append("&gt.");
            builder.append(getSpan("func-name", String.valueOf(functionalInterfaceMethod.selector)));
            builder.append("(");
            // An empty signature list produces "()" with no func-args span.
            if (!lambdaFuncParamSignatures.isEmpty()) {
                builder.append(getSpan("func-args", lambdaFuncParamSignatures));
            }
            builder.append(")");

            return builder.toString();
        }

        /**
         * Determines if the current lambda creation process requires generation of an field
         * reference to the "receiver" object, and subsequently, storing of the reference to that
         * field in the lambda class ctor
         *
         * @return true if the lambda requires a receiver instance ( E.g: obj::foo ),
         *         false if it does not.
         */
        private boolean requiresMethodReferenceInstanceField() {
            // a ctor reference requires no instance field
            return isMethodReference() && !lambdaMethod.isStatic() && !methodReferenceIsConstructorRef
                    // an unbound method reference has no explicit receiver
                    && !this.isUnboundMethodReference();
        }

        /**
         * Determines if this lambda is an unbound method reference: a reference to an instance
         * method whose LHS is a type rather than a receiver expression.
         *
         * @return true if the LHS is a type reference and the reference is neither a static,
         *         constructor nor array constructor reference.
         */
        private boolean isUnboundMethodReference() {
            return isMethodReference() && methodReferenceLHS.isTypeReference()
                    && !methodReferenceIsArrayConstructorRef && !methodReferenceIsConstructorRef
                    && !lambdaMethod.isStatic();
        }

        /**
         * Create the lambda function's declaration.
         */
        private void generateLambdaFuncDecl() {
            int declFlags = DeclFlags.DF_NONE;
            // The function is virtual and final so it overrides the functional interface method
            // and cannot be overridden in turn.
            declFlags |= DeclFlags.DF_VIRTUAL;
            declFlags |= DeclFlags.DF_FINAL;
            type_t returnType = InternalASTEmitter.this.xlateType(lambdaMethod.returnType);
            vector_type_t paramTypes = vector_type_t.create();
            List<String> paramTypeSignatures = new ArrayList<>();

            // The first parameter of the lambda's method is its `this` pointer, i.e. a
            // reference to the lambda class instance.
            paramTypes.push_back(lambdaClass.getDrarinexType());

            // An unbound receiver comes directly after the lambda instance.
            // generateLambdaFuncDefinition must add its parameters in this same order.
            if (this.isUnboundMethodReference()) {
                // Add an instance of the receiver if this is an unbound method reference.
                paramTypes.push_back(typeGen.make_VM_ref(this.methodReferenceReceiverType));
                paramTypeSignatures.add(methodReferenceReceiverType.get_name());
            }

            // Add the checker types for the arguments to the method, and collect the
            // signatures of the parameter types for the name and alternative names of
            // the lambda
            for (TypeBinding paramType : lambdaParameters) {
                type_t xlatedParamType = InternalASTEmitter.this.xlateType(paramType);
                paramTypes.push_back(xlatedParamType);
                paramTypeSignatures.add(InternalASTEmitter.this.getQualifiedTypeName(paramType));
            }

            String lambdaFuncParamSignatures = paramTypeSignatures.stream()
                    .collect(Collectors.joining(", "));
            // Example: class L, selector apply, parameter types "java.lang.String, int" and return
            // type boolean give "L.apply(java.lang.String, int)boolean".
            String mangledMethodName = mangledLambdaClassName + "." + String.valueOf(functionalInterfaceMethod.selector) +
                    "(" + lambdaFuncParamSignatures + ")" +
                    InternalASTEmitter.this.getQualifiedTypeName(lambdaMethod.returnType);
            vector_type_t exceptionSpecifications = vector_type_t.create();
            // A null thrownExceptions array yields an empty exception specification.
            if (lambdaMethod.thrownExceptions != null) {
                for (ReferenceBinding exception : lambdaMethod.thrownExceptions) {
                    exceptionSpecifications.push_back(InternalASTEmitter.this.xlateType(exception));
                }
            }

            function_type_t funcType = function_type_t.get_function(paramTypes, returnType,
                    InternalASTEmitter.this.xlateFunctionTypeFlags(false, false), new BitmapByte(),
                    null, PerInvocationInfo.getInvocInfo().getTypeCache());

            // Generate the fe_function_t
            lambdaFunc = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC,
                    mangledMethodName, funcType, false, getAlternativeNames(lambdaFuncParamSignatures));
            InternalASTEmitter.this.tu.addFunction(lambdaFunc);
        }

        /**
         * Creates a constructor declaration for the lambda class.
         */
        private void generateCtorDecl() {
            // Generate parameters to constructor
            // Accept "this" for the anonymous class, the "this" object in case of lambdas
            // that need to access outer methods, and any outer local variables.
            vector_type_t paramTypesVector = vector_type_t.create();
            List<type_t> paramTypes = new ArrayList<>();
            constructorParameters = new ArrayList<parameter_t>();
            List<String> paramTypeSignatures = new ArrayList<String>();

            // Add "this" for anonymous class
            type_t wrapperType = lambdaClass.getDrarinexType();
            // The leading lambda instance type gets no signature entry, so the constructor name
            // lists only the captured values.
            paramTypes.add(wrapperType);
            if (!ownerMethodStatic) {
                // As the containing method is not static, the lambda function needs to be able
                // to make calls outside the lambda class. To do so, it needs access to a pointer
                // to the instance of the outer class that is calling it.
                // Thus, the first argument of the constructor is the wrapper class. We follow
                // this by the outer "this" pointer of the owning class
                type_t syntheticThisType = owningClass.getDrarinexType();
                // Its position right after the lambda instance must match the order of the fields
                // created in generateLambdaClassDecl.
                paramTypes.add(syntheticThisType);
                paramTypeSignatures.add(owningClass.getDrarinexTypeName());
            }

            // Add all the synthetic arguments for the outer local variable
            for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars) {
                type_t argType = InternalASTEmitter.this.xlateType(arg.type);
                paramTypes.add(argType);
                paramTypeSignatures.add(InternalASTEmitter.this.getQualifiedTypeName(arg.type));
            }

            // Add the method reference receiver (if applicable)
            if (this.requiresMethodReferenceInstanceField()) {
                type_t argType = InternalASTEmitter.this
                        .typeGen.make_VM_ref(this.methodReferenceReceiverType);
                paramTypes.add(argType);
                paramTypeSignatures.add(this.methodReferenceReceiverType.get_name());
            }

            // Generate the funcdecl
            for (type_t paramType : paramTypes) {
                paramTypesVector.push_back(paramType);
            }
            type_t returnType = InternalASTEmitter.this.typeGen.get_void();
            function_type_t funcType = function_type_t.get_function(paramTypesVector, returnType,
                    InternalASTEmitter.this.xlateFunctionTypeFlags(false, false), new BitmapByte(),
                    null, PerInvocationInfo.getInvocInfo().getTypeCache());
            // Example: class L with parameter signatures ["Outer", "int"] gives "L.<init>(Outer,
            // int)void".
            String mangledCtorName = this.getLambdaConstructorName(mangledLambdaClassName, paramTypeSignatures);
            int declFlags = DeclFlags.DF_NONE;
            // The constructor is marked compiler-generated because it has no source counterpart.
            declFlags |= DeclFlags.DF_COMPILER_GENERATED;

            lambdaCtor = lambdaClass.addMethod(loc, declFlags, AccessKeyword.AK_PUBLIC,
                    mangledCtorName, funcType, true, null);

            // Create the constructor's parameters, the first being "this"
            for (int i = 0; i < paramTypes.size(); i++) {
                type_t paramType = paramTypes.get(i);
                constructorParameters.add(parameter_t.create(loc, DeclFlags.DF_NONE,
                        (i == 0) ? "this" : "arg" + i, paramType, lambdaCtor, i, null));
            }
        }

        /**
         * Defines the synthetic body of the constructor for the lambda class.
         *
         */
        private void generateCtorDefinition() {

            ArrayList<CtorInit> ctorInits = this.generateLambdaCtorInits();
            lambdaCtor.setInits(ctorInits);

            block_scope_t ctorScope = block_scope_t.create(lambdaCtor, null, false, false);

            ArrayList<Statement> stmts = new ArrayList<Statement>();

            // The body is empty; all field setup is done by the inits set just above.
            S_compound body = S_compound.create(loc, stmts, ctorScope);

            // The body is an empty compound statement
            lambdaCtor.setBody(body);
        }

        /**
         * Initializes the lambda class fields by assigning field references to the corresponding
         * parameters to the lambda ctor as the right hand side of a ctor init.
         *
         * @return The list of ctor inits for the lambda class fields.
         */
        private ArrayList<CtorInit> generateLambdaCtorInits() {
            ArrayList<CtorInit> inits = new ArrayList<>();
            // ignore the first parameter
            Iterator<parameter_t> paramIterator = constructorParameters
                    .subList(1, constructorParameters.size()).iterator();
            // Rejects a count mismatch only when at least one parameter follows the leading
            // "this". With no such parameter, the loop below fails on its first next() if any
            // field exists. Example: 3 parameters and 2 fields passes, but 4 parameters and 2
            // fields throws.
            if (constructorParameters.size() - 1 != lambdaClass.fields.size()
                    && paramIterator.hasNext()) {
                throw new IllegalStateException(
                        "There are more parameters to the lambdaconstructor than expected");
            }
            // declare a ctor init for each non static field
            for (field_t field : lambdaClass.getAllNonStaticFields()) {
                // Parameters are consumed in order, one per non-static field. This relies on the
                // constructor parameter order (outer this, outer locals, receiver) matching the
                // order in which generateLambdaClassDecl added the fields.
                parameter_t param = paramIterator.next();
                if (param == null) {
                    throw new IllegalArgumentException("Encountered null parameter");
                } else {
                    E_variable var = E_variable.create(loc, param.getType(), param);
                    inits.add(MemberInit.create(loc, IN_expr.create(var), field,
                            MemberInitSyntacticForm.MISF_COMPILER_GENERATED));
                }
            }
            return inits;
        }

        /**
         * Get the constructor name of the lambda.
         *
         * @param lambdaClassName
         *            The lambda class name.
         * @param paramTypeSignatures
         *            A list of the signatures of the lambda parameters.
         * @return The constructor name of the lambda
         */
        private String getLambdaConstructorName(String lambdaClassName,
                List<String> paramTypeSignatures) {
            StringBuilder mangledCtorName = new StringBuilder();
            mangledCtorName.append(lambdaClassName).append(".<init>(");
            // Without parameters the name is "X.<init>()void". Otherwise the signatures are joined
            // with ", ", the same as Collectors.joining would produce.
            if (!paramTypeSignatures.isEmpty()) {
                mangledCtorName.append(paramTypeSignatures.get(0));
                List<String> remainingTypeSignatures = paramTypeSignatures.subList(1,
                        paramTypeSignatures.size());
                for (String paramTypeSignature : remainingTypeSignatures) {
                    mangledCtorName.append(", ").append(paramTypeSignature);
                }
            }
            mangledCtorName.append(")").append("void");

            return mangledCtorName.toString();
        }

        /**
         * Synthesize a semantically equivalent function body for method references.
         *
         * @return The method reference's synthetic body.
         */
        private S_compound generateMethodReferenceSyntheticBody() {
            // for the function's scope
            InternalASTEmitter.this.currentMethod.createScope(false, false);
            try {
                // For arrays, don't bother creating a method because there isn't an easy mapping
                // to a method
                // that we can reuse here.
                MethodInfo methodReference = null;
                if (!this.methodReferenceIsArrayConstructorRef) {
                    methodReference = InternalASTEmitter.this.getMethodInfo(lambdaMethod);
                    // Methods invoked on an array type are added to the unit here so the synthetic
                    // call has a function to refer to.
                    if (this.methodReferenceReceiverType.is_java_array()) {
                        InternalASTEmitter.this.tu.addFunction(methodReference.drarinexFunc);
                    }
                }

                ArrayList<Expression> xlatedArgs = new ArrayList<>();
                // first, add the `receiver` of the method reference: the leading parameter
                // for an unbound method reference, otherwise the captured receiver field
                // of the lambda class
                boolean isStatic = lambdaMethod.isStatic();
                // this arg num tracks the index of the next synthetic parameter that will be added
                // to the synthetic function that we call
                int paramNum = 1;
                // For a constructor reference the right-hand test is never evaluated, so
                // methodReference may be null there. Otherwise getMethodInfo must have returned a
                // value, since it is dereferenced here.
                if (!this.methodReferenceIsConstructorRef && !methodReference.isStatic()) {
                    Expression receiver;
                    if (this.isUnboundMethodReference()) {
                        // get the nth parameter and create a reference to it. The implicit
                        // receiver in an unbound method reference is ALWAYS the leading parameter
                        parameter_t receiverParam = InternalASTEmitter.this.currentMethod.parameters
                                .get("arg" + paramNum++);
                        receiver = E_variable.create(loc, receiverParam.getType(), receiverParam);
                    } else {
                        // create a reference to the classfield which holds the receiver of the
                        // method call
                        receiver = InternalASTEmitter.this.createSingleNameFieldReference(loc,
                                this.methodReferenceReceiverName, InternalASTEmitter.this.currentClass);
                    }
                    xlatedArgs.add(receiver);
                }

                // add each of the arguments to the new arg array
                for (int i = 0; i < lambdaMethod.parameters.length; i++) {
                    // paramNum continues from the receiver. For an unbound reference to a
                    // one-argument method the names are "arg2" onward; otherwise they start at
                    // "arg1".
                    String lambdaFuncArgName = "arg" + paramNum++;
                    parameter_t param = InternalASTEmitter.this.currentMethod.parameters
                            .get(lambdaFuncArgName);
                    Expression arg = E_variable.create(loc, param.getType(), param);
                    xlatedArgs.add(arg);
                }

                // If the method reference is a constructor method reference, generate a synthetic
                // new expression, initialized with the array dimensions if it creates an array,
                // or with a constructor call otherwise.
                Expression returnExpression;
                if (this.methodReferenceIsConstructorRef) {
                    // Case 1: it's an array.
                    // Generate array dimensions from the arguments
                    FrontierAPISwig.Initializer initializer = this.methodReferenceIsArrayConstructorRef
                            ? IN_arrayDims.create(xlatedArgs)
                            :
                            // Case 2: it's a normal constructor.
                            // Generate a semantically equivalent IN_CTOR, that will
                            // be used as the initializer of the returned E_new expression
                            IN_ctor.create(methodReference.drarinexFunc,
                                    null, xlatedArgs, null);
                    returnExpression = InternalASTEmitter.this.createNewExpression(loc,
                            // the returnType is a pointer to the constructed class type
                            InternalASTEmitter.this.typeGen
                                    .make_VM_ref(this.methodReferenceReceiverType),
                            initializer, this.methodReferenceReceiverType,
                            PossiblyImplicit.PI_EXPLICIT);
                } else {
                    // case 3 it's a static, or instance method.
                    // All we need to do is generate an E_funCall expression.
                    Expression func = E_variable.create(loc, methodReference.drarinexFunc.get_type(),
                            methodReference.drarinexFunc);
                    E_funCall funCall = E_funCall.create(loc,
                            methodReference.drarinexFunc.get_return_type(), func, xlatedArgs);
                    // Instance calls are marked as virtual method calls; static calls are not.
                    funCall.setIsMethodCall(!isStatic);
                    funCall.setIsEmitTimeVirtual(!isStatic);
                    returnExpression = funCall;
                }

                // If the return type of the function is void, use the expression
                // as a statement, otherwise return that expression as a return value
                Statement statement;
                // A void result is emitted as an expression statement, because a return statement
                // cannot carry a value of void type.
                if (returnExpression.get_type_t().is_void()) {
                    statement = S_expr.create(loc, returnExpression);
                } else {
                    statement = S_return.create(loc, returnExpression);
                }
                ArrayList<Statement> statements = new ArrayList<>();
                statements.add(statement);
                return S_compound.create(loc, statements, InternalASTEmitter.this.currentMethod.getCurrentScope());
            } finally {
                // pop out function scope
                InternalASTEmitter.this.currentMethod.popScope();
            }
        }

        /**
         * Defines the synthetic body of the lambda class function.
         */
        private void generateLambdaFuncDefinition() {
            // Stash the class.
            ClassInfo saveCls = InternalASTEmitter.this.currentClass;
            MethodInfo saveMethod = InternalASTEmitter.this.currentMethod;
            InternalASTEmitter.this.currentClass = lambdaClass;
            InternalASTEmitter.this.currentMethod = new MethodInfo(lambdaFunc,
                    lambdaMethod.parameters, lambdaMethod.returnType, String.valueOf(functionalInterfaceMethod.selector), owningClass);
            // The method is registered under its mangled name before its body is generated.
            InternalASTEmitter.this.methodInfos.put(lambdaFunc.getName(),
                    InternalASTEmitter.this.currentMethod);

            // Add the parameters.
            // The first argument is the argument for the lambda class.
            InternalASTEmitter.this.currentMethod.addParameter(loc, "this", DeclFlags.DF_NONE,
                    lambdaClass.getDrarinexType(), null);
            int methodReferenceArgNum = 1;

            // If the lambda function being created is an unbound method reference,
            // (As defined above), then add an
            // instance of the receiver to the parameter list of the lambda function.
            // Note that that the ordering of this arg follows the ordering
            // in generateLambdaFuncDecl
            if (this.isUnboundMethodReference()) {
                InternalASTEmitter.this.currentMethod.addParameter(loc,
                        "arg" + methodReferenceArgNum++, DeclFlags.DF_NONE,
                        InternalASTEmitter.this.typeGen.make_VM_ref(this.methodReferenceReceiverType),
                        null);
            }
            for (int i = 0; i < lambdaParameters.size(); i++) {
                type_t type = InternalASTEmitter.this.xlateType(lambdaParameters.get(i));

                // Method references have no source arguments, so their parameters get positional
                // "arg" names that the synthetic body looks up. Lambdas keep their source names,
                // annotations and source locations.
                if (isMethodReference()) {
                    String name = "arg" + methodReferenceArgNum++;
                    InternalASTEmitter.this.currentMethod.addParameter(loc, name, DeclFlags.DF_NONE,
                            type, null);
                } else {
                    Argument param = lambdaFuncArgs[i];
                    String name = String.valueOf(param.name);
                    LocalVariableBinding binding = param.binding;
                    vector_annotation_t annotations = null;
                    int declarationFlags = InternalASTEmitter.this
                            .modifiersToDeclarationFlags(param.modifiers);
                    // Only parameters that carry annotations get DF_ANNOTATED and a translated
                    // annotation list; otherwise annotations stays null.
                    if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                        declarationFlags |= DeclFlags.DF_ANNOTATED;
                        annotations = InternalASTEmitter.this
                                .xlateAnnotationBindings(binding.getAnnotations());
                    }
                    EmitSourceRegion paramLoc = InternalASTEmitter.this.xlateLocation(param);
                    parameter_t covParam = InternalASTEmitter.this.currentMethod.addParameter(paramLoc, name,
                            declarationFlags, type, annotations);
                    InternalASTEmitter.this.addLocalXref(covParam, XrefVerb.DECLARE, InternalASTEmitter.this.currentMethod.drarinexFunc,
                            param);
                }
            }
            // Register the lambda method with the owning class.
            if (!isMethodReference()) {
                saveCls.addLambdaMethod(lambdaMethod, InternalASTEmitter.this.currentMethod);
            }

            // A failure while emitting the body is reported as recoverable. The declaration stays
            // in place and the saved context is still restored below.
            try {
                // Setting the actual body can throw an exception, in which
                // case we don't want any of the methods caches messed up.
                lambdaFunc.setBody(generateLambdaFuncDefinitionBody());
            } catch (Exception e) {
                // On any exception, continue with the declaration.
                String lambdaName = InternalASTEmitter.this.currentMethod.drarinexFunc.get_pretty_name();
                InternalASTEmitter.this.errorState
                        .handleRecoverableError(e, "Body of lambda '" + lambdaName + "'");
            }

            // Restore the saved class and method.
            InternalASTEmitter.this.currentMethod = saveMethod;
            InternalASTEmitter.this.currentClass = saveCls;
        }


		/**
		 * Generate the body of the synthetic method for lambda. A method reference gets its own
		 * synthetic body, a block body is translated as is, and an expression body becomes a
		 * single return statement, or an expression statement if the lambda method returns void.
		 *
		 * @return Synthetic method body
		 */
		private S_compound generateLambdaFuncDefinitionBody() {
			if (isMethodReference()) {
				return generateMethodReferenceSyntheticBody();
			}
			if (lambdaBodyStatement instanceof Block) {
				return xlateBlock((Block) lambdaBodyStatement);
			}
			else if (lambdaBodyStatement instanceof org.eclipse.jdt.internal.compiler.ast.Expression) {
				org.eclipse.jdt.internal.compiler.ast.Expression lambdaBodyExpression = (org.eclipse.jdt.internal.compiler.ast.Expression) lambdaBodyStatement;
				// Create a new scope for the function def to add return value statement
				currentMethod.createScope(false, false);
				try {
					Expression retExpr = xlateExpression(lambdaBodyExpression);

					// Implicit cast on the lambda body return expression, if applicable
					retExpr = xlateImplicitCast(lambdaBodyExpression, retExpr, currentMethod.returnType);

					Statement retStmt;
					// If lambda method returns void then LambdaExpression.Expression is a
					// statement
					if (lambdaMethod.isVoidMethod()) {
						retStmt = S_expr.create(loc, retExpr);
					}
					else {
						// Create the return statement
						retStmt = S_return.create(loc, retExpr);
					}
					// Create the Statement list of just return statement
					ArrayList<Statement> bodyStmtList = new ArrayList<Statement>();
					bodyStmtList.add(retStmt);
					// Create compound statement with the return statement and pop the scope created
					// above
					return S_compound.create(loc, bodyStmtList, currentMethod.getCurrentScope());
				}
				finally {
					currentMethod.popScope();
				}
			}
			// Reached only when the body is neither a Block nor an Expression.
			throw new IllegalStateException("Lambda body is not a block nor an expression");
		}

		/**
		 * Create a new expression of the lambda synthetic class, implicitly cast to the type of
		 * the lambda expression.
		 * 
		 * @return Expression object constructed with the new expression
		 */
		private Expression createConstructorInvocation() {
			// The lambda state is initialized before any of its fields are read.
			initialize();
			ArrayList<Expression> args = new ArrayList<Expression>();
			// Constructor arguments follow a fixed order: the outer this (non-static owners only),
			// then the captured locals in outerLocalVars order, then the method reference
			// receiver. This must match the synthetic constructor's parameters.
			if (!ownerMethodStatic) {
				// Inside another lambda there is no direct outer this parameter, so the captured
				// copy held in a field is forwarded instead.
				if (currentMethodIsLambdaInNonstaticContext()) {
					// Inside a lambda the outer "this" is passed on from the captured field
					args.add(createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass));
				}
				else {
					E_variable wrapperThis = E_variable.create(loc, currentMethod.getThisParam().getType(),
							currentMethod.getThisParam());
					args.add(wrapperThis);
				}
			}

			for (SyntheticArgumentBinding arg : lambdaClass.outerLocalVars) {
				LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
				args.add(xlateSingleNameVariableBinding(loc, variableBinding));
			}

			// The receiver of a method reference is passed to the constructor as well
			if (requiresMethodReferenceInstanceField()) {
				args.add(xlateExpression(methodReferenceLHS));
			}
			FrontierAPISwig.Initializer init = IN_ctor.create(lambdaCtor, null, args, new ArrayList<>());
			Expression newExpr = createNewExpression(loc, lambdaClass.getDrarinexType(), init,
					lambdaClass.drarinexClass, PossiblyImplicit.PI_EXPLICIT);
			// The new synthetic-class object is implicitly cast to the lambda's functional
			// interface type.
			return E_cast.create(loc, lambdaExprType, newExpr, CastKind.CK_IMPLICIT);
		}
  }

  private Expression xlateConstant(Constant constant) {
    return optimizeConstantExpression(constant, null);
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
    try {
      return xlateExpressionInternal(expression);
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

    return new LambdaCreator(referenceExpr).createConstructorInvocation();
  }


	private Expression xlateConditionalExpression(ConditionalExpression condExpr) {
		EmitSourceRegion loc = xlateLocation(condExpr);
		type_t type = xlateType(condExpr.resolvedType);
		Expression condition = xlateExpression(condExpr.condition);
		// The condition is converted to boolean, which also covers unboxing a Boolean condition.
		condition = xlateImplicitCast(condExpr.condition, condition, TypeBinding.BOOLEAN);
		Expression thenExpr = xlateExpression(condExpr.valueIfTrue);
		Expression elseExpr = xlateExpression(condExpr.valueIfFalse);
		// Both branches are converted to the ternary's resolved type so that they agree with the
		// expression type.
		thenExpr = xlateImplicitCast(condExpr.valueIfTrue, thenExpr, condExpr.resolvedType);
		elseExpr = xlateImplicitCast(condExpr.valueIfFalse, elseExpr, condExpr.resolvedType);

		return E_cond.create(loc, type, condition, thenExpr, elseExpr,
				CondExprKind.CEK_TERNARY);
	}

	/**
	 * Translate the arguments given for a varargs parameter. A single null or compatible array
	 * argument is passed as is; otherwise the arguments are wrapped in a new array.
	 */
	private Expression xlateVarargs(ArrayBinding paramType, org.eclipse.jdt.internal.compiler.ast.Expression[] arguments) {
		type_t xlatedParamType = xlateType(paramType);
		// A single argument that is null or an array compatible with the varargs array type is
		// passed through unwrapped, matching Java's rule that such an argument is the array
		// itself. When handleMissingTypes is set, a null resolved type skips this path and the
		// argument gets wrapped.
		if (arguments != null
				&& arguments.length == 1
				&& (!handleMissingTypes || arguments[0].resolvedType != null)
				&& (arguments[0].resolvedType.id == TypeIds.T_null || (arguments[0].resolvedType
						.isArrayType() && arguments[0].resolvedType.isCompatibleWith(paramType)))) {
			org.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[0];
			Expression xlatedArgument = xlateExpression(argument);
			xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
			return xlatedArgument;
		}
		ArrayList<FrontierAPISwig.Initializer> varArgsInit = new ArrayList<FrontierAPISwig.Initializer>();
		if (!isEmptyArray(arguments)) {
			int paramTypeDimension = paramType.dimensions;
			TypeBinding paramLeafType = paramType.leafComponentType;
			// Each vararg element has the parameter's type with one dimension fewer. For example,
			// for String[][] each element is String[], and for int[] each element is int.
			TypeBinding expectedTypeOfEachVararg = paramTypeDimension == 1 ? paramLeafType : cu.scope
					.createArrayType(paramLeafType, paramTypeDimension - 1);
			for (org.eclipse.jdt.internal.compiler.ast.Expression argument : arguments) {
				Expression xlatedArgument = xlateExpression(argument);
				xlatedArgument = xlateImplicitCast(argument, xlatedArgument, expectedTypeOfEachVararg);
				varArgsInit.add(IN_expr.create(xlatedArgument));
			}
		}

		FrontierAPISwig.Initializer arrayInit = IN_aggregate.create(varArgsInit, null);
		// The implicit array allocation has no source text of its own, so it gets the unknown
		// region. The class is taken from the pointed-to type of the array pointer type.
		return createNewExpression(EmitSourceRegion.getUnknownRegion(), xlatedParamType, arrayInit,
				xlatedParamType.aspointer_type_tC().get_pointed_to().asclass_type_tC().asfe_class_type_tC(),
				PossiblyImplicit.PI_IMPLICIT);
	}

	/**
	 * Translate the call arguments into xlatedArgs, one per parameter of the method.
	 */
	private void xlateMethodCallArguments(MethodBinding methodBinding,
			org.eclipse.jdt.internal.compiler.ast.Expression[] arguments, ArrayList<Expression> xlatedArgs) {
		if (methodBinding.parameters != Binding.NO_PARAMETERS) {
			// The last parameter of a varargs method takes all remaining arguments
			for (int i = 0; i < methodBinding.parameters.length; i++) {
				TypeBinding paramType = methodBinding.parameters[i];
				boolean isVarargsParam = (methodBinding.isVarargs() && i == methodBinding.parameters.length - 1);
				Expression xlatedArgument;
				if (isVarargsParam) {
					// The varargs parameter takes every argument from index i onward. With no
					// arguments at all, null is passed, so xlateVarargs builds an empty array; for
					// example, f(int a, String... s) called as f(1, "x", "y") passes {"x", "y"}.
					org.eclipse.jdt.internal.compiler.ast.Expression[] varArgs = isEmptyArray(arguments) ? null : Arrays
							.copyOfRange(arguments, i, arguments.length);
					xlatedArgument = xlateVarargs((ArrayBinding) paramType, varArgs);
				}
				else {
					// With inconsistent bindings there may be fewer arguments than parameters.
					// Translation stops early, leaving xlatedArgs shorter than the parameter list
					// instead of indexing past the end.
					if (handleMissingTypes && (arguments == null || i >= arguments.length)) {
						break;
					}
					org.eclipse.jdt.internal.compiler.ast.Expression argument = arguments[i];
					xlatedArgument = xlateExpression(argument);
					xlatedArgument = xlateImplicitCast(argument, xlatedArgument, paramType);
				}
				xlatedArgs.add(xlatedArgument);
			}
		}
	}

	private String getMangledCloneMethodNameForArray(String arrayTypeName) {
		// For example, "int[]" gives "int[].clone()int[]".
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
			// The receiver is resolved but the method is not
			if (resolvedType != null && resolvedType.isValidBinding() && methodBinding != null
					&& !methodBinding.isValidBinding()) {
				return createUnimplementedExpression(messageExpr);
			}
			if (methodBinding == null) {
				if (!(resolvedType instanceof MissingTypeBinding)) {
					return createUnimplementedExpression(messageExpr);
				}
				// Only a missing receiver type gets a substitute problem method binding; any other
				// null binding is given up on above.
				methodBinding = getProblemMethodBinding(messageExpr);
			}
			if (resolvedType == null) {
				// A null receiver type is replaced by a shared placeholder class binding so that
				// later casts and type checks have a non-null type.
				resolvedType = UNKNOWN_CLASS_BINDING;
			}
			if (methodBinding.parameters == null) {
				return createUnimplementedExpression(messageExpr);
			}
			if (!methodBinding.isVarargs() && messageExpr.arguments != null
					&& messageExpr.arguments.length != methodBinding.parameters.length) {
				return createUnimplementedExpression(messageExpr);
			}
			// A private method of another class, called from a method with errors or from an initializer
			if (methodBinding.isPrivate() && methodBinding.declaringClass != null
					&& (currentMethod.hasErrors || currentMethod.selectorName.equals(CLINIT_METHOD_SELECTOR_NAME)
							|| currentMethod.selectorName.equals("<init>"))
					&& getClassInfo(methodBinding.declaringClass) != currentClass) {
				return createUnimplementedExpression(messageExpr);
			}
		}
		fe_function_t funcSym;
		// clone() on an array has no declared method of its own, so the call resolves to a
		// per-array-class method under a mangled name.
		if (isCloneOnArray(messageExpr)) {
			fe_class_type_t arrayClass = getArray((ArrayBinding) resolvedType);
			funcSym = getMethod(getMangledCloneMethodNameForArray(arrayClass.get_name()));
		}
		else {
			funcSym = getMethod(methodBinding);
		}

		EmitSourceRegion methodNameLoc = xlateLocation(messageExpr.nameSourcePosition);
		addXref(funcSym, XrefVerb.CALL, messageExpr.nameSourcePosition);
		Expression func = E_variable.create(methodNameLoc, funcSym.get_type(), funcSym);
		ArrayList<Expression> xlatedArgs = new ArrayList<Expression>();
		// Instance calls take the receiver as an explicit first argument, before the declared
		// arguments; static calls have no receiver argument.
		boolean isStatic = methodBinding.isStatic();
		if (!isStatic) {
			// If the method is an instance method, add the receiver as first argument
			Expression receiver = xlateExpression(messageExpr.receiver);
			// Array clone needs no receiver cast, since the mangled method belongs to the array
			// class itself.
			if (!isCloneOnArray(messageExpr)) {
				TypeBinding expected = methodBinding.declaringClass;
				TypeBinding receiverType = resolvedType;
				// An implicit-this receiver that is not a subtype of the declaring class must come
				// from an enclosing instance. It is reached through the this$0 field of the
				// enclosing class whose own enclosing class is the receiver's class.
				boolean receiverIsEnclosingInstance = messageExpr.receiverIsImplicitThis()
						&& !receiverType.isSubtypeOf(expected, false);
				if (receiverIsEnclosingInstance) {
					// The method receiver is implicit and actually refers to the "this" of an
					// enclosing instance
					ClassInfo receiverClass = getClassInfo((ReferenceBinding) messageExpr.actualReceiverType);
					ClassInfo enclosingClass = currentClass.getEnclosingClasses(true)
							.stream()
							.filter(classInfo -> (classInfo.enclosingClass == receiverClass))
							.findFirst()
							.orElse(null);
					// We'd like to assert, but we can get here if the code in unresolved.
					if (handleMissingTypes && enclosingClass == null) {
						return createUnimplementedExpression(messageExpr);
					}
					receiver = createSingleNameFieldReference(loc, INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingClass);
					receiverType = messageExpr.actualReceiverType;
				}

				// A default method called on a class receiver is not cast to the interface but to
				// the nearest superclass of the receiver that implements the interface
				boolean needsToCastReceiverForDefaultMethod = methodBinding.isDefaultMethod()
						&& !receiverType.erasure().isInterface();
				if (needsToCastReceiverForDefaultMethod) {
					ReferenceBinding superclassImplementing = (ReferenceBinding) messageExpr.actualReceiverType;
					// Walk up from the actual receiver type until a superclass implements the
					// default method's interface. This assumes such a superclass exists; a null
					// superclass would throw before the loop ends.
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
			// Signature-polymorphic functions are added to the translation unit here
			tu.addFunction(funcSym);
		}
		E_funCall funCall = E_funCall.create(loc, funcSym.get_return_type(), func, xlatedArgs);
		funCall.setIsMethodCall(!isStatic);
		// Calls through "super" are not virtual
		funCall.setIsEmitTimeVirtual(funcSym.is_virtual() && !messageExpr.receiver.isSuper());

		// Calls on an implicit "this" are marked implicit
		boolean isImplicitMethodCall = messageExpr.receiverIsImplicitThis() && !isStatic;
		if (isImplicitMethodCall)
			funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
		else
			funCall.setIsImplicit(PossiblyImplicit.PI_EXPLICIT);

		// A static method called through an expression is represented as a comma operator with
		// the receiver expression on the left and the call on the right.
		Expression result;
		boolean isStaticMethodCallOnObject = isStatic && !messageExpr.receiverIsImplicitThis()
				&& !messageExpr.receiver.isTypeReference();
		// The receiver is evaluated a second time here, separately from the instance path, because
		// static calls never added it as an argument.
		if (isStaticMethodCallOnObject) {
			// qualifier is expression receiver that is evaluated and discarded.
			Expression receiver = xlateExpression(messageExpr.receiver);
			result = E_binary.create(loc, funCall.get_type_t(), receiver, BinaryOp.BIN_COMMA, funCall);
			result.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
		}
		else {
			result = funCall;
		}

		// Without missing-type handling, a null result type is treated as an internal error rather
		// than tolerated.
		if (!handleMissingTypes && messageExpr.resolvedType == null)
			throw new IllegalStateException("Null resolved type for messageSend expression");
		type_t type = xlateType(messageExpr.resolvedType);

		// The call's static type can differ from the function's return type through generics, so a
		// cast is added. Capture types are left uncast.
		if ((!handleMissingTypes || messageExpr.resolvedType != null)
				&& !drarinexTypesEqual(type, funcSym.get_return_type())
				&& !messageExpr.resolvedType.isCapture()) {
			result = castExpression(type, result, CastKind.CK_FROM_GENERICS);
		}

		return result;
	}

	private FrontierAPISwig.Initializer xlateArrayInitializer(ArrayInitializer initializer) {

		TypeBinding elementType = null;
		// With a null binding under missing-type handling, elementType stays null and is passed to
		// the casts as is.
		if (!handleMissingTypes || initializer.binding != null)
			elementType = initializer.binding.elementsType();

		ArrayList<FrontierAPISwig.Initializer> inits = new ArrayList<FrontierAPISwig.Initializer>();
		org.eclipse.jdt.internal.compiler.ast.Expression[] expressions = initializer.expressions;
		if (!isEmptyArray(expressions)) {
			for (org.eclipse.jdt.internal.compiler.ast.Expression expr : expressions) {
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
		// arrayAlloc is of form "new <type> [dimensions] initializer";
		// it's either an initializer or a list of dimensions.
		FrontierAPISwig.Initializer initOrDims;
		if (arrayAlloc.initializer != null) {
			initOrDims = xlateArrayInitializer(arrayAlloc.initializer);
		}
		else {
			ArrayList<Expression> dimensions = new ArrayList<Expression>();
			if (!isEmptyArray(arrayAlloc.dimensions)) {
				// Null dimension entries are dropped, so "new int[3][]" yields a single dimension
				// expression.
				dimensions.addAll(Arrays.stream(arrayAlloc.dimensions).filter(dimension -> dimension != null)
						.map(dimension -> xlateExpression(dimension)).collect(Collectors.toList()));
			}
			initOrDims = IN_arrayDims.create(dimensions);
		}

		// This check follows the initializer and dimension translation, so those sub-expressions
		// are still translated even when the result is unimplemented.
		if (handleMissingTypes && arrayAlloc.resolvedType == null)
			return createUnimplementedExpression(arrayAlloc);

		fe_class_type_t clazz = getClass(arrayAlloc.resolvedType);
		processTypeRef(arrayAlloc.type);
		return createNewExpression(loc, type, initOrDims, clazz, PossiblyImplicit.PI_EXPLICIT);
	}

	private Expression xlateArrayReference(ArrayReference arrayRef) {

		// An assignment to an element also marks the array receiver as assigned to, before the
		// receiver is translated.
		if (isAssignedTo(arrayRef)) {
			makeAssignedTo(arrayRef.receiver);
		}

		EmitSourceRegion loc = xlateLocation(arrayRef);
		type_t type = xlateType(arrayRef.resolvedType);
		Expression array = xlateExpression(arrayRef.receiver);
		Expression index = xlateExpression(arrayRef.position);
		// The index is converted to int, which covers promotion from narrower integer types and
		// unboxing.
		index = xlateImplicitCast(arrayRef.position, index, TypeBinding.INT);
		return E_subscript.create(loc, type, array, index);
	}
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
            || currentMethod.selectorName.equals(CLINIT_METHOD_SELECTOR_NAME)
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
              createSingleNameFieldReference(loc, LAMBDA_SYNTHETIC_THIS_FIELD_NAME, currentClass);
        } else {
          ClassInfo enclosingClass;
          // need to find the class which owns allocated class
          if (currentClass.hasMember(declaringClass)) {
            enclosingClassRef = currentMethod.getThisExpression(loc);
            enclosingClass = currentClass;
          } else {
            enclosingClass = currentClass.getEnclosingClassOf(declaringClass);
            enclosingClassRef = createSingleNameFieldReference(loc, INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME, enclosingClass);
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
      int enumOrdinal = enumBinding.original().id;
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
      return E_new.create(loc, type, newInfo);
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
      actualType = getEnvironment().computeBoxingType(actualType);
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
    return E_stringLit.create(loc, typeGen.make_VM_ref(getJavaLangString()), val);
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

    return E_unary.create(loc, type, op, expr);
  }

  private Expression xlateCompoundAssignment(CompoundAssignment asgnExpr) {
    makeAssignedTo(asgnExpr.lhs);
    Expression result;
    EmitSourceRegion loc = xlateLocation(asgnExpr);
    type_t type = xlateType(asgnExpr.resolvedType);
    // Only exact CompoundAssignment objects are op-assignments such as +=. Subclasses are the
    // prefix and postfix forms, handled in the else branch.
    if (asgnExpr.getClass().equals(CompoundAssignment.class)) {
      int op =
          operatorIdToBinaryOpEnum(
              asgnExpr.operator,
              (!handleMissingTypes || asgnExpr.resolvedType != null)
                  && asgnExpr.resolvedType.id == TypeIds.T_JavaLangString);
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
      result = E_assign.create(loc, type, lhs, op, rhs);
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
      result = E_effect.create(loc, type, op, expr);
    }
    return result;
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

    return E_assign.create(
            loc,
            type,
            xlateExpression(asgnExpr.lhs),
            BinaryOp.BIN_ASSIGN,
            rhs);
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
            hasAnnotations = referenceBinding.prototype().getAnnotations() != Binding.NO_ANNOTATIONS;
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
        implicitConversion %= BaseTypeBinding.MAX_CONVERSIONS;
        return (implicitConversion != -1 && BaseTypeBinding.CONVERSIONS[implicitConversion] == BaseTypeBinding.WIDENING);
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
                                          (!handleMissingTypes || binExpr.resolvedType != null) && binExpr.resolvedType.id == TypeIds.T_JavaLangString);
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
            if (leftType.isCompatibleWith(rightType)) {
                xlatedLeft = xlateImplicitCast(leftExpr, xlatedLeft, rightType);
            } else if (rightType.isCompatibleWith(leftType)) {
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
            if ((!handleMissingTypes || expectedLeftType != null) && expectedLeftType.isBoxedPrimitiveType()) {
                // Unboxing conversion
                expectedLeftType = getEnvironment().computeBoxingType(expectedLeftType);
            }
            if ((!handleMissingTypes || expectedRightType != null) && expectedRightType.isBoxedPrimitiveType()) {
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
        return E_binary.create(loc, type, xlatedLeft, op, xlatedRight);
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
        return S_skip.create(loc, SkipType.ST_EMPTY);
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
        return S_return.create(loc, retExpr);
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
        return currentMethod.addLocalVariable(loc, name, declarationFlags, varType, cleanupFunc, annotations);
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
        return S_decl.create(loc, decl);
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
        return S_if.create(loc, cond, thenStmt, elseStmt);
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
        Expression expr = xlateExpression(switchStatement.expression);
        // A wrapper switch expression is unboxed so that the condition has the primitive type.
        if (isUnboxing(switchStatement.expression.implicitConversion)) {
            // Unbox the switch expression.
            TypeBinding unboxedType = getEnvironment().computeBoxingType(switchStatement.expression.resolvedType);
            expr = xlateImplicitUnboxing(unboxedType, switchStatement.expression, expr);
        }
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
        } finally {
            // Scope(s) must be popped even if there's an exception
            currentMethod.popScope();
        }
        return S_switch.create(loc, CN_expr.create(expr), body);
    }


  /**
   * Wraps every statement translation. A RuntimeException from a nested statement is rethrown once
   * as a SourceLocationRuntimeException carrying this file and the statement's line and column.
   * Exceptions that already carry a location pass through unchanged, so the innermost statement's
   * position is the one reported.
   */
  private Statement xlateStatement(
      org.eclipse.jdt.internal.compiler.ast.Statement statement) {
    try
    {
      return xlateStatementInternal(statement);
    }
    catch(SourceLocationRuntimeException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      EmitSourceRegion sourceRegion = xlateLocation(statement);
      // If the location is unknown, no convenient improved exception can be
      // created, so instead rethrow the existing exception.
      if (sourceRegion.isUnknown())
      {
        throw e;
      }
      throw new SourceLocationRuntimeException(e, srcFile.getFileNameStr(),
          sourceRegion.getLine(), sourceRegion.getColumn());
    }
  }
  
  /**
   * Dispatch order matters where node classes overlap. Any statement that is also an expression
   * node becomes an expression statement before the loop and control-flow checks are reached.
   * Unknown kinds yield a warning statement instead of failing.
   */
  private Statement xlateStatementInternal(
      org.eclipse.jdt.internal.compiler.ast.Statement statement) {
    Statement result = null;

    if (statement instanceof EmptyStatement) {
      result = xlateEmptyStatement((EmptyStatement) statement);
    } else if (statement instanceof LocalDeclaration) {
      result = xlateLocalVariableDeclaration((LocalDeclaration) statement);
    } else if (statement instanceof ReturnStatement) {
      result = xlateReturnStatement((ReturnStatement) statement);
    } else if (statement instanceof org.eclipse.jdt.internal.compiler.ast.Expression) {
      Expression expr = xlateExpression((org.eclipse.jdt.internal.compiler.ast.Expression) statement);
      result = createStatementExpression(expr);
    } else if (statement instanceof IfStatement) {
      result = xlateIfStatement((IfStatement) statement);
    } else if (statement instanceof Block) {
      result = xlateBlock((Block) statement);
    } else if (statement instanceof WhileStatement) {
      result = xlateWhileStatement((WhileStatement) statement);
    } else if (statement instanceof ForStatement) {
      result = xlateForStatement((ForStatement) statement);
    } else if (statement instanceof ForeachStatement) {
      result = xlateForeachStatement((ForeachStatement) statement);
    } else if (statement instanceof DoStatement) {
      result = xlateDoStatement((DoStatement) statement);
    } else if (statement instanceof LabeledStatement) {
      result = xlateLabeledStatement((LabeledStatement) statement);
    } else if (statement instanceof BreakStatement) {
      result = xlateBreakStatement((BreakStatement) statement);
    } else if (statement instanceof ContinueStatement) {
      result = xlateContinueStatement((ContinueStatement) statement);
    } else if (statement instanceof SwitchStatement) {
      result = xlateSwitchStatement((SwitchStatement) statement);
    } else if (statement instanceof TryStatement) {
      result = xlateTryStatement((TryStatement) statement);
    } else if (statement instanceof ThrowStatement) {
      result = xlateThrowStatement((ThrowStatement) statement);
    } else if (statement instanceof AssertStatement) {
      result = xlateAssertStatement((AssertStatement) statement);
    } else if (statement instanceof SynchronizedStatement) {
      result = xlateSynchronizedStatement((SynchronizedStatement) statement);
    } else {
      result = warnUnimplementedStatement(statement);
    }

    return result;
  }
  
  private Expression xlateLambdaExpression(LambdaExpression lambdaExpr) {
    // An unresolved lambda becomes an unimplemented expression only when handleMissingTypes is
    // set. Otherwise it goes on to LambdaCreator.
    if (handleMissingTypes && lambdaExpr.resolvedType == null) {
      return createUnimplementedExpression(lambdaExpr);
    }
    
    LambdaCreator lambdaCreator = new LambdaCreator(lambdaExpr);
    return lambdaCreator.createConstructorInvocation();
  }
  
  private Statement xlateThrowStatement(ThrowStatement throwStmt) {
    EmitSourceRegion loc = xlateLocation(throwStmt);
    // A throw is modelled as a void-typed expression statement, not as a dedicated statement kind.
    type_t voidType = typeGen.get_void();
    Expression expr = xlateExpression(throwStmt.exception);
    return createStatementExpression(E_throw.create(loc, voidType, expr));
  }

  private Statement xlateSynchronizedStatement(
      SynchronizedStatement synchronizedStmt) {
    EmitSourceRegion loc = xlateLocation(synchronizedStmt);
    Expression lockExpr = xlateExpression(synchronizedStmt.expression);
    S_compound criticalSection = xlateBlock(synchronizedStmt.block);
    return S_synchronized.create(loc, lockExpr, criticalSection);
  }
  
  private Statement xlateAssertStatement(AssertStatement assertStmt) {
    EmitSourceRegion loc = xlateLocation(assertStmt);
    Expression expr = xlateExpression(assertStmt.assertExpression);
    // The condition is converted to boolean.
    expr = xlateImplicitCast(assertStmt.assertExpression, expr,
        TypeBinding.BOOLEAN);
    
    Expression messageExpr = null;
    if (assertStmt.exceptionArgument != null) {
      // Assert message expression is present
      messageExpr = xlateExpression(assertStmt.exceptionArgument);
      // Cast the message to Object unless it already is java.lang.Object (type id 1).
      if (!handleMissingTypes || assertStmt.exceptionArgument.resolvedType != null) {
        if (assertStmt.exceptionArgument.resolvedType.id != TypeIds.T_JavaLangObject) {
          messageExpr = implicitCastExpression(typeGen.make_VM_ref(
              getJavaLangObject()), messageExpr);
        }
      }
    }
    
    return S_assert.create(loc, expr, messageExpr);
  }
    
  /**
   * Returns null only when handleMissingTypes is set and the resource's binding, its type or its
   * kind cannot be handled. Otherwise those cases throw IllegalStateException. The result always
   * carries a final variable whose destructor-like function is the type's no-argument close
   * method.
   */
  private Declaration xlateTryStatementResource(org.eclipse.jdt.internal.compiler.ast.Statement stmt)
      throws IllegalStateException
  {
    EmitSourceRegion loc = xlateLocation(stmt);
    Declaration drarinexDecl;
    if (stmt instanceof SingleNameReference)
    {
      /*
       * An existing variable used as a resource. Declare a compiler-generated
       * temporary and initialize it with the variable's value.
       */
      SingleNameReference ref = (SingleNameReference) stmt;
      Expression expr = xlateSingleNameReference(ref);
      FrontierAPISwig.Initializer init = IN_expr.create(expr);
      
      // Fetch the required information about the variable being declared from the SingleNameReference
      if (handleMissingTypes && ref.binding == null) {
        return null;
      }
      // Only a variable binding has a type that can be given to the temporary, so any other
      // binding is treated as an internal error.
      if (!(ref.binding instanceof VariableBinding)) {
        throw new IllegalStateException("Unexpected binding of type " + ref.binding.getClass().getName()
            + " encountered during Try statement translation");
      }
      VariableBinding binding = (VariableBinding) ref.binding;
      if (handleMissingTypes && binding.type == null) {
        return null;
      }
      type_t type = xlateType(binding.type);
      // The cast assumes the resource type is a reference type. A primitive type binding would
      // fail here with a ClassCastException.
      MethodBinding closeMethod = getExactMethodIncludingInterfaces(
          (ReferenceBinding)binding.type, "close", Binding.NO_PARAMETERS);
      fe_function_t closeFunc;
      // A missing close method only becomes null when handleMissingTypes is set. Otherwise
      // getMethod receives the null binding.
      if (handleMissingTypes && closeMethod == null) {
        // Avoid linkage when possible.
        closeFunc = null;
      } else {
        closeFunc = getMethod(closeMethod);
      }
      
      local_variable_t var = local_variable_t.create(loc, TU_LANG.TU_LANG_JAVA_SOURCE,
          DeclFlags.DF_COMPILER_GENERATED, "<temporary>", type, currentMethod.getCurrentScope(), 0L, closeFunc);
      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);
      drarinexDecl = Declaration.create(var, init);
    }
    else if (stmt instanceof LocalDeclaration)
    {
      LocalDeclaration decl = (LocalDeclaration) stmt;
      if (handleMissingTypes && (decl.binding == null || decl.binding.type == null)) {
        return null;
      }
      MethodBinding closeMethod = getExactMethodIncludingInterfaces(
          (ReferenceBinding)decl.binding.type, "close", Binding.NO_PARAMETERS);
      local_variable_t var;
      if (handleMissingTypes && closeMethod == null) {
        // Avoid linkage when possible.
        var = xlateLocalVariable(decl, null);
      } else {
        var = xlateLocalVariable(decl, getMethod(closeMethod));
      }
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, decl);
      // The declaration is always generated, so we're also always modifying
      // the variable.
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, decl);
      processTypeRef(var.get_type(), decl.type);

      var.setDflags(var.getDeclFlags() | DeclFlags.DF_FINAL);
      FrontierAPISwig.Initializer init = xlateLocalVariableInitializer(decl);
      drarinexDecl = Declaration.create(var, init);
    }
    else
    {
      if (handleMissingTypes) {
        return null;
      } else {
        throw new IllegalStateException("Unexpected resource type " + stmt.getClass().getName());
      }
    }
    return drarinexDecl;
  }
  
  /**
   * Scope rule: with resources, the resource declarations and the try body share one scope, so the
   * body is built here as an S_compound rather than through xlateBlock. That scope is always
   * popped in the finally clause, even on an early return or an exception.
   */
  private Statement xlateTryStatement(TryStatement tryStmt) {
    EmitSourceRegion loc = xlateLocation(tryStmt);
    ArrayList<Declaration> resources = null;
    Statement tryBlock;
    // With resources, the try block is emitted here, in the same scope as the
    // resource declarations.
    if (!isEmptyArray(tryStmt.resources)) {
      // No compound statement is associated with this scope.
      currentMethod.createScope(false, false);
      try {
        resources = new ArrayList<Declaration>();
        for (org.eclipse.jdt.internal.compiler.ast.Statement stmt : tryStmt.resources) {
          Declaration drarinexDecl = xlateTryStatementResource(stmt);
          if (handleMissingTypes && drarinexDecl == null) {
            // With handleMissingTypes set, one unresolvable resource replaces the whole try
            // statement with an unimplemented statement. The scope created above is still popped
            // by the finally clause.
            return createUnimplementedStatement(tryStmt);
          }
          resources.add(drarinexDecl);
        }

        tryBlock = S_compound.create(loc,
          xlateStatementSequenceToList(tryStmt.tryBlock.statements),
          currentMethod.getCurrentScope());
      } finally {
        currentMethod.popScope();
      }
    } else {
      tryBlock = xlateBlock(tryStmt.tryBlock);
    }
    ArrayList<Handler> handlers = new ArrayList<Handler>();
    if (!isEmptyArray(tryStmt.catchArguments)) {
      // Handle exception handlers, if present.
      for (int i = 0; i < tryStmt.catchArguments.length; i++) {
        Argument arg = tryStmt.catchArguments[i];
        vector_type_t multiCatchTypes = null;
        // Only a multi-catch parameter gets the list of alternative types. For a single-type catch
        // the list stays null.
        if (arg.type instanceof UnionTypeReference) {
          multiCatchTypes = vector_type_t.create();
          UnionTypeReference unionType = (UnionTypeReference)arg.type;
          for (TypeReference typeRef : unionType.typeReferences) {
            multiCatchTypes.push_back(xlateType(typeRef.resolvedType));
          }
        }
        Block block = tryStmt.catchBlocks[i];
        // Each catch clause gets its own scope, holding the catch parameter. The handler body is
        // recorded as that scope's statement after translation.
        currentMethod.createScope(false, true);
        try {
          local_variable_t catchVar = xlateLocalVariable(arg);
          // The declaration is always generated, so we're also always modifying
          // the variable.
          addLocalXref(catchVar, XrefVerb.DECLARE, currentMethod.drarinexFunc, arg);
          addLocalXref(catchVar, XrefVerb.MODIFY, currentMethod.drarinexFunc, arg);
          processTypeRef(catchVar.get_type(), arg.type);
          if (multiCatchTypes != null) {
            // A multi-catch parameter is implicitly final.
            catchVar.setDflags(catchVar.getDeclFlags() | DeclFlags.DF_FINAL);
          }
          
          S_compound body = xlateBlock(block);
          // Record the handler body as the statement of the catch scope.
          currentMethod.getCurrentScope().setStmt(body);
          handlers.add(Handler.create(catchVar, multiCatchTypes, null, null, null, body));
        } finally {
          currentMethod.popScope();
        }
      }
    }
    S_compound finallyBlock = null;
    if (tryStmt.finallyBlock != null) {
      finallyBlock = xlateBlock(tryStmt.finallyBlock);
    }
    return S_try.create(loc, tryBlock, handlers, finallyBlock, resources);
  }

  private Statement xlateContinueStatement(ContinueStatement continueStmt) {
    EmitSourceRegion loc = xlateLocation(continueStmt);
    Statement result;
    
    if (continueStmt.label == null) {
      result = S_continue.create(loc);
    } else {
      String labelName = String.valueOf(continueStmt.label);
      S_label label = currentMethod.getLabel(labelName);
      result = S_labeledContinue.create(loc, label);
    }
    
    return result;
  }

  private Statement xlateLabeledStatement(LabeledStatement labeledStatement) {
    EmitSourceRegion loc = xlateLocation(labeledStatement);
    String labelName = String.valueOf(labeledStatement.label);
    Statement body = null;
    // The label is created with a null body and filled in after the body is translated. This is
    // because the body's break and continue statements look the label up by name through
    // currentMethod.
    S_label label = S_label.createc(loc, body, labelName, LabelScope.LS_SCOPED);
    // The statement translation depends on this label being set.
    currentMethod.pushLabel(labelName, label);
    try {
      body = xlateStatement(labeledStatement.statement);
      label.setStmt(body);
    } finally {
      // Always popped, so a failure in the body leaves no stale label visible to later statements.
      currentMethod.popLabel(labelName);
    }
    
    return label;
  }

  private Statement xlateBreakStatement(BreakStatement breakStmt) {
    EmitSourceRegion loc = xlateLocation(breakStmt);
    Statement result;
    
    if (breakStmt.label == null) {
      result = S_break.create(loc);
    } else {
      String labelName = String.valueOf(breakStmt.label);
      S_label label = currentMethod.getLabel(labelName);
      result = S_labeledBreak.create(loc, label);
    }
    
    return result;
  }
  
  private Statement xlateDoStatement(DoStatement doStmt) {
    // The loop's reported location is taken from the condition rather than the do statement
    // itself.
    EmitSourceRegion loc = xlateLocation(doStmt.condition);
    Expression cond = xlateExpression(doStmt.condition);
    Statement body = xlateStatement(doStmt.action);
    return S_doWhile.create(loc, body, cond);
  }

  /**
   * Validation rule: when handleMissingTypes is set, every binding and method that the translation
   * below dereferences is checked first. Any gap turns the whole loop into an unimplemented
   * statement before a scope is opened, so no scope needs popping. Without the flag these checks
   * are skipped, and unresolved types fail later with exceptions.
   */
  private Statement xlateForeachStatement(ForeachStatement foreachStmt) {
    // Start by examining the foreach statement for symbol resolution.
    TypeBinding variableType = foreachStmt.elementVariable.type.resolvedType;
    TypeBinding collectionType = foreachStmt.collection.resolvedType;

    if (handleMissingTypes) {
      if (variableType == null || !variableType.isValidBinding()) {
        return createUnimplementedStatement(foreachStmt);
      }
      if (collectionType == null || !collectionType.isValidBinding()) {
        return createUnimplementedStatement(foreachStmt);
      }
      // For a parameterized collection, the Iterable supertype must have type arguments. Otherwise
      // the element type below would fall back to Object.
      if (collectionType instanceof ParameterizedTypeBinding) {
        ReferenceBinding iterable = (ReferenceBinding)collectionType;
        // 38 is the type id of java.lang.Iterable.
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
            iterable.findSuperTypeOriginatingFrom(TypeIds.T_JavaLangIterable,
            false);
        if (genericIterable == null || genericIterable.arguments == null) {
          return createUnimplementedStatement(foreachStmt);
        }
      }
      if (collectionType instanceof ReferenceBinding) {
        ReferenceBinding iterableType = (ReferenceBinding)collectionType;
        if (iterableType.isTypeVariable()) {
          // A type variable can be used as the container type; use the erasure
          // instead.
          iterableType = (ReferenceBinding)iterableType.erasure();
        }
        // Check the container to ensure it's usable.
        MethodBinding iteratorMethod = getExactMethodIncludingInterfaces(
            iterableType, "iterator", Binding.NO_PARAMETERS);
        // Redundant with the enclosing check, but it keeps the dereference of iteratorMethod's
        // return type guarded.
        if (handleMissingTypes && iteratorMethod == null) {
          return createUnimplementedStatement(foreachStmt);
        }
        ReferenceBinding iteratorType = (ReferenceBinding)
            iteratorMethod.returnType;
        MethodBinding hasNextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "hasNext", Binding.NO_PARAMETERS);
        if (handleMissingTypes && hasNextMethod == null) {
          return createUnimplementedStatement(foreachStmt);
        }
        MethodBinding nextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "next", Binding.NO_PARAMETERS);
        if (handleMissingTypes && nextMethod == null) {
             return createUnimplementedStatement(foreachStmt);
        }
      }
    }
    
    EmitSourceRegion loc = xlateLocation(foreachStmt);
    // Create a new scope for the foreach's container and variable.
    currentMethod.createScope(false, false);
    try {
      Expression container = xlateExpression(foreachStmt.collection);
      local_variable_t var = xlateLocalVariable(foreachStmt.elementVariable);
      // The declaration is always generated, so we're also always modifying the
      // variable.
      addLocalXref(var, XrefVerb.DECLARE, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      addLocalXref(var, XrefVerb.MODIFY, currentMethod.drarinexFunc, foreachStmt.elementVariable);
      processTypeRef(var.get_type(), foreachStmt.elementVariable.type);
      Statement body = xlateStatement(foreachStmt.action);
      
      TypeBinding collectionElementType;
      // Element type rule: arrays use their element type, and raw types use Object. A
      // parameterized Iterable uses its first type argument, for example Iterable<Integer> gives
      // Integer. The element type is used only to choose the boxing method.
      if (collectionType.isArrayType()) {
        collectionElementType = ((ArrayBinding)collectionType).elementsType();
      } else if (collectionType.isRawType()) {
        // Unchecked conversion to an iterable raw type, use Object.
        collectionElementType = cu.scope.getJavaLangObject();
      } else {
        ReferenceBinding iterable = (ReferenceBinding)collectionType;
        // 38 is the type id of java.lang.Iterable.
        ParameterizedTypeBinding genericIterable = (ParameterizedTypeBinding)
            iterable.findSuperTypeOriginatingFrom(TypeIds.T_JavaLangIterable,
            false);
        if (genericIterable != null && genericIterable.arguments != null) {
          collectionElementType = genericIterable.arguments[0];
        } else {
          // Fall back to Object.
          collectionElementType = cu.scope.getJavaLangObject();
        }
      }

      JvmBoxData boxData = null;
      // Determine if a box/unbox operation is required, and if so, what kind.
      if (isUnboxing(foreachStmt.elementVariableImplicitWidening) &&
          (!handleMissingTypes || variableType != null)) {
        // Unboxing uses the boxing method of the collection's element type.
        boxData = JvmBoxData.create(BoxKind.BK_UNBOX, null,
            getBoxingMethod(collectionElementType));
      } else if (isBoxing(foreachStmt.elementVariableImplicitWidening) &&
          (!handleMissingTypes || variableType != null)) {
        boxData = JvmBoxData.create(BoxKind.BK_BOX,
            getBoxingMethod(collectionElementType), null);
      }
      ForeachData foreachKind;
      // The iterator, hasNext and next methods are looked up again here rather than reused from
      // the validation pass, because that pass runs only when handleMissingTypes is set.
      if (collectionType.isArrayType()) {
        // Handle arrays.
        foreachKind = FD_array.create(boxData);
      } else {
        // Get the iterator method of the container, along with other methods.
        ReferenceBinding iterableType = (ReferenceBinding)collectionType;
        if (iterableType.isTypeVariable()) {
          // A type variable can be used as the container type; use the erasure
          // instead.
          iterableType = (ReferenceBinding)iterableType.erasure();
        }
        MethodBinding iteratorMethod = getExactMethodIncludingInterfaces(
            iterableType, "iterator", Binding.NO_PARAMETERS);
        ReferenceBinding iteratorType = (ReferenceBinding)
            iteratorMethod.returnType;
        MethodBinding hasNextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "hasNext", Binding.NO_PARAMETERS);
        MethodBinding nextMethod = getExactMethodIncludingInterfaces(iteratorType,
            "next", Binding.NO_PARAMETERS);
        foreachKind = FD_iterable.create(boxData, getMethod(iteratorMethod),
            getMethod(hasNextMethod), getMethod(nextMethod));
      }
      return S_enhancedFor.create(loc, var, container, foreachKind, body,
          currentMethod.getCurrentScope());
    } finally {
      currentMethod.popScope();
    }
   }

   private Statement xlateWhileStatement(WhileStatement whileStmt) {
    EmitSourceRegion loc = xlateLocation(whileStmt);
    
    // Unlike the do loop, the while condition goes through xlateCondition and produces a Condition
    // rather than a plain Expression.
    Condition cond = xlateCondition(whileStmt.condition);
    
    Statement body = xlateStatement(whileStmt.action);

    return S_while.create(loc, cond, body);
  }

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
                local_or_param_t enclosingClassRefParam = currentMethod.getVariable(ENCLOSING_CLASS_REF_PARAMETER_NAME);
                if (handleMissingTypes && (enclosingClassRefParam == null || enclosingClassRefParam.getType() == null)) {
                    return;
                }
                enclosingClassRef = E_variable.create(loc, enclosingClassRefParam.getType(), enclosingClassRefParam);
            } else if (constructorCall.isImplicitSuper() && constructorCallClass.needsEnclosingInstance()) {
                ClassInfo enclosingClass = currentClass.getEnclosingClassOf(constructorCallClass);
                enclosingClassRef = createSingleNameFieldReference(EmitSourceRegion.getUnknownRegion(), INNER_CLASS_SYNTHETIC_THIS_FIELD_NAME,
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
        String mangledName = currentClass.getName() + CLINIT_METHOD_NAME_SUFFIX;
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
        // The current method is swapped for the static initializer and put back in the finally, so
        // nested translation resolves variables and scopes against the static initializer.
        MethodInfo saveMethod = currentMethod;
        currentMethod = new MethodInfo(func, TypeBinding.NO_PARAMETERS, TypeBinding.VOID, CLINIT_METHOD_SELECTOR_NAME, null);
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
                if (staticFieldDeclaration.getKind() == FieldDeclaration.FIELD) {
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
                    func.setDflags(func.getDeclFlags() | DeclFlags.DF_COMPILER_GENERATED);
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
        // The transient and volatile bits are cleared: on a method they are varargs and bridge.
        declarationFlags &= ~(DeclFlags.DF_TRANSIENT | DeclFlags.DF_JAVA_CS_VOLATILE);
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
    private FrontierAPISwig.Annotation xlateAnnotationBinding(AnnotationBinding annotationBinding) {
        ReferenceBinding annotationTypeBinding = annotationBinding.getAnnotationType();
        fe_class_type_t annotationType = this.getClass(annotationTypeBinding);
        FrontierAPISwig.Annotation annotation = FrontierAPISwig.Annotation.create(annotationType);
        List<MethodBinding> methodBindings = new ArrayList<>();
        // Source types with a live scope expose their declaration; otherwise use the binding's methods
        boolean canAccessDeclarationFromBinding = annotationTypeBinding instanceof SourceTypeBinding
                && ((SourceTypeBinding)annotationTypeBinding).scope != null;
        if (canAccessDeclarationFromBinding) {
            TypeDeclaration typeDeclaration = ((SourceTypeBinding)annotationTypeBinding).scope.referenceContext;
            if (!this.isEmptyArray(typeDeclaration.methods)) {
                // Only MethodDeclaration entries become annotation elements; any other method
                // declarations are filtered out.
                methodBindings.addAll(Arrays.stream(typeDeclaration.methods).filter(methodDeclaration -> {
                    return methodDeclaration instanceof MethodDeclaration;
                }).map(methodDeclaration -> methodDeclaration.binding).collect(Collectors.toList()));
            }
        } else {
            methodBindings.addAll(Arrays.asList(annotationTypeBinding.methods()));
        }

        // An annotation type with no elements gets no contents set at all.
        if (!methodBindings.isEmpty()) {
            AnnotationPairArenaVec annotationPairArenaVec = AnnotationPairArenaVec.create();
            ElementValuePair[] elementValuePairs = annotationBinding.getElementValuePairs();
            Map<String, Object> elementValueMap = new HashMap<>();
            if (!this.isEmptyArray(elementValuePairs)) {
                elementValueMap.putAll(Arrays.stream(elementValuePairs).filter(pair -> {
                    // With missing-type handling on, pairs with a null name or value are dropped,
                    // so those elements fall back to their defaults.
                    return !this.handleMissingTypes || pair != null && pair.getName() != null && pair.getValue() != null;
                }).collect(Collectors.toMap(pair -> String.valueOf(pair.getName()), pair -> pair.getValue())));
            }

            for (MethodBinding methodBinding : methodBindings) {
                String name = String.valueOf(methodBinding.selector);
                // An element with no explicit value takes the method's declared default.
                Object value = elementValueMap.containsKey(name) ? elementValueMap.get(name) : methodBinding.getDefaultValue();
                FrontierAPISwig.Initializer initializer;
                // No explicit value and no default is an error in strict mode. With missing-type
                // handling on it becomes an empty aggregate instead.
                if (value == null) {
                    String annotationName = annotationType.get_name();
                    if (!this.handleMissingTypes) {
                        throw new IllegalStateException("Value missing for annotation " + annotationName + " with key named " + name);
                    }
                    ArrayList<FrontierAPISwig.Initializer> initializers = new ArrayList<>();
                    initializer = IN_aggregate.create(initializers, null);
                } else {
                    initializer = this.xlateAnnotationValue(value, methodBinding.returnType.isArrayType());
                }

                // The pair is explicit only when the element was written at the use site;
                // defaulted elements are marked implicit.
                int isImplicit = elementValueMap.containsKey(name) ? PossiblyImplicit.PI_EXPLICIT : PossiblyImplicit.PI_IMPLICIT;
                AnnotationPair annotationPair = AnnotationPair.createc(name, initializer, isImplicit);
                annotationPairArenaVec.push_back(annotationPair);
            }

            annotation.setContents(annotationPairArenaVec);
        }

        return annotation;
    }

    /**
     * FT_EXN_SPEC is always set; FT_METHOD marks instance methods, which take an implicit "this".
     */
    private byte xlateFunctionTypeFlags(boolean isStaticMethod, boolean isVarArgsMethod) {
        byte flags = (byte)function_type_t.function_type_flags_t.FT_NONE;
        flags |= function_type_t.function_type_flags_t.FT_EXN_SPEC;
        if (!isStaticMethod) {
            flags |= function_type_t.function_type_flags_t.FT_METHOD;
        }
        if (isVarArgsMethod) {
            flags |= function_type_t.function_type_flags_t.FT_VARARG_ARRAY;
        }
        return flags;
    }

    /**
     * Builds the synthetic "<instance_field_initializations>" method. Its only parameter is
     * "this", and it runs field initializers and instance initializer blocks in declaration order.
     */
    private void xlateInstanceFieldsInitMethodDefinition(fe_function_t func) {
        MethodInfo saveMethod = this.currentMethod;
        this.currentMethod = new MethodInfo(func, TypeBinding.NO_PARAMETERS, TypeBinding.VOID, INSTANCE_FIELD_INIT_METHOD_SELECTOR_NAME, null);
        this.methodInfos.put(func.getName(), this.currentMethod);
        this.currentMethod.addParameter(func.getDeclLoc(), "this", DeclFlags.DF_NONE, this.currentClass.getDrarinexType(), null);
        this.currentMethod.createScope(false, false);

        try {
            ArrayList<Statement> statements = this.currentClass.fieldDeclsWithInit.stream().filter(field -> {
                // With missing-type handling on, fields whose binding did not resolve are skipped;
                // initializer blocks are always kept.
                return !this.handleMissingTypes || field instanceof Initializer || field.binding != null;
            }).map(field -> {
                if (field instanceof Initializer) {
                    return this.xlateBlock(((Initializer)field).block);
                } else {
                    E_variable thisVar = E_variable.create(EmitSourceRegion.getUnknownRegion(), this.currentMethod.getThisParam().getType(), this.currentMethod.getThisParam());
                    E_deref thisDeref = E_deref.create(EmitSourceRegion.getUnknownRegion(), this.currentClass.drarinexClass, thisVar);
                    thisDeref.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
                    field_t drarinexField = this.getField(field.binding);
                    E_fieldAcc lhs = E_fieldAcc.create(EmitSourceRegion.getUnknownRegion(), drarinexField.get_type(), thisDeref, drarinexField);
                    Expression rhs;
                    // If one field's initializer fails, the error is recorded and an error
                    // expression stands in for it, so the remaining fields are still emitted.
                    try {
                        rhs = this.xlateExpression(field.initialization);
                    } catch (Exception fieldInitError) {
                        String fieldName = drarinexField.get_owner_class().get_name() + "." + drarinexField.get_name();
                        this.errorState.handleRecoverableError(fieldInitError, "Initialization of field '" + fieldName + "'");
                        rhs = this.createErrorExpression(EmitSourceRegion.getUnknownRegion());
                        return this.createStatementExpression(rhs);
                    }

                    // The initializer is cast implicitly to the field's declared type before
                    // assignment.
                    E_assign assign = E_assign.create(this.xlateLocation(field), lhs.get_type_t(), lhs, BinaryOp.BIN_ASSIGN, this.xlateImplicitCast(field.initialization, rhs, field.binding.type));
                    return this.createStatementExpression(assign);
                }
            }).collect(Collectors.toCollection(ArrayList::new));
            S_compound bodyStmt = S_compound.create(EmitSourceRegion.getBuiltinRegion(), statements, this.currentMethod.getCurrentScope());
            bodyStmt.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            func.setBody(bodyStmt);
        } catch (Exception e) {
            this.errorState.handleRecoverableError(e, "Initializer of class '" + this.currentClass.getName() + "'");
        } finally {
            // The scope is popped and the outer method restored on every path.
            this.currentMethod.popScope();
            this.currentMethod = saveMethod;
        }

    }

    private boolean classNeedsEnclosingInstance(ReferenceBinding binding) {
        return getClassInfo(binding).needsEnclosingInstance();
    }

    public static boolean problemIsRealError(IProblem p, boolean handle_missing_types) {
        if (handle_missing_types) {
            switch(p.getID()) {
                // With missing-type handling on, only these three IDs and problems in the two
                // masked categories count as real errors; everything else is tolerated.
                case IProblem.NotVisibleConstructor:
                case IProblem.NotVisibleMethod:
                case IProblem.NotVisibleType:
                    return true;
                default:
                    // The mask keeps only the high category bits of the problem ID, so IDs in the
                    // same category compare equal here.
                    int errorCategory = p.getID() & ~IProblem.IgnoreCategoriesMask;
                    return errorCategory == IProblem.Syntax || errorCategory == (IProblem.Syntax | IProblem.Internal);
            }
        } else {
            // Without missing-type handling, every JDT error counts except these five IDs, which
            // are never treated as errors.
            switch(p.getID()) {
                case IProblem.UninitializedLocalVariable:
                case IProblem.DeadCode:
                case IProblem.CodeCannotBeReached:
                case IProblem.UnhandledException:
                case IProblem.IsClassPathCorrect:
                    return false;
                default:
                    return p.isError();
            }
        }
    }

    /**
     * Returns true only when a problem that counts as a real error starts inside the body range;
     * problems in the signature or elsewhere in the compilation unit are ignored.
     */
    private boolean methodBodyHasErrors(AbstractMethodDeclaration methodDeclaration) {
        if (!methodDeclaration.hasErrors()) {
            return false;
        } else {
            CategorizedProblem[] errors = methodDeclaration.compilationResult.getErrors();
            if (!this.isEmptyArray(errors)) {
                for (IProblem p : errors) {
                    // Both ends of the range are inclusive, so a problem starting exactly at
                    // bodyStart or bodyEnd is counted.
                    if (p.getSourceStart() >= methodDeclaration.bodyStart && p.getSourceStart() <= methodDeclaration.bodyEnd && problemIsRealError(p, this.handleMissingTypes)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private void xlateAbstractMethodDeclaration(AbstractMethodDeclaration methodDeclaration) {
        if (!this.handleMissingTypes || methodDeclaration.binding != null) {
            EmitSourceRegion methodLoc = this.xlateLocation(methodDeclaration);
            fe_function_t func = this.xlateMethodBinding(methodLoc, methodDeclaration.binding);
            this.tu.addFunction(func);
            // Enum and anonymous-class constructors are synthesized, so they get no DECLARE
            // cross-reference.
            if (!this.isEnumConstructor(methodDeclaration.binding) && !this.isAnonymousClassConstructor(methodDeclaration.binding)) {
                this.addXref(func, XrefVerb.DECLARE, methodDeclaration);
            }

            if (methodDeclaration instanceof MethodDeclaration) {
                MethodDeclaration m = (MethodDeclaration)methodDeclaration;
                this.processTypeRef(m.returnType);
            }

            if (methodDeclaration instanceof AnnotationMethodDeclaration) {
                AnnotationMethodDeclaration annMethod = (AnnotationMethodDeclaration)methodDeclaration;

                try {
                    this.xlateExpression(annMethod.defaultValue);
                } catch (Exception e) {
                    String methodName = func.get_pretty_name();
                    this.errorState.handleRecoverableError(e, "Default value expression for '" + methodName + "'");
                }
            }

            // Annotations are translated only when the binding reports some, and only those
            // written on this declaration are walked.
            if (methodDeclaration.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                vector_annotation_t annotations = vector_annotation_t.create();
                if (!this.isEmptyArray(methodDeclaration.annotations)) {
                    for (Annotation ann : methodDeclaration.annotations) {
                        try {
                            this.processAnnotation(ann);
                            // With missing-type handling on, an annotation that did not resolve to
                            // a compiler annotation is skipped without error.
                            if (!this.handleMissingTypes || ann.getCompilerAnnotation() != null) {
                                FrontierAPISwig.Annotation annotation = this.xlateAnnotationBinding(ann.getCompilerAnnotation());
                                annotations.push_back(annotation);
                            }
                        } catch (Exception e) {
                            String methodName = func.get_pretty_name();
                            String annotationTypeName = String.valueOf(CharOperation.concatWith(ann.type.getTypeName(), '.'));
                            this.errorState.handleRecoverableError(e, "Annotation '" + annotationTypeName + "' for method '" + methodName + "'");
                        }
                    }
                }

                // DF_ANNOTATED is set only when at least one annotation was translated.
                if (!annotations.empty()) {
                    func.setDflags(func.getDflags() | DeclFlags.DF_ANNOTATED);
                    this.currentClass.drarinexClass.addMethodAnnotations(func, annotations);
                }
            }

            if (!this.isEmptyArray(methodDeclaration.arguments)) {
                for(int i = 0; i < methodDeclaration.arguments.length; ++i) {
                    Argument param = methodDeclaration.arguments[i];
                    this.processTypeRef(param.type);
                }
            }

            this.processTypeRefs(methodDeclaration.thrownExceptions);
            if (!methodDeclaration.isAbstract()) {
                // With missing-type handling on, a method whose mangled name already has a
                // MethodInfo is not translated again.
                if (!this.handleMissingTypes || this.methodInfos.get(this.getMangledMethodName(methodDeclaration.binding)) == null) {
                    MethodInfo saveMethod = this.currentMethod;
                    this.currentMethod = this.getMethodInfo(methodDeclaration.binding);
                    this.currentMethod.hasErrors = methodDeclaration.hasErrors();
                    this.currentMethod.createScope(false, false);

                    try {
                        if (!methodDeclaration.isStatic()) {
                            this.currentMethod.addParameter(methodLoc, "this", DeclFlags.DF_NONE, this.currentClass.getDrarinexType(), null);
                        }

                        // Enum constructors receive hidden name and ordinal parameters right after
                        // "this", ahead of the declared arguments.
                        if (this.isEnumConstructor(methodDeclaration.binding)) {
                            this.currentMethod.addParameter(methodLoc, "$name", DeclFlags.DF_NONE, this.typeGen.make_VM_ref(this.getJavaLangString()), null);
                            this.currentMethod.addParameter(methodLoc, "$ordinal", DeclFlags.DF_NONE, this.typeGen.get_java_int(), null);
                        } else if (this.anonymousConstructorRequiresEnclosingClassRefParameter(methodDeclaration.binding)) {
                            // This hidden parameter has an empty name and carries the enclosing
                            // instance of the superclass.
                            this.currentMethod.addParameter(methodLoc, ENCLOSING_CLASS_REF_PARAMETER_NAME, DeclFlags.DF_NONE, this.xlateType(this.getSuperClassEnclosingType(methodDeclaration.binding)), null);
                        }

                        if (!this.isEmptyArray(methodDeclaration.arguments)) {
                            for(int i = 0; i < methodDeclaration.arguments.length; ++i) {
                                Argument param = methodDeclaration.arguments[i];
                                type_t type;
                                // With missing-type handling on, or with no source type, the
                                // parameter type comes from the method binding's parameter list.
                                // That list is assumed to line up index for index with the
                                // declared arguments.
                                if (!this.handleMissingTypes && param.type != null) {
                                    type = this.xlateType(param.type.resolvedType);
                                } else {
                                    type = this.xlateType(methodDeclaration.binding.parameters[i]);
                                }

                                int declarationFlags = this.modifiersToDeclarationFlags(param.modifiers);
                                LocalVariableBinding binding = param.binding;
                                vector_annotation_t annotations = null;
                                // Parameters with annotations are flagged DF_ANNOTATED and get
                                // their annotation list; all others are passed a null list.
                                if (binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
                                    declarationFlags |= DeclFlags.DF_ANNOTATED;
                                    this.processAnnotations(param.annotations);
                                    annotations = this.xlateAnnotationBindings(binding.getAnnotations());
                                }

                                String name = String.valueOf(param.name);
                                EmitSourceRegion loc = this.xlateLocation(param);
                                parameter_t covParam = this.currentMethod.addParameter(loc, name, declarationFlags, type, annotations);
                                if (!methodDeclaration.isNative()) {
                                    this.addLocalXref(covParam, XrefVerb.DECLARE, this.currentMethod.drarinexFunc, param);
                                }
                            }
                        }

                        ArrayList<Statement> bodyStatements = new ArrayList<>();
                        // A body with real errors still gets an empty compound bound to the
                        // current scope before the exception, so the function is never left
                        // without a body.
                        if (this.methodBodyHasErrors(methodDeclaration)) {
                            EmitSourceRegion loc = this.xlateLocation(methodDeclaration.bodyStart, methodDeclaration.bodyEnd);
                            S_compound compound = S_compound.create(loc, bodyStatements, this.currentMethod.getCurrentScope());
                            this.currentMethod.drarinexFunc.setBody(compound);
                            // The exception is caught below as a recoverable error; popScope in
                            // the finally block still runs.
                            throw new NativeCompilationFailureException("Native compilation failure");
                        }

                        // The field-init call is only worth emitting when the declaring class has
                        // at least one instance field.
                        boolean hasNonStaticFields = Arrays.stream(methodDeclaration.binding.declaringClass.fields()).anyMatch((field) -> {
                            return !field.isStatic();
                        });
                        if (methodDeclaration.isConstructor()) {
                            ConstructorDeclaration ctorDecl = (ConstructorDeclaration)methodDeclaration;
                            ExplicitConstructorCall ctorCall = ctorDecl.constructorCall;
                            // The field-init call is added only for constructors that call super,
                            // never for ones that delegate through this(...), so the initializers
                            // run once per object. It is placed before the constructor's own
                            // statements.
                            if (hasNonStaticFields && ctorCall != null && ctorCall.isSuperAccess()) {
                                this.createInstanceFieldInitMethodCall(bodyStatements);
                            }

                            this.initializeCtorInits(ctorDecl);
                        }

                        S_compound compound;
                        // Native methods get a null body, unlike error bodies, which get an empty
                        // compound.
                        if (methodDeclaration.isNative()) {
                            compound = null;
                        } else {
                            this.appendStatementsToList(methodDeclaration.statements, bodyStatements);
                            // Default constructors have no body text, so the class declaration
                            // location is used instead.
                            EmitSourceRegion loc = methodDeclaration.isDefaultConstructor() ? this.currentClass.drarinexClass.getDeclLoc() : this.xlateLocation(methodDeclaration.bodyStart, methodDeclaration.declarationSourceEnd);
                            compound = S_compound.create(loc, bodyStatements, this.currentMethod.getCurrentScope());
                        }

                        this.currentMethod.drarinexFunc.setBody(compound);
                    } catch (Exception e) {
                        String methodName = this.currentMethod.drarinexFunc.get_pretty_name();
                        this.errorState.handleRecoverableError(e, "Body of method '" + methodName + "'");
                    } finally {
                        this.currentMethod.popScope();
                    }

                    // This is restored outside the finally, after the scope is popped; exceptions
                    // from the body are already caught above.
                    this.currentMethod = saveMethod;
                }
            }
        }
    }

    private void createInstanceFieldInitMethodCall(ArrayList<Statement> bodyStatements) {
        // The lookup name must match the mangled name of the synthetic method: class name, method
        // name, empty parameter list, void return.
        fe_function_t synthesizedFunction = this.getMethod(this.currentClass.getName() + INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX);
        if (synthesizedFunction == null) {
            throw new IllegalStateException("Cannot find instance field init method for class " + this.currentClass.getName());
        } else {
            ArrayList<Expression> args = new ArrayList<>();
            args.add(E_variable.create(EmitSourceRegion.getUnknownRegion(), this.currentMethod.getThisParam().getType(), this.currentMethod.getThisParam()));
            // The call passes the constructor's own "this" as the only argument and is marked as
            // an implicit method call.
            E_funCall funCall = E_funCall.create(this.currentMethod.drarinexFunc.getDeclLoc(), this.typeGen.get_void(), E_variable.create(EmitSourceRegion.getUnknownRegion(), synthesizedFunction.get_type(), synthesizedFunction), args);
            funCall.setIsImplicit(PossiblyImplicit.PI_IMPLICIT);
            funCall.setIsMethodCall(true);
            bodyStatements.add(this.createStatementExpression(funCall));
        }
    }
	private void xlateTypeDeclaration(TypeDeclaration type)
	{
		// With handleMissingTypes off, a type without a binding is not guarded here and fails at
		// the first binding use below.
		if(handleMissingTypes && type.binding == null)
			return; //no way to create a class declaration

		// A compilation unit without a package declaration can declare a class that was already
		// built from a unit with one; the first version is kept and this one is skipped.
		if(handleMissingTypes && (cu.currentPackage == null)) {
			//skip classes already created from a compilation unit with a package declaration
			String name = getQualifiedTypeName(type.binding);
			ClassInfo seenClass = classInfos.get(name);
			if(seenClass != null && seenClass.createdWithPackageDcl)
				return;
		}

		//save current class to restore state after this
		ClassInfo saveCls = currentClass;

		EmitSourceRegion loc = xlateLocation(type);

		// The class entity must exist before getClassInfo so that currentClass refers to the class
		// being translated.
		xlateClassBinding(loc, type.binding);
		currentClass = getClassInfo(type.binding);

		// Anonymous types get no DECLARE cross reference and their type parameters are not
		// traversed.
		if(!type.binding.isAnonymousType()) {
			addXref(currentClass.drarinexClass, XrefVerb.DECLARE, type);

			//traverse generic type parameters
			if (type.typeParameters != null) {
				for (TypeParameter paramType : type.typeParameters) {
					processTypeRef(paramType.type);
				}
			}
		}

		if(type.superclass != null)
			processTypeRef(type.superclass, false);

		if(type.superInterfaces != null) {
			for(TypeReference interfaceType : type.superInterfaces) {
				processTypeRef(interfaceType, false);
			}
		}

		// The annotation vector is set only when the binding reports annotations, so a type
		// without annotations keeps no annotation list at all.
		if(type.binding.getAnnotations() != Binding.NO_ANNOTATIONS) {
			vector_annotation_t annotations = vector_annotation_t.create();
			if(!isEmptyArray(type.annotations)) {
				for(Annotation ann : type.annotations) {
					try {
						processAnnotation(ann);
						// When handling missing types, an annotation whose compiler annotation did
						// not resolve is still processed but is not added to the vector.
						if(!handleMissingTypes || (ann.getCompilerAnnotation() != null)) {
							FrontierAPISwig.Annotation annotation = xlateAnnotationBinding(ann.getCompilerAnnotation());
							annotations.push_back(annotation);
						}
					} catch (Exception e) {
						String annotationTypeName = String.valueOf(CharOperation.concatWith(ann.type.getTypeName(), '.'));
						errorState.handleRecoverableError(e, "Annotation '" + annotationTypeName + "' for type '" + currentClass.getName() + "'");
					}
				}
			}
			currentClass.drarinexClass.setClassAnnotations(annotations);
		}

		//explicitly get the class entity for all inner types
		if(!isEmptyArray(type.memberTypes)) {
			Arrays.stream(type.memberTypes)
					.map(memberType -> memberType.binding)
					.forEach(this::getClass);
		}

		if(!isEmptyArray(type.fields)) {
			xlateFieldDeclarations(type.fields);

			//Add internal private method for initializing instance fields
			boolean hasInstanceFields = Arrays.stream(type.fields)
					.anyMatch(fieldDeclaration -> !fieldDeclaration.isStatic() && !(fieldDeclaration instanceof Initializer));
			if(hasInstanceFields) {
				xlateInstanceFieldsInitMethodDeclaration();
			}

			//Add internal <clinit>() method for initializer blocks
			boolean hasInitializer = Arrays.stream(type.fields)
					.anyMatch(fieldDeclaration -> fieldDeclaration instanceof Initializer);
			if (hasInitializer) {
				xlateClinitMethodDeclaration();
			}
		}

		if(!isEmptyArray(type.methods)) {
			for(AbstractMethodDeclaration methodDeclaration : type.methods){
				xlateMethodDeclaration(methodDeclaration);
			}
		}

		//add methods valueOf and values for enums
		if (type.binding.isEnum()) {
			Arrays.stream(type.binding.methods())
					.filter(methodBinding -> {
						String methodName = String.valueOf(methodBinding.selector);
						return methodName.equals("values") || methodName.equals("valueOf");
					})
					.forEach(methodBinding -> {
						fe_function_t func = xlateMethodBinding(loc, methodBinding);
						tu.addFunction(func);
					});
		}

		if(!isEmptyArray(type.memberTypes)) {
			for(TypeDeclaration memberType : type.memberTypes) {
				xlateTypeDeclaration(memberType);
			}
		}

		//resolves the inheritance chain declared
		resolveInheritanceChain(type);

		//mark the class as defined in the translation unit
		tu.makeClassDefinition(currentClass.drarinexClass);

		//restore current class scope
		currentClass = saveCls;
	}

	private int modifiersToDeclarationFlags(int modifiers)
	{
		// Each modifier bit maps independently, so several flags can combine; for example, public
		// static final gives DF_FINAL | DF_STATIC, with access handled separately.
		int declarationFlags = DeclFlags.DF_NONE;
		if ((modifiers & ClassFileConstants.AccFinal) != 0) declarationFlags |= DeclFlags.DF_FINAL;
		if ((modifiers & ClassFileConstants.AccStatic) != 0) declarationFlags |= DeclFlags.DF_STATIC;
		// Every abstract modifier maps to DF_PURE_ABSTRACT.
		if ((modifiers & ClassFileConstants.AccAbstract) != 0) declarationFlags |= DeclFlags.DF_PURE_ABSTRACT;
		if ((modifiers & ClassFileConstants.AccVolatile) != 0) declarationFlags |= DeclFlags.DF_JAVA_CS_VOLATILE;
		if ((modifiers & ClassFileConstants.AccTransient) != 0) declarationFlags |= DeclFlags.DF_TRANSIENT;
		if ((modifiers & ClassFileConstants.AccSynthetic) != 0) declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		if ((modifiers & ClassFileConstants.AccSynchronized) != 0) declarationFlags |= DeclFlags.DF_SYNCHRONIZED;
		if ((modifiers & ClassFileConstants.AccNative) != 0) declarationFlags |= DeclFlags.DF_EXTERN_NATIVE;
		if ((modifiers & ClassFileConstants.AccStrictfp) != 0) declarationFlags |= DeclFlags.DF_STRICTFP;
		if ((modifiers & ClassFileConstants.AccBridge) != 0) declarationFlags |= DeclFlags.DF_BRIDGE_METHOD;

		return declarationFlags;
	}

	private int modifiersToAccessKeyword(int modifiers)
	{
		// The checks run in order public, protected, private; the first matching bit decides.
		if ((modifiers & ClassFileConstants.AccPublic) != 0) return AccessKeyword.AK_PUBLIC;
		if ((modifiers & ClassFileConstants.AccProtected) != 0) return AccessKeyword.AK_PROTECTED;
		if ((modifiers & ClassFileConstants.AccPrivate) != 0) return AccessKeyword.AK_PRIVATE;
		//Default protection is all classes within the same package
		return AccessKeyword.AK_INTERNAL;
	}

	private int modifiersToClassKey(int modifiers)
	{
		switch(TypeDeclaration.kind(modifiers))
		{
			case TypeDeclaration.CLASS_DECL:
				return ClassKey.CK_CLASS;

			case TypeDeclaration.ENUM_DECL:
				return ClassKey.CK_ENUM;

			case TypeDeclaration.INTERFACE_DECL:
				return ClassKey.CK_INTERFACE;

			case TypeDeclaration.ANNOTATION_TYPE_DECL:
				return ClassKey.CK_ANNOTATION;

			// Kinds not listed fall back to an ordinary class.
			default:
				return ClassKey.CK_CLASS;
		}
	}

	private int operatorIdToBinaryOpEnum(int operator, boolean isStringConcat)
	{
		switch(operator) {

			case OperatorIds.AND_AND: return BinaryOp.BIN_AND; //&&
			case OperatorIds.OR_OR: return BinaryOp.BIN_OR; //||
			case OperatorIds.AND: return BinaryOp.BIN_BITAND; //&
			case OperatorIds.OR: return BinaryOp.BIN_BITOR; //|
			case OperatorIds.LESS: return BinaryOp.BIN_LESS; //<
			case OperatorIds.LESS_EQUAL: return BinaryOp.BIN_LESSEQ; //<=
			case OperatorIds.DIVIDE: return BinaryOp.BIN_DIV; // /
			case OperatorIds.XOR: return BinaryOp.BIN_BITXOR; //^
			case OperatorIds.LEFT_SHIFT: return BinaryOp.BIN_LSHIFT; //<<
			case OperatorIds.RIGHT_SHIFT: return BinaryOp.BIN_RSHIFT; //>>
			case OperatorIds.UNSIGNED_RIGHT_SHIFT: return BinaryOp.BIN_URSHIFT; //>>>
			case OperatorIds.MULTIPLY: return BinaryOp.BIN_MULT; // *
			case OperatorIds.MINUS: return BinaryOp.BIN_MINUS; // -
			// The same PLUS id is used for numeric addition and string concatenation; only the
			// caller's flag tells them apart.
			case OperatorIds.PLUS: return isStringConcat ? BinaryOp.BIN_STRCAT : BinaryOp.BIN_PLUS; // +
			case OperatorIds.REMAINDER: return BinaryOp.BIN_MOD; // %
			case OperatorIds.EQUAL_EQUAL: return BinaryOp.BIN_EQUAL; //==
			case OperatorIds.GREATER: return BinaryOp.BIN_GREATER; //>
			case OperatorIds.GREATER_EQUAL: return BinaryOp.BIN_GREATEREQ; //>=
			case OperatorIds.NOT_EQUAL: return BinaryOp.BIN_NOTEQUAL; //!=

			default:
				throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}

	private int operatorIdToUnaryOpEnum(int operator)
	{
		switch(operator) {
			case OperatorIds.PLUS:
				return UnaryOp.UNY_PLUS;

			case OperatorIds.MINUS:
				return UnaryOp.UNY_MINUS;

			case OperatorIds.TWIDDLE:
				return UnaryOp.UNY_BITNOT;

			case OperatorIds.NOT:
				return UnaryOp.UNY_NOT;

			default:
				throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}

	private int operatorIdToEffectOpEnum(int operator, boolean isPreEffect)
	{
		// Increment and decrement reuse the PLUS and MINUS ids; isPreEffect picks the prefix or
		// postfix form.
		if(operator == OperatorIds.PLUS) {
			return isPreEffect ? EffectOp.EFF_PREINC : EffectOp.EFF_POSTINC;
		} else if(operator == OperatorIds.MINUS) {
			return isPreEffect ? EffectOp.EFF_PREDEC : EffectOp.EFF_POSTDEC;
		} else {
			throw new IllegalArgumentException("Unrecognized operator " + operator);
		}
	}

	private int bitsToOperatorId(int bits)
	{
		// Extracts the operator id packed into the node bits: mask first, then shift down.
		return (bits & ASTNode.OperatorMASK) >> ASTNode.OperatorSHIFT;
	}

	private boolean drarinexTypesEqual(type_t left, type_t right)
	{
		// Types are equal only when a full comparison returns 0.
		return left.compare(right, type_t.ComparisonFlags.CMP_FULL) == 0;
	}

	/**
	 * Only scalar and pointer types have a size here; anything else throws.
	 */
	private int getJavaTypeSize(type_t type)
	{
		scalar_type_t scalarType = type.ifscalar_type_tC();
		if(scalarType != null) {
			return scalarType.get_type_size().intValue();
		}
		pointer_type_t pointerType = type.ifpointer_type_tC();
		if(pointerType != null) {
			return pointerType.get_type_size().intValue();
		}
		throw new IllegalArgumentException("Unrecognized Java type " + type.kindName());
	}

	/**
	 * Declares a private, compiler-generated void method whose single parameter is the class type,
	 * as a receiver, and defines its body at once.
	 */
	private void xlateInstanceFieldsInitMethodDeclaration() {
		vector_type_t paramTypes = vector_type_t.create();
		paramTypes.push_back(currentClass.getDrarinexType());

		type_t returnType = typeGen.get_void();

		function_type_t funcType = function_type_t.get_function(
				paramTypes,
				returnType,
				xlateFunctionTypeFlags(false, false),
				new BitmapByte(),
				null,
				PerInvocationInfo.getInvocInfo().getTypeCache());

		// The mangled name has the form <class>.<instance_field_initializations>()void.
		String mangledName = currentClass.getName() + INSTANCE_FIELD_INIT_METHOD_NAME_SUFFIX;

		fe_function_t func = currentClass.addMethod(
				currentClass.drarinexClass.getDeclLoc(),
				DeclFlags.DF_COMPILER_GENERATED,
				AccessKeyword.AK_PRIVATE,
				mangledName,
				funcType,
				false,
				null
		);

		xlateInstanceFieldsInitMethodDefinition(func);
	}

	private void createBuiltinMethodsForArray(fe_class_type_t arrayClass) {
		if(!arrayClass.is_java_array()) {
			throw new IllegalArgumentException("Expected array class, got " + arrayClass.get_pretty_name());
		}
		createCloneMethodForArray(arrayClass);
		createInitMethodForArray(arrayClass);
	}

	/**
	 * Models array construction as a final <init>(int) method that takes the array reference and
	 * the length.
	 */
	private void createInitMethodForArray(fe_class_type_t arrayClass) {
		if(!arrayClass.is_java_array()) {
			throw new IllegalArgumentException("Expected array class, got " + arrayClass.get_pretty_name());
		}

		//init method
		String className = arrayClass.get_name();

		String methodMangledName = className + ".<init>(int)void";

		int declarationFlags = DeclFlags.DF_NONE;
		declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		declarationFlags |= DeclFlags.DF_FINAL;

		vector_type_t paramTypes = vector_type_t.create();
		// The first parameter is the array reference acting as the receiver, followed by the int
		// length.
		paramTypes.push_back(typeGen.make_VM_ref(arrayClass));
		paramTypes.push_back(typeGen.get_java_int());

		type_t returnType = typeGen.get_void();

		function_type_t funcType = function_type_t.get_function(
				paramTypes,
				returnType,
				xlateFunctionTypeFlags(false, false),
				new BitmapByte(),
				null,
				PerInvocationInfo.getInvocInfo().getTypeCache());

		ClassInfo arrayClassInfo = getClassInfo(arrayClass);

		fe_function_t arrayFunc = arrayClassInfo.addMethod(
				arrayClass.getDeclLoc(),
				declarationFlags,
				AccessKeyword.AK_PUBLIC,
				methodMangledName,
				funcType,
				true,
				null
		);

		arrayClassInfo.arrayFunctions.add(arrayFunc);
	}

	/**
	 * Declares a virtual, final clone method on the array class that takes the array and returns
	 * the same array type.
	 */
	private void createCloneMethodForArray(fe_class_type_t arrayClass) {
		if(!arrayClass.is_java_array()) {
			throw new IllegalArgumentException("Expected array class, got " + arrayClass.get_pretty_name());
		}

		//clone() method
		String className = arrayClass.get_name();

		String methodMangledName = getMangledCloneMethodNameForArray(className);

		int declarationFlags = DeclFlags.DF_NONE;
		declarationFlags |= DeclFlags.DF_VIRTUAL;
		declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
		declarationFlags |= DeclFlags.DF_FINAL;

		vector_type_t paramTypes = vector_type_t.create();
		paramTypes.push_back(typeGen.make_VM_ref(arrayClass));

		type_t returnType = typeGen.make_VM_ref(arrayClass);

		function_type_t funcType = function_type_t.get_function(
				paramTypes,
				returnType,
				xlateFunctionTypeFlags(false, false),
				new BitmapByte(),
				null,
				PerInvocationInfo.getInvocInfo().getTypeCache());

		ClassInfo arrayClassInfo = getClassInfo(arrayClass);

		fe_function_t arrayFunc = arrayClassInfo.addMethod(
				arrayClass.getDeclLoc(),
				declarationFlags,
				AccessKeyword.AK_PUBLIC,
				methodMangledName,
				funcType,
				false,
				null
		);

		arrayClassInfo.arrayFunctions.add(arrayFunc);
	}

	private void xlateCompilationUnit()
	{
		// Import references are recorded only when missing types are handled; each one is stored
		// as its printed source text.
		if(handleMissingTypes) {
			//translate import declarations
			if(!isEmptyArray(cu.imports)) {
				for(ImportReference importRef : cu.imports) {
					StringBuffer sb = new StringBuffer();
					importRef.print(0, sb);
					tu.addImportRef(ImportRef.create(sb.toString()));
				}
			}
		}

		//create java.lang.Object class
		if(handleMissingTypes) {
			getJavaLangObject();
		}

		xlateTypeDeclarations();

		//set class sizes from the accumulated field offsets
		for(fe_class_type_t drarinexClass : classes.values()) {
			ClassInfo info = getClassInfo(drarinexClass);
			drarinexClass.setSize(info.fieldOffset);
		}
	}

	private void xlateTypeDeclarations()
	{
		if(isEmptyArray(cu.types)) {
			return;
		}

		// package-info declarations carry no class and are skipped.
		Arrays.stream(cu.types)
				.filter(type -> !type.isPackageInfo())
				.forEach(this::xlateTypeDeclaration);
	}

	/**
	 * An array class gets three parents in this order: Object, Cloneable and Serializable.
	 */
	private void resolveInheritanceChain(ArrayBinding arrayBinding) {
		fe_class_type_t arrayClass = getClass(arrayBinding);

		fe_class_type_t rootClass = getJavaLangObject();

		//add parent java.lang.Object
		arrayClass.addSimpleParent(rootClass.asclass_or_instantiation_ptr());

		fe_class_type_t cloneable = getClass(cu.scope.getJavaLangCloneable());
		fe_class_type_t serializable = getClass(cu.scope.getJavaIoSerializable());

		//add parent java.lang.Cloneable
		arrayClass.addSimpleParent(cloneable.asclass_or_instantiation_ptr());

		//add parent java.io.Serializable
		arrayClass.addSimpleParent(serializable.asclass_or_instantiation_ptr());
	}

	private void resolveInheritanceChain(TypeDeclaration typeDeclaration) {
		SourceTypeBinding binding = typeDeclaration.binding;
		fe_class_type_t drarinexClass = getClass(binding);

		// java.lang.Object gets no parent, which keeps it from being made its own parent.
		if(drarinexClass.get_name().equals("java.lang.Object")) {
			return;
		}

		//adds the parent superclass
		ReferenceBinding superclassBinding = binding.superclass();
		// A missing superclass binding falls back to java.lang.Object.
		fe_class_type_t parentClass = superclassBinding == null
				? getJavaLangObject()
				: getClass(superclassBinding);
		drarinexClass.addSimpleParent(parentClass.asclass_or_instantiation_ptr());

		//adds the parent super-interfaces
		if(binding.superInterfaces() != Binding.NO_SUPERINTERFACES) {
			for (TypeBinding superInterface : binding.superInterfaces()) {
				drarinexClass.addSimpleParent(getClass(superInterface).asclass_or_instantiation_ptr());
			}
		}
	}

	// Emits relevant information concerning the compilation unit, including the AST,
	// to the Frontier API.
	//
	// If isModuleInfoFile, the JDT parse tree is allowed to be empty.
	public void emit(String fileName, String fileEncoding,
					 CompilationUnitDeclaration pcu, ErrorState errorState,
					 boolean isModuleInfoFile)
	{
		this.errorState = errorState;

		// An empty unit is still emitted; only a warning is printed.
		if(pcu.isEmpty() && !isModuleInfoFile) {
			// When this happens, we won't have a type declaration or anything else to attach
			// the source file to.
			System.err.println("[WARNING] Compilation unit empty for source file: " + fileName);
		}

		emit_to_dir(fileName, fileEncoding, config.emitDir, config.invocId, pcu);
	}

	/**
	 * Every source file created so far is attached to every translation unit, so this must run
	 * after all emit calls.
	 */
	public void emit_finish(){
		for (TranslationUnit tu : tus){
			for(InputFile srcFile: srcFiles){
				tu.addSourceFile(srcFile);
			}
		}
	}

	private void emit_to_dir(String fileName, String fileEncoding, String emitDir,
							 String invocId, CompilationUnitDeclaration pcu) {
		// An exception stops this unit only; the error is recorded and emitting continues with
		// later files. The flags go only on a unit that this file created.
		tu = null;
		try {
			emit_setup(fileName, fileEncoding, invocId, pcu);
		}
		catch(Exception e) {
			System.err.println("[ERROR] Exception while emitting: " + fileName);
			e.printStackTrace();
			errorState.recordError();
			return;
		} finally {
			if (tu != null) {
				tu.setHadRecoverableErrors(errorState.hasRecoverableErrors());
				tu.setIsFailure(errorState.hasErrors());
			}
		}
	}

	private void emit_setup(String fileName, String encoding, String invocId,
							CompilationUnitDeclaration pcu)
	{
		typeGen = PerInvocationInfo.getInvocInfo().getTypeGen();

		this.cu = pcu;
		cuSource = cu.compilationResult.compilationUnit.getContents();

		String packageName = "";
		if(cu.currentPackage != null) {
			packageName = String.valueOf(CharOperation.concatWith(pcu.currentPackage.getImportName(), '.'));
		}

		// Files taken from a source jar have the form
		// <path/to/jar><path separator><relative/path/in/jar>.
		int sepIndex = fileName.indexOf(File.pathSeparatorChar);
		boolean isFromSourceJar = (sepIndex != -1);
		// File contents are stored only for files from a source jar; for ordinary files the
		// content stays empty.
		String fileContents = "";
		if (isFromSourceJar) {
			fileContents = String.valueOf(cuSource);

			// The new name is the directory holding the jar followed by the
			// relative path of the file inside the jar; a jar named without a directory
			// gives the relative path alone.
			String jarfileName = fileName.substring(0, sepIndex);
			String newFileName = jarfileName.substring(0,
					jarfileName.lastIndexOf(File.separatorChar) + 1);
			newFileName += fileName.substring(sepIndex + 1);
			fileName = newFileName;
		}

		srcFile = InputFile.create(
				fileName,
				packageName,
				EmitFileKind.EFK_SOURCE,
				EmitFileOrigin.EFO_USER,
				true,
				encoding,
				"",
				fileContents
		);
		srcFiles.add(srcFile);

		tu = TranslationUnit.create(TU_LANG.TU_LANG_JAVA_SOURCE, srcFile, false);
		tus.add(tu);

		xlateCompilationUnit();
	}

	private type_t getUnknownType() {
		return unknown_type_t.get_pointer_unknown();
	}


	private MethodBinding getProblemMethodBinding(MessageSend messageExpr) {
		final ReferenceBinding declaringClass;
		if(messageExpr.receiver.resolvedType == null) {
			declaringClass = UNKNOWN_CLASS_BINDING;
		} else if(messageExpr.receiver.resolvedType instanceof ReferenceBinding) {
			declaringClass = (ReferenceBinding) messageExpr.receiver.resolvedType;
		} else {
			declaringClass = UNKNOWN_CLASS_BINDING;
		}
		List<TypeBinding> args = new ArrayList<>();
		// A missing argument array gives null parameters rather than an empty array, so
		// no-argument calls keep that distinction.
		if (messageExpr.arguments != null) {
			for (org.eclipse.jdt.internal.compiler.ast.Expression argument : messageExpr.arguments) {
				// Argument types are translated so that their type entities exist even though the
				// method itself is unresolved.
				xlateType(argument.resolvedType);
				args.add(argument.resolvedType);
			}
		}
		return new ProblemMethodBinding(
				messageExpr.selector,
				messageExpr.arguments == null ? null : args.toArray(new TypeBinding[0]),
				declaringClass,
				ProblemReasons.NotFound
		);

	}
}
