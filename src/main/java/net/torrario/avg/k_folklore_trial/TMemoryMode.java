package net.torrario.avg.k_folklore_trial;

/**
 * 回想モード: 一覧 (listmemory / listmemory2) の行は "フラグ名: スクリプト, ラベル, 題名"。
 * 選ぶと回想するスクリプトとラベルを avg に置いて閉じる。再生はタイトルがフェーズ 44 で始める。
 */
class TMemoryMode extends TExtraMode {
	TMemoryMode(Avg avg, String list) {
		super(avg, list);
	}

	@Override
	boolean select(int i) {
		avg.memoryScriptFile = values.get(i)[0];
		avg.memoryLabelName = values.get(i)[1];
		return false;
	}
}
