/*
 * Reads a whole file as one UTF-8 string and writes a string back as UTF-8, replacing whatever the
 * file held.
 */
package com.fc.lisence;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 授权文件读写
 */
public class SDcradService {

	/** 读取文件内容（UTF-8），去掉换行 */
	public static String readFile(String path) throws Exception {
		StringBuilder content = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends and none is put back, so a file holding "a\nb\n" reads
				// as "ab". An empty file gives "".
				content.append(line);
			}
		}
		return content.toString();
	}

	/** 以 UTF-8 写入文件，覆盖原内容 */
	public static void saveToSDCard(String path, String content) throws Exception {
		// FileOutputStream creates the file or truncates an existing one. If the parent folder is
		// missing, it throws.
		try (OutputStream out = new FileOutputStream(path)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
