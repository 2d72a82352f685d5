// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class BaseClassInit.
package FrontierAPISwig;

public class BaseClassInit extends CtorInit {
    public static BaseClassInit create(EmitSourceRegion loc, IN_ctor init, fe_class_type_t base) {
        return new BaseClassInit().with("loc", loc, "base", base, "init", init);
    }
}
