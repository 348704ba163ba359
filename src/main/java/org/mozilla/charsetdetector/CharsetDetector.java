/*
 * Passes a file path to a native routine loaded at class initialization and returns its string
 * result.
 */
package org.mozilla.charsetdetector;

public class CharsetDetector {

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("CharsetDetector");
    }

    public static String getEncoding(String pathToFile) {
        return get_encoding(pathToFile);
    }

    private static native String get_encoding(String pathToFile);
}
