package com.velnevik.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnevik.R;
import com.velnevik.net.download.DownloadInfo;
import com.velnevik.util.DeviceUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HttpURLConnection helpers for the download code.
 */
public class HttpConnectionUtils {
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;
	/** filename="a b.apk" */
	private static final Pattern FILENAME = Pattern.compile("filename\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	/**
	 * Asks the server for info.url and fills in info.contentLength and info.fileName (from
	 * Content-Disposition's quoted filename, else the last path segment of the URL, else
	 * R.string.name_tmpfile). Only the headers are read.
	 * @throws RuntimeException with a readable message when there is no network, no response,
	 *             no such file (404) or no file size
	 * @throws IOException for a malformed url
	 */
	/**
	 * Encodes the URL's file name, the last path segment before any query, and keeps the rest of
	 * the URL: "/docs/a b.pdf?x=1/2" becomes "/docs/a%20b.pdf?x=1/2". Escapes already in the name
	 * are kept.
	 */
	public static String encodeFileName(String url) {
		int end = url.indexOf("?") == -1 ? url.length() : url.indexOf("?");
		int start = url.lastIndexOf("/", end) + 1;
		return url.substring(0, start) + Uri.encode(url.substring(start, end), "%") + url.substring(end);
	}

	public static void stuffDownloadInfo(Context context, DownloadInfo info) throws IOException {
		if (!DeviceUtils.isNetworkConnected(context)) {
			throw new RuntimeException(context.getString(R.string.exc_network_no));
		}

		URL url = new URL(info.url);
		HttpURLConnection conn = null;
		try {
			int code;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				// Otherwise the connection may ask for gzip and report no length.
				conn.setRequestProperty("Accept-Encoding", "identity");
				code = conn.getResponseCode();
			} catch (IOException e) {
				throw new RuntimeException(context.getString(R.string.exc_server_no_response), e);
			}
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new RuntimeException(context.getString(R.string.exc_server_no_file));
			}
			if (code < 200 || code >= 300) {
				throw new RuntimeException(context.getString(R.string.exc_server_no_response));
			}

			long length = -1;
			try {
				length = Long.parseLong(conn.getHeaderField("Content-Length").trim());
			} catch (Exception e) {
				// missing or invalid, handled below
			}
			if (length <= 0) {
				throw new RuntimeException(context.getString(R.string.exc_unkown_file_size));
			}
			info.contentLength = length;

			// After redirects getURL() is the address that answered.
			String fileName = getDispositionFileName(conn.getHeaderField("Content-Disposition"));
			if (TextUtils.isEmpty(fileName)) {
				fileName = Uri.parse(conn.getURL().toString()).getLastPathSegment();
			}
			if (TextUtils.isEmpty(fileName)) {
				fileName = context.getString(R.string.name_tmpfile);
			}
			info.fileName = fileName;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The quoted file name of a Content-Disposition header, as it is; null if none.
	 */
	private static String getDispositionFileName(String disposition) {
		if (disposition == null) {
			return null;
		}
		Matcher m = FILENAME.matcher(disposition);
		return m.find() ? m.group(1) : null;
	}
}
