package net.torrario.avg.k_folklore_trial;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts Avg under Robolectric with the sample data, runs the frame loop for a few seconds,
 * prints the phase reached and writes the screen to target/avg-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-mdpi")
public class StartAvg {
	@Test
	public void start() throws Exception {
		Avg avg = AvgHost.start();
		AvgHost.run(Long.getLong("avg.ms", 3000));
		System.out.println("phase: " + avg.getPhase());
		try (FileOutputStream out = new FileOutputStream("target/avg-start.png")) {
			AvgHost.screenshot(avg).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
