/*
 * Reads game data. Images and text come from tPack by pack name and mode; sounds and movies are
 * copied out so a player can open them by path. Global data and copies live under the app's files
 * directory. loadGlobalData uses loadText, so the listtitle text supplies the defaults.
 */
package net.torrario.avg.k_folklore_trial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * データの読み出し: パック (TPack) 内の画像・テキスト・音声と、データフォルダのファイル
 */
class TStorageBeta {
	static final String PackImage = "img";
	static final String PackText = "txt";
	static final String PackSound = "se";
	static final String GlobalDataFile = "global.dat";

	private Avg avg;

	TStorageBeta(Avg avg) {
		this.avg = avg;
	}

	// パックファイル、BGM (.snd) と動画 (.dat) の置き場所
	File getDataPath() {
		File dir = new File(avg.getFilesDir(), "data");
		// mkdirs runs on every call, so the folder exists even before any pack is written; its
		// result is ignored.
		dir.mkdirs();
		return dir;
	}

	Bitmap loadImage(String name) {
		return loadImage(PackImage, name, false);
	}

	Bitmap loadImage(String pack, String name, boolean mutable) {
		byte[] data = avg.tPack.read(pack, name, TStorageBetaExt.ModeImage);
		if (data == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = mutable;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	// 行のリスト。無ければ null
	List<String> loadText(String name) {
		byte[] data = avg.tPack.read(PackText, name, TStorageBetaExt.ModeText);
		if (data == null) return null;
		// Splitting on "\r?\n" handles both line endings: "a\r\nb\n" gives [a, b], because split
		// drops trailing empty strings. The ArrayList wrapper makes the list resizable.
		return new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\r?\n")));
	}

	/**
	 * "se/door" はパック "se" の door.ogg を取り出して、そのコピーのパスを返す。無ければ null。
	 */
	String copySound(String name) {
		int i = name.lastIndexOf('/');
		// "se/door" gives pack "se" and name "door". A name with no slash gives i = -1, pack
		// PackSound, and substring(0) keeps the whole name.
		String pack = (i >= 0) ? name.substring(0, i) : PackSound;
		return avg.tPack.copy(pack, name.substring(i + 1), TStorageBetaExt.ModeSound);
	}

	// パックに無ければデータフォルダのファイル
	String copyMovie(String pack, String file) {
		String path = avg.tPack.copy(pack, file, TStorageBetaExt.ModeNone);
		// The fallback path is returned without checking that the file exists.
		return (path != null) ? path : new File(getDataPath(), file).getAbsolutePath();
	}

	// copySound / copyMovie で取り出したコピーを消す
	void rmDataFolder(String name) {
		new File(avg.getFilesDir(), name).delete();
	}

	void saveGlobalData() {
		avg.globaldata.save(new File(avg.getFilesDir(), GlobalDataFile));
	}

	// 保存された全体データを読み、無い値は listtitle の [flag] の初期値にする
	void loadGlobalData() {
		avg.globaldata.load(new File(avg.getFilesDir(), GlobalDataFile), loadText("listtitle"));
	}
}
