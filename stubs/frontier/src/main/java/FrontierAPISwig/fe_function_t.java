// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class fe_function_t.
package FrontierAPISwig;

public class fe_function_t extends function_t {
    final java.util.List<parameter_t> params = new java.util.ArrayList<>();

    public static fe_function_t create(int lang, int dflags, String name, EmitSourceRegion loc, function_type_t type, int access, boolean isConstructor, boolean unused, alternative_names_t names) {
        return new fe_function_t().with("name", name, "type", type, "loc", loc, "flags", flags(DeclFlags.class, dflags),
                "access", named(AccessKeyword.class, access), "ctor", isConstructor, "names", names);
    }

    public String getName() {
        return (String) get("name");
    }

    public String get_pretty_name() {
        return getName();
    }

    public function_type_t get_type() {
        return (function_type_t) get("type");
    }

    public type_t get_return_type() {
        return get_type().get_return_type();
    }

    public int getDflags() {
        return value("flags");
    }

    public int getDeclFlags() {
        return value("flags");
    }

    public void setDflags(int dflags) {
        with("flags", flags(DeclFlags.class, dflags));
    }

    public boolean is_virtual() {
        return (getDflags() & DeclFlags.DF_VIRTUAL) != 0;
    }

    public EmitSourceRegion getDeclLoc() {
        return (EmitSourceRegion) get("loc");
    }

    public void setDeclLoc(EmitSourceRegion loc) {
        with("loc", loc);
    }

    public void setInits(java.util.ArrayList<CtorInit> inits) {
        with("inits", inits);
    }

    public void setBody(S_compound body) {
        with("body", body);
    }
}
