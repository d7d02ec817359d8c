/*
 * Runs a line-based scenario script. loadScript reads the text lines and resets the position held
 * in avg.localdata.script. tick then consumes lines while the phase stays PScriptTick: it shows
 * plain text as a message, skips blanks, ';' comments and '*' labels, and passes bracketed lines
 * to command. A command that hands control elsewhere (message, choice, wait, movie) changes the
 * phase, which ends the loop; any other command returns and the next line runs at once. A choice
 * keeps its labels in selectLabels until decidedSelectMenu takes one. Running off the end of the
 * lines, or an [end] command, returns to the title.
 */
package net.torrario.avg.k_folklore_trial;

import android.os.SystemClock;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * スクリプトの実行。行は文章、"*ラベル"、";" のコメント、"[コマンド キー=値 ...]" のどれか。
 * 位置 (ファイルと行) は avg.localdata.script に置くので、そのままセーブに残る。
 */
class TScript {
	/**
	 * Choices are read as text1, text2 and so on up to text9, stopping at the first missing one,
	 * so text1, text2, text4 gives two choices.
	 */
	private static final int SelectMax = 9;

	static class Select {
		String caption;
		boolean enabled;
	}

	private Avg avg;
	private List<String> lines;
	/**
	 * Holds the labels of the last select command in the same order as its choices, so choice
	 * index 0 uses label1; a missing labelN is stored as null.
	 */
	private String[] selectLabels;

	TScript(Avg avg) {
		this.avg = avg;
	}

	/**
	 * If the text is not found, lines becomes null and the next tick ends the script at once.
	 */
	void loadScript(String name) {
		lines = avg.tStorageBeta.loadText(name);
		avg.localdata.script.file = name;
		avg.localdata.script.line = 0;
	}

	// セーブされた位置のスクリプトを読み直す
	void restore() {
		// loadScript resets the line to 0, so the saved line is read first and written back
		// afterwards.
		int line = avg.localdata.script.line;
		loadScript(avg.localdata.script.file);
		avg.localdata.script.line = line;
	}

	void clear() {
		lines = null;
	}

	// "*label" の次の行へ。無ければ false
	boolean jump(String label) {
		if (lines == null || label == null) return false;
		// The match is against the untrimmed line, so only a line exactly equal to "*label"
		// counts; the first such line wins.
		int i = lines.indexOf("*" + label);
		if (i < 0) return false;
		// Points past the label line. On failure the position is unchanged and the script carries
		// on after the command.
		avg.localdata.script.line = i + 1;
		return true;
	}

	/**
	 * index must be a position in the array built by the last select; a null label leaves the
	 * script running after the select line.
	 */
	void decidedSelectMenu(int index) {
		jump(selectLabels[index]);
		avg.setInitScriptTick();
	}

