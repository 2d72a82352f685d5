// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class ForeachData.
package FrontierAPISwig;

public class ForeachData extends Proxy {
}
