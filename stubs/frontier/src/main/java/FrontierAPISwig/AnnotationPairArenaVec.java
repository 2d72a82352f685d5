// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class AnnotationPairArenaVec.
package FrontierAPISwig;

public class AnnotationPairArenaVec {
    final java.util.List<AnnotationPair> list = new java.util.ArrayList<>();

    public static AnnotationPairArenaVec create() {
        return new AnnotationPairArenaVec();
    }

    public void push_back(AnnotationPair pair) {
        list.add(pair);
    }
}
