/*
 * Yields candidate file names for one base name and mode in a fixed order of extensions, and picks
 * the first that appears in a given set. Each getNext call advances the index, so one instance
 * serves a single search.
 */
package net.torrario.avg.k_folklore_trial;

import java.util.Set;

/**
 * 拡張子イテレータ
 *
 */
public class TStorageBetaExt {
	static final String ExtWebp = ".webp";
	static final String ExtPng = ".png";
	static final String ExtJpg = ".jpg";
	static final String ExtOgg = ".ogg";
	static final String ExtScript = ".src";
	static final String ExtText = ".txt";

	static final int ModeNone = 0;
	static final int ModeText = 1;
	static final int ModeImage = 2;
	static final int ModeSound = 3;

	private String filename;
	private int index;
	private int mode;

	TStorageBetaExt(String filename, int mode) {
		this.filename = filename;
		this.mode = mode;
		index = 0;
	}

	/**
	 * Text tries .src then .txt; image tries .webp, .png, then .jpg; sound tries .ogg; ModeNone
	 * tries the bare name. Once the list runs out, or for an unknown mode, the result is null.
	 */
	String getNext() {
		String result = null;

		switch (mode) {
			default:
				break;

			case ModeNone:
				if (index == 0) result = filename;
				break;

			case ModeText:
				if (index == 0) {
					result = filename + ExtScript;
				} else if (index == 1) {
					result = filename + ExtText;
				}
				break;

			case ModeImage:
				if (index == 0) {
					result = filename + ExtWebp;
				} else if (index == 1) {
					result = filename + ExtPng;
				} else if (index == 2) {
					result = filename + ExtJpg;
				}
				break;

			case ModeSound:
				if (index == 0) result = filename + ExtOgg;
				break;
		}
		index++;

		return result;
	}

	/**
	 * Returns the first candidate found in keys, or null when none match. The loop ends because
	 * every mode eventually yields null.
	 */
	String getFilename(Set<String> keys) {
		String name;

		while (true) {
			name = getNext();
			if (name == null) return null;
			if (keys.contains(name)) return name;
		}
	}
}
