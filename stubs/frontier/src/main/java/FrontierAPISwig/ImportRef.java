// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class ImportRef.
package FrontierAPISwig;

public class ImportRef extends Proxy {
    public static ImportRef create(String text) {
        return new ImportRef().with("text", text);
    }
}
