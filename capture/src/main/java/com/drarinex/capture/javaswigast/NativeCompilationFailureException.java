/*
 * A checked exception carrying a message; ErrorState prints no stack trace for it.
 */
package com.drarinex.capture.javaswigast;

public class NativeCompilationFailureException extends Exception {
    public NativeCompilationFailureException(String msg) {
        super(msg);
    }
}
