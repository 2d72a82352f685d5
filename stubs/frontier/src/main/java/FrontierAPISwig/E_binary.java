// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_binary.
package FrontierAPISwig;

public class E_binary extends Expression {
    public static E_binary create(EmitSourceRegion loc, type_t type, Expression lhs, int op, Expression rhs) {
        return new E_binary().with("loc", loc, "type", type, "op", named(BinaryOp.class, op), "lhs", lhs, "rhs", rhs);
    }
}
