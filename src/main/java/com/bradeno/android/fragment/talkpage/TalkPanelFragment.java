/*
 * Runs the push-to-talk panel on a talk page and relays its buttons to the hosting TalkPage.
 * onCreate caches the app and page and builds a receiver for the local "vor.CHANNEL_CHANGE"
 * broadcast. onResume refreshes the buttons and registers that receiver, and onPause unregisters
 * it, so button state follows channel changes only while the panel is resumed. Clicks go through
 * onButtonClick to the chat input, the sticker panel, a photo source dialog, the group detail or a
 * voice call. The push-to-talk button reports talk start and end back to this fragment, which
 * passes them on to the page.
 */
package com.bradeno.android.fragment.talkpage;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valrario.android.multipicker.MultiplePickerActivity;
import com.valrario.calling.Calling;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.User;
import com.bradeno.android.page.TalkPage;
import com.bradeno.android.view.PttButton;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.dialog.ListDialogFragment;
import com.valravio.library.listener.SerializableClickListener;
import com.valravio.library.listener.OnTalkListener;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;

public class TalkPanelFragment extends Fragment implements OnTalkListener, ListAdapterHelper.KeyProvider {
  VorApp app;
  TalkPage page;
  @Bind(R.id.talkpanel_ptt) protected PttButton pttButton;
  @Bind(R.id.talkpanel_friends) protected TextView friendsButton;
  @Bind(R.id.talkpanel_freecall) protected TextView freecallButton;
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver receiver;
  private IntentFilter intentFilter;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.app = (VorApp) VorApp.getInstance();
    // The host activity must be a TalkPage; otherwise this cast throws when the fragment is
    // created.
    this.page = (TalkPage) getActivity();
    this.broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    intentFilter = new IntentFilterBuilder().addAction("vor.CHANNEL_CHANGE").filter;
    // Created here but registered only in onResume, so updateButtons never runs from a broadcast
    // before the views are bound.
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        updateButtons();
      }
    };
  }

  @OnClick({R.id.talkpanel_chat, R.id.talkpanel_sticker, R.id.talkpanel_camera, R.id.talkpanel_friends, R.id.talkpanel_freecall})
  public void onButtonClick(View view) {
    int viewId = view.getId();
    if (R.id.talkpanel_chat == viewId) {
      page.showBottomFragment(InputBarFragment.getInstance());
    } else if (R.id.talkpanel_sticker == viewId) {
      StickerFragment fragment = new StickerFragment();
      Bundle bundle = new Bundle();
      bundle.putBoolean("above_bottom_fragment", false);
      fragment.setArguments(bundle);
      page.showBottomFragment(fragment);
    } else if (R.id.talkpanel_camera == viewId) {
      ListDialogFragment dialog = new ListDialogFragment();
      Bundle bundle = new Bundle();
      bundle.putString("title", ListAdapterHelper.getString(R.string.select_one));
      // Item 0 is the photo picker and item 1 the camera, which is the order PhotoSourceListener
      // relies on when it tests i == 0.
      bundle.putStringArray("items", new String[]{ListAdapterHelper.getString(R.string.add_photo), ListAdapterHelper.getString(R.string.add_camera)});
      SerializableClickListener listener = new PhotoSourceListener();
      bundle.putSerializable("listener", listener);
      dialog.setArguments(bundle);
      dialog.show(getActivity().getSupportFragmentManager(), "list_dialog");
    } else if (friendsButton == view) {
      page.showGroupDetail();
    } else if (freecallButton == view) {
      // Reached only for session ids containing "##", because updateButtons hides this button
      // otherwise; the callee is built from the stored channel's member id, name and image.
      String channelId = page.getSessionId();
      ChannelDbManager manager = new ChannelDbManager(app);
      ChannelItem channel = manager.getChannel(channelId);
      User user = new User();
      user.id = channel.getMemberId();
      user.name = channel.name;
      user.imageId = channel.imageId;
      Calling.placeCall(user);
    }
  }

  /**
   * Saved with the dialog's arguments, so it holds no fragment: it acts on the page that owns the
   * dialog, which after a rotation is the new one.
   */
  static final class PhotoSourceListener implements SerializableClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
      TalkPage page = (TalkPage) ((Dialog) dialogInterface).getOwnerActivity();
      // Any index other than 0 is treated as the camera choice.
      if (i == 0) {
        Intent intent = new Intent(page, MultiplePickerActivity.class);
        intent.setAction("valrario.ACTION_MULTIPLE_PICK");
        page.startActivityForResult(intent, MessageAddonFragment.REQUEST_IMAGE);
      } else {
        // The directory is created first because the camera app writes straight to tmp.jpg inside
        // it; the fixed name means each capture replaces the previous one.
        File tmpDir = new File(VorApp.getInstance().getUploadPath());
        tmpDir.mkdirs();
        File tmpFile = new File(tmpDir, "tmp.jpg");
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
        try {
          // The result arrives in the page's onActivityResult under MessageAddonFragment's request
          // code, not in this fragment.
          page.startActivityForResult(captureIntent, MessageAddonFragment.REQUEST_CAMERA);
        }
        catch (ActivityNotFoundException anfe) {
          // Reached when no installed app handles the capture intent, so the user sees a short
          // message instead of a crash.
          Toast.makeText(page, R.string.please_install_camera, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    View view = inflater.inflate(R.layout.page_talk_panel_talk, container, false);
    // Binding must run before pttButton is used, because the bound fields are null until then.
    ButterKnife.bind(this, view);
    pttButton.setOnTalkListener(this);
    return view;
  }

  @Override public void onResume() {
    super.onResume();
    // Refreshing before registering covers channel changes that were broadcast while the panel was
    // paused and unregistered.
    updateButtons();
    broadcastManager.registerReceiver(receiver, intentFilter);
  }

  @Override public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so no broadcast reaches the panel while it is not
    // resumed.
    broadcastManager.unregisterReceiver(receiver);
  }

  @Override public final void onTalkStart() {
    page.startPtt();
  }

  @Override public final void onTalkEnd() {
    if (page.isPttActive()) {
      page.startPtt();
    }
  }

  @Override public final String getKey() {
    return "TalkPanelFragment";
  }

  /**
   * A session id containing "##", such as "a##b", shows free call and hides friends; any other id,
   * such as "group1", shows friends and hides free call. The id must be non-null and the views
   * already bound.
   */
  void updateButtons() {
    String channelId = page.getSessionId();
    if (channelId.contains("##")) {
      friendsButton.setVisibility(View.GONE);
      freecallButton.setVisibility(View.VISIBLE);
    } else {
      friendsButton.setVisibility(View.VISIBLE);
      freecallButton.setVisibility(View.GONE);
    }
  }
}
