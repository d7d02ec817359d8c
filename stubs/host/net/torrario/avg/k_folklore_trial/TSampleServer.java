package net.torrario.avg.k_folklore_trial;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Stand-in for the game's data server, which cannot be had here. It hands the sample game in
 * stubs/data to the data folder as a download would: each folder becomes the pack file
 * "<folder>_0.pak" in the format that TPack reads, and the files in "files" (BGM, movies) are
 * copied as they are.
 */
class TSampleServer {
	private static final int Mask = 0xa7;

	static void publish(File source, File dataFolder) throws IOException {
		dataFolder.mkdirs();
		for (File dir : source.listFiles()) {
			if (!dir.isDirectory()) continue;
			File[] files = dir.listFiles();
			Arrays.sort(files);
			if ("files".equals(dir.getName())) {
				for (File f : files) {
					Files.copy(f.toPath(), new File(dataFolder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} else {
				Files.write(new File(dataFolder, dir.getName() + "_0.pak").toPath(), pack(files));
			}
		}
	}

	// header (two ints, then the index size), the index, then each entry's bytes
	static byte[] pack(File[] files) throws IOException {
		int indexSize = 0;
		for (File f : files) indexSize += 9 + f.getName().getBytes("SJIS").length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(0);
		dos.writeInt(files.length);
		dos.writeInt(indexSize);
		int offset = 12 + indexSize;
		for (File f : files) {
			byte[] name = f.getName().getBytes("SJIS");
			dos.writeInt(offset ^ 0xa7a7a7a7);
			dos.writeInt((int)f.length() ^ 0xa7a7a7a7);
			dos.write(name.length ^ Mask);
			for (byte b : name) dos.write(b ^ Mask);
			offset += (int)f.length();
		}
		for (File f : files) {
			byte[] data = Files.readAllBytes(f.toPath());
			int masked = masked(f.getName(), data.length);
			for (int i = 0; i < masked; i++) data[i] ^= Mask;
			dos.write(data);
		}
		return out.toByteArray();
	}

	// media files of 64 bytes or more have only their first 64 bytes masked
	private static int masked(String name, int size) {
		int i = name.lastIndexOf('.');
		String ext = (i > 0) ? name.substring(i) : "";
		boolean media = ext.equals(".ogg") || ext.equals(".webp") || ext.equals(".png") || ext.equals(".jpg");
		return (size >= 64 && name.length() > 4 && media) ? 64 : size;
	}
}
