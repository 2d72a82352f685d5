// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class field_t.
package FrontierAPISwig;

public class field_t extends symbol_t {
    public static final int not_a_bit_field = 0;

    public String get_name() {
        return (String) get("name");
    }

    public type_t get_type() {
        return (type_t) get("type");
    }

    public fe_class_type_t get_owner_class() {
        return (fe_class_type_t) get("owner");
    }

    public int getDflags() {
        return value("flags");
    }

    public void setDflags(int dflags) {
        with("flags", flags(DeclFlags.class, dflags));
    }

    public void set_location(EmitSourceRegion loc) {
        with("loc", loc);
    }

    public void setAnnotations(vector_annotation_t annotations) {
        with("annotations", annotations.list);
    }

    @Override
    String ref() {
        return get_owner_class().get_name() + "." + get_name();
    }
}
