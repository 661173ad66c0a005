/*
 * Runs the chat screen for one channel. It reads the channel from the local store, joins it on the
 * server, fetches messages into the local message store and shows them in a list, and sends
 * stickers, text and picked media by writing queued rows. enterChannel is the entry point both
 * from onCreate and when the indicator switches channel: it resets per-channel state, builds a new
 * page-event receiver and calls joinChannel, whose success leads to onJoinedChannel and
 * loadMessages. The full, above and bottom panels go on the fragment back stack, and back presses
 * and popPanels take entries off it. Hardware keys and back drive push-to-talk; onPause leaves the
 * channel and unregisters the receivers, and onResume registers them again.
 */
package com.bradeno.android.page;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.bradeno.android.AfterJoinHandler;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.adapter.ChannelPagerAdapter;
import com.bradeno.android.adapter.FeedAdapter;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.ChannelOrmDao;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.fragment.GroupDetailFragment;
import com.bradeno.android.fragment.GroupProfileDialog;
import com.bradeno.android.fragment.UserProfileDialog;
import com.bradeno.android.fragment.talkpage.MessageAddonFragment;
import com.bradeno.android.fragment.talkpage.TalkAddonFragment;
import com.bradeno.android.fragment.talkpage.TalkPanelFragment;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.ChatState;
import com.bradeno.android.image.JsonResultCallback;
import com.bradeno.android.packet.Packet;
import com.bradeno.android.view.MessageListView;
import com.bradeno.android.view.TalkPageIndicator;
import com.valravio.core.fragment.TimerFragment;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.util.ListAdapterHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page of a single channel: message list, talk panel at the bottom and
 * full-screen panels on top of the list.
 */
public class TalkPage extends PttPage {
    /**
     * Written to BasePage.currentPage on resume and on activity result, and returned by getKey.
     */
    public static String tag = "TalkPage";
    /**
     * Id of the channel whose page is in front: set by enterChannel and onResume, reset to the
     * empty string by onPause; static, so every instance shares it.
     */
    public static String activeChannelId = "";
    public ChannelItem channel;
    /**
     * False from each enterChannel until the join request succeeds; it gates the expand menu and
     * online-count updates, and onResume reruns onJoinedChannel only while it is true.
     */
    public boolean channelJoined;
    /**
     * Reset to false by each enterChannel; set true in the join response when the own member id
     * appears in the mods array.
     */
    public boolean isModerator;
    protected FragmentManager fragmentManager;
    protected TimerFragment timerFragment;
    protected TalkPanelFragment talkPanelFragment;
    protected TalkAddonFragment talkAddonFragment;
    /**
     * Reset to false by each enterChannel; reloadMessages sets it true once its UI work is queued,
     * not after that work has run.
     */
    protected boolean messagesReady = false;

    /**
     * Created in onCreate and reused for every channel the page enters; channelStore also holds
     * each channel's password, which joinChannel sends.
     */
    protected MessageDbManager messageStore;
    protected ChannelDbManager channelStore;
    protected ChannelOrmDao favoriteStore;

