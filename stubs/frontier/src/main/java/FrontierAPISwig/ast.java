// Stand-in for the native analysis library (swig-java-ast): its SWIG module class ast, the
// library's free functions.
package FrontierAPISwig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ast {
    private static long invocId;
    private static boolean forceEmit;
    private static Path tempDir;
    private static int tempNames;

    public static void set_backtrace_header_to_swiglib() {
    }

    public static void maybeInitializeICU() {
    }

    public static String get_sqlite_version_string() {
        return "none (the swig-java-ast stand-in links no SQLite)";
    }

    /** The charset's canonical name; for an empty name, the JVM default charset's. */
    public static String getICUEncodingNameFromJavaName(String javaName) {
        return (javaName.isEmpty() ? Charset.defaultCharset() : Charset.forName(javaName)).name();
    }

    /** A temp folder made for this process, removed at exit if empty then. */
    public static synchronized String get_temp_path_str() {
        if (tempDir == null) {
            try {
                tempDir = Files.createTempDirectory("swig-java-ast");
                tempDir.toFile().deleteOnExit();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return tempDir.toString();
    }

    /** A name not given before in the temp folder; nothing is created. */
    public static synchronized String get_temp_file_name(String prefix) {
        return Paths.get(get_temp_path_str(), prefix + "." + ++tempNames).toString();
    }

    /** Whether every file and folder given exists; there is no JSP map to read. */
    public static boolean initialize_webapp_data(String webappLoc, String jarUnpackedDir, String webappOutputDir,
                                                 String rowidMapFile, String emitPath, String jspLogFile, boolean ignoreSccs) {
        return Stream.of(webappLoc, jarUnpackedDir, webappOutputDir, rowidMapFile, emitPath, jspLogFile)
                .allMatch(p -> Files.exists(Paths.get(p)));
    }

    /** Without a JSP map, a location maps to itself. */
    public static EmitSourceLoc get_mapped_source_location_webapp(String file, int line, int column) {
        return EmitSourceLoc.create(file, line, column);
    }

    public static void set_emit_invoc_id(long id) {
        invocId = id;
    }

    public static void set_force_emit(boolean force) {
        forceEmit = force;
    }

    /**
     * Writes each translation unit of the invocation to {@code <emitDir>/<source>.emit.txt}, where
     * {@code <source>} is the source's absolute path with every character other than a letter,
     * digit, '.', '-' or '_' made '_' and leading '_' dropped. With {@code specificFiles} non-empty
     * only those sources are written; without force, an emit file newer than its source is kept.
     */
    public static void write_to_emit(String emitDir, std_vector_string_t args, int id, std_vector_string_t specificFiles) {
        PerInvocationInfo invocation = PerInvocationInfo.getInvocInfo();
        Set<Path> wanted = specificFiles.list.stream().map(ast::absolute).collect(Collectors.toSet());
        try {
            Path dir = Files.createDirectories(Paths.get(emitDir));
            for (TranslationUnit tu : invocation.units) {
                Path source = absolute(tu.file.getFileNameStr());
                if (!wanted.isEmpty() && !wanted.contains(source)) {
                    continue;
                }
                Path emitFile = dir.resolve(source.toString().replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^_+", "") + ".emit.txt");
                if (!forceEmit && Files.exists(emitFile) && Files.exists(source)
                        && Files.getLastModifiedTime(emitFile).compareTo(Files.getLastModifiedTime(source)) > 0) {
                    continue;
                }
                String text = EmitText.unit(tu, invocId, id, args.list, invocation.enableXrefs);
                Files.write(emitFile, text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path absolute(String file) {
        return Paths.get(file).toAbsolutePath().normalize();
    }
}
