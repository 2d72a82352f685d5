// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class IN_annotation.
package FrontierAPISwig;

public class IN_annotation extends Initializer {
    public static IN_annotation create(Annotation annotation) {
        return new IN_annotation().with("annotation", annotation);
    }
}
