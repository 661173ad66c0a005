/*
 * Handles socket authentication and the server's revocation of the pass key. sendAuthentication
 * sends the stored pass key with app id and version as an "authen" packet. Its acknowledgement
 * either broadcasts a discard and closes the socket on ERROR, or records registration and sends
 * group-follow broadcasts. DiscardPassKeyListener routes a server event to discardPassKey.
 * socketClient must be set before an ERROR acknowledgement arrives.
 */
package com.bradeno.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.bradeno.android.MyProfile;
import com.bradeno.android.PassKeyIntents;
import com.bradeno.android.VorService;
import com.bradeno.android.page.BasePage;
import com.bradeno.android.page.TalkPage;
import com.valravio.core.component.CoreComponent;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import org.json.JSONArray;
import org.json.JSONException;

public final class AuthPacketHandler extends CoreComponent implements ListAdapterHelper.Tagged
{
	public SocketIOClient socketClient;

	private static String handlerName = "AuthenPacketHandler";

	public AuthPacketHandler(VorService application)
	{
		super(application);
	}

	@Override
	public final String getTag()
	{
		return handlerName;
	}

	/**
	 * Without a pass key there is nothing to authenticate with, so the connection is dropped
	 * instead.
	 */
	public void sendAuthentication()
	{
		String passKey = app.getSessionId();

		if (passKey != null)
		{
			Packet packet = new Packet();
			packet.put("pass_key", passKey);
			packet.put("app_id", ListAdapterHelper.getAppId());
			packet.put("app_version", ListAdapterHelper.getVersionName());
			app.sendPacket("authen", packet, authAckListener);
		}
		else
		{
			app.disconnect();
		}
	}

	// Handles the server discarding the pass key
	void discardPassKey()
	{
		// User data is cleared before the broadcast goes out.
		app.clearUserData();
		BroadcastSender.send(this, new Intent("wt.PASS_KEY_DISCARDED"));
	}

	private Acknowledge authAckListener = new Acknowledge()
	{
		@Override
		public void acknowledge(JSONArray data)
		{
			Packet rpl = Packet.toPacket(data);
			String status = rpl.getString("status");

			// On ERROR only the broadcast and disconnect happen; user data is not cleared here,
			// unlike in discardPassKey.
			if (status.equals("ERROR"))
			{
				BroadcastSender.send(AuthPacketHandler.this, PassKeyIntents.passKeyDiscardedIntent);
				socketClient.disconnect();
			}

			else
			{
				try
				{
					// A missing or malformed result is only logged; the follow broadcasts below
					// are still sent.
					boolean registered = rpl.getJSONObject("result").getBoolean("registered");
					MyProfile.setRegistered(registered);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}

				BroadcastSender.send(AuthPacketHandler.this, new Intent("vor.UPDATE_GROUP_FOLLOW"));

				// The listen-all broadcast is skipped while the talk page is the current page.
				if (! BasePage.currentPage.equals(TalkPage.tag))
					BroadcastSender.send(AuthPacketHandler.this, new Intent("vor.GROUP_LISTEN_ALL_FOLLOW"));
			}
		}
	};

	/**
	 * Ignores the event payload and its acknowledge, so any such event clears user data.
	 */
	public static final class DiscardPassKeyListener implements EventCallback
	{
		private final AuthPacketHandler handler;

		public DiscardPassKeyListener(AuthPacketHandler handler)
		{
			this.handler = handler;
		}

		@Override
		public final void onEvent(JSONArray data, Acknowledge acknowledge)
		{
			handler.discardPassKey();
		}
	}
}
