package com.drarinex.capture.javaswigast;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.ClassKey;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.EffectOp;
import FrontierAPISwig.EmitFileKind;
import FrontierAPISwig.EmitFileOrigin;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.ImportRef;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.UnaryOp;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.pointer_type_t;
import FrontierAPISwig.scalar_type_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.unknown_type_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_type_t;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.eclipse.jdt.core.compiler.CharOperation;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.ImportReference;
import org.eclipse.jdt.internal.compiler.ast.Initializer;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.OperatorIds;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeParameter;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReasons;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;

public class InternalASTEmitter
{
	EmitConfiguration config;
	ErrorState errorState;
	boolean handleMissingTypes; //whether some types of invocation will require special handling

	CompilationUnitDeclaration cu;
	char[] cuSource; //source contents of the compilation unit
	TranslationUnit tu; //Frontier TranslationUnit
	List<TranslationUnit> tus; //List of all Frontier TranslationUnits to be created by this invocation

	TypeGen typeGen; //Gateway to type construction in Frontier

	InputFile srcFile; //Frontier InputFile object
	List<InputFile> srcFiles; //all of the Frontier InputFile objects to be created

	ClassInfo currentClass; //Frontier fe_class_type_t being built

	//maps fully qualified class names to Frontier fe_class_type_t objects
	Map<String,fe_class_type_t> classes;

	//maps fully qualified class names to ClassInfo extensions for Frontier fe_class_type_t objects
	Map<String,ClassInfo> classInfos;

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
		String mangledName = currentClass.getName() + "." + "<instance_field_initializations>()void";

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

		String methodMangledName = className + "." + "<init>(int)void";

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
			ReferenceBinding[] bindings = binding.superInterfaces();
			for (TypeBinding superInterface : bindings) {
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
		// later files.
		try {
			emit_setup(fileName, fileEncoding, invocId, pcu);
		}
		catch(Exception e) {
			System.err.println("[ERROR] Exception while emitting: " + fileName);
			e.printStackTrace();
			errorState.recordError();
			return;
		} finally {
			tu.setHadRecoverableErrors(errorState.hasRecoverableErrors());
			tu.setIsFailure(errorState.hasErrors());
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
			// relative path of the file inside the jar.
			String jarfileName = fileName.substring(0, sepIndex);
			// This assumes the jar path contains a separator; without one, lastIndexOf returns -1
			// and substring throws.
			String newFileName = jarfileName.substring(0,
					jarfileName.lastIndexOf(File.separatorChar));
			newFileName += File.separatorChar +
					fileName.substring(sepIndex + 1, fileName.length());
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

	/**
	 * One shared placeholder class binding stands in for receivers whose type is unknown or not a
	 * reference type.
	 */
	private static final ProblemReferenceBinding UNKNOWN_CLASS_BINDING = new ProblemReferenceBinding(
			new char[][]{"__drarinex_unknown_class".toCharArray()},
			null,
			ProblemReasons.NotFound
	);

	private MethodBinding getProblemMethodBinding(MessageSend messageExpr) {
		ReferenceBinding declaringClass = null;
		final Object o;
		if(messageExpr.receiver.resolvedType == null) {
			o = UNKNOWN_CLASS_BINDING;
		} else if(messageExpr.receiver.resolvedType instanceof ReferenceBinding) {
			o = (ReferenceBinding) messageExpr.receiver.resolvedType;
		} else {
			o = UNKNOWN_CLASS_BINDING;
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
				(ReferenceBinding) o,
				ProblemReasons.NotFound
		);

	}
}
