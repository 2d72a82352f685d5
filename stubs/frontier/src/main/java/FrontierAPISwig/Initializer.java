// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Initializer.
package FrontierAPISwig;

public class Initializer extends Proxy {
}
