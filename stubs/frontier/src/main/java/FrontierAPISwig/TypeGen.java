// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class TypeGen.
package FrontierAPISwig;

public class TypeGen {
    private final scalar_type_t javaBoolean = new scalar_type_t("boolean", 1);
    private final scalar_type_t javaByte = new scalar_type_t("byte", 1);
    private final scalar_type_t javaChar = new scalar_type_t("char", 2);
    private final scalar_type_t javaShort = new scalar_type_t("short", 2);
    private final scalar_type_t javaInt = new scalar_type_t("int", 4);
    private final scalar_type_t javaLong = new scalar_type_t("long", 8);
    private final scalar_type_t javaFloat = new scalar_type_t("float", 4);
    private final scalar_type_t javaDouble = new scalar_type_t("double", 8);
    private final scalar_type_t voidType = new scalar_type_t("void", 0);
    private final pointer_type_t voidPointer = new pointer_type_t(voidType);

    public scalar_type_t get_java_boolean() {
        return javaBoolean;
    }

    public scalar_type_t get_java_byte() {
        return javaByte;
    }

    public scalar_type_t get_java_char() {
        return javaChar;
    }

    public scalar_type_t get_java_short() {
        return javaShort;
    }

    public scalar_type_t get_java_int() {
        return javaInt;
    }

    public scalar_type_t get_java_long() {
        return javaLong;
    }

    public scalar_type_t get_java_float() {
        return javaFloat;
    }

    public scalar_type_t get_java_double() {
        return javaDouble;
    }

    public scalar_type_t get_void() {
        return voidType;
    }

    public pointer_type_t get_void_p() {
        return voidPointer;
    }

    public pointer_type_t make_VM_ref(fe_class_type_t clazz) {
        return new pointer_type_t(clazz);
    }
}
