/*
 * Drives the script engine through the title screen and checks new games and sub-starts, messages
 * and the log, flags, waits, branches, choices, jumps between script files and the ending's return
 * to the title. Each test first passes the help, directly or through startGame or toChoice, and
 * then plays like a player: it taps screen points and clicks options-menu items. The assertions
 * read the message text, the phase, the flags and pixels.
 */
package net.torrario.avg.k_folklore_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.List;

import org.junit.Test;

public class ScriptTest extends AvgTestBase {
	static final String First = "Morning. The village at the foot of the mountain is quiet.";
	static final String Question = "Where do you go?";

	/**
	 * Reads the message window's text, which is null once the script has ended.
	 */
	String text() {
		return avg.tMessageBeta.getText();
	}

	/**
	 * Passes the help, then taps Start on the title's first page.
	 */
	void startGame() {
		passHelp();
		tap(310, 175);
		run(100);
	}

	// from the first line to the choice
	void toChoice() {
		startGame();
		// The first two taps reach a [wait]. The run lets the wait finish and shows the question,
		// and the last tap passes it, which leaves the game in PSelectTick.
		tap(400, 300);
		tap(400, 300);
		run(600);
		tap(400, 300);
	}

	/**
	 * Clicks the item through the Robolectric shadow, then gives the game time to act on it.
	 */
	void menu(int id) {
		shadowOf(avg).clickMenuItem(id);
		run(100);
	}

	@Test
	public void newGameRunsTheStartupScriptFromItsFirstLine() {
		// A local flag set before the start shows that a new game clears local flags.
		avg.localdata.flags.setLocalFlag(5, 1);
		startGame();
		assertEquals(First, text());
		assertEquals("black", avg.tCanvasDelta.getLayers().get(0).image);
		assertEquals(0, avg.localdata.flags.getLocalFlag(5));
		// Back at the title, Extra and then Start1 run the same script without the black layer.
		menu(Avg.MenuTitle);
		run(600);
		tap(310, 295);	// Extra
		tap(190, 175);	// Start1: no black layer
		assertEquals(First, text());
		assertTrue(avg.tCanvasDelta.getLayers().isEmpty());
	}

	@Test
	public void subStartsRunTheirOwnScripts() {
		passHelp();
		tap(310, 295);
		tap(190, 235);	// SubStart1
		assertEquals("Chapter 1 begins.", text());
		// A sub-start leaves the title menu in Start1 mode.
		assertEquals(TTitleMenu.ModeStart1, avg.tTitleMenu.getMode());
		menu(Avg.MenuTitle);
		run(600);
		tap(310, 295);
		tap(190, 295);	// SubStart2
		assertEquals("Chapter 2 begins.", text());
	}

	@Test
	public void messagesWaitForATapAndGoToTheLog() {
		startGame();
		// the window shows over the black layer
		assertEquals(0xFF000018, pixel(25, 575));
		// Three seconds with no tap leave the first line in place.
		run(3000);
		assertEquals(First, text());
		tap(400, 300);
		assertEquals("The old shrine stands at the end of the road.", text());
		// The log holds both lines shown so far.
		assertEquals(2, avg.tlog.getLines().size());
		// a long line wraps to the window
		avg.tMessageBeta.show("The old shrine stands at the end of the road, beyond the fields and the river.");
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTextSize(24);
		// At text size 24 the long line splits into two lines, and the first is no wider than 728
		// px.
		List<String> lines = avg.tMessageBeta.wrap(paint);
		assertEquals(2, lines.size());
		assertTrue(paint.measureText(lines.get(0)) <= 728);
		menu(Avg.MenuTitle);
		run(100);
		// Going back to the title empties the log.
		assertTrue(avg.tlog.getLines().isEmpty());
	}

