/*
 * Builds and runs the title screen from the "listtitle" text asset, which lists button sets,
 * images, BGM and sound effects. The constructor parses that text once; initialize picks the
 * active button set through the global flag $title_menu, loads its images into items, plays a
 * sound effect and resets per-game state. tick is called each frame and steps through phases: a
 * trial check, optional title help, starting the BGM, then PTick, where tick2 acts on the button
 * that keyAction reports on release. The CG, BGM and memory screens take over ticking until their
 * own tick returns false. render draws only buttons whose title menu flag is set and whose page
 * equals the current page; start or restart must run before tick or render because items is
 * created in initialize.
 */
package net.torrario.avg.k_folklore_trial;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TTitleMenu {
	// メニュー定義
	public static final int MenuBufferCount = 18;
	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuMemoryMode2 = 5;
	public static final int MenuConfig = 6;
	public static final int MenuSite = 7;
	public static final int MenuEnd = 8;
	public static final int MenuExtra = 9;
	public static final int MenuGallery = 10;
	public static final int MenuReturn = 11;
	public static final int MenuReturn1 = 12;
	public static final int MenuStart1 = 13;
	public static final int MenuSubStart1 = 14;
	public static final int MenuSubStart2 = 15;
	public static final int MenuSubStart3 = 16;
	public static final int MenuSubStart4 = 17;
	
	/**
	 * ModeMemoryMode and ModeMemoryMode2 make tick2 reopen a memory screen at once; ModeStart1 is
	 * reported through getMode after the title hands over to a script.
	 */
	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	public static final int ModeMemoryMode2 = 2;
	public static final int ModeStart1 = 3;
	
	/**
	 * Buttons of the active set, indexed by Menu id; a slot stays null when that set has no line
	 * for the id.
	 */
	private TMenu[] items;
	
	private TVIEW tview;
	
	private int selected;
	/**
	 * One entry per [menu] section, kept parallel to listMenu so the same $title_menu index
	 * selects both the buttons and their shared offset.
	 */
	private List<TPoint> listOffset;
	private List<MenuStatus[]> listMenu;
	private List<String> listImage;
	private List<String> listBGM;
	private TTitleHelp tthelp;
	/**
	 * Each entry is one sound file name, or several names separated by commas, without the
	 * ".resogg" suffix that initialize appends.
	 */
	private List<String> listSE;
	private String se = null;
	/**
	 * The lowercased result forms the flag key "$title_enabled_<name>" used in initialize. Ids of
	 * 18 or more give null, and a negative id throws ArrayIndexOutOfBoundsException.
	 */
	public String getFlagName(int flag) {
		String[] name = { "Start", "Continue", "CGMode", "BGMMode",
			              "MemoryMode", "MemoryMode2", "Config", "Site", "End",
			              "Extra", "Gallery", "Return", "Return1",
			              "Start1",	"SubStart1", "SubStart2", "SubStart3", "SubStart4"};
		if (flag < name.length) {
			return name[flag];
		} else {
			return null;
		}
	}
	/**
	 * One button line of a [menu] section: its image, the title page it appears on, its position
	 * before the set offset, whether initialize turns on its title menu flag, and whether a global
	 * flag may disable it.
	 */
	class MenuStatus {
		String file;
		int page;
		int x;
		int y;
		boolean flag;
		boolean disabled;
		
		MenuStatus(
			String file,
			int page,
			int x,
			int y,
			boolean flag,
			boolean disabled) {
			
			this.file = file;
			this.page = page;
			this.x = x;
			this.y = y;
			this.flag = flag;
			this.disabled = disabled;
		}
	}
	
	/**
	 * Read by start when it is asked for ModeMemoryMode, to choose which memory screen to reopen;
	 * set when a memory scene is chosen.
	 */
	private int memoryType;
		// 0:メモリーモード
		// 1:メモリーモード２
	
	private int phase;

	/**
	 * Current title page: 0 is the main page, MenuExtra and MenuReturn1 select 1, MenuGallery
	 * selects 2. checkButton compares each button's page with it.
	 */
	private int page;
	private int mode;
	
	private static final int PNone       =   0;
	private static final int PInitialize =  1;
	private static final int PCheckDownLoad = 2;
	private static final int PCheckDownLoadWait = 3;
	private static final int PLoadBGM    =  4;
	private static final int PTick       =  5;
	private static final int PTick2      =  6;
	private static final int PTickCGMode =  7;
	private static final int PTickBGMMode =  8;
	private static final int PTickMemoryMode =  9;
	private static final int PTickMemoryMode2 = 10;
	private static final int PEnd        = 11;
	private static final int PTitleHelpMode = 100;
	private static final int PTitleErrClose = 101;
	private static final int PTitleErrCloseWait = 102;

	private Avg avg;
	private boolean playVoice;
	
	/**
	 * The context must be the Avg activity, since it is cast at once. Section headers switch how
	 * the key:value lines that follow are stored.
	 */
	TTitleMenu(Context context) {
		this.avg = (Avg)context;
		phase = PNone;
		playVoice = true;
		tview = new TVIEW();
		listMenu = new ArrayList<MenuStatus[]>();
		listOffset = new ArrayList<TPoint>();
		listImage = new ArrayList<String>();
		listBGM = new ArrayList<String>();
		listSE = new ArrayList<String>();
		int mode = 0;
		List<String> list = avg.tStorageBeta.loadText("listtitle");
		Iterator<String> i = list.iterator();
		while (i.hasNext()) {
			String line = i.next().trim();
			// Blank lines and lines starting with ';' are skipped.
			if (line.isEmpty() == false) {
				if (';' == line.charAt(0)) continue;
			} else continue;
			if ("[flag]".equals(line)) {
				// フラグ定義
				mode = 0; continue;
			}
			// Each [menu] header starts a new button set with empty slots and a default offset;
			// later lines fill only that newest set.
			if ("[menu]".equals(line)) {
				// メニュー定義
				listMenu.add(new MenuStatus[MenuBufferCount]);
				listOffset.add(new TPoint());
				mode = 1; continue;
			}
			if ("[image]".equals(line)) {
				// イメージ一覧
				mode = 2; continue;
			}
			if ("[bgm]".equals(line)) {
				// ＢＧＭ一覧
				mode = 3; continue;
			}
			if ("[se]".equals(line)) {
				// ＳＥ一覧
				mode = 4; continue;
			}
			// The key is split at the first colon. A line with no colon gives j = -1, so substring
			// throws StringIndexOutOfBoundsException. Lines under [flag], or before any header,
			// are parsed but not stored.
			int j = line.indexOf(':');
			String key = line.substring(0, j);
			String value = line.substring(j + 1).trim();
			switch (mode) {
			case 1: // メニュー設定
				if ("start".equals(key)) { 
					// listMenu.size() - 1 is the set opened by the latest [menu]. A repeated key
					// replaces the earlier slot, and unknown keys are ignored.
					setTMenu(listMenu.size() - 1, MenuStart, value); break;
				}
				if ("continue".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuContinue, value); break;
				}
				if ("cgmode".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuCGMode, value); break;
				}
				if ("bgmmode".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuBGMMode, value); break;
				}
				if ("memorymode".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuMemoryMode, value); break;
				}
				if ("memorymode2".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuMemoryMode2, value); break;
				}
				if ("config".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuConfig, value); break;
				}
				if ("site".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuSite, value); break;
				}
				if ("end".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuEnd, value); break;
				}
				if ("extra".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuExtra, value); break;
				}
				if ("gallery".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuGallery, value); break;
				}
				if ("return".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuReturn, value); break;
				}
				if ("return1".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuReturn1, value); break;
				}
				if ("start1".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuStart1, value); break;
				}
				if ("substart1".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuSubStart1, value); break;
				}
				if ("substart2".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuSubStart2, value); break;
				}
				if ("substart3".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuSubStart3, value); break;
				}
				if ("substart4".equals(key)) { 
					setTMenu(listMenu.size() - 1, MenuSubStart4, value); break;
				}
				if ("offset".equals(key)) {
					// "offset: 10, 20" shifts every button of the set by (10, 20) in initialize.
					// With fewer than two parts the offset is left as it was; non-numbers throw
					// NumberFormatException.
					String[] args = value.split(",");
					if (args.length >= 2) {
						listOffset.set(listOffset.size() - 1, 
								new TPoint(Integer.parseInt(args[0].trim()),
									Integer.parseInt(args[1].trim())));
					}
				}
				break;
			case 2: // イメージ一覧
				listImage.add(value); break;
			case 3: // BGM一覧
				listBGM.add(value); break;
			case 4: // SE一覧
				listSE.add(value); break;
			default:
				break;
			}
		}
	}
	/**
	 * The value format is "file,page,x,y[,true][,disabled]". For example "btn,1,40,300,true" gives
	 * image btn on page 1 at (40, 300), flag on and disabled off. Fewer than four fields throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setTMenu(int index, int select, String value) {
		String[] args = value.split(",");
		boolean flag = false;
		if (args.length >= 5) {
			flag = args[4].trim().equals("true");
		}
		boolean disabled = false;
		if (args.length >= 6) {
			disabled = args[5].trim().equals("disabled");
		}
		listMenu.get(index)[select] = new MenuStatus(
				args[0].trim(), Integer.parseInt(args[1].trim()),
				Integer.parseInt(args[2].trim()), 
				Integer.parseInt(args[3].trim()),
				flag, disabled);
	}
	public void start(int mode) {
		// A memory mode flag set on avg overrides the requested mode and is cleared so it acts
		// once.
		if (avg.isMemorymodeFlag()) {
			avg.setMemorymodeFlag(false);
			mode = ModeMemoryMode;
		}
		// Returning from a memory scene keeps cursor, page and selection, so the title comes back
		// on the same page; memoryType picks which memory screen tick2 opens. Every other mode
		// resets to page 0.
		if (mode == ModeMemoryMode) {
			if (memoryType == 0) {
				this.mode = ModeMemoryMode;
			} else {
				this.mode = ModeMemoryMode2;
			}
		} else {
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			this.mode = mode;
		}
		initialize();
	}
	public void restart() {
		initialize();
	}
	public void initialize() {
		avg.tMessageBeta.initialize();
		items = null;
		System.gc();
		items = new TMenu[MenuBufferCount];
		// The set index comes from a global flag each time, so changing $title_menu takes effect
		// on the next initialize. An index outside the parsed sets throws.
		int index = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		MenuStatus[] s = listMenu.get(index);
		TPoint offset = listOffset.get(index);
		for (int i = 0; i < MenuBufferCount; ++i) {
			if (s[i] != null) {
				// This only turns title menu flags on. A button without a true flag is shown only
				// if its flag was set elsewhere.
				if (s[i].flag) {
					avg.globaldata.flags.setTitleMenuFlag(i, true);
				}
				// Disabled only when the line says "disabled" and the flag is 0. For example a
				// gallery line marked disabled with $title_enabled_gallery = 1 stays enabled.
				boolean disabled = s[i].disabled &&
					(avg.globaldata.flags.getGlobalFlagInt("$title_enabled_" + getFlagName(i).toLowerCase()) == 0);
				items[i] = new TMenu(
						avg.tStorageBeta.loadImage(s[i].file),
						s[i].x + offset.x,
						s[i].y + offset.y,
						disabled);
			}
		}
		if (listSE.size() > 0) {
			// $title_se selects the entry. For "a,b", Math.random() * 2 truncates to 0 or 1, so
			// a.resogg or b.resogg is played.
			String f = listSE.get(avg.globaldata.flags.getGlobalFlagInt("$title_se"));
			if (f.indexOf(",") != -1) {
				String[] files = f.split(",");
				this.se = files[(int)(Math.random() * files.length)] + ".resogg";
			} else {
				this.se = f + ".resogg";
			}
			avg.tmediaplayer.play(
					TMediaPlayer.TrackSE0,
					this.se,
					false,
					1);
		}
		// $contents_update is reset to "0" and global data is saved every time the title
		// initializes.
		avg.globaldata.flags.setGlobalFlag("$contents_update", "0");
		avg.tStorageBeta.saveGlobalData();

		tview.visible = true;
		avg.setGameMenuEnabled(false);
		// Clearing the memory scene pointers, local script, local flags and log means play started
		// from the title never inherits state from the previous session.
		avg.memoryScriptFile = null;
		avg.memoryLabelName = null;
		avg.localdata.script.initialize();
		avg.localdata.flags.initialize();
		avg.tlog.clear();
		phase = PInitialize;
	}
	public void hide() {
		if (tview != null)
			tview.visible = false;
	}

	public void tick(TKey key) {
		// While the save/load screen is shown, it owns input and the title phase does not advance.
		if (avg.tSaveLoad.getVisible()) return;
		switch (phase) {
		case PInitialize:
			avg.tCanvasDelta.invalidate();
			// 体験版が無効の場合はエラーを表示して終了する
			if (avg.settings.trialDisabled && avg.tBillingItem.isTrial()) {
				phase = PTitleErrClose;
				return;
			}
			// The phase is set before initTitleHelp because that call may replace it with
			// PTitleHelpMode; the help then returns here through PLoadBGM.
			phase = PLoadBGM;
			initTitleHelp();
			break;
		case PTitleHelpMode:
			if (tthelp.tick(key) == false) {
				phase = PLoadBGM;
			}
			break;
		case PTitleErrClose:
			phase = PTitleErrCloseWait;
			showErrorDialog("購入認証が行われておりません。");
			break;
		case PTitleErrCloseWait:
			break;
		case PLoadBGM:
			// A nonzero $title_bgm_play skips playback once and resets the flag. For example with
			// 1, nothing plays and the flag becomes 0, so the next pass loops $title_bgm + ".snd".
			if (avg.globaldata.flags.getGlobalFlagInt("$title_bgm_play") == 0) {
				avg.tmediaplayer.play(
						TMediaPlayer.TrackBGM,
						avg.globaldata.flags.getGlobalFlag("$title_bgm") + ".snd",
						true,
						0);
			} else {
				avg.globaldata.flags.setGlobalFlag("$title_bgm_play", "0");
			}
			phase = PTick;
			break;
		case PTick:
			tick2(key);
			break;
		// Leaving the CG screen goes straight back to PTick without restarting music; the BGM and
		// memory screens return through PLoadBGM so the title music starts again.
		case PTickCGMode:
			if (avg.tcgmode.tick(key) == false) {
				phase = PTick;
			}
			break;
		case PTickBGMMode:
			if (avg.tbgmmode.tick(key) == false) {
				phase = PLoadBGM;
				playVoice = false;
			}
			break;
		case PTickMemoryMode:
			if (avg.tmemorymode.tick(key) == false) {
				// A chosen scene leaves the title at PScriptMemoryStart. memoryType records which
				// memory screen to reopen afterwards.
				if (avg.memoryScriptFile != null) {
					avg.cleanScript();
					avg.tCanvasDelta.setLayer(
							"bg", "black", 0, 0, 1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(TStatus.PScriptMemoryStart);
					tview.visible = false;
					playVoice = false;
					mode = ModeStart1;
					memoryType = 0;		// メモリーモード
				} else {
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PTickMemoryMode2:
			if (avg.tmemorymode2.tick(key) == false) {
				if (avg.memoryScriptFile != null) {
					avg.tCanvasDelta.setLayer(
							"bg", "black", 0, 0, 1.0f, 0, 255, 0);
					avg.tCanvasDelta.setWipe("fade", 1000);
					avg.setPhase(TStatus.PScriptMemoryStart);
					tview.visible = false;
					playVoice = false;
					mode = ModeStart1;
					memoryType = 1;		// メモリーモード２
				} else {
					phase = PLoadBGM;
					playVoice = false;
				}
			}
			break;
		case PEnd:
			avg.avgFinish();
			break;
		default:
			break;
		}
		// The back key is consumed after every tick so it does not reach other handlers once tick2
		// has acted on it.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN); // 渡らないようにする
		}
	}
	
	private void tick2(TKey key) {
		// A pending mode from start is consumed first. The memory modes open their screen without
		// waiting for a button.
		if (mode == ModeMemoryMode) {
			mode = ModeNormal;
			avg.tmemorymode.show();
			phase = PTickMemoryMode;
			return;
		}
		if (mode == ModeMemoryMode2) {
			mode = ModeNormal;
			avg.tmemorymode2.show();
			phase = PTickMemoryMode2;
			return;
		}
		if (mode == ModeStart1) {
			mode = ModeNormal;
		}
		// Back on page 1 returns to page 0; on page 0 or 2 it finishes the app.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (page == 1) {
				page = 0;
				avg.tCanvasDelta.setWipe("fade", 0);
			} else {
				avg.avgFinish();
			}
		} else {
			// keyAction gives a Menu id only on a release over a focused, enabled button; any
			// other result falls to default and does nothing.
			switch (keyAction(key)) {
			case MenuStart:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				tview.visible = false;
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tCanvasDelta.setLayer(
						"bg", "black", 0, 0, 1.0f, 0, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.setPhase(TStatus.PScriptInitialStart);
				break;
			case MenuContinue:
				// The load screen is told to return to the title tick status if it is closed.
				avg.tSaveLoad.showLoad(TStatus.PTitleTick);
				break;
			case MenuCGMode:
				avg.tcgmode.show();
				phase = PTickCGMode;
				break;
			case MenuBGMMode:
				avg.tbgmmode.show();
				phase = PTickBGMMode;
				break;
			case MenuMemoryMode:
				avg.tmemorymode.show();
				phase = PTickMemoryMode;
				break;
			case MenuMemoryMode2:
				avg.tmemorymode2.show();
				phase = PTickMemoryMode2;
				break;
			case MenuConfig:
				avg.tconfig.show();
				break;
			case MenuSite:
				showPurchaseDialog();
				break;
			case MenuEnd:
				avg.avgFinish();
				break;
			case MenuExtra:
				// Page changes need no redraw here; render and checkButton filter buttons by page
				// on the next frame.
				page = 1;
				break;
			case MenuGallery:
				page = 2;
				break;
			case MenuReturn:
				page = 0;
				break;
			case MenuReturn1:
				page = 1;
				break;
			case MenuStart1:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.setPhase(TStatus.PScriptInitialStart);
				break;
			// Sub-starts load their own startup script, enter PScriptStart and report ModeStart1
			// through getMode.
			case MenuSubStart1:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				tview.visible = false;
				avg.tCanvasDelta.setLayer(
						"bg", "black", 0, 0, 1.0f, 0, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript01);
				avg.setPhase(TStatus.PScriptStart);
				mode = ModeStart1;
				break;
			case MenuSubStart2:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				tview.visible = false;
				avg.tCanvasDelta.setLayer(
						"bg", "black", 0, 0, 1.0f, 0, 255, 0);
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript02);
				avg.setPhase(TStatus.PScriptStart);
				mode = ModeStart1;
				break;
			case MenuSubStart3:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript03);
				avg.setPhase(TStatus.PScriptStart);
				mode = ModeStart1;
				break;
			case MenuSubStart4:
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				tview.visible = false;
				avg.tCanvasDelta.setWipe("fade", 1000);
				avg.tMessageBeta.initialize();
				avg.cleanScript();
				avg.tScript.loadScript(avg.settings.startupScript04);
				avg.setPhase(TStatus.PScriptStart);
				mode = ModeStart1;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The same teardown as MenuStart, with a shorter 250 ms fade and no change of phase or game
	 * status.
	 */
	void endTitle() {
		avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
		tview.visible = false;
		avg.tMessageBeta.initialize();
		avg.cleanScript();
		avg.tCanvasDelta.setLayer(
				"bg", "black", 0, 0, 1.0f, 0, 255, 0);
		avg.tCanvasDelta.setWipe("fade", 250);
	}
	
	/**
	 * True while a sub-screen or the help owns the tick, so the caller can tell the title menu
	 * itself is not taking input.
	 */
	public boolean isBusy() {
		switch (phase) {
		case PTickCGMode:
		case PTickBGMMode:
		case PTickMemoryMode:
		case PTickMemoryMode2:
		case PTitleHelpMode:
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Key statuses drive focus. On StatusDown, the first eligible button under the down point gets
	 * focus. On a release (StatusUp, StatusUpDrag or StatusUpLong), the last focused button is
	 * returned, all focus is cleared and the key is consumed. While dragging (StatusDrag or
	 * StatusDragLong), a button stays focused only while both the down point and the current point
	 * are inside it. On StatusLong, focus is cleared. Every other call returns -1.
	 */
	private int keyAction(TKey key) {
		if (key.getStatus() == TKey.StatusDown) {
			TPoint p = key.getDownPoint();
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					// A button is eligible when its slot is filled, its title menu flag is on and
					// it belongs to the current page; a disabled button can take focus, but
					// getFocused hides that on release.
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							if (p != null) {
								if (items[i].checkPos(p.x, p.y)) {
									items[i].setFocused(true);
									return -1;
								}
							}
						}
					}
				}
			}
		}
		if (key.getStatus() == TKey.StatusUp ||
			key.getStatus() == TKey.StatusUpDrag ||
			key.getStatus() == TKey.StatusUpLong) {
			int r = -1;
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							if (items[i].getFocused()) {
								r = i;
							}
							items[i].setFocused(false);
						}
					}
				}
			}
			key.clear();
			key.clearKeyCode();
			return r;
		}
		if (key.getStatus() == TKey.StatusDrag ||
			key.getStatus() == TKey.StatusDragLong) {
			TPoint p1 = key.getDownPoint();
			TPoint p2 = key.getCurrentPoint();
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							if (p1 != null && p2 != null) {
								if (items[i].checkPos(p1.x, p1.y) && items[i].checkPos(p2.x, p2.y)) {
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
			}
		}
		if (key.getStatus() == TKey.StatusLong) {
			TPoint p = key.getDownPoint();
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							if (p != null) {
								if (items[i].checkPos(p.x, p.y)) {
									key.clear();
									key.clearKeyCode();
								}
							}
							items[i].setFocused(false);
						}
					}
				}
			}
		}
		return -1;
	}
	
	private boolean checkButton(int target) {
		// Looks up the active set again through $title_menu. Callers check items[i] first, and
		// that slot matches a non-null s[target] while $title_menu is unchanged since initialize.
		int index = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		MenuStatus[] s = listMenu.get(index);
		return s[target].page == page;
	}
	
	public void render(Canvas canvas) {
		if (tview.visible) {
			canvas.drawARGB(0, 0, 0, 0);
			for (int i = 0; i < items.length; ++i) {
				if (items[i] != null) {
					if (avg.globaldata.flags.getTitleMenuFlag(i)) {
						if (checkButton(i)) {
							items[i].render(canvas);
						}
					}
				}
			}
		}
	}

	class TVIEW {
		boolean visible;
		int cursor;
		int page;
	}
	
	class TMenu {
		private Bitmap image;
		private int x, y;
		private boolean visible;
		private boolean focus;
		private boolean disabled;
		
		TMenu(Bitmap b, int x, int y, boolean disabled) {
			image = b;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
			this.disabled = disabled;
		}
		/**
		 * The image holds three equal rows: normal, focused and disabled, and disabled wins over
		 * focus. For a 300-pixel-high image h = 100, and a focused button copies rows 100 to 200
		 * into (x, y) to (x + w, y + 100).
		 */
		public void render(Canvas canvas) {
			if (image == null || !visible) return;
			int w = image.getWidth();
			int h = image.getHeight() / 3;
			int top, bottom;
			
			// 画像は縦に通常・フォーカス・無効の3段
			if (disabled) {
				top = h * 2;
				bottom = top + h;
			} else if (focus) {
				top = h;
				bottom = top + h;
			} else {
				top = 0;
				bottom = top + h;
			}
			canvas.drawBitmap(image,
					new Rect(0, top, w, bottom),
					new Rect(x, y, x + w, y + h),
					null);
		}
		public void setPos(int x, int y) {
			this.x = x;
			this.y = y;
		}
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		/**
		 * The hit area is one row of the image, with the right and bottom edges excluded; a
		 * missing image or hidden button never hits.
		 */
		public boolean checkPos(int px, int py) {
			if (!getVisible()) return false;
			return x <= px && px < x + image.getWidth() &&
			       y <= py && py < y + (image.getHeight() / 3);
		}
		public void setVisible(boolean v) {
			visible = v;
		}
		public boolean getVisible() {
			return visible && image != null;
		}
		public void setFocused(boolean f) {
			// The canvas is invalidated with a zero-length fade only when focus actually changes,
			// so repeated drag events do not force redraws.
			if (focus != f) {
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			focus = f;
		}
		public boolean getFocused() {
			// A disabled button or a button with no image never reports focus, so releasing over
			// it selects nothing.
			return !disabled && focus && image != null;
		}
	}

	/**
	 * The positive button opens the store URL and the neutral one the buy URL, both as new tasks.
	 * If no activity can open the buy URL, an error dialog reopens this dialog on close or cancel.
	 */
	public void showPurchaseDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(avg.getStoreDlgMessage(0));
		dialog.setPositiveButton(avg.getStoreDlgMessage(2), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(avg.getStoreURL()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					avg.startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
		});
		dialog.setNeutralButton(avg.getStoreDlgMessage(3), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(avg.getBuyURL()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					avg.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(avg);
					errorDialog.setIcon(R.drawable.icon);
					errorDialog.setMessage(R.string.store_execute_error_dialog_message);
					errorDialog.setPositiveButton(R.string.store_execute_error_dialog_close, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showPurchaseDialog();
						}
					});
					errorDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showPurchaseDialog();
						}
					});
					errorDialog.setCancelable(true);
					errorDialog.create().show();
				}
			}
		});
		dialog.setNegativeButton(R.string.purchase_dialog_close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	private void initTitleHelp() {
		// Created once and reused on later title entries; help mode starts only when
		// checkAvailable is true.
		if (tthelp == null) {
			tthelp = new TTitleHelp(avg);
		}
		if (tthelp.checkAvailable()) {
			phase = PTitleHelpMode;
			tthelp.createFrame();
		}
	}

	/**
	 * Lets the caller see ModeStart1 after a sub-start or memory scene has handed over to a
	 * script.
	 */
	public int getMode() {
		return mode;
	}

	private void showErrorDialog(String msg) {
		// The phase waits in PTitleErrCloseWait until the dialog is closed or cancelled, then PEnd
		// makes the next tick call avgFinish.
		phase = PTitleErrCloseWait;
		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(msg);
		dialog.setPositiveButton("閉じる", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				phase = PEnd;
			}
		});
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				phase = PEnd;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}
}
