// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class EmitSourceLoc.
package FrontierAPISwig;

public class EmitSourceLoc {
    final String file;
    final int line;
    final int column;

    EmitSourceLoc(String file, int line, int column) {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public static EmitSourceLoc create(String file, int line, int column) {
        return new EmitSourceLoc(file, line, column);
    }

    public static EmitSourceRegion getUnknownRegion() {
        return EmitSourceRegion.getUnknownRegion();
    }
}
