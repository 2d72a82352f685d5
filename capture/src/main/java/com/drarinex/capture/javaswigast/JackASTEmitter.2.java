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
import com.android.jack.eclipse.jdt.internal.compiler.ast.ASTNode;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Annotation;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.MemberValuePair;
import com.android.jack.eclipse.jdt.internal.compiler.ast.QualifiedTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.UnionTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Wildcard;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MissingTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.NullTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.PolyTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemMethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.SyntheticArgumentBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.VoidTypeBinding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

public class JackASTEmitter {

   boolean handleMissingTypes;
   CompilationUnitDeclaration cu;
   TranslationUnit tu;

   // This maps qualified class names to frontend type objects.
   Map<String, fe_class_type_t> classes;
   Map<String, fe_function_t> methods;

   // An emit source region together with a column.
   static class ExtendedEmitSourceRegion {
      EmitSourceRegion loc;
      int column;

      @Override
      public String toString() {
         return loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion";
      }
   }

   // Stands in for a missing (null) type binding when missing types are handled.
   private static final ProblemReferenceBinding UNKNOWN_CLASS_BINDING = new ProblemReferenceBinding(new char[][]{
      "__drarinex_unknown_class".toCharArray()
   }, null, 1);


   // the classInfo data is stored in a separate map from the classes, allowing
   // us to complete it without being sure that the fe_class_type_t gets added to
   // the TU (i.e. not being sure that it is referenced).
   Map<String, ClassInfo> classInfos;
   // Note that getClassInfo() is the variant that also adds the class to the TU.
   private ClassInfo getClassInfoWithoutAddingToTU(ReferenceBinding classBinding) {
      // First get the actual fe_class_type_t via getClassWithoutAddingToTU(), before
      // actually using it.
      fe_class_type_t drarinexClass = getClassWithoutAddingToTU(classBinding);
      // The ClassInfo is keyed by the translated class name, so the same class seen through
      // different bindings shares one entry.
      String name = drarinexClass.get_name();
      ClassInfo classInfo = classInfos.get(name);
      if (classInfo == null) {
         classInfo = new ClassInfo(drarinexClass);
         classInfos.put(name, classInfo);
      }
      // With the source name we get the correct name for anonymous,
      // inner classes.
      classInfo.sourceName = String.valueOf(classBinding.sourceName());

      // The superClass null check stops the superclass chain from being walked again once it is
      // set; the superclass stays out of the TU at this point.
      if (classBinding.superclass() != null && classInfo.superClass == null) {
         classInfo.setSuperClass(getClassInfoWithoutAddingToTU(classBinding.superclass()));
      }
      // Unlike the superclass, the enclosing class goes through getClassInfo and so is added to
      // the TU. The null check makes sure the synthetic fields below are added only once per
      // class.
      if (classBinding.enclosingType() != null && classInfo.enclosingClass == null) {
         classInfo.setEnclosingClass(getClassInfo((classBinding.enclosingType())));
         // Proper fields for synthetic this of enclosing class:
         boolean addedSyntheticThis = false;
         if (!isEmptyArray(classBinding.syntheticEnclosingInstanceTypes())) {
            classInfo.addSyntheticThisFieldForNestedClass();
            addedSyntheticThis = true;
         }
         // Captured outer local variables become "val$" fields of the nested class.
         if (!isEmptyArray(classBinding.syntheticOuterLocalVariables())) {
            // The synthetic outer local variables are walked in reverse order:
            List<SyntheticArgumentBinding> reversedOuterLocalVars =
                  Arrays.asList(classBinding.syntheticOuterLocalVariables());
            // Starting the iterator at size() and using previous() walks the captured variables
            // from last to first, which fixes the order in which the "val$" fields are added.
            ListIterator<SyntheticArgumentBinding> sArgIter =
                  reversedOuterLocalVars.listIterator(reversedOuterLocalVars.size());
            while (sArgIter.hasPrevious()) {
               SyntheticArgumentBinding arg = sArgIter.previous();
               LocalVariableBinding variableBinding = arg.actualOuterLocalVariable;
               // Captured variables named "this$" are enclosing instances, not locals. They add at
               // most one synthetic this field in total, shared with the enclosing-instance case
               // above.
               if (String.valueOf(variableBinding.name).startsWith("this$")) {
                  if (!addedSyntheticThis) {
                     // An enclosing instance captured as outer local: give it the synthetic this field.
                     classInfo.addSyntheticThisFieldForNestedClass();
                     addedSyntheticThis = true;
                  }
                  continue;
               }
               int declFlags = DeclFlags.DF_NONE;
               // Only anonymous classes mark their captured-variable fields final.
               if (classBinding.isAnonymousType()) {
                  declFlags |= DeclFlags.DF_FINAL;
               }
               String varName = "val$" + String.valueOf(variableBinding.name);
               classInfo.addField(EmitSourceRegion.getUnknownRegion(), declFlags,
                     AccessKeyword.AK_INTERNAL, varName, xlateType(arg.actualOuterLocalVariable.type));
               classInfo.addOuterLocalVar(arg);
            }
         }
      }
      return classInfo;
   }

