/*
 * Parses a list file once, at construction, into parallel flags and values lists. It then draws a
 * full-canvas list while visible. tick handles BACK and finished taps, and a tap on an unlocked
 * item calls select. Subclasses override getRect, select, render and show to change the layout and
 * behaviour. Unlock state is read from the global flags on every tick and render, so it is never
 * cached.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * タイトルのおまけ画面 (CG・BGM・回想) の共通部分。一覧ファイルの行は "フラグ名: 値, 値, ..."、
 * 空行と ';' の行は飛ばす。グローバルフラグが 0 でない項目だけ選べる。既定の表示は縦に並ぶ行で、
 * 行の文字は最後の値。BACK で閉じる。
 */
abstract class TExtraMode {
	static final int BackColor = 0xFF101828;	// 背景 (タイトルを隠す)
	static final int OpenColor = 0xFF2080A0;	// 開放済みの行
	static final int LockColor = 0xFF505050;	// 未開放

	Avg avg;
	final List<String> flags = new ArrayList<>();
	final List<String[]> values = new ArrayList<>();
	boolean visible;

	/**
	 * A missing list leaves both lists empty, so the screen shows only its background.
	 */
	TExtraMode(Avg avg, String listName) {
		this.avg = avg;
		List<String> list = avg.tStorageBeta.loadText(listName);
		if (list == null) return;
		for (String line : list) {
			line = line.trim();
			int j = line.indexOf(':');
			// Lines without a colon, including blank ones, are skipped.
			if (line.startsWith(";") || j < 0) continue;
			flags.add(line.substring(0, j).trim());
			// Splits on commas with any surrounding spaces: "a: x , y" gives ["x", "y"].
			values.add(line.substring(j + 1).trim().split("\\s*,\\s*"));
		}
	}

	void show() {
		visible = true;
	}

	void close() {
		visible = false;
	}

	boolean isOpen(int i) {
		return avg.globaldata.flags.getGlobalFlagInt(flags.get(i)) != 0;
	}

	// 項目 i の枠 (キャンバス座標)
	Rect getRect(int i) {
		// Example: i=2 gives a box from (200,180) to (600,230).
		return new Rect(200, 60 + i * 60, 600, 110 + i * 60);
	}

	// 開放済みの項目 i が選ばれた。画面を閉じるなら false
	abstract boolean select(int i);

	// 閉じたら false
	boolean tick(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.clearKeyCode();
			close();
			return false;
		}
		// Only a finished press acts, and it uses the down point, so a drag that ends elsewhere
		// selects the item where it began.
		if (!key.isReleased()) return true;
		TPoint p = key.getDownPoint();
		key.clear();
		for (int i = 0; i < flags.size(); i++) {
			if (isOpen(i) && getRect(i).contains(p.x, p.y)) {
				if (select(i)) return true;
				close();
				return false;
			}
		}
		return true;
	}

	void render(Canvas canvas) {
		if (!visible) return;
		canvas.drawColor(BackColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(24);
		paint.setTypeface(avg.typeface);
		for (int i = 0; i < flags.size(); i++) {
			Rect r = getRect(i);
			paint.setColor(isOpen(i) ? OpenColor : LockColor);
			canvas.drawRect(r, paint);
			if (isOpen(i)) {
				String[] v = values.get(i);
				paint.setColor(0xFFFFFFFF);
				// The last value of the line is used as the label.
				canvas.drawText(v[v.length - 1], r.left + 16, r.bottom - 16, paint);
			}
		}
	}
}
