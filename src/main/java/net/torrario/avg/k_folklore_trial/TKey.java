/*
 * Turns MotionEvent actions into a small status machine of press, long press, drag and release,
 * and keeps the last back/center key code separately. Long press is found lazily: getStatus
 * promotes Down to Long once 500 ms have passed, so the status only advances when it is read.
 * Consumers poll isReleased, read getDownPoint, then call clear, so each tap is handled once.
 */
package net.torrario.avg.k_folklore_trial;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * タッチとキーの状態 (座標はキャンバス単位)
 */
class TKey {
	static final int StatusNone = 0;
	static final int StatusDown = 1;		// 押下中
	static final int StatusTwoFingers = 3;	// 2 本目の指が触れた
	static final int StatusUp = 4;			// 押して離した
	static final int StatusUpDrag = 5;		// ドラッグ後に離した
	static final int StatusUpLong = 6;		// 長押し後に離した
	static final int StatusLong = 7;		// 長押し中
	static final int StatusDrag = 8;		// ドラッグ中
	static final int StatusDragLong = 9;	// 長押し後のドラッグ中

	/**
	 * A movement of 16 canvas units on either axis counts as a drag.
	 */
	private static final int DragDistance = 16;
	private static final int LongTime = 500;

	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;
	private long downTime;
	private int keyCode = KeyEvent.KEYCODE_UNKNOWN;

	void onTouch(int action, int x, int y, long time) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downPoint = new TPoint(x, y);
			currentPoint = new TPoint(x, y);
			downTime = time;
			status = StatusDown;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downPoint == null) return;
			currentPoint = new TPoint(x, y);
			// Example: down at (100,100) and a move to (110,116) gives dy=16, so Down becomes
			// Drag.
			if (Math.abs(x - downPoint.x) >= DragDistance || Math.abs(y - downPoint.y) >= DragDistance) {
				int s = getStatus();
				if (s == StatusDown) status = StatusDrag;
				if (s == StatusLong) status = StatusDragLong;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downPoint == null) return;
			currentPoint = new TPoint(x, y);
			int s = getStatus();
			// Drag becomes UpDrag, Long or DragLong becomes UpLong, and anything else becomes Up.
			status = (s == StatusDrag) ? StatusUpDrag : (s == StatusLong || s == StatusDragLong) ? StatusUpLong : StatusUp;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger replaces the status, and that status is not counted as a release.
			status = StatusTwoFingers;
			break;
		case MotionEvent.ACTION_CANCEL:
			clear();
			break;
		default:
			break;
		}
	}

	int getStatus() {
		if (status == StatusDown && SystemClock.uptimeMillis() - downTime >= LongTime) {
			status = StatusLong;
		}
		return status;
	}

	boolean isReleased() {
		int s = getStatus();
		return s == StatusUp || s == StatusUpDrag || s == StatusUpLong;
	}

	TPoint getDownPoint() {
		return downPoint;
	}

	TPoint getCurrentPoint() {
		return currentPoint;
	}

	int getKeyCode() {
		return keyCode;
	}

	void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	/**
	 * The key code survives this; it has its own clearKeyCode.
	 */
	void clear() {
		status = StatusNone;
		downPoint = null;
		currentPoint = null;
	}

	void clearKeyCode() {
		keyCode = KeyEvent.KEYCODE_UNKNOWN;
	}
}
