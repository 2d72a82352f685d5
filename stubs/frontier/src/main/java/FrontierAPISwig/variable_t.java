// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class variable_t.
package FrontierAPISwig;

public class variable_t extends symbol_t {
    public type_t get_type() {
        return (type_t) get("type");
    }

    public type_t getType() {
        return get_type();
    }

    public void setDflags(int dflags) {
        with("flags", flags(DeclFlags.class, dflags));
    }
}
