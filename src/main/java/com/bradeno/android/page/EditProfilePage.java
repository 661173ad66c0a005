/*
 * Lets the user edit their own profile. On creation it fetches the current profile behind a
 * progress dialog and fills the form with it. The accept menu item sends the edited values back as
 * a multipart update, together with a new photo if one was chosen. Form state lives in fields that
 * the listeners share: gender and birthDate follow the spinner and the date view, and photoPath
 * holds an image that was picked or captured through PhotoSourceListener and delivered in
 * onActivityResult. Both requests are held in subscription, which onDestroy cancels.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.ApiErrorHandler;
import com.bradeno.android.fragment.DatePickerFragment;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.image.ImageUrls;
import com.bradeno.android.item.Profile;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.mime.TypedFile;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class EditProfilePage extends BasePage implements Serializable
{
    @Bind(R.id.editprofile_thumbnail)
    protected ImageView thumbnail;
    @Bind(R.id.editprofile_status)
    protected EditText statusField;
    @Bind(R.id.editprofile_first_name)
    protected EditText firstNameField;
    @Bind(R.id.editprofile_last_name)
    protected EditText lastNameField;
    @Bind(R.id.editprofile_tel_number)
    protected EditText telNumberField;
    @Bind(R.id.editprofile_gender)
    protected Spinner genderSpinner;
    /**
     * Holds three labels whose positions index genderValues; showProfile and the spinner listener
     * both rely on that order.
     */
    ArrayAdapter<String> genderAdapter;
    @Bind(R.id.editprofile_birth_date)
    protected TextView birthDateView;
    @Bind(R.id.editprofile_clear_birth_date)
    protected TextView clearBirthDateView;
    @Bind(R.id.editprofile_email_wrapper)
    protected View emailWrapper;
    @Bind(R.id.editprofile_email)
    protected TextView email;

    /**
     * Null until an image is picked or captured. When it is set at accept time, the image is
     * attached to the update.
     */
    protected String photoPath;
    /**
     * The same dialog instance and tag are used both for the initial load and for the update.
     */
    protected final com.valravio.library.dialog.ProgressDialogFragment progressDialog = new com.valravio.library.dialog.ProgressDialogFragment();
    public String TAG = "EditProfilePage";
    /**
     * -1 means no birth date. Only positive values are displayed, and the clear view resets it to
     * -1.
     */
    private long birthDate = -1L;
    /**
     * Holds a genderValues key rather than a display label, and is sent unchanged in the update.
     */
    private String gender = "n/a";

    /**
     * Positions 0 to 2 match the spinner rows. The last two entries have no row, so they can only
     * come from the server profile.
     */
    private static String[] genderValues = new String[] {"n/a", "male", "female", "gay", "les"};

    /**
     * Refers only to the request started most recently, so onDestroy cancels that one alone.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pageName = TAG;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.page_editprofile);
        // Binding must happen before setupContent, which uses the bound spinner and date views.
        ButterKnife.bind(this);
        setupContent();

        Bundle b = new Bundle();
        b.putString("title", "");
        b.putString("message", ListAdapterHelper.getString(R.string.loading_data));
        progressDialog.setRetainInstance(true);
        progressDialog.setArguments(b);
        // During the load the dialog can be cancelled, and cancelling it finishes the page.
        progressDialog.setCancelable(true);
        progressDialog.onCancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialogInterface)
            {
                finish();
            }
        };

        progressDialog.show(getSupportFragmentManager(), "progress_dialog");

        Profile.RestAPI restAPI = ApiClient.createService(Profile.RestAPI.class);
        // The request is tied to this activity through AppObservable, and its result or error is
        // handled by the two callbacks below.
        subscription = AppObservable.bindActivity(EditProfilePage.this, restAPI.getMyProfile())
                .subscribe(new Action1()
                {
                    public final void call(Object o)
                    {
                        Profile profile = (Profile)o;
                        progressDialog.dismiss();
                        showProfile(profile);
                    }
                }, new ApiErrorHandler()
                {
                    public final void call(Throwable throwable)
                    {
                        progressDialog.dismiss();

                        // A toast is shown only for status codes 1 and 500, using the message id
                        // stored for that code. Every failure then closes the page.
                        int statusCode = statusCodeOf(throwable);
                        if (statusCode == 1 || statusCode == 500)
                        {
                            int resId = errorMessageIds.get(statusCode);
                            Toast.makeText(EditProfilePage.this, resId, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (subscription != null)
        {
            subscription.unsubscribe();
        }
    }

    /**
     * Fills the form from the server profile. A gender value the spinner has no row for (it lists
     * only the first three genderValues) leaves the spinner at its current position, while the
     * field still holds the server value.
     */
    protected final void showProfile(Profile profile)
    {
        firstNameField.setText(profile.firstName);
        lastNameField.setText(profile.lastName);
        telNumberField.setText(profile.telNo);
        statusField.setText(profile.status);

        gender = profile.gender;
        // The loop is bounded by the adapter's row count. For example, a server value of "female"
        // matches at i = 2 and selects the third row.
        for(int i = 0; i < genderAdapter.getCount(); ++i)
        {
            if(genderValues[i].equals(gender))
            {
                genderSpinner.setSelection(i);
                break;
            }
        }

        birthDate = profile.birthDate;
        // A value of 0 or -1 leaves the date view as it is.
        if(birthDate > 0)
        {
            // This renders, for example, "05 / Mar / 1990"; the month name follows the default
            // locale.
            SimpleDateFormat fmt = new SimpleDateFormat("dd / MMM / yyyy");
            birthDateView.setText(fmt.format(birthDate));
        }

        String thumbnailUrl = ImageUrls.buildUrlFromResource(profile.imageId, R.dimen.profile_thumbnail);
        loadThumbnail(thumbnailUrl);


        // Unregistered users get the whole email row hidden, not an empty field.
        if (MyProfile.isRegistered())
        {
            email.setText(profile.email);
        } else
        {
            emailWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void setupContent()
    {
        List<String> genderItems = new ArrayList<>();
        genderItems.add(ListAdapterHelper.getString(R.string.gender_na));
        genderItems.add(ListAdapterHelper.getString(R.string.gender_male));
        genderItems.add(ListAdapterHelper.getString(R.string.gender_female));

        genderAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, genderItems);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the key at the chosen position; for example, position 1 stores "male".
                gender = genderValues[position];
            }

            public final void onNothingSelected(AdapterView<?> view)
            {
                gender = genderValues[0];
            }
        });

        birthDateView.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                DatePickerFragment dpf = new DatePickerFragment();
                // Seeds the picker with the current birth date, which is -1 when none is set.
                dpf.timeInMillis = birthDate;
                dpf.onDateSetListener = new DatePickerDialog.OnDateSetListener()
                {
                    public final void onDateSet(DatePicker view, int year, int month, int day)
                    {
                        Calendar calendar = Calendar.getInstance();
                        // DatePicker passes a zero-based month, so 5 March 1990 arrives as (1990,
                        // 2, 5). set leaves the time-of-day fields from getInstance in place, so
                        // birthDate is that day at the current local time.
                        calendar.set(year, month, day);
                        birthDate = calendar.getTimeInMillis();

                        SimpleDateFormat fmt = new SimpleDateFormat("dd / MMM / yyyy");
                        birthDateView.setText(fmt.format(birthDate));
                    }
                };
                dpf.show(getSupportFragmentManager(), "datePicker");

            }
        });

        clearBirthDateView.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                birthDate = -1L;
                birthDateView.setText("");
            }
        });
    }

    @OnClick(R.id.editprofile_thumbnail)
    protected void onThumbnailClick()
    {
        // Offers two sources. The chosen index reaches PhotoSourceListener: 0 for the gallery, 1
        // for the camera.
        com.valravio.library.dialog.ListDialogFragment dialog = new com.valravio.library.dialog.ListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", ListAdapterHelper.getString(R.string.select_one));
        args.putStringArray("items", new String[]{ListAdapterHelper.getString(R.string.add_photo), ListAdapterHelper.getString(R.string.add_camera)});
        // The listener goes into the arguments as a Serializable, so it is restored together with
        // the dialog.
        args.putSerializable("listener", new PhotoSourceListener());
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "list_dialog");
    }

    /**
     * Saved with the dialog's arguments, so it holds no page: it acts on the page that owns the
     * dialog, which after a rotation is the new one.
     */
    static final class PhotoSourceListener implements com.valravio.library.listener.SerializableClickListener
    {
        /**
         * Index 0 opens a content picker with request code 101; any other index starts the camera
         * with 102. onActivityResult tells the two apart by these codes.
         */
        public final void onClick(DialogInterface dialogInterface, int index)
        {
            // The cast holds only when the dialog's owner activity is an EditProfilePage.
            EditProfilePage page = (EditProfilePage) ((Dialog) dialogInterface).getOwnerActivity();
            if(index == 0)
            {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try
                {
                    page.startActivityForResult(intent, 101);
                }
                catch(ActivityNotFoundException ex)
                {
                    // If no app can handle the intent, a toast asks the user to install one, and
                    // no result will follow.
                    Toast.makeText(page.getApplication(), R.string.please_install_fileman, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // The directory is created first so the camera has somewhere to write. Every
                // capture reuses the same tmp.jpg.
                File dir = new File(page.app.getPathPrefix());
                dir.mkdirs();
                File file = new File(dir, "tmp.jpg");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the camera to write the full picture to tmp.jpg, and
                // onActivityResult reads it back from there.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                try
                {
                    page.startActivityForResult(intent, 102);
                }
                catch(ActivityNotFoundException ex)
                {
                    Toast.makeText(page.getApplication(), R.string.please_install_camera, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed pick keeps any earlier choice, which the thumbnail still shows.
        if (resultCode == Activity.RESULT_OK)
        {
            // 102: the camera wrote its picture to tmp.jpg; otherwise the picked content URI is used
            if (requestCode == 102)
            {
                // This assumes getPathPrefix() ends with a separator, so the path matches the file
                // handed to the camera.
                photoPath = "file://" + app.getPathPrefix() + "tmp.jpg";
            }
            else
            {
                // For a picked image, the content URI string is kept; it is passed to FileUtils
                // only at accept time.
                photoPath = data.getData().toString();
            }

            loadThumbnail(photoPath);
        }
    }


    private void loadThumbnail(String url)
    {
        // Picasso loads the image asynchronously, applies the shared transformation, scales it to
        // large_thumbnail on both sides with a center crop, and takes no callback.
        Picasso.with(this)
                .load(url)
                .transform(transformation)
                .resizeDimen(R.dimen.large_thumbnail, R.dimen.large_thumbnail)
                .centerCrop()
                .into(thumbnail, null);
    }

    /**
     * A single transformation instance is shared by every thumbnail load.
     */
    private Transformation transformation = ImageTransforms.createTransform();

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_editprofile, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow finishes the page and discards any unsaved edits.
        if (id == android.R.id.home)
        {
            finish();
        }
        else if (id == R.id.action_accept)
        {
            String firstName = getTrimmedText(firstNameField);

            // First name is the only required field. A value that is empty after trimming, such as
            // "   ", shows a prompt and sends nothing.
            if (firstName.isEmpty())
            {
                Toast.makeText(this, R.string.please_enter_profile_info, Toast.LENGTH_LONG).show();
            }
            else
            {
                Bundle b = new Bundle();
                b.putString("title", "");
                b.putString("message", ListAdapterHelper.getString(R.string.updating));
                progressDialog.setRetainInstance(true);
                // Merges into the arguments set in onCreate, replacing the loading message. Making
                // the dialog non-cancelable keeps its finishing cancel listener from firing during
                // an update.
                progressDialog.getArguments().putAll(b);
                progressDialog.setCancelable(false);
                progressDialog.show(getSupportFragmentManager(), "progress_dialog");

                Profile.ProfileUpdate profileUpdate = new Profile.ProfileUpdate();
                profileUpdate.first_name = firstName;
                profileUpdate.last_name = getTrimmedText(lastNameField);
                profileUpdate.status = getTrimmedText(statusField);
                profileUpdate.tel_no = getTrimmedText(telNumberField);
                profileUpdate.gender = gender;
                profileUpdate.birth_date = birthDate;

                if (photoPath != null)
                {
                    // photoPath is replaced by what saveToDir returns for the app's path prefix.
                    // That value is then turned into a file path and uploaded as a JPEG part.
                    photoPath = FileUtils.saveToDir(photoPath, app.getPathPrefix());

                    String filePath = FileUtils.toFilePath(photoPath);
                    profileUpdate.image = new TypedFile("image/jpeg", new File(filePath));
                }

                // A multipart service is used, since the update may carry a file part.
                Profile.RestAPI restAPI = ApiClient.createMultipartService(Profile.RestAPI.class);

                subscription = AppObservable.bindActivity(EditProfilePage.this, restAPI.postUpdateProfile(profileUpdate))
                        .subscribe(new Action1()
                        {
                            @Override
                            public final void call(Object o)
                            {
                                Profile profile = (Profile)o;
                                progressDialog.dismiss();
                                // The stored profile is updated with the server's reply before the
                                // page closes.
                                MyProfile.updateProfile(profile);
                                Toast.makeText(EditProfilePage.this.getApplication(), R.string.update_success, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }, new ApiErrorHandler()
                        {
                            @Override
                            public final void call(Throwable throwable)
                            {
                                // Unlike a load failure, an update failure keeps the page open
                                // with its edits, so accept can be tried again.
                                progressDialog.dismiss();

                                int statusCode = statusCodeOf(throwable);
                                if (statusCode == 1 || statusCode == 500)
                                {
                                    int resId = errorMessageIds.get(statusCode);
                                    Toast.makeText(EditProfilePage.this, resId, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }
        // Every item, including the ones handled above, is also passed to the superclass, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

}
