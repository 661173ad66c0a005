/*
 * Stores chat messages in a local SQLite table and rebuilds them as MessageView objects for
 * display. Writers turn server JSON into rows through toContentValues, skip any msg_id already
 * present, and update single columns by msg_id or member_id. Readers pass cursor rows to
 * toMessage, which picks a view subclass by the type column and builds it with the
 * FragmentActivity held from the second constructor. getMessagesInChannel returns an oldest-first
 * list with date separator views and a trailing blank view. Each public method opens db with
 * openReadable or openWritable before it queries or writes.
 */
package com.bradeno.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bradeno.android.VorApp;
import com.bradeno.android.item.User;
import com.bradeno.android.message.AppState;
import com.bradeno.android.message.BlankMessageView;
import com.bradeno.android.message.StickerMessageView;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.DateSeparatorView;
import com.bradeno.android.message.FileMessageView;
import com.bradeno.android.message.ImageUrls;
import com.bradeno.android.message.LocationMessageView;
import com.bradeno.android.message.MessageView;
import com.bradeno.android.message.TextMessageView;
import com.bradeno.android.message.VideoMessageView;
import com.bradeno.android.message.VoiceMessageView;
import com.valravio.library.db.BaseDbManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite based message database manager.
 */
public final class MessageDbManager extends BaseDbManager<ChatMessage> {
    /**
     * create message table
     */
    protected static String messageTableName = "message";

    /**
     * Static and separate from ChannelDbManager's helper; all MessageDbManager instances share it.
     */
    private static SQLiteOpenHelper dbHelper = null;

    /**
     * The table has no primary key, so duplicate msg_id rows are kept out only by the
     * isMessageExists checks in the insert paths. The column order matches the positions toMessage
     * reads, channel_id at 0 up to extra at 9.
     */
    public String createTableSql = "create table " + messageTableName + " (channel_id VARCHAR(255), msg_id VARCHAR(255), status INT, time INT, type VARCHAR(255), data VARCHAR(81920), member_id VARCHAR(255), member_name VARCHAR(255), read_count INT, extra VARCHAR(81920));" +
            "Create Index message_channel_id ON message(channel_id);" +
            "Create Index message_msg_id ON message(msg_id);";
    protected String logTag = "MessageDbManager";

    /**
     * Set only by the FragmentActivity constructor; the message views are built with its activity.
     */
    private WeakReference<FragmentActivity> activityRef = null;

    /**
     * Messages read through an instance made with this constructor are built with a null activity
     * in toMessage.
     */
    public MessageDbManager(Context context) {
        super(context);
        tag = logTag;
        tableName = messageTableName;
        createSql = createTableSql;
    }

    public MessageDbManager(FragmentActivity activity) {
        super(activity);
        activityRef = new WeakReference<FragmentActivity>(activity);
        tag = logTag;
        tableName = messageTableName;
        createSql = createTableSql;
    }

    @Override
    public final SQLiteOpenHelper createHelper() {
        if (dbHelper == null) {
            dbHelper = new DbOpenHelper(context, messageTableName);
        }
        return dbHelper;
    }

    /**
     * Removes every message of the channel; ChannelDbManager.deleteChannel calls this when asked
     * to clear messages.
     */
    public final void clearChannelMessages(String channelId) {
        openWritable("clearAll");
        db.delete(messageTableName, "channel_id=?", new String[]{channelId});
    }

    public final void deleteMessage(String messageId) {
        openWritable("deleteMessage");
        db.delete(messageTableName, "msg_id=?", new String[]{messageId});
    }

