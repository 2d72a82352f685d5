// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class BitmapByte.
package FrontierAPISwig;

public class BitmapByte {
}
