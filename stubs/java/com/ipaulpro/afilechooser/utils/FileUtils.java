// Stand-in for the FileUtils of the aFileChooser library, which no registry serves: the two
// helpers the app calls, a file's MIME type from its name and a size in readable units.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;

import unlimited.util.StringUtils;

public class FileUtils {

    /** The MIME type that the file's name tells, or "application/octet-stream" when it tells none. */
    public static String getMimeType(Context context, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    public static String getReadableFileSize(long size) {
        return StringUtils.formatSizeOneDecimal(size);
    }
}
