/*
 * Helpers for files bundled in the APK's assets: one checks whether an asset exists at the assets
 * root, the other copies an asset into the directory held in FilePath.path.
 */
package com.velnevik.lightapp.common;

import android.content.Context;
import android.util.Log;

import com.velnevik.lightapp.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsFileUtil {
	/**
	 * 检查asset中的文件是否存在
	 * @throws IOException 
	 */
	public static boolean checkFileExists(Context context, String fileName) throws IOException
	{
	    // Only the assets root is listed, and names are matched with endsWith, so asking for a.db
	    // also matches data.db.
	    String[] list = context.getAssets().list("");
	    Log.d("ASSETS.FILE.LENGTH",list.length+"");
	    for(String item:list)    
	    {
	            if(item.endsWith(fileName))            
	            {
	                    return true;
	            }
	    }
	    return false;
	}
	
	/**
	 * 将asset中的文件复制到应用目录
	 * @param context
	 * @param name
	 * @return
	 */
	public static boolean copyToApplicationDir(Context context,String name){
		InputStream in = null;
		OutputStream out = null;
		String path = FilePath.path;
		try {
			// An existing target file is overwritten. Any IOException, such as a missing asset or
			// target directory, returns false, and finally still closes the streams.
			File file =new File(path+File.separator+name);
			in = context.getAssets().open(name);
			out = new FileOutputStream(file);
			int byteCount = 0;
			byte[] buffer = new byte[1024];
			// Copies up to 1024 bytes per pass until read returns -1 at the end of the asset.
			while ((byteCount = in.read(buffer)) != -1) 
			{
				out.write(buffer, 0, byteCount);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
		
	}
}
