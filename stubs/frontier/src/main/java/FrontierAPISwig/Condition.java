// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class Condition.
package FrontierAPISwig;

public class Condition extends Proxy {
}
