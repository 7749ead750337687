/*
 * Picks a base directory for app files according to whether external storage is mounted.
 */
package com.bratara.MTSafe.common;

import android.os.Environment;

public class CommonUtil {

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The SD-card root when there is one, else the internal app-data root; always ends with "/".
     */
    public static String getRootFilePath() {
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        // For example, "/data" plus "/data/" gives "/data/data/", the parent of app-private
        // directories.
        return Environment.getDataDirectory().getAbsolutePath() + "/data/";
    }
}
