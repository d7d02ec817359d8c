/*
 * Builds every game component in onCreate and works out how the fixed 800x600 canvas is scaled and
 * letterboxed onto the real screen. It then runs a phase state machine: a main-thread Handler
 * calls tick about every 33 ms. Each tick advances media and the second movie, then dispatches on
 * the current phase. Interactive phases hand the TKey state to their component, script phases load
 * or restore a script and then tick it, and wait phases poll a timer, a key release or media
 * playback before going back to PScriptTick. Components such as TSaveLoad change the flow through
 * setPhase, startWait and setInitScriptTick, and the menu sets the skip, auto and message-off
 * flags that the wait phases read.
 */
package net.torrario.avg.k_folklore_trial;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * 起動アクティビティ: 各部品を作って結び付け、フェーズごとのフレームループを回す
 */
public class Avg extends Activity {
	/**
	 * All drawing happens in these logical units; onTouchEvent maps touches back into them by
	 * dividing by the magnification.
	 */
	static final int CanvasWidth = 800;
	static final int CanvasHeight = 600;
	/**
	 * Delay between frames; because it is posted after tick returns, the real period is this plus
	 * the time tick takes.
	 */
	static final int FrameTime = 33;		// 1 フレームの ms
	/**
	 * In auto mode, a key wait ends after this many ms even without a tap.
	 */
	static final int AutoWaitTime = 2000;	// オート時の待ち ms

	// ゲームメニュー
	static final int MenuSkip = 1;
	/**
	 * Item ids for the options menu; the order shown on screen comes from the add calls, not from
	 * these values.
	 */
	static final int MenuAuto = 2;
	static final int MenuMesOff = 3;
	static final int MenuConfig = 4;
	static final int MenuTitle = 5;
	static final int MenuSave = 6;
	static final int MenuLoad = 7;

	/**
	 * Created at field time so onCreate can fill it before any view or movie object reads it.
	 */
	TScreenStatus tScreenStatus = new TScreenStatus();
	TKey tKey;
	TCanvasDelta tCanvasDelta;
	TStorageBeta tStorageBeta;
	TDownloadFilesBeta tDownloadFilesBeta;
	TDebugConfig tDebugConfig;
	TPack tPack;
	TMediaPlayer tmediaplayer;
	TSelect tSelect;
	TScript tScript;
	TMessageBeta tMessageBeta;
	TSaveLoad tSaveLoad;
	TCGMode tcgmode;
	TBGMMode tbgmmode;
	TMemoryMode tmemorymode;
	/**
	 * A second recall screen that reads its own list file.
	 */
	TMemoryMode tmemorymode2;
	TConfig tconfig;
	TLog tlog;
	TBillingItem tBillingItem;
	TTitleMenu tTitleMenu;
	TGeneralMap tGeneralMap;
	TStaffRoll tStaffRoll;
	TMovie tMovie;
	TMovie2 tMovie2;
	TSettings settings;
	TGlobalData globaldata;
	TLocalData localdata;
	Typeface typeface;
	/**
	 * Set by TMemoryMode.select and used by the PScriptMemoryStart phase to load the file and jump
	 * to the label.
	 */
	String memoryScriptFile;
	String memoryLabelName;

