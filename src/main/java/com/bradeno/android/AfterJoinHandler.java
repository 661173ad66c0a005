/*
 * Keeps a talk page's connection state fresh by pinging the server while the page stays open and
 * joined. refresh() sends one ping at once and queues pollTask, which pings and requeues itself.
 * Both steps check shouldPoll(), so the loop ends by itself once it turns false. Each ping shows a
 * connecting subtitle, and for non-group channels the ping's acknowledgement clears it.
 */
package com.bradeno.android;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.packet.Packet;
import com.bradeno.android.page.BasePage;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.CoreApplication;

import org.json.JSONArray;

public final class AfterJoinHandler {
    public static String tag = "AfterJoinHandler";

    TalkPage talkPage;
    String pageKey;
    SubtitleResetListener replyListener;
    int retryIntervalSeconds;
    Handler handler;
    Runnable pollTask;

    public AfterJoinHandler(TalkPage page, String pageKey) {
        this.retryIntervalSeconds = 10;
        this.talkPage = page;
        this.pageKey = pageKey;
        this.replyListener = new SubtitleResetListener(page);
        // Bound to the main looper, so every delayed pollTask run, and its action bar update,
        // happens on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.pollTask = new Runnable() {
            @Override
            public void run() {
                sendPing();
                schedulePoll();
            }
        };
    }

    public final void refresh() {
        sendPing();
        schedulePoll();
    }

    private void schedulePoll() {
        if (shouldPoll()) {
            // Seconds become milliseconds for postDelayed: the default 10 gives 10000 ms.
            handler.postDelayed(this.pollTask, retryIntervalSeconds * 1000);
        }
    }

    protected final void sendPing() {
        if (shouldPoll()) {
            final CoreApplication app = CoreApplication.getInstance();
            talkPage.getSupportActionBar().setSubtitle(R.string.connecting);
            // Group channels announce themselves with a "chl" packet and a follow broadcast, which
            // VorService passes to its group handler; other channels send a bare "ping" whose
            // acknowledgement resets the subtitle.
            if (talkPage.channel.type == ChannelItem.CHANNEL_TYPE_GROUP) {
                Packet chlRequest = new Packet();
                chlRequest.put("id", talkPage.channel.id);
                app.sendPacket("chl", chlRequest, null);

                Intent intent = new Intent("vor.UPDATE_GROUP_FOLLOW");
                intent.putExtra("id", talkPage.channel.id);
                intent.putExtra("follow", true);
                talkPage.localBroadcastManager.sendBroadcast(intent);

            } else {
                app.sendPacket("ping", Packet.BLANK_PACKET, replyListener);
            }
        }
    }

    private boolean shouldPoll() {
        // All three must hold: TalkPage is the current page, its channel is joined, and it still
        // matches the pageKey captured at construction.
        return (BasePage.currentPage.equals(TalkPage.tag) && talkPage.channelJoined && talkPage.matchesSession(pageKey));
    }

    final class SubtitleResetListener implements Acknowledge {
        TalkPage page;

        public SubtitleResetListener(TalkPage page) {
            this.page = page;
        }

        @Override
        public void acknowledge(final JSONArray args) {
            this.page.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted task runs, so a page left before the acknowledgement
                    // arrives has its subtitle left alone.
                    if (BasePage.currentPage.equals(TalkPage.tag))
                        SubtitleResetListener.this.page.getSupportActionBar().setSubtitle("");
                }
            });
        }

    }
}
