/*
 * Sets the in-call window to dim or normal brightness and shows or hides the black overlay that
 * goes with it. InCallPage's proximity listener posts it to the UI thread.
 */
package com.valrario.calling;

import android.view.View;
import android.view.WindowManager;

final class ScreenDimTask implements Runnable
{
	final InCallPage page;
	final boolean dim;
	
	ScreenDimTask(InCallPage page, boolean dim)
	{
		this.page = page;
		this.dim = dim;
	}
	
	@Override
	public final void run()
	{
		WindowManager.LayoutParams params = page.getWindow().getAttributes();
		float brightness;
		
		if(dim)
		{
			brightness = 0.1f;
			page.blackScreen.setVisibility(View.VISIBLE);
		}
		else
		{
			// BRIGHTNESS_OVERRIDE_NONE gives brightness control back to the system setting.
			brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			page.blackScreen.setVisibility(View.GONE);
		}
		
		params.screenBrightness = brightness;
		page.getWindow().setAttributes(params);
	}
}
