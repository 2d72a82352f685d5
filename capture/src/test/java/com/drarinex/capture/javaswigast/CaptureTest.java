/*
 * Captures one source file, written to cover many Java constructs, once with each front end in a
 * shared @BeforeAll step, then matches the emitted text IR. The checks cover statement and
 * expression nodes with their types and line:column positions, implicit casts and boxing made
 * explicit, switch case values, lambdas turned into generated classes, and inner classes reaching
 * their outer instance. Results are kept in static maps keyed by "eclipse" and "jack", so each
 * parameterized test reads the capture of whichever front end it is given. The last two tests run
 * their own captures in subfolders of the same temporary folder.
 */
package com.drarinex.capture.javaswigast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 1 and 2: capture with the Eclipse and with the Jack front end, and the translation rules. */
class CaptureTest {
    static final String SOURCE = String.join("\n",
        "package a;",
        "import java.util.*;",
        "import java.util.function.*;",
        "public class B {",
        "    private int y = 3;",
        "    static final String S;",
        "    static { S = \"s\"; }",
        "    int f(int x) { return x + 1; }",
        "    interface Shape { double area(); }",
        "    enum Color { RED, GREEN }",
        "    class Inner { int g() { return y; } }",
        "    <T extends Comparable<T>> T max(T p, T q) { return p.compareTo(q) > 0 ? p : q; }",
        "    String all(List<Integer> xs, String s, Color c) throws Exception {",
        "        long total = 0;",
        "        Integer boxed = 5;",
        "        int unboxed = boxed;",
        "        int[] arr = new int[3];",
        "        arr[0] = unboxed;",
        "        for (int i = 0; i < arr.length; i++) total += arr[i];",
        "        for (Integer v : xs) total += v;",
        "        int k = 0;",
        "        while (k < 2) k++;",
        "        do { k--; } while (k > 0);",
        "        outer: for (int i = 0; i < 2; i++) { if (i == 1) continue outer; break outer; }",
        "        switch (k) { case 0: k = 1; break; default: k = 2; }",
        "        switch (s) { case \"a\": k = 3; break; default: break; }",
        "        switch (c) { case RED: k = 5; break; case GREEN: k = 6; break; }",
        "        try { k = k / 1; } catch (ArithmeticException e) { k = 0; } finally { k++; }",
        "        try (java.io.StringReader r = new java.io.StringReader(s)) { r.read(); }",
        "        synchronized (this) { k++; }",
        "        assert k > 0 : \"positive\";",
        "        if (k < 0) throw new IllegalStateException(\"neg\");",
        "        Function<Integer, Integer> inc = v -> v + 1;",
        "        Supplier<String> sup = this::toString;",
        "        Runnable run = new Runnable() { public void run() { } };",
        "        class Local { int z = 1; }",
        "        return \"t\" + total + inc.apply(1) + sup.get() + new Local().z + new Inner().g() + max(s, s);",
        "    }",
        "    @Deprecated void annotated() {}",
        "}",
        "");

    /**
     * Filled once by captureWithBothFrontEnds and only read afterwards by the tests.
     */
    static final Map<String, String> emits = new HashMap<>();
    static final Map<String, Capture> runs = new HashMap<>();
    @TempDir static Path dir;

    @BeforeAll
    static void captureWithBothFrontEnds() throws Exception {
        Capture.write(dir, "src/a/B.java", SOURCE);
        // Each front end gets its own emit and tmp folder, so the outputs of the two runs never
        // mix.
        for (String fe : new String[] {"eclipse", "jack"}) {
            Files.createDirectories(dir.resolve("tmp-" + fe));
            // Only the jack run is given --output_dir out, which
            // jackFrontEndCapturesTheUnitAndNamesTheDex checks in output_file_names.txt.
            String[] args = fe.equals("jack")
                ? new String[] {"-j", "--dir", "emit-jack", "--tmp_dir", "tmp-jack", "--output_dir", "out", "src/a/B.java"}
                : new String[] {"--dir", "emit-eclipse", "--tmp_dir", "tmp-eclipse", "src/a/B.java"};
            runs.put(fe, Capture.run(dir, args));
            emits.put(fe, Capture.emitted(dir.resolve("emit-" + fe)));
        }
    }

    /** The lines of one emitted function: its header line and everything indented under it. */
    static String function(String emit, String name) {
        // Matches the header line "function <name> " and then every following line that starts
        // with two spaces, stopping at the first line with less indent. Pattern.quote is needed
        // because names hold regex characters such as "(", ")", "." and "$".
        Matcher m = Pattern.compile("(?m)^function " + Pattern.quote(name) + " .*\\n(  .*\\n)*").matcher(emit);
        assertTrue(m.find(), "no function " + name + " in\n" + emit);
        return m.group();
    }

