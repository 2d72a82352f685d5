// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class local_or_param_t.
package FrontierAPISwig;

public class local_or_param_t extends variable_t {
    public void setLoc(EmitSourceRegion loc) {
        with("loc", loc);
    }

    public int getDeclFlags() {
        return value("flags");
    }

    public void setAnnotations(vector_base_annotation_t annotations) {
        with("annotations", annotations.list);
    }
}