   private fe_class_type_t getArray(ArrayBinding arrayBinding) {
      String name = getQualifiedArrayClassName(arrayBinding);
      // The element type is translated before the lookup, so element classes are created even when
      // the array class already exists.
      type_t arrayElementType = xlateType(arrayBinding.elementsType());
      fe_class_type_t arrayClass = classes.get(name);
      // already translated? Then only make sure it is in the TU.
      if (arrayClass != null) {
         addArrayToTU(arrayClass);
         return arrayClass;
      }
      int declarationFlags = DeclFlags.DF_NONE;
      declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
      declarationFlags |= DeclFlags.DF_FINAL;
      arrayClass = fe_class_type_t.create(name, EmitSourceRegion.getUnknownRegion(),
            TU_LANG.TU_LANG_JAVA_SOURCE, ClassKey.CK_ARRAY, declarationFlags, AccessKeyword.AK_PUBLIC, 0);
      // The class is registered in the TU and the map before resolving inheritance and adding
      // methods, so lookups made during those steps find it instead of creating a duplicate.
      tu.addClass(arrayClass);
      classes.put(name, arrayClass);
      // The second argument is 1 because multi-dimensional arrays nest: the element of "int[][]"
      // is the "int[]" class.
      arrayClass.setArrayElement(arrayElementType, 1);

      resolveInheritanceChain(arrayBinding);

      // Add the array's built-in methods and make the class definition available.
      createBuiltinMethodsForArray(arrayClass);
      tu.makeClassDefinition(arrayClass);
      return arrayClass;
   }

   private fe_class_type_t xlateClassBinding(EmitSourceRegion loc, TypeBinding type) {
      fe_class_type_t clazz = xlateClassBindingWithoutAddingToTU(loc, type);
      tu.addClass(clazz);
      return clazz;
   }

   private fe_class_type_t xlateClassBindingWithoutAddingToTU(EmitSourceRegion loc, TypeBinding type) {
      Object typeOrUnknown = type;
      // Without the flag a null binding fails on erasure() below.
      if (handleMissingTypes && typeOrUnknown == null) {
         // See the type's declaration for details.
         typeOrUnknown = UNKNOWN_CLASS_BINDING;
      }
      // The erasure is what we really use in Java's type system.
      // Type vars vanish.
      TypeBinding erasedType = ((TypeBinding)typeOrUnknown).erasure();
      // When missing types are not handled, invalid bindings are replaced by their closest match;
      // with the flag the problem binding itself is kept so it can be marked missing.
      if (!handleMissingTypes && !erasedType.isValidBinding()) {
         erasedType = erasedType.closestMatch();
      }

      String name = getQualifiedTypeName(erasedType);
      fe_class_type_t clazz = classes.get(name);
      if (clazz != null) {
         // Only a known location replaces the stored declaration location, so later lookups with
         // the unknown region do not wipe it out.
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
         int modifiers = referenceType.modifiers;
         int visibility = modifiersToAccessKeyword(modifiers);
         int classKey = modifiersToClassKey(modifiers);
         int declarationFlags = modifiersToDeclarationFlags(modifiers);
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
         if (hasAnnotationsInCurrentInvocation(referenceType)) {
            declarationFlags |= DeclFlags.DF_ANNOTATED;
         }
         clazz = fe_class_type_t.create(name, loc, TU_LANG.TU_LANG_JAVA_SOURCE,
               classKey, declarationFlags, visibility, 0);
         // Registered before resolving the enclosing name so that later lookups reuse this object;
         // only the enclosing type's name is recorded, and no class is created for it.
         classes.put(name, clazz);
         // Record the enclosing class of a nested class:
         if (referenceType.enclosingType() != null) {
            clazz.setMemberOfClass(getQualifiedTypeName(referenceType.enclosingType()));
         }
         return clazz;
      } else {
         // Types that are neither arrays nor reference bindings, such as primitives, must not
         // reach this method.
         throw new IllegalArgumentException("Unrecognized type binding: " + erasedType.getClass().getName());
      }
   }

   private fe_class_type_t getClassWithoutAddingToTU(TypeBinding type) {
      return xlateClassBindingWithoutAddingToTU(EmitSourceRegion.getUnknownRegion(), type);
   }

   private fe_class_type_t getClass(TypeBinding type) {
      return xlateClassBinding(EmitSourceRegion.getUnknownRegion(), type);
   }

