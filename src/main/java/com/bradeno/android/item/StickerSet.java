/*
 * Describes a sticker set from the sticker-sets endpoint and installs it on the device. getZipFile
 * downloads the set's archive into the cache directory, and unZip extracts it under files/sticker/
 * and removes the archive. isLoaded checks for files/sticker/<id>. These methods rely on the
 * Context passed to the constructor for both directories.
 */
package com.bradeno.android.item;

import android.content.Context;

import rx.Observable;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.bradeno.android.VorApp;
import com.valravio.library.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;

public class StickerSet {
    public String id;
    public String name;
    public String publisher;

    public Context context;

    public interface RestAPI {
        @GET("/v1/sticker_sets")
        Observable<List<StickerSet>> getStickerSets();

        @GET("/v1/sticker_sets/{id}")
        Observable<StickerSet> getStickerSet(@Path("id") String id);
    }

    public StickerSet(Context context) {
        this.context = context;
    }

    public String getThumbnailUrl() {
        return VorApp.thumborUrlBuilder.buildImage("https://static.stickers.example/sticker/" + id + "/main.png").toUrl();
    }

    public String getPreviewImageUrl() {
        return VorApp.thumborUrlBuilder.buildImage("https://static.stickers.example/sticker/" + id + "/preview.png").toUrl();
    }

    public String getZipFileUrl() {
        return "https://static.stickers.example/sticker/zip/" + id + ".zip";
    }

    /**
     * Blocks on a synchronous OkHttp call, so it must run off the main thread. Returns the file
     * when the response is successful. On a failed status or any exception it returns null, and in
     * the exception case it also deletes the partial file. Each call writes a new file named by
     * the current time in milliseconds.
     */
    public File getZipFile() {
        File zipFile = new File(context.getCacheDir() + "/" + System.currentTimeMillis() + ".zip");

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(getZipFileUrl()).build();

        try {
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()) {
                InputStream inputStream = response.body().byteStream();

                FileOutputStream output = new FileOutputStream(zipFile);
                byte data[] = new byte[4096];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.close();

                return zipFile;
            }
            response.body().close();
        } catch (Exception e) {
            zipFile.delete();
        }

        return null;
    }

    /**
     * Checks only that the path exists, not what it holds.
     */
    public boolean isLoaded() {
        return new File(context.getFilesDir().getAbsolutePath() + "/sticker/" + id).exists();
    }

    /**
     * Extracts into the shared sticker/ folder, then deletes the archive. False when the
     * extraction failed.
     */
    public boolean unZip(File zipFile) {
        ZipExtractor extractor = new ZipExtractor(zipFile.getAbsolutePath(), context.getFilesDir() + "/sticker/");
        boolean extracted = extractor.extract();
        // Deletes even when extraction fails, so a retry needs a fresh download through
        // getZipFile.
        zipFile.delete();
        return extracted;
    }
}
