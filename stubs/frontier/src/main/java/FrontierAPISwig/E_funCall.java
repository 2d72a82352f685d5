// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class E_funCall.
package FrontierAPISwig;

public class E_funCall extends Expression {
    public static E_funCall create(EmitSourceRegion loc, type_t type, Expression func, java.util.ArrayList<Expression> args) {
        return new E_funCall().with("loc", loc, "type", type, "func", func, "args", args);
    }

    public void setIsMethodCall(boolean isMethodCall) {
        with("method-call", isMethodCall);
    }

    public void setIsEmitTimeVirtual(boolean isVirtual) {
        with("virtual", isVirtual);
    }
}
