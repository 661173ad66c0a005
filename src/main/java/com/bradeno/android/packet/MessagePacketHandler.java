package com.bradeno.android.packet;

import com.bradeno.android.VorService;
import com.bradeno.android.db.MessageDbManager;
import com.valravio.core.component.CoreComponent;
import com.valravio.library.util.ListAdapterHelper;

public final class MessagePacketHandler extends CoreComponent implements ListAdapterHelper.Tagged
{
	private static String handlerName = "MessagePacketHandler";

	public MessageReceivePacketHandler messageReceiver;
	/**
	 * Field initializers run after super(application), so app is already set when this cache is
	 * built.
	 */
	MessageDbManager messageCache = new MessageDbManager(app);

	public MessagePacketHandler(VorService application)
	{
		super(application);
		messageReceiver = new MessageReceivePacketHandler(application);
	}

	@Override
	public final String getTag()
	{
		return handlerName;
	}

	/**
	 * No reply listener is passed here, so this call sees no result.
	 */
	public void sendMessage(Packet packet)
	{
		app.sendPacket("message_send", packet, null);
	}

	public void markAllRead(Packet packet)
	{
		app.sendPacket("message_read_all", packet, null);
	}
}
