// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_new.
package FrontierAPISwig;

public class E_new extends Expression {
    public static E_new create(EmitSourceRegion loc, type_t type, NewInfo newInfo) {
        return new E_new().with("loc", loc, "type", type, "info", newInfo);
    }
}
