/*
 * Keeps a local SQLite table of recent channels and mirrors most changes to the server. Channel
 * ids that contain "##" are member channels, whose server entity is "u" plus
 * ChannelItem.getMemberId(id); every other id is a group, sent as "g" plus the id. Reads call
 * openReadable and hand each cursor row to toChannel, which builds a ChannelItem; writes call
 * openWritable before they touch db. Changes to a group's follow state are announced inside the
 * app through sendFollowBroadcast. Deleting a channel can also clear its messages through
 * MessageDbManager. Most writers print and swallow their errors, so callers get no failure signal.
 */
package com.bradeno.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.bradeno.android.VorApp;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.EmptyCallback;
import com.bradeno.android.item.ChannelItem;
import com.valravio.library.db.BaseDbManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道管理类
 */
public final class ChannelDbManager extends BaseDbManager<ChannelItem> {

    /**
     * 创建channel历史表
     */
    protected static String channelTableName = "channel_history";
    /**
     * The column order here is the order toChannel reads back by position, id at 0 up to follow at
     * 8, so adding or moving a column means changing both. time holds epoch milliseconds and
     * follow holds 1 or 0.
     */
    public String createTableSql = "create table " + channelTableName + " (id VARCHAR(255) PRIMARY KEY, type INT, image_id VARCHAR(255), name VARCHAR(255), msg VARCHAR(255), password VARCHAR(255), online_count INT, time INT, follow INT);";
    protected String logTag = "ChannelDbManager";

    /** DatabaseHelper */
    private static SQLiteOpenHelper dbHelper = null;

    /**
     * Points the base class at the channel table and its create statement; tag, tableName and
     * createSql are set after super returns.
     */
    public ChannelDbManager(Context context) {
        super(context);
        tag = logTag;
        tableName = channelTableName;
        createSql = createTableSql;
    }

