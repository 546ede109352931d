/*
 * Extracts the extension of a path's last segment.
 */
package com.pelrevex.plugin.mopria.utils;

public class FilenameUtils {

    /**
     * The text after the last dot of the file's name, or "" when the name has no dot.
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // For "/a.b/c" the dot comes before the last slash, giving "".
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }
}
