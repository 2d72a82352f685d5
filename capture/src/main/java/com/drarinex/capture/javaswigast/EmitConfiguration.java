/*
 * Holds capture settings in immutable form, built through the nested Builder. A caller creates a
 * Builder with the emit, output and temporary directories, chains setters that each return the
 * same builder, then calls build, which copies every builder field into public final fields. Unset
 * strings default to empty and unset lists to empty lists, except primaryModuleInfoFile, which
 * stays null unless it is set. List fields are stored by reference, not copied.
 */
package com.drarinex.capture.javaswigast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are public and final, so they can be read without accessors, but the lists they hold can
 * still be changed through the list objects passed to the builder.
 */
public class EmitConfiguration {
    // boolean options
    public final boolean dumpNativeAST;
    public final boolean dumpTimings;
    public final boolean failOnRecoverableError;
    public final boolean force;
    public final boolean handleMissingTypes;
    public final boolean printMissingTypeErrors;
    public final boolean skipXrefs;
    public final boolean verbose;
    public final boolean webappMode;

    // string/path options
    public final String emitDir;
    public final String encoding;
    public final String invocId;
    public final String outputDir;
    public final String sourceVersion;
    /**
     * The values of every --specific-file given, in order; empty when there are none.
     */
    public final List<String> specificFiles;
    public final String tmpDir;
    /**
     * Always tmpDir followed by the path separator and extracted_jmods, fixed by the Builder
     * constructor.
     */
    public final String jmodExtractionDir;

    // class and source paths
    public final String bootClassPath;
    public final String classPath;
    public final String sourcePath;

    // library, module and timestamp options
    public final String importedLibs;
    public final List<String> addExports;
    public final List<String> addModules;
    public final List<String> addReads;
    public final List<String> patchModule;
    public final String limitModules;
    public final String modulePath;
    public final String moduleSourcePath;
    public final String system;
    public final String upgradeModulePath;
    /**
     * Zero means the timestamp was either not given or did not parse as a long; the two cases
     * cannot be told apart here.
     */
    public final long timestampBeforeNativeRun;
    /**
     * Null only if the builder's setter was never called. The command-line processor always sets
     * it, to the empty string when the option is absent.
     */
    public final String primaryModuleInfoFile;

    // files to add to source collection
    public final List<String> files;

    /**
     * Private, so the only way to create an instance is Builder.build. The nested class can read
     * the builder's private fields directly.
     */
    private EmitConfiguration(Builder builder) {
        dumpNativeAST = builder.dumpNativeAST;
        dumpTimings = builder.dumpTimings;
        failOnRecoverableError = builder.failOnRecoverableError;
        force = builder.force;
        handleMissingTypes = builder.handleMissingTypes;
        printMissingTypeErrors = builder.printMissingTypeErrors;
        skipXrefs = builder.skipXrefs;
        verbose = builder.verbose;
        webappMode = builder.webappMode;

        emitDir = builder.emitDir;
        encoding = builder.encoding;
        invocId = builder.invocId;
        jmodExtractionDir = builder.jmodExtractionDir;
        outputDir = builder.outputDir;
        sourceVersion = builder.sourceVersion;
        specificFiles = builder.specificFiles;
        tmpDir = builder.tmpDir;

        bootClassPath = builder.bootClassPath;
        classPath = builder.classPath;
        sourcePath = builder.sourcePath;

        importedLibs = builder.importedLibs;
        addExports = builder.addExports;
        addModules = builder.addModules;
        addReads = builder.addReads;
        patchModule = builder.patchModule;
        limitModules = builder.limitModules;
        modulePath = builder.modulePath;
        moduleSourcePath = builder.moduleSourcePath;
        system = builder.system;
        upgradeModulePath = builder.upgradeModulePath;
        timestampBeforeNativeRun = builder.timestampBeforeNativeRun;
        primaryModuleInfoFile = builder.primaryModuleInfoFile;

        files = builder.files;
    }

    /**
     * True when the emit directory is empty, meaning --dir was absent or given as an empty string;
     * for example, new Builder("", out, tmp).build().compileOnly() is true.
     */
    public boolean compileOnly() {
        return emitDir.isEmpty();
    }

    /**
     * Each setter stores its value and returns this for chaining, and a second call to the same
     * setter overwrites the first. build can be called more than once, and the configurations it
     * returns share the builder's list objects.
     */
    public static class Builder {
        // boolean options
        private boolean dumpNativeAST;
        private boolean dumpTimings;
        private boolean failOnRecoverableError;
        private boolean force;
        private boolean handleMissingTypes;
        private boolean printMissingTypeErrors;
        private boolean skipXrefs;
        private boolean verbose;
        private boolean webappMode;

