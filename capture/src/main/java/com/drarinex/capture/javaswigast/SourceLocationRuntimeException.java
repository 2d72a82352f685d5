/*
 * Runtime exception that carries another exception's message together with a file name, line and
 * column. It reuses the original's stack trace, and toString reports the original's class name.
 */
package com.drarinex.capture.javaswigast;

/*
 * Exception that wraps another exception along with an offending file and location.
 */
@SuppressWarnings("serial")
class SourceLocationRuntimeException extends RuntimeException {
  Exception originalException;

  public SourceLocationRuntimeException(Exception originalException,
                                        String fileName,
                                        int line, int col) {
    // The cause is null, suppression is off and the stack trace stays writable, so the original is
    // reachable only through the field.
    super(appendSourceLocToMessage(originalException.getMessage(), fileName, line, col), null,
        false, true);
    setStackTrace(originalException.getStackTrace());
    this.originalException = originalException;
  }

  private static String appendSourceLocToMessage(String msg, String fileName, int line, int col) {
    // With a null message, "A.java", 3 and 7, the result is "Exception while translating near
    // A.java (line= 3, col= 7)".
    if (msg == null || msg.isEmpty()) {
      msg = "Exception";
    }
    return String.format("%s while translating near %s (line= %d, col= %d)",
        msg, fileName, line, col);
  }

  /*
   * Prepend the original exception's qualified class name.
   */
  @Override
  public String toString() {
    return originalException.getClass().getName() + ": " + getMessage();
  }
}
