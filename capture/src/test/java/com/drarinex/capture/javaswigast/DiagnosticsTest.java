/*
 * Captures a source that uses an unresolved type Missing and a raw List return type, rewritten
 * before each test. It checks how the flags change error reporting, the exit status and the emit's
 * failure flags. Errors are fatal with --fail-on-recoverable-error, downgraded to warnings by
 * default, and silenced with --handle_missing_types unless printing is asked for. -a dumps the
 * compiler AST, or the source text when the unit has errors.
 */
package com.drarinex.capture.javaswigast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: dumping the compiler AST; job 4: diagnostics, exit status and the failure flag. */
class DiagnosticsTest {
    @TempDir Path dir;
    String file;

    @BeforeEach
    void writeSources() throws Exception {
        Capture.write(dir, "m/M.java", String.join("\n",
            "package m;",
            "public class M {",
            "    Missing field;",
            "    int f() { return field.size(); }",
            "    java.util.List raw() { return null; }",
            "}",
            ""));
        // Diagnostics print the real absolute path, so the expected messages are built from it.
        file = dir.resolve("m/M.java").toRealPath().toString();
    }

    @Test
    void errorsFailTheRunWhenRecoverableErrorsAreFatal() throws Exception {
        // Here the error is reported at 3:5, the field declaration, with an [ERROR] tag and exit
        // 1, and the emit is still written, marked failure=true. -v adds the raw-type warning at
        // 5:5 as [INFO].
        Capture run = Capture.run(dir, "--fail-on-recoverable-error", "-v", "--dir", "emit", "m/M.java");
        assertEquals(1, run.exit, run.toString());
        assertTrue(run.err.contains("[ERROR] Internal compilation issue: " + file + " 3:5 Missing cannot be resolved to a type\n"), run.toString());
        assertTrue(run.out.contains("[INFO] " + file + " 5:5 List is a raw type."), run.toString());
        assertTrue(Capture.emitted(dir.resolve("emit")).contains("failure=true"));
    }

    @Test
    void errorsAreDowngradedToWarningsByDefault() throws Exception {
        Capture run = Capture.run(dir, "--dir", "emit", "m/M.java");
        assertEquals(0, run.exit, run.toString());
        // By default the same source reports the missing type at 4:22, the "field" in f's return,
        // as a [WARNING]. The body of f is discarded and the run is flagged
        // recoverable-errors=true.
        assertTrue(run.err.contains("[WARNING] Internal compilation issue: " + file + " 4:22 Missing cannot be resolved to a type\n"), run.toString());
        assertFalse(run.out.contains("[INFO]"), run.toString());
        assertTrue(run.err.contains("[WARNING] Body of method 'm.M.f()int' discarded due to error recovery."), run.toString());
        assertTrue(Capture.emitted(dir.resolve("emit")).contains("failure=false recoverable-errors=true"));
    }

    @Test
    void missingTypesAreToleratedAndPrintedOnlyWhenAsked() throws Exception {
        Capture quiet = Capture.run(dir, "--handle_missing_types", "--dir", "emit", "m/M.java");
        assertEquals(0, quiet.exit, quiet.toString());
        assertFalse((quiet.out + quiet.err).contains("Internal compilation issue"), quiet.toString());
        String emit = Capture.emitted(dir.resolve("emit"));
        assertTrue(emit.contains("failure=false recoverable-errors=false"), emit);
        // Unlike the default run, f keeps its body: a compound statement directly under its
        // header.
        assertTrue(emit.matches("(?s).*\\nfunction m\\.M\\.f\\(\\)int .*\\n  body: S_compound.*"), emit);

        // No --dir is given, so this run only shows what is printed.
        Capture loud = Capture.run(dir, "--handle_missing_types", "--print-missing-type-errors", "m/M.java");
        assertTrue(loud.err.contains("[WARNING] Internal compilation issue: " + file + " 3:5 Missing cannot be resolved to a type"), loud.toString());
    }

    @Test
    void dumpPrintsTheAstOrTheTextOfAUnitWithErrors() throws Exception {
        // The package line lacks its semicolon, so Broken fails to parse, and -a prints its text
        // instead of an AST.
        Capture.write(dir, "m/Broken.java", "package m\npublic class Broken {}\n");
        Capture eclipse = Capture.run(dir, "-a", "m/M.java", "m/Broken.java");
        assertTrue(eclipse.out.contains("  +- @CompilationUnitDeclaration(0,0-5,1)\n  | +- @ImportReference"), eclipse.toString());
        assertTrue(eclipse.out.contains("Compilation unit has errors. AST cannot be dumped.\npackage m;\npublic class Broken"), eclipse.toString());

        // With -j, the dump follows the jack banner directly.
        Capture jack = Capture.run(dir, "-j", "-a", "m/M.java");
        assertTrue(jack.out.contains("Using Jack FE\n  +- @CompilationUnitDeclaration(0,0-5,1)"), jack.toString());
    }
}