	/**
	 * Current TStatus phase, dispatched on by tick and changed by other components through
	 * setPhase.
	 */
	private int phase;
	/**
	 * Phase to go back to when the message window is shown again.
	 */
	private int mesOffReturnPhase;
	/**
	 * Wait length from startWait; it only becomes a deadline when the PWaitStart phase runs.
	 */
	private int waitTime;
	/**
	 * Uptime deadline shared by PWaitTick and PKeyWaitTick.
	 */
	private long waitEndTime;
	private boolean skipFlag;
	private boolean autoFlag;
	private boolean mesOffFlag;
	private boolean memorymodeFlag;
	/**
	 * Turned on at PScriptStart; until then onPrepareOptionsMenu returns false, so the menu cannot
	 * open on the title screen.
	 */
	private boolean gameMenuEnabled;
	private Handler handler;
	/**
	 * Reposts itself after each tick, so the loop keeps running until onDestroy removes the
	 * callback.
	 */
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			tick();
			handler.postDelayed(this, FrameTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which is called later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		tScreenStatus.screenWidth = dm.widthPixels;
		tScreenStatus.screenHeight = dm.heightPixels;
		tScreenStatus.canvasWidth = CanvasWidth;
		tScreenStatus.canvasHeight = CanvasHeight;
		// The smaller ratio keeps the whole canvas visible. Example: on 1920x1080, 1920/800=2.4
		// and 1080/600=1.8, so the magnification is 1.8, the surface is 1440x1080, left is
		// (1920-1440)/2=240 and top is 0.
		tScreenStatus.magnification = Math.min(dm.widthPixels / (float)CanvasWidth, dm.heightPixels / (float)CanvasHeight);
		tScreenStatus.surfaceWidth = (int)(CanvasWidth * tScreenStatus.magnification);
		tScreenStatus.surfaceHeight = (int)(CanvasHeight * tScreenStatus.magnification);
		tScreenStatus.left = (dm.widthPixels - tScreenStatus.surfaceWidth) / 2;
		tScreenStatus.top = (dm.heightPixels - tScreenStatus.surfaceHeight) / 2;

		typeface = Typeface.DEFAULT;
		settings = new TSettings(this);
		tDebugConfig = new TDebugConfig();
		tDownloadFilesBeta = new TDownloadFilesBeta();
		tStorageBeta = new TStorageBeta(this);
		tPack = new TPack(this);
		tPack.initialize();
		globaldata = new TGlobalData();
		tStorageBeta.loadGlobalData();
		// Read only after the global data has loaded, so a voice-off choice saved through TConfig
		// takes effect at startup.
		if (globaldata.flags.getGlobalFlagInt(TConfig.VoiceOff) != 0) settings.voiceUse = false;	// 設定で切ったボイス
		localdata = new TLocalData();
		tBillingItem = new TBillingItem();
		tKey = new TKey();
		tlog = new TLog();
		tmediaplayer = new TMediaPlayer(this);

		// The canvas view is added first, so anything the movie objects add to the same layout
		// stacks above it.
		FrameLayout layout = new FrameLayout(this);
		tCanvasDelta = new TCanvasDelta(this);
		layout.addView(tCanvasDelta);
		tMovie = new TMovie(this, layout, tScreenStatus);
		tMovie2 = new TMovie2(this, layout);
		tMovie2.hide();
		setContentView(layout);
		tSelect = new TSelect(this);

		// These constructors come after tStorageBeta exists, because the TExtraMode subclasses
		// read their list files through it while they are being built.
		tMessageBeta = new TMessageBeta(this);
		tScript = new TScript(this);
		tGeneralMap = new TGeneralMap(this);
		tStaffRoll = new TStaffRoll(this);
		tSaveLoad = new TSaveLoad(this);
		tcgmode = new TCGMode(this);
		tbgmmode = new TBGMMode(this);
		tmemorymode = new TMemoryMode(this, "listmemory");
		tmemorymode2 = new TMemoryMode(this, "listmemory2");
		tconfig = new TConfig(this);
		tTitleMenu = new TTitleMenu(this);

		// The first frame runs PTitleStart, which builds the title screen.
		phase = TStatus.PTitleStart;
		handler = new Handler(Looper.getMainLooper());
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the second movie in step with the activity lifecycle.
		tMovie2.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tMovie2.restart();
	}

	@Override
	protected void onDestroy() {
		// Stopping the frame loop first means no tick runs against components that are being torn
		// down.
		handler.removeCallbacks(frame);
		tmediaplayer.stopall(false);
		tMovie.destroy();
		tMovie2.destroy();
		super.onDestroy();
	}

