/*
 * Integer codes for the app-wide phase passed to setPhase, grouped by range: title codes lowest,
 * save and load at 20, select and maps in the 30s, script loading and running in the 40s, waits in
 * the 50s, message off, staff roll and movie in the 60s, and dialog at 70. Two further codes name
 * where data is stored.
 */
package net.torrario.avg.k_folklore_trial;

/**
* 状態管理クラス
* 
*/
class TStatus {
		// フェーズ
    public static final int PTitleReturn = 2;
    public static final int PTitleScreenModeReturn = 3;
    public static final int PTitleSiteReturn = 4;
    public static final int PTitleMemoryModeReturn = 5;
    public static final int PTitleTick = 6;
    public static final int PSaveLoadTick = 20;
    public static final int PSelectTick = 30;
    public static final int PClickableMapTick = 31;
    public static final int PClickableMapEnd = 32;
    public static final int PGeneralMapTick = 33;
    public static final int PGeneralMapEnd = 34;
    public static final int PAuthenticationWait = 35;
    public static final int PAuthenticationFailWait = 36;
    public static final int PGlobalSavedataFail = 37;  // 復号エラー待ち
    public static final int PGlobalSavedataFailWait = 38;  // 復号エラー待ち
    public static final int PScriptInitialStart = 40;
    public static final int PScriptInitialStart1 = 41;
    public static final int PScriptLoadStart = 42;
    public static final int PScriptLoad = 43;
    public static final int PScriptMemoryStart = 44;
    public static final int PScriptStart = 45;
    public static final int PScriptTick = 46;
    public static final int PScriptWaitedToRead = 47;
    public static final int PWaitStart = 50;
    public static final int PWaitTick = 51;
    public static final int PWait2Tick = 52;
    public static final int PKeyWaitStart = 53;  // キー待ち
    public static final int PKeyWaitTick = 54;
    public static final int PSEWaitTick = 55;
    public static final int PVoiceWaitTick = 56;  // ボイス WaitTick
    public static final int PBGMWaitTick = 57;    // BGM WaitTick
    public static final int PMessageWindowOffTick = 60;  // message off

    public static final int PStaffRollTick = 64;
    public static final int PMovieWait = 65;
    public static final int PWaitedToDialog = 70;

    public static final int PTitleStart = 1;
    /**
     * PWait shares 50 with PWaitStart, and PWaitLast shares 65 with PMovieWait, so values from
     * PWait to PWaitLast span 50 to 65.
     */
    public static final int PWait = 50;
    public static final int PWaitLast = 65;

	// 保存場所指定
	static final int StoreBasic = 0;
	/**
	 * StoreBasic (0) and StoreGoogle (1) name the storage location.
	 */
	static final int StoreGoogle = 1;
}
