/*
 * Attachment panel whose file, image, camera and location buttons start pickers through the host
 * TalkPage with fixed request codes. The results return to that activity, which can hand them to
 * the static parseActivityResult to build a Packet for a channel. The camera shot and
 * parseActivityResult share one file, tmp.jpg under the application's upload path. onCreateView
 * places the panel either padded above the bottom fragment or at content height, with a
 * BlankFragment pushed into the above container.
 */
package com.bradeno.android.fragment.talkpage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valrario.android.multipicker.MultiplePickerActivity;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.fragment.BlankFragment;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.packet.Packet;
import com.bradeno.android.page.SelectLocationPage;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.CoreApplication;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;

public class MessageAddonFragment extends Fragment implements View.OnClickListener, ListAdapterHelper.KeyProvider {
    /**
     * The five codes are distinct; REQUEST_STICKER is not started here, but parseActivityResult
     * still handles it.
     */
    public static int REQUEST_FILE = 101;
    public static int REQUEST_IMAGE = 102;
    public static int REQUEST_CAMERA = 103;
    public static int REQUEST_LOCATION = 104;
    public static int REQUEST_STICKER = 106;
    /**
     * Read once when the class loads; it supplies the upload path for both the camera and
     * parseActivityResult.
     */
    private static CoreApplication app = VorApp.getInstance();

    /**
     * Returns null for any request code other than the five; for the file, image and sticker
     * codes, data and its URI must be non-null.
     */
    public static Packet parseActivityResult(int requestCode, Intent data, String channelId) {
        Packet packet = null;
        if ((REQUEST_FILE == requestCode)
                || (REQUEST_IMAGE == requestCode)
                || (REQUEST_CAMERA == requestCode)
                || (REQUEST_STICKER == requestCode)) {
            String filePath = null, name = null;
            if (REQUEST_CAMERA == requestCode) {
                filePath = "file://" + app.getUploadPath() + "tmp.jpg";
            } else {
                filePath = data.getData().toString();
                // The last path segment of the returned URI becomes the name for files and
                // stickers.
                name = data.getData().getLastPathSegment();
            }

            // Images and camera shots get an empty name and are copied into the upload directory;
            // filePath then holds whatever saveToDir returns.
            if (REQUEST_IMAGE == requestCode || REQUEST_CAMERA == requestCode) {
                name = "";
                filePath = FileUtils.saveToDir(filePath, app.getUploadPath());
            }

            // The path and name travel as the serialized text of this inner Packet, which becomes
            // the message body.
            Packet fileData = new Packet();
            fileData.put("file_path", filePath);
            fileData.put("name", name);

            String type = ChatMessage.TYPE_FILE;
            if (REQUEST_IMAGE == requestCode || REQUEST_CAMERA == requestCode) {
                type = ChatMessage.TYPE_IMAGE;
            } else if (REQUEST_STICKER == requestCode) {
                type = ChatMessage.TYPE_STICKER;
            }

            packet = Packet.packingUp(app, type, fileData.toString(), channelId);
        } else if (REQUEST_LOCATION == requestCode) {
            // Missing coordinates default to 0.0 and a missing title to null.
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            String title = data.getStringExtra("title");
            LocationItem location = LocationItem.newLocation(lat, lng);
            location.setTitle(title);
            packet = Packet.packingUp(app, ChatMessage.TYPE_LOCATION, location.toString(), channelId);
        }
        return packet;
    }

    @Bind(R.id.addon_file)
    protected Button fileButton;
    @Bind(R.id.addon_image)
    protected Button imageButton;
    @Bind(R.id.addon_camera)
    protected Button cameraButton;
    @Bind(R.id.addon_location)
    protected Button locationButton;

    private TalkPage talkPage;

    @Override
    public final String getKey() {
        return "MessageAddonFragment";
    }

    @Override
    @OnClick({ R.id.addon_file, R.id.addon_image, R.id.addon_camera, R.id.addon_location })
    public void onClick(View v) {
        // Overlays are popped before any branch runs.
        talkPage.popOverlays();
        if (fileButton == v) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // When no app can pick a file, the start fails and a long toast is shown instead.
            try {
                talkPage.startActivityForResult(intent, REQUEST_FILE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(talkPage, R.string.please_install_fileman, Toast.LENGTH_LONG).show();
            }
        } else if (imageButton == v) {
            Intent intent = new Intent(getActivity(), MultiplePickerActivity.class);
            intent.setAction("valrario.ACTION_MULTIPLE_PICK");
            talkPage.startActivityForResult(intent, REQUEST_IMAGE);
        } else if (cameraButton == v) {
            // The directory is created first so the camera app can write tmp.jpg there; every
            // capture overwrites the same file.
            File fileDir = new File(app.getUploadPath());
            fileDir.mkdirs();
            File file = new File(fileDir, "tmp.jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            try {
                talkPage.startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(talkPage, R.string.please_install_camera, Toast.LENGTH_SHORT).show();
            }
        } else if (locationButton == v) {
            // SelectLocationPage's result supplies the lat, lng and title extras read in
            // parseActivityResult.
            Intent intent = new Intent(getActivity(), SelectLocationPage.class);
            talkPage.startActivityForResult(intent, REQUEST_LOCATION);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        talkPage = (TalkPage) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_addon, container, false);
        assert view != null;
        ButterKnife.bind(this, view);

        Bundle args = getArguments();
        // when opened from the input bar (bottom fragment), the full fragment is padded
        // so that it is placed above the bottom fragment
        if (args != null && args.getBoolean("above_bottom_fragment", false)) {
            // The bottom fragment's view must already be measured: a bar measured at 120 px gives
            // 120 px of bottom padding.
            int bottomHeight = talkPage.getSupportFragmentManager()
                    .findFragmentById(R.id.talkpage_bottom_fragment).getView().getMeasuredHeight();
            view.setPadding(0, 0, 0, bottomHeight);
        } else {
            // Opened without the flag, the panel takes only its content height, and a
            // BlankFragment flagged double_pop_back goes into the above container on the back
            // stack.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Fragment aboveFragment = new BlankFragment();
            Bundle pargs = new Bundle();
            pargs.putBoolean("double_pop_back", true);
            aboveFragment.setArguments(pargs);
            talkPage.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.talkpage_above_fragment, aboveFragment)
                    .addToBackStack("above_fragment").commit();
        }
        // A tap on the panel's own background reaches onClick with the root view, which matches no
        // button, so it only pops overlays.
        view.setOnClickListener(this);
        return view;
    }

}
