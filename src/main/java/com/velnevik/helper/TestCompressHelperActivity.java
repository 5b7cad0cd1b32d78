/*
 * Test screen that, as soon as it is created, asks JQOpenCompressHelper to open a fixed archive
 * and logs the path reported on success.
 */
package com.velnevik.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class TestCompressHelperActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		testOpen();
	}
	
	public void testOpen() {
		// Resolves to temp/book.zip under the external storage root.
		File sourceFile = new File(Environment.getExternalStorageDirectory(), "temp" + File.separatorChar + "book.zip");
		JQOpenCompressHelper.open(this, sourceFile, null, new JQOpenCompressHelper.OnFileUncompressListener() {
			
			@Override
			public boolean onUncompressFailed(UncompressException e) {
				return false;
			}

			@Override
			public boolean onUncompressCompleted(File targetFile) {
				Log.d("", "target file: " + targetFile.getAbsolutePath());
				
				return false;
			}
			
		});
	}
}
