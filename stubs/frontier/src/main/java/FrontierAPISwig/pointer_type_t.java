// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class pointer_type_t.
package FrontierAPISwig;

public class pointer_type_t extends type_t {
    pointer_type_t(type_t pointedTo) {
        with("to", pointedTo);
    }

    public type_t get_pointed_to() {
        return (type_t) get("to");
    }

    public java.math.BigInteger get_type_size() {
        return java.math.BigInteger.valueOf(8);
    }

    @Override
    String ref() {
        return get_pointed_to().ref() + "*";
    }
}
