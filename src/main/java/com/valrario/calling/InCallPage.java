/*
 * Shows an ongoing or incoming call: contact name and photo, a status line or call timer, and
 * buttons that delegate to the CallingService singleton. While resumed it holds a wake lock,
 * listens to the proximity sensor and receives state changes from the service. State changes go
 * into a queue, which processPendingStates drains in order. Some states keep the status text on
 * screen for a while before the next one is shown. The proximity listener dims the screen through
 * ScreenDimTask while something is near.
 */
package com.valrario.calling;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrario.calling.item.Contact;

import java.util.ArrayList;

public class InCallPage extends Activity implements CallStateCallback
{
	protected CallingService callingService;
	protected TextView statusText;
	/**
	 * 1 or 2; updateCallButtons picks the visible buttons from this value.
	 */
	protected int callDirection;
	protected TextView contactName;
	protected ImageView contactThumbnail;
	protected Chronometer callTimer;
	protected Contact contact;
	protected TextView acceptButton;
	protected TextView endButton;
	protected TextView declineButton;
	protected View blackScreen;
	protected ImageView muteButton;
	protected ImageView speakerButton;
	protected PowerManager.WakeLock wakeLock;
	SensorManager sensorManager;
	Sensor proximitySensor;
	protected SensorEventListener proximityListener = new ProximityListener();
	/**
	 * States not yet shown, oldest first; filled by onCallStateChanged and drained by
	 * processPendingStates.
	 */
	protected ArrayList<CallState> pendingStates = new ArrayList<CallState>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		callingService = CallingService.getInstance();
		// Without a running service there is no call to show, so the page closes before any view
		// is set up.
		if(callingService == null)
		{
			finish();
			return;
		}
		
		setContentView(R.layout.calling_page_incall);
		final int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | 
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		// The flags let the page turn the screen on and appear above the lock screen for an
		// incoming call.
		getWindow().setFlags(flags, flags);
		callDirection = callingService.getCallDirection();
		contact = callingService.getRemoteContact();

		contactName = (TextView) findViewById(R.id.calling_contact_name);
		contactThumbnail = (ImageView) findViewById(R.id.calling_contact_thumbnail);
		statusText = (TextView) findViewById(R.id.calling_status);
		callTimer = (Chronometer) findViewById(R.id.calling_duration);
		acceptButton = (TextView) findViewById(R.id.calling_accept_button);
		endButton = (TextView) findViewById(R.id.calling_end_button);
		declineButton = (TextView) findViewById(R.id.calling_decline_button);
		blackScreen = findViewById(R.id.black_screen);
		muteButton = (ImageView) findViewById(R.id.calling_mute);
		speakerButton = (ImageView) findViewById(R.id.calling_speaker);

		acceptButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				callingService.acceptCall();
			}
		});

		endButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				// End stops the whole CallingService rather than calling a hangup method on it.
				callingService.stopSelf();
			}
		});

		declineButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				callingService.declineCall();
			}
		});

		muteButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				callingService.toggleMic();
				updateMuteSpeakerIcons();
			}
		});

		speakerButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public final void onClick(View v)
			{
				callingService.toggleSpeaker();
				updateMuteSpeakerIcons();
			}
		});

		contactName.setText(contact.name);
		
		// The delay lets layout give the thumbnail a size first. E.g. a 480x720 view loads a
		// 320x480 image, and a view not laid out yet (size 0) falls back to 320x480.
		contactThumbnail.postDelayed(new Runnable() {
			@Override
			public final void run() {
				int photoW = (int) ((double) contactThumbnail.getWidth() / 1.5);
				int photoH = (int) ((double) contactThumbnail.getHeight() / 1.5);
				if(photoW == 0 || photoH == 0) {
					photoW = 320;
					photoH = 480;
				}
				Calling.imageLoader.loadImage(getApplicationContext(), contact.imageUrl, contactThumbnail, photoW, photoH);
			}
		}, 100);
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so it is held only while the page is in
		// front.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wtt_call");
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		wakeLock.release();
		callingService.setStateListener(null);
		sensorManager.unregisterListener(proximityListener);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if(callingService == null)
			finish();
		
		wakeLock.acquire();
		updateCallButtons();
		updateMuteSpeakerIcons();
		// The current state is replayed after registering, so a state change that happened while
		// paused still shows.
		callingService.setStateListener(this);
		onCallStateChanged(callingService.getCallState());
		sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public final void onCallStateChanged(final CallState newState)
	{
		pendingStates.add(newState);
		processPendingStates();
	}
	
	/**
	 * True while NOT_ONLINE, BUSY_HERE or DECLINED is being shown; its 2 s runnable clears it and
	 * resumes the queue.
	 */
	protected boolean stateLocked;
	
	/**
	 * Shows the queued states, oldest first. NOT_ONLINE, BUSY_HERE and DECLINED lock the status
	 * text for 2 s, and states arriving meanwhile wait in the queue until the lock is released. An
	 * empty queue or an active lock makes this call do nothing.
	 */
	protected final void processPendingStates() {
		if(pendingStates.size() == 0 || stateLocked)
			return;
		
		statusText.setVisibility(View.VISIBLE);
		callTimer.setVisibility(View.GONE);
		callTimer.stop();
		stateLocked = false;
		// Each state first resets the view to plain status text with the timer stopped; IN_CALL
		// then swaps them back.
		final CallState newState = pendingStates.remove(0);
		
		if(newState == CallState.END) {
			statusText.setText(R.string.call_state_end);
			statusText.postDelayed(new Runnable() {
				@Override
				public final void run() {
					// END stays on screen for 1.5 s before the page closes.
					finish();
				}
			}, 1500);
			
		} else if(newState == CallState.CONNECTING) {
			statusText.setText(R.string.call_state_connecting);
			
		} else if(newState == CallState.CALLING) {
			statusText.setText("Calling");
			
		} else if(newState == CallState.IN_CALL) {
			statusText.setVisibility(View.GONE);
			callTimer.setVisibility(View.VISIBLE);
			// Chronometer counts from a base in the SystemClock.elapsedRealtime time base, so the
			// timer shows time since connecting, not since this page opened.
			callTimer.setBase(callingService.getConnectedAt());
			callTimer.start();
			updateCallButtons();
			
		} else if(newState == CallState.NOT_ONLINE) {
			stateLocked = true;
			statusText.setText(R.string.call_state_not_online);
			statusText.postDelayed(new Runnable() {
				@Override
				public final void run() {
					stateLocked = false;
					processPendingStates();
				}
			}, 2000);
			
		} else if(newState == CallState.BUSY_HERE) {
			stateLocked = true;
			statusText.setText(R.string.call_state_busy);
			statusText.postDelayed(new Runnable() {
				@Override
				public final void run() {
					stateLocked = false;
					processPendingStates();
				}
			}, 2000);
			
		} else if(newState == CallState.DECLINED) {
			stateLocked = true;
			statusText.setText(R.string.call_state_declined);
			statusText.postDelayed(new Runnable() {
				@Override
				public final void run() {
					stateLocked = false;
					processPendingStates();
				}
			}, 2000);
		}
		// Recursion takes the next queued state, so the queue runs empty or stops at the first
		// locking state.
		processPendingStates();
	}
	
	protected final void updateCallButtons()
	{
		// Direction 1: only End. Direction 2 shows Accept and Decline until the call is IN_CALL, then
		// only End. Any other value leaves the buttons as the layout set them.
		if(1 == callDirection)
		{
			acceptButton.setVisibility(View.GONE);
			declineButton.setVisibility(View.GONE);
			endButton.setVisibility(View.VISIBLE);
		}
		else if(2 == callDirection)
		{
			// For direction 2 the live service state is read here, not the last state this page
			// showed.
			if(callingService.getCallState() == CallState.IN_CALL)
			{
				acceptButton.setVisibility(View.GONE);
				declineButton.setVisibility(View.GONE);
				endButton.setVisibility(View.VISIBLE);
			}
			else
			{
				acceptButton.setVisibility(View.VISIBLE);
				declineButton.setVisibility(View.VISIBLE);
				endButton.setVisibility(View.GONE);
			}
		}
	}
	
	protected final void updateMuteSpeakerIcons()
	{
		if(callingService.isMicMuted())
			muteButton.setImageResource(R.drawable.calling_button_mute_enable);
		else
			muteButton.setImageResource(R.drawable.calling_button_mute_disable);
		
		if(callingService.isSpeakerOn())
			speakerButton.setImageResource(R.drawable.calling_button_speaker_enable);
		else
			speakerButton.setImageResource(R.drawable.calling_button_speaker_disable);
	}

	final class ProximityListener implements SensorEventListener
	{
		@Override
		public final void onSensorChanged(SensorEvent event)
		{
			final float v = event.values[0];
			
			// Near means a reading from 0 up to but not including 5 that is also below the
			// sensor's maximum range. A sensor with a maximum range of 5 that reports 5 therefore
			// counts as far, and one that reports 0 counts as near.
			if(v >= 0.0 && v < 5.0 && v < event.sensor.getMaximumRange())
				runOnUiThread(new ScreenDimTask(InCallPage.this, true));
			else
				runOnUiThread(new ScreenDimTask(InCallPage.this, false));
		}

		@Override
		public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}
	
	/**
	 * Back does nothing, so the page closes only through finish, after END or when the service is
	 * missing.
	 */
	@Override
	public void onBackPressed() {}
}
