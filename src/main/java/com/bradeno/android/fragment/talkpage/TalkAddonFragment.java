/*
 * Shows a menu of actions for the conversation open in the host TalkPage. The session id sets the
 * mode: an id containing "##" is a one-to-one chat, and any other id is a group id. onResume hides
 * the entries that do not fit the mode. onClick first broadcasts wt.PAGE_HIDE_FRAGMENT and then
 * acts on the clicked view's id. talkPage is set in onCreateView, so onClick and onResume rely on
 * the view having been created.
 */
package com.bradeno.android.fragment.talkpage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.BlockedUser;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.User;
import com.bradeno.android.page.GroupFormPage;
import com.bradeno.android.page.TalkPage;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TalkAddonFragment extends Fragment implements ListAdapterHelper.KeyProvider {
    /**
     * Cast in onCreateView, so the host must be a TalkPage.
     */
    protected TalkPage talkPage;

    @Override
    public final String getKey() {
        return "TalkAddonFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Clicking the fragment's root view only hides the menu, because its id matches none of the
     * branches below.
     */
    @OnClick({R.id.talk_addon_profile,
            R.id.talk_addon_edit_group,
            R.id.talk_addon_block_this_user,
            R.id.fragment_talkpage_addon})
    public void onClick(View v) {
        Intent hideTalkOverlays = new Intent("wt.PAGE_HIDE_FRAGMENT");
        BroadcastSender.send(this, hideTalkOverlays);
        int id = v.getId();
        if (R.id.talk_addon_profile == id) {
            String channelId = talkPage.getSessionId();
            Intent intent;
            // For a one-to-one chat, ChannelItem.getMemberId pulls the other member's id out of
            // the session id; a group's session id is used directly as the group id.
            if (channelId.contains("##")) {
                // 1-1
                String userId = ChannelItem.getMemberId(channelId);
                intent = new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT");
                intent.putExtra("member_id", userId);
            } else {
                // group
                intent = new Intent("wt.SHOW_GROUP_PROFILE_FRAGMENT");
                intent.putExtra("group_id", channelId);
            }
            BroadcastSender.send(this, intent);
        } else if (R.id.talk_addon_edit_group == id) {
            // Opens the group form in update mode for the current session's group.
            Intent intent = new Intent(getActivity(), GroupFormPage.class);
            intent.putExtra("mode", "update");
            intent.putExtra("group_id", talkPage.getSessionId());
            getActivity().startActivity(intent);
        } else if (R.id.talk_addon_block_this_user == id) {
            // Blocking only runs for one-to-one sessions, because onResume hides this entry for
            // groups.
            final String memberId = ChannelItem.getMemberId(talkPage.getSessionId());
            BlockedUser.RestAPI restAPI = ApiClient.createService(BlockedUser.RestAPI.class);
            // The dialog stays up until the call returns; both callbacks dismiss it.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
                    ListAdapterHelper.getString(R.string.blocking));
            restAPI.blockUser(memberId, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    progressDialog.dismiss();
                    Toast.makeText(talkPage, R.string.user_blocked, Toast.LENGTH_LONG).show();

                    // On success the blocked flag is stored on the member's channel, and the talk
                    // page closes.
                    String channelId = User.getChannelId(memberId);
                    new ChannelDbManager(getActivity()).updateChannelBlock(channelId, true);
                    talkPage.finish();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // On failure the dialog closes with no message, and the page stays open.
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talkpage_addon, container, false);
        ButterKnife.bind(this, view);
        talkPage = (TalkPage) getActivity();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One-to-one: the edit-group entry and the blank view are hidden, and the block entry
        // stays.
        if (talkPage.getSessionId().contains("##")) {
            View editGroupView = getView().findViewById(R.id.talk_addon_edit_group);
            editGroupView.setVisibility(View.GONE);
            View blankView = getView().findViewById(R.id.talk_addon_blank);
            blankView.setVisibility(View.GONE);
        } else {
            // Group: blocking is hidden, moderators keep the edit entry, and everyone else gets
            // the blank view instead.
            View view = getView().findViewById(R.id.talk_addon_block_this_user);
            view.setVisibility(View.GONE);
            if (!talkPage.isModerator) {
                View editGroupView = getView().findViewById(R.id.talk_addon_edit_group);
                editGroupView.setVisibility(View.GONE);
                View blankView = getView().findViewById(R.id.talk_addon_blank);
                blankView.setVisibility(View.VISIBLE);
            }
        }
    }
}
