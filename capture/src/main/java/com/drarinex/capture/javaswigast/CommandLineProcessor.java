/*
 * Turns the program's arguments into an EmitConfiguration and picks the entry object that will use
 * it. process first expands response files into expandedCommandLine, then parses that list against
 * cliOptions, which the constructor builds, so an instance must be constructed before process or
 * usage is called. Parsed values are fed into an EmitConfiguration.Builder. Each jmod archive on
 * --module-path is extracted under the builder's jmodExtractionDir and replaced by its classes
 * directory, and webapp mode stays on only if native webapp mapping setup succeeds. Fatal input
 * errors print a message and end the JVM with exit code 1, 2 or 4 instead of throwing.
 */
package com.drarinex.capture.javaswigast;

import FrontierAPISwig.ast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineProcessor {
    /**
     * Arguments after response-file expansion; expandCommandLine clears and refills it on each
     * call, and process reads it only after that call.
     */
    ArrayList<String> expandedCommandLine;
    /**
     * One option table serves both parsing and usage, so the help text lists exactly the options
     * that process accepts.
     */
    Options cliOptions;
    
    /**
     * initializeOptions must run here because both process and usage read cliOptions and would
     * fail on a null table.
     */
    CommandLineProcessor() {
        expandedCommandLine = new ArrayList<>();
        initializeOptions();
    }
    
    public void usage() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("JavaParser", cliOptions); 
    }
    
    /**
     * The long names registered here are the keys that process and initializeWebAppMappings look
     * up. Renaming one without updating those lookups silently yields the default value instead of
     * an error.
     */
    private void initializeOptions() {
        cliOptions = new Options();
        
        cliOptions.addOption("a", "print_native_ast", false, "dump AST");
        cliOptions.addOption("bcp", "bootclasspath", true, "bootclasspath");
        cliOptions.addOption("c", "classpath", true, "classpath");
        cliOptions.addOption("drarinex_resp_file", true, "response file for arguments");
        cliOptions.addOption("d", "dir", true, "intermediate directory");
        cliOptions.addOption("dw", "disable_workaround", true, "disable specific error recovery workaround");
        cliOptions.addOption("ew", "enable_workaround", true, "enable specific error recovery workaround");
        cliOptions.addOption("enc", "encoding", true, "Specify source file encoding");
        cliOptions.addOption("frc", "force", false, "force update the emit");
        cliOptions.addOption("fore", "fail-on-recoverable-error", false, "fail on recoverable error");
        cliOptions.addOption("hmt", "handle_missing_types", false, "handle missing types");
        cliOptions.addOption("id", "invoc_id", true, "cov-emit-java invocation ID");
        cliOptions.addOption("il", "import_libraries", true, "libraries to import for Jack");
        cliOptions.addOption("j", "jack", false, "compile using Jack compiler");
        cliOptions.addOption("ja", "javaagent", true, "java agent, ignore");
        cliOptions.addOption("jackv", "jack_version", true, "Jack Version");
        cliOptions.addOption("jcv", "javac_version", true, "Javac Version");
        cliOptions.addOption("ljar", "lombok-jar", true, "lombok jar, ignore");
        cliOptions.addOption("od", "output_dir", true, "output directory");
        cliOptions.addOption("pmte", "print-missing-type-errors", false, "print missing type errors even if handle-missing-types was specified");
        cliOptions.addOption("s", "source", true, "source");
        cliOptions.addOption("sp", "sourcepath", true, "sourcepath");
        cliOptions.addOption("sf", "specific-file", true, "specific files we want to emit");
        cliOptions.addOption("sx", "skip_xrefs", false, "skip xrefs");
        cliOptions.addOption("t", "timing", false, "dump timing information");
        cliOptions.addOption("td", "tmp_dir", true, "cov-emit-java temporary directory");
        cliOptions.addOption("v", "verbose", false, "enable verbose messages");
        // -D takes two values split at '=', so -Dname=value is parsed as a name/value pair rather
        // than as one string.
        cliOptions.addOption(
            Option.builder("D")
                .argName("property=value")
                .numberOfArgs(2)
                .valueSeparator()
                .desc("use value for given property")
                .build()
        );
      
        
        // The webapp options below matter only with --webapp_mode, and that mode stays on only
        // when all six location options are present (see initializeWebAppMappings).
        cliOptions.addOption("wa", "webapp_mode", false, "enable webapp mode");
        cliOptions.addOption("waol", "webapp_loc", true, "webapp output location");
        cliOptions.addOption("waod", "webapp_output_dir", true, "webapp output directory");
        cliOptions.addOption("waj", "jar_unpacked_dir", true, "unpacked jar directory");
        cliOptions.addOption("rmf", "rowid_map_file", true, "webapp filename rowid mapping file");
        cliOptions.addOption("ep", "emit_path", true, "emit path");
        cliOptions.addOption("jlf", "jsp_log_file", true, "jsp log file");
        cliOptions.addOption("isc", "ignore_sccs", false, "ignore webapp files in SCCS directories");

        // The repeatable module options (add-exports, add-modules, add-reads, patch-module) are
        // later read as lists; the others are read as single strings.
        cliOptions.addOption("ae", "add-exports", true, "Java 9 only option to add exports declarations for specific module");
        cliOptions.addOption("am", "add-modules", true, "Java 9 only option to add modules");
        cliOptions.addOption("ae", "add-reads", true, "Java 9 only option to add module reads relationships");
        cliOptions.addOption("lm", "limit-modules", true, "Java 9 only option for limiting the universe of observable modules");
        cliOptions.addOption("mp", "module-path", true, "Java 9 only option for specifying the module path");
        cliOptions.addOption("msp", "module-source-path", true, "Java 9 only option for specifying the module source path");
        cliOptions.addOption("pm", "patch-module", true, "Java 9 only option for patching a module with the given sources");
        cliOptions.addOption("sys", "system", true, "Java 9 only option for specifying system location");
        cliOptions.addOption("ump", "upgrade-module-path", true, "Java 9 only option for specifying the upgrade module path");
        cliOptions.addOption("time", "timestamp-before-native-run", true, "Timestamp before javac invocation");
        cliOptions.addOption("pmif", "primary-module-info-file", true, "Enable workaround for Eclipse bug. See CMPJ-1093.");
    }

    /**
     * Returns every value given for a repeatable option, in command-line order. An absent option
     * gives an empty list instead of null, so the builder lists set from here are never null. The
     * list is fixed-size because it is backed by the array.
     */
    private List<String> collectOptionalArguments(CommandLine cmdLine, String option) {
        String[] result = cmdLine.getOptionValues(option);

        return Arrays.asList(Optional.ofNullable(result).orElse(new String[0]));
    }
    
    /**
     * An absent option becomes the empty string, which later code treats as not set; for example,
     * compileOnly checks emitDir.isEmpty().
     */
    private String getOptionalArgument(CommandLine cmdLine, String option) {
        return cmdLine.getOptionValue(option, "");
    }

    /**
     * Builds a 20-character name from lowercase letters and digits, upper-casing each letter with
     * roughly even odds, so every jmod extraction gets its own subdirectory.
     */
    private String generateRandomString() {
        final String VALID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
        final int LENGTH = 20;

        SecureRandom rand = new SecureRandom();
        StringBuffer buff = new StringBuffer(LENGTH);

        for (int i = 0; i < LENGTH; i++) {
            char c = VALID_CHARS.charAt(rand.nextInt(VALID_CHARS.length()));
            // Digits are never upper-cased; the second random draw decides case only for letters.
            if (Character.isLetter(c) && (rand.nextInt() % 2 == 0)) {
                c = Character.toUpperCase(c);
            }
            buff.append(c);
        }
        
        return buff.toString();
    }

    /**
     * Returns the element unchanged unless it names an existing non-directory file ending in
     * .jmod, in any letter case. Such a file is extracted, and the path of its classes
     * subdirectory is returned instead. Any I/O failure prints a warning and falls back to the
     * original element, so a bad jmod never aborts the run.
     */
    private String processModulePathElement(String element, String jmodExtractionDir) {
        File file = new File(element);

        // Nonexistent entries pass through untouched rather than being dropped from the path.
        if (!file.exists()) {
            return element;
        }

        try {
            final String jmodSuffix = ".jmod";

            // The case-insensitive regionMatches compares the last five characters, so
            // lib/foo.JMOD also matches; a name shorter than the suffix gives a negative offset
            // and simply fails the match.
            if (file.getCanonicalFile().isDirectory()
                    || !element.regionMatches(true, element.length() - jmodSuffix.length(),
                                              jmodSuffix, 0, jmodSuffix.length())) {
                return element;
            }

            // The layout is <jmodExtractionDir>/<random>/<jmod name>, for example
            // tmp/extracted_jmods/<random>/foo.jmod, so two jmods with the same file name never
            // collide.
            String extractDir = Paths.get(jmodExtractionDir, generateRandomString(),
                                          file.getCanonicalFile().getName()).toString();

            // A normalized absolute base is needed so the startsWith check below compares like
            // with like.
            Path extractBase = Paths.get(extractDir).toAbsolutePath().normalize();

            try (JarFile jmodFile = new JarFile(element)) {
                for (JarEntry jarEntry : Collections.list(jmodFile.entries())) {
                    Path fileExtractionPath = Paths.get(extractDir, jarEntry.getName())
                                                   .toAbsolutePath().normalize();

                    // An entry whose name normalizes outside the base, for example one containing
                    // "../", stops the whole extraction with an IOException. The outer catch turns
                    // that into a warning, and files already written stay on disk.
                    if (!fileExtractionPath.startsWith(extractBase)) {
                        throw new IOException("Entry '" + jarEntry.getName()
                                                  + "' resolves outside of '" + extractDir + "'");
                    }

                    // A directory entry only makes its directory. Entries can appear before any
                    // entry for their parent directory, so parents are created on demand.
                    if (jarEntry.isDirectory()) {
                        Files.createDirectories(fileExtractionPath);
                        continue;
                    }
                    Files.createDirectories(fileExtractionPath.getParent());

                    try (InputStream entryStream = jmodFile.getInputStream(jarEntry)) {
                        // Files.copy without options throws if the target exists, so a duplicate
                        // entry name within one jmod fails the extraction.
                        Files.copy(entryStream, fileExtractionPath);
                    }
                }
            }

            // A jmod keeps its class files under classes/, so that directory is what replaces the
            // jmod on the module path.
            return extractDir + File.separator + "classes";
        } catch (IOException e) {
            System.err.println("[WARNING] Unable to extract jmod file '" + element + "'."
                                   + " Reason: " + e.toString());
        }

        return element;
    }

    /**
     * Splits on the platform path separator, drops empty segments and rejoins the rest. For
     * example, on Unix "a.jmod::lib" becomes "<extracted>/classes:lib", with the empty segment
     * gone. An empty input yields an empty string.
     */
    private String processModulePath(String modulePath, String jmodExtractionDir) {

        // Extracts jmods provided on a --module-path argument to an intermediate
        // directory and replaces them with the extracted classes directory.

        return Stream.of(modulePath.split(File.pathSeparator))
                     .filter((e) -> !e.isEmpty())
                     .map((e) -> processModulePathElement(e, jmodExtractionDir))
                     .collect(Collectors.joining(File.pathSeparator));
    }

    /**
     * Runs a fixed sequence: expand response files, parse, fill the builder, rewrite the module
     * path, set up webapp mappings, check for source files, derive the module source path, then
     * build. Every fatal error exits the JVM, so a caller only ever gets a non-null result back.
     */
    public ParserMain process(String[] args) {
        try {
            // Exit code 2 for a malformed response-file path, or for a trailing response-file flag
            // with no path (this case also prints usage); exit code 4 for read or permission
            // failures.
            expandCommandLine(args);
        } catch (InvalidPathException ex) {
            System.err.println("[ERROR] Invalid path encountered for response file: " + ex.getMessage());
            System.exit(2);
        } catch (SecurityException | IOException ex) {
            System.err.println("[ERROR] Response file issue: " + ex.toString());
            System.exit(4);
        } catch (IllegalArgumentException ex) {
            System.err.println("[ERROR] " + ex.getMessage());
            usage();
            System.exit(2);
        }

        CommandLineParser commandLineParser = new DefaultParser();
        CommandLine cmdLine = null;

        try {
            String[] expandedArgs = new String[expandedCommandLine.size()];
            expandedArgs = expandedCommandLine.toArray(expandedArgs);
            // DefaultParser throws on an unknown option or a missing option value, which ends the
            // run with exit code 2; past this block cmdLine is non-null.
            cmdLine = commandLineParser.parse(cliOptions, expandedArgs);
        } catch (ParseException ex) {
            System.err.println("[ERROR] Command line processing failed."
                                   + "  Reason: " + ex.getMessage());
            System.exit(2);
        }

        String emitDir = getOptionalArgument(cmdLine, "dir");

        // A missing --dir only warns: the run continues, and EmitConfiguration.compileOnly then
        // reports true.
        if (emitDir.isEmpty()) {
            System.err.println("[WARNING] --dir not specified. Nothing captured to emit database.");
        }

        String outputDir = getOptionalArgument(cmdLine, "output_dir");
        // With no --tmp_dir, the relative "drarinex_tmp" is used, so jmods are extracted under the
        // current working directory.
        String tmpDir = cmdLine.getOptionValue("tmp_dir", "drarinex_tmp");

        // map command-line arguments to EmitConfiguration
        EmitConfiguration.Builder builder = new EmitConfiguration.Builder(emitDir, outputDir, tmpDir)
                .dumpNativeAST(cmdLine.hasOption("print_native_ast"))
                .dumpTimings(cmdLine.hasOption("timing"))
                .failOnRecoverableError(cmdLine.hasOption("fail-on-recoverable-error"))
                .force(cmdLine.hasOption("force"))
                .handleMissingTypes(cmdLine.hasOption("handle_missing_types"))
                .skipXrefs(cmdLine.hasOption("skip_xrefs"))
                .verbose(cmdLine.hasOption("verbose"))
                .encoding(getOptionalArgument(cmdLine, "encoding"))
                .invocId(getOptionalArgument(cmdLine, "invoc_id"))
                .sourcePath(getOptionalArgument(cmdLine, "sourcepath"))
                .classPath(getOptionalArgument(cmdLine, "classpath"))
                .bootClassPath(getOptionalArgument(cmdLine, "bootclasspath"))
                .sourceVersion(cmdLine.getOptionValue("source", "1.8"))
                .importedLibs(getOptionalArgument(cmdLine, "import_libraries"))
                .addExports(collectOptionalArguments(cmdLine, "add-exports"))
                .addModules(collectOptionalArguments(cmdLine, "add-modules"))
                .addReads(collectOptionalArguments(cmdLine, "add-reads"))
                .patchModule(collectOptionalArguments(cmdLine, "patch-module"))
                .limitModules(getOptionalArgument(cmdLine, "limit-modules"))
                .system(getOptionalArgument(cmdLine, "system"))
                .upgradeModulePath(getOptionalArgument(cmdLine, "upgrade-module-path"))
                .timestampBeforeNativeRun(getOptionalArgument(cmdLine, "timestamp-before-native-run"))
                .printMissingTypeErrors(cmdLine.hasOption("print-missing-type-errors"))
                .specificFiles(collectOptionalArguments(cmdLine, "specific-file"));
        // This reads jmodExtractionDir from the builder, which derives it from tmpDir in its
        // constructor, so the builder must already exist. Extraction happens here, before the
        // source-file check, so it runs even if the process then exits for lack of files.
        String modulePath = processModulePath(cmdLine.getOptionValue("module-path", ""),
                                              builder.jmodExtractionDir);
        boolean webapp_mode = cmdLine.hasOption("webapp_mode");
        
        if (webapp_mode) {
            // WebApp mode
            webapp_mode = initializeWebAppMappings(cmdLine);
            
            // From here on, webapp_mode means that setup succeeded, not just that the flag was
            // given, and that value goes into the configuration.
            if (!webapp_mode) {
                System.out.println("[WARNING] WebApp mapping initialization failed. Source location and remapping will not occur.");
            }
        }

        String[] files = cmdLine.getArgs();
        
        // Source files are the leftover non-option arguments; with none, usage is printed and the
        // process exits with code 1.
        if (files.length < 1) {
            usage();
            System.exit(1);
        }

        String moduleSourcePath = getOptionalArgument(cmdLine, "module-source-path");
        String primaryModuleInfoFile = getOptionalArgument(cmdLine, "primary-module-info-file");

        // A primary module-info file overrides --module-source-path. Its absolute path is stored,
        // and its parent becomes the module source path; for example, src/m/module-info.java run
        // from /w gives /w/src/m. The assert checks that both were not given only when assertions
        // are enabled.
        if (!primaryModuleInfoFile.isEmpty()) {
            assert moduleSourcePath.isEmpty();
            File file = new File(primaryModuleInfoFile).getAbsoluteFile();
            primaryModuleInfoFile = file.getAbsolutePath();
            moduleSourcePath = file.getParent();
        }

        // These settings are applied last because their values are computed after the builder was
        // created.
        builder = builder.webappMode(webapp_mode)
                         .modulePath(modulePath)
                         .moduleSourcePath(moduleSourcePath)
                         .primaryModuleInfoFile(primaryModuleInfoFile)
                         .files(Arrays.asList(files));

        EmitConfiguration emitConfig = builder.build();

        // return either JackMain or JavaMain as appropriate
        return cmdLine.hasOption("jack") ? new JackMain(emitConfig) : new JavaMain(emitConfig);
    }

    /**
     * Requires all six location options and returns false without calling native setup if any is
     * missing; ignore_sccs is optional. Otherwise, the result of ast.initialize_webapp_data
     * decides whether webapp mode stays on.
     */
    private static boolean initializeWebAppMappings(CommandLine cmdLine) {
        boolean has_required_opts = cmdLine.hasOption("webapp_loc")
                && cmdLine.hasOption("webapp_output_dir")
                && cmdLine.hasOption("jar_unpacked_dir")
                && cmdLine.hasOption("rowid_map_file")
                && cmdLine.hasOption("jsp_log_file")
                && cmdLine.hasOption("emit_path");

        if (!has_required_opts) {
            return false;
        }

        String webapp_loc = cmdLine.getOptionValue("webapp_loc");
        String webapp_output_dir = cmdLine.getOptionValue("webapp_output_dir");
        String jar_unpacked_dir = cmdLine.getOptionValue("jar_unpacked_dir");
        String rowid_map_file = cmdLine.getOptionValue("rowid_map_file");
        String emit_path = cmdLine.getOptionValue("emit_path");
        String jsp_log_file = cmdLine.getOptionValue("jsp_log_file");
        boolean ignore_sccs = cmdLine.hasOption("ignore_sccs");
        return ast.initialize_webapp_data(webapp_loc, jar_unpacked_dir,
                webapp_output_dir, rowid_map_file, emit_path, jsp_log_file,
                ignore_sccs);
    }

    /**
     * Replaces each "-drarinex_resp_file <path>" pair with the file's lines, one argument per
     * line, read as UTF-8. Lines are not split further and are not expanded recursively. The list
     * is cleared first, so a repeat call does not append to earlier results.
     */
    private void expandCommandLine(String[] args)
        throws InvalidPathException, IOException, SecurityException {
        expandedCommandLine.clear();

        boolean arg_file_next = false;

        // A flag as the last argument leaves arg_file_next set, and that case is reported after
        // the loop.
        for (String arg : args) {
            if (arg_file_next) {
                Path responseFile = Paths.get(arg);

                // Blank lines in the file become empty-string arguments, and leading or trailing
                // spaces are kept inside the argument.
                List<String> lines = Files.readAllLines(responseFile, StandardCharsets.UTF_8);
                expandedCommandLine.addAll(lines);

                arg_file_next = false;
            } else if (arg.equals("-drarinex_resp_file")) {
                arg_file_next = true;
            } else {
                expandedCommandLine.add(arg);
            }
        }

        if (arg_file_next) {
            throw new IllegalArgumentException("[ERROR] Missing argument to \"-drarinex_resp_file\"");
        }
    }
}
