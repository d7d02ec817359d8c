/*
 * Indexes the entries stored inside each pack's data files, then serves single entries back with
 * their XOR-masked bytes unmasked. initialize builds packFilenameList, from the local data folder
 * or the download list, and fills packTable by parsing each pack file's index. read and copy both
 * resolve an entry through getFileStat, which picks the first matching candidate name and maps the
 * entry's nameindex back to the pack file holding it. The other calls depend on initialize having
 * run: before it, packTable is empty and lookups give null.
 */
package net.torrario.avg.k_folklore_trial;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TPack {
    private Avg avg;

    /**
     * Where one entry lives: offset is its absolute position in the pack file, encsize is how many
     * leading bytes are masked, and nameindex is the position of its pack file in
     * packFilenameList.
     */
    private class FileStat {
        int offset;
        int size;
        int encsize;
        int nameindex;
    }

    /**
     * Maps a pack name to its entry table; all files of one pack share a table, so a name repeated
     * in a later file overwrites the earlier entry.
     */
    private Map<String, Map<String, FileStat>> packTable = new HashMap<>();
    private Map<String, List<String>> packFilenameList;

    TPack(Avg avg) {
        this.avg = avg;
    }

    // ダウンロードデータ列挙
    void initialize() {
        // ローカルデータ取得
        packFilenameList = (avg.tDebugConfig.downloadDisabled) ? getLocalPackList() : avg.tDownloadFilesBeta.getPackList();

        // パック内のファイルリスト作成
        packTable.clear();
        for (String packName : packFilenameList.keySet()) {
            List<String> files = packFilenameList.get(packName);
            // Passing the list position lets getFileStat turn nameindex back into this file name.
            for (int i = 0; i < files.size(); i++) {
                makePackTable(packName, files.get(i), i);
            }
        }
    }

    // ダウンロードデータ取得
    private Map<String, List<String>> getLocalPackList() {
        File dir = avg.tStorageBeta.getDataPath();
        List<String> tmp = new ArrayList<>();
        File[] list = dir.listFiles();
        // Only plain files are kept; subdirectories are skipped before makePackList groups the
        // names into packs.
        for (File file : list) {
            if (file.isFile()) tmp.add(file.getName());
        }
        return avg.tDownloadFilesBeta.makePackList(tmp);
    }

    // パック内ファイルリスト作成
    private void makePackTable(String packName, String file, int i) {
        Map<String, FileStat> table = packTable.get(packName);
        if (table == null) {
            table = new HashMap<>();
            packTable.put(packName, table);
        }
        // パックファイル読み込み
        File packFile = new File(avg.tStorageBeta.getDataPath(), file);
        // Header is two ignored ints, then the byte length of the index that follows. An
        // IOException ends the scan and is printed, but entries read before it stay in the table.
        try (DataInputStream dis = new DataInputStream(new FileInputStream(packFile.getAbsolutePath()))) {
            int ofs, size, namelen;
            dis.readInt();
            dis.readInt();
            int totalsize = dis.readInt();
            byte[] mfilename = new byte[256];
            String filename;
            // Each record uses 4+4+1+namelen bytes, so a 5-byte name such as "a.png" takes 14
            // bytes from totalsize.
            while (totalsize > 0) {
                ofs = dis.readInt() ^ 0xa7a7a7a7;
                size = dis.readInt() ^ 0xa7a7a7a7;
                // The length is one byte, so a name is at most 255 bytes and always fits
                // mfilename.
                namelen = dis.read() ^ 0xa7;
                dis.read(mfilename, 0, namelen);
                for (int j = 0; j < namelen; j++) {
                    mfilename[j] ^= 0xa7;
                }
                filename = new String(mfilename, 0, namelen, "SJIS");
                totalsize -= (9 + namelen);
                FileStat fsstat = table.get(filename);
                if (fsstat == null) {
                    fsstat = new FileStat();
                    table.put(filename, fsstat);
                }
                fsstat.offset = ofs;
                fsstat.size = size;
                fsstat.encsize = size;
                fsstat.nameindex = i;
                // Media entries of at least 64 bytes have only their first 64 bytes masked: a
                // 1000-byte .png gets encsize 64, while a 1000-byte .txt keeps encsize 1000.
                if (size >= 64 && filename.length() > 4) { // .***のみ除外
                    int index = filename.lastIndexOf('.');
                    if (index > 0) {
                        String ext = filename.substring(index);
                        if (ext.equals(".ogg") || ext.equals(".webp") || ext.equals(".png") || ext.equals(".jpg")) {
                            fsstat.encsize = 64;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // パック内のファイルリスト
    Set<String> getFileList(String packName) {
        Map<String, FileStat> table = packTable.get(packName);
        // The returned set is the table's live key set; an unknown pack gives null.
        return table != null ? table.keySet() : null;
    }

    // 復号化してデータを読み込む
    byte[] read(String packName, String filename, int mode) {
        // Loads the whole entry into memory and gives null if the name does not resolve or any
        // IOException occurs.
        GetFileStatResult result = getFileStat(packName, filename, mode);
        if (result == null) return null;

        byte[] buffer = null;
        boolean exec = true;

        File packFile = new File(avg.tStorageBeta.getDataPath(), result.packname);
        try (RandomAccessFile file = new RandomAccessFile(packFile, "r")) {
            file.seek(result.fileStat.offset);
            buffer = new byte[result.fileStat.size];
            int left = result.fileStat.size;
            while (left > 0) {
                // The buffer offset is the count already read, so partial reads append in place.
                int readSize = file.read(buffer, result.fileStat.size - left, left);
                if (readSize == -1) break;
                left -= readSize;
            }
            // encsize is either size or 64 with size at least 64, so this loop stays inside the
            // buffer.
            for (int i = 0; i < result.fileStat.encsize; i++) buffer[i] ^= 0xa7;
        } catch (IOException e) {
            exec = false;
        }
        return exec ? buffer : null;
    }

    // 復号化してデータをコピーする
    String copy(String packName, String filename, int mode) {
        // Streams the entry into the app files directory under the resolved name and returns that
        // file's absolute path.
        GetFileStatResult result = getFileStat(packName, filename, mode);
        if (result == null) return null;

        boolean exec = true;

        File dstFile = new File(avg.getFilesDir().getPath(), result.filename);
        File packFile = new File(avg.tStorageBeta.getDataPath(), result.packname);
        try (RandomAccessFile file = new RandomAccessFile(packFile, "r");
             FileOutputStream fos = new FileOutputStream(dstFile))
        {
            file.seek(result.fileStat.offset);
            byte[] buffer = new byte[4096];
            // Masked prefix first, then the plain rest: a 10000-byte .png copies 64 unmasked
            // bytes, then 9936 bytes in chunks of 4096, 4096 and 1744.
            int left = result.fileStat.encsize;
            while (left > 0) {
                int size = (buffer.length < left) ? buffer.length : left;
                int readSize = file.read(buffer, 0, size);
                if (readSize <= 0) break;
                for (int i = 0; i < readSize; i++) buffer[i] ^= 0xa7;
                fos.write(buffer, 0, readSize);
                left -= readSize;
            }
            left = result.fileStat.size - result.fileStat.encsize;
            while (left > 0) {
                int size = (buffer.length < left) ? buffer.length : left;
                int readSize = file.read(buffer, 0, size);
                if (readSize <= 0) break;
                fos.write(buffer, 0, readSize);
                left -= readSize;
            }
        } catch (IOException e) {
            exec = false;
        }
        return exec ? dstFile.getAbsolutePath() : null;
    }

    /**
     * filename is the candidate that matched, which can differ from the requested name; packname
     * is the pack file holding it.
     */
    private class GetFileStatResult {
        FileStat fileStat;
        String filename;
        String packname;
    }

    // ファイルのステータス取得
    private GetFileStatResult getFileStat(String packName, String filename, int mode) {
        Map<String, FileStat> table = packTable.get(packName);
        if (table == null) return null;
        GetFileStatResult result = new GetFileStatResult();
        TStorageBetaExt ext = new TStorageBetaExt(filename, mode);
        // Candidates from TStorageBetaExt are tried in order until one is in the table; a null
        // candidate ends the search with no match.
        do {
            result.filename = ext.getNext();
            if (result.filename == null) break;
            result.fileStat = table.get(result.filename);
        } while (result.fileStat == null);
        if (result.fileStat != null) {
            List<String> list = packFilenameList.get(packName);
            if (list != null) {
                result.packname = list.get(result.fileStat.nameindex);
                return result;
            }
        }
        return null;
    }
}
