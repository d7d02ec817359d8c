/*
 * Builds a new AlertDialog each time show is called. It has three volume seek bars, filled from
 * the global environment, and a voice checkbox filled from settings. Each change is applied at
 * once through TMediaPlayer or settings, and the global data is saved right away, so the close
 * button only dismisses the dialog.
 */
package net.torrario.avg.k_folklore_trial;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 設定ダイアログ: BGM・SE・ボイスの音量 (0-100) とボイスの有無。変えるとすぐ効き、全体データに残る。
 * ダイアログが入力を受けるので、タイトルはその下で動き続けてよい。
 */
class TConfig {
	/**
	 * Stored as the string "0" or "1" in the global flag map.
	 */
	static final String VoiceOff = "$voice_off";	// 0 でなければボイスを鳴らさない (起動時に settings.voiceUse へ)

	private Avg avg;

	TConfig(Avg avg) {
		this.avg = avg;
	}

	void show() {
		TGlobalData.Environment e = avg.globaldata.environment;
		LinearLayout layout = new LinearLayout(avg);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 16, 32, 0);
		addVolume(layout, "BGM", e.getBGMVolume(), TMediaPlayer.TrackBGM);
		addVolume(layout, "SE", e.getSEVolume(), TMediaPlayer.TrackSE0);
		addVolume(layout, "ボイス", e.getVoiceVolume(), TMediaPlayer.TrackVoice);
		CheckBox voice = new CheckBox(avg);
		voice.setText("ボイスを再生する");
		voice.setChecked(avg.settings.voiceUse);
		voice.setOnCheckedChangeListener((v, checked) -> {
			avg.settings.voiceUse = checked;
			// The flag is the inverse of the checkbox: checked writes "0".
			avg.globaldata.flags.setGlobalFlag(VoiceOff, checked ? "0" : "1");
			avg.tStorageBeta.saveGlobalData();
		});
		layout.addView(voice);
		new AlertDialog.Builder(avg)
				.setTitle("設定")
				.setView(layout)
				.setPositiveButton("閉じる", null)
				.show();
	}

	// 見出しと音量のシークバー。track は BGM・SE・ボイスのどれか
	private void addVolume(LinearLayout layout, String name, int volume, final int track) {
		TextView label = new TextView(avg);
		label.setText(name);
		layout.addView(label);
		SeekBar bar = new SeekBar(avg);
		bar.setMax(100);
		// Set before the listener is attached, so filling in the starting value does not trigger a
		// save.
		bar.setProgress(volume);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar b, int v, boolean fromUser) {
				// Any track other than BGM or voice is treated as SE.
				if (track == TMediaPlayer.TrackBGM) {
					avg.tmediaplayer.setVolumeBGM(v, true);
				} else if (track == TMediaPlayer.TrackVoice) {
					avg.tmediaplayer.setVolumeVoice(v, true);
				} else {
					avg.tmediaplayer.setVolumeSE(v, true);
				}
				// onProgressChanged fires on each step of a drag, so the save runs many times
				// during one drag.
				avg.tStorageBeta.saveGlobalData();
			}
			@Override
			public void onStartTrackingTouch(SeekBar b) { }
			@Override
			public void onStopTrackingTouch(SeekBar b) { }
		});
		layout.addView(bar);
	}
}