   private fe_class_type_t getTopClassFromType(type_t typ) {
      pointer_type_t ptr = typ.ifpointer_type_tC();
      if (ptr != null) {
         typ = ptr.get_pointed_to();
      }
      class_type_t clsType = typ.ifclass_type_tC();
      if (clsType == null) {
         return null;
      }
      fe_class_type_t feClsType = clsType.asfe_class_type_t();
      return feClsType;
   }


   /**
    * Strips any pointer and all array layers, so "Foo[][]" yields Foo; returns null for non-class
    * elements such as int[].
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
      if (typeBinding.isArrayType()) {
         ArrayBinding arrayBinding = (ArrayBinding) typeBinding;
         return isTypeVariable(arrayBinding.elementsType());
      }
      return false;
   }

   // Assignment targets are modifications, everything else is a use.
   int getXrefVerb(ASTNode astNode) {
      return isAssignedTo(astNode)
             ? XrefVerb.MODIFY
             : XrefVerb.USE;
   }

   private void addTypeXref(type_t typ, TypeReference typeRef) {
      // Type variables have no class of their own, so they get no xref.
      if (isTypeVariable(typeRef.resolvedType)) {
         return;
      }
      class_type_t clsType = getClassFromType(typ);
      if (clsType != null) {
         if (typeRef instanceof QualifiedTypeReference) {
            // Do our best to get only the last part of the qualified type:
            QualifiedTypeReference qTypeRef = (QualifiedTypeReference)typeRef;
            // A qualified reference gets its xref at the position of its last segment, so "a.b.C"
            // points at "C".
            int lastPos = qTypeRef.sourcePositions.length - 1;
            addXref(clsType, XrefVerb.USE, qTypeRef.sourcePositions[lastPos]);
         } else {
            addXref(clsType, XrefVerb.USE, typeRef);
         }
      }
   }

   private void addXref(symbol_t sym, ExtendedEmitSourceRegion eLoc, int verb) {
       tu.addXref(sym, eLoc.loc, eLoc.column, verb);
    }

    private void addXref(symbol_t sym, int verb, ASTNode astNode) {
      ExtendedEmitSourceRegion eLoc = xlateExtendedLocation(astNode);
      tu.addXref(sym, eLoc.loc, eLoc.column, verb);
   }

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


   private void addXref(class_type_t clsType, int verb, TypeReference typeRef) {
      ExtendedEmitSourceRegion eLoc = xlateLocationTypeRef(typeRef);
      tu.addXref(clsType, eLoc.loc, eLoc.column, verb);
   }


   private void addLocalXref(local_or_param_t var, ExtendedEmitSourceRegion emitSourceLoc,
                             int verb, fe_function_t func) {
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
      if (typeRef.isParameterizedTypeReference()) {
         if (typeRef.getTypeArguments() != null) {
            for (TypeReference[] typeRefArr: typeRef.getTypeArguments()) {
               if (typeRefArr != null) {
                  for (TypeReference aTypeRef: typeRefArr) {
                     processTypeRef(aTypeRef, addToTU);
                  }
               }
            }
         }
      }
   }

   // Here we only use the typeRef for properties that we do not derive from typ.
   private void processTypeRef(type_t typ, TypeReference typeRef, boolean addToTU) {
      // A wildcard contributes only its bound and gets no xref of its own; an unbounded "?" adds
      // nothing.
      if (typeRef.isWildcard()) {
         Wildcard wildCard = (Wildcard)typeRef;
         if (wildCard.bound != null) {
            processTypeRef(wildCard.bound, addToTU);
         }
         return;
      }

      // Union types, as in multi-catch, are handled member by member and always added to the TU.
      if (typeRef.isUnionType()) {
         UnionTypeReference unionTypeRef = (UnionTypeReference)typeRef;
         processTypeRefs(unionTypeRef.typeReferences);
         return;
      }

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
      if (typeRef == null) {
         return;
      }

      TypeBinding resolvedType = typeRef.resolvedType;

      type_t typ = xlateType(resolvedType);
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

   private void processAnnotation(Annotation ann) {
      // This adds the annotation declaration itself
      processTypeRef(ann.type);
      // Now its arguments:
      for (MemberValuePair memberAnn: ann.memberValuePairs()) {
         xlateExpression(memberAnn.value);
         // When the pair's range equals its value's range, as for the single-value shorthand, no
         // member xref is added, since there is no separate member name.
         if (memberAnn.sourceEnd != memberAnn.value.sourceEnd || memberAnn.sourceStart != memberAnn.value.sourceStart) {
            // Only pairs whose location differs from the value's get an xref
            // for the annotation member.
            if (!handleMissingTypes || memberAnn.binding != null) {
               fe_function_t annFunc = getMethod(memberAnn.binding);
               if (annFunc != null) {
                  addXref(annFunc, XrefVerb.USE, memberAnn);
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


   private void addTopArrayToTU(fe_class_type_t arrayClass) {
      tu.addClass(arrayClass);
      tu.makeClassDefinition(arrayClass);
      ClassInfo arrayClassInfo = getClassInfo(arrayClass);
      for (fe_function_t arrayFunc: arrayClassInfo.arrayFunctions) {
         tu.addFunction(arrayFunc);
      }
   }

   // Adds the array class and all nested array classes down to the element class
   // to the TU, together with the classes every array depends on.
   private void addArrayToTU(fe_class_type_t arrayCls) {
      // Walks nested arrays from the outside in, adding each layer and its built-in methods, and
      // stops at the first element that is not a class or not an array.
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
            continue;
         } else {
            tu.addClass(elementClass.asfe_class_type_t());
            // This is the innermost element class, so leave the loop:
            break;
         }
      }
      // Every array depends on Object, Cloneable and Serializable, so those are always added to
      // the TU as well.
      getJavaLangObject();
      getClass(cu.scope.getJavaLangCloneable());
      getClass(cu.scope.getJavaIoSerializable());
   }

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
      return getGenericClass(name, loc, ClassKey.CK_CLASS, declarationFlags, visibility);
    }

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

   private String getQualifiedTypeName(TypeBinding type) {
      // With missing types handled, a null or poly binding falls back to java.lang.Object instead
      // of failing on erasure(); without the flag a null type throws here.
      if (handleMissingTypes && (type == null || type instanceof PolyTypeBinding)) {
         return "java.lang.Object";
      }
      type = type.erasure();
      // The null type is named "void*" only when missing types are handled; otherwise it goes
      // through the general naming below.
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
         String qualifiedName = String.valueOf(type.sourceName());
         TypeBinding enclosingClass = type.enclosingType();
         if (enclosingClass != null) {
            String parentQualifiedName = getQualifiedTypeName(enclosingClass);
            qualifiedName = parentQualifiedName + "$" + qualifiedName;
         }
         return qualifiedName;
      }
      // Turns the binary name into the lookup key: nested-class '.' separators become '$' first,
      // then package '/' separators become '.', so "java/util/Map.Entry" becomes
      // "java.util.Map$Entry". Swapping the two replacements would turn every package separator
      // into '$'.
      return String.valueOf(type.constantPoolName()).replaceAll("\\.", "$").replaceAll("/", ".");
   }

   /**
    * The name is the leaf type's name plus one "[]" per dimension, so a two-dimensional int array
    * becomes "int[][]"; this name is also the key in the classes map.
    */
   private String getQualifiedArrayClassName(ArrayBinding type) {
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
      // Assumes the declaring class has a superclass; a null superclass would throw here.
      return method.declaringClass.superclass().enclosingType();
   }

