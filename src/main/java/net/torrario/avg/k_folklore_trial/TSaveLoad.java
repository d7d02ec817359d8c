/*
 * Shows a six-slot save or load screen over the game, reading each slot's Properties text and PNG
 * thumbnail from the app files directory every time it opens. Opening records the caller's phase
 * and switches Avg to PSaveLoadTick. tick handles taps and BACK, and close restores the recorded
 * phase. Saving writes the script position, local flags, layers, BGM and movie state. Loading
 * tears down the current game, rebuilds that state and sets PScriptLoadStart, so Avg's next tick
 * restores the script. showSave captures the thumbnail and caption before this screen is drawn
 * over them.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

/**
 * セーブ・ロード画面: 6 スロット (2 列 x 3 行)。スロットは filesDir の saveN.txt (Properties) と
 * saveN.png (サムネイル)
 */
class TSaveLoad {
	private static final int SlotMax = 6;
	private static final int SlotX = 15;
	private static final int SlotY = 80;
	private static final int SlotW = 380;
	private static final int SlotH = 160;
	private static final int PitchX = 390;
	private static final int PitchY = 170;
	private static final int ThumbW = 160;
	private static final int ThumbH = 120;
	private static final int TextW = 190;
	private static final int BackColor = 0xFF101828;
	private static final int FontColor = 0xFFFFFFFF;

	private Avg avg;
	private boolean visible;
	private boolean saveMode;
	/**
	 * The phase that was running when the screen opened; close goes back to it, and save uses it
	 * to adjust the line.
	 */
	private int returnPhase;
	private Bitmap thumbnail;	// 開いた時の画面 (セーブ用)
	private String text;		// 開いた時の文章か選択肢
	private final Properties[] data = new Properties[SlotMax];
	private final Bitmap[] images = new Bitmap[SlotMax];

	TSaveLoad(Avg avg) {
		this.avg = avg;
	}

	boolean getVisible() {
		return visible;
	}

	void showLoad(int phase) {
		show(phase, false);
	}

	void showSave(int phase) {
		// Stops a second menu press from capturing the save screen itself as the thumbnail.
		if (visible) return;
		// 選択肢ビューも重ねた今の画面
		Bitmap b = avg.tCanvasDelta.compose().copy(Bitmap.Config.ARGB_8888, true);
		avg.tSelect.renderSelectView(new Canvas(b));
		Bitmap m = avg.tMovie2.getThumbnail();
		// The second movie's thumbnail is used when there is one.
		thumbnail = Bitmap.createScaledBitmap((m != null) ? m : b, ThumbW, ThumbH, true);
		// A visible choice list wins over the message text as the slot caption.
		text = avg.tSelect.getVisible() ? avg.tSelect.getCaptions() : avg.tMessageBeta.getText();
		show(phase, true);
	}

