/*
 * Shows the full-screen help picture while global flag $title_help reads 0. createFrame adds the
 * view over the content and clears the keys, so the tap that led here does not close it. tick
 * keeps it open until a key release, then removes the view, sets the flag to 1 and saves global
 * data at once, so the help stays hidden after a restart.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 初回起動時だけタイトルの上に出すヘルプ画面 (画像 "help")。タップで閉じる。
 */
class TTitleHelp {
	private static final String Flag = "$title_help";
	private Avg avg;
	private ImageView frame;

	TTitleHelp(Avg avg) {
		this.avg = avg;
	}

	boolean checkAvailable() {
		return avg.globaldata.flags.getGlobalFlagInt(Flag) == 0;
	}

	void createFrame() {
		frame = new ImageView(avg);
		frame.setBackgroundColor(Color.BLACK);
		frame.setScaleType(ImageView.ScaleType.FIT_CENTER);
		frame.setImageBitmap(avg.tStorageBeta.loadImage("help"));
		avg.addContentView(frame, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		avg.tKey.clear();
	}

	// ヘルプが終わったら false
	boolean tick(TKey key) {
		if (!key.isReleased()) return true;
		key.clear();
		((ViewGroup)frame.getParent()).removeView(frame);
		frame = null;
		avg.globaldata.flags.setGlobalFlag(Flag, "1");
		avg.tStorageBeta.saveGlobalData();
		return false;
	}
}
