package com.drarinex.capture.javaswigast;
import FrontierAPISwig.BinaryOp;
import FrontierAPISwig.CastKind;
import FrontierAPISwig.E_arraylength;
import FrontierAPISwig.E_binary;
import FrontierAPISwig.E_cast;
import FrontierAPISwig.E_deref;
import FrontierAPISwig.E_fieldAcc;
import FrontierAPISwig.E_variable;
import FrontierAPISwig.EmitSourceRegion;
import FrontierAPISwig.Expression;
import FrontierAPISwig.PossiblyImplicit;
import FrontierAPISwig.XrefVerb;
import FrontierAPISwig.fe_global_variable_t;
import FrontierAPISwig.field_t;
import FrontierAPISwig.local_or_param_t;
import FrontierAPISwig.type_t;
import FrontierAPISwig.variable_t;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.QualifiedThisReference;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.ast.ThisReference;
import org.eclipse.jdt.internal.compiler.impl.Constant;
import org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.eclipse.jdt.internal.compiler.lookup.LocalVariableBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeIds;
import org.eclipse.jdt.internal.compiler.lookup.VariableBinding;

/**
 * Translates Eclipse compiler references to fields, variables and 'this' into Drarinex AST
 * expressions, using currentMethod and currentClass as the translation context.
 */
public class InternalASTEmitter {
    MethodInfo currentMethod;

    /**
     * Pairs a source region with a column, which EmitSourceRegion does not carry, so
     * cross-references can point at the exact token.
     */
    static class ExtendedEmitSourceRegion {
        EmitSourceRegion loc;
        int column;

        @Override
        public String toString() {
            return (loc != null ? loc.getLine() + ":" + column : "uninitialized ExtendedEmitSourceRegion");
        }
    }

    /**
     * Whether to emit an unimplemented expression instead of failing when types or bindings are missing
     */
    boolean handleMissingTypes;

    ClassInfo currentClass;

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
        ClassInfo currentClass = (currentMethod.isLambda() ? currentMethod.lambdaOwnerClass : this.currentClass);
        // A field inherited from a superclass still needs an explicit upcast of 'this' so the
        // access names the class that actually declares it.
        if (fieldReference.receiver.isThis() && currentClass.isSubclassOf(ownerClass)) {
            receiver = E_cast.create(receiver.getLoc(),
                    ownerClass.getDrarinexType(),
                    receiver,
                    PossiblyImplicit.PI_EXPLICIT);
        } else if (fieldReference.receiver.isSuper() && ownerClass != currentClass.superClass){
            // The field is declared further up the superclass chain: cast step by step up to its owner.
            for (ClassInfo classInfo = currentClass.superClass.superClass; classInfo != null; classInfo = classInfo.superClass) {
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
        boolean accessInnerClassSyntheticFieldDirectly = ((name.startsWith("val$") || name.equals("this$0")) && ownerClass == currentClass);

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
        Expression fieldExpr;

        if (ownerClass != currentClass) {
            if (currentMethod.isLambda()) {
                // In a lambda, the enclosing instance is reached through the captured 'this' field
                // instead of walking the enclosing classes.
                field_t syntheticThisField = currentClass.getField("__drarinex_captured_this");
                // Assumes the lambda wrapper class declares the captured-this field; it is not
                // checked for null here.
                Expression syntheticFieldAccess = E_fieldAcc.create(loc, syntheticThisField.get_type(),
                        thisDeref, syntheticThisField);
                // getEnclosingClasses(true) includes the lambda owner itself, so a field inherited
                // by the owner also triggers the cast.
                boolean fromSuperClass =
                        currentMethod.lambdaOwnerClass.getEnclosingClasses(true).stream().anyMatch(classInfo -> classInfo.isSubclassOf(ownerClass));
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

                        fieldExpr = E_fieldAcc.create(loc, field.get_type(), thisDeref, field);
                        return fieldExpr;
                    } else {
                        field_t outerThis = classInfo.getField("this$0");
                        if (handleMissingTypes && outerThis == null) {
                            return createUnimplementedExpression(loc);
                        }
                        // When handleMissingTypes is off, a missing this$0 is created on demand
                        // rather than treated as an error.
                        if (outerThis == null) {
                            // The enclosing class lacks its synthetic outer 'this' field; add it
                            classInfo.addSyntheticThisFieldForNestedClass();
                            outerThis = classInfo.getField("this$0");
                        }
                        thisVar = E_fieldAcc.create(loc,
                                outerThis.get_type(),
                                thisDeref, outerThis);

                        // Only the outermost dereference is implicit, unless this$0 itself is accessed
                        isImplicit = ((classInfo.enclosingClass == ownerClass) && !name.equals("this$0") ? PossiblyImplicit.PI_IMPLICIT : PossiblyImplicit.PI_EXPLICIT);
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
        fieldExpr = E_fieldAcc.create(loc, field.get_type(), thisDeref, field);
        return fieldExpr;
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

            E_variable varExpr = E_variable.create(loc,
                    var.get_type(),
                    var);
            return varExpr;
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
            return createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass);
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
        field_t outerThis = currentClass.getField("this$0");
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
            outerThis = classInfo.getField("this$0");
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
            return createSingleNameFieldReference(loc, "__drarinex_captured_this", currentClass);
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
}
