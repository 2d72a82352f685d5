// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_unary.
package FrontierAPISwig;

public class E_unary extends Expression {
    public static E_unary create(EmitSourceRegion loc, type_t type, int op, Expression expr) {
        return new E_unary().with("loc", loc, "type", type, "op", named(UnaryOp.class, op), "expr", expr);
    }
}
