package net.torrario.avg.k_folklore_trial;

/**
 * ビルドごとの設定
 */
class TDebugConfig {
	// データサーバーが無いので、データフォルダのパックを使う
	boolean downloadDisabled = true;
}
