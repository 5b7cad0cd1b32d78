/*
 * Turns bytes into a reversible scrambled text form and back, and computes MD5 hex digests.
 * encrypt gzips, Base64-encodes, then runs exchangeBytes; decrypt runs exchangeBytes first and
 * then reverses Base64 and gzip. exchangeBytes swaps each adjacent byte pair and maps bytes
 * through a small symmetric table, and both steps undo themselves when applied twice, so one
 * routine serves both directions. The String overloads wrap the byte forms with UTF-8.
 */
package com.velnevik.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

public class JQEncrypt {
	private static byte[] exchangeBytes(byte[] data) throws Exception{
		// shuffle rewrites the passed array in place and returns it, so decrypt alters the
		// caller's array.
		data = shuffle(data);
		for(int index = 0; index < data.length; index++){
			data[index] = exchangeByte(data[index]);
		}
		return data;
	}
	
	private static byte[] shuffle(byte[] data) throws Exception{
		// With an odd length the last byte has no partner and stays put; length 5 swaps 0 with 1
		// and 2 with 3.
		int pairCount = data.length / 2;
		for(int i = 0; i < pairCount; i ++){
			byte tmp = data[1 + i * 2];
			data[1 + 2 * i] = data[2 * i];
			data[2 * i] = tmp;
		}
		return data;
	}
	
	private static byte exchangeByte(byte b){
		byte[] exchangeTable = new byte[]{65,77,87,99,51,110,68,53,103,83};
		byte result = b;
		// Table entries are distinct, so at most one matches; entry i maps to entry length-1-i,
		// and bytes outside the table pass through unchanged.
		for(int index = 0; index < exchangeTable.length; index++){
			if(b == exchangeTable[index]){
				result = exchangeTable[exchangeTable.length - index - 1];
			}
		}
		return result;
	}
	
	/**
	 * 加密
	 * 
	 * @param data
	 * @return byte[]
	 */
	public static byte[] encrypt(byte[] data) throws Exception{
		data = GzipUtil.compress(data);
		data = Base64.encodeBytesToBytes(data);
		data = exchangeBytes(data);
		return data;
	}
	
	/**
	 * 解密
	 * 
	 * @param data
	 * @return byte[]
	 */
	public static byte[] decrypt(byte[] data) throws Exception{
		data = exchangeBytes(data);
		data = Base64.decode(data);
		data = GzipUtil.uncompress(data);
		return data;
	}
	
	/**
	 * 加密
	 * 
	 * @param data
	 * @return String
	 */
	public static String encrypt(String data) throws Exception{
		
		// An IOException yields an empty string; any other exception propagates.
		try {
			return new String(encrypt(data.getBytes("UTF-8")), "UTF-8");
		} catch (IOException e) {
			
		}
		return "";
	}
	
	/**
	 * 解密
	 * 
	 * @param data
	 * @return String
	 */
	public static String decrypt(String data) throws Exception{
		return new String(decrypt(data.getBytes("UTF-8")), "UTF-8");
	}
	
	/**
	 * Prints a sample text, its encrypted form and the decrypted result as a round-trip check.
	 */
	public static void main(String[] args) throws Exception {

		String src = "据新华社电昨日，重庆市第三中级人民法院对重庆彭水县大学生村官李明因转发微博、发帖被劳教而提起行政诉讼一案作出宣判，认为李明的起诉超过法定起诉期限，因此裁定驳回其起诉。宣判前一日，重庆市劳教委以处理不当为由撤销了对李明的劳动教养决定，李明已解除限制人身自由的强制措施。";
		System.out.println("src=" + src);
		byte[] data = encrypt(src.getBytes("UTF-8"));
		System.out.println("enc=" + new String(data, "UTF-8"));
		
		data = decrypt(data);
		System.out.println("dec=" + new String(data, "UTF-8"));
		
	}
	
	public static String toMD5(String strSrc) {
		// Stays null when MD5 is unavailable.
		String resultString = null;
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The string is encoded with the platform default charset before hashing.
			md.update(strSrc.getBytes());
			digest = md.digest();
			StringBuffer sb = new StringBuffer();
			if (digest != null) {
				for (int i = 0; i < digest.length; i++) {
					// Masking gives 0..255 and single-digit hex is padded with 0, so 0x0a becomes
					// 0a and 16 bytes give 32 hex chars.
					int c = digest[i] & 0xff;
					String cs = Integer.toHexString(c);
					if (cs.length() < 2) {
						sb.append(0);
					}
					sb.append(cs);
				}
			}
			resultString = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return resultString;
	}
}
