/*
 * Returns the folder for saved files: a fixed subfolder under the root path that CommonUtil gives.
 */
package com.bratara.MTSafe.common;

public class FileManager {

    public static String getSaveFilePath() {
        String filePath = "";
        if (CommonUtil.hasSDCard()) {
            filePath = CommonUtil.getRootFilePath() + "com.geniusgithub/files/";
        } else {
            filePath = CommonUtil.getRootFilePath() + "com.geniusgithub/files/";
        }
        return filePath;
    }

}