    /**
     * Delete channel
     *
     * @param id channel id
     */
    public final void deleteChannel(String id, boolean clearMessages) {
        // Any exception skips every later step, so a failed local delete also skips the broadcast,
        // the message clearing and the server call.
        try {
            openWritable("deleteChannel");
            db.delete(channelTableName, "id=?", new String[]{id});

            // Groups get an unfollow broadcast so that listeners drop them; member channels are
            // removed without a broadcast.
            if (!id.contains("##")) sendFollowBroadcast(id, false); // group
            if (clearMessages)
                new MessageDbManager(context).clearChannelMessages(id);

            // Example: id "42" becomes entity "g42", while a "##" id becomes "u" followed by its
            // member id.
            String entity = (id.contains("##") ? "u" + ChannelItem.getMemberId(id) : "g" + id);
            // The result of the server delete goes to an EmptyCallback; nothing here waits for it
            // or undoes the local delete.
            ApiClient.createService(ChannelItem.RestAPI.class).deleteChannel(entity, new EmptyCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all channels with followed groups first and the newest time first within each follow
     * value; the list is empty when there are no rows or the cursor is null.
     */
    public final List<ChannelItem> getChannels() {
        List<ChannelItem> channels = new ArrayList<ChannelItem>();

        openReadable("getChannels");
        // An empty selection with null arguments matches every row.
        Cursor cursor = queryOrdered("", null, "follow DESC,time DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    channels.add(toChannel(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return channels;
    }

	/**
     * Read channels of a type from db
     *
     * @return channel list
     */
    public final List<ChannelItem> getChannelsByType(int type) {
        // Uses the same ordering as getChannels, limited to rows whose type column equals the
        // argument.
        List<ChannelItem> channels = new ArrayList<ChannelItem>();

        openReadable("getChannels");
        Cursor cursor = queryOrdered("type=?", new String[]{String.valueOf(type)}, "follow DESC,time DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    channels.add(toChannel(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return channels;
    }

    /**
     * Returns the row for id, or null when no row matches.
     */
    public final ChannelItem getChannel(String id) {
        openReadable("getItem " + id);

        Cursor cursor = query("id=?", new String[]{id});
        ChannelItem item = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    item = toChannel(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return item;
    }

    /**
     * An existing "##" row is never replaced. For an existing group row, its follow flag is kept,
     * OR'd with the incoming "follow". The old row is then deleted here only (no server delete and
     * no unfollow broadcast) before the new row is written.
     */
    public final void insertChannel(JsonObject json) {
        // The id is read outside the try, so a failure here reaches the caller instead of being
        // printed.
        String id = json.get("id").getAsString();
        boolean follow = false;

        ChannelItem item = getChannel(id);
        if (item != null) {
            // An existing member channel is left untouched and the incoming data is dropped.
            if (item.id.contains("##")) return;

            follow = item.follow;
            openWritable("insertChannel");
            // Deleting and reinserting replaces every column instead of merging; only follow
            // carries over from the old row.
            db.delete(channelTableName, "id=?", new String[]{id});
        }

        try {
            ContentValues values = new ContentValues();
            JSONObject jsonObject = new JSONObject(json.toString());
            // Example: a stored follow of 1 with an incoming follow that is false or absent stays
            // true, while a new channel with no follow key stores 0.
            follow = (jsonObject.optBoolean("follow", false) || follow);
            values.put("id", id);
            values.put("type", jsonObject.getInt("type"));
            values.put("image_id", jsonObject.getString("image_id"));
            values.put("name", jsonObject.getString("name"));
            // The server's description is stored in the msg column, which toChannel maps back to
            // description.
            values.put("msg", jsonObject.getString("description"));
            // An absent password is stored as an empty string and an absent online_count as 0.
            values.put("password", jsonObject.optString("password"));
            values.put("online_count", jsonObject.optInt("online_count"));
            // A missing time falls back to now, which puts the channel at the top of its follow
            // band in getChannels.
            values.put("time", jsonObject.optLong("time", System.currentTimeMillis()));
            values.put("follow", follow ? 1 : 0);

            openWritable("insertMemberChannel");
            db.insert(channelTableName, null, values);

            // The broadcast carries the merged follow value, so reinserting a followed group still
            // reports it as followed.
            if (!id.contains("##")) sendFollowBroadcast(id, follow); // group
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void updateName(String id, String name) {
        try {
            openWritable("updateImageId");
            ContentValues values = new ContentValues();
            values.put("name", name);
            db.update(channelTableName, values, "id=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateImageId(String id, String imageId) {
        try {
            openWritable("updateImageId");
            ContentValues values = new ContentValues();
            values.put("image_id", imageId);
            db.update(channelTableName, values, "id=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateMessage(String id, String message) {
        try {
            openWritable("updateMessage");
            ContentValues values = new ContentValues();
            values.put("msg", message);
            db.update(channelTableName, values, "id=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateOnlineCount(String id, int onlineCount) {
        try {
            ContentValues values = new ContentValues();
            values.put("online_count", onlineCount);
            openWritable("updateOnline");
            // The single update runs inside a transaction that commits only if
            // setTransactionSuccessful is reached.
            db.beginTransaction();
            db.update(channelTableName, values, "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Besides storing the time, this reports the channel to the server as recent; for groups the
     * follow flag sent is read back from the stored row.
     */
    public final void updateLastMessageTime(String id, long time) {
        try {
            openWritable("updateLastMessageTime");
            ContentValues values = new ContentValues();
            values.put("time", time);
            db.update(channelTableName, values, "id=?", new String[]{id});

            boolean group = !id.contains("##");
            // Member channels always send follow as false.
            boolean follow = group ? getChannel(id).follow : false;
            String entity = (group ? "g" + id : "u" + ChannelItem.getMemberId(id));
            ApiClient.createService(ChannelItem.RestAPI.class).updateRecentChannel(entity, follow, new EmptyCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also stamps time with now, so the group moves to the top of its follow band, then broadcasts
     * the new follow state and sends it to the server.
     */
    public final void updateGroupFollow(String id, boolean follow) {
        try {
            openWritable("updateGroupFollow");
            ContentValues values = new ContentValues();
            values.put("follow", follow ? 1 : 0);
            values.put("time", System.currentTimeMillis());
            db.update(channelTableName, values, "id=?", new String[]{id});
            sendFollowBroadcast(id, follow);

            ApiClient.createService(ChannelItem.RestAPI.class).updateRecentChannel("g" + id, follow, new EmptyCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The table has no blocked column, so a blocked channel is deleted, which takes it out of the
     * channel lists. Unblocking writes nothing.
     */
    public final void updateChannelBlock(String channelId, boolean blocked) {
        if (!blocked) return;
        try {
            openWritable("updateChannelBlock");
            db.delete(channelTableName, "id=?", new String[]{channelId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updatePassword(String id, String password) {
        try {
            openWritable("updateGroupFollow");
            ContentValues values = new ContentValues();
            values.put("password", password);
            db.update(channelTableName, values, "id=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a row by column position, in the order createTableSql declares; follow is true only
     * when the stored value is exactly 1.
     */
    private static ChannelItem toChannel(Cursor cursor) {
        ChannelItem item = new ChannelItem();
        item.id = cursor.getString(0);
        item.type = cursor.getInt(1);
        item.imageId = cursor.getString(2);
        item.name = cursor.getString(3);
        item.description = cursor.getString(4);
        item.password = cursor.getString(5);
        item.onlineCount = cursor.getInt(6);
        item.time = new Date(cursor.getLong(7));
        item.follow = (cursor.getInt(8)) == 1 ? true : false;

        return item;
    }

    @Override
    public final SQLiteOpenHelper createHelper() {
        // Created lazily once per process; contexts passed later are ignored.
        if (dbHelper == null) {
            dbHelper = new ChannelOpenHelper(context, channelTableName);
        }
        return dbHelper;
    }

	/**
	 * Adds nothing to DbOpenHelper and only passes the context and table name through.
	 */
	public final class ChannelOpenHelper extends DbOpenHelper {
		public ChannelOpenHelper(Context context, String tableName) { 
			super(context,tableName);
		}
	}
	
	/**
	 * Sent through LocalBroadcastManager on the application instance, so only receivers registered
	 * in this process for the action "vor.UPDATE_GROUP_FOLLOW" get the id and follow extras.
	 */
	private static void sendFollowBroadcast(String id, boolean follow) {
		Intent intent = new Intent("vor.UPDATE_GROUP_FOLLOW");
		intent.putExtra("id", id);
		intent.putExtra("follow", follow);
		LocalBroadcastManager.getInstance(VorApp.getInstance()).sendBroadcast(intent);
	}
	
}
