/*
 * Base for chat message rows: createView builds the right-hand layout for the local member's
 * messages and the left-hand one, with sender thumbnail and name, for others. Own messages
 * register a receiver for status, data and read count broadcasts. They send through a retry thread
 * that re-broadcasts a send request until a result arrives, and they offer resend or delete after
 * a failure. setStatus stores each change and broadcasts it, so all views of one message id stay
 * in step. Subclasses supply the copy text and whether copying is allowed.
 */
package com.bradeno.android.message;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.image.ImageTransforms;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.item.User;
import com.bradeno.android.packet.Packet;
import com.bradeno.android.page.LocationViewerPage;
import com.bradeno.android.page.MessageReaderPage;
import com.valravio.library.dialog.ListDialogFragment;
import com.valravio.library.util.ListAdapterHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class MessageView extends ChatMessage {

	protected View rootView;

	TextView timeView;
	ViewStub dataStub;

	/**
	 * Registered in createRightView and unregistered only in onHidden, when the page-hidden action
	 * arrives.
	 */
	protected IntentFilter statusFilter;
	protected BroadcastReceiver statusReceiver;

	public LocationItem location = null;
	ImageView exclamationView;
	TextView readCountView;
	/**
	 * When false, neither the sender's profile click nor the long-press menu is bound.
	 */
	protected boolean interactive = true;

	protected static String messageTag = "BaseMessage";
	/**
	 * Holds the sending thread for each message id. An entry means a send is in progress, which
	 * send() and createRightView rely on. Keys are weak, so an entry can vanish once its id string
	 * is no longer referenced. Synchronized, since each sending thread removes its own entry.
	 */
	protected static Map<String, Thread> sendingThreads = Collections.synchronizedMap(new WeakHashMap<String, Thread>());
	private Transformation thumbnailTransform = ImageTransforms.createTransform();
	protected LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
	ImageView locationView;
	protected static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());

	protected MessageDbManager store;

	public MessageView(FragmentActivity activity) {
		super(activity);
		store = new MessageDbManager(activity);
	}

	public final void disableInteraction() {
		interactive = false;
	}

	@Override
	public View createView() {
		// Parsed before either layout is built, because bindLocation inside them reads location.
		parseLocation();
		if (isMine()) {
			return createRightView();
		} else {
			return createLeftView();
		}
	}

	public final boolean isMine() {
		// A null or empty sender id counts as the local member, so such messages take the
		// right-hand layout.
		return senderId == null || senderId.equals("") || senderId.equals(MyProfile.getMemberId());
	}

	public void send() {
		// A thread already registered for this id means a retry loop is running, so the call does
		// nothing and no second loop starts.
		if (sendingThreads.get(messageId) == null) {
			// Must come before the thread starts, since the retry loop runs only while the status
			// is sending.
			setStatus(STATUS_SENDING);

			{
				final Packet packet = new Packet();
				packet.put("channel_id", channelId);
				packet.put("msg_id", messageId);
				packet.put("status", STATUS_SENDING);
				packet.put("type", messageType);
				packet.put("data", messageData);
				// "time" carries the latest stored time plus one, not the current time. The real time
				// arrives with the send result.
				packet.put("time", store.getLatestMessageTime() + 1L);
				packet.put("extra", extra);

				final Intent intent = new Intent("wt.MESSAGE_SEND");
				intent.putExtra("packet", packet);

				final Thread thread = new Thread(new Runnable() {

					int attempts = 0;

					@Override
					public final void run() {
						// This receiver listens for this message id only, until the loop ends. A
						// result sets the status to sent, which ends the retry loop.
						final IntentFilter filter = new IntentFilter("wt.INTER_MESSAGE_SEND_RESULT_" + messageId);
						BroadcastReceiver receiver = new BroadcastReceiver() {
							@Override
							public final void onReceive(final Context context, final Intent intent1) {
								onSendResult(intent1);
							}
						};
						broadcaster.registerReceiver(receiver, filter);
						
						// Up to 10 broadcasts with a wait after each. If the result arrives after
						// the third, onSendResult sets STATUS_SENT, the loop ends with attempts at
						// 3 and no failure is set; with no result, attempts reaches 10 and the
						// message is marked failed.
						while (attempts < 10 && messageStatus == STATUS_SENDING) {
							broadcaster.sendBroadcast(intent);
							
							++attempts;
							ListAdapterHelper.sleep(4.0, "from send message waiting for message_send_rpl");
						}
						if (attempts == 10 && messageStatus == STATUS_SENDING) {
							setStatus(STATUS_SEND_FAILED);
						}
						broadcaster.unregisterReceiver(receiver);
						// Removing the entry lets a later resend start a new loop.
						sendingThreads.remove(messageId);
					}
				}, "sending " + messageId);
				thread.start();
				sendingThreads.put(messageId, thread);
			}
		}
	}

	protected View createLeftView() {
		rootView = LayoutInflater.from(hostActivity).inflate(R.layout.item_message_left, null, false);
		dataStub = (ViewStub) rootView.findViewById(R.id.stub_data);
		timeView = (TextView) rootView.findViewById(R.id.message_time);
		timeView.setText(getTimeText());
		bindLocation();
		ImageView thumbnail = (ImageView) rootView.findViewById(R.id.message_thumbnail);
		TextView sender = (TextView) rootView.findViewById(R.id.message_sender);
		// Loads the sender thumbnail at the member thumbnail size, with a placeholder until it
		// arrives.
		Picasso.with(hostActivity).load(User.getThumbnailUrl(senderId, R.dimen.item_message_member_thumbnail)).transform(thumbnailTransform).placeholder(R.drawable.placeholder_user).into(thumbnail, null);
		sender.setText(senderName);
		if (interactive) {
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					final Intent intent = new Intent("wt.SHOW_MEMBER_PROFILE_FRAGMENT");
					intent.putExtra("member_id", senderId);
					intent.putExtra("member_name", senderName);
					// Channel ids containing "##" open the profile with no_chat_button set; all
					// others clear it.
					if (channelId.contains("##")) {
						intent.putExtra("no_chat_button", true);
					} else {
						intent.putExtra("no_chat_button", false);
					}
					broadcaster.sendBroadcast(intent);
				}
			});
		}
		return rootView;
	}

	/**
	 * Builds the long-press labels. Example: a non-copyable own sent message yields only the read
	 * label at position 0, which onMenuItemClick still handles because it matches that entry by
	 * label.
	 */
	protected final String[] getMenuItems() {
		List<String> items = new ArrayList<String>();
		if (canCopy()) {
			items.add(ListAdapterHelper.getString(R.string.copy));
		}
		if (isMine() && messageStatus == STATUS_SENT) {
			items.add(ListAdapterHelper.getString(R.string.read));
		}
		return items.toArray(new String[items.size()]);
	}

	private void bindLocation() {
		locationView = (ImageView) rootView.findViewById(R.id.message_location);
		// The icon shows only for received or sent messages with a parsed location; any other
		// status, or no location, hides it.
		if (messageStatus != STATUS_RECEIVED && messageStatus != STATUS_SENT || location == null) {
			locationView.setVisibility(View.GONE);
		} else {
			locationView.setVisibility(View.VISIBLE);
			locationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Intent intent = new Intent(hostActivity, LocationViewerPage.class);
					intent.putExtra("lat", location.getLat());
					intent.putExtra("lng", location.getLng());
					hostActivity.startActivity(intent);
				}
			});
		}
	}

	protected View createRightView() {
		{ // create layout and find views
			rootView = LayoutInflater.from(hostActivity).inflate(R.layout.item_message_right, null, false);
			dataStub = (ViewStub) rootView.findViewById(R.id.stub_data);
			timeView = (TextView) rootView.findViewById(R.id.message_time);
			timeView.setText(getTimeText());
			bindLocation();
			exclamationView = (ImageView) rootView.findViewById(R.id.message_exclamation_btn);
			readCountView = (TextView) rootView.findViewById(R.id.message_read_count);
		}

		{ // bind event handlers and broadcast receiver
			statusFilter = new IntentFilter();
			// Data and status updates are followed only while the message is not yet final;
			// channel read counts and the page-hidden action are always followed.
			if (messageStatus != STATUS_RECEIVED && messageStatus != STATUS_SENT) {
				statusFilter.addAction("wt.INTER_MESSAGE_UPDATE_DATA_" + messageId);
				statusFilter.addAction("wt.INTER_MESSAGE_UPDATE_STATUS_" + messageId);
			}
			statusFilter.addAction("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId);
			statusFilter.addAction("wt.MESSAGEPAGE_HID");

			statusReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(final Context context, final Intent intent) {
					String action = intent.getAction();
					// Actions are told apart by prefix, since the data, status and read count
					// actions carry an id suffix.
					if (action.startsWith("wt.MESSAGEPAGE_HID")) {
						onHidden(intent);
					} else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_STATUS_")) {
						onStatusUpdate(intent);
					} else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_")) {
						refreshReadCount();
					} else if (action.startsWith("wt.INTER_MESSAGE_UPDATE_DATA_")) {
						final String data = intent.getStringExtra("data");
						if (data != null) {
							messageData = data;
						}
					}
				}
			};
			broadcaster.registerReceiver(statusReceiver, statusFilter);
		}

		{ // a message still marked as sending without a sending thread has failed
			if (messageStatus == STATUS_SENDING && sendingThreads.get(messageId) == null) {
				// setStatus broadcasts the status action, which the receiver registered above
				// follows, so onStatusUpdate then refreshes the time text and resend button.
				setStatus(STATUS_SEND_FAILED);
			}
		}

		bindResendButton();

		if (readCount > 0 && (messageStatus == STATUS_SENT || messageStatus == STATUS_RECEIVED)) { // read count
			updateReadCount();
		}

		// start sending a queued message
		if (messageStatus == STATUS_QUEUED) {
			send();
		}

		return rootView;
	}

	/**
	 * Pending and failed states show a label, sent and received show the timestamp as 24-hour
	 * "H:mm", and any other status shows empty text.
	 */
	private String getTimeText() {
		String text;
		if (STATUS_UPLOADING == messageStatus) {
			text = ListAdapterHelper.getString(R.string.uploading);
		} else if (STATUS_SENDING == messageStatus) {
			text = ListAdapterHelper.getString(R.string.sending);
		} else if (STATUS_SEND_FAILED == messageStatus) {
			text = ListAdapterHelper.getString(R.string.sending_failed);
		} else if (STATUS_SENT == messageStatus || STATUS_RECEIVED == messageStatus) {
			Date date = new Date(timestamp);
			text = timeFormat.format(date);
		} else if (STATUS_UPLOAD_FAILED == messageStatus) {
			text = ListAdapterHelper.getString(R.string.uploading_failed);
		} else {
			text = "";
		}
		return text;
	}

	/**
	 * Routes a menu choice: the read entry is matched by its label wherever it lands, leaving copy
	 * at position 0 as the only positional case.
	 */
	protected final void onMenuItemClick(int position) {
		// Copy comes first when the message can be copied; own sent messages then offer who read it.
		if (getMenuItems()[position].equals(ListAdapterHelper.getString(R.string.read))) {
			Intent intent = new Intent(hostActivity, MessageReaderPage.class);
			intent.putExtra("msg_id", messageId);
			hostActivity.startActivity(intent);
			return;
		}
		switch (position) {
		case 0:
			String text = getCopyText();

			ClipboardManager clipboard = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);

			// Before Honeycomb the text-only clipboard call is used; later versions set a
			// plain-text clip labeled with the sender's name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				clipboard.setText(text);
			} else {
				ClipData clip = ClipData.newPlainText(senderName, text);
				clipboard.setPrimaryClip(clip);
			}

			Toast.makeText(hostActivity, ListAdapterHelper.getString(R.string.message_copied), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	/**
	 * Channels whose id contains "##" show the plain read label; others show read_d formatted with
	 * the count, so 3 fills read_d with 3. A count of 0 shows empty text.
	 */
	private void updateReadCount() {
		readCountView.setVisibility(View.VISIBLE);
		readCountView.setText(readCount > 0 ?
				(channelId.contains("##") ?
						ListAdapterHelper.getString(R.string.read) :
						String.format(Locale.getDefault(), ListAdapterHelper.getString(R.string.read_d), readCount)
						) : "");
	}

	/**
	 * Runs from the retry thread's receiver. STATUS_SENT ends the retry loop, and the result's
	 * "time" replaces the placeholder time, both in memory and in the store.
	 */
	protected final void onSendResult(Intent intent) {
		setStatus(STATUS_SENT);
		final Packet result = Packet.fromIntent(intent);
		timestamp = result.getLong("time");
		store.updateTime(messageId, timestamp);
	}

	protected final void onStatusUpdate(Intent intent) {
		// A missing status extra counts as sent.
		messageStatus = intent.getIntExtra("status", STATUS_SENT);
		timeView.setText(getTimeText());
		bindLocation();
		bindResendButton();
	}

	/**
	 * After this the row receives no more status, data or read count updates.
	 */
	public void onHidden(Intent intent) {
		broadcaster.unregisterReceiver(statusReceiver);
	}

	/**
	 * Expects extra to be JSON holding a "location" object that contains a "loc" object, and
	 * passes the whole location object to LocationItem.fromString. Any failure, such as extra not
	 * being JSON, is printed and leaves location unchanged.
	 */
	protected void parseLocation() {
		try {
			JSONObject json = new JSONObject(extra);
			json = json.optJSONObject("location");
			if (json != null && json.optJSONObject("loc") != null) {
				location = LocationItem.fromString(json.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the exclamation button only after a failed send; its menu offers resend (0), delete
	 * (1) and cancel (2), and cancel matches no case, so it runs no action.
	 */
	protected void bindResendButton() {
		if (messageStatus != STATUS_SEND_FAILED) {
			exclamationView.setVisibility(View.GONE);
		} else {
			exclamationView.setVisibility(View.VISIBLE);
			exclamationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					ListDialogFragment dialog = new ListDialogFragment();
					Bundle args = new Bundle();

					args.putString("title", ListAdapterHelper.getString(R.string.select_one));
					args.putStringArray("items", new String[] {
							ListAdapterHelper.getString(R.string.resend),
							ListAdapterHelper.getString(R.string.delete),
							ListAdapterHelper.getString(R.string.cancel)
					});
					args.putSerializable("listener", new RowMenuListener(new com.valravio.library.listener.SerializableClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								case 0:
									// send sets the status back to sending, so rebinding hides the
									// button.
									send();
									bindResendButton();
									break;
								case 1:
									// Removes the stored message and announces the change with
									// wt.MESSAGE_UPDATED.
									store.deleteMessage(messageId);
									Intent intent = new Intent("wt.MESSAGE_UPDATED");
									broadcaster.sendBroadcast(intent);
									break;
							}
						}
					}));

					dialog.setArguments(args);
					dialog.show(hostActivity.getSupportFragmentManager(), "list_dialog");
				}
			});
		}
	}

	/**
	 * Carries a row's menu listener in the dialog's arguments without the row, so the page can save
	 * its state while the menu is open. A menu restored into a new page has no row and does nothing.
	 */
	static final class RowMenuListener implements com.valravio.library.listener.SerializableClickListener {
		private final transient DialogInterface.OnClickListener row;

		RowMenuListener(DialogInterface.OnClickListener row) {
			this.row = row;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (row != null) row.onClick(dialog, which);
		}
	}

	protected final void bindLongClick(final View view) {
		if (interactive) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public final boolean onLongClick(final View v) {
					// Only sent or received messages get a menu; returning false otherwise, or
					// when there are no entries, leaves the long click unhandled.
					if (STATUS_RECEIVED == messageStatus || STATUS_SENT == messageStatus) {
						final String[] items = getMenuItems();
						if (items.length != 0) {
							ListDialogFragment dialog = new ListDialogFragment();
							Bundle args = new Bundle();
							args.putString("title", ListAdapterHelper.getString(R.string.select_one));
							args.putStringArray("items", items);
							args.putSerializable("listener", new RowMenuListener(new com.valravio.library.listener.SerializableClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog, final int which) {
									onMenuItemClick(which);
								}
							}));
							dialog.setRetainInstance(true);
							dialog.setArguments(args);

							dialog.show(hostActivity.getSupportFragmentManager(), "list_dialog");
						} else {
							return false;
						}
					} else {
						return false;
					}
					// The menu is shown: the long click is handled, so no click follows it.
					return true;
				}
			});
		}
	}

	/**
	 * Stores the new data, then broadcasts it, so every view of the same message id that still
	 * follows data updates copies it into messageData.
	 */
	protected void updateData(final String data) {
		store.updateData(messageId, data);
		messageData = data;
		final Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_DATA_" + messageId);
		intent.putExtra("data", data);
		broadcaster.sendBroadcast(intent);
	}

	protected final void refreshReadCount() {
		readCount = store.getMessageReadCount(messageId);
		updateReadCount();
	}

	/**
	 * The field is set first so a running retry loop sees the change; then the store is updated
	 * and the change is broadcast to all receivers for this message id, including this view's own
	 * while it listens for status.
	 */
	protected final void setStatus(final int status) {
		messageStatus = status;
		store.updateStatus(messageId, status);
		final Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_STATUS_" + messageId);
		intent.putExtra("status", status);
		broadcaster.sendBroadcast(intent);
	}

	protected abstract String getCopyText();

	protected abstract boolean canCopy();
}
