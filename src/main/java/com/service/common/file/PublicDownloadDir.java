/*
 * Returns the shared public Downloads directory of external storage as reported by Environment;
 * the folder may not exist yet.
 */
package com.service.common.file;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

@TargetApi(8)
public class PublicDownloadDir {

    public static File getDownloadDir(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

}