    static void assertLines(String text, String... regexes) {
        // The separator is the two characters backslash and n, so the joined regex needs the given
        // lines to follow one another directly. Each argument is a regex, which is why callers
        // escape [, ], (, ), $ and *.
        String joined = String.join("\\n", regexes);
        assertTrue(Pattern.compile(joined).matcher(text).find(), "expected\n" + joined + "\nin\n" + text);
    }

    @Test
    void eclipseFrontEndCapturesTheUnit() throws Exception {
        Capture run = runs.get("eclipse");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Using Eclipse FE"), run.toString());
        String emit = emits.get("eclipse");
        // The emit names the source by its real absolute path, so symlinks in the temporary folder
        // are resolved before comparing.
        assertTrue(emit.startsWith("source " + dir.resolve("src/a/B.java").toRealPath() + " package=\"a\""), emit);
        assertTrue(emit.contains("failure=false recoverable-errors=false"), emit);
        assertLines(function(emit, "a.B.f(int)int"),
            "    stmts\\[0\\]: S_return @8:20",
            "      expr: E_binary int @8:27 op=BIN_PLUS",
            "        lhs: E_variable int @8:27 var=x",
            "        rhs: E_intLit int @8:31 value=1");
        // By Java binary naming, a.B$1 is the anonymous Runnable and a.B$1Local is the local class
        // declared inside all.
        for (String cls : new String[] {"a.B", "a.B$Inner", "a.B$Shape", "a.B$Color", "a.B$1", "a.B$1Local"}) {
            assertTrue(emit.contains("\nclass " + cls + " @"), cls);
        }
        assertTrue(emit.contains("annotations[0]: Annotation class=java.lang.Deprecated"), emit);
        // The assertion message treats any E_other node as an error or unimplemented node, so the
        // whole emit must be free of it.
        assertFalse(emit.contains("E_other"), "an error or unimplemented node in\n" + emit);
    }

    @Test
    void jackFrontEndCapturesTheUnitAndNamesTheDex() throws Exception {
        Capture run = runs.get("jack");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Using Jack FE"), run.toString());
        // The file must hold exactly "out/classes.dex" and a newline, derived from --output_dir
        // out and written under --tmp_dir tmp-jack.
        assertEquals("out/classes.dex\n", Files.readString(dir.resolve("tmp-jack/output_file_names.txt")));
        String emit = emits.get("jack");
        // Unlike the eclipse check, this one matches only the expression lines and leaves out the
        // stmts[0] header.
        assertLines(function(emit, "a.B.f(int)int"),
            "      expr: E_binary int @8:27 op=BIN_PLUS",
            "        lhs: E_variable int @8:27 var=x",
            "        rhs: E_intLit int @8:31 value=1");
        assertTrue(emit.contains("annotations[0]: Annotation class=java.lang.Deprecated"), emit);
        assertFalse(emit.contains("E_other"), "an error or unimplemented node in\n" + emit);
    }

    @ParameterizedTest
    @ValueSource(strings = {"eclipse", "jack"})
    void implicitConversionsAreExplicitInTheIr(String fe) {
        // The function is named with the erased parameter types, so List<Integer> appears as
        // java.util.List.
        String all = function(emits.get(fe), "a.B.all(java.util.List, java.lang.String, a.B$Color)java.lang.String");
        // int literal widened to long, int boxed and unboxed through the wrapper's methods
        assertLines(all,
            "          expr: E_intLit long @14:22 value=0",
            "            original: E_cast long @14:22 ckind=CK_IMPLICIT");
        assertLines(all,
            "          expr: E_box java.lang.Integer\\* @15:25",
            "            expr: E_intLit int @15:25 value=5",
            "            box: JvmBoxData kind=BK_BOX box-method=java.lang.Integer.valueOf\\(int\\)java.lang.Integer");
        assertLines(all,
            "          expr: E_box int @16:23",
            "            expr: E_variable java.lang.Integer\\* @16:23 var=boxed",
            "            box: JvmBoxData kind=BK_UNBOX unbox-method=java.lang.Integer.intValue\\(\\)int");
        // a generic method's result is cast back from its erasure
        assertTrue(all.contains("rhs: E_cast java.lang.String* @37:91 ckind=CK_FROM_GENERICS"), all);
    }

    @ParameterizedTest
    @ValueSource(strings = {"eclipse", "jack"})
    void switchOnStringAndEnumKeepTheirCaseValues(String fe) {
        String all = function(emits.get(fe), "a.B.all(java.util.List, java.lang.String, a.B$Color)java.lang.String");
        // The switch body is flattened into one statement list: case RED, k = 5, break, case
        // GREEN. That puts GREEN at stmts[3], and its enum-ordinal is 1 because it is the second
        // constant.
        assertLines(all,
            "        expr: E_variable java.lang.String\\* @26:17 var=s",
            "      body: S_compound @26:9",
            "        stmts\\[0\\]: S_case @26:22",
            "          value: E_stringLit java.lang.String\\* @26:27 value=\"a\"");
        assertLines(all,
            "        stmts\\[3\\]: S_case @27:46 enum-ordinal=1",
            "          value: E_variable a.B\\$Color\\* @27:51 var=a.B\\$Color.GREEN");
    }

