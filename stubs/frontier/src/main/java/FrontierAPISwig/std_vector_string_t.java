// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class std_vector_string_t.
package FrontierAPISwig;

public class std_vector_string_t {
    final java.util.List<String> list = new java.util.ArrayList<>();

    public void add(String s) {
        list.add(s);
    }
}
