// Stand-in for the Jack compiler: Jack's Java front end, reduced to its requestor hook.
package com.android.jack.frontend.java;

public class JavaParser {

    /**
     * When set, {@link com.android.jack.Main#runJack} hands it every compiled unit.
     */
    public static JackCompilerRequestor jackCompilerRequestor;
}
