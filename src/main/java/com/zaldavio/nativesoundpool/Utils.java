/*
 * Helpers for the app's external-storage folder and for copying assets into it. checkExternalDir
 * makes sure a writable app folder exists and holds a .nomedia file. getPatchPluginFolder builds a
 * Soundbank subfolder on top of it. copyFile writes an asset out to a filesystem path.
 */
package com.zaldavio.nativesoundpool;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
	private static final String DIR_APP = "Nora";
	private static final String DIR_PATCH_PLUGIN = "Soundbank";

	/**
	 * 检查扩展存储的目录 并且在其中加入一个nomedia文件 然后返回目录名 没法使用就返回null
	 */
	public static String checkExternalDir() {

		// 必须要是可读写文件系统
		File storage = Environment.getExternalStorageDirectory();
		// If storage is read-only, the method returns null and getPatchPluginFolder returns null
		// in turn.
		if (!storage.canWrite()) {
			return null;
		}
		String storageFolderName = storage.toString() + File.separator + DIR_APP;
		File storageFolder = new File(storageFolderName);
		if (!storageFolder.exists()) {
			storageFolder.mkdir();
		}
		File nomedia = new File(storageFolderName + File.separator + ".nomedia");//媒体扫描就会跳过该目录
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return storageFolderName;
	}

	/**
	 * 如果检查得到了storage 就在其中创建Soundbank目录用来放置插件的soundfont文件
	 */
	public static String getPatchPluginFolder() {
		String storageDir = Utils.checkExternalDir();
		if (storageDir != null) {
			// The trailing separator lets callers append a bare file name, e.g.
			// ".../Nora/Soundbank/" + "instrument-1-3.sf2".
			String soundfontPluginFolder = storageDir + File.separator + DIR_PATCH_PLUGIN + File.separator;
			File soundbankDir = new File(soundfontPluginFolder);
			if (!soundbankDir.exists()) {
				soundbankDir.mkdir();
			}
			return soundfontPluginFolder;
		}
		return null;
	}

	/**
	 * `from` is an asset path and `to` is a filesystem path. An IOException while opening, reading
	 * or writing returns false.
	 */
	public static boolean copyFile(String from, String to, Context context) {

		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;

		try {
			InputStream is = context.getResources().getAssets().open(from);
			inputStream = new BufferedInputStream(is);
			FileOutputStream fos = new FileOutputStream(to);
			outputStream = new BufferedOutputStream(fos);

			int b = 0;
			byte[] temp = new byte[5120];// 5kb buffer
			while ((b = inputStream.read(temp)) != -1) {
				// Only the b bytes actually read are written, so the last short chunk is not
				// padded out to 5120.
				outputStream.write(temp, 0, b);
			}
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Failures while closing are only printed and leave the result true.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
}
