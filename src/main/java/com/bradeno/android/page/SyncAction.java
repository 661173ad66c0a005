package com.bradeno.android.page;

import com.google.a.o;
import com.bradeno.android.MyProfile;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.Profile;
import com.bradeno.android.item.User;
import com.bradeno.android.item.UserConfigs;

import java.util.List;

/**
 * Called once per sync result and dispatched by runtime type. Results that are not UserConfigs,
 * Profile or List are ignored.
 */
final class SyncAction implements c.c.b_2<Object> {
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
            for (ChannelItem channel : (List<ChannelItem>) result) {
                o json = new o();
                // An id starting with "g" becomes type 0 and keeps follow, e.g. "g42" is stored as
                // id "42". Other ids become type 1, with "u" removed and the rest mapped through
                // User.getChannelId.
                if (channel.id.startsWith("g")) {
                    json.a("type", 0);
                    json.a("id", channel.id.replace("g", ""));
                    json.a("follow", o.a(channel.follow));
                } else {
                    json.a("type", 1);
                    json.a("id", User.getChannelId(channel.id.replace("u", "")));
                }
                json.a("name", channel.name);
                json.a("image_id", channel.imageId);
                json.a("description", channel.description);

                mChannelDb.insertChannel(json);
            }
        }
    }
}
