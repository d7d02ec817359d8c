/*
 * Unlocked CG images are loaded when the screen opens and dropped when it closes. The images are
 * laid out as a four-column thumbnail grid over the base list background. A tapped image is shown
 * full screen until the next tap returns to the grid.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * CG モード: 一覧 listcg の行は "フラグ名: 画像"。開放済みの CG は縮小して 4 列に並べ、
 * 未開放は灰色の枠。タップで全画面に出し、もう一度タップで一覧に戻る。
 */
class TCGMode extends TExtraMode {
	private Bitmap[] images;	// 開放済みの CG (表示中だけ持つ)
	private Bitmap image;		// 全画面で見ている CG

	TCGMode(Avg avg) {
		super(avg, "listcg");
	}

	@Override
	void show() {
		// Reloaded on every show, so CGs unlocked since the last visit appear; locked entries stay
		// null.
		images = new Bitmap[flags.size()];
		for (int i = 0; i < images.length; i++) {
			if (isOpen(i)) images[i] = avg.tStorageBeta.loadImage(values.get(i)[0]);
		}
		super.show();
	}

	@Override
	void close() {
		super.close();
		images = null;
		image = null;
	}

	@Override
	Rect getRect(int i) {
		// Example: i=5 is column 1 and row 1, so x=225 and y=210, and the frame runs to 385x330.
		int x = 40 + (i % 4) * 185;
		int y = 60 + (i / 4) * 150;
		return new Rect(x, y, x + 160, y + 120);
	}

	@Override
	boolean select(int i) {
		image = images[i];
		return true;
	}

	@Override
	boolean tick(TKey key) {
		// The full-screen view takes the tap here, so the grid underneath never acts on it.
		if (image != null && key.isReleased()) {
			key.clear();
			image = null;
			return true;
		}
		return super.tick(key);
	}

	@Override
	void render(Canvas canvas) {
		if (!visible) return;
		if (image != null) {
			canvas.drawBitmap(image, null, new Rect(0, 0, Avg.CanvasWidth, Avg.CanvasHeight), null);
			return;
		}
		super.render(canvas);
		// Thumbnails are drawn over the coloured frames that super.render painted.
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) canvas.drawBitmap(images[i], null, getRect(i), null);
		}
	}
}
