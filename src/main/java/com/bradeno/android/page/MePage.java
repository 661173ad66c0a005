/*
 * Shows the user's profile summary and a few settings toggles, and opens related pages. onCreate
 * inflates the layout, binds the views, then setupContent builds a receiver for the
 * profile-updated broadcast and asks MyProfile to refresh its configs and profile. onResume
 * registers that receiver, redraws the profile from MyProfile and sets four checkboxes from app
 * settings and backend prefs; onPause unregisters it, so anything that changed while paused is
 * picked up by the redraw on the next resume. The checkbox handlers flip the box themselves and
 * then store the new value.
 */
package com.bradeno.android.page;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.fragment.UserRegisterDialog;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.image.ImageUrls;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.view.ChangePasswordDialog;
import com.bradeno.android.view.GenderAgeBadge;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.Prefs;

public class MePage extends BasePage implements View.OnClickListener {

    private IntentFilter receiverFilter;
    private BroadcastReceiver receiver;

    /**
     * These initializers run before onCreate; onCreate assigns the same getInstance results again.
     */
    private VorApp app = (VorApp) VorApp.getInstance();
    private LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
    private Transformation thumbnailTransform = ImageTransforms.createTransform();

    @Bind(R.id.me_change_password)
    protected View changePassword;
    @Bind(R.id.me_attach_location)
    protected CheckedTextView attachLocationCheck;
    @Bind(R.id.me_show_location)
    protected CheckedTextView showLocationCheck;
    @Bind(R.id.me_play_audio_outside_app)
    protected CheckedTextView playAudioOutsideCheck;
    @Bind(R.id.me_auto_play_audio)
    protected CheckedTextView autoPlayAudioCheck;

