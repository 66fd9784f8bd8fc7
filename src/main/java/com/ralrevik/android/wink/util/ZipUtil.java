/*
 * Extracts one zip archive into a directory, entry by entry, copying each file's bytes through a
 * shared 4 KB buffer. Any IOException ends the whole extraction and is logged and reported as
 * false, including an entry that resolves outside the destination; files already written are left
 * in place.
 */
package com.ralrevik.android.wink.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * Extracts zipDir + fileName into destDir (created when missing). False when any entry could
     * not be read or written.
     */
    public static boolean unzip(String zipDir, String destDir, String fileName) {
        File dest = new File(destDir);
        dest.mkdirs();
        try {
            ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(zipDir, fileName)));
            try {
                byte[] buffer = new byte[4096];
                // Canonical paths resolve ".." and symlinks, so an entry named "../x" lands
                // outside destPath and is rejected below; appending the separator keeps a sibling
                // such as "/data/out2" from passing as inside "/data/out".
                String destPath = dest.getCanonicalPath();
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(dest, entry.getName());
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                        throw new IOException("Entry outside destination: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // Parents are created here because an archive may list a file before its
                        // directory entry, or without one.
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            int count;
                            // On a ZipInputStream, read returns -1 at the end of the current
                            // entry, so this loop copies exactly one entry.
                            while ((count = zip.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                        } finally {
                            out.close();
                        }
                    }
                    zip.closeEntry();
                }
            } finally {
                // Closing in finally releases the archive even when an entry throws; the exception
                // still reaches the catch below.
                zip.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip " + fileName + ": " + e.getMessage());
            return false;
        }
    }
}
