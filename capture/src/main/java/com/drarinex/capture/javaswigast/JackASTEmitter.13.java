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
import com.android.jack.eclipse.jdt.core.compiler.CharOperation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ASTNode;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Annotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ImportReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MessageSend;
import com.android.jack.eclipse.jdt.internal.compiler.ast.OperatorIds;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeParameter;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReasons;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JackASTEmitter {
	EmitConfiguration config;
	
	ErrorState errorState;
	boolean handleMissingTypes;
	
	CompilationUnitDeclaration cu;
	char[] cuSource;
	
	TranslationUnit tu;
	List<TranslationUnit> tus;
	
	TypeGen typeGen;
	InputFile srcFile;
	List<InputFile> srcFiles;
	
	ClassInfo currentClass;
	
	// map of qualified types to created Drarinex classes
	Map<String, fe_class_type_t> classes;
	Map<String, ClassInfo> classInfos;
	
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
		
		// Saved and restored at the end because member types recurse into this method and
		// overwrite currentClass. The outer type's later steps rely on getting it back.
		ClassInfo saveCls = currentClass;
		
		EmitSourceRegion loc = xlateLocation(type);
		
		this.xlateClassBinding(loc, type.binding);
		currentClass = getClassInfo(type.binding);
		
		// Anonymous types get no DECLARE xref and no type-parameter refs, because they have no
		// declaration name to attach them to.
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
			// Classes for member types are created before fields and methods are translated, so
			// references to nested types inside them resolve. Their bodies are translated later,
			// after this type's own methods.
			Arrays.stream(type.memberTypes)
				.map(memberType1 -> memberType1.binding)
				.forEach(this::getClass);
		}

		if(!isEmptyArray(type.fields)) {
			xlateFieldDeclarations(type.fields);
			// Initializer is a subclass of field declaration, so instance initializer blocks are
			// excluded explicitly. Only real instance fields trigger the synthetic instance-init
			// method.
			boolean hasInstanceFields = Arrays.stream(type.fields).anyMatch(fieldDeclaration -> !fieldDeclaration.isStatic() 
					&& !(fieldDeclaration instanceof Initializer)); 

			if (hasInstanceFields) {
				xlateInstanceFieldsInitMethodDeclaration();
			}

			// Any Initializer, static or instance, triggers the synthetic class-init declaration.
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
		
		// Parents are attached and the definition is completed only after all members, including
		// nested types, are translated.
		resolveInheritanceChain(type);
		tu.makeClassDefinition(currentClass.drarinexClass);
		currentClass = saveCls;
	}
	
	private int modifiersToDeclarationFlags(int modifiers) {
		int declarationFlags = DeclFlags.DF_NONE;

		// Each modifier bit maps to its own flag independently, so combinations carry over. For
		// example, static final gives DF_STATIC | DF_FINAL, and bits not listed here are dropped.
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
		// Checked in order public, protected, private. No access bit at all means package access,
		// shown as AK_INTERNAL.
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
		// Kinds other than the four listed are treated as plain classes.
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
			// Java '+' is both string concatenation and addition. The caller decides which by
			// passing isStringConcat.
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

	/**
	 * ++ and -- are coded as PLUS and MINUS. isPreEffect picks prefix or postfix, and any other
	 * operator throws.
	 */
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
		// The mask isolates the operator field and the shift right-aligns it. A bits value with no
		// operator set gives 0.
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
	
	/**
	 * Only scalar and pointer types have a size. Other kinds, such as arrays by value or
	 * functions, throw.
	 */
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

        // The name follows the pattern "<class>.<name>(<params>)<return>". The only parameter is
        // the class's own type, standing for the receiver.
        String mangledName = currentClass.getName() + ".<instance_field_initializations>()void";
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
		// For example, for a class named "int[]" this gives "int[].<init>(int)void". The first
		// parameter is a reference to the array itself and the second is the int length.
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
        // Kept in arrayFunctions as well as added as a method.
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
			// Class size is set only after every type declaration is translated, because
			// fieldOffset grows as fields are added. This covers classes created only as
			// references too, not just classes declared here.
			ClassInfo info = getClassInfo(drarinexClass);
			drarinexClass.setSize(info.fieldOffset);
		}

		return;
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
	
	/**
	 * Array classes get Object, Cloneable and Serializable as parents, in that order.
	 */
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
		
		// java.lang.Object is the root and gets no parent. Every other type with a null
		// superclass, such as an interface, gets Object as its parent.
		if (!drarinexClass.get_name().equals("java.lang.Object")) {
			ReferenceBinding superclassBinding = binding.superclass();
			fe_class_type_t parentClass = (superclassBinding == null) ? getJavaLangObject() : getClass(superclassBinding);
			drarinexClass.addSimpleParent(parentClass.asclass_or_instantiation_ptr());
			
			// Compared by identity with the shared empty constant, which stands for no super
			// interfaces.
			if (binding.superInterfaces() != Binding.NO_SUPERINTERFACES) {
				for (TypeBinding superInterface : binding.superInterfaces()) {
					drarinexClass.addSimpleParent(getClass(superInterface).asclass_or_instantiation_ptr());
				}
			}
		}
		
	}
	
	public void emit(String fileName, String fileEncoding, CompilationUnitDeclaration pcu, ErrorState errorState, boolean isModuleInfoFile) {
		this.errorState = errorState;
		// Only a warning: an empty unit is still emitted. module-info files are expected to be
		// empty and stay silent.
		if(pcu.isEmpty() && !isModuleInfoFile)
			System.err.println("[WARNING] Compilation unit empty for source file: "+ fileName);
		
		emit_to_dir(fileName, fileEncoding, config.emitDir, config.invocId, pcu);
	}

	public void emit_finish() {
		// Every translation unit gets every source file, not just its own, so this must run once
		// after all emit calls. Files emitted later are not seen by units that have already been
		// finished.
		for(TranslationUnit tu: tus)
			for(InputFile srcFile: srcFiles)
				tu.addSourceFile(srcFile);
	}
	
	private void emit_to_dir(String fileName, String fileEncoding, String emitDir, String invocId, CompilationUnitDeclaration pcu) {
		try {
			// Any exception escaping setup is turned into a recorded, non-recoverable error for
			// this file, so one bad compilation unit does not stop the caller from emitting the
			// rest.
			emit_setup(fileName, fileEncoding, invocId, pcu);
		}
		catch (Exception e) {
			System.err.println("[ERROR] Exception while emitting: "+fileName);
			e.printStackTrace();
			errorState.recordError();
			return;
		}
		finally {
			// Runs whether emit_setup succeeded or threw, so the unit is always stamped with the
			// error flags. If TranslationUnit.create was never reached, tu still refers to the
			// previous unit (or is null on the first call), and that is the unit that gets
			// stamped.
			tu.setHadRecoverableErrors(errorState.hasRecoverableErrors());
			tu.setIsFailure(errorState.hasErrors());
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
		// Only jar entries carry their text inline, since the rewritten path does not exist on
		// disk. Plain files pass an empty string.
		if (isFromSourceJar) {
			fileContents = String.valueOf(cuSource);

			//Takes <dir>/<jar><path separator><entry path>
			//and returns <dir>/<entry path>
			String sourceJarPath = fileName.substring(0, separatorIndex);
			// Assumes the jar path holds at least one directory separator. Without one,
			// lastIndexOf returns -1 and substring throws, and the exception is reported through
			// emit_to_dir.
			String newFileName = sourceJarPath.substring(0, sourceJarPath.lastIndexOf(File.separatorChar));
			newFileName += File.separatorChar;
			newFileName += fileName.substring(separatorIndex+1, fileName.length());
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
     */
    private static final ProblemReferenceBinding UNKNOWN_CLASS_BINDING = 
        new ProblemReferenceBinding(new char[][] { "__drarinex_unknown_class" //$NON-NLS-1$
            .toCharArray()}, null, ProblemReasons.NotFound);
    
    /**
     * Builds a method binding that stands for an unresolved call, so the call can still be
     * emitted.
     */
    private MethodBinding getProblemMethodBinding(MessageSend messageExpr) {
        ReferenceBinding declaringClass = null;
        
        TypeBinding clazz = messageExpr.receiver.resolvedType;
        if(clazz == null)
            declaringClass = UNKNOWN_CLASS_BINDING; // dummy binding
        else if(clazz instanceof ReferenceBinding)
            declaringClass = (ReferenceBinding) clazz;
        else
            declaringClass = UNKNOWN_CLASS_BINDING; // dummy binding
        
        List<TypeBinding> args = new ArrayList<TypeBinding>();
        if(messageExpr.arguments != null) {
            for (com.android.jack.eclipse.jdt.internal.compiler.ast.Expression argument : messageExpr.arguments) {
                // Each argument type is translated before it is collected. A null argument array
                // stays null in the binding instead of becoming empty, so zero-argument and
                // no-argument calls remain distinct.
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
