/*
 * Appends each message that TMessageBeta shows; getLines hands out the live list rather than a
 * copy.
 */
package net.torrario.avg.k_folklore_trial;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示したメッセージの履歴
 */
class TLog {
	private final List<String> lines = new ArrayList<>();

	void add(String line) {
		lines.add(line);
	}

	List<String> getLines() {
		return lines;
	}

	void clear() {
		lines.clear();
	}
}