	// 1 フレーム分の処理
	void tick() {
		// Media and the second movie advance every frame, whatever the phase.
		tmediaplayer.tick();
		tMovie2.tick();
		switch (phase) {
		// One-shot setup: drop all layers, show the title background, start a 500 ms fade from the
		// previous frame, then hand input to the title menu.
		case TStatus.PTitleStart:
			tCanvasDelta.clear();
			tCanvasDelta.setLayer("bg", "title", 0, 0, 1.0f, 0, 255, 0);
			tCanvasDelta.setWipe("fade", 500);
			tTitleMenu.start(TTitleMenu.ModeNormal);
			phase = TStatus.PTitleTick;
			break;
		case TStatus.PTitleTick:
			tTitleMenu.tick(tKey);
			break;
		case TStatus.PSaveLoadTick:
			tSaveLoad.tick(tKey);
			break;
		case TStatus.PSelectTick:
			tSelect.tick(tKey);
			break;
		case TStatus.PGeneralMapTick:
			tGeneralMap.tick(tKey);
			break;
		case TStatus.PGeneralMapEnd:
			tGeneralMap.end();
			break;
		// Both initial phases start the configured startup script from its beginning.
		case TStatus.PScriptInitialStart:
		case TStatus.PScriptInitialStart1:
			tScript.loadScript(settings.startupScript);
			phase = TStatus.PScriptStart;
			break;
		case TStatus.PScriptLoadStart:
		case TStatus.PScriptLoad:
			// Rebuilds the script from localdata, which TSaveLoad.load has just filled.
			tScript.restore();
			phase = TStatus.PScriptStart;
			break;
		case TStatus.PScriptMemoryStart:
			tScript.loadScript(memoryScriptFile);
			tScript.jump(memoryLabelName);
			phase = TStatus.PScriptStart;
			break;
		// Falls through, so the script also gets its first tick in the frame where it starts.
		case TStatus.PScriptStart:
			setGameMenuEnabled(true);
			phase = TStatus.PScriptTick;
			// FALLTHROUGH
		case TStatus.PScriptTick:
			tScript.tick();
			break;
		case TStatus.PWaitStart:
			// The deadline is taken from the moment this phase runs, which can be up to one frame
			// after startWait; startWait(1000) followed by this tick at uptime 5000 waits until
			// 6000.
			waitEndTime = SystemClock.uptimeMillis() + waitTime;
			phase = TStatus.PWaitTick;
			break;
		case TStatus.PWaitTick:
			// Skip ends any timed wait at once.
			if (isSkip() || SystemClock.uptimeMillis() >= waitEndTime) phase = TStatus.PScriptTick;
			break;
		case TStatus.PKeyWaitStart:
			// Clearing first stops a tap made before the wait from ending it straight away.
			tKey.clear();
			waitEndTime = SystemClock.uptimeMillis() + AutoWaitTime;
			phase = TStatus.PKeyWaitTick;
			break;
		case TStatus.PKeyWaitTick:
			// The wait ends on skip, on the auto deadline if auto is on, or on a finished tap.
			if (isSkip() || (autoFlag && SystemClock.uptimeMillis() >= waitEndTime) || tKey.isReleased()) {
				tKey.clear();
				phase = TStatus.PScriptTick;
			}
			break;
		case TStatus.PSEWaitTick:
			if (!tmediaplayer.isPlayingSE()) phase = TStatus.PScriptTick;
			break;
		case TStatus.PVoiceWaitTick:
			if (!tmediaplayer.isPlayingVoice()) phase = TStatus.PScriptTick;
			break;
		case TStatus.PBGMWaitTick:
			if (!tmediaplayer.isPlayingBGM()) phase = TStatus.PScriptTick;
			break;
		case TStatus.PMessageWindowOffTick:
			// Any finished tap brings the message window back and returns to the phase that was
			// running when it was hidden.
			if (tKey.isReleased()) {
				tKey.clear();
				mesOffFlag = false;
				tSelect.invalidate();
				phase = mesOffReturnPhase;
			}
			break;
		case TStatus.PStaffRollTick:
			tStaffRoll.tick(tKey);
			break;
		case TStatus.PMovieWait:
			// TMovie2.wait is consulted only while TMovie.tick returns false.
			if (!tMovie.tick()) tMovie2.wait(tKey);
			break;
		default:
			break;
		}
		// Invalidating every frame makes onDraw recompose the canvas about 30 times a second.
		tCanvasDelta.invalidate();
	}

	// ms の時間待ち (PWaitStart) にする
	void startWait(int ms) {
		// Only records the length; the PWaitStart phase turns it into a deadline on the next tick.
		waitTime = ms;
		phase = TStatus.PWaitStart;
	}

