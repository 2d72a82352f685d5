// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class class_type_t.
package FrontierAPISwig;

public class class_type_t extends type_t {
    public String get_name() {
        return (String) get("name");
    }

    public fe_class_type_t asfe_class_type_t() {
        return (fe_class_type_t) this;
    }

    public fe_class_type_t asfe_class_type_tC() {
        return (fe_class_type_t) this;
    }

    @Override
    String ref() {
        return get_name();
    }
}
