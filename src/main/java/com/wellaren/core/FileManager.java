/*
 * Places downloads in a subfolder, named after the package, inside the public Downloads directory.
 * It creates that folder on demand and guesses file names from the URL, Content-Disposition and
 * MIME type.
 */
package com.wellaren.core;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

public class FileManager {

    private final File downloadDirectory;

    public FileManager(Context context) {
        downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getPackageName());
    }

    public void ensureDownloadDirectory() {
        downloadDirectory.mkdirs();
    }

    public String getFileName(String contentDisposition, String url, String mimeType) {
        // URLUtil takes the URL first, then the Content-Disposition, in the opposite order to this
        // method's parameters.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getDownloadUri(String fileName) {
        // Builds only a file: Uri and does not create the file.
        return Uri.fromFile(new File(downloadDirectory, fileName));
    }
}
