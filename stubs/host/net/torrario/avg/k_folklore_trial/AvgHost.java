package net.torrario.avg.k_folklore_trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The host's part of a start under Robolectric: media info for MediaPlayer, the sample data in
 * the data folder (through the data server stand-in), the activity, the frame loop's time and a
 * picture of the screen.
 */
class AvgHost {
	static ActivityController<Avg> controller;

	static Avg start() throws IOException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		TSampleServer.publish(new File(System.getProperty("sample.data", "stubs/data")), new File(app.getFilesDir(), "data"));
		controller = Robolectric.buildActivity(Avg.class).setup();
		return controller.get();
	}

	// the frame loop runs for ms
	static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// the device's part of a movie: the surface is there
	static void surfaceCreated(SurfaceView view) {
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
		}
	}

	// the device's part of a movie: the player of owner (a TMovie2 or TMovieView) is prepared and
	// knows the video's size
	static void videoReady(Object owner) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		MediaPlayer mp = (MediaPlayer)f.get(owner);
		shadowOf(mp).invokePreparedListener();
		Field l = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
		l.setAccessible(true);
		((MediaPlayer.OnVideoSizeChangedListener)l.get(mp)).onVideoSizeChanged(mp, 64, 48);
	}

	static Bitmap screenshot(Avg avg) {
		View decor = avg.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}
}
