/*
 * Runs each download on its own thread, named after the file, and reads the app's files directory
 * through the context that ListAdapterHelper.init stores, so init must have run first. No result
 * is reported back: a caller learns that a download finished only by finding the file under its
 * final name.
 */
package com.valravio.library.util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches files into the application's files dir, folder "audio/" (getFilesDir() + "/audio/" +
 * fileName), on a background thread.
 */
public final class FileDownloader {

    private FileDownloader() {
    }

    /**
     * Starts the download of url into the audio folder under fileName and returns at once. The
     * data goes to a ".part" file that is renamed when complete, so a file found under fileName is
     * whole. A failed download leaves nothing.
     */
    public static void download(final String url, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(ListAdapterHelper.context.getFilesDir(), "audio");
                File part = new File(dir, fileName + ".part");
                try {
                    dir.mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Any status other than 200 ends the thread before the .part file is
                        // opened, so nothing is written.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return;
                        }
                        FileUtils.copy(connection.getInputStream(), new FileOutputStream(part));
                    } finally {
                        connection.disconnect();
                    }
                    part.renameTo(new File(dir, fileName));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes a partly written .part file left by a failed connection or a failed
                    // copy.
                    part.delete();
                }
            }
        }, "FileDownloader " + fileName).start();
    }
}
