package com.drarinex.capture.javaswigast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: the class file lists written to --tmp_dir, and --timestamp-before-native-run. */
class OutputFileListsTest {
    @TempDir Path dir;

    static void javac(String... args) {
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    }

    @Test
    void listsProducedAndReadClassFiles() throws Exception {
        Path root = dir.toRealPath();
        Capture.write(dir, "lib/p/L.java", "package p;\npublic class L { public static int v() { return 3; } }\n");
        // L's source is deleted after compiling, so L is reachable only as a class file. That
        // makes it the one entry read from the class path.
        javac("-d", root.resolve("lib").toString(), root.resolve("lib/p/L.java").toString());
        Files.delete(dir.resolve("lib/p/L.java"));
        Capture.write(dir, "src/a/B.java", String.join("\n",
            "package a;",
            "public class B {",
            "    class Inner {}",
            "    int f() { Runnable r = new Runnable() { public void run() {} }; return p.L.v(); }",
            "}", ""));
        Files.createDirectories(dir.resolve("tmp"));

        Capture run = Capture.run(dir, "--dir", "emit", "--tmp_dir", "tmp", "--output_dir", "out",
            "--classpath", "lib", "src/a/B.java");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Using Eclipse FE"), run.toString());
        // With a relative --output_dir the names stay relative. They are listed as top-level
        // class, then member class, then anonymous class.
        assertEquals(List.of("out/a/B.class", "out/a/B$Inner.class", "out/a/B$1.class"),
            Files.readAllLines(dir.resolve("tmp/output_file_names.txt")));
        // Class files that were read are listed by absolute real path.
        assertEquals(List.of(root.resolve("lib/p/L.class").toString()),
            Files.readAllLines(dir.resolve("tmp/class_file_names_to_emit.txt")));
        assertTrue(Capture.emitted(dir.resolve("emit")).contains("function a.B.f()int"));

        // Without --output_dir each class file lies beside its source.
        run = Capture.run(dir, "--dir", "emit", "--tmp_dir", "tmp", "--classpath", "lib", "src/a/B.java");
        assertEquals(0, run.exit, run.toString());
        Path src = root.resolve("src/a");
        // Without --output_dir the produced names are absolute real paths.
        assertEquals(List.of(src.resolve("B.class").toString(), src.resolve("B$Inner.class").toString(),
                src.resolve("B$1.class").toString()),
            Files.readAllLines(dir.resolve("tmp/output_file_names.txt")));
    }

    @Test
    void timestampMakesNewerClassFileGiveWayToItsSource() throws Exception {
        Path root = dir.toRealPath();
        Path source = Capture.write(dir, "src/q/T.java", "package q;\npublic class T { public static int fromSource() { return 1; } }\n");
        javac("-d", root.resolve("src").toString(), source.toString());
        Path classFile = dir.resolve("src/q/T.class");
        Files.setLastModifiedTime(source, FileTime.fromMillis(1_600_000_000_000L));
        long classTime = 1_700_000_000_000L;
        Files.setLastModifiedTime(classFile, FileTime.fromMillis(classTime));
        // M has no package declaration, although it sits in the folder m.
        Capture.write(dir, "m/M.java", "public class M { int g() { return q.T.fromSource(); } }\n");
        Files.createDirectories(dir.resolve("tmp"));
        String tSource = "source " + root.resolve("src/q/T.java") + " ";

        // ecj reads only sources from a --sourcepath folder, so the folder is on the class path.
        Capture run = Capture.run(dir, "--dir", "emit", "--tmp_dir", "tmp", "--classpath", "src",
            "--timestamp-before-native-run", Long.toString(classTime), "m/M.java");
        assertEquals(0, run.exit, run.toString());
        assertTrue(Capture.emitted(dir.resolve("emit")).contains(tSource), run.toString());
        assertFalse(Files.exists(dir.resolve("tmp/class_file_names_to_emit.txt")));

        // An unparsable timestamp is warned about and ignored. The class file is then read and
        // listed, and T's source is not emitted. The separate emit2 folder keeps the first run's
        // emit out of the check.
        run = Capture.run(dir, "--dir", "emit2", "--tmp_dir", "tmp", "--classpath", "src",
            "--timestamp-before-native-run", "soon", "m/M.java");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.err.contains("[WARNING] Invalid timestamp 'soon'"), run.toString());
        assertFalse(Capture.emitted(dir.resolve("emit2")).contains(tSource));
        assertEquals(List.of(classFile.toRealPath().toString()),
            Files.readAllLines(dir.resolve("tmp/class_file_names_to_emit.txt")));
    }
}
