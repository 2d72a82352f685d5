// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Declaration.
package FrontierAPISwig;

public class Declaration extends Proxy {
    public static Declaration create(variable_t var, Initializer init) {
        return new Declaration().with("type", var.get_type(), "var", var, "init", init);
    }
}
