package net.torrario.avg.k_folklore_trial;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Avg with the sample data; the screen is 800x600, so screen and canvas units agree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-mdpi")
public abstract class AvgTestBase {
	Avg avg;

	@Before
	public void startAvg() throws Exception {
		avg = AvgHost.start();
		AvgHost.run(200);
	}

	void run(long ms) {
		AvgHost.run(ms);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		avg.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// press, release, and a few frames
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(50);
		touch(MotionEvent.ACTION_UP, x, y);
		run(200);
	}

	// runs the frame loop until done, five seconds at most
	void runUntil(BooleanSupplier done) {
		for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 33) run(33);
	}

	void key(int code) {
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		avg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(100);
	}

	// closes the first start's help and lets the title settle
	void passHelp() {
		tap(400, 300);
		run(200);
	}

	int pixel(int x, int y) {
		return AvgHost.screenshot(avg).getPixel(x, y);
	}
}
