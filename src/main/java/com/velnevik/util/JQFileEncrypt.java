/*
 * Copies a file while XOR-ing only its first read block with a repeating password, so one routine
 * both encrypts and decrypts: applying the same password twice restores the bytes. The password is
 * stored in the static key that composeByte reads, so composeByte called directly uses whatever
 * key the last encryptFile call set.
 */
package com.velnevik.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 加密生成文件。
 * 
 */
public class JQFileEncrypt {
	
	private static String key = "velnevik";
	
	/**
	 * 解密.
	 * 
	 * @param realfile
	 * @param encfile
	 * @param password
	 */
	public static boolean decryptFile(String realfile, String encfile, String password) {
		// Arguments are swapped because the XOR undoes itself: the encrypted file is the source
		// and the plain file the target.
		return encryptFile(encfile, realfile, password);
	}
	
	/**
	 * 加密文件。
	 * 
	 * @param source
	 *            原文件
	 * @param result
	 *            加密后的文件
	 * @param password
	 *            加密密码
	 * @return 加密成功?true:false
	 */
	public static boolean encryptFile(final String source, final String result, final String password) {
		key = password;
		try {
			InputStream in = new FileInputStream(source);// 由源文件构建文件字节输入流
			OutputStream out = new FileOutputStream(result);// 由加密保存后的文件构建文件字节输出流
			byte[] buf = new byte[200];
			boolean first = true;
			int count;
			while ((count = in.read(buf)) != -1) {
				if (first) {
					System.out.print(first);
					// composeByte transforms the whole 200-byte buffer but only count bytes are
					// written; a 50-byte file yields 50 XOR-ed bytes.
					out.write(composeByte(buf), 0, count);
					first = false;
				}
				else {
					out.write(buf, 0, count);
				}
			}
			in.close();
			out.close();
			return true;
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public static byte[] composeByte(final byte[] buffer) {
		final byte[] encBuf = new byte[buffer.length];
		int ptrkey = 0;
		for (int bi = 0; bi < buffer.length; ++bi) {
			// The key index wraps, so a 3-char key uses chars 0,1,2,0,1 and so on; an empty key
			// makes charAt throw, which encryptFile turns into false.
			if (ptrkey == key.length()) {
				ptrkey = 0;
			}
			// Only the low 8 bits of the key char survive the cast.
			encBuf[bi] = (byte) (key.charAt(ptrkey) ^ buffer[bi]);
			++ptrkey;
		}
		return encBuf;
	}
	
}
