// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class type_t.
package FrontierAPISwig;

public class type_t extends Proxy {
    public static final class ComparisonFlags {
        public static final int CMP_FULL = 0;
    }

    public String kindName() {
        return getClass().getSimpleName();
    }

    public scalar_type_t ifscalar_type_tC() {
        return this instanceof scalar_type_t ? (scalar_type_t) this : null;
    }

    public pointer_type_t ifpointer_type_tC() {
        return this instanceof pointer_type_t ? (pointer_type_t) this : null;
    }

    public class_type_t ifclass_type_tC() {
        return this instanceof class_type_t ? (class_type_t) this : null;
    }

    public pointer_type_t aspointer_type_tC() {
        return (pointer_type_t) this;
    }

    public class_type_t asclass_type_tC() {
        return (class_type_t) this;
    }

    public boolean is_void() {
        return "void".equals(ref());
    }

    public boolean isPointerToUnknownType() {
        return this == unknown_type_t.get_pointer_unknown();
    }

    /** 0 when both types print the same. */
    public int compare(type_t other, int flags) {
        return ref().equals(other.ref()) ? 0 : 1;
    }
}