	int getPhase() {
		return phase;
	}

	void setPhase(int phase) {
		this.phase = phase;
	}

	// スクリプトに制御を戻す
	void setInitScriptTick() {
		// Goes through PScriptStart rather than PScriptTick, so the game menu is enabled again.
		phase = TStatus.PScriptStart;
	}

	void setSkipFlag(boolean flag) {
		skipFlag = flag;
	}

	void setAutoFlag(boolean flag) {
		autoFlag = flag;
	}

	boolean isSkip() {
		return skipFlag;
	}

	boolean isMesOffFlag() {
		return mesOffFlag;
	}

	boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}

	void setMemorymodeFlag(boolean flag) {
		memorymodeFlag = flag;
	}

	void setGameMenuEnabled(boolean enabled) {
		gameMenuEnabled = enabled;
	}

	// 前のゲームが残したものを消す
	void cleanScript() {
		tScript.clear();
		tSelect.destroy();
		tGeneralMap.hide();
		tStaffRoll.hide();
		tMovie.stop();
		tMovie2.destroy();
		tmediaplayer.stopSE(false);
		tmediaplayer.stopVoice(false);
		tCanvasDelta.clear();
		localdata.script.initialize();
		localdata.flags.initialize();
		skipFlag = false;
		autoFlag = false;
		mesOffFlag = false;
	}

	void avgFinish() {
		finish();
	}

	String getStoreDlgMessage(int index) {
		// The index selects from a string-array resource; an index outside the array throws.
		return getResources().getStringArray(R.array.store_dialog)[index];
	}

	String getStoreURL() {
		return getString(R.string.store_url);
	}

	String getBuyURL() {
		return getString(R.string.buy_url);
	}

	// タッチはキャンバス座標にして TKey へ
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Converts screen pixels to canvas units. Example: with left 240 and magnification 1.8,
		// x=1000 becomes (1000-240)/1.8 = 422. Touches in the letterbox bars give values below 0
		// or beyond the canvas.
		tKey.onTouch(event.getActionMasked(),
				(int)((event.getX() - tScreenStatus.left) / tScreenStatus.magnification),
				(int)((event.getY() - tScreenStatus.top) / tScreenStatus.magnification),
				SystemClock.uptimeMillis());
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and center are stored in TKey and consumed, so the default back handling does not
		// run; components read and clear the code themselves.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			tKey.setKeyCode(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MenuSkip, 0, R.string.menu_skip);
		menu.add(0, MenuAuto, 0, R.string.menu_auto);
		menu.add(0, MenuMesOff, 0, R.string.menu_mesoff);
		menu.add(0, MenuSave, 0, R.string.menu_save);
		menu.add(0, MenuLoad, 0, R.string.menu_load);
		menu.add(0, MenuConfig, 0, R.string.menu_config);
		menu.add(0, MenuTitle, 0, R.string.menu_title);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from opening until a script has started.
		return gameMenuEnabled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Guards against selections that arrive while the menu is disabled.
		if (!gameMenuEnabled) return false;
		switch (item.getItemId()) {
		case MenuSkip:
			skipFlag = !skipFlag;
			break;
		case MenuAuto:
			autoFlag = !autoFlag;
			break;
		case MenuMesOff:
			// Ignored when the window is already hidden, so mesOffReturnPhase is never overwritten
			// with the message-off phase itself.
			if (phase != TStatus.PMessageWindowOffTick) {
				mesOffFlag = true;
				tSelect.invalidate();
				tKey.clear();
				mesOffReturnPhase = phase;
				phase = TStatus.PMessageWindowOffTick;
			}
			break;
		case MenuSave:
			// The current phase is passed in so the save/load screen can restore it when it
			// closes.
			tSaveLoad.showSave(phase);
			break;
		case MenuLoad:
			tSaveLoad.showLoad(phase);
			break;
		case MenuConfig:
			tconfig.show();
			break;
		case MenuTitle:
			// Stops all audio, clears the play state, and rebuilds the title on the next tick.
			tmediaplayer.stopall(false);
			cleanScript();
			phase = TStatus.PTitleStart;
			break;
		default:
			return false;
		}
		return true;
	}
}
