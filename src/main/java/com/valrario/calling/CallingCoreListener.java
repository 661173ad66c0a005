/*
 * Adapts Linphone core callbacks to CallingService. Registration and call state changes are passed
 * on to the service unchanged, with the call and its message. Stats updates are accepted and
 * ignored. The listener has no state of its own beyond the service it forwards to.
 */
package com.valrario.calling;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

public final class CallingCoreListener extends LinphoneCoreListenerBase
{
	protected CallingService service;
	
	public CallingCoreListener(CallingService service)
	{
		this.service = service;
	}
	
	@Override
	public final void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state, String smessage)
	{
		service.onRegistrationStateChanged(state);
	}

	@Override
	public final void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message)
	{
		service.onCallStateChanged(call, cstate, message);
	}

	@Override
	public final void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats)
	{
	}
}
