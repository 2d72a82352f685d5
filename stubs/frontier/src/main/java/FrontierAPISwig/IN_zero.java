// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class IN_zero.
package FrontierAPISwig;

public class IN_zero extends Initializer {
    public static IN_zero create() {
        return new IN_zero();
    }
}
