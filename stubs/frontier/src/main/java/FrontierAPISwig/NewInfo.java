// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class NewInfo.
package FrontierAPISwig;

public class NewInfo extends Proxy {
}
