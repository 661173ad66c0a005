/*
 * A screen that creates a group or edits an existing one. onCreate reads the "mode" extra, and in
 * update mode it loads the group's full profile and lets FillFormAction fill the fields, spinner,
 * map and thumbnail. The photo and location pickers report back through onActivityResult, which
 * stores imagePath and the coordinates on the page; buildRequestParams later reads these together
 * with the field text. submitForm validates, shows a progress dialog and sends a create or update
 * request. Its result reaches the static action and handler classes, which hold the page and
 * dismiss its progressDialog. A latitude of Double.MAX_VALUE means no location has been chosen.
 */
package com.bradeno.android.page;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.ApiErrorHandler;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.image.ImageUrls;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.Group;
import com.valravio.library.dialog.ListDialogFragment;
import com.valravio.library.dialog.ProgressDialogFragment;
import com.valravio.library.listener.SerializableClickListener;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class GroupFormPage extends BasePage {
    /**
     * These codes tell the three kinds of result apart in onActivityResult. PhotoSourceListener
     * and the map and checkbox handlers start their activities with them.
     */
    public static int requestPickImage = 102;
    public static int requestCaptureImage = 103;
    public static int requestSelectLocation = 104;
    /**
     * Indexed by spinner position: 0 is "open" and 1 is "private". The labels in setupContent must
     * keep the same order.
     */
    static String[] typeValues = {"open", "private"};

    @Bind(R.id.groupform_name) protected EditText nameField;
    @Bind(R.id.groupform_description) protected EditText descField;
    @Bind(R.id.groupform_thumbnail) protected ImageView thumbnailView;
    @Bind(R.id.groupform_type) protected Spinner typeSpinner;
    @Bind(R.id.groupform_type_password_wrapper) protected View typePasswordWrapper;
    @Bind(R.id.groupform_password) protected EditText passwordField;
    @Bind(R.id.groupform_confirm_password) protected EditText confirmPasswordField;
    @Bind(R.id.groupform_location) protected CheckBox locationCheckBox;
    @Bind(R.id.map_wrapper) protected View mapWrapper;

    /**
     * URI of the image picked or captured on this page. Null means no image is uploaded. A
     * cancelled picture result keeps it, as the thumbnail still shows that image.
     */
    protected String imagePath;
    /**
     * Replaced by each loading or submitting dialog. Every action and handler dismisses whatever
     * is stored here, so it is assigned before the matching subscribe call.
     */
    protected ProgressDialogFragment progressDialog;

    /**
     * Double.MAX_VALUE stands for "no location". onActivityResult, onLocationCheckedChanged,
     * showLocationOnMap and buildRequestParams test only latitude for it.
     */
    double latitude = Double.MAX_VALUE;
    double longitude = Double.MAX_VALUE;

    /**
     * One transform is shared by the freshly picked image and the thumbnail loaded from the
     * server.
     */
    Transformation thumbnailTransform = ImageTransforms.createTransform();
    /**
     * Set lazily by initMap, and it stays null while the map fragment returns no map.
     */
    GoogleMap map;

    /**
     * Holds only the most recent request, which onDestroy unsubscribes.
     */
    private Subscription subscription;
    /**
     * Either "update" from the intent or set to "create" in onCreate. validateForm and submitForm
     * call equals on it, so onCreate must run first.
     */
    private String mode;
    private String groupId;
    //type loaded from the server, to decide whether a password is required
    String originalType;
    /**
     * Holds typeValues[position] for the spinner's last reported selection, or the loaded group's
     * type. It is sent as "type" and checked for "private" in validateForm.
     */
    String type;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_groupform, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the page and the accept item submits. Either way the call still
        // falls through to the superclass.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_accept) {
            submitForm();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset here as in onResume.
        currentPage = "GroupFormPage";

        // A cancelled picture result keeps the pending image. For the location picker, the box
        // is unticked only if no earlier location exists, so cancelling a re-pick keeps the old
        // point.
        if (RESULT_OK != resultCode) {
            if (requestSelectLocation == requestCode && latitude == Double.MAX_VALUE) {
                locationCheckBox.setChecked(false);
            }
            return;
        }

        // Missing extras come back as Double.MAX_VALUE, that is, no location, and
        // showLocationOnMap then draws nothing.
        if (requestSelectLocation == requestCode) {
            latitude = data.getDoubleExtra("lat", Double.MAX_VALUE);
            longitude = data.getDoubleExtra("lng", Double.MAX_VALUE);
            showLocationOnMap();

        } else { //for picture

            // The camera wrote to tmp.jpg under the path prefix, as set through EXTRA_OUTPUT in
            // PhotoSourceListener, so the URI is rebuilt from that same prefix. A gallery pick
            // instead carries its URI in data.
            if (requestCode == requestCaptureImage) {
                imagePath = "file://" + app.getPathPrefix() + "tmp.jpg";
            } else {
                imagePath = data.getData().toString();
            }
            // imagePath takes whatever saveToDir returns, and buildRequestParams later turns that
            // into a file path with toFilePath.
            imagePath = FileUtils.saveToDir(imagePath, app.getPathPrefix());
            Picasso.with(getApplicationContext()).load(imagePath)
                    .transform(thumbnailTransform).into(thumbnailView, null);
        }

    }

    @OnCheckedChanged(R.id.groupform_location)
    public void onLocationCheckedChanged(CheckBox checkBox) {
        // Ticking the box shows the map and opens the picker only while no point exists, so
        // re-ticking with a point just shows it again. Unticking hides the map but keeps the
        // coordinates; buildRequestParams leaves them out while the box is unticked.
        if (checkBox.isChecked()) {
            mapWrapper.setVisibility(View.VISIBLE);

            if (latitude == Double.MAX_VALUE) {
                Intent intent = new Intent(GroupFormPage.this, SelectLocationPage.class);
                startActivityForResult(intent, requestSelectLocation);
            }

        } else {
            mapWrapper.setVisibility(View.GONE);
        }
    }


    @OnClick(R.id.groupform_accept)
    public void onAcceptClick(View view) {
        submitForm();
    }


    @OnClick(R.id.groupform_thumbnail)
    public void onThumbnailClick(ImageView view) {

        // Item 0 is the gallery and item 1 the camera, the same indexes PhotoSourceListener checks
        // in which.
        ListDialogFragment dialog = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", ListAdapterHelper.getString(R.string.select_one));
        String[] items = new String[] {ListAdapterHelper.getString(R.string.add_photo), ListAdapterHelper.getString(R.string.add_camera)};
        args.putStringArray("items", items);

        // The listener travels in the arguments Bundle, so it must be Serializable.
        args.putSerializable("listener", new PhotoSourceListener());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "list_dialog");
    }

    /**
     * Saved with the dialog's arguments, so it holds no page: it acts on the page that owns the
     * dialog, which after a rotation is the new one.
     */
    static final class PhotoSourceListener implements SerializableClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The page is taken from the dialog's owning activity rather than stored in the
            // listener.
            GroupFormPage page = (GroupFormPage) ((Dialog) dialog).getOwnerActivity();
            if (which == 0) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    page.startActivityForResult(intent, requestPickImage);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the intent, so the user is asked to install one.
                    Toast.makeText(page.getApplication(), R.string.please_install_fileman, Toast.LENGTH_LONG).show();
                }
            } else {

                // The directory is created before the camera writes to it. tmp.jpg must match the
                // name onActivityResult reads back.
                File dir = new File(page.app.getPathPrefix());
                dir.mkdirs();
                File tempFile = new File(dir, "tmp.jpg");

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                try {
                    page.startActivityForResult(intent, requestCaptureImage);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(page.getApplication(), R.string.please_install_camera, Toast.LENGTH_LONG).show();
                }

            }
        }
    }


    @Override
    protected final void setupContent() {

        // The labels' order matches typeValues, and onItemSelected maps the position straight into
        // that array.
        final List<String> options = new ArrayList<>();
        options.add("Open");
        options.add("Private");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                type = typeValues[position];
                // Position 1, "private", shows the password fields and moves focus into them. Any
                // other position hides them.
                if (position == 1) {
                    typePasswordWrapper.setVisibility(View.VISIBLE);
                    passwordField.requestFocus();
                } else {
                    typePasswordWrapper.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the selection falls back to the first entry, "open".
                parent.setSelection(0);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pageName = "GroupFormPage";

        // Display home icon in action bar, also enabling back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The layout must be set before bind, and bind before setupContent, which uses
        // typeSpinner. That way the spinner already has its adapter when FillFormAction selects a
        // type.
        setContentView(R.layout.page_groupform);
        ButterKnife.bind(this);
        setupContent();

        mode = getIntent().getStringExtra("mode");

        // A null or unknown mode is treated as create.
        if (mode != null && mode.equals("update")) {
            // Update group
            getSupportActionBar().setTitle(ListAdapterHelper.getString(R.string.edit_group));

            groupId = getIntent().getStringExtra("group_id");
            ((TextView) findViewById(R.id.groupform_accept)).setText(R.string.edit_group);

            Bundle args = new Bundle();
            args.putString("title", "");
            args.putString("message", ListAdapterHelper.getString(R.string.loading_data));

            progressDialog = new ProgressDialogFragment();
            // Cancelling this loading dialog closes the page through LoadCancelListener, since the
            // form has no group data yet.
            progressDialog.setRetainInstance(true);
            progressDialog.setArguments(args);
            // Unlike the submit dialogs, this one can be cancelled.
            progressDialog.setCancelable(true);

            progressDialog.onCancelListener = new LoadCancelListener(this);
            progressDialog.show(getSupportFragmentManager(), "progress_dialog");

            // FillFormAction fills the form from the loaded group. LoadErrorAction dismisses the
            // dialog and closes the page.
            subscription = AppObservable.bindActivity(this, ApiClient.createService(Group.RestAPI.class).getFullProfile(groupId))
                    .subscribe(new FillFormAction(this), new LoadErrorAction(this));

        } else {
            // Add group
            mode = "create";
        }

    }


    @Override
    protected void onResume() {
        currentPage = "GroupFormPage";
        super.onResume();
        // initMap does nothing once a map has been obtained, so calling it on every resume only
        // retries while the map is still missing.
        initMap();
    }

    private Map<String, TypedOutput> buildRequestParams() {
        Map<String, TypedOutput> params = new HashMap<>();
        // The password is always sent, even for an open group, where it may be empty.
        params.put("name", new TypedString(getTrimmedText(nameField)));
        params.put("description", new TypedString(getTrimmedText(descField)));
        params.put("type", new TypedString(type));
        params.put("password", new TypedString(getTrimmedText(passwordField)));

        // Coordinates go out only when the box is ticked and a point exists. They are turned into
        // text by string concatenation, so 35.5 is sent as "35.5".
        if (locationCheckBox.isChecked() && latitude != Double.MAX_VALUE) {
            params.put("lat", new TypedString("" + latitude));
            params.put("lng", new TypedString("" + longitude));
        }
        // With no picked image, no "image" part is sent. Otherwise the file is always labelled
        // image/jpeg.
        if (imagePath != null) {
            String path = FileUtils.toFilePath(imagePath);
            params.put("image", new TypedFile("image/jpeg", new File(path)));
        }
        return params;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps a late result from reaching the handlers after the page is gone.
        if (subscription != null) subscription.unsubscribe();
    }

    /**
     * Builds a group-type channel record from the server's Group, stores it through
     * ChannelDbManager and confirms with a toast. Both create and update success call it.
     */
    protected final void sendGroupUpdate(Group group) {
        JsonObject json = new JsonObject();
        json.addProperty("id", group.id);
        json.addProperty("type", ChannelItem.CHANNEL_TYPE_GROUP);
        json.addProperty("image_id", group.imageId);
        json.addProperty("name", group.name);
        json.addProperty("description", group.description);

        ChannelDbManager manager = new ChannelDbManager(this);
        manager.insertChannel(json);

        // Show toast message
        Toast.makeText(this, R.string.update_success, Toast.LENGTH_LONG).show();
    }

    /**
     * Fields are checked in order. The first one that fails gets focus and an error, and the
     * method returns false. A name shorter than three characters, such as "ab", fails.
     */
    private boolean validateForm() {
        if (getTrimmedText(nameField).isEmpty() || getTrimmedText(nameField).length() < 3) {
            nameField.requestFocus();
            nameField.setError(ListAdapterHelper.getString(R.string.this_field_is_required));
        } else if (getTrimmedText(descField).isEmpty()) {
            descField.requestFocus();
            descField.setError(ListAdapterHelper.getString(R.string.this_field_is_required));
        } else {
            // group create private must set password
            // group update change from open to private must set password
            if (type.equals("private")) {
                // mode is tested first, so in create mode originalType is never read; only
                // FillFormAction sets it. A group loaded as private that stays private may keep
                // the password empty.
                if (((mode.equals("create") || originalType.equals("open")) && getTrimmedText(passwordField).length() <= 0)) {
                    passwordField.requestFocus();
                    passwordField.setError(ListAdapterHelper.getString(R.string.this_field_is_required));
                } else if (mode.equals("update") && getTrimmedText(passwordField).length() > 0 && getTrimmedText(passwordField).length() <= 0) {
                    passwordField.requestFocus();
                    passwordField.setError(ListAdapterHelper.getString(R.string.this_field_is_required));
                } else if (!getTrimmedText(passwordField).equals(getTrimmedText(confirmPasswordField))) {
                    confirmPasswordField.requestFocus();
                    confirmPasswordField.setError(ListAdapterHelper.getString(R.string.password_dont_match));
                } else {
                    return true;
                }
            } else {
                // An open group needs no password checks.
                return true;
            }

        }
        return false;
    }

    /**
     * Does nothing until a location is set, or while the map fragment gives no map. Otherwise it
     * centres the camera on the point and adds a marker there.
     */
    final void showLocationOnMap() {
        if (latitude != Double.MAX_VALUE) {
            // onActivityResult runs before onResume, so the map may not be fetched yet when a
            // picked location arrives.
            initMap();

            GoogleMap googleMap = map;
            if (googleMap == null) return;
            // Clearing removes the previous marker, so only one point shows.
            googleMap.clear();

            LatLng latLng = new LatLng(latitude, longitude);
            CameraPosition.Builder builder = CameraPosition.builder();
            builder.target(latLng);
            builder.zoom(15.0F);
            CameraPosition cameraPosition = builder.build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            googleMap.addMarker(markerOptions);

        }
    }

    private void initMap() {
        if (map == null) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // getMap may return null, in which case map stays null and the next call tries again.
            map = fragment.getMap();
            if (map != null) {
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setMapToolbarEnabled(false);

                GoogleMap googleMap = map;
                GoogleMap.OnMapClickListener listener = new GoogleMap.OnMapClickListener() {
                    @Override
                    public final void onMapClick(LatLng latLng) {
                        // A tap on the map reopens the picker with the current point, or
                        // Double.MAX_VALUE when none is set, under the same request code, so the
                        // result takes the same path.
                        Intent intent = new Intent(GroupFormPage.this, SelectLocationPage.class);
                        intent.putExtra("lat", latitude);
                        intent.putExtra("lng", longitude);
                        startActivityForResult(intent, requestSelectLocation);
                    }
                };
                googleMap.setOnMapClickListener(listener);
            }
        }
    }

    /**
     * Validation runs before any dialog appears. The dialogs cannot be cancelled, so the page
     * stays until the request answers. Create uses CreateDoneAction and CreateErrorHandler, update
     * uses UpdateDoneAction and UpdateErrorHandler.
     */
    private void submitForm() {
        // Any mode other than "create" goes down the update branch.
        if (mode.equals("create")) {
            if (validateForm()) {
                Bundle args = new Bundle();
                args.putString("title", "");
                args.putString("message", ListAdapterHelper.getString(R.string.creating_group));

                progressDialog = new ProgressDialogFragment();
                progressDialog.setRetainInstance(true);
                progressDialog.setArguments(args);
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), "progress_dialog");

                // The parameters are read when the form is submitted, so they reflect the form at
                // that moment.
                subscription = AppObservable.bindActivity(this, ApiClient.createService(Group.RestAPI.class).createGroup(buildRequestParams()))
                        .subscribe(new CreateDoneAction(this), new CreateErrorHandler(this));
            }
        } else { // UPDATE
            if (validateForm()) {
                Bundle args = new Bundle();
                args.putString("title", "");
                args.putString("message", ListAdapterHelper.getString(R.string.updating));

                progressDialog = new ProgressDialogFragment();
                progressDialog.setRetainInstance(true);
                progressDialog.setArguments(args);
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), "progress_dialog");

                Group.RestAPI api = ApiClient.createService(Group.RestAPI.class);
                // groupId comes from the intent read in onCreate.
                subscription = AppObservable.bindActivity(this, api.updateGroup(groupId, buildRequestParams()))
                        .subscribe(new UpdateDoneAction(this), new UpdateErrorHandler(this));
            }
        }
    }

    /**
     * Closes the page when the loading dialog is cancelled.
     */
    static final class LoadCancelListener implements DialogInterface.OnCancelListener {
        final GroupFormPage page;

        LoadCancelListener(GroupFormPage page) {
            this.page = page;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            page.finish();
        }
    }

    /**
     * Fills the form from the loaded Group, which arrives as an Object and is cast.
     */
    static final class FillFormAction implements Action1 {
        final GroupFormPage page;

        FillFormAction(GroupFormPage page) {
            this.page = page;
        }

        @Override
        public final void call(Object obj) {

            Group group = (Group) obj;
            page.nameField.setText(group.name);
            page.descField.setText(group.description);
            page.type = group.type;
            // originalType is kept so that validateForm asks for a password only when an open
            // group turns private.
            page.originalType = page.type;

            // setSelection may call the spinner's listener at once (as under Robolectric), which
            // sets page.type, so the loaded type is read from the group.
            page.typeSpinner.setSelection(0);
            if (group.type.equals(GroupFormPage.typeValues[1])) {
                page.typeSpinner.setSelection(1);
                // For a private group, the hint marks the field as a new password.
                page.passwordField.setHint(R.string.new_password);
            }

            if (group.location != null) {
                // The location array holds longitude at index 0 and latitude at index 1. The
                // coordinates are set before the box is ticked, so the checkbox listener finds a
                // point and opens no picker.
                page.longitude = group.location[0];
                page.latitude = group.location[1];
                page.locationCheckBox.setChecked(true);
                page.showLocationOnMap();
            }

            String thumbnailUrl = ImageUrls.buildUrlFromResource(group.imageId, R.dimen.profile_thumbnail);
            // The placeholder shows until the server image loads.
            Picasso.with(page.getApplicationContext()).load(thumbnailUrl)
                    .transform(page.thumbnailTransform).placeholder(R.drawable.placeholder_group)
                    .into(page.thumbnailView, null);

            // The dialog is dismissed only after the form is filled.
            page.progressDialog.dismiss();
        }
    }

    /**
     * Any load error dismisses the dialog and closes the page, since there is no group to edit.
     */
    static final class LoadErrorAction implements Action1 {
        final GroupFormPage page;

        LoadErrorAction(GroupFormPage page) {
            this.page = page;
        }

        @Override
        public final void call(Object obj) {
            page.progressDialog.dismiss();
            page.finish();
        }
    }

    /**
     * On a successful update, the returned group is stored locally and the page closes.
     */
    static final class UpdateDoneAction implements Action1 {
        final GroupFormPage page;

        UpdateDoneAction(GroupFormPage page) {
            this.page = page;
        }

        @Override
        public final void call(Object obj) {
            Group group = (Group) obj;
            page.progressDialog.dismiss();
            page.sendGroupUpdate(group);
            page.finish();
        }
    }

    /**
     * Update error handler, the same as CreateErrorHandler. A duplicate-name message shows a dialog,
     * another error with a message shows it as a toast, and the page stays open for another try.
     */
    static final class UpdateErrorHandler extends ApiErrorHandler {
        final GroupFormPage page;

        UpdateErrorHandler(GroupFormPage page) {
            super();
            this.page = page;
        }

        @Override
        public final void call(Throwable th) {
            page.progressDialog.dismiss();
            int statusCode = statusCodeOf(th);
            // The duplicate-name check runs before the status-code lookup.
            if (this.errorMessage.contains("Duplicated group name")) {
                new MaterialDialog.Builder(page)
                        .content(R.string.duplicated_group_name)
                        .show();
            } else if (errorMessageIds.containsKey(statusCode)) {
                Toast.makeText(page, errorMessageIds.get(statusCode), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On success, the new group is stored, its channel opens in TalkPage, and the form closes so
     * the user does not return to it.
     */
    static final class CreateDoneAction implements Action1 {
        final GroupFormPage page;

        CreateDoneAction(GroupFormPage page) {
            this.page = page;
        }

        @Override
        public final void call(Object obj) {
            Group group = (Group) obj;
            page.progressDialog.dismiss();
            page.sendGroupUpdate(group);

            Intent intent = new Intent(page, TalkPage.class);
            intent.putExtra("channel_id", group.id);
            page.startActivity(intent);

            page.finish();
        }
    }

    /**
     * Creation error handler. It dismisses the progress dialog; a duplicate-name error shows a
     * dialog, and another error with a message shows it as a toast.
     */
    static final class CreateErrorHandler extends ApiErrorHandler {
        final GroupFormPage page;

        CreateErrorHandler(GroupFormPage page) {
            super();
            this.page = page;
        }

        @Override
        public final void call(Throwable th) {
            page.progressDialog.dismiss();
            int statusCode = statusCodeOf(th);
            if (this.errorMessage.contains("Duplicated group name")) {
                new MaterialDialog.Builder(page).content(R.string.duplicated_group_name).show();
            } else if (errorMessageIds.containsKey(statusCode)) {
                Toast.makeText(page, errorMessageIds.get(statusCode), Toast.LENGTH_LONG).show();
            }
        }
    }
}
