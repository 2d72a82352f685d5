// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class IN_arrayDims.
package FrontierAPISwig;

public class IN_arrayDims extends Initializer {
    public static IN_arrayDims create(java.util.ArrayList<Expression> dims) {
        return new IN_arrayDims().with("dims", dims);
    }
}
