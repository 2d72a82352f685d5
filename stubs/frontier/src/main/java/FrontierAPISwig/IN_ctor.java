// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class IN_ctor.
package FrontierAPISwig;

public class IN_ctor extends Initializer {
    public static IN_ctor create(fe_function_t ctor, Expression outer, java.util.ArrayList<Expression> args, java.util.ArrayList<Expression> capturedArgs) {
        return new IN_ctor().with("ctor", ctor, "outer", outer, "args", args, "captured", capturedArgs);
    }
}
