// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class vector_type_t.
package FrontierAPISwig;

public class vector_type_t {
    final java.util.List<type_t> list = new java.util.ArrayList<>();

    public static vector_type_t create() {
        return new vector_type_t();
    }

    public void push_back(type_t type) {
        list.add(type);
    }
}
