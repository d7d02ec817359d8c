/*
 * Loads assets/settings.txt as Java properties when constructed. If the file is missing or
 * unreadable, the error is logged and every field takes its default.
 */
package net.torrario.avg.k_folklore_trial;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * アプリに同梱する設定ファイル (assets/settings.txt)
 */
class TSettings {
	boolean voiceUse;
	boolean trialDisabled;
	String startupScript;
	String startupScript01;
	String startupScript02;
	String startupScript03;
	String startupScript04;

	TSettings(Context context) {
		Properties p = new Properties();
		try (InputStream in = context.getAssets().open("settings.txt")) {
			p.load(in);
		} catch (IOException e) {
			LogUtil.log("settings: " + e);
		}
		// With no file, both booleans become true and every startup script is null. Any value
		// other than "true", ignoring case, gives false.
		voiceUse = Boolean.parseBoolean(p.getProperty("voiceUse", "true"));
		trialDisabled = Boolean.parseBoolean(p.getProperty("trialDisabled", "true"));
		startupScript = p.getProperty("startupScript");
		startupScript01 = p.getProperty("startupScript01");
		startupScript02 = p.getProperty("startupScript02");
		startupScript03 = p.getProperty("startupScript03");
		startupScript04 = p.getProperty("startupScript04");
	}
}
