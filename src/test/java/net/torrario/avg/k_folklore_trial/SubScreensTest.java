/*
 * Exercises the screens reached through Extra and Gallery on the title: the CG viewer, the BGM
 * player, two memory-scene screens, locked entries and the config dialog. Global flags set through
 * unlock decide which entries can be chosen. Tests then tap cells and check pixels, the BGM
 * playing, each screen's visible field, the phase and memoryScriptFile.
 */
package net.torrario.avg.k_folklore_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SubScreensTest extends AvgTestBase {
	/**
	 * The first CG's colour, seen both in its thumbnail and in the whole view.
	 */
	static final int Cg01 = 0xFFC03030;

	// global flags as an earlier play would have left them
	void unlock(String... flags) {
		// Each flag is set to "1", the value that unlocks an entry.
		for (String f : flags) avg.globaldata.flags.setGlobalFlag(f, "1");
	}

	// title: Extra, Gallery, then the page-2 button at y
	void gallery(int y) {
		passHelp();
		tap(310, 300);
		tap(430, 300);
		// 170 opens CG, 230 opens BGM and 350 opens the second memory screen.
		tap(310, y + 10);
	}

	void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	@Test
	public void cgModeShowsUnlockedCgWholeAndBackKeepsTitleBgm() {
		unlock("$cg_1");
		gallery(170);
		assertEquals(Cg01, pixel(120, 120));				// thumbnail, cell 0
		assertEquals(TExtraMode.LockColor, pixel(305, 120));	// cell 1 locked
		tap(120, 120);
		// The whole CG covers the screen to its bottom-right corner.
		assertEquals(Cg01, pixel(790, 590));				// whole
		tap(400, 300);
		assertEquals(TExtraMode.BackColor, pixel(790, 590));	// a tap returns to the grid
		assertTrue(avg.tcgmode.visible);
		back();
		assertFalse(avg.tcgmode.visible);
		assertFalse(avg.isFinishing());		// BACK did not reach the title
		// The title's BGM keeps playing through the CG screen.
		assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		// BACK leaves the player on page 2, so the CG button is still there.
		tap(310, 180);						// still on page 2
		assertTrue(avg.tcgmode.visible);
	}

	@Test
	public void bgmModePlaysTrackAndBackRestartsTitleBgm() {
		unlock("$bgm_1");
		gallery(230);
		// The first row plays its own track in place of the title BGM.
		tap(400, 85);
		assertEquals("bgm01.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		back();
		assertFalse(avg.tbgmmode.visible);
		run(1000);
		// Within a second of BACK, the title BGM plays again.
		assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		avg.tmediaplayer.play(TMediaPlayer.TrackBGM, "bgm01.snd", true, 0);	// a switch with a fade,
		avg.tmediaplayer.stopBGM(false);	// stopped before it ends
		run(1000);
		// A fade stopped partway leaves nothing playing, and the title BGM does not come back.
		assertNull(avg.tmediaplayer.getFilenamePlayingBGM());
		assertFalse(avg.tmediaplayer.isPlayingBGM());
	}

	// a scene from the given screen plays and its end reopens that screen
	void playScene(TMemoryMode screen, String text) {
		tap(400, 85);
		assertFalse(screen.visible);
		run(1500);
		// The scene waits for a key on its first line.
		assertEquals(TStatus.PKeyWaitTick, avg.getPhase());
		assertEquals(text, avg.tMessageBeta.getText());
		tap(400, 300);
		run(1000);
		assertTrue(screen.visible);
		// When the scene ends, the memory script file is cleared.
		assertNull(avg.memoryScriptFile);
	}

	@Test
	public void memoryScenesPlayAndReturnToTheirOwnScreen() {
		unlock("$memory_1", "$memory2_1");
		gallery(350);
		playScene(avg.tmemorymode2, "Another side of the tale.");
		assertFalse(avg.tmemorymode.visible);
		assertEquals(1, avg.globaldata.flags.getGlobalFlagInt("$cg_3"));	// the scene unlocked its CG
		back();
		assertFalse(avg.tmemorymode2.visible);
		// The Memory button on page 2 opens the first memory screen.
		tap(310, 300);
		playScene(avg.tmemorymode, "The first meeting at the shrine.");
		assertFalse(avg.tmemorymode2.visible);
		back();
		// BACK from the memory screen leaves the title idle in PTitleTick.
		assertFalse(avg.tTitleMenu.isBusy());
		assertEquals(TStatus.PTitleTick, avg.getPhase());
	}

	@Test
	public void lockedEntriesCannotBeChosen() {
		// Nothing is unlocked here, so every entry is locked.
		gallery(170);
		tap(305, 120);		// cell 1, locked
		assertEquals(TExtraMode.BackColor, pixel(790, 590));	// no whole CG
		back();
		tap(310, 240);		// BGM
		tap(400, 85);
		// A locked track does not replace the title BGM.
		assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		back();
		tap(310, 300);		// Memory
		tap(400, 85);
		run(500);
		assertTrue(avg.tmemorymode.visible);
		assertNull(avg.memoryScriptFile);
		// A locked scene starts no script, and the screen stays open.
		assertEquals(TStatus.PTitleTick, avg.getPhase());
	}

	/**
	 * The dialog's children are read by index: 1 is the BGM volume, 5 the voice volume and 6 the
	 * voice-use box.
	 */
	LinearLayout configView() {
		return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void configAppliesAtOnceAndKeepsItAcrossStarts() throws Exception {
		passHelp();
		tap(310, 360);		// Config
		LinearLayout v = configView();
		((SeekBar) v.getChildAt(1)).setProgress(40);
		((SeekBar) v.getChildAt(5)).setProgress(70);
		((CheckBox) v.getChildAt(6)).performClick();
		// Changes apply at once, with no OK button pressed.
		assertEquals(40, avg.globaldata.environment.getBGMVolume());
		assertEquals(70, avg.globaldata.environment.getVoiceVolume());
		assertFalse(avg.settings.voiceUse);
		AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
		title.dismiss();
		// the game menu's Config, in a scene, shows the same values
		unlock("$memory_1");
		tap(310, 300);
		tap(430, 300);
		tap(310, 300);
		tap(400, 85);
		run(1500);
		assertTrue(shadowOf(avg).clickMenuItem(Avg.MenuConfig));
		// The game menu builds a new dialog that shows the same values.
		assertNotSame(title, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(40, ((SeekBar) configView().getChildAt(1)).getProgress());
		assertFalse(((CheckBox) configView().getChildAt(6)).isChecked());
		// a new start reads them back
		avg = AvgHost.start();
		assertFalse(avg.settings.voiceUse);
		assertEquals(40, avg.globaldata.environment.getBGMVolume());
		assertEquals(70, avg.globaldata.environment.getVoiceVolume());
	}
}
