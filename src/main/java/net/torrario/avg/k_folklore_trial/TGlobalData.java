/*
 * Keeps the three volumes, a string-valued global flag map and a fixed array of title-menu
 * booleans, and stores them in one UTF-8 Properties file. load first seeds flags from the [flag]
 * section of the listtitle text. It then overrides them with the file's values if the file exists.
 * save writes every field back. The "flag." and "menu." prefixes let flags share one key space
 * with the volume keys.
 */
package net.torrario.avg.k_folklore_trial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * ゲーム全体で持ち越すデータ: 音量、グローバルフラグ、タイトルメニューフラグ
 */
class TGlobalData {
	final Environment environment = new Environment();
	final Flags flags = new Flags();

	class Environment {
		private int bgmVolume = 100;
		private int seVolume = 100;
		private int voiceVolume = 100;

		int getBGMVolume() { return bgmVolume; }
		void setBGMVolume(int v) { bgmVolume = v; }
		int getSEVolume() { return seVolume; }
		void setSEVolume(int v) { seVolume = v; }
		int getVoiceVolume() { return voiceVolume; }
		void setVoiceVolume(int v) { voiceVolume = v; }
	}

	class Flags {
		private final Map<String, String> global = new HashMap<>();
		/**
		 * Sized by TTitleMenu.MenuBufferCount.
		 */
		private final boolean[] titleMenu = new boolean[TTitleMenu.MenuBufferCount];

		// 未設定なら "0"
		String getGlobalFlag(String name) {
			String v = global.get(name);
			// An unset flag reads as "0", so every unlock check starts locked.
			return (v != null) ? v : "0";
		}

		int getGlobalFlagInt(String name) {
			return TF.strToInt(getGlobalFlag(name));
		}

		void setGlobalFlag(String name, String value) {
			global.put(name, value);
		}

		boolean getTitleMenuFlag(int index) {
			return titleMenu[index];
		}

		void setTitleMenuFlag(int index, boolean flag) {
			titleMenu[index] = flag;
		}
	}

	void save(File file) {
		Properties p = new Properties();
		p.setProperty("bgm", "" + environment.bgmVolume);
		p.setProperty("se", "" + environment.seVolume);
		p.setProperty("voice", "" + environment.voiceVolume);
		// Each global flag is written as "flag.NAME".
		for (Map.Entry<String, String> e : flags.global.entrySet()) {
			p.setProperty("flag." + e.getKey(), e.getValue());
		}
		for (int i = 0; i < flags.titleMenu.length; i++) {
			p.setProperty("menu." + i, "" + flags.titleMenu[i]);
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			// A write failure is only logged; the data in memory is unchanged.
			p.store(w, null);
		} catch (IOException e) {
			LogUtil.log("saveGlobalData: " + e);
		}
	}

	/**
	 * listtitle の [flag] にある "名前: 値" を初期値にして、保存された値で上書きする
	 */
	void load(File file, List<String> listtitle) {
		boolean inFlag = false;
		if (listtitle != null) {
			for (String line : listtitle) {
				line = line.trim();
				if (line.startsWith("[")) {
					// Any other section header ends the flag section.
					inFlag = "[flag]".equals(line);
				} else if (inFlag && line.indexOf(':') > 0 && !line.startsWith(";")) {
					int j = line.indexOf(':');
					flags.setGlobalFlag(line.substring(0, j).trim(), line.substring(j + 1).trim());
				}
			}
		}
		// With no saved file, only the seeded flags and the default volumes of 100 apply.
		if (!file.isFile()) return;
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			LogUtil.log("loadGlobalData: " + e);
			// On a read failure, the seeded flags and default volumes are kept.
			return;
		}
		// A key missing from the file falls back to 100.
		environment.bgmVolume = TF.strToInt(p.getProperty("bgm", "100"));
		environment.seVolume = TF.strToInt(p.getProperty("se", "100"));
		environment.voiceVolume = TF.strToInt(p.getProperty("voice", "100"));
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("flag.")) {
				flags.setGlobalFlag(key.substring(5), p.getProperty(key));
			} else if (key.startsWith("menu.")) {
				// Example: "menu.3=true" sets title-menu flag 3 to true.
				flags.setTitleMenuFlag(TF.strToInt(key.substring(5)), Boolean.parseBoolean(p.getProperty(key)));
			}
		}
	}
}