	private void show(int phase, boolean save) {
		if (visible) return;
		returnPhase = phase;
		saveMode = save;
		for (int i = 0; i < SlotMax; i++) {
			// Both entries are reset first, so a slot whose file has gone shows as empty.
			data[i] = null;
			images[i] = null;
			File f = getFile(i, ".txt");
			if (!f.isFile()) continue;
			data[i] = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				data[i].load(r);
			} catch (IOException e) {
				LogUtil.log("load slot: " + e);
			}
			// A missing PNG decodes to null, and render then skips the thumbnail.
			images[i] = BitmapFactory.decodeFile(getFile(i, ".png").getPath());
		}
		avg.tSelect.setVisibility(View.INVISIBLE);	// 選択肢ビューで画面を隠さない
		visible = true;
		// The phase changes last, after the slots are read.
		avg.setPhase(TStatus.PSaveLoadTick);
	}

	// 閉じて元のフェーズへ
	private void close() {
		visible = false;
		// The choice view is shown again only if a choice was on screen.
		if (avg.tSelect.getVisible()) avg.tSelect.setVisibility(View.VISIBLE);
		avg.setPhase(returnPhase);
	}

	private File getFile(int slot, String ext) {
		return new File(avg.getFilesDir(), "save" + slot + ext);
	}

	private Rect getRect(int slot) {
		// Example: slot 3 is column 1 and row 1, so the box runs from (405,250) to (785,410).
		int x = SlotX + (slot % 2) * PitchX;
		int y = SlotY + (slot / 2) * PitchY;
		return new Rect(x, y, x + SlotW, y + SlotH);
	}

	void tick(TKey key) {
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.clearKeyCode();
			close();
			return;
		}
		if (!key.isReleased()) return;
		TPoint p = key.getDownPoint();
		key.clear();
		for (int i = 0; i < SlotMax; i++) {
			// Taps outside every slot are ignored.
			if (!getRect(i).contains(p.x, p.y)) continue;
			if (saveMode) {
				// Writing to a used slot replaces its contents.
				save(i);
				close();
			} else if (data[i] != null) {	// 空きスロットは選べない
				// close runs before load, so load's setPhase(PScriptLoadStart) overrides the phase
				// that close restores.
				close();
				load(data[i]);
			}
			return;
		}
	}

	private void save(int slot) {
		Properties p = new Properties();
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence +1; toStr0 pads to two digits, giving a form like
		// year/MM/dd HH:mm.
		p.setProperty("date", c.get(Calendar.YEAR) + "/" + TF.toStr0(c.get(Calendar.MONTH) + 1, 2) + "/"
				+ TF.toStr0(c.get(Calendar.DAY_OF_MONTH), 2) + " " + TF.toStr0(c.get(Calendar.HOUR_OF_DAY), 2) + ":"
				+ TF.toStr0(c.get(Calendar.MINUTE), 2));
		p.setProperty("text", (text != null) ? text : "");
		// 文章・選択肢などを待っている間は、行はもう次を指すので待っている行から
		int line = avg.localdata.script.line;
		// Example: while waiting on a message with line at 42, 41 is saved, so loading runs the
		// waiting line again.
		if (returnPhase != TStatus.PScriptStart && returnPhase != TStatus.PScriptTick) line--;
		p.setProperty("file", avg.localdata.script.file);
		p.setProperty("line", "" + line);
		for (Map.Entry<Integer, Integer> e : avg.localdata.flags.local.entrySet()) {
			p.setProperty("flag." + e.getKey(), "" + e.getValue());
		}
		int i = 0;
		for (TCanvasDelta.Layer l : avg.tCanvasDelta.getLayers()) {
			// Layers are numbered in draw order, so reloading them in index order rebuilds the
			// same stack.
			p.setProperty("layer." + i++, l.name + "," + l.image + "," + l.x + "," + l.y + "," + l.zoom + "," + l.alpha);
		}
		String bgm = avg.tmediaplayer.getFilenamePlayingBGM();
		if (bgm != null) {
			p.setProperty("bgm", bgm);
			p.setProperty("bgmcount", "" + avg.tmediaplayer.getCountPlayingBGM());
		}
		p.setProperty("movie", avg.tMovie2.getSaveString());
		// The text and the PNG are written in one block; a failure in either is only logged.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(getFile(slot, ".txt")), StandardCharsets.UTF_8);
				OutputStream o = new FileOutputStream(getFile(slot, ".png"))) {
			p.store(w, null);
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, o);
		} catch (IOException e) {
			LogUtil.log("save slot: " + e);
		}
	}

	// 今のゲームを片付けてからセーブの状態に戻し、スクリプトを読み直す
	private void load(Properties p) {
		// Loading from the title ends the title screen; loading during play clears the running
		// game and its message.
		if (returnPhase == TStatus.PTitleTick) {
			avg.tTitleMenu.endTitle();
		} else {
			avg.cleanScript();
			avg.tMessageBeta.initialize();
		}
		avg.localdata.script.file = p.getProperty("file");
		avg.localdata.script.line = TF.strToInt(p.getProperty("line"));
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("flag.")) {
				avg.localdata.flags.setLocalFlag(TF.strToInt(key.substring(5)), TF.strToInt(p.getProperty(key)));
			}
		}
		// Reads consecutive layer indices until the first one that is missing.
		for (int i = 0; p.getProperty("layer." + i) != null; i++) {
			String[] l = p.getProperty("layer." + i).split(",");
			avg.tCanvasDelta.setLayer(l[0], l[1], TF.strToInt(l[2]), TF.strToInt(l[3]), TF.strToFloat(l[4]), 0, TF.strToInt(l[5]), 0);
		}
		if (p.getProperty("bgm") != null) {
			// bgmcount is passed straight through as play's last argument; without a saved BGM,
			// the current BGM is stopped.
			avg.tmediaplayer.play(TMediaPlayer.TrackBGM, p.getProperty("bgm"), false, TF.strToInt(p.getProperty("bgmcount")));
		} else {
			avg.tmediaplayer.stopBGM(false);
		}
		avg.tMovie2.setSaveString(p.getProperty("movie"));
		avg.tMovie2.loadRestart();
		// Avg's next tick runs tScript.restore and then continues the script.
		avg.setPhase(TStatus.PScriptLoadStart);
	}

	void render(Canvas canvas) {
		if (!visible) return;
		canvas.drawColor(BackColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(FontColor);
		paint.setTypeface(avg.typeface);
		paint.setTextSize(36);
		canvas.drawText(saveMode ? "SAVE" : "LOAD", SlotX, 55, paint);
		paint.setTextSize(18);
		for (int i = 0; i < SlotMax; i++) {
			Rect r = getRect(i);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(r, paint);
			paint.setStyle(Paint.Style.FILL);
			// An empty slot gets only its outline.
			if (data[i] == null) continue;
			if (images[i] != null) {
				canvas.drawBitmap(images[i], null, new Rect(r.left + 10, r.top + 20, r.left + 10 + ThumbW, r.top + 20 + ThumbH), null);
			}
			canvas.drawText(data[i].getProperty("date", ""), r.left + 180, r.top + 30, paint);
			// 文章の初めの部分を幅で折り返す
			int y = r.top + 58;
			for (String s : data[i].getProperty("text", "").split("\n")) {
				while (!s.isEmpty() && y < r.bottom) {
					// breakText returns how many characters fit in 190 units; the loop stops once
					// y reaches the slot's bottom edge.
					int n = paint.breakText(s, true, TextW, null);
					canvas.drawText(s, 0, n, r.left + 180, y, paint);
					s = s.substring(n);
					y += 22;
				}
			}
		}
	}
}
