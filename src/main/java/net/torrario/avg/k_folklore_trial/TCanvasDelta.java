/*
 * Holds named image layers and composes them, along with every overlay screen, into an offscreen
 * bitmap at canvas size. That bitmap is then scaled onto the view at the letterbox offset plus the
 * quake and shake displacement. setLayer and clear change the layer set. setWipe snapshots the
 * last composed frame, and compose fades it out over the new one. onDraw calls compose on every
 * redraw, and Avg triggers a redraw each frame.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ゲームの描画ビュー: キャンバス座標で合成して、画面の表示領域へ拡大する
 */
class TCanvasDelta extends View {
	private Avg avg;
	private Bitmap frame;		// 最後に合成した画面
	private Bitmap wipeFrom;	// フェード前の画面
	private long wipeStart;
	private int wipeTime;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Insertion order is draw order; updating an existing layer keeps its place in the stack.
	 */
	private final Map<String, Layer> layers = new LinkedHashMap<>();
	final TQuake tQuake = new TQuake();
	final TShake tShake = new TShake();

	class Layer {
		String name;
		String image;
		Bitmap bitmap;
		int x, y;
		float zoom;
		int alpha;
	}

	TCanvasDelta(Avg avg) {
		super(avg);
		this.avg = avg;
		// Allocated once and reused by every compose.
		frame = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * image が null か空ならそのレイヤーを消す。レイヤーは初めて置かれた順に重なる。
	 */
	void setLayer(String layer, String image, int x, int y, float zoom, int rotate, int alpha, int reverse) {
		if (image == null || image.isEmpty()) {
			layers.remove(layer);
			return;
		}
		Layer l = layers.get(layer);
		if (l == null) {
			l = new Layer();
			l.name = layer;
			layers.put(layer, l);
		}
		// The bitmap is reloaded only when the image name changes, so moving or fading a layer
		// costs no reload.
		if (!image.equals(l.image)) {
			l.bitmap = avg.tStorageBeta.loadImage(image);
			l.image = image;
		}
		l.x = x;
		l.y = y;
		l.zoom = zoom;
		l.alpha = alpha;
	}

	List<Layer> getLayers() {
		return new ArrayList<>(layers.values());
	}

	void clear() {
		layers.clear();
		tQuake.clear();
		tShake.clear();
	}

	/**
	 * "fade": 直前の画面から ms かけて切り替える。0 ならすぐに切り替える。
	 */
	void setWipe(String type, int ms) {
		if ("fade".equals(type) && ms > 0) {
			// Copied, because frame itself is overwritten by the next compose.
			wipeFrom = frame.copy(Bitmap.Config.ARGB_8888, false);
			wipeStart = SystemClock.uptimeMillis();
			wipeTime = ms;
		} else {
			wipeFrom = null;
		}
	}

	// キャンバス座標で 1 画面を合成する
	Bitmap compose() {
		Canvas c = new Canvas(frame);
		c.drawColor(Color.BLACK);
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (Layer l : layers.values()) {
			if (l.bitmap == null) continue;
			p.setAlpha(l.alpha);
			c.drawBitmap(l.bitmap, null, new RectF(l.x, l.y,
					l.x + l.bitmap.getWidth() * l.zoom, l.y + l.bitmap.getHeight() * l.zoom), p);
		}
		// Overlays are drawn after the layers, in this order; screens that fill the canvas with
		// their background hide everything drawn before them.
		avg.tTitleMenu.render(c);
		avg.tGeneralMap.render(c);
		avg.tStaffRoll.render(c);
		avg.tMessageBeta.render(c);
		avg.tSaveLoad.render(c);
		avg.tcgmode.render(c);
		avg.tbgmmode.render(c);
		avg.tmemorymode.render(c);
		avg.tmemorymode2.render(c);
		if (wipeFrom != null) {
			long t = SystemClock.uptimeMillis() - wipeStart;
			if (t < wipeTime) {
				// Example: with wipeTime 500 and t=125, 255*125/500 = 63 in integer maths, so the
				// old frame is drawn at alpha 192.
				p.setAlpha((int)(255 - 255 * t / wipeTime));
				c.drawBitmap(wipeFrom, 0, 0, p);
			} else {
				// Once the fade time has passed, the snapshot is freed and later frames skip the
				// fade.
				wipeFrom.recycle();
				wipeFrom = null;
			}
		}
		return frame;
	}

	// 揺れ (TQuake, TShake) の今のずれ
	TPoint getOffset() {
		long now = SystemClock.uptimeMillis();
		TPoint q = tQuake.get(now);
		TPoint s = tShake.get(now);
		// The shake offset is added only when it is present.
		return (s != null) ? new TPoint(q.x + s.x, q.y + s.y) : new TPoint(q.x, q.y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		compose();
		TScreenStatus ss = avg.tScreenStatus;
		TPoint o = getOffset();
		// The offset is in canvas units and is scaled like the image: 5 units at magnification 1.8
		// moves the frame 9 screen pixels.
		int dx = ss.left + (int)(o.x * ss.magnification);
		int dy = ss.top + (int)(o.y * ss.magnification);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(frame, null, new Rect(dx, dy, dx + ss.surfaceWidth, dy + ss.surfaceHeight), paint);
	}
}
