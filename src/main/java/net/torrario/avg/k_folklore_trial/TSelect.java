/*
 * Full-screen touch menu for script choices. makeSelect builds one pre-rendered caption image per
 * choice and shows the view. tick passes each key state through keyAction, and a release on a
 * focused, enabled item hides and frees the menu, reports the index to the script and can play a
 * sound effect. Focus is kept per item and changes with press, drag, long press and release.
 * onDraw paints a background strip and the items scaled to the screen, while renderSelectView
 * copies the view's drawing cache onto another canvas.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View {
	/**
	 * One entry per caption. It is null until makeSelect and again after destroy, and onDraw and
	 * renderSelectView then draw nothing.
	 */
	private SelectCaptionImage[] items;
	/**
	 * Sound-effect name played under the se/ folder after a choice; null plays nothing.
	 */
	private String se = null;
	private Context context;
	private boolean visible;
	/**
	 * Background strip loaded for each menu and recycled before a reload and on destroy.
	 */
	private Bitmap selectBG;

	public TSelect(Context context) {
		super(context);
		
		// The view adds itself over the whole content area and stays invisible until a menu is
		// made, so the context must be an Avg.
		this.context = context;
		((Avg)this.context).addContentView(this, 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(INVISIBLE);
	}

	public void makeSelect(final TScript.Select[] captions) {
		makeSelect(captions, null);
	}
	
	public void makeSelect(final TScript.Select[] captions, String se) {
		items = new SelectCaptionImage[captions.length];
		this.se = se;
		
		int center = SelectCaptionImage.SelectCenter;  // デフォルト時の選択肢ブロックの中心
		int pitch;  // 選択肢間ピッチ
		// center is really the top of the first item, and pitch is the gap between tops. Two items
		// sit at 250 and 390, three at 200, 320 and 440, and any other count starts at
		// SelectCenter with 100 between, e.g. four at 180, 280, 380 and 480.
		if (items.length == 2) {  // 選択肢が 2 個の場合の設定
			pitch = 140;
			center = 250;
		} else if (items.length == 3) {  // 選択肢が 3 個の場合の設定
			pitch = 120;
			center = 200;
		} else {
			pitch = 100;
		}
		for (int i = 0; i < items.length; i++) {
			// Each captions entry must be non-null. The shift is 0 and the plain select image is
			// used.
			items[i] = new SelectCaptionImage(context, 0, center + pitch * i, captions[i].caption, captions[i].enabled, false);
		}
		// The menu is shown, then the shared key state is reset, so the first tick starts with no
		// pending touch.
		setVisible(true);
		
		// key 関係の悪戯
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		
		// Frees the pixels of an earlier background when makeSelect is called again without
		// destroy.
		if (selectBG != null) {
			selectBG.recycle();
			selectBG = null;
		}
		selectBG = ((Avg)context).tStorageBeta.loadImage("selectbase");
	}
	
	/**
	 * Joins captions with newlines and drops the last one, e.g. Yes and No give "Yes\nNo". With no
	 * menu or no items the result is empty.
	 */
	public String getCaptions() {
		String captions = "";
		if (items != null) {
			for (final SelectCaptionImage caption : items) {
				captions += (caption.caption + "\n");
			}
		}
		if (captions.isEmpty()) return captions;
		
		return captions.substring(0, captions.length() - 1);
	}
	
	/**
	 * Nulling items makes both draw paths return early, and keyAction must not run again before
	 * the next makeSelect.
	 */
	public void destroy() {
		items = null;
		setVisible(false);
		if (selectBG != null) {
			selectBG.recycle();
			selectBG = null;
		}		
	}
	
	public void setVisible(boolean flag) {
		visible = flag;
		
		setVisibility(flag ? VISIBLE : INVISIBLE);
		invalidate();
	}
	
	public boolean getVisible() {
		return visible;
	}
	
	public void tick(TKey key) {
		int pushSelect = keyAction(key);
		if (pushSelect != -1) {
			// The menu is torn down before the script gets the index, and the sound starts last.
			// se survives destroy because destroy does not reset it.
			destroy();
			((Avg)context).tScript.decidedSelectMenu(pushSelect);
			if (se != null) {
				((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + se, false, 1);
			}
		}
	}
	
	/**
	 * Returns the index of the focused item on release (StatusUp, StatusUpDrag or StatusUpLong),
	 * otherwise -1. If several items are focused, the highest index wins. items must be non-null
	 * here.
	 */
	private int keyAction(TKey key) {
		int decidedPush = -1;
		int status = key.getStatus();
		
		if (status == TKey.StatusDown) {  // ボタン押下中 (まだ確定していない)
			// On press, only the first enabled item under the down point gains focus, and the loop
			// stops there. Other items keep whatever focus they had.
			for (int i = 0; i < items.length; i++) {
				if ((items[i] != null)) {
					TPoint push = key.getDownPoint();
					if (push != null) {
						if (items[i].checkPos(push.x, push.y)) {  // 選択肢範囲
							items[i].setFocused(true);
							break;
						}
					}
				}
			}
			
		} else if ((status == TKey.StatusUp) || (status == TKey.StatusUpDrag) || (status == TKey.StatusUpLong)) {  // 確定: フォーカス中の項目を選択
			// Every item is unfocused and the last focused index is kept. A press that slid off
			// its item (drag cleared its focus) therefore selects nothing and returns -1.
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (items[i].getFocused()) {  // キーアップされた項目を調べる
						decidedPush = i;  // 決定キー
					}
					items[i].setFocused(false);
				}
			}
			// The key is cleared after any release, chosen or not.
			key.clear();  // クリア
			key.clearKeyCode();
			
		} else if ((status == TKey.StatusDrag) || (status == TKey.StatusDragLong)) {  // ドラッグ中でタッチ位置が指定位置にあるかどうか
			TPoint push = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			// An item stays focused only while both the down point and the current point lie
			// inside it. A missing point unfocuses every item.
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if ((push == null) || (current == null)) {
						items[i].setFocused(false);
					} else {
						if (items[i].checkPos(push.x, push.y)) {  // 選択肢範囲
							if (items[i].checkPos(current.x, current.y)) {  // 選択肢範囲
								items[i].setFocused(true);
							} else {
								items[i].setFocused(false);
							}
						} else {
							items[i].setFocused(false);
						}
					}
				}
			}

		} else if (status == TKey.StatusLong) {  // 選択肢上で押されていたらキー状態をクリアする
			TPoint push = key.getDownPoint();
			// A long press that began on an enabled item clears the key state, and every item
			// loses focus either way.
			for (int i = 0; i < items.length; i++) {
				if ((items[i] != null)) {
					if ((push != null)) {
						if (items[i].checkPos(push.x, push.y)) {  // 選択肢範囲
							key.clear();
							key.clearKeyCode();
						}
					}
					items[i].setFocused(false);
				}
			}			
		}
		return decidedPush;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn while hidden, with no menu, or while the context's message-off flag is
		// set.
		if ((visible == false) || (items == null) || (((Avg)context).isMesOffFlag())) return;
				
		if (selectBG != null) {
			Rect rfrom = new Rect(0, 0, selectBG.getWidth(), selectBG.getHeight());
			// The strip starts at the screen offset and spans the surface width. Its height is
			// scaled by magnification, e.g. a 200-pixel image at 1.5 covers 300 pixels.
			Rect rto = new Rect(((Avg)context).tScreenStatus.left, 
					((Avg)context).tScreenStatus.top,
					((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth, 
					((Avg)context).tScreenStatus.top + (int)(selectBG.getHeight() * ((Avg)context).tScreenStatus.magnification));

			canvas.drawBitmap(selectBG, rfrom, rto, null);			
		}
		
		// Items are drawn in index order, so a later item covers an earlier one where they
		// overlap.
		for (int i = 0; i < items.length; i++) {  // 各アイテム毎の処理
			if (items[i] != null) {
				items[i].render(context, canvas);
			}
		}
	}
	
	/**
	 * Pre-renders one caption in a normal and a focused state. Hit tests use canvas coordinates,
	 * while drawing scales to the surface.
	 */
	class SelectCaptionImage {
		private static final int FontShadowColor = 0xFF000000;  // 選択肢の縁取り色
		private static final int FontSize = 28;  // 選択肢のフォントサイズ
		private static final int BackGroundColor = 0x00000000;
		private static final int EnabledFrameColor = 0x00000000;
		private static final int FocusedFrameColor = 0x00000000;
		private static final int DisabledFrameColor = 0x00000000;
		private static final int EnabledFontColor = 0xFFFFFFFF;
		private static final int DisabledFontColor = 0xFF808080;
		private static final int SelectPitch = 40;
		/**
		 * Default top of the first item when the menu has neither two nor three choices.
		 */
		private static final int SelectCenter = 180;

		private Bitmap bitmapFocused;
		private Bitmap bitmapUnfocused;
		private Canvas canvasFocused;
		private Canvas canvasUnfocused;
		private Paint textPaint;
		private Paint shadowPaint;

		private String caption;
		/**
		 * Horizontal shift added unscaled in render.
		 */
		private int x;
		private int top;
		/**
		 * Left edge in canvas coordinates, with the image centred on canvasWidth plus the shift;
		 * only checkPos reads it.
		 */
		private int left;
		private boolean enabled;
		private boolean focused;
		private Context context;
		
		private SelectCaptionImage(Context context, int left, int top, String caption, boolean enabled, boolean seven) {
			
			this.context = context;		
			this.caption = caption;
			this.x = left;
			this.top = top;

			this.enabled = enabled;
			focused = false;

			Bitmap bitmapSrc;
			if (seven) {
				bitmapSrc = ((Avg) context).tStorageBeta.loadImage("select2");	
			} else {
				bitmapSrc = ((Avg) context).tStorageBeta.loadImage("select");	
			}

			int w = bitmapSrc.getWidth();
			// The source stacks three equal strips: enabled normal, enabled focused and disabled.
			// Integer division drops leftover rows, e.g. a 301-pixel source gives h = 100.
			int h = bitmapSrc.getHeight() / 3;
			
			bitmapUnfocused = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmapFocused = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			// bitmapSrc から bitmapUnfocused にコピー
			canvasUnfocused = new Canvas(bitmapUnfocused);
			canvasFocused = new Canvas(bitmapFocused);

			Rect rfrom, rto;
			// A disabled item takes strip 2 (2h to 3h) for both states, so it looks the same
			// focused or not.
			rfrom = new Rect(0, enabled ? 0 : 2 * h, w, enabled ? h : 3 * h);
			rto = new Rect(0, 0, w, h);
			canvasUnfocused.drawBitmap(bitmapSrc, rfrom, rto, null);

			// bitmapSrc からpressed用 bitmapにコピー
			rfrom = new Rect(0, enabled ? h : 2 * h, w, enabled ? 2 * h : 3 * h);
			rto = new Rect(0, 0, w, h);
			canvasFocused.drawBitmap(bitmapSrc, rfrom, rto, null);
			
			// Both states are copies, so the source can be recycled here.
			bitmapSrc.recycle();
			
			// e.g. canvasWidth 800 and a 600-wide image give left 100 for a zero shift.
			this.left = left + (((Avg)context).tScreenStatus.canvasWidth - bitmapUnfocused.getWidth()) / 2;
			
			// canvas のテキスト分
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(FontSize);
			textPaint.setTypeface(((Avg)context).typeface);
			shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadowPaint.setTextSize(FontSize);
			shadowPaint.setColor(FontShadowColor);
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStrokeWidth(4);
			shadowPaint.setAlpha(204);  // 80%
			shadowPaint.setTypeface(((Avg)context).typeface);
			// With the stroke style, the shadow paint draws a 4-pixel outline at 80% black.
			shadowPaint.setStyle(Paint.Style.STROKE);

			// With h = 100 and size 28, delta = 36 - 5 = 31. The baseline is the ascent (-top)
			// plus delta.
			int delta = ((h - FontSize) / 2) - 5;
			textPaint.setColor(this.enabled ? EnabledFontColor : DisabledFontColor);
			
			int length = (int)textPaint.measureText(caption);			
			// Outline first, then fill, on both bitmaps, centred across the width at (w - text
			// width) / 2.
			canvasUnfocused.drawText(caption, 0, caption.length(), (w - length) / 2, - textPaint.getFontMetrics().top + delta, shadowPaint);
			canvasUnfocused.drawText(caption, 0, caption.length(), (w - length) / 2, - textPaint.getFontMetrics().top + delta, textPaint);
			canvasFocused.drawText(caption, 0, caption.length(), (w - length) / 2, - textPaint.getFontMetrics().top + delta, shadowPaint);
			canvasFocused.drawText(caption, 0, caption.length(), (w - length) / 2, - textPaint.getFontMetrics().top + delta, textPaint);

		}
		
		/**
		 * Draws the bitmap for the current focus state, scaled by magnification and centred in the
		 * surface. A new BitmapDrawable is made on each call.
		 */
		private void render(Context context, Canvas canvas) {
			Bitmap b;
			if (focused) {
				b = bitmapFocused;
			} else {
				b = bitmapUnfocused;
			}
			BitmapDrawable bf = new BitmapDrawable(context.getResources(), b);
			bf.setAntiAlias(true);
			
			// 中央寄せ
			int canvasWidth = (int)(b.getWidth() * ((Avg)context).tScreenStatus.magnification);
			int canvasHeight = (int)(b.getHeight() * ((Avg)context).tScreenStatus.magnification);
			int canvasLeft = ((Avg)context).tScreenStatus.left + (((Avg)context).tScreenStatus.surfaceWidth - canvasWidth) / 2;
			// top is in canvas units and is scaled, e.g. top 200 at 1.5 with screen top 20 gives
			// 320.
			int canvasTop = ((Avg)context).tScreenStatus.top + (int)(top * ((Avg)context).tScreenStatus.magnification);

			// 指定分シフト
			canvasLeft += x;
			
			// The shift x was added unscaled after centring.
			bf.setBounds(canvasLeft, canvasTop, canvasLeft + canvasWidth, canvasTop + canvasHeight);
			bf.draw(canvas);			
		}
		
		/**
		 * Half-open box test in canvas units against left, top and the unscaled bitmap size.
		 * Disabled items never match.
		 */
		private boolean checkPos(int x, int y) {
			if (enabled) {  // enabled じゃないかったら選択できん
				if (( x >= left) && (x < left + canvasUnfocused.getWidth())) {
					if ((y >= top) && (y < top + canvasUnfocused.getHeight())) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		private void setEnabled(boolean value) { enabled = value; }
		private boolean getEnabled() { return enabled; }
		private void setFocused(boolean value) { focused = value; }
		private boolean getFocused() { return focused; }

	}
	
	/**
	 * Switching the drawing cache off and on makes the next getDrawingCache capture anew the view
	 * held as tSelect. The screen-area part of that capture is stretched over the whole target
	 * canvas, with the same early return as onDraw.
	 */
	public void renderSelectView(Canvas canvas) {
		if ((visible == false) || (items == null) || (((Avg)context).isMesOffFlag())) return;
		
		((Avg)context).tSelect.setDrawingCacheEnabled(false);
		((Avg)context).tSelect.setDrawingCacheEnabled(true);
		
		canvas.drawBitmap(((Avg)context).tSelect.getDrawingCache(), 
				new Rect(((Avg)context).tScreenStatus.left, ((Avg)context).tScreenStatus.top, 
						((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth, 
						((Avg)context).tScreenStatus.top + ((Avg)context).tScreenStatus.surfaceHeight),
				new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
	}
}