	// 制御を手放すコマンドか終わりまで実行する
	void tick() {
		while (avg.getPhase() == TStatus.PScriptTick) {
			if (lines == null || avg.localdata.script.line >= lines.size()) {
				end();
				return;
			}
			// Post-increment stores the following line before the command runs, so a jump can
			// overwrite it and a wait resumes after its own command; trim lets indented lines
			// work.
			String line = lines.get(avg.localdata.script.line++).trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("*")) continue;
			if (line.startsWith("[")) {
				// Only the name and key=value map in the second part of the result are used.
				Pair<Integer, Pair<String, Map<String, String>>> cmd = TF.parseCommand(line, 1);
				command(cmd.second.first, cmd.second.second);
			} else {
				avg.tMessageBeta.show(line);
				// Leaving PScriptTick ends the loop; the script resumes from the stored line once
				// the key wait is over.
				avg.setPhase(TStatus.PKeyWaitStart);
			}
		}
	}

	// スクリプトの終わり: タイトルへ。回想シーンならタイトルは回想画面を開き直す
	private void end() {
		if (avg.memoryScriptFile != null) avg.setMemorymodeFlag(true);
		avg.tmediaplayer.stopall(false);
		avg.cleanScript();
		avg.tMessageBeta.initialize();
		avg.setPhase(TStatus.PTitleStart);
	}

	// フラグ名が '$' で始まればグローバル、それ以外はローカルフラグの番号
	private int getFlag(String name) {
		// Names starting with '$' are looked up by name in global data; any other name is parsed
		// as a local flag number.
		if (name.startsWith("$")) return avg.globaldata.flags.getGlobalFlagInt(name);
		return avg.localdata.flags.getLocalFlag(TF.strToInt(name));
	}

	private void command(String name, Map<String, String> o) {
		switch (name) {
		case "jump":
			if (o.get("file") != null) loadScript(o.get("file"));
			jump(o.get("label"));
			break;
		case "set":
			// Global flags are stored as strings and written to disk at once; local flags are ints
			// kept in localdata.
			if (o.get("flag").startsWith("$")) {
				avg.globaldata.flags.setGlobalFlag(o.get("flag"), o.get("value"));
				avg.tStorageBeta.saveGlobalData();
			} else {
				avg.localdata.flags.setLocalFlag(TF.strToInt(o.get("flag")), TF.strToInt(o.get("value")));
			}
			break;
		case "if":
			// No else branch: on a mismatch the next line simply runs.
			if (getFlag(o.get("flag")) == TF.strToInt(o.get("value"))) {
				if (o.get("file") != null) loadScript(o.get("file"));
				jump(o.get("label"));
			}
			break;
		case "wait":
			avg.startWait(TF.strToInt(o.get("time")));
			break;
		case "select":
			List<Select> captions = new ArrayList<>();
			List<String> labels = new ArrayList<>();
			for (int i = 1; i <= SelectMax && o.get("text" + i) != null; i++) {
				Select s = new Select();
				s.caption = o.get("text" + i);
				// A choice is enabled when it has no flagN, or when that flag reads nonzero.
				s.enabled = o.get("flag" + i) == null || getFlag(o.get("flag" + i)) != 0;
				captions.add(s);
				labels.add(o.get("label" + i));
			}
			selectLabels = labels.toArray(new String[0]);
			// Skip is turned off so the choice waits for the player.
			avg.setSkipFlag(false);
			avg.tSelect.makeSelect(captions.toArray(new Select[0]), o.get("se"));
			avg.setPhase(TStatus.PSelectTick);
			break;
		case "end":
			end();
			break;
		case "layer":
			// Absent zoom means 1.0 and absent alpha means 255 (opaque).
			avg.tCanvasDelta.setLayer(o.get("name"), o.get("image"), TF.strToInt(o.get("x")), TF.strToInt(o.get("y")),
					(o.get("zoom") != null) ? TF.strToFloat(o.get("zoom")) : 1.0f, 0,
					(o.get("alpha") != null) ? TF.strToInt(o.get("alpha")) : 255, 0);
			break;
		case "wipe":
			avg.tCanvasDelta.setWipe("fade", TF.strToInt(o.get("time")));
			break;
		case "quake":
			avg.tCanvasDelta.tQuake.set(TF.strToInt(o.get("v")), TF.strToInt(o.get("h")),
					TF.strToInt(o.get("interval")), TF.strToInt(o.get("time")), SystemClock.uptimeMillis());
			break;
		case "shake":
			avg.tCanvasDelta.tShake.set(TF.strToInt(o.get("v")), TF.strToInt(o.get("h")), TF.strToInt(o.get("vinterval")),
					TF.strToInt(o.get("hinterval")), TF.strToInt(o.get("time")), SystemClock.uptimeMillis());
			break;
		case "bgm":
			// The file name gets ".snd" appended, so file=village plays village.snd.
			int loop = TF.strToInt(o.get("loop"));
			if (o.containsKey("fadein")) {
				avg.tmediaplayer.fadein(TMediaPlayer.TrackBGM, o.get("file") + ".snd", loop);
			} else {
				avg.tmediaplayer.play(TMediaPlayer.TrackBGM, o.get("file") + ".snd", false, loop);
			}
			break;
		case "bgmstop":
			if (o.get("time") != null) {
				avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, TF.strToInt(o.get("time")));
			} else {
				avg.tmediaplayer.stopBGM(true);
			}
			break;
		case "se":
			// Defaults: track TrackSE0 and one play.
			int track = (o.get("track") != null) ? TF.strToInt(o.get("track")) : TMediaPlayer.TrackSE0;
			int count = (o.get("loop") != null) ? TF.strToInt(o.get("loop")) : 1;
			// fade: 鳴っているものをフェードアウトしてから鳴らす
			if (o.containsKey("fade")) {
				avg.tmediaplayer.play2(track, "se/" + o.get("file"), true, count);
			} else {
				avg.tmediaplayer.play(track, "se/" + o.get("file"), false, count);
			}
			break;
		case "voice":
			avg.tmediaplayer.playVoice(o.get("file"));
			break;
		case "sewait":
			// These wait phases end the loop until the sound stops.
			avg.setPhase(TStatus.PSEWaitTick);
			break;
		case "voicewait":
			avg.setPhase(TStatus.PVoiceWaitTick);
			break;
		case "bgmwait":
			avg.setPhase(TStatus.PBGMWaitTick);
			break;
		case "map":
			avg.tGeneralMap.initialize();
			avg.tGeneralMap.setBG(o.get("bg"));
			avg.tGeneralMap.setSe(o.get("se"));
			break;
		case "mapitem":
			int index = TF.strToInt(o.get("index"));
			avg.tGeneralMap.setItem(index, o.get("image"), TF.strToInt(o.get("x")), TF.strToInt(o.get("y")), o.get("message"));
			if (o.get("trans") != null) avg.tGeneralMap.setTrans(index, TF.strToInt(o.get("trans")));
			break;
		case "mapdisabled":
			avg.tGeneralMap.setDisabled(TF.strToInt(o.get("index")));
			break;
		case "mapenabled":
			avg.tGeneralMap.setEnabled(TF.strToInt(o.get("index")));
			break;
		case "mapwindow":
			avg.tGeneralMap.setWindow(TF.strToInt(o.get("x")), TF.strToInt(o.get("y")), TF.strToInt(o.get("color")));
			break;
		case "mapstart":
			// The message is cleared so no message window stays over the map.
			avg.tMessageBeta.initialize();
			avg.tGeneralMap.start(TF.strToInt(o.get("wipe")), TF.strToInt(o.get("out")),
					TF.strToInt(o.get("focus")), TF.strToInt(o.get("blackout")));
			break;
		case "staffroll":
			avg.tMessageBeta.initialize();
			avg.tStaffRoll.start(TF.strToInt(o.get("color")), TF.strToInt(o.get("shadow")),
					TF.strToInt(o.get("time")), o.get("file"));
			break;
		case "movie":
			avg.tMovie.play(o.get("file"));
			avg.setPhase(TStatus.PMovieWait);
			break;
		case "movie2":
			avg.tMovie2.load(o.get("file"), o.containsKey("loop"));
			break;
		case "movie2wait":
			avg.setPhase(TStatus.PMovieWait);
			break;
		case "movie2stop":
			avg.tMovie2.stop();
			break;
		case "movie2hide":
			avg.tMovie2.hide();
			break;
		default:
			// Unknown commands are logged and skipped; the script goes on.
			LogUtil.log("unknown command: " + name);
			break;
		}
	}
}
