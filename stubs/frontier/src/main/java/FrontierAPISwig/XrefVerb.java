// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class XrefVerb.
package FrontierAPISwig;

public final class XrefVerb {
    public static final int DECLARE = 0;
    public static final int USE = 1;
    public static final int MODIFY = 2;
    public static final int CALL = 3;
}
