// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_effect.
package FrontierAPISwig;

public class E_effect extends Expression {
    public static E_effect create(EmitSourceRegion loc, type_t type, int op, Expression expr) {
        return new E_effect().with("loc", loc, "type", type, "op", named(EffectOp.class, op), "expr", expr);
    }
}