    protected AudioManager audioManager;
    /**
     * These menu fields stay null until onCreateOptionsMenu runs, yet popFullFragment,
     * updateFollowIcon, the favorite dialogs and the post in enterChannel call them directly.
     */
    MenuItem expandMenuItem;
    ChannelPagerAdapter channelPagerAdapter;
    /**
     * The receiver below is registered for this filter in onResume and unregistered in onPause.
     */
    protected IntentFilter messageUpdatedFilter = new IntentFilter("wt.MESSAGE_UPDATED");
    protected BroadcastReceiver messageUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A message_receive event reloads and scrolls to the newest row; any other event,
            // including a missing extra, reloads without scrolling.
            if ("message_receive".equals(intent.getStringExtra("event"))) {
                reloadMessages(true);
            } else {
                reloadMessages(false);
            }
        }
    };

    protected FeedAdapter messageAdapter;
    MenuItem favoriteMenuItem;
    MenuItem followMenuItem;
    @Bind(R.id.talkpage_indicator)
    protected TalkPageIndicator talkPageIndicator;
    @Bind(R.id.talkpage_message_list)
    protected MessageListView messageListView;
    @Bind(R.id.talkpage_disconnect_fragment)
    protected LinearLayout talkpageDisconnect;
    /**
     * Rebuilt by every enterChannel, because the filter carries an action ending in the current
     * channel id.
     */
    protected IntentFilter pageEventFilter;
    protected BroadcastReceiver pageEventReceiver;

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Set before the result check, so it is set even for a cancelled result.
        BasePage.currentPage = tag;
        // Results other than RESULT_OK are dropped without sending anything.
        if (RESULT_OK == resultCode) {
            if (requestCode == MessageAddonFragment.REQUEST_IMAGE) {
                // Each picked path gets its own Intent, so parseActivityResult sees exactly one Uri
                // per call. A null array sends nothing.
                final String[] all_path = data.getStringArrayExtra("all_path");
                if (all_path != null) {
                    for (String item : all_path) {
                        Intent i = new Intent();
                        Uri file = Uri.parse(item);
                        i.setData(file);

                        // parseActivityResult may return null; that item is skipped and the rest of
                        // the batch still goes out.
                        Packet p = MessageAddonFragment.parseActivityResult(requestCode, i, sessionId);
                        if (null != p) {
                            sendPacket(p);
                        }
                    }
                }
            } else {
                // Other request codes pass the whole result Intent to parseActivityResult
                // unchanged, so at most one packet goes out.
                Packet p = MessageAddonFragment.parseActivityResult(requestCode, data, sessionId);
                if (null != p) {
                    sendPacket(p);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Handle PTT
        if (isPttActive()) {
            // While PTT is active, back only calls startPtt and leaves the panels and the activity
            // as they are.
            startPtt();
            return;
        }

        // Closes the above and full panels first. The activity handles back only when the back
        // stack is empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            popPanels();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Volume keys are consumed with no action while PTT is active. With the volume_key_ptt
        // preference, a volume key calls startPtt here on key down and again in onKeyUp on key up.
        // Other keys go to super, and so do volume keys that are not consumed, which then adjust
        // the stream set by setVolumeControlStream in onCreate.
        boolean isVolumeKey = KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||
                KeyEvent.KEYCODE_VOLUME_UP == keyCode;
        if (isPttActive() && isVolumeKey) {
            consumed = true;
        } else if (AppPreferences.getBoolean("volume_key_ptt", false)
                && isVolumeKey) {
            startPtt();
            consumed = true;
        }

        if (!consumed) {
            return super.onKeyDown(keyCode, event);
        } else {
            return consumed;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps three items so that other methods can later change their icons and visibility.
        getMenuInflater().inflate(R.menu.menu_talkpage, menu);
        expandMenuItem = menu.findItem(R.id.menu_expand);
        favoriteMenuItem = menu.findItem(R.id.action_favorite);
        followMenuItem = menu.findItem(R.id.action_follow);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;

        // Headset hook and play/pause always call startPtt on key up; volume keys do so only with
        // the volume_key_ptt preference.
        boolean isTalkKey = KeyEvent.KEYCODE_HEADSETHOOK == keyCode ||
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode;
        boolean isVolumeKey = KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||
                KeyEvent.KEYCODE_VOLUME_UP == keyCode;

        // Handle PTT
        if (isTalkKey || (AppPreferences.getBoolean
                ("volume_key_ptt", false)
                && isVolumeKey)) {
            startPtt();
            consumed = true;
        }

        if (!consumed) {
            return super.onKeyUp(keyCode, event);
        } else {
            return consumed;
        }
    }

    /**
     * Shows the given fragment in the bottom area and adds it to the back stack.
     */
    public final void showBottomFragment(final Fragment fragment) {
        // Enter and exit use bottom_up and bottom_down, and popping plays the same pair; the back
        // stack entry lets back or popPanels undo the replace and bring the previous bottom
        // fragment back.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.bottom_up, R.anim.bottom_down,
                        R.anim.bottom_up, R.anim.bottom_down)
                .replace(R.id.talkpage_bottom_fragment, fragment)
                .addToBackStack("bottom_fragment")
                .commit();
    }

    /**
     * Pop the fragments at above and full.
     */
    public final void popOverlays() {
        // Pops twice when a fragment sits in the above area, otherwise once. Example: with an
        // above fragment and a full panel stacked, both entries go; with only a full panel, one
        // goes; on an empty stack each pop does nothing.
        Fragment f = fragmentManager.findFragmentById(R.id.talkpage_above_fragment);
        if (f != null) {
            popFullFragment();
        }
        popFullFragment();
    }

    /**
     * change page when user check out of talk page
     */
    protected final void returnToMainPage() {
        // The page finishes before MainPage starts; CLEAR_TOP brings an existing MainPage in the
        // task to the front and removes the activities above it.
        finish();
        Intent intent = new Intent(this, MainPage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Member channels return at once. For other channels, the first up press for this
            // channel id offers to follow if the channel is not followed yet. The flag is cleared
            // before the dialog opens, so the question comes only once per channel, even if it is
            // answered No.
            if (channel.type == ChannelItem.CHANNEL_TYPE_MEMBER) {
                returnToMainPage();
            } else {
                final String ASK_FOLLOW_KEY = "is_first_time_join_" + sessionId;
                boolean isFirstTimeJoin = AppPreferences.getBackendBoolean
                        (ASK_FOLLOW_KEY, true);
                if (isFirstTimeJoin) {
                    AppPreferences.putBackendBoolean(ASK_FOLLOW_KEY, false);
                    if (!channel.follow) {
                        new MaterialDialog.Builder(this)
                                .title(R.string.ask_follow_channel)
                                .positiveText(android.R.string.yes)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Only the in-memory flag changes here; finishing runs
                                        // onPause, whose leaveChannel writes the flag to the store
                                        // for group channels.
                                        channel.follow = true;
                                        returnToMainPage();
                                    }
                                })
                                .negativeText(android.R.string.no)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    // No leaves the page open and the channel unfollowed.
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                    }
                                })
                                .icon(getResources().getDrawable(R.drawable.ic_follow_on))
                                .show();
                    } else {
                        returnToMainPage();
                    }
                } else {
                    returnToMainPage();
                }
            }
        }

        // Add to full panel
        if (id == R.id.menu_expand && channelJoined) {
            expandMenuItem.setIcon(R.drawable.ic_action_collapse);
            Fragment fragment = fragmentManager.findFragmentByTag("full_fragment");
            if (fragment != null && fragment.isVisible()) {
                popFullFragment();
            }
            if (fragment != talkAddonFragment) {
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.talkpage_full_fragment,
                            talkAddonFragment,
                            "full_fragment")
                    .addToBackStack(null)
                    .commit();
            }
        } else if (id == R.id.action_favorite) {
            // Channels already in favorites get a remove dialog, others an add dialog; after OK
            // the icon is read back from the store, not inferred from the action taken.
            if (favoriteStore.existsChannel(sessionId)) {
                new MaterialDialog.Builder(this)
                        .title(R.string.favorite_already_added)
                        .content(R.string.favorite_remove)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                favoriteStore.deleteChannel(sessionId);
                                // Same rule as the post in enterChannel: the item is hidden for
                                // member channels, and otherwise shows the favorited or plain icon
                                // depending on whether the store holds this channel.
                                if (channel.type == ChannelItem.CHANNEL_TYPE_MEMBER) {
                                    favoriteMenuItem.setVisible(false);
                                } else {
                                    favoriteMenuItem.setVisible(true);
                                    if (favoriteStore.existsChannel(sessionId)) {
                                        favoriteMenuItem.setIcon(R.drawable.ic_favorited);
                                    } else {
                                        favoriteMenuItem.setIcon(R.drawable.ic_favorite);
                                    }
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(this)
                    .title(R.string.favorite_add)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            favoriteStore.saveChannel
                                    (channel);
                            if (channel.type == ChannelItem.CHANNEL_TYPE_MEMBER) {
                                favoriteMenuItem.setVisible(false);
                            } else {
                                favoriteMenuItem.setVisible(true);
                                if (favoriteStore.existsChannel(sessionId)) {
                                    favoriteMenuItem.setIcon(R.drawable.ic_favorited);
                                } else {
                                    favoriteMenuItem.setIcon(R.drawable.ic_favorite);
                                }
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
		} else if (id == R.id.action_follow) {
            // Flips only the in-memory follow flag; leaveChannel stores it for group channels when
            // the page pauses or switches channel.
            channel.follow = channel.follow ? false : true;
            updateFollowIcon(channel.follow);
        }

        // The home branch does not return early, so every item also reaches super.
        return super.onOptionsItemSelected(item);
    }

    public final void showGroupDetail() {
        // Group detail uses the full_fragment tag like the addon panel, so the expand menu treats
        // it as the full panel and replaces it.
        Bundle args = new Bundle();
        args.putSerializable("group_id", sessionId);
        GroupDetailFragment gd = new GroupDetailFragment();
        gd.setArguments(args);

        // Slides in from the right on entry and out to the right when popped; the fragment it
        // covers gets no animation.
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, 0, 0, R.anim.slide_right_out)
                .replace(R.id.talkpage_full_fragment, gd, "full_fragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * This only writes to the local store and refreshes the list. The row is stored as queued, so
     * its message view sends it once the list shows it. The returned message is read back by the
     * packet's msg_id, so the insert must come first.
     */
    protected final ChatMessage sendPacket(Packet p) {
        String msgId = p.getString("msg_id");
        // Status is forced to queued whatever the caller set; msg_id must already be in the
        // packet, since the lookup after the insert uses it.
        p.put("status", ChatMessage.STATUS_QUEUED);
        messageStore.insertMessage(p);
        reloadMessages(true);
        return messageStore.getMessage(msgId);
    }

    protected final void popPanels() {
        // Takes one more entry when the above area holds a fragment, so an above panel and the
        // full panel under it close together. Example: above plus full stacked gives two pops;
        // full alone gives one; an empty stack gives none.
        Fragment f = fragmentManager.findFragmentById(R.id.talkpage_above_fragment);
        if (f != null) {
            popFullFragment();
        }
        popFullFragment();
    }

    protected final boolean popFullFragment() {
        boolean consumed = false;
        // Pops only the top entry, whether it came from the full, above or bottom area, and resets
        // the expand icon because the addon panel may be gone. The fragment manager runs the pop
        // later, not inside this call. Returns whether an entry was queued for popping.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            expandMenuItem.setIcon(R.drawable.ic_action_expand);
            consumed = true;
        }
        return consumed;
    }

    @Override
    protected final void setupContent() {
        // Called from onCreate after ButterKnife.bind, because it uses the bound indicator and
        // list.
        channelPagerAdapter = new ChannelPagerAdapter(this);
        talkPageIndicator.setAdapter(channelPagerAdapter);
        talkPageIndicator.setOnChannelSelectListener(new TalkPageIndicator
                .OnChannelSelectListener() {
            @Override
            public void onChannelSelected(String channelId) {
                // The current channel is left first, which saves follow state and sends the hide
                // and audio broadcasts. enterChannel then runs with from_talkpage, so it registers
                // its new receiver itself, because onResume does not run again for an in-page
                // switch.
                leaveChannel();
                Intent intent = new Intent();
                intent.putExtra("channel_id", channelId);
                intent.putExtra("from_talkpage", true);
                enterChannel(intent);
                localBroadcastManager.sendBroadcast(new Intent("vor.CHANNEL_CHANGE"));
            }
        });
        messageListView.setOnLoadMoreListener(new MessageListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(ChatMessage firstMessage) {
                // Passes the first row's timestamp as last_time, the same parameter that
                // onJoinedChannel sets to Long.MAX_VALUE for the first page.
                loadMessages(firstMessage.timestamp);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TalkPage.tag;
        // Order matters: the layout must exist before ButterKnife.bind, and the views must be
        // bound before setupContent uses them.
        setContentView(R.layout.page_talk);

        ButterKnife.bind(this);
        setupContent();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // An empty listener still makes the overlay clickable, so taps on it stay with it while
        // the channel connects instead of reaching the views beneath.
        talkpageDisconnect.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        // Everything enterChannel uses, including the fragment manager, the stores and the panels,
        // is created before it runs at the end of onCreate.
        fragmentManager = getSupportFragmentManager();
        timerFragment = (TimerFragment) fragmentManager
                .findFragmentById(R.id.fragment_timer);
        talkPanelFragment = new TalkPanelFragment();
        talkAddonFragment = new TalkAddonFragment();

        messageStore = new MessageDbManager(this);
        channelStore = new ChannelDbManager(this);
        favoriteStore = new ChannelOrmDao(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The talk panel is added without a back stack entry, so back and popPanels never remove
        // it; showBottomFragment covers it with a stacked replace.
        fragmentManager.beginTransaction().replace
                (R.id.talkpage_bottom_fragment, talkPanelFragment,
                        "bottom_fragment").commit();

        // The launching Intent must carry channel_id; enterChannel finishes the page when the
        // store has no channel with that id.
        enterChannel(getIntent());
    }

    protected final void enterChannel(Intent intent) {
        // Taken from the Intent on every entry; every store key, request parameter and receiver
        // action below uses it.
        sessionId = intent.getStringExtra("channel_id");
        activeChannelId = sessionId;
        // The disconnect overlay stays visible until onJoinedChannel hides it.
        talkpageDisconnect.setVisibility(View.VISIBLE);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Clears the notification posted under this channel id with id 0.
        notificationManager.cancel(sessionId, 0);

        // Moves the indicator to the page whose channel id matches; if none matches, the indicator
        // stays where it was.
        for (int i = 0; i < channelPagerAdapter.getCount(); i++) {
            // Indicator pages are matched by comparing getChannelId with the channel id.
            if (channelPagerAdapter.getChannelId(i).equals(sessionId)) {
                talkPageIndicator.setCurrentItem(i);
                break;
            }
        }

        // A channel missing from the store ends the page here, before the receivers, the join and
        // the reload, all of which read channel.
        channel = channelStore.getChannel(sessionId);
        if (channel == null) {
            finish();
            return;
        }
        // Only channels already in favorites get their time updated; the last message time is
        // updated for every channel entered.
        if (favoriteStore.existsChannel(sessionId)) {
            favoriteStore.updateChannelTime(sessionId, java.lang.System.currentTimeMillis());
        }
        channelStore.updateLastMessageTime(sessionId, java.lang.System.currentTimeMillis());

        getSupportActionBar().setTitle(channel.name);
        // Clearing the adapter makes the next reloadMessages build a new FeedAdapter for this
        // sessionId, instead of reloading the one made for the previous channel.
        messageAdapter = null;
        messageListView.setAdapter(null);
        // The previous receiver is unregistered before the field is replaced; otherwise it would
        // stay registered with nothing left to unregister it by.
        localBroadcastManager.unregisterReceiver(pageEventReceiver);
        // The group status action ends in the channel id, so only updates for this channel reach
        // the receiver.
        pageEventFilter = new IntentFilterBuilder()
                .addAction("wt.PAGE_HIDE_FRAGMENT")
                .addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT")
                .addAction("wt.SHOW_GROUP_PROFILE_FRAGMENT")
                .addAction("wt.STICKER_SELECT")
                .addAction("wt.SEND_TEXT")
                .addAction("vor.GROUP_STATUS_UPDATED_" + sessionId)
                .filter;
        pageEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getAction();
				assert event != null;
				if ("wt.PAGE_HIDE_FRAGMENT".equals(event)) {
                    popFullFragment();
                } else if ("wt.SHOW_MEMBER_PROFILE_FRAGMENT".equals(event)) {
                    String userId = intent.getStringExtra("member_id");
                    showUserProfile(userId);
                } else if ("wt.SHOW_GROUP_PROFILE_FRAGMENT".equals(event)) {
                    String groupId = intent.getStringExtra("group_id");
                    showGroupProfile(groupId);
                } else if ("wt.STICKER_SELECT".equals(event)) {
                    String stickerId = intent.getStringExtra("sticker_id");
                    // The sticker content is a JSON object holding only sticker_id; if put throws,
                    // the error is printed and an empty object is sent.
                    JSONObject content = new JSONObject();
                    try {
                        content.put("sticker_id", stickerId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Packet p = Packet.packingUp(context, ChatMessage.TYPE_STICKER,
                            content.toString(), sessionId);
                    sendPacket(p);
                    // Closes the panels after a sticker is sent; text sends leave the panels open.
                    popPanels();
                } else if ("wt.SEND_TEXT".equals(event)) {
                    String text = intent.getStringExtra("text");
                    Packet p = Packet.packingUp(context, ChatMessage.TYPE_TEXT, text,
                            sessionId);
                    sendPacket(p);
                } else if (event.startsWith("vor.GROUP_STATUS_UPDATED_") && channelJoined) {
                    channel.onlineCount = intent.getIntExtra("online_count", 0);
					String subTitle = ListAdapterHelper.getString(R.string.talkpage_online_count);
                    subTitle = String.format(Locale.getDefault(), subTitle,
                            channel.onlineCount);
                    getSupportActionBar().setSubtitle(subTitle);
                }
            }
        };

        // Reset before the join, so joined and moderator state from the previous channel cannot
        // carry over.
        channelJoined = false;
        isModerator = false;
        app.sendPacket("chula", Packet.BLANK_PACKET,
                null);
        // Only in-page channel switches register here; on first entry from onCreate, onResume
        // registers the receiver.
        if (intent.getBooleanExtra("from_talkpage", false)) {
            localBroadcastManager.registerReceiver(pageEventReceiver, pageEventFilter);
        }

        // The custom action bar view is shown only for group channels.
        if (channel.type == ChannelItem.CHANNEL_TYPE_GROUP) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        } else {
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        }

        joinChannel();

        messagesReady = false;
        // Shows stored rows at once and scrolls to the bottom, before the join answer arrives.
        reloadMessages(true);
        // Posted to the list so that it runs after the current UI-thread pass; it reads
        // favoriteMenuItem and followMenuItem, which only onCreateOptionsMenu sets.
        messageListView.post(new Runnable() {
            @Override
            public void run() {
                updateFollowIcon(channel.follow);

                if (channel.type == ChannelItem.CHANNEL_TYPE_MEMBER) {
                    favoriteMenuItem.setVisible(false);
                } else {
                    favoriteMenuItem.setVisible(true);
                    if (favoriteStore.existsChannel(sessionId)) {
                        favoriteMenuItem.setIcon(R.drawable.ic_favorited);
                    } else {
                        favoriteMenuItem.setIcon(R.drawable.ic_favorite);
                    }
                }
            }
        });
    }

    protected final void joinChannel() {

        // The subtitle stays on connecting until a group status update replaces it.
        getSupportActionBar().setSubtitle(R.string.connecting);

        // Sends the session pass key, the channel id and the channel's stored password; the
        // password dialog below stores a new one and re-enters, so this request goes out again
        // with it.
        Ion.with(this).load("https://api.talkapp.example/channel/join")
                .setBodyParameter("pass_key", app.getSessionId())
                .setBodyParameter("channel_id", sessionId)
                .setBodyParameter("password", channel.password)
                .asJsonObject()
                .setCallback(new JsonResultCallback() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        super.onCompleted(e, result);
                        // Denied: the channel is deleted from the local store and the page closes.
                        if (state == STATE_REQUEST_DENIED) {
                            Toast.makeText(TalkPage.this, R.string.you_have_no_permission_this_group, Toast.LENGTH_LONG).show();
                            channelStore.deleteChannel(sessionId, true);
                            finish();

                        } else if (state == STATE_INVALID_REQUEST) {
                            // Only the exact message "invalid password." opens the dialog; any
                            // other invalid request changes nothing, leaving the overlay and the
                            // connecting subtitle in place.
                            JsonElement errorMsg = response.get("error_message");
                            if (errorMsg.getAsString().equals("invalid password.")) {
                                final Context context = TalkPage.this;
                                View passwordView = LayoutInflater.from(context)
                                        .inflate(R.layout.view_password_field, null);
                                final EditText passwordField = (EditText) passwordView.
                                        findViewById(R.id.password_field);

                                // Not cancelable, so the user must choose. Cancel deletes the
                                // channel locally and closes the page; OK saves the trimmed entry
                                // and re-enters, which reads channel again from the store and
                                // calls joinChannel with the new password.
                                new MaterialDialog.Builder(context)
                                        .customView(passwordView, false)
                                        .title(R.string.password)
                                        .cancelable(false)
                                        .negativeText(android.R.string.cancel)
                                        .positiveText(android.R.string.ok)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                channelStore.deleteChannel(sessionId, true);
                                                finish();
                                            }
                                        })
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                channelStore.updatePassword(sessionId,
                                                        getTrimmedText(passwordField));
                                                Intent intent = new Intent();
                                                intent.putExtra("channel_id", sessionId);
                                                intent.putExtra("from_talkpage", true);
                                                enterChannel(intent);
                                            }
                                        })
                                        .show();
                            }
                        } else if (state != STATE_SUCCESS) {
                            // Retry joining after a short pause
                            runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // The sleep runs off the UI thread and the join restarts on
                                    // the UI thread; no retry count is kept, so retries go on
                                    // until another state comes back or the page is finishing.
                                    ListAdapterHelper.sleep(0.4, null);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A closed page joins no more.
                                            if (!isFinishing()) {
                                                joinChannel();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(JsonObject response) {
                        channelJoined = true;
                        // The stored password is replaced by the one in the response, or by null
                        // when the response has none.
                        String password = null;
                        try {
                            // A missing or non-string password leaves null to be stored.
                            if (response.has("password")) {
                                password = response.get("password").getAsString();
                            }
                        } catch (UnsupportedOperationException ignored) {
                        }
                        try {
                            // A match against the own member id sets isModerator and stops the
                            // scan; a missing mods list throws, which is printed and leaves
                            // isModerator false.
                            for (JsonElement mod : response.get("mods").getAsJsonArray()) {
                                if (MyProfile.getMemberId().equals(mod.getAsString())) {
                                    isModerator = true;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        channelStore.updatePassword(sessionId, password);
                        onJoinedChannel();
                    }
                });
    }

    protected final void updateFollowIcon(boolean follow) {
        // The follow item is hidden for member channels; other channels show the on or off icon
        // for the given flag.
        if (channel.type == ChannelItem.CHANNEL_TYPE_MEMBER) {
            followMenuItem.setVisible(false);
        } else {
            followMenuItem.setVisible(true);
            if (follow) {
                followMenuItem.setIcon(R.drawable.ic_follow_on);
            } else {
                followMenuItem.setIcon(R.drawable.ic_follow_off);
            }
        }
    }

    protected final void onJoinedChannel() {
        // Long.MAX_VALUE as last_time requests the first page; this also runs on every resume
        // while the channel is joined.
        loadMessages(Long.MAX_VALUE);
        talkpageDisconnect.setVisibility(View.GONE);
        new AfterJoinHandler(this, getSessionId()).refresh();
    }

    protected final void loadMessages(long lastTime) {
        Ion.with(this)
                .load("https://api.talkapp.example/message/load")
                .setBodyParameter("pass_key", app.getSessionId())
                .setBodyParameter("channel_id", sessionId)
                .setBodyParameter("last_time", String.valueOf(lastTime))
                .asJsonObject()
                .setCallback(new JsonResultCallback() {
                    @Override
                    public void onSuccess(final JsonObject result) {
                        // data must be a JSON array; the cast fails for any other JSON type.
                        JsonArray batchMessages = (JsonArray)
                                result.get("data");
                        messageStore.batchInsert(batchMessages);
                        // Reloads without scrolling to the bottom, so a load-more does not jump
                        // the list to the newest row.
                        reloadMessages(false);
                    }
                });
    }

    @Override
    protected void onPause() {
        // Undoes onResume and then leaves the channel, which saves the group follow flag and sends
        // the hide and audio broadcasts before super.onPause.
        activeChannelId = "";
        localBroadcastManager.unregisterReceiver(messageUpdatedReceiver);
        localBroadcastManager.unregisterReceiver(pageEventReceiver);
        stopPtt();
        ChatState.talkPageVisible = false;
        leaveChannel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        BasePage.currentPage = tag;
        super.onResume();
        localBroadcastManager.registerReceiver(messageUpdatedReceiver, messageUpdatedFilter);
        // On the first resume, the filter and receiver are the ones enterChannel built during
        // onCreate.
        localBroadcastManager.registerReceiver(pageEventReceiver, pageEventFilter);
        activeChannelId = sessionId;
        ChatState.talkPageVisible = true;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);
        notificationManager.cancel(sessionId, 0);
        reloadMessages(false);

        // A joined channel fetches its newest messages and runs AfterJoinHandler again on each
        // resume; a channel not yet joined is left to joinChannel.
        if (channelJoined) {
            onJoinedChannel();
        }
    }

    @Override
    protected final void onPttStarted() {
        // Sets the timer state first; the text reset to 0.0 and the visibility change run only
        // when the timer view exists.
        TimerFragment timer = this.timerFragment;
        timer.running = true;
        timer.startTime = System.currentTimeMillis();
        if (timer.timerView != null) {
            ((TextView) timer.timerView.findViewById(com.bradeno.android.R.id.timer))
                    .setText(String.format("%.1f", Float.valueOf(0.0F)));
            timer.timerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void updatePttUi() {
        // Every PTT UI update here simply hides the timer.
        timerFragment.hideTimer();
    }

    /**
     * Pop current full screen fragment and show a user profile.
     */
    protected final void showUserProfile(String userId) {
        popFullFragment();
        UserProfileDialog.create(this, userId).show();
        hideKeyboardOnContent();
    }

    /**
     * Pop current full screen fragment and show a group profile.
     */
    protected final void showGroupProfile(String group_id) {
        popFullFragment();
        GroupProfileDialog.showProfile(this, group_id, false).show();
        hideKeyboardOnContent();
    }

    protected final void reloadMessages(final boolean scrollToBottom) {
        // Items of the current adapter are unbound before it is rebuilt or reloaded.
        if (messageAdapter != null) {
            messageAdapter.unbindItems();
        }
        final Runnable onDone = null;
        // The background task only queues the UI work; building, reloading and notifying all run
        // on the UI thread.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is built or reloaded on the UI thread, where the list reads
                        // it, so each reload is shown by the notify that follows it.
                        if (messageAdapter == null) {
                            messageAdapter = new FeedAdapter(TalkPage.this, sessionId);
                        } else {
                            messageAdapter.reload();
                        }
                        if (messageAdapter != null) {
                            // The first load after enterChannel attaches the adapter to the list;
                            // later loads notify it instead.
                            if (messageListView.getAdapter() == null) {
                                messageListView.setAdapter(messageAdapter);
                            } else {
                                messageAdapter.notifyDataSetChanged();
                            }
                            if (scrollToBottom) {
                                // The scroll waits 300 ms and then selects the last row by the
                                // adapter's count at that moment. Example: with 40 rows, position
                                // 39 is selected.
                                messageListView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (messageAdapter != null) {
                                            messageListView.setSelection
                                                    (messageAdapter.getCount() - 1);
                                        }
                                    }
                                }, 300);
                            }
                        }
                    }
                });
                if (!messagesReady) {
                    messagesReady = true;
                }
                if (onDone != null) {
                    ListAdapterHelper.sleep(0.3, null);
                    runInBackground(onDone);
                }
            }
        });
    }

    @Override
    public final String getKey() {
        return tag;
    }

    private void leaveChannel() {
        // Only group channels store the follow flag here; member channels hide the follow item.
        if (channel.type == ChannelItem.CHANNEL_TYPE_GROUP) {
            channelStore.updateGroupFollow(sessionId, channel.follow);
        }
        // sendBroadcastSync runs the receivers before it returns, so they finish before the pause
        // or the next enterChannel continues.
        localBroadcastManager.sendBroadcastSync(new Intent("wt.MESSAGEPAGE_HID"));
        localBroadcastManager.sendBroadcastSync(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
        // Releases the current adapter's items; enterChannel drops the adapter itself right after
        // this when switching channels.
        if (messageAdapter != null) {
            messageAdapter.unbindItems();
        }
    }
}
