package com.drarinex.capture.javaswigast;
import FrontierAPISwig.BitmapByte;
import FrontierAPISwig.DeclFlags;
import FrontierAPISwig.Declaration;
import FrontierAPISwig.E_floatLit;
import FrontierAPISwig.E_intLit;
import FrontierAPISwig.EmitSourceLoc;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.IN_zero;
import FrontierAPISwig.InputFile;
import FrontierAPISwig.PerInvocationInfo;
import FrontierAPISwig.TranslationUnit;
import FrontierAPISwig.TypeGen;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.ast;
import FrontierAPISwig.fe_class_type_t;
import FrontierAPISwig.fe_function_t;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.function_type_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.vector_annotation_t;
import FrontierAPISwig.vector_type_t;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ASTNode;
import com.android.jack.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import com.android.jack.eclipse.jdt.internal.compiler.ast.ArrayTypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CharLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.DoubleLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import com.android.jack.eclipse.jdt.internal.compiler.ast.FloatLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.Initializer;
import com.android.jack.eclipse.jdt.internal.compiler.ast.IntLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.LongLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NullLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.NumberLiteral;
import com.android.jack.eclipse.jdt.internal.compiler.ast.TypeReference;
import com.android.jack.eclipse.jdt.internal.compiler.classfmt.ClassFileConstants;
import com.android.jack.eclipse.jdt.internal.compiler.impl.Constant;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.Binding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.IntersectionTypeBinding18;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.PolyTypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ProblemReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.TypeIds;
import com.android.jack.eclipse.jdt.internal.compiler.lookup.VariableBinding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JackASTEmitter {

  /**
   * Extended EmitSourceRegion which includes column
   * information. This is used for some special workarounds.
   */
  static class ExtendedEmitSourceRegion {
    EmitSourceRegion loc;
    int column;

    /**
     * Returns a string description for this extended source
     * location. Used for debugging.
     */
    @Override
    public String toString() {
      return loc != null
          ? "" + loc.getLine() + ":" + column
          : "uninitialized ExtendedEmitSourceRegion";
    }
  }

  EmitConfiguration config;
  boolean handleMissingTypes;

  CompilationUnitDeclaration cu;
  TranslationUnit tu;

  TypeGen typeGen;

  /*
   * Generated files will refer to this source file.
   */
  InputFile srcFile;
  ClassInfo currentClass;
  MethodInfo currentMethod;

  /**
   * Returns the fe_function_t corresponding to a MethodBinding.
   */
  private fe_function_t getMethod(MethodBinding methodBinding) {
    return xlateMethodBinding(EmitSourceRegion.getUnknownRegion(), methodBinding);
  }

  /**
   * Helper to translate a Jack start and stop position to a Capture
   * location object.
   */
  private EmitSourceRegion xlateLocation(ASTNode astNode) {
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
    int startPos = astNode.sourceStart();
    int stopPos = astNode.sourceEnd();

    // The parenthesis depth is stored inside the node's bits, so it is masked and shifted out;
    // zero means the node was not written in parentheses.
    int parenCount =
        (astNode.bits & ASTNode.ParenthesizedMASK) >> ASTNode.ParenthesizedSHIFT;

    if (parenCount > 0) {
      // With at least one parenthesis, the node's range may include the parenthesis.
      int astLength = stopPos - startPos + 1;
      int expectedLength = expectedStr.length;

      if (astLength != expectedLength) {
        // Only a range longer than the expected text by exactly two characters per parenthesis
        // level is trimmed symmetrically. For example, "x" wrapped as "((x))" spans 5 characters
        // with parenCount 2, so 5 == 1 + 2*2 and both ends move in by 2.
        if (astLength == expectedLength + (parenCount * 2)) {
          // strip one parenthesis per level from each end
          startPos += parenCount;
          stopPos  -= parenCount;
        } else {
          // otherwise look for the expected string in the sourceText
          String sourceText = getSourceText(astNode);
          int offset = sourceText.indexOf(new String(expectedStr));
          // An offset of 0 is not used here: if the text already starts at the node's start, the
          // range is left unchanged. A result of -1 (not found) also leaves the original range.
          if (offset > 0) {
            // the sourceText matches our expectedStr at an offset,
            // so we simply change the end bounds based on the length
            startPos += offset;
            // The end is recomputed from the new start so the range covers exactly expectedStr;
            // for a match at offset 3 of a 4-character string, the range becomes start+3 through
            // start+6.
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
    if (typeRef instanceof ArrayTypeReference) {
      ArrayTypeReference arrayTypeRef = (ArrayTypeReference) typeRef;
      int startPos = arrayTypeRef.sourceStart();
      int stopPos = arrayTypeRef.sourceEnd();
      int typeRefLen = stopPos - startPos + 1;

      // arrayTypeRef.token only contains the type name, not extra characters
      // like '[' and ']'. For an array, the length of that range is
      // expected to be sizeof(token) + 2 * dimensions.
      if (typeRefLen != arrayTypeRef.token.length + (2 * arrayTypeRef.dimensions)) {
        // get the offset into the current source text of the enclosing ASTNode.
        String sourceText = getSourceText(arrayTypeRef);
        int offset = sourceText.indexOf(new String(arrayTypeRef.token));
        // As with parentheses, an offset of 0 or a missing token keeps the full range of the node.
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
    ExtendedEmitSourceRegion eloc = new ExtendedEmitSourceRegion();
    eloc.column = 0;
    // Either end being -1 makes the whole region unknown, and column stays 0.
    if (startPos == -1 || stopPos == -1) {
      // No position available: use the unknown region.
      eloc.loc = EmitSourceRegion.getUnknownRegion();
      return eloc;
    }
    int[] lineSep = cu.compilationResult().getLineSeparatorPositions();
    int[] start = InternalASTHelper.getLineColumn(lineSep, startPos);
    int[] stop = InternalASTHelper.getLineColumn(lineSep, stopPos);
    eloc.column = 0;
    EmitSourceLoc startLoc;
    EmitSourceLoc stopLoc;
    if (config.webappMode) {
      // re-translate source locations for WebApp mode
      startLoc = ast.get_mapped_source_location_webapp(
          srcFile.getFileNameStr(), start[0] + 1, start[1] + 1);
      stopLoc = ast.get_mapped_source_location_webapp(
          srcFile.getFileNameStr(), stop[0] + 1, stop[1] + 1);
    } else {
      startLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), start[0] + 1, start[1] + 1);
      stopLoc = EmitSourceLoc.create(srcFile.getFileNameStr(), stop[0] + 1, stop[1] + 1);

      // If the start column is 255 or more, remember it in eloc.column.
      if (start[1] + 1 >= 255) {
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
    ExtendedEmitSourceRegion eloc = xlateExtendedLocation(startPos, stopPos);
    return eloc.loc;
  }

  /**
   * Helper to translate a Jack long position to a Capture
   * location object.
   */
  private EmitSourceRegion xlateLocation(long pos) {
    // A long position packs the start in the high 32 bits and the end in the low 32 bits; for
    // example 0x0000000A_00000014 gives start 10 and end 20.
    return xlateLocation((int) (pos >> 32), (int) (pos & 0xFFFFFFFF));
  }

  /**
   * Helper to translate a Jack long position to an ExtendedEmitSourceRegion
   * which includes column information.
   */
  private ExtendedEmitSourceRegion xlateExtendedLocation(long pos) {
    return xlateExtendedLocation((int) (pos >> 32), (int) (pos & 0xFFFFFFFF));
  }

  /**
   * Helper to translates a Jack PrimitiveType to a Frontier type_t.
   */
  private type_t xlatePrimitiveTypeId(int typeId) {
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
    type_t result;
    if (typeBinding == null) {
      if (handleMissingTypes) {
        // Both branches map a missing binding to a reference to java.lang.Object, so a null type
        // never fails.
        result = typeGen.make_VM_ref(getJavaLangObject());
      } else {
        result = typeGen.make_VM_ref(getJavaLangObject());
      }

    } else if (typeBinding instanceof IntersectionTypeBinding18) {
      // An intersection type is represented only by its superclass; the interface bounds are not
      // reflected in the emitted type.
      fe_class_type_t clazz = getClass(typeBinding.superclass());
      result = typeGen.make_VM_ref(clazz);

    } else if (handleMissingTypes && typeBinding instanceof ProblemReferenceBinding) {
      // An unknown type: use the closest match
      typeBinding = typeBinding.closestMatch();
      fe_class_type_t clazz = getClass(typeBinding);
      result = typeGen.make_VM_ref(clazz);

    } else if (typeBinding.isClass() || typeBinding.isEnum() || typeBinding.isArrayType()
        || typeBinding.isInterface()) {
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
    type_t returnType = xlateType(method.returnType);
    byte flags = xlateFunctionTypeFlags(method.isStatic(), method.isVarargs());

    // Create parameter list. The length of the parameters list includes 'this'
    // and 'hidden parameters' (for enums and anonymous classes)

    vector_type_t paramTypes = vector_type_t.create();
    // The parameter order is fixed: receiver first for instance methods, then the hidden
    // parameters, then the declared ones. Call sites and definitions must produce the same list
    // for the function types to match.
    if (!method.isStatic()) {
      paramTypes.push_back(xlateType(method.declaringClass));
    }
    // Enum constructors take a hidden name string and ordinal int ahead of the declared
    // parameters. Because of the else, an enum constructor never also gets an enclosing-instance
    // parameter.
    if (isEnumConstructor(method)) {
      // Add the hidden enum string and int parameters
      paramTypes.push_back(typeGen.make_VM_ref(getJavaLangString()));
      paramTypes.push_back(typeGen.get_java_int());
    } else if (anonymousConstructorRequiresEnclosingClassRefParameter(method)) {
      // Add the implicit enclosing instance parameter
      paramTypes.push_back(xlateType(getSuperClassEnclosingType(method)));
    }
    // The comparisons against the shared NO_PARAMETERS and NO_EXCEPTIONS arrays are by identity;
    // an empty array that is not one of these simply iterates zero times.
    if (method.parameters != Binding.NO_PARAMETERS) {
      for (TypeBinding paramTypeBinding : method.parameters) {
        paramTypes.push_back(xlateType(paramTypeBinding));
      }
    }

    // Create exception specifications
    vector_type_t exceptionSpecifications = vector_type_t.create();
    if (method.thrownExceptions != Binding.NO_EXCEPTIONS) {
      for (ReferenceBinding exception : method.thrownExceptions) {
        exceptionSpecifications.push_back(xlateType(exception));
      }
    }
    // The function type is looked up in or added to the per-invocation type cache, so identical
    // signatures give the same function_type_t.
    function_type_t funcType = function_type_t.get_function(paramTypes, returnType, flags,
        new BitmapByte(), exceptionSpecifications, PerInvocationInfo.getInvocInfo().getTypeCache());
    return funcType;
  }

  private boolean isEnumConstructor(MethodBinding method) {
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
    String name = String.valueOf(variableBinding.name);
    // A local variable counts as captured only inside a nested class, within a method, and when
    // the current method has no variable of that name. Name matching means a same-named local in
    // the current method hides the capture.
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
    return (astNode.bits & ASTNode.IsStrictlyAssignedMASK) != 0;
  }

  /**
   * Marks an AST node as an assignment target.
   */
  private void makeAssignedTo(ASTNode astNode) {
    // This sets a bit on the shared Jack node, so the mark stays on the node for any later
    // isAssignedTo check.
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
    String fieldName = String.valueOf(staticFieldBinding.name);
    String className = getQualifiedTypeName(staticFieldBinding.declaringClass);
    // Only static fields may be turned into globals; passing an instance field throws instead of
    // creating a symbol.
    if (!staticFieldBinding.isStatic()) {
      throw new IllegalStateException(
          "Field " + fieldName + " in class " + className + " is not a static field");
    }
    ClassInfo classInfo = getClassInfo(staticFieldBinding.declaringClass);
    fe_global_variable_t staticField = classInfo.getStaticField(fieldName);
    if (staticField != null) {
      // A lookup with the unknown region never overwrites a location already recorded; only a real
      // location updates the existing symbol.
      if (loc.compare(EmitSourceRegion.getUnknownRegion()) != 0) {
        // call this on the symbol to update location
        staticField.setDeclLoc(loc);
      }
      return staticField;
    }
    type_t type = xlateType(staticFieldBinding.type);
    int modifiers = staticFieldBinding.modifiers;
    int visibility = modifiersToAccessKeyword(modifiers);
    int declarationFlags = modifiersToDeclarationFlags(modifiers);
    boolean isEnum = (staticFieldBinding.modifiers & ClassFileConstants.AccEnum)
        != 0;
    
    if (isEnum) {
      // Enum constants are marked compiler-generated in addition to their modifier flags.
      declarationFlags |= DeclFlags.DF_COMPILER_GENERATED;
    }
    
    staticField = classInfo.addStaticField(loc, declarationFlags, visibility, fieldName, type);

    // Keep track of newly created symbol
    tu.addGlobalReference(staticField);
    return staticField;
  }

  private void setDeclAstForStaticField(fe_global_variable_t staticField) {
    // Give the static field a declaration with a zero initializer.
    Declaration declaration = Declaration.create(staticField, IN_zero.create());
    // The declaration always uses a zero initializer; real initial values come from the
    // initializers recorded through addFieldDeclWithInit.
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
    // Fields are keyed on the original binding, so a parameterized view of a generic field
    // resolves to the same field_t as its declaration.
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
    int declarationFlags = modifiersToDeclarationFlags(fieldBinding.modifiers);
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
          return fieldDeclaration.isStatic();
        }));
    // partitioningBy always provides both the true and false keys, so these lists are never null,
    // only possibly empty.
    List<FieldDeclaration> staticFields = partitionedFields.get(true);
    List<FieldDeclaration> nonStaticFields = partitionedFields.get(false);

    // With missing types, skip fields without a binding.
    staticFields.stream().filter(staticFieldDeclaration -> {
      // Without missing-type handling, a null binding is not filtered out and will fail in the
      // calls below.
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
      // Every static field in this loop gets a zero-initialized declaration and is added to the
      // globals, whether or not it has an initializer.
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

    // This pass walks the unfiltered list, so Initializer blocks and fields skipped above for a
    // missing binding are still recorded when they have an initializer. Source order is kept here.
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
    // Null is emitted as integer 0 of type void*, matching the void* used for the null type in
    // xlateType.
    Expression nullPtr = E_intLit.create(loc, typeGen.get_void_p(), 0L);
    return nullPtr;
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
      E_intLit ret = E_intLit.create(loc, typeGen.get_java_int(), value);
      return ret;

    } else if (numberLiteral instanceof CharLiteral) {
      char value = val.charValue();
      // The char is widened to its code value for an integer literal, but keeps the Java char
      // type.
      E_intLit ret = E_intLit.create(loc, typeGen.get_java_char(), value);
      return ret;

    } else if (numberLiteral instanceof DoubleLiteral) {
      double value = val.doubleValue();
      E_floatLit ret = E_floatLit.create(loc, typeGen.get_java_double(), value);
      return ret;

    } else if (numberLiteral instanceof FloatLiteral) {
      float value = val.floatValue();
      E_floatLit ret = E_floatLit.create(loc, typeGen.get_java_float(), value);
      return ret;

    } else if (numberLiteral instanceof LongLiteral) {
      long value = val.longValue();
      E_intLit ret = E_intLit.create(loc, typeGen.get_java_long(), value);
      return ret;

    } else {
      throw new IllegalArgumentException(
          "Unrecognized NumberLiteral instance " + numberLiteral.getClass().toString());
    }
  }

}
