/*
 * Shows another member's profile in a Material dialog built around an inflated layout. create
 * builds the dialog and binds the views. When the dialog is shown, onShow fetches the profile,
 * writes its name, image and status into the channel and message caches, and fills the views. The
 * buttons start a call or open a chat after caching the channel, and the report button opens a
 * second dialog that sends a report. One subscription field holds the current request and is
 * unsubscribed when the dialog is dismissed.
 */
package com.bradeno.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

import com.valrario.calling.Calling;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.victor.loading.rotate.RotateLoading;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.User;
import com.bradeno.android.page.TalkPage;
import com.bradeno.android.view.GenderAgeBadge;

public class UserProfileDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    @Bind(R.id.user_thumbnail) protected ImageView thumbnailView;
    @Bind(R.id.user_name) protected TextView nameView;
    @Bind(R.id.user_gender_age) protected GenderAgeBadge genderAgeBadge;
    @Bind(R.id.user_status) protected TextView statusView;
    @Bind(R.id.user_top_right_wrapper) protected View topRightWrapper;
    @Bind(R.id.user_button_wrapper) protected View buttonWrapper;
    @Bind(R.id.progressBar1) protected RotateLoading mRotateLoading;
    @Bind(R.id.user_container) protected LinearLayout mLinearContainer;

    /**
     * Set by create; dismissing it triggers onDismiss on this object.
     */
    protected MaterialDialog dialog;
    protected Activity activity;
    protected Subscription subscription;
    protected ChannelDbManager channelCache;
    /**
     * Null until the profile request succeeds; populateViews and the click handlers read it.
     */
    User user;
    private Transformation thumbnailTransform = ImageTransforms.createTransform();
    private String userId;

    /**
     * Returns only the dialog, so the helper lives on as its show and dismiss listener and as the
     * target of the view bindings.
     */
    public static MaterialDialog create(Activity activity, String userId) {
        UserProfileDialog helper = new UserProfileDialog();

        // Inflated without a parent; the dialog builder attaches it as its custom view.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_profile_user, null);
        helper.activity = activity;
        helper.userId = userId;

        helper.dialog = new MaterialDialog.Builder(activity)
                .customView(view, true)
                .showListener(helper)
                .dismissListener(helper)
                .build();

        // Binding fills the view fields and click handlers that onShow and populateViews rely on.
        ButterKnife.bind(helper, view);

        return helper.dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override public void onShow(DialogInterface dialogInterface) {
        // The spinner runs until populateViews or the error callback stops it.
        mRotateLoading.start();

        channelCache = new ChannelDbManager(activity);
        Observable<User> apiCall = ApiClient.createService(User.RestAPI.class).getProfile(userId);
        // bindActivity ties the callbacks to the activity, and the stored subscription lets
        // onDismiss cancel the request.
        subscription = AppObservable.bindActivity(activity, apiCall)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object result) {
                        user = (User) result;
                        // The cache rows are keyed by the channel id derived from the user, so
                        // later screens show the fresh name, image and status.
                        String channelId = user.getChannelId();
                        channelCache.updateName(channelId, user.name);
                        channelCache.updateImageId(channelId, user.imageId);
                        channelCache.updateMessage(channelId, user.status);

                        MessageDbManager msgManager = new MessageDbManager(activity);
                        msgManager.updateMemberName(user);

                        user.updateImageIdToCache();
                        populateViews();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object throwable) {
                        hideLoading();
                        // A failed fetch closes the dialog instead of showing empty views.
                        dialog.dismiss();
                    }
                });
    }

    protected final void populateViews() {
        // The thumbnail is requested at size 100 and shows the placeholder until it has loaded.
        Picasso.with(activity).load(user.getThumbnailUrl(100)).transform(thumbnailTransform).placeholder(R.drawable.placeholder_user).into(thumbnailView, null);
        nameView.setText(user.name);
        genderAgeBadge.bindGenderAge(user.gender, user.age);
        statusView.setText(user.status);

        // The top-right area is hidden only when there is neither a status text nor a visible
        // badge.
        if (user.status.isEmpty() && genderAgeBadge.getVisibility() == View.GONE) {
            topRightWrapper.setVisibility(View.GONE);
        }
        hideLoading();
        // The content container becomes visible only here, after the data is in place.
        mLinearContainer.setVisibility(View.VISIBLE);
        // no call or talk buttons on the own profile
        if (user.id.equals(MyProfile.getMemberId()))
            buttonWrapper.setVisibility(View.GONE);
    }

    @OnClick({R.id.fragment_user_profile, R.id.user_freecall_btn, R.id.user_talk_btn})
    public void onClick(View v) {
        // A tap on the root view matches neither button id and only dismisses the dialog.
        int id = v.getId();
        if (R.id.user_freecall_btn == id) {
            cacheChannelInfo();
            Calling.placeCall(user);
        }
        else if (R.id.user_talk_btn == id) {
            cacheChannelInfo();
            Intent i = new Intent(activity, TalkPage.class);
            // TalkPage receives the channel under the extra key "channel_id".
            i.putExtra("channel_id", user.getChannelId());
            activity.startActivity(i);
        }
        // Every click, including one on either button, ends by dismissing the profile dialog.
        dialog.dismiss();
    }

    /**
     * Stores a member-type channel built from the loaded profile in the channel store before a
     * call or chat starts.
     */
    private void cacheChannelInfo() {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", user.getChannelId());
        channel.addProperty("type", ChannelItem.CHANNEL_TYPE_MEMBER);
        channel.addProperty("image_id", user.imageId);
        channel.addProperty("name", user.name);
        channel.addProperty("description", user.status);
        channelCache.insertChannel(channel);
    }

    @OnClick(R.id.report_button) protected void onClickReportButton() {
        // The profile dialog closes before the report dialog opens.
        dialog.dismiss();

        View view = LayoutInflater.from(activity).inflate(R.layout.view_report_field, null);
        final EditText reportField = (EditText) view.findViewById(R.id.report_field);
        new MaterialDialog.Builder(activity)
                .customView(view, true)
                .title(R.string.report_dialog)
                .positiveText(R.string.send).negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The text is read when Send is pressed; an empty reason is sent as it
                        // stands.
                        String reason = reportField.getText().toString();
                        reportUser(reason);
                    }
                }).build().show();
    }

    /**
     * Overwrites subscription. A confirmation appears only through the success callback; a failed
     * report shows nothing.
     */
    protected final void reportUser(String reason) {
        Observable<JsonObject> apiCall = ApiClient.createService(User.RestAPI.class).report(user.id, reason);
        subscription = AppObservable.bindActivity(activity, apiCall).subscribe(new Action1() {
            @Override
            public void call(Object response) {
                dialog.dismiss();
                new MaterialDialog.Builder(activity).content(R.string.report_sent).show();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
            }
        });
    }

    /**
     * stop() is called only while the view is started. This lets both the success path and the error
     * path call hideLoading.
     */
    protected final void hideLoading() {
        if (mRotateLoading.isStart()) {
            mRotateLoading.stop();
        }
    }
}
