// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class IN_aggregate.
package FrontierAPISwig;

public class IN_aggregate extends Initializer {
    public static IN_aggregate create(java.util.ArrayList<Initializer> inits, type_t type) {
        return new IN_aggregate().with("type", type, "inits", inits);
    }
}
