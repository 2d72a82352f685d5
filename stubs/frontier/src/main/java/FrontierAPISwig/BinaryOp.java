// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class BinaryOp.
package FrontierAPISwig;

public final class BinaryOp {
    public static final int BIN_PLUS = 0;
    public static final int BIN_MINUS = 1;
    public static final int BIN_MULT = 2;
    public static final int BIN_DIV = 3;
    public static final int BIN_MOD = 4;
    public static final int BIN_LSHIFT = 5;
    public static final int BIN_RSHIFT = 6;
    public static final int BIN_URSHIFT = 7;
    public static final int BIN_LESS = 8;
    public static final int BIN_GREATER = 9;
    public static final int BIN_LESSEQ = 10;
    public static final int BIN_GREATEREQ = 11;
    public static final int BIN_EQUAL = 12;
    public static final int BIN_NOTEQUAL = 13;
    public static final int BIN_BITAND = 14;
    public static final int BIN_BITXOR = 15;
    public static final int BIN_BITOR = 16;
    public static final int BIN_AND = 17;
    public static final int BIN_OR = 18;
    public static final int BIN_ASSIGN = 19;
    public static final int BIN_COMMA = 20;
    public static final int BIN_STRCAT = 21;
}
