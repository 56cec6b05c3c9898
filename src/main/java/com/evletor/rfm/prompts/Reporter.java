/*
 * Eagerly created singleton, reached through getInstance, exposing key-value and message logging
 * calls.
 */
package com.evletor.rfm.prompts;

public class Reporter {
    private static Reporter instance = new Reporter();

    private Reporter() {
    }

    public static Reporter getInstance() {
        return instance;
    }

    public void logPair(String key, String value) {
    }

    public void logMessage(String message) {
    }
}
