// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class fe_class_type_t.
package FrontierAPISwig;

public class fe_class_type_t extends class_type_t {
    final java.util.List<field_t> fields = new java.util.ArrayList<>();
    final java.util.List<fe_global_variable_t> staticFields = new java.util.ArrayList<>();
    final java.util.List<fe_function_t> methods = new java.util.ArrayList<>();
    final java.util.List<class_type_t> parents = new java.util.ArrayList<>();

    public static fe_class_type_t create(String name, EmitSourceRegion loc, int lang, int classKey, int dflags, int access, int size) {
        return new fe_class_type_t().with("name", name, "loc", loc, "key", named(ClassKey.class, classKey), "flags", flags(DeclFlags.class, dflags),
                "access", named(AccessKeyword.class, access), "size", size, "parents", null);
    }

    public field_t addField(EmitSourceRegion loc, int dflags, int access, String name, int index, type_t type, boolean isBitField, int bitFieldWidth, int offset, long bitOffset, boolean isPacked) {
        field_t field = new field_t().with("name", name, "type", type, "loc", loc, "flags", flags(DeclFlags.class, dflags),
                "access", named(AccessKeyword.class, access), "index", index, "offset", offset, "owner", this);
        fields.add(field);
        return field;
    }

    public fe_global_variable_t addStaticField(int lang, EmitSourceRegion loc, int dflags, int access, String name, type_t type) {
        fe_global_variable_t staticField = new fe_global_variable_t().with("name", name, "type", type, "loc", loc,
                "flags", flags(DeclFlags.class, dflags), "access", named(AccessKeyword.class, access));
        staticFields.add(staticField);
        return staticField;
    }

    public void addMethod(fe_function_t method) {
        methods.add(method);
    }

    public class_type_t asclass_or_instantiation_ptr() {
        return this;
    }

    public void addSimpleParent(class_type_t parent) {
        parents.add(parent);
        with("parents", parents);
    }

    public boolean is_java_array() {
        return value("key") == ClassKey.CK_ARRAY;
    }

    public void setArrayElement(type_t element, int dimensions) {
        with("element", element, "dims", dimensions);
    }

    public type_t getArrayElement() {
        return (type_t) get("element");
    }

    public EmitSourceRegion getDeclLoc() {
        return (EmitSourceRegion) get("loc");
    }

    public void setDeclLoc(EmitSourceRegion loc) {
        with("loc", loc);
    }

    public int get_dflags() {
        return value("flags");
    }

    public String get_pretty_name() {
        return get_name();
    }

    public void setMemberOfClass(String outer) {
        with("member-of", outer);
    }

    public void setSize(int size) {
        with("size", size);
    }

    public void setClassAnnotations(vector_annotation_t annotations) {
        with("annotations", annotations.list);
    }

    public void addMethodAnnotations(fe_function_t method, vector_annotation_t annotations) {
        method.with("annotations", annotations.list);
    }

    public void addStaticFieldAnnotations(fe_global_variable_t staticField, vector_annotation_t annotations) {
        staticField.with("annotations", annotations.list);
    }
}
