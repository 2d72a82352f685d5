// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class unknown_type_t.
package FrontierAPISwig;

public class unknown_type_t extends type_t {
    private static final pointer_type_t POINTER_UNKNOWN = new pointer_type_t(new unknown_type_t());

    public static type_t get_pointer_unknown() {
        return POINTER_UNKNOWN;
    }

    @Override
    String ref() {
        return "unknown";
    }
}
