// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class parameter_t.
package FrontierAPISwig;

public class parameter_t extends local_or_param_t {
    /** Also adds the parameter to {@code func}. */
    public static parameter_t create(EmitSourceRegion loc, int dflags, String name, type_t type, fe_function_t func, int index, vector_base_annotation_t annotations) {
        parameter_t param = new parameter_t().with("name", name, "type", type, "loc", loc, "flags", flags(DeclFlags.class, dflags), "index", index);
        if (annotations != null) {
            param.setAnnotations(annotations);
        }
        func.params.add(param);
        return param;
    }
}
