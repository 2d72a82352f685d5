// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class InputFile.
package FrontierAPISwig;

public class InputFile extends Proxy {
    public static InputFile create(String name, String packageName, int kind, int origin, boolean isPrimary, String encoding, String unused, String contents) {
        return new InputFile().with("name", name, "package", packageName, "encoding", encoding,
                "kind", named(EmitFileKind.class, kind), "origin", named(EmitFileOrigin.class, origin));
    }

    public String getFileNameStr() {
        return (String) get("name");
    }
}
