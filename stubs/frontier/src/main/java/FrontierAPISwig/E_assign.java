// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_assign.
package FrontierAPISwig;

public class E_assign extends Expression {
    public static E_assign create(EmitSourceRegion loc, type_t type, Expression lhs, int op, Expression rhs) {
        return new E_assign().with("loc", loc, "type", type, "op", named(BinaryOp.class, op), "lhs", lhs, "rhs", rhs);
    }
}
