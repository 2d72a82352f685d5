// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class EmitSourceRegion.
package FrontierAPISwig;

public class EmitSourceRegion extends Proxy {
    private static final EmitSourceRegion UNKNOWN = new EmitSourceRegion(null, null, "?");
    private static final EmitSourceRegion BUILTIN = new EmitSourceRegion(null, null, "builtin");

    final EmitSourceLoc start;
    final EmitSourceLoc stop;
    private final String text;

    private EmitSourceRegion(EmitSourceLoc start, EmitSourceLoc stop, String text) {
        this.start = start;
        this.stop = stop;
        this.text = text;
    }

    public static EmitSourceRegion create(EmitSourceLoc start, EmitSourceLoc stop) {
        return new EmitSourceRegion(start, stop, start.line + ":" + start.column);
    }

    public static EmitSourceRegion getUnknownRegion() {
        return UNKNOWN;
    }

    public static EmitSourceRegion getBuiltinRegion() {
        return BUILTIN;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public int getLine() {
        return start == null ? 0 : start.line;
    }

    public int getColumn() {
        return start == null ? 0 : start.column;
    }

    /** 0 when both regions cover the same text of the same file. */
    public int compare(EmitSourceRegion other) {
        return key().equals(other.key()) ? 0 : 1;
    }

    private String key() {
        return start == null ? text : start.file + ":" + text + "-" + stop.line + ":" + stop.column;
    }

    @Override
    String ref() {
        return text;
    }
}
