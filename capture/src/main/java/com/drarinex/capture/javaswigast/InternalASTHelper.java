/*
 * Turns character offsets into zero-based line and column pairs using the sorted offsets of line
 * separators, and prints one compiler diagnostic per call with a severity prefix.
 */
package com.drarinex.capture.javaswigast;

import java.io.PrintStream;
import java.util.Arrays;

public class InternalASTHelper {

    public static int[] getLineColumn(int[] lineSep, int pos) {
        // A miss returns -(insertionPoint)-1. For example, with lineSep {4,9} and pos 6 the search
        // returns -2, so line is 1 and col is 6-4-1 = 1.
        int line = Arrays.binarySearch(lineSep, pos);
        if (line < 0) {
            line = -line -1;
        }
        int col;
        if (line == 0) {
            col = pos;
        } else {
            col = pos - lineSep[line - 1] - 1;
        }
        return new int[] { line, col };
    }

    public static void printDiagnostic(String sourceFilePath, int[] lineSep, boolean downgradeErrors, boolean isError, int loc, String message) {
        int[] start = getLineColumn(lineSep, loc);
        PrintStream stream = System.out;
        if (isError) {
            stream = System.err;
            String prefix = "[ERROR]";
            if (downgradeErrors) {
                prefix = "[WARNING]";
            }
            stream.print(prefix +" Internal compilation issue: ");
        } else {
            stream.print("[INFO] ");
        }
        // Line and column are printed one-based.
        stream.println(sourceFilePath + " " + (start[0] + 1)+ ":" + (start[1] + 1) + " " + message);
    }
}
