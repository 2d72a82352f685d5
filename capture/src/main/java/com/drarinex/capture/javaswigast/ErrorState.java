/*
 * Holds the error status of one compilation unit and decides whether a recoverable failure counts
 * as a hard error or a warning, using a flag fixed at construction. Any hard error also sets a
 * process-wide static flag, so callers can later ask whether any instance recorded one.
 */
package com.drarinex.capture.javaswigast;

public class ErrorState {

    private final boolean failOnRecoverableError;
    private boolean hasErrors, hasRecoverableErrors;
    /**
     * Static and never reset here, so once any instance calls recordError it stays true for the
     * rest of the process.
     */
    private static boolean atLeastOneTUHadErrors =  false;

    public ErrorState(boolean failOnRecoverableError) {
        this.failOnRecoverableError = failOnRecoverableError;
        hasErrors = false;
        hasRecoverableErrors = false;
    }

    public static boolean atLeastOneTUHadErrors() { return atLeastOneTUHadErrors; }

    public void recordError() { hasErrors = true; atLeastOneTUHadErrors = true; }
    public void recordRecoverableError() { hasRecoverableErrors = true; }

    public boolean hasErrors() { return hasErrors; }
    public boolean hasRecoverableErrors() { return hasRecoverableErrors; }

    public void handleRecoverableError(Exception e, String subject) {
        handleException(e, subject + " discarded due to error recovery.");
    }

    /**
     * With failOnRecoverableError set, the problem is recorded as a hard error, which sets the
     * static flag; otherwise it is only marked recoverable. A null or empty message prints as a
     * fixed placeholder.
     */
    public void handleException(Exception e, String recoveryReport) {
        String exceptionMsg = e.getMessage();
        if ((exceptionMsg == null) || (exceptionMsg.isEmpty())) {
            exceptionMsg = "Invalid AST";
        }
        if (failOnRecoverableError) {
            recordError();
            System.err.println("[ERROR] " + exceptionMsg);
            System.err.println("[ERROR] " + recoveryReport);
            System.err.println("[ERROR] Encountered recoverable error but --fail-on-recoverable-error is present.  failing...");
        } else {
            recordRecoverableError();
            System.err.println("[WARNING] " + exceptionMsg);
            System.err.println("[WARNING] " + recoveryReport);
        }
        if (!(e instanceof NativeCompilationFailureException)) {
            e.printStackTrace();
        }
    }
}
