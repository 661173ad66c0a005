/*
 * Holds the id returned when a media message's file is posted as a multipart upload through
 * Retrofit. MediaMessageView.send calls RestAPI.upload and writes this id into the message data.
 */
package com.bradeno.android.item;

import retrofit.Callback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Result of uploading the file of a media message: the id the message then carries in its data.
 */
public class MediaUpload {

    public String id;

    /**
     * The call is asynchronous: the callback receives either the parsed reply or the error.
     */
    public interface RestAPI {
        /**
         * type is the message type (ChatMessage.TYPE_IMAGE, TYPE_VIDEO, TYPE_FILE); the reply is
         * {"id": ...}.
         */
        @Multipart
        @POST("/v1/messages/upload")
        void upload(@Part("type") String type, @Part("file") TypedFile file, Callback<MediaUpload> cb);
    }

    @Override
    public String toString() {
        return "MediaUpload{" +
                "id='" + id + '\'' +
                '}';
    }
}
