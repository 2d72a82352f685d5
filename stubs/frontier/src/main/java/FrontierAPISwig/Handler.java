// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Handler.
package FrontierAPISwig;

public class Handler extends Proxy {
    public static Handler create(local_variable_t var, vector_type_t types, Object unused1, Object unused2, Object unused3, S_compound body) {
        return new Handler().with("type", var.get_type(), "var", var, "types", types == null ? null : types.list, "body", body);
    }
}
