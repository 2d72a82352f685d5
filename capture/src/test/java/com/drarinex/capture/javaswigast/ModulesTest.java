/*
 * Builds a library module with the JDK compiler, packs it into lib.jmod with the jmod tool, then
 * captures two application modules against it. lib.hidden is reached only through --add-exports.
 * The checks confirm the jmod is extracted under the tmp folder and that every ordinary unit is
 * emitted. Of the two module-info files, only the one named by --primary-module-info-file is
 * emitted.
 */
package com.drarinex.capture.javaswigast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: Java 9/10 modules. */
class ModulesTest {
    @TempDir Path dir;

    @Test
    void compilesAgainstJmodAndEmitsOnlyPrimaryModuleInfo() throws Exception {
        // Emitted source lines use real absolute paths, so expected paths are resolved from the
        // real root.
        Path root = dir.toRealPath();
        Path[] lib = {
            Capture.write(dir, "libsrc/module-info.java", "module lib { exports lib.api; }\n"),
            Capture.write(dir, "libsrc/lib/api/Api.java", "package lib.api;\npublic class Api { public static int v() { return 1; } }\n"),
            Capture.write(dir, "libsrc/lib/hidden/H.java", "package lib.hidden;\npublic class H { public static int h() { return 2; } }\n")};
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.resolve("libcls").toString(),
            lib[0].toString(), lib[1].toString(), lib[2].toString()));
        // Run from dir so the relative libcls and lib.jmod paths resolve there; inheritIO sends
        // jmod's output to the test's own streams.
        Process jmod = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jmod").toString(),
            "create", "--class-path", "libcls", "lib.jmod").directory(dir.toFile()).inheritIO().start();
        assertEquals(0, jmod.waitFor());
        Capture.write(dir, "app/module-info.java", "module app { requires lib; }\n");
        Capture.write(dir, "app/p/App.java", "package p;\npublic class App { int f() { return lib.api.Api.v(); } }\n");
        // lib.hidden is not exported: only --add-exports lets app see it.
        Capture.write(dir, "app/p/App2.java", "package p;\npublic class App2 { int g() { return lib.hidden.H.h(); } }\n");
        Capture.write(dir, "other/module-info.java", "module other { exports o; }\n");
        Capture.write(dir, "other/o/O.java", "package o;\npublic class O {}\n");
        Files.createDirectories(dir.resolve("tmp"));

        Capture run = Capture.run(dir, "--dir", "emit", "--tmp_dir", "tmp", "--source", "9",
            "--module-path", "lib.jmod", "--add-exports", "lib/lib.hidden=app",
            "--primary-module-info-file", "app/module-info.java",
            "app/module-info.java", "app/p/App.java", "app/p/App2.java", "other/module-info.java", "other/o/O.java");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("Using Eclipse FE"), run.toString());
        assertFalse(run.out.contains("Internal compilation issue"), run.toString());
        // The jmod given on --module-path is unpacked under tmp/extracted_jmods/lib.jmod/classes.
        try (Stream<Path> files = Files.walk(dir.resolve("tmp/extracted_jmods"))) {
            assertTrue(files.anyMatch(f -> f.endsWith("lib.jmod/classes/lib/api/Api.class")));
        }
        String emit = Capture.emitted(dir.resolve("emit"));
        for (String unit : new String[] {"app/module-info.java", "app/p/App.java", "app/p/App2.java", "other/o/O.java"}) {
            assertTrue(emit.contains("source " + root.resolve(unit) + " "), unit + "\n" + emit);
        }
        assertFalse(emit.contains("source " + root.resolve("other/module-info.java")), emit);
        // A function-ref to H.h shows the call into the non-exported package resolved through
        // --add-exports.
        assertTrue(emit.contains("function-ref lib.hidden.H.h()int"), emit);
        // Only jmod classes were read from class-path folders, and they are left out.
        assertFalse(Files.exists(dir.resolve("tmp/class_file_names_to_emit.txt")));
    }
}
