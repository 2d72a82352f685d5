// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_floatLit.
package FrontierAPISwig;

public class E_floatLit extends Expression {
    public static E_floatLit create(EmitSourceRegion loc, type_t type, double value) {
        return new E_floatLit().with("loc", loc, "type", type, "value", value);
    }

    public static E_floatLit create(EmitSourceRegion loc, type_t type, double value, Expression original) {
        return new E_floatLit().with("loc", loc, "type", type, "value", value, "original", original);
    }
}
