package net.torrario.avg.k_folklore_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends AvgTestBase {
	@Test
	public void launchShowsHelpThenTitleWithButtonsAndBgm() {
		assertEquals(TStatus.PTitleTick, avg.getPhase());
		assertTrue(avg.tmediaplayer.isPlayingSE());
		assertFalse(avg.tmediaplayer.isPlayingBGM());
		passHelp();
		assertTrue(avg.tmediaplayer.isPlayingBGM());
		assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
		// Start's normal frame at (300,170)
		assertEquals(0xFF3050A0, pixel(310, 175));
	}
}
