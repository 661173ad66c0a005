/*
 * Shows a group's profile in a Material dialog, loads it from the API, and lets the user join the
 * group's channel or report the group. showProfile inflates the layout, builds the dialog with
 * this object as its show and dismiss listener, and binds the views. onShow starts a spinner,
 * fetches the profile, writes the name, image and description into the channel cache, and fills
 * the views through populateViews. A failed load stops the spinner and dismisses the dialog, and
 * dismissing cancels the load. The group and groupCache fields are set only after the dialog is
 * shown, and group only after a successful load.
 */
package com.bradeno.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.victor.loading.rotate.RotateLoading;
import com.bradeno.android.R;
import com.bradeno.android.adapter.GroupModAdapter;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.Group;
import com.bradeno.android.item.User;
import com.bradeno.android.page.TalkPage;

public class GroupProfileDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    protected MaterialDialog dialog;
    protected Activity activity;

    // Root of the inflated dialog layout
    View rootView;
    @Bind(R.id.group_thumbnail) protected ImageView thumbnailView;
    @Bind(R.id.group_name) protected TextView nameView;
    @Bind(R.id.group_description_wrapper) protected View descriptionWrapper;
    @Bind(R.id.group_description) protected TextView descriptionView;
    @Bind(R.id.group_container) protected LinearLayout mLayoutContainer;
    @Bind(R.id.group_mods_wrapper) protected LinearLayout modsWrapperView;
    @Bind(R.id.group_mods_list) protected ListView modsListView;
    @Bind(R.id.progressBar1) protected RotateLoading mRotateLoading;

    /**
     * Applied to the thumbnail every time populateViews loads it.
     */
    private Transformation thumbnailTransformation = ImageTransforms.createTransform();

    private String groupId;
    /**
     * canManage decides whether the button row is shown, and showModsWhenLocked lets the moderator
     * list appear for locked groups.
     */
    private boolean canManage, showModsWhenLocked;
    /**
     * Created in onShow, so it is null until the dialog has been shown.
     */
    ChannelDbManager groupCache;
    private Subscription subscription;
    /**
     * Null until the profile load succeeds. The join and report handlers read its id.
     */
    Group group;

    /**
     * Returns the dialog without showing it. Calling show on it triggers onShow, which starts the
     * load.
     */
    public static MaterialDialog showProfile(Activity activity, String groupId, boolean canManage) {
        GroupProfileDialog self = new GroupProfileDialog();

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_profile_group, null);
        self.activity = activity;
        self.groupId = groupId;
        self.canManage = canManage;
        self.showModsWhenLocked = true;
        self.rootView = view;
        self.dialog = new MaterialDialog.Builder(activity).customView(view, true)
                .showListener(self)
                .dismissListener(self)
                .build();
        // Binding has to happen before the dialog is shown, because onShow uses mRotateLoading at
        // once.
        ButterKnife.bind(self, view);

        return self.dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // subscription stays null until onShow assigns it.
        if (subscription != null) subscription.unsubscribe();
    }


    @OnClick({R.id.fragment_group_profile, R.id.group_join_btn})
    public void onClick(View view) {
        // A click on the root layout also lands here and does nothing. Only the join button acts.
        if (R.id.group_join_btn == view.getId()) {

            // Builds a channel record from the loaded profile, so it needs group to be set.
            JsonObject channelJson = new JsonObject();
            channelJson.addProperty("id", group.id);
            channelJson.addProperty("type", ChannelItem.CHANNEL_TYPE_GROUP);
            channelJson.addProperty("image_id", group.imageId);
            channelJson.addProperty("name",  group.name);
            channelJson.addProperty("description", group.description);
            // Copies any password already stored for this channel into the new record, so the
            // insert carries it along.
            ChannelItem channelItem = groupCache.getChannel(group.id);
            if (channelItem != null) {
                channelJson.addProperty("password", channelItem.password);
            }
            groupCache.insertChannel(channelJson);

            // Opens the talk screen for this group's channel. The profile dialog is not dismissed
            // here.
            Intent intent = new Intent(activity, TalkPage.class);
            intent.putExtra("channel_id", group.id);
            activity.startActivity(intent);
        }
    }

    @OnClick(R.id.report_button)
    protected void onClickReportButton() {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_report_field, null);
        final EditText reportField = (EditText) view.findViewById(R.id.report_field);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle(R.string.report_dialog);
        // Back press and outside taps do not close the report dialog, so only Cancel or Send close
        // it.
        builder.setCancelable(false);
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is sent as typed, even when it is empty.
                String reportString = reportField.getText().toString();
                reportGroup(reportString);
            }
        });
        builder.create().show();
    }

    /**
     * The report's request is kept out of subscription: the dismiss listener runs later and cancels
     * only the profile load, so the report goes on. A failed report shows nothing.
     */
    protected final void reportGroup(String reason) {
        dialog.dismiss();
        Observable<JsonObject> observable = ApiClient.createService(Group.RestAPI.class).report(group.id, reason);
        // bindActivity delivers the result on the main thread, tied to the activity. On success a
        // new dialog confirms the report.
        AppObservable.bindActivity(activity, observable).subscribe(new Action1() {
            @Override public void call(Object result) {
                new MaterialDialog.Builder(activity).content(R.string.report_sent).show();
            }
        }, new Action1<Throwable>() {
            @Override public void call(Throwable error) {
            }
        });
    }

    /**
     * Runs from the load's success callback, once group holds the fetched profile.
     */
    protected final void populateViews() {
        Picasso.with(activity)
                .load(group.getThumbnailUrl(100))
                .transform(thumbnailTransformation)
                .placeholder(R.drawable.placeholder_group)
                .into(thumbnailView, null);

        nameView.setText(group.name);
        // A marquee only scrolls when the text is single-line and the view is selected, so all
        // four calls are needed. It repeats five times.
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setSingleLine(true);
        nameView.setMarqueeRepeatLimit(5);
        nameView.setSelected(true);
        if (group.isLocked) {
            // Puts the lock icon at the right end of the name.
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_lock, 0);
        }

        // An empty description hides the whole wrapper, label included, and otherwise only the
        // text is set.
        if (group.description.isEmpty()) descriptionWrapper.setVisibility(View.GONE);
        else descriptionView.setText(group.description);

        hideLoading();
        mLayoutContainer.setVisibility(View.VISIBLE);

        // Without manage rights the button row is hidden.
        if (!canManage) rootView.findViewById(R.id.group_button_wrapper).setVisibility(View.GONE);

        // showProfile sets showModsWhenLocked to true, so the moderators are listed for locked
        // groups as well.
        if (showModsWhenLocked || !group.isLocked) {
            modsWrapperView.setVisibility(View.VISIBLE);

            GroupModAdapter adapter = new GroupModAdapter(activity);
            adapter.users = group.mods;
            adapter.notifyDataSetChanged();

            modsListView.setAdapter(adapter);
            modsListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Tapping a moderator opens that user's profile dialog on top of this one.
                    User item = (User) adapterView.getAdapter().getItem(position);
                    MaterialDialog dialog = UserProfileDialog.create(activity, item.id);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Stops the spinner only if it is running, so both the success path and the error path can
     * call it.
     */
    protected final void hideLoading() {
        if (mRotateLoading.isStart()) {
            mRotateLoading.stop();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The spinner runs until populateViews or the error callback stops it.
        mRotateLoading.start();
        groupCache = new ChannelDbManager(activity);

        Observable<Group> observable = ApiClient.createService(Group.RestAPI.class).getProfile(groupId);

        // The subscription is stored so that onDismiss can cancel the load if the dialog closes
        // first.
        subscription = AppObservable.bindActivity(activity, observable)
                .subscribe(new Action1<Group>() {
                    @Override
                    public void call(Group group) {
                        GroupProfileDialog.this.group = group;

                        // Refreshes the cached channel with the fetched name, image and
                        // description. The description is stored through updateMessage.
                        groupCache.updateName(GroupProfileDialog.this.group.id, GroupProfileDialog.this.group.name);
                        groupCache.updateImageId(GroupProfileDialog.this.group.id, GroupProfileDialog.this.group.imageId);
                        groupCache.updateMessage(GroupProfileDialog.this.group.id, GroupProfileDialog.this.group.description);

                        populateViews();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object error) {
                        hideLoading();
                        // Dismissing here also runs onDismiss, which unsubscribes the failed load.
                        GroupProfileDialog.this.dialog.dismiss();
                    }
                });
    }

}
