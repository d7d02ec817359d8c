package net.torrario.avg.k_folklore_trial;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * スクリプトの実行。行は文章、"*ラベル"、";" のコメント、"[コマンド キー=値 ...]" のどれか。
 * 位置 (ファイルと行) は avg.localdata.script に置くので、そのままセーブに残る。
 */
class TScript {
	private static final int SelectMax = 9;

	static class Select {
		String caption;
		boolean enabled;
	}

	private Avg avg;
	private List<String> lines;
	private String[] selectLabels;

	TScript(Avg avg) {
		this.avg = avg;
	}

	void loadScript(String name) {
		lines = avg.tStorageBeta.loadText(name);
		avg.localdata.script.file = name;
		avg.localdata.script.line = 0;
	}

	// セーブされた位置のスクリプトを読み直す
	void restore() {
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
		int i = lines.indexOf("*" + label);
		if (i < 0) return false;
		avg.localdata.script.line = i + 1;
		return true;
	}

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
			String line = lines.get(avg.localdata.script.line++).trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("*")) continue;
			if (line.startsWith("[")) {
				Pair<Integer, Pair<String, Map<String, String>>> cmd = TF.parseCommand(line, 1);
				command(cmd.second.first, cmd.second.second);
			} else {
				avg.tMessageBeta.show(line);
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
			if (o.get("flag").startsWith("$")) {
				avg.globaldata.flags.setGlobalFlag(o.get("flag"), o.get("value"));
				avg.tStorageBeta.saveGlobalData();
			} else {
				avg.localdata.flags.setLocalFlag(TF.strToInt(o.get("flag")), TF.strToInt(o.get("value")));
			}
			break;
		case "if":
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
				s.enabled = o.get("flag" + i) == null || getFlag(o.get("flag" + i)) != 0;
				captions.add(s);
				labels.add(o.get("label" + i));
			}
			selectLabels = labels.toArray(new String[0]);
			avg.setSkipFlag(false);
			avg.tSelect.makeSelect(captions.toArray(new Select[0]), o.get("se"));
			avg.setPhase(TStatus.PSelectTick);
			break;
		case "end":
			end();
			break;
		default:
			LogUtil.log("unknown command: " + name);
			break;
		}
	}
}
