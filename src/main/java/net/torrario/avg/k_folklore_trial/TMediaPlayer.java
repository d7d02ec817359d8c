/*
 * Mixes eight numbered audio tracks (BGM, sound effects, a back voice and a voice), each backed by
 * one MediaPlayer and one MediaStatus record holding its file, volume, loop count and state. The
 * play, fadein and stop calls only set that state or start playback through playsub and playsub2.
 * tick() must be called repeatedly to carry out fades, counted loop restarts and the muting of the
 * back-voice track while a voice plays. Volumes on a 0 to 100 scale are read from and saved to the
 * environment settings reached through the Avg context, and sound files come from its storage
 * helper.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer {
	/**
	 * Must be an Avg, since getVolume, playVoice, playsub, stopsub and the volume setters all cast
	 * it.
	 */
	private Context context;

	/**
	 * Tracks run from 0 to 7. TrackBackVoice shares index 5 with TrackSE4, so getVolume and the
	 * volume setters treat tracks 5 and 6 as voice-volume tracks and tracks 1 to 4 as SE.
	 */
	private static final int TrackMax = 8;
	public static final int TrackBGM = 0;
	public static final int TrackSE0 = 1;
	public static final int TrackSE1 = 2;
	public static final int TrackSE2 = 3;
	public static final int TrackSE3 = 4;
	public static final int TrackSE4 = 5;
	public static final int TrackSE5 = 6;
	public static final int TrackBackVoice = 5;
	public static final int TrackVoice = 7;

	/**
	 * Volumes stay on a 0 to 100 scale and are divided by 100 when handed to MediaPlayer, so 50
	 * becomes 0.5f.
	 */
	public static final int BGM_MAX_VOLUME = 100;
	private MediaStatus[] mediaStatus;

	/**
	 * Per-track states advanced by tick(): FADEIN and FADEOUT step the volume on each tick,
	 * FADEOUT_TIMESET scales it by elapsed time, and the MUTE states silence the back-voice track
	 * while a voice plays.
	 */
	private static final int STATUS_STOP = 0;
	private static final int STATUS_FADEIN = 1;
	private static final int STATUS_PLAYING = 2;
	private static final int STATUS_FADEOUT = 3;
	private static final int STATUS_FADEOUT_TIMESET = 4;
	private static final int STATUS_MUTEON_FADE = 5;
	private static final int STATUS_MUTE = 6;
	private static final int STATUS_MUTEOFF = 7;

	/**
	 * context is stored before the loop because getVolume reads the saved volumes through it; each
	 * track starts stopped, with no player and a loop count of 1.
	 */
	public TMediaPlayer(Context context) {
		this.context = context;
		mediaStatus = new MediaStatus[TrackMax];
		for (int i = 0; i < TrackMax; i++) {
			mediaStatus[i] = new MediaStatus();
			mediaStatus[i].mediaPlayer = null;
			mediaStatus[i].currentFile = null;
			mediaStatus[i].nextFile = null;
			mediaStatus[i].path = null;
			mediaStatus[i].currentLoopCount = 1;
			mediaStatus[i].nextLoopCount = 1;
			mediaStatus[i].volume = getVolume(i);
			mediaStatus[i].status = STATUS_STOP;
			mediaStatus[i].soundBuffer = null;
			mediaStatus[i].repeatRequest = false;
			mediaStatus[i].fadetime = 0;
			mediaStatus[i].fadestarttime = 0;
		}
		disabledToast = false;
	}
	
	/**
	 * mediaPlayer is created lazily by playsub and reused afterwards, and currentFile is set only
	 * after playsub2 has started playback.
	 */
	class MediaStatus {
		MediaPlayer mediaPlayer;
		String currentFile; // 現在のファイル名
		String nextFile; // フェードアウト後に再生されるもの
		int volume; // 現在の音量
		int status;
		String path;
		byte[] soundBuffer;
		/**
		 * A loop count of 0 means loop forever; n above 0 means play n times in all.
		 */
		int currentLoopCount;
		int nextLoopCount;
		boolean repeatRequest; // onCompletionによるリピート再生リクエスト
		int fadetime; // stopする時のフェード時間
		long fadestarttime; // stopする時のフェード開始時刻
	}

	/** これでSEとVoiceも鳴らす対象になる */
	public void play(int track, String currentFile, boolean fadein, int loopCount) {
		if (currentFile.equals(mediaStatus[track].currentFile)) {
			// 同じのを鳴らすときは、いきなり停止してから、すぐに再生する
			stop(track, false);
			playsub(track, currentFile, false, loopCount);
		} else {
			// With fadein the new file is only queued. tick lowers the current sound by 5 per tick
			// and at 0 starts nextFile at full volume with nextLoopCount; if nothing is playing,
			// it starts on the next tick.
			if (fadein) {
				mediaStatus[track].nextFile = currentFile;
				mediaStatus[track].status = STATUS_FADEOUT;
				mediaStatus[track].nextLoopCount = loopCount;
			} else {
				stop(track, false);
				playsub(track, currentFile, false, loopCount);
			}
		}
	}

	/** これならすでに鳴っているものを上書きするので、ボイスやSEに向いている */
	public void play2(int track, String currentFile, boolean fadein, int loopCount) {
		// Unlike play there is no same-file check, so the same file restarts from the top, after a
		// fade-out when fadein is set.
		if (fadein) {
			mediaStatus[track].nextFile = currentFile;
			mediaStatus[track].status = STATUS_FADEOUT;
			mediaStatus[track].nextLoopCount = loopCount;
		} else {
			stop(track, false);
			playsub(track, currentFile, false, loopCount);
		}
	}

	/** ボイス再生時にはバックボイスのトラックをミュートにする */
	public void playVoice(String file) {
		// Returns without touching any track when voice is turned off. The back-voice track is
		// faded to mute only if it is playing, and tick unmutes it once TrackVoice stops.
		if (!((Avg)context).settings.voiceUse) {
			return;
		}
		if (isPlaying(TrackBackVoice)) {
			mediaStatus[TrackBackVoice].status = STATUS_MUTEON_FADE;
		}
		play(TrackVoice, "voice/" + file, false, 1);
	}

	public void fadein(int track, String currentFile, int loopCount) {
		// For a different file the current one is cut without fade and the new one starts at
		// volume 0, rising by 2 per tick, so reaching 100 takes 50 ticks.
		if (currentFile.equals(mediaStatus[track].currentFile)) {
			// 同じのを鳴らすことになったらそのまま鳴らし続ける
			return;
		}
		stop(track, false);
		playsub(track, currentFile, true, loopCount);

	}

	/**
	 * Checked by fileNotFound; when true, a missing sound fails without a toast.
	 */
	boolean disabledToast; // fileNotFoundのトーストを表示しない

	private void playsub(int track, String currentFile, boolean fadein, int loopCount) {
		mediaStatus[track].nextFile = null; // 鳴らし始めたら予約は済み
		if (track == TrackBGM) {
			// BGM is opened from the data path by its bare file name, so "bgm/title" opens
			// "title" and keeps its full name. Other tracks go through copySound, and a null path
			// means not found.
			String file = currentFile;
			int i = file.lastIndexOf('/');
			if (i >= 0) {
				file = file.substring(i + 1);
			}
			mediaStatus[track].path = new File(((Avg) context).tStorageBeta.getDataPath(), file).getAbsolutePath();
		} else {
			mediaStatus[track].path = ((Avg) context).tStorageBeta.copySound(currentFile);
		}

		if (fadein) {
			mediaStatus[track].volume = 0;
			mediaStatus[track].status = STATUS_FADEIN;
		} else {
			mediaStatus[track].volume = getVolume(track);
			mediaStatus[track].status = STATUS_PLAYING;
		}

		// An existing player is stopped and reset only when it is playing; the first use of a
		// track creates its player.
		if (mediaStatus[track].mediaPlayer != null) {
			if (mediaStatus[track].mediaPlayer.isPlaying()) {
				mediaStatus[track].mediaPlayer.stop();
				mediaStatus[track].mediaPlayer.reset();
			}
		} else {
			mediaStatus[track].mediaPlayer = new MediaPlayer();
		}

		// Cleared before loading so that a failed load leaves the track with no current file;
		// playsub2 sets it again only on success.
		mediaStatus[track].currentFile = null;

		if (mediaStatus[track].path == null) {
			fileNotFound(currentFile);
		} else {
			playsub2(track, currentFile, loopCount);
		}
	}

	/**
	 * For loopCount 3 the first completion drops the count to 2 and sets repeatRequest, so tick
	 * restarts the file through playsub2 with count 2; the third completion reaches 0, stops and
	 * resets the player. A count of 0 skips the decrement and always requests a repeat.
	 */
	class CompletionListener implements MediaPlayer.OnCompletionListener {
		private int track;

		CompletionListener(int track) {
			this.track = track;
		}

		public void onCompletion(MediaPlayer mp) {
			LogUtil.log("onCompletion");
			if (mediaStatus[track].currentLoopCount != 0) {
				mediaStatus[track].currentLoopCount--;
				if (mediaStatus[track].currentLoopCount <= 0) {
					mediaStatus[track].mediaPlayer.stop();
					mediaStatus[track].mediaPlayer.reset();
					return;
				}
			}
			// Playback is not restarted inside the callback; tick acts on the flag in the PLAYING
			// or MUTE state.
			mediaStatus[track].repeatRequest = true;
		}
	}

	private void playsub2(int track, String currentFile, int loopCount) {
		// The stream is closed when the try block ends, after setDataSource and prepare have taken
		// its descriptor.
		try (FileInputStream in = new FileInputStream(mediaStatus[track].path)) {
			mediaStatus[track].mediaPlayer.setDataSource(in.getFD());
			mediaStatus[track].mediaPlayer.prepare();
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume / 100.0f, mediaStatus[track].volume / 100.0f);
			mediaStatus[track].mediaPlayer.start();
			// For a count of 0 MediaPlayer loops by itself; any other count is handled by
			// CompletionListener.
			mediaStatus[track].mediaPlayer.setLooping(loopCount == 0);
			mediaStatus[track].mediaPlayer.setOnCompletionListener(new CompletionListener(track));
			mediaStatus[track].currentFile = currentFile;
			// Stored so that each repeat from tick restarts with the remaining count.
			mediaStatus[track].currentLoopCount = loopCount;
			mediaStatus[track].repeatRequest = false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			fileNotFound(currentFile);
		}
	}

	private void fileNotFound(String str) {
		if (!disabledToast) {
			Toast.makeText(context, "file not found: " + str, Toast.LENGTH_SHORT).show();
		}
	}

	public void stopBGM(boolean fadeout) {
		stop(TrackBGM, fadeout);
	}

	public void stopSE(boolean fadeout) {
		// Tracks 1 to 6, including the back-voice track at index 5.
		for (int i = TrackSE0; i <= TrackSE5; i++) {
			stop(i, fadeout);
		}
	}

	public void stopVoice(boolean fadeout) {
		stop(TrackVoice, fadeout);
	}

	public void stop(int track, boolean fadeout) {
		// Clearing nextFile cancels a file queued by play or play2, so a fade-out ends in silence
		// instead of switching.
		mediaStatus[track].nextFile = null;
		if (fadeout) {
			mediaStatus[track].status = STATUS_FADEOUT;
		} else {
			stopsub(track);
		}
	}

	/**
	 * The volume falls linearly from its current value to 0 over fadetime milliseconds, counted
	 * from this call; zero or less stops at once.
	 */
	public void stop(int track, int fadetime) {
		mediaStatus[track].nextFile = null;
		if (fadetime > 0) {
			mediaStatus[track].fadestarttime = System.currentTimeMillis();
			mediaStatus[track].fadetime = fadetime;
			mediaStatus[track].status = STATUS_FADEOUT_TIMESET;
		} else {
			stopsub(track);
		}
	}

	/**
	 * Covers every track, BGM, SE, back voice and voice alike.
	 */
	public void stopall(boolean fadeout) {
		for (int i = 0; i < TrackMax; i++) {
			stop(i, fadeout);
		}
	}

	/** 汎用的なstop() */
	public void stopsub(int track) {
		// Stops and resets the player but leaves status unchanged, and does nothing for a track
		// with no player yet. For a non-BGM track the file is removed from the data folder by bare
		// name with ".ogg" added when absent, so "se/door" removes "door.ogg"; BGM files are never
		// removed.
		if (mediaStatus[track].mediaPlayer != null) {
			mediaStatus[track].mediaPlayer.stop();
			mediaStatus[track].mediaPlayer.reset();
			if (mediaStatus[track].currentFile != null) {
				if (track != TrackBGM) {
					String s = mediaStatus[track].currentFile;
					int n = s.lastIndexOf('/');
					if (n != -1) {
						s = s.substring(n + 1);
					}
					if (s.lastIndexOf(".ogg") == -1) {
						s += ".ogg";
					}
					((Avg) context).tStorageBeta.rmDataFolder(s);
				}
				mediaStatus[track].currentFile = null;
			}
		}
	}

	/** トラックの種類に応じた音量を保存し、そのトラックに設定する */
	public void setVolume(int track, int volume) {
		// Tracks 5 to 7 save to the voice setting and tracks 1 to 4 to the SE setting, matching
		// getVolume.
		if (track == TrackBGM) {
			((Avg)context).globaldata.environment.setBGMVolume(volume);
		} else if (track == TrackVoice) {
			((Avg)context).globaldata.environment.setVoiceVolume(volume);
		} else if (track >= TrackBackVoice) {
			((Avg)context).globaldata.environment.setVoiceVolume(volume);
		} else {
			((Avg)context).globaldata.environment.setSEVolume(volume);
		}
		setVolume2(track, volume);
	}

	public void setVolumeBGM(int volume, boolean reserve) {
		// reserve decides whether the value is also saved; without it only the live player
		// changes, and the next getVolume call returns the saved value again.
		if (reserve) {
			((Avg)context).globaldata.environment.setBGMVolume(volume);
		}
		setVolume2(TrackBGM, volume);
	}

	public void setVolumeSE(int volume, boolean reserve) {
		if (reserve) {
			((Avg)context).globaldata.environment.setSEVolume(volume);
		}
		// The loop runs over tracks 1 to 6, but the check keeps only tracks 1 to 4, those below
		// TrackBackVoice.
		for (int i = TrackSE0; i <= TrackSE5; i++) {
			if (i < TrackBackVoice) {
				setVolume2(i, volume);
			}
		}
	}

	public void setVolumeVoice(int volume, boolean reserve) {
		if (reserve) {
			((Avg) context).globaldata.environment.setVoiceVolume(volume);
		}
		// Tracks 5 and 6 here, then TrackVoice below.
		for (int i = TrackSE0; i <= TrackSE5; i++) {
			if (i >= TrackBackVoice) {
				setVolume2(i, volume);
			}
		}
		setVolume2(TrackVoice, volume);
	}

	public void setVolume2(int track, int volume) {
		// A track with no player keeps its old volume field; its next playsub reads the saved
		// volume through getVolume.
		if (mediaStatus[track].mediaPlayer != null) {
			mediaStatus[track].volume = volume;
			mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume / 100.0f, mediaStatus[track].volume / 100.0f);
		}
	}

	/** track番号と、そのtackがSEなのその他なのかに応じて返す */
	private int getVolume(int track) {
		// Same grouping as setVolume: BGM alone, voice for tracks 5 to 7, SE for tracks 1 to 4.
		if (track == TrackBGM) {
			return ((Avg)context).globaldata.environment.getBGMVolume();
		}
		if (track == TrackVoice) {
			return ((Avg)context).globaldata.environment.getVoiceVolume();
		}
		if (track >= TrackBackVoice) {
			return ((Avg)context).globaldata.environment.getVoiceVolume();
		} else {
			return ((Avg)context).globaldata.environment.getSEVolume();
		}
	}

	/**
	 * Fades, counted loop restarts and mute changes happen only here, so nothing moves unless this
	 * is called repeatedly.
	 */
	public void tick() {
		for (int i = 0; i < TrackMax; i++) {
			tick(i);
		}
	}

	private void tick(int i) {
		switch (mediaStatus[i].status) {
		case STATUS_STOP:
			// 動作なし
			break;
		case STATUS_FADEIN:
			// From 0 to a saved volume of 80 this takes 40 ticks; the last step is clamped to the
			// saved value.
			mediaStatus[i].volume += 2;
			if (mediaStatus[i].volume >= getVolume(i)) {
				mediaStatus[i].volume = getVolume(i);
				mediaStatus[i].status = STATUS_PLAYING;
			}
			mediaStatus[i].mediaPlayer.setVolume(mediaStatus[i].volume / 100.0f, mediaStatus[i].volume / 100.0f);
			break;
		case STATUS_PLAYING:
			// A restart requested by CompletionListener; reset returns the player to idle so
			// playsub2 can set the data source again.
			if (mediaStatus[i].repeatRequest) {
				mediaStatus[i].mediaPlayer.reset();
				playsub2(i, mediaStatus[i].currentFile, mediaStatus[i].currentLoopCount);
			}
			break;
		case STATUS_FADEOUT:
			// At 5 per tick a volume of 100 reaches 0 after 20 ticks; the track then stops, and
			// any queued nextFile starts at full volume.
			if (mediaStatus[i].mediaPlayer != null && mediaStatus[i].mediaPlayer.isPlaying()) {
				mediaStatus[i].volume -= 5;
				if (mediaStatus[i].volume <= 0) {
					mediaStatus[i].volume = 0;
					mediaStatus[i].status = STATUS_STOP;
					stopsub(i);
					if (mediaStatus[i].nextFile != null) {
						playsub(i, mediaStatus[i].nextFile, false, mediaStatus[i].nextLoopCount);
					}
					return;
				}
				mediaStatus[i].mediaPlayer.setVolume(mediaStatus[i].volume / 100.0f, mediaStatus[i].volume / 100.0f);
			} else {
				// Nothing is playing, so a queued nextFile starts at once; with none queued the
				// status stays FADEOUT.
				if (mediaStatus[i].nextFile != null) {
					playsub(i, mediaStatus[i].nextFile, false, mediaStatus[i].nextLoopCount);
				}
			}
			break;
		case STATUS_FADEOUT_TIMESET:
			if (mediaStatus[i].mediaPlayer != null && mediaStatus[i].mediaPlayer.isPlaying()) {
				if (mediaStatus[i].volume <= 0) {
					mediaStatus[i].volume = 0;
					mediaStatus[i].status = STATUS_STOP;
					stopsub(i);
					if (mediaStatus[i].nextFile != null) {
						playsub(i, mediaStatus[i].nextFile, false, mediaStatus[i].nextLoopCount);
					}
					return;
				}
				// Example: volume 80, fadetime 1000 and 250 ms elapsed give (80 - 80 × 0.25) / 100
				// = 0.6. The volume field keeps its start value during the fade, so each tick
				// scales from the same base.
				long t = System.currentTimeMillis() - mediaStatus[i].fadestarttime;
				if (t < mediaStatus[i].fadetime) {
					float f = (mediaStatus[i].volume - (mediaStatus[i].volume * (t / (float)mediaStatus[i].fadetime))) / 100.0f;
					mediaStatus[i].mediaPlayer.setVolume(f,  f);
				} else {
					// Setting 0 makes the next tick take the stop branch above.
					mediaStatus[i].volume = 0;
				}
			} else {
				if (mediaStatus[i].nextFile != null) {
					playsub(i, mediaStatus[i].nextFile, false, mediaStatus[i].nextLoopCount);
				}
			}
			break;
		case STATUS_MUTEON_FADE:
			if (mediaStatus[i].mediaPlayer != null && mediaStatus[i].mediaPlayer.isPlaying()) {
				// At 10 per tick the status becomes MUTE once the volume reaches 0, while the
				// player keeps playing silently.
				mediaStatus[i].volume -= 10;
				if (mediaStatus[i].volume <= 0) {
					mediaStatus[i].volume = 0;
					mediaStatus[i].status = STATUS_MUTE;
				}
				mediaStatus[i].mediaPlayer.setVolume(mediaStatus[i].volume / 100.0f, mediaStatus[i].volume / 100.0f);
			}
			break;
		case STATUS_MUTE:
			// A back voice that finishes a counted loop while muted restarts at volume 0 and stays
			// in MUTE.
			if (mediaStatus[i].repeatRequest) {
				mediaStatus[i].volume = 0;
				mediaStatus[i].mediaPlayer.reset();
				playsub2(i, mediaStatus[i].currentFile, mediaStatus[i].currentLoopCount);
			} else {
				if (!isPlayingVoice()) {
					// Uses TrackBackVoice rather than i, since playVoice puts only that track into
					// the mute states.
					mediaStatus[TrackBackVoice].status = STATUS_MUTEOFF;
				}
			}
			break;
		case STATUS_MUTEOFF:
			// Restores the saved volume at once, with no fade-in; while the player is not playing
			// the status stays MUTEOFF.
			if (mediaStatus[i].mediaPlayer != null && mediaStatus[i].mediaPlayer.isPlaying()) {
				mediaStatus[i].status = STATUS_PLAYING;
				mediaStatus[i].volume = getVolume(i);
				mediaStatus[i].mediaPlayer.setVolume(mediaStatus[i].volume / 100.0f, mediaStatus[i].volume / 100.0f);
			}
			break;
		}

	}

	/** BGMの再生中のファイル名を返す */
	public String getFilenamePlayingBGM() {
		// During a fade-out switch the queued file is reported, as it is the one that will be
		// playing after the fade.
		if (mediaStatus[TrackBGM].nextFile != null) {
			return mediaStatus[TrackBGM].nextFile;
		}
		return mediaStatus[TrackBGM].currentFile;
	}

	/** 再生中のBGMのループカウントを返す */
	public int getCountPlayingBGM() {
		// Like getFilenamePlayingBGM, the queued count wins during a fade-out switch.
		if (mediaStatus[TrackBGM].nextFile != null) {
			return mediaStatus[TrackBGM].nextLoopCount;
		}
		return mediaStatus[TrackBGM].currentLoopCount;
	}

	/** BGM再生中かどうかを返す */
	public boolean isPlayingBGM() {
		return isPlaying(TrackBGM);
	}

	/**
	 * Includes the back-voice track at index 5.
	 */
	public boolean isPlayingSE() {
		for (int i = TrackSE0; i <= TrackSE5; i++) {
			if (isPlaying(i)) {
				return true;
			}
		}
		return false;
	}

	public boolean isPlayingVoice() {
		return isPlaying(TrackVoice);
	}

	public boolean isPlaying(int track) {
		// Also false for a track that was never started, since its player is still null.
		if (mediaStatus[track].mediaPlayer != null) {
			return mediaStatus[track].mediaPlayer.isPlaying();
		}
		return false;
	}

}
