// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_cast.
package FrontierAPISwig;

public class E_cast extends Expression {
    public static E_cast create(EmitSourceRegion loc, type_t type, Expression expr, int castKind) {
        return new E_cast().with("loc", loc, "type", type, "ckind", named(CastKind.class, castKind), "expr", expr);
    }

    @Override
    public int kind() {
        return Kind.E_CAST;
    }

    public int getCkind() {
        return value("ckind");
    }
}
