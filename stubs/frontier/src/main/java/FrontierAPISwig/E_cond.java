// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_cond.
package FrontierAPISwig;

public class E_cond extends Expression {
    public static E_cond create(EmitSourceRegion loc, type_t type, Expression cond, Expression thenExpr, Expression elseExpr, int kind) {
        return new E_cond().with("loc", loc, "type", type, "kind", named(CondExprKind.class, kind), "cond", cond, "then", thenExpr, "else", elseExpr);
    }
}