    @Override
    protected final void setupContent() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // receiverFilter and receiver exist only after setupContent, so onResume depends on
        // onCreate having called it first.
        receiverFilter = new IntentFilterBuilder()
                .addAction("vor.ME_DATA_UPDATED")
                .filter;

        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // The action check repeats the filter's single action, so only the profile-updated
                // broadcast triggers a redraw.
                if("vor.ME_DATA_UPDATED".equals(intent.getAction())) {
                    refreshProfile();
                }
            }
        };

        MyProfile.refreshConfigs();
        MyProfile.refreshProfile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so items other than home are consumed here and never reach the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_me);
        // Binding must follow setContentView, because the binder's required lookups need the
        // inflated views.
        ButterKnife.bind(this);

        app = (VorApp)VorApp.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(app);

        setupContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each pause undoes one resume.
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        broadcastManager.registerReceiver(receiver, receiverFilter);

        refreshProfile();

        // The playback boxes read app settings, while the location boxes read backend prefs whose
        // defaults are false for attach and true for show.
        playAudioOutsideCheck.setChecked(app.isPlayAudioOutsideApp());
        autoPlayAudioCheck.setChecked(app.isAutoPlayAudio());

        attachLocationCheck.setChecked(Prefs.getBackendBoolean("attach_location", false));
        showLocationCheck.setChecked(Prefs.getBackendBoolean("show_location", true));
    }

    /**
     * Serves both the ButterKnife bindings and the View.OnClickListener interface; ids other than
     * these three do nothing.
     */
    @Override
    @OnClick({R.id.mefragment_register, R.id.me_change_password, R.id.me_logout})
    public void onClick(View v) {
        int id = v.getId();

        if(R.id.mefragment_register == id) {
            // The dialog constructors are called only for their effect; no reference to the dialog
            // is kept.
            new UserRegisterDialog(this);
        } else if(R.id.me_change_password == id) {
            new ChangePasswordDialog(this);
        } else if(R.id.me_logout == id) {
            // Logout asks for confirmation first; only the positive button calls goToLoginPage,
            // and the negative one just dismisses.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_logout)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            goToLoginPage();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    @OnClick({R.id.me_my_profile, R.id.me_profile_panel, R.id.me_my_channels, R.id.me_blocking, R.id.me_setting})
    public void onClickStartActivity(View v) {
        Intent intent = null;

        int resId = v.getId();
        Class<?> cls = null;
        // The my-profile row and the profile panel both open the profile editor.
        if (R.id.me_my_profile == resId || R.id.me_profile_panel == resId) {
            cls = EditProfilePage.class;
        } else if (R.id.me_my_channels == resId) {
            cls = MyChannelsPage.class;
        } else if (R.id.me_blocking == resId) {
            cls = BlockedMemberPage.class;
        } else if (R.id.me_setting == resId) {
            cls = PreferencesPage.class;
        }
        intent = new Intent(this, cls);

        startActivity(intent);
    }

    @OnClick({R.id.me_play_audio_outside_app})
    public void onPlayAudioOutsideAppClick(CheckedTextView v) {
        // CheckedTextView does not toggle itself on click, so the handler flips the state and
        // saves whatever the box now shows.
        if (v.isChecked()) {
            v.setChecked(false);
        } else {
            v.setChecked(true);
        }
        app.setPlayAudioOutsideApp(v.isChecked());
    }


    @OnClick({R.id.me_auto_play_audio})
    public void onAudioPlayClick(CheckedTextView v) {
        if (v.isChecked()) {
            v.setChecked(false);
        } else {
            v.setChecked(true);
        }
        app.setAutoPlayAudio(v.isChecked());
    }


    @OnClick({R.id.me_attach_location, R.id.me_show_location})
    public void onLocationClick(CheckedTextView v) {
        if (v.isChecked()) {
            v.setChecked(false);
        } else {
            v.setChecked(true);
        }

        // For example, clicking a checked show-location box unchecks it, stores show_location as
        // false and calls updateLocationVisibility(true); the visibility argument is always the
        // inverse of the box.
        if (R.id.me_show_location == v.getId()) {
            Prefs.putBackendBoolean("show_location", v.isChecked());
            LocationItem.updateLocationVisibility(!v.isChecked());
        } else {
            Prefs.putBackendBoolean("attach_location", v.isChecked());
        }

        // Either location toggle sends this broadcast only after its pref has been written.
        broadcastManager.sendBroadcast(new Intent("wt.REQUEST_LOCATION_CHANGE"));
    }

    @Bind(R.id.me_thumbnail)
    protected ImageView meThumbnail;
    @Bind(R.id.me_name)
    protected TextView meName;
    @Bind(R.id.me_gender_age)
    protected GenderAgeBadge genderAgeBadge;
    @Bind(R.id.me_status)
    protected TextView meStatus;

    @Bind(R.id.mefragment_register_wrapper)
    protected View registerWrapper;

    /**
     * Hides the register row and shows the change-password row once registered, or hides the
     * change-password row otherwise.
     */
    final void refreshProfile() {
        // The register row is only ever hidden here, never shown, so when the user is unregistered
        // it keeps the visibility the layout gives it.
        if (MyProfile.isRegistered()) {
            registerWrapper.setVisibility(View.GONE);
            changePassword.setVisibility(View.VISIBLE);
        } else {
            changePassword.setVisibility(View.GONE);
        }

        // Picasso shows the placeholder until the thumbnail, sized by the profile_thumbnail
        // dimension, is loaded and transformed; the callback is null, so load failures are not
        // reported.
        Picasso.with(this)
                .load(ImageUrls.buildUrlFromResource(MyProfile.getImageId(), R.dimen.profile_thumbnail))
                .transform(thumbnailTransform)
                .placeholder(R.drawable.placeholder_user)
                .into(meThumbnail, null);
        meName.setText(MyProfile.getName());
        meStatus.setText(MyProfile.getStatus());

        genderAgeBadge.bindGenderAge(MyProfile.getGender(), MyProfile.getAge());
    }

}
