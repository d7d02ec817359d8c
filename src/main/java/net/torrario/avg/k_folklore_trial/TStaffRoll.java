/*
 * Scrolling credits. start loads a text file, resets keys and switches the app to the staff-roll
 * phase. tick advances the scroll by elapsed time and handles exit, and render draws the lines in
 * view. mode goes from hide to tick while scrolling and to wait when time is up. It returns to
 * hide, with the phase set to PScriptStart, on an exit key or 15 seconds after the end. count is
 * the upward shift in canvas pixels shared by tick and render.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
    private Context context;
    
    private List<String> list;  // スタッフロールリスト
    private int pitch = 30;  // 行ピッチ
    private int fontPitch = 24;  // フォント縦半分サイズ
    private int fontColor = 0xFFFFFFFF;  // フォント色
    private int shadowColor = 0xFF000000;  // 縁色
    private int bgColor = 0xFF000000;  // 背景色
    private int fontSize = 20;  // フォントサイズ
    private int count;  // 上移動量カウント
    private int countMax;  // 上移動量カウント
    private long startTime;  // 開始時間
    private long endTime;  // 終了時間

    private final int modeHide = 0;
    private final int modeTick = 1;
    private final int modeWait = 2;
    private int mode;  // ハイド, 文字移動, 終了時待ち
    
    public TStaffRoll(Context context) {
        this.context = context;
        mode = modeHide;
    }
    
    // スタッフロール立ち上がり
    public void start(int fColor, int sColor, int time, String source) {
        // If the load fails the mode is left unchanged and the app falls back to its initial
        // script tick.
        if ((list = ((Avg)context).tStorageBeta.loadText(source)) == null) {  // ファイル読み出し失敗
            ((Avg)context).setInitScriptTick();
            return;
        }

        // 先頭にoption が入っていた場合は削除
        if (list.get(0).matches(";non encode.*")) list.remove(0);

        // key 関係の悪戯
        ((Avg)context).tKey.clear();
        ((Avg)context).tKey.clearKeyCode();

        count = 0;
        // e.g. 100 lines give 3000, which leaves the last line one pitch above the bottom edge
        // when the scroll completes.
        countMax = list.size() * pitch;
        mode = modeTick;
        // Same uptime clock as tick reads, so elapsed times compare directly.
        startTime = SystemClock.uptimeMillis();
        endTime = startTime + time;
        fontColor = fColor;
        shadowColor = sColor;
        ((Avg)context).setPhase(TStatus.PStaffRollTick);
    }
    
    // スクリプトの再生方向に重要な変数を操作
    public void tick(TKey tKey) {
        // StatusTwoFingers exits at any time. The centre key exits only in the wait phase, because
        // the scroll branch takes precedence while scrolling.
        if (mode != modeHide) {
            long nowTime = SystemClock.uptimeMillis();
            if ((mode == modeWait) &&
               (nowTime >= endTime + 15000)) {  // 一応 15 秒待機
                tKey.clear();
                tKey.clearKeyCode();
                mode = modeHide;
                ((Avg)context).setPhase(TStatus.PScriptStart);
            }
            if (tKey.getStatus() == TKey.StatusTwoFingers) {
                tKey.clear();  // クリア
                tKey.clearKeyCode();
                mode = modeHide;
                ((Avg)context).setPhase(TStatus.PScriptStart);
            } else if (mode == modeTick) {  // お約束の Tick 処理
                // Linear progress. For countMax 3000 and a 60000 ms duration, 30000 ms in gives
                // 1500. A duration of 0 goes straight to countMax.
                count = (endTime > startTime) ? Math.round(countMax * (nowTime - startTime) / (endTime - startTime)) : countMax;
                // In wait, count is no longer updated and keeps its last value, which is at least
                // countMax, so the roll stays on screen.
                if (nowTime >= endTime) {
                    mode = modeWait;
                }
                ((Avg)context).tCanvasDelta.invalidate();
            } else if (tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                tKey.clear();
                tKey.clearKeyCode();
                mode = modeHide;
                ((Avg)context).setPhase(TStatus.PScriptStart);
            }
        }
    }
    
    // スタッフロール描画
    public boolean render(Canvas canvas) {
        if ((mode == modeTick) || (mode == modeWait)) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(fontSize);
            textPaint.setColor(fontColor);
            textPaint.setTypeface(((Avg)context).typeface);
            textPaint.setAntiAlias(true);
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setTextSize(fontSize);
            shadowPaint.setColor(shadowColor);
            shadowPaint.setAntiAlias(true);
            shadowPaint.setStrokeWidth(3);
            shadowPaint.setAlpha(0xFF);
            shadowPaint.setTypeface(((Avg)context).typeface);
            shadowPaint.setStyle(Paint.Style.STROKE);
        
            for (int i = 0; i < list.size(); i++) {
                int y = ((Avg)context).tScreenStatus.canvasHeight - count + (pitch * i);
                
                // The fontPitch margin lets partly visible lines draw. Because y grows with i, the
                // first line past the bottom ends the loop.
                if ((y >= -fontPitch) && (y < ((Avg)context).tScreenStatus.canvasHeight + fontPitch)) {
                	final String str = list.get(i);
                    int x = (((Avg)context).tScreenStatus.canvasWidth - (int)textPaint.measureText(str)) / 2;
                    // A zero shadow colour skips the outline.
                    if (shadowColor != 0) {
                        canvas.drawText(str, 0, str.length(), x, y, shadowPaint);
                    }
                    canvas.drawText(str, 0, str.length(), x, y, textPaint);
                } else if (y >= ((Avg)context).tScreenStatus.canvasHeight + fontPitch) {  // 画面より下だったら残りは全部無視
                    break;
                }
            }
            return true;  // スタッフロール表示した
        } else {
            return false;  // スタッフロール表示していない
        }
    }
    
    public void hide() {
        mode = modeHide;
    }

    public void destroy() {}
}
