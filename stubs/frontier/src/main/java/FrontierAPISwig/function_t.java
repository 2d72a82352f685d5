// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class function_t.
package FrontierAPISwig;

public class function_t extends symbol_t {
}
