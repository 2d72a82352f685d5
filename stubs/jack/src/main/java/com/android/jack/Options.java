// Stand-in for the Jack compiler: the options that Main.parseCommandLine reads and runJack uses.
package com.android.jack;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Options {

    /** The -D jack.java.source.version value. */
    String sourceVersion = "1.8";

    /** --classpath entries, then --import entries. */
    final List<String> classpath = new ArrayList<>();

    /** -D jack.source.path entries. */
    final List<String> sourcePath = new ArrayList<>();

    final List<String> files = new ArrayList<>();

    /** Set when the command line was bad; runJack prints it and returns 2. */
    String commandLineError;

    /** Where compiler problems are printed. */
    PrintStream standardError = System.err;

    /** Jack's standard output; the stand-in prints nothing to it. */
    PrintStream standardOutput = System.out;

    public void setStandardOutput(PrintStream standardOutput) {
        this.standardOutput = standardOutput;
    }

    public void setStandardError(PrintStream standardError) {
        this.standardError = standardError;
    }
}
