/*
 * Checks the capture jar's command-line handling by running it on small sources in a fresh
 * temporary folder per test. The cases are response files, runs without --dir, phase timing
 * output, webapp mode options, usage text and exit codes. Exit codes expected are 0 for success, 1
 * when no source file is given, 2 for option parsing errors and 4 when a response file cannot be
 * read.
 */
package com.drarinex.capture.javaswigast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 (response files), 7 (compile-only), 10 (timings), 11 (webapp mode) and 12 (usage). */
class CommandLineTest {
    static final String B = "package a;\npublic class B {\n    int f(int x) { return x + 1; }\n}\n";

    @TempDir
    Path dir;

    @Test
    void responseFileLinesAreSplicedInAsArguments() throws Exception {
        Path source = Capture.write(dir, "a/B.java", B);
        // One argument per line. write returns the source's absolute path, because dir is
        // absolute.
        Capture.write(dir, "resp.txt", "--dir\nemit\n" + source + "\n");

        // --dir and the source come from the response file while --tmp_dir comes from the command
        // line, so both sources of options must combine.
        Capture run = Capture.run(dir, "-drarinex_resp_file", "resp.txt", "--tmp_dir", "tmp");

        assertEquals(0, run.exit, run::toString);
        assertTrue(run.out.contains("Using Eclipse FE"), run::toString);
        assertTrue(Capture.emitted(dir.resolve("emit")).contains("class a.B @2:14"), run::toString);
    }

    @Test
    void responseFileFlagWithoutFileIsUsageErrorAndUnreadableFileExits4() throws Exception {
        Capture.write(dir, "a/B.java", B);

        // The flag placed last, with nothing after it, is a parse error: exit 2, the reason on
        // stderr and the usage text on stdout.
        Capture missing = Capture.run(dir, "a/B.java", "-drarinex_resp_file");
        assertEquals(2, missing.exit, missing::toString);
        assertTrue(missing.err.contains("Missing argument to \"-drarinex_resp_file\""), missing::toString);
        assertTrue(missing.out.contains("usage: JavaParser"), missing::toString);

        // A named but absent file parses fine and then fails when read, giving exit 4 rather than
        // 2.
        Capture unreadable = Capture.run(dir, "-drarinex_resp_file", "nope.txt", "a/B.java");
        assertEquals(4, unreadable.exit, unreadable::toString);
        assertTrue(unreadable.err.contains("[ERROR] Response file issue: java.nio.file.NoSuchFileException: nope.txt"),
            unreadable::toString);
    }

    @Test
    void withoutDirWarnsCompilesReportsAndEmitsNothing() throws Exception {
        Capture.write(dir, "a/B.java", B);
        Capture.write(dir, "a/Bad.java", "package a;\npublic class Bad { int h() { return undefined; } }\n");

        Capture run = Capture.run(dir, "--tmp_dir", "tmp", "a/B.java", "a/Bad.java");

        assertEquals(0, run.exit, run::toString);
        assertTrue(run.err.contains("[WARNING] --dir not specified. Nothing captured to emit database."), run::toString);
        assertTrue(run.out.contains("Using Eclipse FE"), run::toString);
        assertTrue(run.err.contains("Internal compilation issue: " + dir.resolve("a/Bad.java")
            + " 2:37 undefined cannot be resolved to a variable"), run::toString);
        // Walks the whole work folder, so no emit file may appear anywhere, not only in an emit
        // folder.
        try (Stream<Path> files = Files.walk(dir)) {
            assertFalse(files.anyMatch(f -> f.toString().endsWith(".emit.txt")), run::toString);
        }
    }

    @Test
    void timingPrintsSixPhaseLines() throws Exception {
        Capture.write(dir, "a/B.java", B);

        Capture run = Capture.run(dir, "-t", "--dir", "emit", "a/B.java");

        assertEquals(0, run.exit, run::toString);
        for (String phase : new String[] {"Init", "Front End", "Middle End", "Back End", "Other", "Total in JVM"}) {
            // Each phase must appear at the start of its own line, followed by spaces, a number
            // with exactly two decimals and "(elapsed)". (?s) lets .* span lines.
            assertTrue(run.out.matches("(?s).*\\n" + phase + " +\\d+\\.\\d\\d \\(elapsed\\)\\n.*"), phase + "\n" + run);
        }
    }

