package com.drarinex.capture.javaswigast;

import FrontierAPISwig.AccessKeyword;
import FrontierAPISwig.ClassKey;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.TU_LANG;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.class_type_t;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.pointer_type_t;
import FrontierAPISwig.symbol_t;
import FrontierAPISwig.type_t;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;
import org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.MemberValuePair;
import org.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import org.eclipse.jdt.internal.compiler.ast.Wildcard;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.NullTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.PolyTypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReasons;
import org.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.VoidTypeBinding;

public class InternalASTEmitter {
    
    /**
     * Whether missing or unresolved types are tolerated and replaced
	 * by stand-in types.
	 */
	boolean handleMissingTypes;
	
	/**
	 * The current compilation unit declaration
	 */
	CompilationUnitDeclaration cu;
	
	/**
	 * The translation unit containing all information related to the current file
	 */
    TranslationUnit tu;
    
    /**
	 * The classes declared so far
	 * This maps name -> class type
	 */
	Map<String, fe_class_type_t> classes;

	/**
	 * Extensible infos about classes
	 * This maps name -> class info
	 */
	Map<String, ClassInfo> classInfos;

	/**
	 * The methods declared so far
	 * This maps name -> method 
	 */
	Map<String, fe_function_t> methods;

	static class ExtendedEmitSourceRegion {
		EmitSourceRegion loc;
		int column;
		
		/**
		 * This method is used only for debugging
		 */
		@Override
		public String toString() {
			return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
		}
		
	}
	
	/**
	 * Stand-in binding used when a type binding is missing
	 */
	private final static ProblemReferenceBinding UNKNOWN_CLASS_BINDING = new ProblemReferenceBinding(new char[][] {"__drarinex_unknown_class".toCharArray()}, null, ProblemReasons.NotFound );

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
			    List<SyntheticArgumentBinding> reversedOuterLocalVars = Arrays.asList(classBinding.syntheticOuterLocalVariables());
			    ListIterator<SyntheticArgumentBinding> sArgIter = reversedOuterLocalVars.listIterator(reversedOuterLocalVars.size());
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
        fe_class_type_t feClsType = clsType.asfe_class_type_t();
        return feClsType;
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
		
		for( MemberValuePair memberAnn : ann.memberValuePairs() ){
			xlateExpression(memberAnn.value);
			// A member whose source range equals its value's range, like the shorthand "@A(x)",
			// has no name in the source, so only its value is translated.
			if (memberAnn.sourceEnd != memberAnn.value.sourceEnd || memberAnn.sourceStart != memberAnn.value.sourceStart) {
			    // When missing types are tolerated, an unresolved member binding is skipped
			    // instead of being looked up.
			    if (handleMissingTypes && memberAnn.binding == null) {
			        continue;
			    }
			    // the source range differs from the value => process the member as a method
			    fe_function_t annFunc = getMethod( memberAnn.binding);
			    if( annFunc != null) {
			    	addXref(annFunc, XrefVerb.USE, memberAnn);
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
        	    tu.addClass(elementClass.asfe_class_type_t());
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
		return String.valueOf(type.constantPoolName()).replaceAll("\\.", "$").replaceAll("/", ".");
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
			String firstTypeSignature = paramTypeSignatures.get(0);
			stringBuilder.append(firstTypeSignature);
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
		String result = qualifiedClassName + "." + name + signature;
		return result;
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
	
	
}
