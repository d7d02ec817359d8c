/*
 * Groups pack file names by the prefix before "_N.pak" and orders each group by N. makePackList
 * rebuilds and replaces the map that getPackList returns.
 */
package net.torrario.avg.k_folklore_trial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * パックファイルの一覧: "img_0.pak", "img_1.pak" はパック "img" の 0 番目と 1 番目
 */
class TDownloadFilesBeta {
	/**
	 * The greedy prefix takes everything before the last "_N": "a_b_2.pak" gives prefix "a_b" and
	 * number 2.
	 */
	private static final Pattern PackFile = Pattern.compile("(.+)_(\\d+)\\.pak");
	private Map<String, List<String>> packList = new HashMap<>();

	// 最後に作った一覧
	Map<String, List<String>> getPackList() {
		return packList;
	}

	/**
	 * パック名から番号順のファイル名へ。パックファイルでないものは除く。
	 */
	Map<String, List<String>> makePackList(List<String> fileNames) {
		Map<String, List<String>> result = new HashMap<>();
		List<String> sorted = new ArrayList<>(fileNames);
		// Sorting numerically puts "img_10" after "img_2"; names that do not match get -1 and are
		// dropped by the loop below.
		sorted.sort((a, b) -> Long.compare(number(a), number(b)));
		for (String name : sorted) {
			Matcher m = PackFile.matcher(name);
			if (m.matches()) {
				result.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(name);
			}
		}
		packList = result;
		return result;
	}

	private static long number(String name) {
		Matcher m = PackFile.matcher(name);
		return m.matches() ? Long.parseLong(m.group(2)) : -1;
	}
}
