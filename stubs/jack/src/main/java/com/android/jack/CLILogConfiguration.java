// Stand-in for the Jack compiler: its command-line log set-up. The stand-in keeps no logs.
package com.android.jack;

public class CLILogConfiguration {

    public static class LogConfigurationException extends Exception {
        public LogConfigurationException(String message) {
            super(message);
        }
    }

    /**
     * Empty here, so it never throws; Jack's own version loads a logging configuration.
     */
    public static void setupLogs() throws LogConfigurationException {
    }
}
