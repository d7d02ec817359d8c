/*
 * Holds the per-play state that TSaveLoad writes: local flags with integer keys, which read 0 when
 * unset, and the current script file and line. Avg.cleanScript resets both.
 */
package net.torrario.avg.k_folklore_trial;

import java.util.HashMap;
import java.util.Map;

/**
 * 1 回のプレイのデータ: ローカルフラグとスクリプトの位置 (セーブに残るもの)
 */
class TLocalData {
	final Flags flags = new Flags();
	final Script script = new Script();

	class Flags {
		final Map<Integer, Integer> local = new HashMap<>();

		void initialize() {
			local.clear();
		}

		int getLocalFlag(int index) {
			Integer v = local.get(index);
			return (v != null) ? v : 0;
		}

		void setLocalFlag(int index, int value) {
			local.put(index, value);
		}
	}

	class Script {
		String file;		// 実行中のスクリプト
		int line;			// 次に実行する行

		void initialize() {
			file = null;
			line = 0;
		}
	}
}
