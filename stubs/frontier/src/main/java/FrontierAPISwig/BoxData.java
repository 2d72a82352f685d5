// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class BoxData.
package FrontierAPISwig;

public class BoxData extends Proxy {
}
