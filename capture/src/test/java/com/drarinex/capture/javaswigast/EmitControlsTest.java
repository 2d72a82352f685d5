/*
 * Checks that compiler and emit options given to the capture jar take effect. They are encoding,
 * source level, class path, source path, boot class path, --specific-file, invocation id,
 * --skip_xrefs and --force. javac compiles helper classes in-process with the JDK compiler into
 * folders used as path entries. emitFiles lists the names left in the emit folder.
 */
package com.drarinex.capture.javaswigast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: emit controls reach the compiler and the emit. */
class EmitControlsTest {
    @TempDir
    Path dir;

    private List<String> emitFiles() throws Exception {
        // Files.list does not recurse, so only names directly in the emit folder are returned,
        // sorted.
        try (Stream<Path> files = Files.list(dir.resolve("emit"))) {
            return files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private void javac(String outDir, Path source) throws Exception {
        // The system compiler's run returns 0 on success; null streams fall back to the process's
        // standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", dir.resolve(outDir).toString(), source.toString()));
    }

    @Test
    void optionsReachTheCompilerAndTheEmit() throws Exception {
        // D is compiled into cp, E into bcp and S is left as source in sp. B calls all three, so
        // each call resolves only if its own option reached the compiler.
        javac("cp", Capture.write(dir, "src/p/D.java", "package p;\npublic class D { public static int d() { return 1; } }\n"));
        javac("bcp", Capture.write(dir, "src/r/E.java", "package r;\npublic class E { public static int e() { return 2; } }\n"));
        Capture.write(dir, "sp/q/S.java", "package q;\npublic class S { public static int s() { return 3; } }\n");
        Files.createDirectories(dir.resolve("a"));
        // Written in ISO-8859-1, é is one byte, and it reads back as é only if --encoding reaches
        // the compiler.
        Files.writeString(dir.resolve("a/B.java"), "package a;\npublic class B {\n    String t = \"caf\u00e9\";\n"
            + "    int f() { return p.D.d() + q.S.s() + r.E.e(); }\n}\n", StandardCharsets.ISO_8859_1);
        Capture.write(dir, "a/L.java", "package a;\npublic class L {\n    Runnable r = () -> {};\n}\n");
        String jrt = Path.of(System.getProperty("java.home"), "lib", "jrt-fs.jar").toString();

        // --source 1.7 makes the lambda in L an error. --specific-file a/B.java restricts the emit
        // to B, so only B gets an emit file and no B.java message appears.
        Capture run = Capture.run(dir, "--dir", "emit", "--invoc_id", "7", "--encoding", "ISO-8859-1",
            "--source", "1.7", "--classpath", "cp", "--sourcepath", "sp", "--bootclasspath", "bcp" + File.pathSeparator + jrt,
            "--specific-file", "a/B.java", "a/B.java", "a/L.java");

        assertEquals(0, run.exit, run::toString);
        assertTrue(run.err.contains("L.java 3:18 Lambda expressions are allowed only at source level 1.8 or above"),
            run::toString);
        assertFalse(run.err.contains("B.java"), run::toString);
        // Expected name: the folder path with each character outside [A-Za-z0-9._-] replaced by
        // "_" and leading underscores stripped. For example, /tmp/x gives "_tmp_x", then "tmp_x",
        // and adding "_a_B.java.emit.txt" gives "tmp_x_a_B.java.emit.txt".
        assertEquals(List.of(dir.toString().replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^_+", "")
            + "_a_B.java.emit.txt"), emitFiles(), run::toString);
        String emit = Capture.emitted(dir.resolve("emit"));
        assertTrue(emit.contains("package=\"a\" encoding=\"ISO-8859-1\""), emit);
        assertTrue(emit.contains("\ninvocation-id 7\n"), emit);
        assertTrue(emit.contains("\nfailure=false recoverable-errors=false\n"), emit);
        assertTrue(emit.contains("E_stringLit java.lang.String* @3:16 value=\"caf\u00e9\""), emit);
        for (String call : new String[] {"p.D.d()int", "q.S.s()int", "r.E.e()int"}) {
            assertTrue(emit.contains("var=" + call), call + "\n" + emit);
        }
    }

    @Test
    void emitIsKeptUnlessForcedAndSkipXrefsDropsXrefs() throws Exception {
        Capture.write(dir, "a/B.java", "package a;\npublic class B {\n    int f(int x) { return x + 1; }\n}\n");

        Capture first = Capture.run(dir, "--dir", "emit", "a/B.java");
        assertEquals(0, first.exit, first::toString);
        String withXrefs = Capture.emitted(dir.resolve("emit"));
        assertTrue(withXrefs.contains("\nxref USE x @3:27 in=a.B.f(int)int"), withXrefs);

        // Without --force, the existing emit is left as it was, still with its xrefs, even though
        // --skip_xrefs is given.
        Capture kept = Capture.run(dir, "--dir", "emit", "--skip_xrefs", "a/B.java");
        assertEquals(0, kept.exit, kept::toString);
        assertEquals(withXrefs, Capture.emitted(dir.resolve("emit")), kept::toString);

        // --force rewrites the emit, and this time --skip_xrefs leaves out every xref line.
        Capture forced = Capture.run(dir, "--dir", "emit", "--skip_xrefs", "--force", "a/B.java");
        assertEquals(0, forced.exit, forced::toString);
        String rewritten = Capture.emitted(dir.resolve("emit"));
        assertTrue(rewritten.contains("function a.B.f(int)int"), rewritten);
        assertFalse(rewritten.contains("xref"), rewritten);
    }

    @Test
    void invocationIdThatIsNotANumberIsRefused() throws Exception {
        Capture.write(dir, "a/B.java", "package a;\npublic class B {}\n");

        // A non-numeric id fails with NumberFormatException, exit 4, before the emit folder is
        // created.
        Capture run = Capture.run(dir, "--dir", "emit", "--invoc_id", "abc", "a/B.java");

        assertEquals(4, run.exit, run::toString);
        assertTrue(run.err.contains("Unexpected exception\njava.lang.NumberFormatException: For input string: \"abc\""),
            run::toString);
        assertFalse(Files.exists(dir.resolve("emit")), run::toString);
    }
}
