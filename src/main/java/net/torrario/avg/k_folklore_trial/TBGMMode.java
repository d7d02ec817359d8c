package net.torrario.avg.k_folklore_trial;

/**
 * BGM モード: 一覧 listbgm の行は "フラグ名: ファイル, 曲名"。タップでデータフォルダの
 * <ファイル>.snd を BGM トラックで鳴らす。閉じるとタイトルが自分の BGM に戻す。
 */
class TBGMMode extends TExtraMode {
	TBGMMode(Avg avg) {
		super(avg, "listbgm");
	}

	@Override
	boolean select(int i) {
		avg.tmediaplayer.play(TMediaPlayer.TrackBGM, values.get(i)[0] + ".snd", false, 0);
		return true;
	}
}
