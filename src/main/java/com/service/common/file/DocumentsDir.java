/*
 * Returns the shared public Documents directory of external storage, as reported by Environment.
 */
package com.service.common.file;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

@TargetApi(19)
public class DocumentsDir {

    public static File getDocumentsDir(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

}
