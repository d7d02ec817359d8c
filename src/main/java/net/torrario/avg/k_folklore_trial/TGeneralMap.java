/*
 * Runs a tap-to-choose map screen in which up to 40 slots each hold an image, a position and an
 * optional message. Setup calls fill the slots; start stores the timings, sets the phase to
 * PGeneralMapTick and shows the map, and tick then feeds each touch state to keyAction until a
 * focused item is released. That index is kept in result, the map is hidden and cleared, and the
 * phase moves to PGeneralMapEnd; end writes result to local flag 0 and calls setInitScriptTick.
 * Each item image is three equal frames stacked vertically: normal, focused and disabled.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TGeneralMap 
{
	/**
	 * One selectable picture. Hit tests and drawing use a third of the image height as the frame
	 * size; when trans is 0 or more, a hit also needs a non-transparent pixel in frame trans,
	 * otherwise the whole frame rectangle counts.
	 */
	class Item 
	{
		private Bitmap	image;
		private int		x, y;
		private boolean	visible;
		private boolean	focus;
		private boolean	disabled;
		private int		trans;
		//-------------------------------------------------------------------------
		//
		// Item
		//
		Item(Bitmap img, int _x, int _y)
		{
			image = img;
			x = _x;
			y = _y;
			visible = true;
			focus = false;
			trans = -1;
		}
		//-------------------------------------------------------------------------
		//
		// render
		//
		private void render(Canvas c) 
		{
			if ((image != null) && visible) {
				int img_w = image.getWidth();
				// Frame rows are 0 normal, 1 focused and 2 disabled, with disabled winning over
				// focus. With a 100x300 image, a focused item draws source rows 100 to 200 at (x,
				// y).
				int img_h = image.getHeight() / 3;
				int start_y;
				int end_y;
				if (disabled) {
					start_y = img_h * 2;
					end_y = start_y + img_h;
				} else {
					if (focus) {
						start_y = img_h;
						end_y = start_y + img_h;
					} else {
						start_y = 0;
						end_y = img_h;
					}
				}
				Rect rect_s = new Rect(0, start_y, img_w, end_y);
				Rect rect_d = new Rect(x, y, x + img_w, y + img_h);
				c.drawBitmap(image, rect_s, rect_d, null);
			}
		}
		//-------------------------------------------------------------------------
		//
		// setPos
		//
		private void setPos(int _x, int _y) 
		{
			x = _x;
			y = _y;
		}
		//-------------------------------------------------------------------------
		//
		// getX
		//
		private int getX() 
		{
			return x;
		}
		//-------------------------------------------------------------------------
		//
		// getY
		//
		private int getY() 
		{
			return y;
		}
		//-------------------------------------------------------------------------
		//
		// checkPos
		//
		private boolean checkPos(int _x, int _y) 
		{
			if (getVisible()) {
				if ((x <= _x) && (_x < x + image.getWidth()) && (y <= _y) && (_y < y + image.getHeight() / 3)) {
					if (trans >= 0) {
						_x = _x - x;
						// Maps the point into frame trans of the strip: with 100-pixel frames and
						// trans 1, local row 5 reads image row 105, and any non-zero alpha counts
						// as a hit.
						_y = _y - y + (image.getHeight() / 3) * trans;
						if ((image.getPixel(_x, _y) & 0xff000000) != 0) {
							return true;
						}
					} else {
						return true;
					}
				}
			}
			return false;
		}
		//-------------------------------------------------------------------------
		//
		// setVisible
		//
		private void setVisible(boolean v) 
		{
			visible = v;
		}
		//-------------------------------------------------------------------------
		//
		// getVisible
		//
		private boolean getVisible() 
		{
			return visible && (image != null);
		}
		//-------------------------------------------------------------------------
		//
		// setFocused
		//
		private void setFocused(boolean f) 
		{
			// A fade wipe of focusTime starts only when focus actually changes; calls with the
			// current value start no wipe.
			if (focus != f) {
				((Avg)context).tCanvasDelta.setWipe("fade", focusTime);
			}
			focus = f;
		}
		//-------------------------------------------------------------------------
		//
		// getFocused
		//
		private boolean getFocused() 
		{
			return focus && (image != null);
		}
		//-------------------------------------------------------------------------
		//
		// setTransMode
		//
		private void setTransMode(int t) 
		{
			trans = t;
		}
	};
	private static final int ItemCount = 40;
	private static final int MessageSize = 24;
	private Context	context;
	private boolean	visible;
	private Item[]	items = new Item[ItemCount];	// *[40]
	private boolean[]	disabled = new boolean[ItemCount];	// [40]
	private String[]	message = new String[ItemCount];	// *[40]
	private String	bgname;
	private String	sename;
	/**
	 * wx and wy give the baseline position of a focused item's message; wc is its colour.
	 */
	private int		wx;
	private int		wy;
	private int		wc;
	private int		focusTime;
	private int		outTime;
	/**
	 * Chosen indices at or above this trigger the black-out fade in tick.
	 */
	private int		blackOutIndex;
	/**
	 * Last keyAction value: a slot index once a choice is made, -1 otherwise; end stores it.
	 */
	private int		result;
	//-------------------------------------------------------------------------
	//
	// TGeneralMap
	//
	public TGeneralMap(Context context)
	{
		this.context = context;
		visible = false;
	}
	//-------------------------------------------------------------------------
	//
	// initialize
	//
	public void initialize() 
	{
		for (int i = 0; i < ItemCount; i++) {
			items[i] = null;
			disabled[i] = false;
			message[i] = null;
		}
		bgname = null;
		sename = null;
	}
	//-------------------------------------------------------------------------
	//
	// show
	//
	public void show() 
	{
		visible = true;
	}
	//-------------------------------------------------------------------------
	//
	// hide
	//
	public void hide() 
	{
		visible = false;
		initialize();
	}
	//-------------------------------------------------------------------------
	//
	// start
	//
	public void start(int wipeTime, int _outTime, int _focusTime, int _blackOutIndex) 
	{
		// These timings must be set before tick runs, since tick and setFocused read outTime,
		// blackOutIndex and focusTime.
		outTime = _outTime;
		focusTime = _focusTime;
		blackOutIndex = _blackOutIndex;
		((Avg)context).setPhase(TStatus.PGeneralMapTick);
		((Avg)context).setSkipFlag(false);
		((Avg)context).setAutoFlag(false);
		if (bgname != null) {
			((Avg)context).tCanvasDelta.setLayer("bg", bgname, 0, 0, 1.0f, 0, 255, 0);
		}
		if (wipeTime > 0) {
			((Avg)context).tCanvasDelta.setWipe("fade", wipeTime);
		}
		show();
		((Avg)context).tCanvasDelta.invalidate();
	}
	//-------------------------------------------------------------------------
	//
	// end
	//
	public void end() 
	{
		((Avg)context).localdata.flags.setLocalFlag(0, result);
		((Avg)context).setInitScriptTick();
	}
	//-------------------------------------------------------------------------
	//
	// setBG
	//
	public void setBG(String str) 
	{
		bgname = str;
	}
	//-------------------------------------------------------------------------
	//
	// setItem
	//
	public void setItem(int index, String imgfile, int x, int y, String str) 
	{
		// index must be 0 to 39. The new Item's own disabled flag starts false whatever
		// disabled[index] holds; keyAction filters on the array while Item.render draws by the
		// Item flag, so calling setDisabled after setItem keeps both in step.
		if (items[index] != null) {
			items[index] = null;
		}
		items[index] = new Item(((Avg)context).tStorageBeta.loadImage(imgfile), x, y);
		message[index] = str;
	}
	//-------------------------------------------------------------------------
	//
	// setSe
	//
	public void setSe(String str) 
	{
		sename = str;
	}
	//-------------------------------------------------------------------------
	//
	// setDisabled
	//
	public void setDisabled(int index) 
	{
		disabled[index] = true;
		if (items[index] != null) {
			items[index].disabled = true;
		}
	}
	//-------------------------------------------------------------------------
	//
	// setEnabled
	//
	public void setEnabled(int index) 
	{
		disabled[index] = false;
		if (items[index] != null) {
			items[index].disabled = false;
		}
	}
	//-------------------------------------------------------------------------
	//
	// setWindow
	//
	public void setWindow(int _wx, int _wy, int _wc) 
	{
		wx = _wx;
		wy = _wy;
		wc = _wc;
	}
	//-------------------------------------------------------------------------
	//
	// setTrans
	//
	public void setTrans(int index, int t) 
	{
		if (items[index] != null) {
			items[index].setTransMode(t);
		}
	}
	//-------------------------------------------------------------------------
	//
	// tick
	//
	public void tick(TKey key) 
	{
		result = keyAction(key);
		if (result >= 0) {
			// hide clears bgname through initialize, so whether a background was shown must be
			// read first. With blackOutIndex 3, choosing slot 5 swaps the background to black and
			// fades over outTime; choosing slot 1 does not.
			boolean hasBg = bgname != null;
			hide();
			if (result >= blackOutIndex) {
				if (hasBg) {
					((Avg)context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				}
				if (outTime > 0) {
					((Avg)context).tCanvasDelta.setWipe("fade", outTime);
				}
			}
			((Avg)context).setPhase(TStatus.PGeneralMapEnd);
		}
	}
	//-------------------------------------------------------------------------
	//
	// keyAction
	//
	private int keyAction(TKey key) 
	{
		// A press focuses the lowest-index enabled item under the down point; a release returns
		// the focused item's index (the highest one if several are focused) and clears all focus;
		// a drag keeps focus only while both the down and current points lie on the same item; a
		// long press drops all focus.
		int			result;
		TPoint		down, cur;
		result = -1;
		if (key.getStatus() == TKey.StatusDown) {
			// 押下位置の項目をフォーカス
			down = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && (down != null) && (items[i] != null) && items[i].checkPos(down.x, down.y)) {
					items[i].setFocused(true);
					break;
				}
			}
		} else if ((key.getStatus() == TKey.StatusUp) || (key.getStatus() == TKey.StatusUpDrag) || (key.getStatus() == TKey.StatusUpLong)) {
			// フォーカス中の項目を選択結果とする
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && (items[i] != null)) {
					if (items[i].getFocused()) {
						if (sename != null) {
							((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + sename, false, 1);
						}
						result = i;
					}
					items[i].setFocused(false);
				}
			}
			key.clear();
			key.clearKeyCode();
		} else if ((key.getStatus() == TKey.StatusDrag) || (key.getStatus() == TKey.StatusDragLong)) {
			// 押下位置と現在位置が同じ項目上にある間だけフォーカス
			boolean first = true;
			down = key.getDownPoint();
			cur = key.getCurrentPoint();
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && (items[i] != null)) {
					if ((down != null) && (cur != null)) {
						// Only the first qualifying item is focused and every other enabled one is
						// unfocused, so sliding off an item cancels its selection before release.
						if (items[i].checkPos(down.x, down.y) && items[i].checkPos(cur.x, cur.y) && first) {
							items[i].setFocused(true);
							first = false;
						} else {
							items[i].setFocused(false);
						}
					} else {
						items[i].setFocused(false);
					}
				}
			}
		} else if (key.getStatus() == TKey.StatusLong) {
			down = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && (items[i] != null)) {
					if ((down != null) && items[i].checkPos(down.x, down.y)) {
						// Pressing long over an enabled item clears the key; focus is removed from
						// every enabled item either way, so a later release finds nothing to
						// choose unless a new press refocuses one.
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
		}
		return result;
	}
	//-------------------------------------------------------------------------
	//
	// render
	//
	public void render(Canvas c) 
	{
		int			i;
		if (visible) {
			// Draws from the highest index down so lower-index items end on top, matching
			// keyAction, which hits the lowest index first. Each message is drawn right after its
			// item, so items drawn later can cover it.
			for (i = items.length-1; i >= 0; i--) {
				if (items[i] != null) {
					items[i].render(c);
					// フォーカス中の項目のメッセージをウインドウ位置に出す
					if (items[i].getFocused() && message[i] != null) {
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setColor(wc);
						paint.setTextSize(MessageSize);
						paint.setTypeface(((Avg)context).typeface);
						c.drawText(message[i], wx, wy, paint);
					}
				}
			}
		}
	}
}
