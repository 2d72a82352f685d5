// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class symbol_t.
package FrontierAPISwig;

public class symbol_t extends Proxy {
    @Override
    String ref() {
        return (String) get("name");
    }
}
