/*
 * Restores a file whose first 200 bytes were XORed with a key string: after checking its arguments
 * it XORs the head back with the cycled key bytes, then copies the rest unchanged into the target,
 * which JQFileUtils.detectPath creates and which is emptied first.
 */
package com.velnevik.util;

import android.content.Context;
import android.text.TextUtils;

import com.velnevik.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PDFDecryptionUtils {
	/**
	 * 将文件前200字节与keyFinger的字节轮流异或，其余内容原样复制，写入目标路径。
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static void decrypt(Context context, String encryptedPath, String pdfPath, String keyFinger) throws RuntimeException, FileNotFoundException, IOException {
		if (context == null) {
			throw new RuntimeException("Context is null");
		}
		// Null or empty strings are rejected, so the key yields at least one byte and the modulo
		// below never divides by zero.
		if (TextUtils.isEmpty(encryptedPath) || TextUtils.isEmpty(pdfPath) || TextUtils.isEmpty(keyFinger)) {
			throw new RuntimeException(context.getString(R.string.exc_params_null));
		}
		if (JQFileUtils.isExist(encryptedPath)) {
			// 准备pdf文件
			RandomAccessFile rafPdf = new RandomAccessFile(encryptedPath, "r");
			rafPdf.seek(0);
			
			byte[] src = new byte[200];
			int count = rafPdf.read(src, 0, 200);
			// An empty source file reads -1 and is rejected before the target file is created.
			if (-1 == count) {
				// 文件读取错误
				rafPdf.close();
				throw new RuntimeException("Error occur when reading file.");
			}
			
			// 对文件头200字节与keyFinger的字节轮流做异或运算
			byte[] pwd = keyFinger.getBytes();
			for (int i = 0; i < count; ++i) {
				// Example: with key "ab" (bytes 97, 98), byte 0 uses 97, byte 1 uses 98 and byte 2
				// uses 97 again.
				int pwdIndex = i % pwd.length;// 计算当前位对应的pwd字节角标
				src[i] = (byte) (src[i] ^ pwd[pwdIndex]);// 头200字节与密码的对应字节异或运算
			}
			
			RandomAccessFile rafPdfDeEncrypt = new RandomAccessFile(JQFileUtils.detectPath(context, pdfPath), "rwd");
			// Truncating drops older, longer content so no stale tail follows the new bytes.
			rafPdfDeEncrypt.setLength(0);
			
			rafPdfDeEncrypt.write(src, 0, count);
			
			// Example: a 150-byte source writes its 150 XORed bytes and returns here without the
			// copy loop.
			if (count < 200) {// 如果读取的真实数据小于200，代表文件已结束。
				rafPdf.close();
				rafPdfDeEncrypt.close();
				return;
			}
			
			src = new byte[1024];
			while (true) {
				count = rafPdf.read(src, 0, src.length);
				if (count == -1) {
					rafPdfDeEncrypt.close();
					rafPdf.close();
					break;
				}
				rafPdfDeEncrypt.write(src, 0, count);
				
			}
		}
		else {
			throw new RuntimeException(context.getString(R.string.exc_error_filepath));
		}
		
	}
	
}
