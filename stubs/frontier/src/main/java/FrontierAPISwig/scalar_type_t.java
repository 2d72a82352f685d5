// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class scalar_type_t.
package FrontierAPISwig;

public class scalar_type_t extends type_t {
    scalar_type_t(String name, int size) {
        with("name", name, "size", size);
    }

    public java.math.BigInteger get_type_size() {
        return java.math.BigInteger.valueOf(value("size"));
    }

    @Override
    String ref() {
        return (String) get("name");
    }
}
