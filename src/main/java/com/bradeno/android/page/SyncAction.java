/*
 * Handles each response of FirstPage's merged post-login sync, telling them apart by runtime type.
 * Configs and profile go to MyProfile. Any List is taken as recent channels, each written into the
 * channel database as a JSON object.
 */
package com.bradeno.android.page;

import com.google.gson.JsonObject;
import com.bradeno.android.MyProfile;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.Profile;
import com.bradeno.android.item.User;
import com.bradeno.android.item.UserConfigs;

import java.util.List;

final class SyncAction implements rx.functions.Action1<Object> {
    private final FirstPage activity;

    SyncAction(FirstPage activity) {
        this.activity = activity;
    }

    @Override
    public final void call(Object result) {
        if (result instanceof UserConfigs) {
            MyProfile.saveConfigs((UserConfigs) result);
        }

        else if (result instanceof Profile) {
            MyProfile.updateProfile((Profile) result);
        }

        else if (result instanceof List) {
            // set recent channels
            ChannelDbManager mChannelDb = new ChannelDbManager(activity);
            // The cast to ChannelItem is unchecked; any List result is iterated as channels.
            for (ChannelItem channel : (List<ChannelItem>) result) {
                JsonObject json = new JsonObject();
                // Ids starting with g are groups: every g is removed, e.g. g42 becomes 42, and the
                // follow flag is kept. Other ids have every u removed, e.g. u7 becomes 7, and pass
                // through User.getChannelId.
                if (channel.id.startsWith("g")) {
                    json.addProperty("type", ChannelItem.CHANNEL_TYPE_GROUP);
                    json.addProperty("id", channel.id.replace("g", ""));
                    json.addProperty("follow", channel.follow);
                } else {
                    json.addProperty("type", ChannelItem.CHANNEL_TYPE_MEMBER);
                    json.addProperty("id", User.getChannelId(channel.id.replace("u", "")));
                }
                // Name, image id and description are written for both channel types.
                json.addProperty("name", channel.name);
                json.addProperty("image_id", channel.imageId);
                json.addProperty("description", channel.description);

                mChannelDb.insertChannel(json);
            }
        }
    }
}
