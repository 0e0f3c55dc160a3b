/* Stand-in for the server's file utilities. */
package com.ibm.wsspi.kernel.service.utils;

import java.io.File;

public class FileUtils {

    public static boolean ensureDirExists(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
