// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_stringLit.
package FrontierAPISwig;

public class E_stringLit extends Expression {
    public static E_stringLit create(EmitSourceRegion loc, type_t type, String value) {
        return new E_stringLit().with("loc", loc, "type", type, "value", value);
    }

    public static E_stringLit create(EmitSourceRegion loc, type_t type, String value, Expression original) {
        return new E_stringLit().with("loc", loc, "type", type, "value", value, "original", original);
    }
}
