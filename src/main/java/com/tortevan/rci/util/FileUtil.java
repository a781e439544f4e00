/*
 * Thin wrappers over Apache Commons IO that list a directory tree and read or write whole files as
 * byte arrays, plus a main that prints a listing.
 */
package com.tortevan.rci.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

public class FileUtil {

	//フォルダーと、その配下のファイルリストを作成
	static public File[] listFiles(File directory){
		// The file and directory filters make the walk recursive, so the result holds the starting
		// directory itself and every file and subdirectory beneath it.
		Collection<File> files = FileUtils.listFilesAndDirs(directory, FileFilterUtils.fileFileFilter(), FileFilterUtils.directoryFileFilter());
		return files.toArray(new File[]{});
	}

	static public boolean isFile(String filepath){
		File file = new File(filepath);
		return file.isFile();
	}

	//ファイル読み込み
	static	public byte[] loadFile(String filepath) throws IOException{
		return FileUtils.readFileToByteArray(new File(filepath));		//ファイルロード
	}

	static public void saveFile(String filepath, byte[] data) throws IOException{
		FileUtils.writeByteArrayToFile(new File(filepath), data);
	}

	//テスト
	public static void main(String[] args) {

		File file = new File("/Users/sample/Desktop/sample/MT4docs");
		File[] fileList = FileUtil.listFiles(file);

		for(int i=0;i<fileList.length;i++){
			System.out.println(fileList[i]);
		}

	}
}
