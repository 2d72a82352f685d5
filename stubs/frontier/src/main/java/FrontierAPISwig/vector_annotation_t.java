// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class vector_annotation_t.
package FrontierAPISwig;

public class vector_annotation_t extends vector_base_annotation_t {
    public static vector_annotation_t create() {
        return new vector_annotation_t();
    }

    public void push_back(Annotation annotation) {
        list.add(annotation);
    }

    public boolean empty() {
        return list.isEmpty();
    }
}