    @Test
    void webappModeInitialisesMappingAndRunsEcjWithNowarnOrWarnsWhenAnOptionIsMissing() throws Exception {
        // The raw List and ArrayList produce a raw-type warning at 3:18, which -v would print as
        // [INFO] unless it is suppressed.
        Capture.write(dir, "a/W.java", "package a;\nimport java.util.*;\npublic class W { List l = new ArrayList(); }\n");
        for (String folder : new String[] {"loc", "out", "jar", "emitp"}) {
            Files.createDirectories(dir.resolve(folder));
        }
        // Empty mapping and log files are enough for the webapp options to point at existing
        // files.
        Capture.write(dir, "rowid.map", "");
        Capture.write(dir, "jsp.log", "");
        String[] webapp = {"-wa", "--webapp_loc", "loc", "--webapp_output_dir", "out", "--jar_unpacked_dir", "jar",
            "--rowid_map_file", "rowid.map", "--emit_path", "emitp"};

        // -v prints ecj's warnings as [INFO]; -nowarn leaves none to print.
        Capture full = Capture.run(dir, Stream.of(webapp, new String[] {"--jsp_log_file", "jsp.log", "-v",
            "--dir", "emit", "a/W.java"}).flatMap(Stream::of).toArray(String[]::new));
        assertEquals(0, full.exit, full::toString);
        // With every webapp option given, mapping initialises, and neither the front-end banner
        // nor the raw-type warning is printed.
        assertFalse(full.out.contains("WebApp mapping initialization failed"), full::toString);
        assertFalse(full.out.contains("Using Eclipse FE"), full::toString);
        assertFalse(full.out.contains("raw type"), full::toString);
        assertTrue(Capture.emitted(dir.resolve("emit")).contains("class a.W"), full::toString);

        // Leaving out --jsp_log_file makes mapping initialisation fail with a warning. The run
        // goes on with the usual banner, prints ecj's warnings and still emits.
        Capture missing = Capture.run(dir, Stream.of(webapp, new String[] {"-v", "--dir", "emit2", "a/W.java"})
            .flatMap(Stream::of).toArray(String[]::new));
        assertEquals(0, missing.exit, missing::toString);
        assertTrue(missing.out.contains("[WARNING] WebApp mapping initialization failed."
            + " Source location and remapping will not occur.\nUsing Eclipse FE\n"), missing::toString);
        assertTrue(missing.out.contains("[INFO] " + dir.resolve("a/W.java") + " 3:18 List is a raw type"), missing::toString);
        assertTrue(Capture.emitted(dir.resolve("emit2")).contains("class a.W"), missing::toString);
    }

    @Test
    void noSourceFilePrintsUsageAndExits1UnknownOptionExits2() throws Exception {
        Capture.write(dir, "a/B.java", B);

        // No source file gives exit 1 and the usage text at the start of stdout, including
        // module-related options.
        Capture none = Capture.run(dir, "--dir", "emit");
        assertEquals(1, none.exit, none::toString);
        assertTrue(none.out.startsWith("usage: JavaParser\n"), none::toString);
        assertTrue(none.out.contains("-sf,--specific-file <arg>"), none::toString);
        assertTrue(none.out.contains("-ump,--upgrade-module-path <arg>"), none::toString);

        // An unknown option gives exit 2, unlike the missing source, which gives 1.
        Capture unknown = Capture.run(dir, "--bogus", "a/B.java");
        assertEquals(2, unknown.exit, unknown::toString);
        assertTrue(unknown.err.contains("[ERROR] Command line processing failed.  Reason: Unrecognized option: --bogus"),
            unknown::toString);
    }
}
