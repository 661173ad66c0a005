/*
 * Tracks follow state and live online counts of group channels over the socket. Follow requests
 * and the server's status pushes end in one place: both the acknowledgement of a "gf" or "guf"
 * request and StatusUpdateListener events feed handleStatusPacket. That method stores the online
 * count in the channel cache and broadcasts a per-channel update and a recent-list reload.
 * channelCache is static and replaced by each new handler.
 */
package com.bradeno.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.bradeno.android.VorService;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.ChannelItem;
import com.valravio.core.component.CoreComponent;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import java.util.List;

import org.json.JSONArray;

public final class GroupPacketHandler extends CoreComponent implements ListAdapterHelper.Tagged
{
	private static String handlerName = "GroupPacketHandler";

	private Acknowledge statusListener;
	/**
	 * Static, so the most recently constructed handler's cache is the one every user of this field
	 * sees.
	 */
	public static ChannelDbManager channelCache;

	public GroupPacketHandler(VorService application)
	{
		super(application);
		channelCache = new ChannelDbManager(app);
		statusListener = new Acknowledge()
		{
			@Override
			public final void acknowledge(JSONArray data)
			{
				Packet rpl = Packet.toPacket(data);
				handleStatusPacket(rpl);
			}
		};
	}

	public final void handleFollowIntent(Intent intent)
	{
		// A null intent is treated like one without an id, which resends the follow state of every
		// cached group.
		if (intent == null)
			intent = new Intent();

		String id = intent.getStringExtra("id");

		if (id != null)
		{
			ChannelItem group = new ChannelItem();
			group.id = id;
			// A missing follow extra counts as false, so the request becomes an unfollow.
			group.follow = intent.getBooleanExtra("follow", false);
			sendFollowRequest(group);
		}

		else
		{
			for (ChannelItem item : channelCache.getChannelsByType(ChannelItem.CHANNEL_TYPE_GROUP))
			{
				sendFollowRequest(item);
			}
		}
	}

	private void sendFollowRequest(ChannelItem channel)
	{
		Packet packet = new Packet();
		packet.put("id", channel.id);

		// follow true sends "gf" and false sends "guf"; both acknowledgements go to
		// statusListener.
		if (channel.follow)
			app.sendPacket("gf", packet, statusListener);

		else app.sendPacket("guf", packet, statusListener);
	}

	@Override
	public final String getTag()
	{
		return handlerName;
	}

	public void requestChannelStatuses()
	{
		// A null acknowledge means no reply to these requests is handled here.
		app.sendPacket("chula", Packet.BLANK_PACKET, null);

		List<ChannelItem> channels = channelCache.getChannelsByType(ChannelItem.CHANNEL_TYPE_GROUP);

		for (ChannelItem channel : channels)
		{
			if (channel.follow)
			{
				Packet packet = new Packet();
				packet.put("id", channel.id);
				app.sendPacket("chl", packet, null);
			}

			else break;
		}
	}


	void handleStatusPacket(Packet rpl)
	{
		// A packet with no status counts as FAIL and changes nothing.
		String status = rpl.optString("status", "FAIL");

		if (status.equals("OK"))
		{
			int onlineCount = rpl.getInt("online_count");
			String id = rpl.getString("id");

			channelCache.updateOnlineCount(rpl.getString("id"), onlineCount);
			// The action carries the id, e.g. id g1 gives vor.GROUP_STATUS_UPDATED_g1, so only
			// listeners for that channel receive it.
			Intent intent = new Intent("vor.GROUP_STATUS_UPDATED_" + id);
			intent.putExtra("online_count", onlineCount);
			BroadcastSender.send(this, intent);
			BroadcastSender.send(this, new Intent("vor.RELOAD_RECENT_CHANNEL"));
		}
	}

	public static final class StatusUpdateListener implements EventCallback
	{
		private final GroupPacketHandler handler;

		public StatusUpdateListener(GroupPacketHandler handler)
		{
			this.handler = handler;
		}

		@Override
		public final void onEvent(JSONArray data, Acknowledge acknowledge)
		{
			Packet rpl = Packet.toPacket(data);
			handler.handleStatusPacket(rpl);
		}
	}
}
