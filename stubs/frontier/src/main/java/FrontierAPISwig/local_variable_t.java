// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class local_variable_t.
package FrontierAPISwig;

public class local_variable_t extends local_or_param_t {
    public static local_variable_t create(EmitSourceRegion loc, int lang, int dflags, String name, type_t type, block_scope_t scope, long unused, function_t cleanup) {
        return new local_variable_t().with("name", name, "type", type, "loc", loc, "flags", flags(DeclFlags.class, dflags), "cleanup", cleanup);
    }
}
