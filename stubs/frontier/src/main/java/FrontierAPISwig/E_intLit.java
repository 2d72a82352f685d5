// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_intLit.
package FrontierAPISwig;

public class E_intLit extends Expression {
    public static E_intLit create(EmitSourceRegion loc, type_t type, long value) {
        return new E_intLit().with("loc", loc, "type", type, "value", value);
    }

    public static E_intLit create(EmitSourceRegion loc, type_t type, long value, Expression original) {
        return new E_intLit().with("loc", loc, "type", type, "value", value, "original", original);
    }
}