    public final String[] getImageUrlsInChannel(String channelId) {
        openReadable("getImagesUrlInChannel");

        // Only image messages whose status is sent or received are counted, and other statuses are
        // left out; with no ORDER BY, the result follows whatever order the query returns.
        Cursor cursor = query("channel_id=? AND type=? AND (status=? OR status=?)", new String[]{channelId, ChatMessage.TYPE_IMAGE, String.valueOf(ChatMessage.STATUS_SENT), String.valueOf(ChatMessage.STATUS_RECEIVED)});
        List<String> urls = new ArrayList<String>();

        while (cursor != null && cursor.moveToNext()) {
            try {
                // Column 5 is data, a JSON object whose id names the stored image; rows whose data
                // can't be parsed or has no id are skipped.
                String data = cursor.getString(5);
                JSONObject jsonObject = new JSONObject(data);
                String url = "https://static.messenger.example/image/" + jsonObject.getString("id");
                // Each image address is passed through the app's thumbor URL builder before it is
                // returned.
                urls.add(VorApp.thumborUrlBuilder.buildImage(url).toUrl());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return urls.toArray(new String[urls.size()]);
    }

    public final MessageView getMessage(String msgId) {
        openReadable("getItem");

        // Returns the first row with that msg_id, or null.
        Cursor cursor = query("msg_id=?", new String[]{msgId});
        MessageView message = null;
        if (cursor != null && cursor.moveToNext()) {
            message = toMessage(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return message;
    }

    public final long getLatestMessageTime() {
        openReadable("getLatestMessageTime");
        // MAX over an empty table still returns one row, holding NULL, so the current-time
        // fallback applies only when the cursor is null or has no row.
        Cursor cursor = db.rawQuery("SELECT MAX(time) FROM " + messageTableName, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return new Date().getTime();
            } 
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * @param limit message count limit
     * @return list with messages
     */
    public final List<ChatMessage> getMessagesInChannel(String channelId, int limit) {
        // The caller must have used the FragmentActivity constructor, since the separators and the
        // trailing blank view are built with this activity.
        FragmentActivity activity = activityRef.get();

        List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();

        openReadable("getMessageInChannel");
        // The ordering and limit are appended to the selection text, so the newest limit rows come
        // back newest first.
        Cursor cursor = query("channel_id=? ORDER BY time DESC LIMIT " + String.valueOf(limit),
        		new String[]{channelId});
        while (cursor != null && cursor.moveToNext()) {
            // Inserting at index 0 reverses the cursor order, so the list ends up oldest first.
            chatMessages.add(0, toMessage(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }

        String lastDate = "";
        // lastDate starts empty, so the first message gets a separator. Example: messages dated A,
        // A, B become [sep A, A, A, sep B, B]. At i=0 a separator is inserted before the first A,
        // and the extra i++ skips past that A to the second one, which matches lastDate.
        for (int i = 0; i < chatMessages.size(); i++) {
            Date date = new Date(chatMessages.get(i).timestamp);
            String sDate = DateSeparatorView.dateFormat.format(date);
            if (!lastDate.intern().equals(sDate.intern())) {
                lastDate = sDate.intern();

                DateSeparatorView dateSeparator = new DateSeparatorView(activity);
                dateSeparator.timestamp = date.getTime();

                chatMessages.add(i, dateSeparator);
                i++;
            }
        }

        // A blank view always closes the list, even when the channel has no messages.
        chatMessages.add(new BlankMessageView(activity));

        return chatMessages;
    }

    public final int getMessageReadCount(String msgId) {
        openReadable("getMessageReadCount");
        Cursor cursor = db.rawQuery("SELECT read_count FROM " + messageTableName + " WHERE msg_id=?", new String[]{msgId});
        try {
            // Returns 0 when no row has that msg_id.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the msg_id of the earliest message in the channel that is strictly later than time,
     * or null when there is none. If that row's type is unknown, toMessage copies no columns, so
     * messageId is not taken from the row.
     */
    public final String getNextMessageId(String channelId, long time) {
        openReadable("getNextMessageId");

        Cursor cursor = query("channel_id=? AND time>? ORDER BY time ASC LIMIT 1",
                new String[]{channelId, String.valueOf(time)});
        String msgId = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    msgId = toMessage(cursor).messageId;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return msgId;
    }

    public final void batchInsert(JsonArray jsonArray) {
        try {
            openWritable("batch insert");
            // One transaction covers the whole array; any exception, such as a missing required
            // field, skips setTransactionSuccessful and rolls back every row of the batch.
            db.beginTransaction();
            for (JsonElement value : jsonArray) {
                JsonObject json = value.getAsJsonObject();

                String msgId = json.get("msg_id").getAsString();
                // Passing false reuses the writable db already open instead of opening a readable
                // one in the middle of the transaction. Because the lookup sees earlier inserts of
                // this transaction, a msg_id repeated within the array is stored once.
                if (!isMessageExists(msgId, false)) {
                    db.insert(messageTableName, null, toContentValues(new JSONObject(json.toString())));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true only when a row was written; a duplicate msg_id or any exception, including a
     * missing required key, gives false.
     */
    public final boolean insertMessage(JSONObject body) {
        boolean isInserted = false;

        try {
            String msgId = body.getString("msg_id");
            if (!isMessageExists(msgId, true)) {
                openWritable("insert");
                db.insert(messageTableName, null, toContentValues(body));
                isInserted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isInserted;
    }

    /**
     * With isOpen true, db is opened for reading first; with false, the caller must already have
     * opened it.
     */
    private boolean isMessageExists(String msgId, boolean isOpen) {
        if (isOpen)
            openReadable("isMessageExists");

        Cursor cursor = query("msg_id=?", new String[]{msgId});
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    public final void updateData(String msgId, String data) {
        try {
            openWritable("updateData");
            ContentValues values = new ContentValues();
            values.put("data", data);
            db.update(messageTableName, values, "msg_id=?", new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array entry sets read_count to its _id for every message of the channel whose time lies
     * in [min_time, max_time], both ends included. Example: an entry with _id 3, min_time 100 and
     * max_time 200 sets read_count to 3 for times 100 through 200.
     */
    public final void updateReadCount(String channelId, JSONArray jsonArray) {
        try {
            openWritable("updateReadCount");

		    db.beginTransaction();
            // The same values object is reused across entries; each put replaces read_count.
            ContentValues values = new ContentValues();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                values.put("read_count", jsonObject.getInt("_id"));
                db.update(messageTableName, values, "channel_id=? AND time>=? AND time <=?",
                        new String[]{channelId, String.valueOf(jsonObject.getLong("min_time")), String.valueOf(jsonObject.getLong("max_time"))});
            }

            // A bad entry ends the loop before this line, which rolls back the entries already
            // applied.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public final void updateStatus(String msgId, int status) {
        try {
            openWritable("updateStatus");
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update(messageTableName, values, "msg_id=?", new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateTime(String msgId, long time) {
        try {
            openWritable("updateTime");
            ContentValues values = new ContentValues();
            values.put("time", time);
            db.update(messageTableName, values, "msg_id=?", new String[]{msgId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the sender on every stored message that has this user's id.
     */
    public final void updateMemberName(User user) {
        try {
            openWritable("updateUserImageId");
            ContentValues values = new ContentValues();
            values.put("member_name", user.name);
            db.update(messageTableName, values, "member_id=?", new String[]{user.id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MessageView toMessage(Cursor cursor) {
        // Stays null for the Context constructor, or once the activity has been garbage-collected.
        FragmentActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }

        MessageView message;
        // Column 4 is the type, which picks the view subclass.
        String type = cursor.getString(4);
        if (ChatMessage.TYPE_SYSTEM.equals(type)) {
            message = new AppState(activity);
        } else if (ChatMessage.TYPE_IMAGE.equals(type)) {
            message = new ImageUrls(activity);
        } else if (ChatMessage.TYPE_TEXT.equals(type)) {
            message = new TextMessageView(activity);
        } else if (ChatMessage.TYPE_VIDEO.equals(type)) {
            message = new VideoMessageView(activity);
        } else if (ChatMessage.TYPE_FILE.equals(type)) {
            message = new FileMessageView(activity);
        } else if (ChatMessage.TYPE_LOCATION.equals(type)) {
            message = new LocationMessageView(activity);
        } else if (ChatMessage.TYPE_AUDIO.equals(type)) {
            message = new VoiceMessageView(activity);
        } else if (ChatMessage.TYPE_STICKER.equals(type)) {
            message = new StickerMessageView(activity);
        } else {
            // unknown types get an empty view without cursor data
            return new BlankMessageView(activity);
        }

        message.channelId = cursor.getString(0);
        message.messageId = cursor.getString(1);
        message.messageStatus = cursor.getInt(2);
        message.timestamp = cursor.getLong(3);
        message.messageType = cursor.getString(4);
        message.messageData = cursor.getString(5);
        message.senderId = cursor.getString(6);
        message.senderName = cursor.getString(7);
        message.readCount = cursor.getInt(8);
        message.extra = cursor.getString(9);

        return message;
    }

    /**
     * channel_id, msg_id, status, time, type, data and member_id are required and throw
     * JSONException when missing; member_name defaults to an empty string, read_count to 0 and
     * extra to "{}".
     */
    private static ContentValues toContentValues(JSONObject json) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", json.getString("channel_id"));
        cv.put("msg_id", json.getString("msg_id"));
        cv.put("status", json.getInt("status"));
        cv.put("time", json.getLong("time"));
        cv.put("type", json.getString("type"));
        cv.put("data", json.getString("data"));
        cv.put("member_id", json.getString("member_id"));
        cv.put("member_name", json.optString("member_name"));
        cv.put("read_count", json.optInt("read_count", 0));
        cv.put("extra", json.optString("extra", "{}"));
        return cv;
    }
}
