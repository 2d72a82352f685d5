/*
 * Test helper that starts the packaged capture jar in a child JVM, with java.library.path taken
 * from the native.dir system property, and hands back its exit code, stdout and stderr. The
 * child's output goes to files in the work folder, and those files are read only after the process
 * ends. write sets up source and option files before a run. emitted gathers what the run left in
 * its emit folder, so tests can match it as one string.
 */
package com.drarinex.capture.javaswigast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the packaged jar as a user does, in a child java process with the native stand-in library
 * on java.library.path, and reads back what it wrote.
 */
final class Capture {
    final int exit;
    final String out;
    final String err;

    private Capture(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    /**
     * Each call overwrites stdout.txt and stderr.txt in workDir, so two runs in one folder keep
     * only the later output. Writing to files rather than pipes means a child that prints a lot
     * never blocks on an unread pipe.
     */
    static Capture run(Path workDir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djava.library.path=" + System.getProperty("native.dir"),
            "-jar", System.getProperty("capture.jar")));
        // Caller arguments come after the jar path, so they reach the jar's main method and not
        // the JVM.
        command.addAll(List.of(args));
        Path out = workDir.resolve("stdout.txt");
        Path err = workDir.resolve("stderr.txt");
        Process process = new ProcessBuilder(command).directory(workDir.toFile())
            .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // waitFor returns false when the 120 seconds pass. The child is killed before the test
        // fails, so no stray process outlives the test.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("timed out: " + command);
        }
        return new Capture(process.exitValue(), Files.readString(out), Files.readString(err));
    }

    /** Writes a file under dir, making its folders. */
    static Path write(Path dir, String relative, String text) throws IOException {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    /** Everything written under the emit folder, one file after another. */
    static String emitted(Path emitDir) throws IOException {
        // A missing emit folder gives an empty string rather than an exception, so tests can
        // assert that nothing was emitted.
        if (!Files.isDirectory(emitDir)) {
            return "";
        }
        try (Stream<Path> files = Files.walk(emitDir)) {
            // Sorting by path fixes the file order whatever order the file system lists them in.
            // The checked IOException is wrapped because the lambda cannot throw it.
            return files.filter(Files::isRegularFile).sorted().map(f -> {
                try {
                    return Files.readString(f);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining("\n"));
        }
    }

    @Override
    public String toString() {
        // Used as the failure message in assertions, so a failing test shows the exit code and
        // both streams.
        return "exit " + exit + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
    }
}
