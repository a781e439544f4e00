package com.tortevan.rci.util;

public class StringUtils {
	private StringUtils(){};

	/**
	 * 区切り文字より前の親パス
	 * @param path パス ("a/b")
	 * @param separator 区切り文字 ("/")
	 * @return 最後の区切り文字より前 ("a")、区切り文字がなければ ""
	 */
	static public String getSeparatorParent(String path, String separator){
		// Uses the last separator, so "a/b/c" gives "a/b". A null path throws.
		int index = path.lastIndexOf(separator);
		if(index < 0) return "";
		return path.substring(0, index);
	}
}
