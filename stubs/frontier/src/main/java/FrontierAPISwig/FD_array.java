// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class FD_array.
package FrontierAPISwig;

public class FD_array extends ForeachData {
    public static FD_array create(BoxData boxData) {
        return new FD_array().with("box", boxData);
    }
}
