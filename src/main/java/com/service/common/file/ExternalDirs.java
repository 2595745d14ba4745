/*
 * Builds Documents and Download folder paths by appending fixed names to the root of primary
 * external storage, without creating the folders.
 */
package com.service.common.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExternalDirs {

    public static File getDocumentsDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "/Documents");
    }

    public static File getDownloadDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "/Download");
    }

}
