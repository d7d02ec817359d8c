/*
 * Covers the title screen: the help on first launch, button focus from touches, disabled buttons,
 * moving between pages and leaving, the trial's purchase dialog and trial check, reading from pack
 * files, the order of the pack list and global data kept across starts. Blue, Orange and Grey are
 * a button's normal, pressed and disabled frames, and TitleBg appears where no button is drawn.
 */
package net.torrario.avg.k_folklore_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class TitleTest extends AvgTestBase {
	static final int Blue = 0xFF3050A0, Orange = 0xFFE0A020, Grey = 0xFF606060, TitleBg = 0xFF203060;

	void restart() throws Exception {
		// The current activity goes through pause, stop and destroy before startAvg builds a new
		// one.
		AvgHost.controller.pause().stop().destroy();
		startAvg();
	}

	@Test
	public void launchShowsHelpOnceThenTitleWithSeAndLoopingBgm() throws Exception {
		assertEquals(TStatus.PTitleTick, avg.getPhase());
		assertTrue(avg.tmediaplayer.isPlayingSE());
		// While the help shows, the SE plays and the BGM has not started.
		assertFalse(avg.tmediaplayer.isPlayingBGM());
		// help covers the buttons
		assertEquals(0xFF205020, pixel(310, 175));
		passHelp();
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		// The title BGM loops, and its play count stays 0.
		assertEquals(0, avg.tmediaplayer.getCountPlayingBGM());
		assertEquals(Blue, pixel(310, 175));
		restart();
		// no help the second time: the BGM starts at once
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		// The help shows only on the first launch.
		assertEquals(Blue, pixel(310, 175));
	}

	@Test
	public void pressFocusesDragOffUnfocusesReleaseSelects() {
		passHelp();
		touch(MotionEvent.ACTION_DOWN, 310, 175);
		run(50);
		assertEquals(Orange, pixel(310, 175));
		touch(MotionEvent.ACTION_MOVE, 310, 400);
		run(50);
		assertEquals(Blue, pixel(310, 175));
		// Releasing away from the button selects nothing, so the phase stays PTitleTick.
		touch(MotionEvent.ACTION_UP, 310, 400);
		run(50);
		assertEquals(TStatus.PTitleTick, avg.getPhase());
		tap(310, 175);
		assertEquals("Morning. The village at the foot of the mountain is quiet.", avg.tMessageBeta.getText());
	}

	@Test
	public void disabledButtonShowsThirdFrameAndDoesNothingUntilItsFlag() {
		passHelp();
		tap(310, 295);	// Extra
		assertEquals(Grey, pixel(430, 175));
		tap(430, 175);
		assertEquals(TStatus.PTitleTick, avg.getPhase());
		avg.globaldata.flags.setGlobalFlag("$title_enabled_substart3", "1");
		// Setting PTitleStart builds the title again so that it reads the new flag; the Extra page
		// must then be opened again.
		avg.setPhase(TStatus.PTitleStart);
		run(800);
		tap(310, 295);
		assertEquals(Blue, pixel(430, 175));
		tap(430, 175);
		assertEquals("Chapter 3 begins.", avg.tMessageBeta.getText());
	}

	@Test
	public void pagesAndLeaving() {
		passHelp();
		tap(310, 295);	// Extra: page 1, Site is gone
		assertEquals(TitleBg, pixel(310, 415));
		tap(430, 295);	// Gallery: page 2, CG at Start's place
		assertEquals(Blue, pixel(310, 175));
		assertEquals(TitleBg, pixel(190, 175));
		tap(310, 475);	// Return1: page 1
		assertEquals(Blue, pixel(190, 175));
		tap(310, 475);	// Return: page 0
		assertEquals(Blue, pixel(310, 415));
		tap(310, 295);
		key(KeyEvent.KEYCODE_BACK);	// page 1 to page 0
		assertEquals(Blue, pixel(310, 415));
		assertFalse(avg.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		// BACK on page 0 finishes the activity.
		assertTrue(avg.isFinishing());
	}

	@Test
	public void endFinishes() {
		passHelp();
		// End is at the bottom of page 0.
		tap(310, 475);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void sitePurchaseDialogStoreAndBuyButtons() {
		passHelp();
		tap(310, 415);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("製品版のご案内", shadowOf(dialog).getTitle().toString());
		// The positive button opens the store URL through ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(50);
		Intent intent = shadowOf(avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(avg.getStoreURL(), intent.getDataString());

		tap(310, 415);
		// With activity checks on, Robolectric throws when no activity handles the intent, so the
		// neutral button runs into the error dialog.
		shadowOf(avg.getApplication()).checkActivities(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run(50);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(avg.getString(R.string.store_execute_error_dialog_message), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(50);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// Closing the error opens the purchase dialog again as a new, showing dialog.
		assertTrue(again != error && again.isShowing());
		assertEquals("製品版のご案内", shadowOf(again).getTitle().toString());
	}

	@Test
	public void trialCheckStaysInForce() {
		assertFalse(avg.settings.trialDisabled);
		avg.settings.trialDisabled = true;
		// With trialDisabled set, a rebuilt title shows the purchase-check message, and its OK
		// button finishes the activity.
		avg.setPhase(TStatus.PTitleStart);
		run(200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("購入認証が行われておりません。", shadowOf(dialog).getMessage().toString());
		// no taps reach the title behind it
		assertFalse(avg.tmediaplayer.isPlayingBGM());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(100);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void storageReadsPacksThroughCandidatesAndMissingGivesNull() {
		assertEquals(200, avg.tStorageBeta.loadImage("btn_start").getWidth());
		assertEquals("; title screen of the sample game", avg.tStorageBeta.loadText("listtitle").get(0));
		assertEquals("Chapter 1 begins.", avg.tStorageBeta.loadText("sub1").get(1));
		// A name missing from every pack gives null for images and texts alike.
		assertNull(avg.tStorageBeta.loadImage("nothing"));
		assertNull(avg.tStorageBeta.loadText("nothing"));
		// The sound is copied out to a file ending in .ogg; a missing one gives null.
		assertTrue(avg.tStorageBeta.copySound("se/click").endsWith("click.ogg"));
		assertNull(avg.tStorageBeta.copySound("se/nothing"));
		avg.tmediaplayer.play(1, "se/nothing", false, 1);
		// Playing a missing sound shows a toast and does not throw.
		assertEquals("file not found: se/nothing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void packListKeepsPackFilesInNumberOrder() {
		TDownloadFilesBeta list = new TDownloadFilesBeta();
		// Only .pak names are kept, grouped by prefix and sorted by their number: img_2 comes
		// before img_10, unlike in string order.
		assertEquals(Arrays.asList("img_2.pak", "img_10.pak"),
				list.makePackList(Arrays.asList("img_10.pak", "title.snd", "img_2.pak", "op.dat", "se_0.pak")).get("img"));
		// The groups img and se make two entries.
		assertEquals(2, list.getPackList().size());
	}

	@Test
	public void globalDataIsReadBackAtTheNextStart() throws Exception {
		passHelp();
		avg.tmediaplayer.setVolumeBGM(40, true);
		avg.globaldata.flags.setGlobalFlag("$forest_open", "1");
		avg.tStorageBeta.saveGlobalData();
		restart();
		assertEquals(40, avg.globaldata.environment.getBGMVolume());
		assertEquals(1, avg.globaldata.flags.getGlobalFlagInt("$forest_open"));
		// The next start also sets the Start menu flag and title BGM name.
		assertTrue(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuStart));
		assertEquals("title", avg.globaldata.flags.getGlobalFlag("$title_bgm"));
	}
}
