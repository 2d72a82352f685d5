// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Annotation.
package FrontierAPISwig;

public class Annotation extends Proxy {
    public static Annotation create(fe_class_type_t type) {
        return new Annotation().with("class", type);
    }

    public void setContents(AnnotationPairArenaVec contents) {
        with("pairs", contents.list);
    }
}