    @ParameterizedTest
    @ValueSource(strings = {"eclipse", "jack"})
    void lambdasAndMethodReferencesBecomeClasses(String fe) {
        String emit = emits.get(fe);
        String lambda = "a.B.all_java.util.List_java.lang.String_a.B$Color/<gen>java.util.function.Function_instance_1";
        assertTrue(emit.contains("\nclass " + lambda + " @33:"), emit);
        assertLines(function(emit, lambda + ".apply(java.lang.Integer)java.lang.Integer"),
            "        expr: E_binary int @33:47 op=BIN_PLUS",
            "          lhs: E_box int @33:47",
            "            expr: E_variable java.lang.Integer\\* @33:47 var=v");
        String all = function(emit, "a.B.all(java.util.List, java.lang.String, a.B$Color)java.lang.String");
        // The enclosing method creates the lambda as an E_new of the generated class, at the same
        // position as the lambda.
        assertTrue(all.contains("E_new " + lambda + "* @33:42"), all);
        assertTrue(emit.contains("Supplier_instance_1.get()java.lang.String"), emit);
    }

    @ParameterizedTest
    @ValueSource(strings = {"eclipse", "jack"})
    void innerClassReachesTheOuterThroughItsSyntheticField(String fe) {
        assertLines(function(emits.get(fe), "a.B$Inner.g()int"),
            "      expr: E_fieldAcc int @11:36 field=a.B.y",
            "        obj: E_deref a.B @11:36 implicit=PI_IMPLICIT",
            "          pointer: E_fieldAcc a.B\\* @11:36 field=a.B\\$Inner.this\\$0",
            "            obj: E_deref a.B\\$Inner @11:36 implicit=PI_EXPLICIT",
            "              pointer: E_variable a.B\\$Inner\\* @11:36 var=this");
    }

    @ParameterizedTest
    @ValueSource(strings = {"eclipse", "jack"})
    void lambdaInInnerClassReachesFieldsOfTheOuterAndItsSuperclassThroughTheOuterThis(String fe) throws Exception {
        // Each front end gets its own subfolder, so the two parameterized runs do not overwrite
        // each other's emit.
        Path work = dir.resolve("lambda-" + fe);
        Capture.write(work, "O.java", "class Base { int f; }\npublic class O extends Base {\n  int g;\n"
            + "  class I { void m() { Runnable r = () -> { int a = f; int b = g; }; } }\n}\n");
        Capture run = Capture.run(work, fe.equals("jack") ? new String[] {"-j", "--dir", "emit", "O.java"}
            : new String[] {"--dir", "emit", "O.java"});
        assertEquals(0, run.exit, run.toString());
        String lambda = function(Capture.emitted(work.resolve("emit")), "O$I.m/<gen>java.lang.Runnable_instance_1.run()void");
        // f is declared in Base, so the outer reference of type O* is first cast implicitly to
        // Base* and then dereferenced. g, at column 64, is declared in O and needs no cast.
        assertLines(lambda,
            "          expr: E_fieldAcc int @4:53 field=Base.f",
            "            obj: E_deref Base @4:53 implicit=PI_IMPLICIT",
            "              pointer: E_cast Base\\* @4:53 ckind=CK_IMPLICIT",
            "                expr: E_fieldAcc O\\* @4:53 field=O\\$I.this\\$0");
        assertLines(lambda,
            "          expr: E_fieldAcc int @4:64 field=O.g",
            "            obj: E_deref O @4:64 implicit=PI_IMPLICIT",
            "              pointer: E_fieldAcc O\\* @4:64 field=O\\$I.this\\$0");
    }

    @Test
    void jackEmitsASourceJarEntryNamedWithoutADirectoryAndFlagsOnlyItsOwnUnit() throws Exception {
        Path work = dir.resolve("jar-entry");
        Capture.write(work, "C.java", "class C { int y; }\n");
        // The file name embeds the platform path separator (":" or ";"), and the file is written
        // to disk under that literal name and passed as a source argument.
        String jarEntry = "lib.jar" + File.pathSeparator + "D.java";
        Capture.write(work, jarEntry, "class D { int x = 1; }\n");

        Capture run = Capture.run(work, "-j", "--dir", "emit", "C.java", jarEntry);

        assertEquals(0, run.exit, run.toString());
        assertFalse(run.err.contains("Exception"), run.toString());
        String emit = Capture.emitted(work.resolve("emit"));
        // Both units have no package, and the emit names each one by its bare file name, without a
        // folder.
        for (String unit : new String[] {"C.java", "D.java"}) {
            assertTrue(emit.contains("source " + unit + " package=\"\""), emit);
        }
        assertFalse(emit.contains("failure=true"), emit);
    }
}
