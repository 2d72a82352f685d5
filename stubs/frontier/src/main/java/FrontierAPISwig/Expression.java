// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Expression.
package FrontierAPISwig;

public class Expression extends Proxy {
    /** Expression kinds; only the cast's is asked for. */
    public static final class Kind {
        public static final int E_CAST = 1;
    }

    public int kind() {
        return 0;
    }

    public EmitSourceRegion getLoc() {
        return (EmitSourceRegion) get("loc");
    }

    public type_t getType() {
        return (type_t) get("type");
    }

    public type_t get_type_t() {
        return getType();
    }

    public void setType(type_t type) {
        with("type", type);
    }

    public void setIsImplicit(int isImplicit) {
        with("implicit", named(PossiblyImplicit.class, isImplicit));
    }
}
