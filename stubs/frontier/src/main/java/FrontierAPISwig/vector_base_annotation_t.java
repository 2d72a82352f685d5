// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class vector_base_annotation_t.
package FrontierAPISwig;

public class vector_base_annotation_t {
    final java.util.List<Annotation> list = new java.util.ArrayList<>();
}
