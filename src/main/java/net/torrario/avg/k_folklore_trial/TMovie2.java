/*
 * A surface view, placed over the game area when constructed, that plays one looping or one-shot
 * movie from the data path and tracks its state in mode. load builds and prepares a player; once
 * it is both prepared and sized, startVideoPlayback starts it and sets ModePlay. pause records the
 * playback state and frees the player, restart flags a reload, and tick performs that reload on
 * the next frame. getSaveString and loadRestart carry the state through a comma-separated string,
 * and wait lets a key, skip mode or the movie's end hand control back to the script.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import java.io.File;
import java.io.IOException;

public class TMovie2 extends SurfaceView implements SurfaceHolder.Callback {

	private static final String MovieExt = ".dat";
	/**
	 * These values are written as the first field of the save string and compared again in
	 * loadRestart.
	 */
	private static final int ModeNone = 0;
	private static final int ModePlay = 4;
	private static final int ModePause = 6;
	private static final int ModeRestart = 8;

	private MediaPlayer mediaPlayer;

	private Context context;
	private int videoWidth;
	private int videoHeight;
	private SurfaceHolder holder;
	
	private boolean isVideoSizeKnown = false;
	private boolean isVideoReadyToBePlayed = false;
	
	private int mode;
	private String filename;
	private boolean loop;
	/**
	 * Set by setSaveString and read only in loadRestart.
	 */
	private String saveTemp;
	/**
	 * The snapshot taken by pause; tick clears it once the reload has been issued.
	 */
	private RestartStatus restartStatus;	

	public TMovie2(Context context, FrameLayout layout) {
		super(context);
		this.context = context;
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mode = ModeNone;
		TScreenStatus tScreenStatus = ((Avg) context).tScreenStatus;
		LayoutParams params = new LayoutParams(
				tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight,
				Gravity.LEFT | Gravity.TOP);
		params.leftMargin = tScreenStatus.left;
		params.topMargin = tScreenStatus.top;
		setLayoutParams(params);
		// The view stays in the layout for its whole life; destroy and hide only make it
		// invisible.
		layout.addView(this);
	}

	public void load(String filename, boolean isLoop) {

		setVisibility(VISIBLE);

		// Any earlier player is stopped and freed directly before a new one is built.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		doCleanUp();
		try {
			this.filename = filename;
			loop = isLoop;
			// The file is looked up in the data path with the .dat extension; for example "op"
			// resolves to op.dat there.
			String path = new File(
					((Avg) context).tStorageBeta.getDataPath(), filename + MovieExt)
					.getAbsolutePath();
			float volume = ((Avg) context).globaldata.environment.getBGMVolume();
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepare();
			mediaPlayer.setVolume(volume / 100.0F,
					volume / 100.0F);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(isLoop);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// A looping player restarts by itself, so only a one-shot movie is released
					// here and mode set to ModeNone, which wait takes as the end.
					if (!player.isLooping()) {
						releaseMediaPlayer(player);
						mode = ModeNone;	
					}
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer player) {
					isVideoReadyToBePlayed = true;
					if (isVideoReadyToBePlayed && isVideoSizeKnown) {
						startVideoPlayback();
					}
				}
			});
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					if (width == 0 || height == 0) {
						return;
					}
					isVideoSizeKnown = true;
					videoWidth = width;
					videoHeight = height;
					if (isVideoReadyToBePlayed && isVideoSizeKnown) {
						startVideoPlayback();
					}
				}
			});
		} catch (IOException e) {
			// Leaving mode at ModeNone makes the next wait call end the movie.
			mode = ModeNone;
			e.printStackTrace();
		}
	}

	public void stop() {
		mode = ModeNone;
		releaseMediaPlayer(mediaPlayer);
	}

	/**
	 * Acts only with a live player. The snapshot keeps what getSaveString needs while no player
	 * exists.
	 */
	public void pause() {
		if (mediaPlayer != null) {
			restartStatus = new RestartStatus();
			restartStatus.filename = filename;
			restartStatus.currentPosition = mediaPlayer.getCurrentPosition();
			restartStatus.isLooping = mediaPlayer.isLooping();
			restartStatus.isPlaying = mediaPlayer.isPlaying();
			mode = ModePause;
			releaseMediaPlayer(mediaPlayer);
		}
	}
	
	/**
	 * Takes effect only after pause; the reload itself happens in tick.
	 */
	public void restart() {
		if (mode == ModePause && restartStatus != null) {
			mode = ModeRestart;
		}
	}

	public void destroy() {
		filename = null;
		loop = false;
		mode = ModeNone;
		if (mediaPlayer != null) {
			releaseMediaPlayer(mediaPlayer);
		}
		hide();
	}

	public void hide() {
		setVisibility(INVISIBLE);
	}
	
	/**
	 * True only after startVideoPlayback has run, not while loading, paused or restarting.
	 */
	public boolean isPlaying() {
		return mode == ModePlay;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Stops and frees the mediaPlayer field if it is set, and resets the flags; mode is left for
	 * the caller to set.
	 */
	private void releaseMediaPlayer(MediaPlayer mp) {
		doCleanUp();
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(false);
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	private void doCleanUp() {
		videoWidth = 0;
		videoHeight = 0;
		isVideoReadyToBePlayed = false;
		isVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		holder.setFixedSize(videoWidth, videoHeight);
		// A later size change calls this again, and the check keeps a running player from being
		// started a second time.
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			mode = ModePlay;
		}
	}

	public void tick() {
		if (mode == ModeRestart) {
			// load starts from the beginning, because the saved position is not passed on. mode
			// leaves ModeRestart here, as restartStatus is dropped below.
			mode = ModeNone;
			load(restartStatus.filename, restartStatus.isLooping);
			restartStatus = null;
		}
	}

	/**
	 * Replays the state from setSaveString: field 0 is the mode, 1 the visibility, 2 the file name
	 * and 4 looping, while the position field is not read. For example "4,1,op,1200,true,true"
	 * shows the view and loads op looping from the start.
	 */
	public void loadRestart() {
        if (mediaPlayer != null) {
            releaseMediaPlayer(mediaPlayer);
        }
		if (saveTemp != null) {
			String[] temp = saveTemp.split(",");
			int mode = Integer.parseInt(temp[0]);
			boolean visibility = Integer.parseInt(temp[1]) == 1;
			setVisibility(visibility ? VISIBLE : INVISIBLE);
			if (mode == ModePlay) {
				load(temp[2], temp[4].equals("true"));
			}
		}
	}

	public void setSaveString(String condition) {
		this.saveTemp = condition;
	}
	
	public String getSaveString() {
		// A local copy, so a pause snapshot can supply the name without changing the field.
		String filename = this.filename;
		int currentPosition = 0;
		boolean isLooping = false;
		boolean isPlaying = false;
		if (mode == ModePlay && mediaPlayer != null) {
			currentPosition = mediaPlayer.getCurrentPosition();
			isPlaying = mediaPlayer.isPlaying();
			isLooping = mediaPlayer.isLooping();
		} 
		else if (mode == ModePause && restartStatus != null) {
			filename = restartStatus.filename;
			currentPosition = restartStatus.currentPosition;
			isLooping = restartStatus.isLooping;
			isPlaying = restartStatus.isPlaying;
		}
		
		// Six fields in this order; mode 4, visible, op at 1200 ms, looping and playing gives
		// "4,1,op,1200,true,true". A null filename is written as the text null.
		return "" + mode + "," + (getVisibility() == VISIBLE ? 1 : 0) + "," +
				filename + "," + currentPosition + "," + isLooping + "," + isPlaying;
	}
	
	/**
	 * Returns an empty string rather than null when not in ModePlay.
	 */
	public String getPlayingFilename() {
		if (mode == ModePlay) {
			return filename;
		}
		return "";
	}
	
	/**
	 * Uses a still image stored under "img" with the movie's name, only while the view is visible
	 * and mode is not ModeNone.
	 */
	public Bitmap getThumbnail() {
		if (getVisibility() == VISIBLE && mode != ModeNone) {
			return ((Avg) context).tStorageBeta.loadImage("img", filename, false);
		}
		return null;
	}
	
	/**
	 * Polled while the script waits on the movie. The centre key, skip mode or the movie's end
	 * (mode ModeNone) stop it, resume script ticking and drop pending key input.
	 */
	public void wait(TKey key) {
        if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || ((Avg)context).isSkip() || mode == ModeNone) {
        	stop();
			((Avg) context).setInitScriptTick();
			((Avg) context).tKey.clear();
			((Avg) context).tKey.clearKeyCode();
        }
	}

	/**
	 * Holds what pause captured; tick reads only filename and isLooping, while getSaveString reads
	 * all four.
	 */
	class RestartStatus {
		private String filename;
		private int currentPosition;
		private boolean isLooping;
		private boolean isPlaying;
	}
}
