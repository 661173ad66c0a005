/*
 * Static file helpers built around one stream copier. saveToDir opens its source either through
 * the content resolver or as a plain file and hands both streams to copy, which closes them.
 * clearDirectory recurses depth-first.
 */
package com.valravio.library.util;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers; content uris are read through the context given to ListAdapterHelper.init. */
public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes everything inside dir, keeping dir itself. */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A subdirectory is emptied first because File.delete removes only empty directories.
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }

    /**
     * Copies the image at uri (a content:// or file:// uri, or a plain path) into dir under a new
     * name and returns the copy's file:// uri. dir ends with a separator. If the copy fails, uri is
     * returned unchanged.
     */
    public static String saveToDir(String uri, String dir) {
        // The name is IMG_ followed by the current millis; two calls in the same millisecond get
        // the same name, and FileOutputStream truncates the earlier file.
        File target = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            target.getParentFile().mkdirs();
            InputStream in = uri.startsWith("content://")
                    ? ListAdapterHelper.context.getContentResolver().openInputStream(Uri.parse(uri))
                    : new FileInputStream(toFilePath(uri));
            copy(in, new FileOutputStream(target));
        } catch (IOException e) {
            e.printStackTrace();
            return uri;
        }
        return "file://" + target.getAbsolutePath();
    }

    /** Strips the file:// scheme, so "file:///a/b.jpg" gives "/a/b.jpg"; other strings are returned as they are. */
    public static String toFilePath(String uri) {
        return uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
    }

    /** Copies in to out, then closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
