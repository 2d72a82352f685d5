// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class EffectOp.
package FrontierAPISwig;

public final class EffectOp {
    public static final int EFF_PREINC = 0;
    public static final int EFF_PREDEC = 1;
    public static final int EFF_POSTINC = 2;
    public static final int EFF_POSTDEC = 3;
}
