/*
 * Tests save slots through the game menu. A save writes saveN.txt as properties and saveN.png as a
 * 160x120 thumbnail into the files directory. Loading, from the title's continue or from the game
 * menu, brings back the text, local flags, layers, BGM and background movie. Slots survive the
 * activity being recreated. startScript bypasses the title by ending it, loading savetest and
 * setting PScriptStart, with a title background and BGM that then appear in the saves.
 */
package net.torrario.avg.k_folklore_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.List;
import java.util.Properties;

public class SaveLoadTest extends AvgTestBase {
	// savetest.src: line 2 "First message.", 3 "Second message.", 4 the choice A/B
	void startScript() {
		// Closes the first-start help, which would otherwise take the first taps.
		passHelp();
		avg.tTitleMenu.endTitle();
		avg.tScript.loadScript("savetest");
		avg.setPhase(TStatus.PScriptStart);
		avg.tCanvasDelta.setLayer("bg", "title", 0, 0, 1.0f, 0, 255, 0);
		// Track 0 is the BGM track, saved under the key "bgm".
		avg.tmediaplayer.play(0, "title.snd", false, 0);
		run(200);
	}

	void menu(int id) {
		avg.onOptionsItemSelected(new RoboMenuItem(id));
		run(100);
	}

	// game menu's save into slot 0 (left column) or 1 (right column) of the first row
	void saveTo(int slot) {
		menu(Avg.MenuSave);
		// The x works out as 200 for slot 0 and 590 for slot 1; y 160 is the first row.
		tap(200 + 390 * slot, 160);
	}

	void tapContinue() {
		tap(400, 255);
		// The continue button on the title opens the save/load screen.
		assertEquals(TStatus.PSaveLoadTick, avg.getPhase());
	}

	Properties slot(int i) throws Exception {
		Properties p = new Properties();
		try (Reader r = new FileReader(new File(avg.getFilesDir(), "save" + i + ".txt"))) {
			p.load(r);
		}
		return p;
	}

	@Test
	public void saveKeepsScreenTextAndStateAndBackReturns() throws Exception {
		startScript();
		menu(Avg.MenuSave);
		assertEquals(TStatus.PSaveLoadTick, avg.getPhase());
		// Back closes the save screen without writing a slot and returns to the key wait.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(TStatus.PKeyWaitTick, avg.getPhase());
		assertFalse(new File(avg.getFilesDir(), "save0.txt").exists());

		// Two taps: the second message, then the choice.
		tap(400, 300);
		tap(400, 300);
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		menu(Avg.MenuSave);
		// the choices view does not cover the save screen (first choice at y 250-330)
		assertEquals(0xFF101828, pixel(200, 290));
		// This tap is slot 1; saving returns to the choice, which stays visible.
		tap(590, 160);
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		assertEquals(View.VISIBLE, avg.tSelect.getVisibility());

		Properties p = slot(1);
		assertTrue(p.getProperty("date").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		assertEquals("A\nB", p.getProperty("text"));
		assertEquals("savetest", p.getProperty("file"));
		assertEquals("4", p.getProperty("line"));
		assertEquals("7", p.getProperty("flag.1"));
		// The layer is stored as name,image,x,y,zoom,alpha.
		assertEquals("bg,title,0,0,1.0,255", p.getProperty("layer.0"));
		assertEquals("title.snd", p.getProperty("bgm"));
		// the thumbnail shows the choices drawn over the frame
		Bitmap b = BitmapFactory.decodeFile(new File(avg.getFilesDir(), "save1.png").getPath());
		assertEquals(160, b.getWidth());
		assertEquals(120, b.getHeight());
		// The thumbnail is 0.2 of the 800x600 screen, so (40,56) maps to screen (200,280), inside
		// the first choice.
		assertEquals(0xFF304080, b.getPixel(40, 56));
	}

	@Test
	public void continueSkipsEmptySlotsAndResumesSavedGame() throws Exception {
		startScript();
		avg.tCanvasDelta.setLayer("fg", "black", 100, 50, 0.5f, 0, 128, 0);
		avg.tMovie2.load("bgmov", true);
		AvgHost.videoReady(avg.tMovie2);
		tap(400, 300);
		saveTo(0);
		// a background movie gives the slot its thumbnail
		assertEquals(0xFF602080, BitmapFactory.decodeFile(new File(avg.getFilesDir(), "save0.png").getPath()).getPixel(80, 60));
		menu(Avg.MenuTitle);
		run(300);
		assertEquals(TStatus.PTitleTick, avg.getPhase());

		tapContinue();
		// Back from the continue screen returns to the title.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(TStatus.PTitleTick, avg.getPhase());
		tapContinue();
		// Slot 1 is empty, so tapping it leaves the screen open.
		tap(590, 160);
		assertEquals(TStatus.PSaveLoadTick, avg.getPhase());
		tap(200, 160);
		// Gives the load's transition time to finish.
		run(1000);

		assertEquals(TStatus.PKeyWaitTick, avg.getPhase());
		assertEquals("Second message.", avg.tMessageBeta.getText());
		assertEquals(7, avg.localdata.flags.getLocalFlag(1));
		List<TCanvasDelta.Layer> layers = avg.tCanvasDelta.getLayers();
		assertEquals(2, layers.size());
		TCanvasDelta.Layer fg = layers.get(1);
		assertEquals("fg black 100 50 0.5 128", fg.name + " " + fg.image + " " + fg.x + " " + fg.y + " " + fg.zoom + " " + fg.alpha);
		assertEquals("title", layers.get(0).image);
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		assertEquals(View.VISIBLE, avg.tMovie2.getVisibility());
		AvgHost.videoReady(avg.tMovie2);
		assertTrue(avg.tMovie2.isPlaying());
		tap(400, 300);
		assertEquals(TStatus.PSelectTick, avg.getPhase());
	}

	@Test
	public void loadFromGameMenuReplacesCurrentGame() throws Exception {
		startScript();
		saveTo(0);
		avg.tCanvasDelta.setLayer("fg", "black", 0, 0, 1.0f, 0, 255, 0);
		tap(400, 300);
		tap(400, 300);
		// Set after the save; after loading it reads 0, so local flags are replaced, not merged.
		avg.localdata.flags.setLocalFlag(2, 5);
		assertTrue(avg.tSelect.getVisible());

		menu(Avg.MenuLoad);
		tap(200, 160);
		run(200);
		assertEquals(TStatus.PKeyWaitTick, avg.getPhase());
		assertEquals("First message.", avg.tMessageBeta.getText());
		// The choice shown before the load is hidden.
		assertFalse(avg.tSelect.getVisible());
		assertEquals(1, avg.tCanvasDelta.getLayers().size());
		assertEquals(0, avg.localdata.flags.getLocalFlag(2));
		tap(400, 300);
		assertEquals("Second message.", avg.tMessageBeta.getText());
	}

	@Test
	public void savedSlotStaysAfterRestart() throws Exception {
		startScript();
		saveTo(0);
		// Destroys the activity; a new one is started, while the slot files stay on disk.
		AvgHost.controller.pause().stop().destroy();
		avg = AvgHost.start();
		run(300);

		tapContinue();
		tap(200, 160);
		run(200);
		assertEquals(TStatus.PKeyWaitTick, avg.getPhase());
		assertEquals("First message.", avg.tMessageBeta.getText());
	}
}