        // string/path options
        private final String emitDir;
        private final String outputDir;
        private final String tmpDir;
        /**
         * Public so the command-line processor can extract jmods into it before build is called;
         * it is fixed once the builder is constructed.
         */
        public final String jmodExtractionDir;
        private String encoding = "";
        private String invocId = "";
        /**
         * Empty unless set; the command-line processor always sets it, with 1.8 as its default
         * when --source is absent.
         */
        private String sourceVersion = "";
        private String bootClassPath = "";
        private String classPath = "";
        private String sourcePath = "";
        private String importedLibs = "";
        private List<String> specificFiles = new ArrayList<>();
        private List<String> addExports = new ArrayList<>();
        private List<String> addModules = new ArrayList<>();
        private List<String> addReads = new ArrayList<>();
        private List<String> patchModule = new ArrayList<>();
        private String limitModules = "";
        private String modulePath = "";
        private String moduleSourcePath = "";
        private String system = "";
        private String upgradeModulePath = "";
        private long timestampBeforeNativeRun = 0;
        private String primaryModuleInfoFile = null;

        // files to add to source collection
        private List<String> files = new ArrayList<>();

        public Builder(String emitDir, String outputDir, String tmpDir) {
            this.emitDir = emitDir;
            this.outputDir = outputDir;
            this.tmpDir = tmpDir;
            // Derived from tmpDir so extracted jmods live under the same temporary root. For
            // example, tmpDir "drarinex_tmp" on Unix gives "drarinex_tmp/extracted_jmods".
            jmodExtractionDir = this.tmpDir + File.separator + "extracted_jmods";
        }

        public EmitConfiguration build() {
            return new EmitConfiguration(this);
        }

        // boolean options
        public Builder dumpNativeAST(boolean b) {
            this.dumpNativeAST = b;
            return this;
        }

        public Builder dumpTimings(boolean b) {
            this.dumpTimings = b;
            return this;
        }

        public Builder failOnRecoverableError(boolean b) {
            this.failOnRecoverableError = b;
            return this;
        }

        public Builder force(boolean b) {
            this.force = b;
            return this;
        }

        public Builder handleMissingTypes(boolean b) {
            this.handleMissingTypes = b;
            return this;
        }

        public Builder printMissingTypeErrors(boolean b) {
            this.printMissingTypeErrors = b;
            return this;
        }

        public Builder skipXrefs(boolean b) {
            this.skipXrefs = b;
            return this;
        }

        public Builder verbose(boolean b) {
            this.verbose = b;
            return this;
        }

        public Builder webappMode(boolean b) {
            this.webappMode = b;
            return this;
        }

        // string/path options
        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        public Builder invocId(String invocId) {
            this.invocId = invocId;
            return this;
        }

        public Builder sourceVersion(String sourceVersion) {
            this.sourceVersion = sourceVersion;
            return this;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show in any configuration
         * built from this builder.
         */
        public Builder specificFiles(List<String> specificFiles) {
            this.specificFiles = specificFiles;
            return this;
        }

        // class and source paths
        public Builder bootClassPath(String bootClassPath) {
            this.bootClassPath = bootClassPath;
            return this;
        }

        public Builder classPath(String classPath) {
            this.classPath = classPath;
            return this;
        }

        public Builder sourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        // library, module and timestamp options
        public Builder importedLibs(String importedLibs) {
            this.importedLibs = importedLibs;
            return this;
        }

        public Builder addExports(List<String> addExports) {
            this.addExports = addExports;
            return this;
        }

        public Builder addModules(List<String> addModules) {
            this.addModules = addModules;
            return this;
        }

        public Builder addReads(List<String> addReads) {
            this.addReads = addReads;
            return this;
        }

        public Builder patchModule(List<String> patchModule) {
            this.patchModule = patchModule;
            return this;
        }

        public Builder limitModules(String limitModules) {
            this.limitModules = limitModules;
            return this;
        }

        public Builder modulePath(String modulePath) {
            this.modulePath = modulePath;
            return this;
        }

        public Builder moduleSourcePath(String moduleSourcePath) {
            this.moduleSourcePath = moduleSourcePath;
            return this;
        }

        public Builder system(String system) {
            this.system = system;
            return this;
        }

        public Builder upgradeModulePath(String upgradeModulePath) {
            this.upgradeModulePath = upgradeModulePath;
            return this;
        }

        /**
         * Parses a decimal long. An empty string gives 0 without a message, "12345" gives 12345,
         * and "12ab" prints a warning and also gives 0. A bad value never stops the build.
         */
        public Builder timestampBeforeNativeRun(String timestamp) {
            if (timestamp.isEmpty()) {
                this.timestampBeforeNativeRun = 0;
                return this;
            }
            try {
                this.timestampBeforeNativeRun = Long.parseLong(timestamp);
            }
            catch (NumberFormatException e) {
                System.err.println("[WARNING] Invalid timestamp '"
                                + timestamp + "' "
                                + "specified to cov-internal-ecj-fe. This may cause usage of "
                                + "class files in place of all implicitly resolved source.");
                this.timestampBeforeNativeRun = 0;
            }
            return this;
        }

        /**
         * Null is accepted and stored as is.
         */
        public Builder primaryModuleInfoFile(String file) {
            this.primaryModuleInfoFile = file;
            return this;
        }

        // files to add to source collection
        public Builder files(List<String> files) {
            // The command-line processor passes Arrays.asList of its leftover arguments, a
            // fixed-size list backed by that array.
            this.files = files;
            return this;
        }
    }
}