   /**
    * Builds "(T1, T2)R" from qualified type names. Implicit parameters of enum and some
    * anonymous-class constructors come first, so the result matches how those constructors are
    * declared.
    */
   private String getMethodSignature(MethodBinding method) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("(");

      List<String> paramTypeSignatures = new ArrayList<>();
      if (isEnumConstructor(method)) {
            // Enum constructors have two implicit parameters: String name and int ordinal.
         paramTypeSignatures.add("java.lang.String");
         paramTypeSignatures.add("int");
      } else if (anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
            // For anonymous classes, when the super class has an enclosing type, we need to add it
            // to the parameter type list.
         paramTypeSignatures.add(getQualifiedTypeName(getSuperClassEnclosingType(method)));
      }

      // The comparison is by identity against the shared empty-parameters array; an empty array
      // that is a different object still adds nothing to the list.
      if (method.parameters != Binding.NO_PARAMETERS) {
         paramTypeSignatures.addAll(
            Arrays.stream(method.parameters).map(this::getQualifiedTypeName).collect(Collectors.toList()));
      }

      if (!paramTypeSignatures.isEmpty()) {
         String firstTypeSignature = paramTypeSignatures.get(0);
         stringBuilder.append(firstTypeSignature);
         // subList(1, size) is valid for a one-element list and yields nothing, so no separator
         // follows a single parameter.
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

   private String getMangledMethodName(MethodBinding method) {
      String name = String.valueOf(method.selector);
      // getClass also adds the declaring class to the TU as a side effect of building the name.
      String qualifiedClassName = getClass(method.declaringClass).get_name();

      String signature = getMethodSignature(method);
      // The mangled name is "qualifiedClass.selector(params)return" and must agree with the keys
      // of the methods map for lookups to succeed.
      String result = qualifiedClassName + "." + name + signature;
      return result;
   }

   /**
    * Returns null for unknown names. A found function is recorded as referenced in the TU before
    * it is returned.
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
}
