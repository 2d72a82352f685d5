// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_throw.
package FrontierAPISwig;

public class E_throw extends Expression {
    public static E_throw create(EmitSourceRegion loc, type_t type, Expression expr) {
        return new E_throw().with("loc", loc, "type", type, "expr", expr);
    }
}
