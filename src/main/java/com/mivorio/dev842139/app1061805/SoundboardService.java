/*
 * Plays soundboard clips as a service built on AudioService: intents whose action matches one of
 * its soundboard action strings are routed through onStartCommand to play, pause, skip, stop,
 * rewind, URL and conditional play/pause handlers. A receiver registered in onCreate and removed
 * in onDestroy turns an "audio becoming noisy" broadcast into a pause intent sent through the same
 * dispatch. Audio focus is requested as transient and duckable, and the cached focus request and
 * the audioFocus field keep request and abandon calls paired.
 */
package com.mivorio.dev842139.app1061805;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	/**
	 * Built lazily once, so requestAudioFocus and abandonAudioFocus pass the same request object
	 * on API 26 and later.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// The broadcast arrives when output is about to switch to the speaker, for example
			// when headphones are unplugged.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev842139.app1061805.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calling onStartCommand directly reuses its action dispatch without sending a new
				// start request to the system.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Registered on the application context, and any exception is swallowed so the service
			// still starts without the receiver.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Unregistering a receiver that never registered throws, which is swallowed here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unrecognised action does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getNextAction().equals(action))
				skip();
			else if (getStopAction().equals(action))
				stop();
			else if (getRewindAction().equals(action))
				rewind();
			else if ("com.mivorio.dev842139.app1061805.soundboard.action.URL".equals(action))
				openUrl(intent);
			else if ("com.mivorio.dev842139.app1061805.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.mivorio.dev842139.app1061805.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	final void play(Intent intent)
	{
		// A repeat play request while a clip is playing first seeks to zero, so the clip restarts
		// instead of continuing.
		if ((playerState == PlayerState.Playing) && (player != null) && (player.isActionSupported(PlayerControl.Action.SEEK_TO)))
		{
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	final int getDefaultMode()
	{
		return 1;
	}

	@Override
	final int getAltMode()
	{
		return 2;
	}

	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		if (audioFocusRequest == null)
		{
			// Transient focus that lets other apps duck; setWillPauseWhenDucked asks the system to
			// report ducking to the listener instead of lowering this app's volume itself.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void requestAudioFocus()
	{
		// API 26 and later use the AudioFocusRequest and older versions pass the music stream
		// type; the state changes only when the request succeeds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (audioFocus != AudioFocus.FOCUSED)
				if ((audioFocusHelper != null) && (audioFocusHelper.requestFocus(buildFocusRequest())))
				{
					audioFocus = AudioFocus.FOCUSED;
				}
		}
		else if (audioFocus != AudioFocus.FOCUSED)
			if ((audioFocusHelper != null) && (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
			{
				audioFocus = AudioFocus.FOCUSED;
			}
	}

	@Override
	final void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Focus is given up only when held, and the state resets only if the helper reports
			// success.
			if (audioFocus == AudioFocus.FOCUSED)
				if ((audioFocusHelper != null) && (audioFocusHelper.abandonFocus(buildFocusRequest())))
				{
					audioFocus = AudioFocus.NO_FOCUS;
				}
		}
		else if (audioFocus == AudioFocus.FOCUSED)
			if ((audioFocusHelper != null) && (audioFocusHelper.abandonFocus()))
			{
				audioFocus = AudioFocus.NO_FOCUS;
			}
	}

	@Override
	public final String getPlayAction()
	{
		return "com.mivorio.dev842139.app1061805.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.mivorio.dev842139.app1061805.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.mivorio.dev842139.app1061805.soundboard.action.STOP";
	}

	@Override
	public final String getNextAction()
	{
		return "com.mivorio.dev842139.app1061805.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.mivorio.dev842139.app1061805.soundboard.action.REWIND";
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		// The state is set and the notification reads as the title followed by the localized
		// "playing" text in parentheses, for example "Title (playing)", before the player is
		// configured and started.
		setPlayerState(PlayerState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		configAndStartPlayer();
	}

	/**
	 * The track lifecycle hooks below are intentionally empty for the soundboard.
	 */
	@Override
	protected final void onTrackError()
	{
	}

	@Override
	protected final void onTrackStart()
	{
	}

	@Override
	protected final void onTrackLoaded(final String title, long duration)
	{
	}

	@Override
	protected final void onTrackEnd()
	{
	}

	@Override
	protected final void onTrackStop()
	{
	}

	@Override
	protected final void onUrlChanged(String url)
	{
	}
}
