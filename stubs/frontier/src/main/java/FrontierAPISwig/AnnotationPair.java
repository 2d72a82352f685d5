// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class AnnotationPair.
package FrontierAPISwig;

public class AnnotationPair extends Proxy {
    public static AnnotationPair createc(String name, Initializer value, int isImplicit) {
        return new AnnotationPair().with("name", name, "implicit", named(PossiblyImplicit.class, isImplicit), "value", value);
    }
}
