// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class JavaNewInfo.
package FrontierAPISwig;

public class JavaNewInfo extends NewInfo {
    public static JavaNewInfo create(Initializer init, fe_class_type_t clazz, int isImplicit) {
        return new JavaNewInfo().with("class", clazz, "implicit", named(PossiblyImplicit.class, isImplicit), "init", init);
    }
}