	@Test
	public void flagsBranchWaitAndTheEndReturnToTheTitle() {
		startGame();
		tap(400, 300);
		tap(400, 300);
		// The second tap stops at the [wait], and flag 0 is already set by then.
		assertEquals(TStatus.PWaitTick, avg.getPhase());
		assertEquals(1, avg.localdata.flags.getLocalFlag(0));
		run(600);
		assertEquals(Question, text());
		// The branch skipped this line, so it never reaches the log.
		assertFalse(avg.tlog.getLines().contains("This line is never shown."));
		tap(400, 300);
		tap(400, 380);	// Home
		assertEquals("You stay at home. Someone mentions a path into the forest.", text());
		tap(400, 300);	// [set flag=$forest_open], [end]
		assertEquals(1, avg.globaldata.flags.getGlobalFlagInt("$forest_open"));
		run(100);
		// [end] returns to the title, and the message text is cleared.
		assertEquals(TStatus.PTitleTick, avg.getPhase());
		assertNull(text());
		// a command line that ends before its ']' keeps its last value and its bare flag
		assertEquals("500", TF.parseCommand("[wait time=500", 1).second.second.get("time"));
		assertTrue(TF.parseCommand("[bgm file=village fadein", 1).second.second.containsKey("fadein"));
	}

	@Test
	public void choicesGoOnAtTheChosenLabelAndIgnoreOtherTaps() {
		toChoice();
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		// The captions come back joined by newlines, in script order.
		assertEquals("To the shrine\nHome\nInto the forest", avg.tSelect.getCaptions());
		tap(400, 480);	// disabled: $forest_open is 0
		tap(400, 100);	// outside
		// Neither a disabled entry nor a tap outside the choices leaves the choice.
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		tap(400, 240);
		assertEquals("A cold wind blows through the shrine.", text());
		// The shrine branch plays a sound effect.
		assertTrue(avg.tmediaplayer.isPlayingSE());
		tap(400, 300);	// [jump file=chapter2 label=night]
		assertEquals("Night falls over the shrine.", text());
		// The jump switches the current script file as well as the label.
		assertEquals("chapter2", avg.localdata.script.file);
		tap(400, 300);	// the ending chooses the title's second menu set, moved by its offset
		run(600);
		// A button is drawn where the offset set puts it, and Start's usual point shows bare
		// background.
		assertEquals(TitleTest.Blue, pixel(530, 235));
		assertEquals(TitleTest.TitleBg, pixel(310, 175));
	}

	@Test
	public void controlHandedBackGoesOnAfterTheCommand() {
		startGame();
		tap(400, 300);
		tap(400, 300);
		// the [wait] gives control away; TMovie2.wait, with no movie, hands it back
		avg.setPhase(TStatus.PMovieWait);
		run(100);
		// After control comes back, the script goes on to the question.
		assertEquals(Question, text());
	}

	@Test
	public void gameMenuOnlyWhileTheScriptRuns() {
		passHelp();
		// On the title the options menu is not prepared and Skip has no effect; once the script
		// runs, the menu is prepared.
		assertFalse(avg.onPrepareOptionsMenu(null));
		menu(Avg.MenuSkip);
		assertFalse(avg.isSkip());
		tap(310, 175);
		assertTrue(avg.onPrepareOptionsMenu(null));
	}

	@Test
	public void skipRunsToTheChoiceAndAutoGoesOnByItself() {
		startGame();
		menu(Avg.MenuSkip);
		run(1000);
		// Skip passes messages but stops at the choice and turns itself off.
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		assertFalse(avg.isSkip());
		menu(Avg.MenuTitle);
		run(600);
		tap(310, 175);
		menu(Avg.MenuAuto);
		run(1000);
		assertEquals(First, text());
		// In auto mode the first line stays for at least 1000 ms and is replaced by 3100 ms.
		run(2100);
		assertEquals("The old shrine stands at the end of the road.", text());
	}

	@Test
	public void messageOffHidesWindowAndChoicesUntilATap() {
		toChoice();
		menu(Avg.MenuMesOff);
		assertEquals(0xFF000000, pixel(25, 575));
		// The choice view's visibility stays VISIBLE.
		assertEquals(View.VISIBLE, avg.tSelect.getVisibility());
		assertTrue(avg.isMesOffFlag());
		tap(400, 240);	// only brings them back
		assertFalse(avg.isMesOffFlag());
		// The tap did not pick a choice.
		assertEquals(TStatus.PSelectTick, avg.getPhase());
		assertNotEquals(0xFF000000, pixel(25, 575));
	}
}
