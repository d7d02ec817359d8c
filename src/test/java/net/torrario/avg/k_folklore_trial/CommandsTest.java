/*
 * Robolectric tests that open sample chapters from the Extra page through chapter() and then
 * advance by tapping the screen centre. They check layers and fade colours, quake and shake
 * offsets, sound tracks and waits, the general map, movies and the staff roll. State is read from
 * avg's components, from private fields by reflection and from screenshots. The texts, colours and
 * coordinates belong to the sample data.
 */
package net.torrario.avg.k_folklore_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class CommandsTest extends AvgTestBase {
	String text() {
		return avg.tMessageBeta.getText();
	}

	// Extra, then a chapter button on page 1; the screen is drawn before the next line
	void chapter(int y) {
		passHelp();
		tap(310, 295);
		tap(190, y);
		pixel(400, 300);
		tap(400, 300);
	}

	int volume(int track) throws Exception {
		// mediaStatus is private, so its per-track volume is read by reflection; 0 means the track
		// is muted.
		Field f = TMediaPlayer.class.getDeclaredField("mediaStatus");
		f.setAccessible(true);
		return ((TMediaPlayer.MediaStatus[])f.get(avg.tmediaplayer))[track].volume;
	}

	@Test
	public void layersAndFade() {
		chapter(235);
		assertEquals("A girl stands in the village square.", text());
		// Read during the wipe; after 600 ms the same point must differ, which shows the first
		// read was mid-fade.
		int fading = pixel(400, 300);
		run(600);
		assertEquals(0xFFF0A0C0, pixel(400, 300));	// the girl over the village
		assertNotEquals(fading, pixel(400, 300));
		assertEquals(0xFF5A7040, pixel(100, 300));
		tap(400, 300);
		tap(400, 300);
		assertEquals("She steps back.", text());
		// Index 0 is the background, so index 1 is the character drawn over it.
		TCanvasDelta.Layer chara = avg.tCanvasDelta.getLayers().get(1);
		assertEquals(128, chara.alpha);
		assertEquals(0.5f, chara.zoom, 0);
		// At zoom 0.5 the character's colour is no longer at this point.
		assertNotEquals(0xFFF0A0C0, pixel(360, 150));
	}

	@Test
	public void quakeAndShakeMoveThePictureForTheirTime() {
		chapter(235);
		tap(400, 300);
		assertEquals("The ground shakes!", text());
		run(100);
		TPoint q = avg.tCanvasDelta.getOffset();
		// During a quake either axis may be moved.
		assertTrue(q.x != 0 || q.y != 0);
		run(1000);
		// Once the quake's time has passed, the offset is back to 0.
		assertEquals(0, avg.tCanvasDelta.getOffset().x);
		tap(400, 300);
		TPoint s = avg.tCanvasDelta.getOffset();
		assertEquals(0, s.x);
		// This shake moves only vertically, by 8 either way.
		assertEquals(8, Math.abs(s.y));
		run(900);
		assertEquals(0, avg.tCanvasDelta.getOffset().y);
	}

	@Test
	public void soundPlaysMutesAndIsWaitedFor() throws Exception {
		chapter(235);
		assertEquals("village.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		avg.tmediaplayer.fadein(TMediaPlayer.TrackBGM, "bgm/village.snd", 0);
		run(200);
		avg.tmediaplayer.fadein(TMediaPlayer.TrackBGM, "bgm/village.snd", 0);	// the same path plays on
		// A nonzero volume right after the second call shows the track was not restarted from
		// silence.
		assertNotEquals(0, volume(0));
		tap(400, 300);
		tap(400, 300);
		tap(400, 300);	// SE on 2 and 5, voice, the voice wait
		assertEquals("\"Did you feel that?\"", text());
		assertTrue(avg.tmediaplayer.isPlaying(2) && avg.tmediaplayer.isPlaying(5) && avg.tmediaplayer.isPlayingVoice());
		run(300);
		assertEquals(0, volume(5));	// the back voice is muted under the voice
		tap(400, 300);
		assertEquals(TStatus.PVoiceWaitTick, avg.getPhase());
		// runUntil polls in 33 ms frames for at most five seconds.
		runUntil(() -> avg.getPhase() == TStatus.PBGMWaitTick);
		assertFalse(avg.tmediaplayer.isPlayingVoice() || avg.tmediaplayer.isPlayingSE());
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		Thread.sleep(1100);	// the timed fade-out counts wall-clock time
		run(100);
		assertFalse(avg.tmediaplayer.isPlayingBGM());
		assertEquals("She is gone.", text());
		// Only the background is left, so the character layer was removed.
		assertEquals(1, avg.tCanvasDelta.getLayers().size());
	}

	@Test
	public void voiceIsSilentWhileVoiceIsOff() {
		chapter(235);
		// Changed after the chapter starts: the voice command stays silent while the SE on track 5
		// still plays.
		avg.settings.voiceUse = false;
		tap(400, 300);
		tap(400, 300);
		tap(400, 300);
		assertFalse(avg.tmediaplayer.isPlayingVoice());
		assertTrue(avg.tmediaplayer.isPlaying(5));
	}

	@Test
	public void generalMapChoiceGoesToLocalFlagZero() {
		chapter(295);
		assertEquals(TStatus.PGeneralMapTick, avg.getPhase());
		tap(420, 200);	// the well is disabled
		tap(605, 155);	// a clear corner of the gate
		// The phase is unchanged, so neither tap chose anything.
		assertEquals(TStatus.PGeneralMapTick, avg.getPhase());
		touch(MotionEvent.ACTION_DOWN, 170, 200);
		run(50);
		// The finger is still down, so the item is focused but not chosen.
		assertEquals(0xFFF0C040, pixel(110, 160));	// focused frame
		android.graphics.Bitmap screen = AvgHost.screenshot(avg);
		int white = 0;	// its message at the map's window position
		for (int x = 40; x < 300; x++) white += (screen.getPixel(x, 412) == 0xFFFFFFFF) ? 1 : 0;
		assertTrue(white > 0);
		assertEquals(screen.getPixel(30, 300), screen.getPixel(30, 570));	// no message window over the map
		touch(MotionEvent.ACTION_UP, 170, 200);
		run(200);
		// The chosen item's index goes to local flag 0; the shrine is index 0.
		assertEquals(0, avg.localdata.flags.getLocalFlag(0));
		assertEquals("You pray at the shrine.", text());
		assertTrue(avg.tmediaplayer.isPlayingSE());
	}

	@Test
	public void generalMapChoiceAtTheBlackoutIndexBlacksOut() {
		chapter(295);
		tap(675, 200);
		// The gate is index 2, which is the map's blackout index.
		assertEquals(2, avg.localdata.flags.getLocalFlag(0));
		assertEquals("The gate is closed. Everything goes dark.", text());
		assertEquals("black", avg.tCanvasDelta.getLayers().get(0).image);
	}

	@Test
	public void movieBackgroundMovieAndStaffRoll() throws Exception {
		chapter(295);
		tap(170, 200);
		tap(400, 300);	// [movie file=op]
		assertEquals(TStatus.PMovieWait, avg.getPhase());
		// The movie view is looked up again each time, because it is removed when playback ends.
		FrameLayoutChild movie = new FrameLayoutChild();
		TMovie.TMovieView view = movie.find();
		// AvgHost.surfaceCreated simulates the surface callback that starts playback.
		AvgHost.surfaceCreated(view);
		run(100);
		assertEquals(TMovie.TMovieView.StatusPlayStart, view.getStatus());
		Field f = TMovie.TMovieView.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		MediaPlayer first = (MediaPlayer)f.get(view);
		AvgHost.surfaceCreated(view);	// the surface is made again, as after a return from the background
		run(100);
		// Making the surface again releases the old player (state END) and starts a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(TMovie.TMovieView.StatusPlayStart, view.getStatus());
		view.onCompletion(null);	// the movie ends
		run(100);
		assertNull(movie.find());
		assertEquals("Mist drifts across the shrine.", text());
		assertEquals(View.VISIBLE, avg.tMovie2.getVisibility());
		// videoReady marks the video prepared. Pausing and resuming the activity stops it, so it
		// must be made ready again.
		AvgHost.videoReady(avg.tMovie2);
		assertTrue(avg.tMovie2.isPlaying());
		AvgHost.controller.pause();
		assertFalse(avg.tMovie2.isPlaying());
		AvgHost.controller.resume();
		run(100);
		AvgHost.videoReady(avg.tMovie2);
		assertTrue(avg.tMovie2.isPlaying());
		tap(400, 300);	// [movie2wait]
		assertEquals(TStatus.PMovieWait, avg.getPhase());
		// The key ends the movie wait and hides the background movie; the script then reaches the
		// staff roll.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.INVISIBLE, avg.tMovie2.getVisibility());
		assertEquals(TStatus.PStaffRollTick, avg.getPhase());
		// After 3000 ms the credits have scrolled into the bottom quarter.
		run(3000);
		android.graphics.Bitmap roll = AvgHost.screenshot(avg);
		assertEquals(0xFF000000, roll.getPixel(30, 570));	// no message window over the roll
		int white = 0;	// a credit line in the bottom quarter
		for (int x = 0; x < 800; x++) white += (roll.getPixel(x, 535) == 0xFFFFFFFF) ? 1 : 0;
		assertTrue(white > 0);
		touch(MotionEvent.ACTION_DOWN, 400, 300);
		touch(MotionEvent.ACTION_POINTER_DOWN, 500, 300);	// two fingers end it
		run(200);
		assertEquals(TStatus.PTitleTick, avg.getPhase());
	}

	@Test
	public void missingMovieAndStaffRollLetTheScriptGoOn() {
		// Removing movie_0.pak leaves op missing: a toast is shown and the script continues.
		new java.io.File(avg.tStorageBeta.getDataPath(), "movie_0.pak").delete();
		chapter(295);
		tap(170, 200);
		tap(400, 300);	// [movie file=op]
		assertEquals("file not found: op", ShadowToast.getTextOfLatestToast());
		assertEquals("Mist drifts across the shrine.", text());
		// A missing staff file returns to the script at once.
		avg.tStaffRoll.start(-1, 0, 1000, "nothing");
		assertEquals(TStatus.PScriptStart, avg.getPhase());
		avg.tStaffRoll.start(-1, 0, 0, "staff");	// no time: the roll ends at once and waits
		run(100);
		assertEquals(TStatus.PStaffRollTick, avg.getPhase());
	}

	@Test
	public void unreadableMovieLetsTheScriptGoOn() throws Exception {
		chapter(295);
		tap(170, 200);
		// Registers an IOException for op.dat in the files directory, so preparing the movie
		// fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(new java.io.File(avg.getFilesDir(), "op.dat").getAbsolutePath()), new java.io.IOException("corrupt"));
		tap(400, 300);	// [movie file=op]
		AvgHost.surfaceCreated(new FrameLayoutChild().find());
		run(200);
		// The view is removed and the script continues with its next line.
		assertNull(new FrameLayoutChild().find());
		assertEquals("Mist drifts across the shrine.", text());
	}

	// TMovie's view in the activity's layout
	class FrameLayoutChild {
		/**
		 * Returns the first TMovieView among the children of the canvas's parent, or null.
		 */
		TMovie.TMovieView find() {
			android.view.ViewGroup layout = (android.view.ViewGroup)avg.tCanvasDelta.getParent();
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) instanceof TMovie.TMovieView) return (TMovie.TMovieView)layout.getChildAt(i);
			}
			return null;
		}
	}
}
