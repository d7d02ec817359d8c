/*
 * Plays a movie over the game screen by adding a surface view to the given layout, sized and
 * placed from the screen status held by the Avg context. play checks that the file exists and
 * creates the view, and the game loop then calls tick each frame. tick starts playback once the
 * surface exists and removes the view once the player reports the end. Status moves from None to
 * Created to PlayStart to PlayEnd; the inner view sets it and tick and isPlaying read it. At most
 * one view is attached at a time, because play and stop both remove any existing one.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class TMovie {

	/**
	 * Appended to each name passed to play, so callers give the bare movie name; for example "op"
	 * becomes "op.dat".
	 */
	private static final String MovieExt = ".dat";

	private Context context;
	private String filename;
	private FrameLayout layout;
	/**
	 * The view now on screen, or null when no movie is shown; tick and isPlaying treat null as no
	 * movie.
	 */
	private TMovieView view;
	private TScreenStatus tScreenStatus;
	private boolean isHttp;

	public TMovie(Context context, FrameLayout layout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.layout = layout;
		this.tScreenStatus = tScreenStatus;
		isHttp = false;
	}

	public void destroy() {
		stop();
	}

	public void play(String filename) {
		// Stored with the extension so tick can hand it to localplay later; the toast below
		// reports the bare name.
		this.filename = filename+MovieExt;
		// copyMovie gives the path of the file under "movie". If that is not a regular file, only
		// a toast is shown and any movie already playing keeps running, since stop comes later.
		String filepath = ((Avg) context).tStorageBeta.copyMovie("movie", this.filename);
		if(!(new File(filepath).isFile())) {
			Toast.makeText(context,"file not found: " + filename,Toast.LENGTH_SHORT).show();
			return;
		}
		// Any earlier view is torn down before the new one is attached, so a second play replaces
		// the first.
		stop();
		view = new TMovieView(context);
		// Size and margins come from the context's screen status, so the video covers the game's
		// drawing area, anchored top-left.
		LayoutParams params = new LayoutParams(
				((Avg) context).tScreenStatus.surfaceWidth,
				((Avg) context).tScreenStatus.surfaceHeight,
				Gravity.LEFT | Gravity.TOP);
		params.leftMargin = ((Avg) context).tScreenStatus.left;
		params.topMargin = ((Avg) context).tScreenStatus.top;
		view.setLayoutParams(params);
		// Attaching the view lets its surface be created; the player itself is built only later,
		// from tick.
		layout.addView(view);
	}

	/**
	 * Stops and releases the player before detaching the view. A second call does nothing once
	 * view is null.
	 */
	public void stop() {
		if (view != null) {
			view.stop();
			layout.removeView(view);
			view.destroy();
			view = null;
			isHttp = false;
		}
	}

	/**
	 * Called once per frame. Returns true while the caller should keep waiting. Returns false when
	 * there is no movie or it has just ended, in which case the view has already been removed.
	 */
	public boolean tick() {
		if (view != null) {
			int status = view.getStatus();
			switch (status) {
			// The surface does not exist yet, so keep waiting.
			case TMovieView.StatusNone: {
				return true;
			}
			// StatusCreated is reached only from surfaceCreated, so the player gets a live
			// surface. localplay moves the status on, so it runs once per surface.
			case TMovieView.StatusCreated: {
				view.localplay(filename); // 強制的にローカルから再生
				return true;
			}
			case TMovieView.StatusPlayStart: {
				return true;
			}
			// Reached after completion or any release of the player, including an IOException
			// during localplay.
			case TMovieView.StatusPlayEnd: {
				stop();
				return false;
			}
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * Any status before PlayEnd counts as playing, so a movie still waiting for its surface
	 * reports true. After PlayEnd the player has been released and set to null, so this gives
	 * false.
	 */
	public boolean isPlaying() {
		if (view != null) {
			int status = view.getStatus();
			if (status < TMovieView.StatusPlayEnd) {
				return true;
			}
			return view.isPlaying();
		}
		return false;
	}

	/**
	 * A surface that owns one MediaPlayer and exposes a status the outer class polls. Playback
	 * starts only after both onPrepared and onVideoSizeChanged have reported; whichever comes
	 * second calls startVideoPlayback.
	 */
	public class TMovieView extends SurfaceView implements 
			MediaPlayer.OnBufferingUpdateListener, 
			MediaPlayer.OnCompletionListener, 
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnVideoSizeChangedListener,
			SurfaceHolder.Callback {

		public static final int StatusNone = 0;
		public static final int StatusCreated = 1;
		public static final int StatusPlayStart = 2;
		public static final int StatusPlayEnd = 3;

		private int videoWidth;
		private int videoHeight;
		private SurfaceHolder holder;
		private MediaPlayer mediaPlayer;
		private boolean isVideoSizeKnown = false;
		private boolean isVideoReadyToBePlayed = false;
		private Context context;
		private int status;

		public TMovieView(Context context) {
			super(context);
			this.context = context;
			status = StatusNone;
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void destroy() {
			releaseMediaPlayer();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceCreated");
			status = StatusCreated;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogUtil.log("TSurfaceView#surfaceChanged");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceDestroyed");
		}

		public int getStatus() {
			return status;
		}
		
		public boolean isPlaying() {
			if (mediaPlayer != null) {
				return mediaPlayer.isPlaying();
			}
			return false;
		}

		/**
		 * Reads straight from the data path. An IOException releases the player, which ends the
		 * movie.
		 */
		public void play(String filename) {
			LogUtil.log("TSurfaceView#playVideo");
			status = StatusPlayStart;

			// Clears the size and ready flags, so a start can only follow callbacks from the new
			// player.
			doCleanUp();
			try {
				String filepath = new File(((Avg) context).tStorageBeta.getDataPath(), filename).getAbsolutePath();
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(filepath);
				mediaPlayer.setDisplay(holder);
				mediaPlayer.prepare();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The BGM volume is divided by 100 for the player's channel gain; for example 80
				// gives 0.8 on both channels.
				float volume = ((Avg) context).globaldata.environment.getBGMVolume();
				mediaPlayer.setVolume(volume / 100.0F, volume / 100.0F);
			} catch (IOException e) {
				e.printStackTrace();
				releaseMediaPlayer();
			}

		}

		/**
		 * Same as play(), except the path comes from copyMovie. A player from an earlier surface
		 * is released first.
		 */
		public void localplay(String filename) {
			LogUtil.log("TSurfaceView#playVideo");
			releaseMediaPlayer();
			// Status is set before the try, so tick does not call localplay again on the next
			// frame even if setup fails. A failure then reaches PlayEnd through
			// releaseMediaPlayer.
			status = StatusPlayStart;
			doCleanUp();
			try {
				String filepath=((Avg) context).tStorageBeta.copyMovie("movie", filename);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(filepath);
				mediaPlayer.setDisplay(holder);
				mediaPlayer.prepare();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				float volume = ((Avg) context).globaldata.environment.getBGMVolume();
				mediaPlayer.setVolume(volume / 100.0F, volume / 100.0F);
			} catch (IOException e) {
				e.printStackTrace();
				releaseMediaPlayer();
			}

		}

		public void stop() {
			releaseMediaPlayer();
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
			LogUtil.log("TSurfaceView#onVideoSizeChanged");
			// A zero dimension means the size is not known yet, so playback waits for a later
			// call.
			if (width == 0 || height == 0) {
				LogUtil.log("invalid video width(" + width + ") or height("
						+ height + ")");
				return;
			}
			isVideoSizeKnown = true;
			videoWidth = width;
			videoHeight = height;
			LogUtil.log("width:" + width + " height:" + height);
			if (isVideoReadyToBePlayed && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mediaplayer) {
			LogUtil.log("TSurfaceView#onPrepared");
			isVideoReadyToBePlayed = true;
			if (isVideoReadyToBePlayed && isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			LogUtil.log("TSurfaceView#onCompletion");
			// Releasing here sets PlayEnd, which the next tick sees and uses to remove the view.
			releaseMediaPlayer();
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
			LogUtil.log("TSurfaceView#onBufferingUpdate");
		}

		/**
		 * stop, destroy, completion and setup failures all pass through here. It resets the flags,
		 * stops and frees any player, and leaves status at PlayEnd.
		 */
		private void releaseMediaPlayer() {
			LogUtil.log("TSurfaceView#releaseMediaPlayer");
			doCleanUp();
			if (mediaPlayer != null) {
				LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
				if (mediaPlayer.isPlaying()) {
					LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			status = StatusPlayEnd;
		}

		private void doCleanUp() {
			LogUtil.log("TSurfaceView#doCleanUp");
			videoWidth = 0;
			videoHeight = 0;
			isVideoReadyToBePlayed = false;
			isVideoSizeKnown = false;
		}

		/**
		 * Fixes the surface buffer to the video's own dimensions, as recorded by
		 * onVideoSizeChanged, before starting.
		 */
		private void startVideoPlayback() {
			LogUtil.log("TSurfaceView#startVideoPlayback");
			holder.setFixedSize(videoWidth, videoHeight);
			mediaPlayer.start();
		}
	}
}
