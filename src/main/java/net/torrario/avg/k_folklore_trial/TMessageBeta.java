/*
 * Keeps the current message text and records each shown text in TLog. It draws a translucent box
 * at the bottom of the canvas, with the text wrapped by its measured width. Nothing is drawn while
 * the text is null or Avg's message-off flag is set.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * メッセージウインドウ: スクリプトの文章をキャンバス下部に折り返して表示する
 */
class TMessageBeta {
	private static final int WindowX = 20;
	private static final int WindowY = 430;
	private static final int WindowW = 760;
	private static final int WindowH = 150;
	private static final int Margin = 16;
	private static final int FontSize = 24;
	private static final int LinePitch = 32;
	private static final int WindowColor = 0xC0000020;	// どのレイヤーの上でも読める半透明の濃紺
	private static final int FontColor = 0xFFFFFFFF;

	private Avg avg;
	private String text;

	TMessageBeta(Avg avg) {
		this.avg = avg;
	}

	void initialize() {
		text = null;
	}

	// 表示してログに残す
	void show(String text) {
		this.text = text;
		avg.tlog.add(text);
	}

	String getText() {
		return text;
	}

	// ウインドウ幅で折り返した行
	List<String> wrap(Paint paint) {
		List<String> lines = new ArrayList<>();
		int start = 0;
		for (int i = 1; i <= text.length(); i++) {
			// The limit is 760-32 = 728 units. The substring grows one character at a time, and
			// once it is too wide the line breaks before the last character added.
			if (paint.measureText(text, start, i) > WindowW - Margin * 2) {
				lines.add(text.substring(start, i - 1));
				start = i - 1;
			}
		}
		lines.add(text.substring(start));
		return lines;
	}

	void render(Canvas canvas) {
		if (text == null || avg.isMesOffFlag()) return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(WindowColor);
		canvas.drawRect(WindowX, WindowY, WindowX + WindowW, WindowY + WindowH, paint);
		paint.setColor(FontColor);
		paint.setTextSize(FontSize);
		paint.setTypeface(avg.typeface);
		// The font's top value is negative, so subtracting it puts the tallest glyph of the first
		// line at the inner margin.
		int y = WindowY + Margin - (int)paint.getFontMetrics().top;
		for (String line : wrap(paint)) {
			canvas.drawText(line, WindowX + Margin, y, paint);
			y += LinePitch;
		}
	}
}
