// Stand-in for the native analysis library (swig-java-ast): its SWIG proxy class TranslationUnit.
package FrontierAPISwig;

public class TranslationUnit {
    final InputFile file;
    final java.util.Set<InputFile> sourceFiles = new java.util.LinkedHashSet<>();
    final java.util.Set<fe_class_type_t> classes = new java.util.LinkedHashSet<>();
    final java.util.Set<fe_class_type_t> classDefinitions = new java.util.LinkedHashSet<>();
    final java.util.Set<fe_function_t> functions = new java.util.LinkedHashSet<>();
    final java.util.Set<fe_function_t> functionReferences = new java.util.LinkedHashSet<>();
    final java.util.Set<fe_global_variable_t> globals = new java.util.LinkedHashSet<>();
    final java.util.Set<fe_global_variable_t> globalReferences = new java.util.LinkedHashSet<>();
    final java.util.Set<field_t> fieldReferences = new java.util.LinkedHashSet<>();
    final java.util.List<ImportRef> importRefs = new java.util.ArrayList<>();
    final java.util.List<String> xrefs = new java.util.ArrayList<>();
    boolean isFailure;
    boolean hadRecoverableErrors;

    private TranslationUnit(InputFile file) {
        this.file = file;
    }

    /** Also records the unit in the current invocation. */
    public static TranslationUnit create(int lang, InputFile file, boolean unused) {
        TranslationUnit tu = new TranslationUnit(file);
        PerInvocationInfo.getInvocInfo().units.add(tu);
        return tu;
    }

    public void addSourceFile(InputFile file) {
        sourceFiles.add(file);
    }

    public void addClass(fe_class_type_t clazz) {
        classes.add(clazz);
    }

    public void makeClassDefinition(fe_class_type_t clazz) {
        classDefinitions.add(clazz);
    }

    public void addFunction(fe_function_t func) {
        functions.add(func);
    }

    public void addFunctionReference(fe_function_t func) {
        functionReferences.add(func);
    }

    public void addGlobal(fe_global_variable_t global) {
        globals.add(global);
    }

    public void addGlobalReference(fe_global_variable_t global) {
        globalReferences.add(global);
    }

    public void addFieldReference(field_t field) {
        fieldReferences.add(field);
    }

    public void addImportRef(ImportRef importRef) {
        importRefs.add(importRef);
    }

    public void addXref(symbol_t sym, EmitSourceRegion loc, int column, int verb) {
        xref(sym.ref(), loc, column, verb, "");
    }

    public void addXref(class_type_t clazz, EmitSourceRegion loc, int column, int verb) {
        xref(clazz.ref(), loc, column, verb, "");
    }

    public void addLocalXref(local_or_param_t var, EmitSourceRegion loc, int column, int verb, fe_function_t func) {
        xref(var.ref(), loc, column, verb, " in=" + func.ref());
    }

    /** {@code column}, when not 0, is the exact column of a region starting at column 255 or later. */
    private void xref(String symbol, EmitSourceRegion loc, int column, int verb, String rest) {
        String at = column == 0 ? loc.ref() : loc.getLine() + ":" + column;
        xrefs.add("xref " + Proxy.named(XrefVerb.class, verb) + " " + symbol + " @" + at + rest);
    }

    public void setIsFailure(boolean isFailure) {
        this.isFailure = isFailure;
    }

    public void setHadRecoverableErrors(boolean hadRecoverableErrors) {
        this.hadRecoverableErrors = hadRecoverableErrors;
    }
}
