/*
 * Wraps android.util.Log with loggers cached per simple class name, whose level comes from an
 * optional JSON config on external storage, and can also append to daily log files. The static
 * initializer loads the config list once. getLogger then finds or builds a logger, taking its
 * level from the first deciding config entry or from the global level, and on request opens append
 * writers for the day's normal and error files. Each log call checks both the global and instance
 * levels, sends the message to logcat, then writes a line to the matching file writer if one is
 * open. The static helpers list and delete files in the directory recorded by the last
 * file-enabled getLogger call.
 */
package com.velnevik.log;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnevik.misc.StringEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日志输出类,增加了文件输出，通过SDCard上的logger.json文件配置日志等级
 * 日志文件统一的存放在SDCard/[packageName]/log/yyyy-MM-dd.log
 * 注意：使用此类后需要配置读写SDCard权限
 *
 */
public class JQLogger {

	private static final String TAG = "JQLogger";

	public static String packageName = "company.example";

	/**
	 * Arguments are positional: %1$s is the storage root, %2$s the yyyy-MM-dd date and %3$s
	 * packageName, so root R, date D and package P give R/P/log/D.log.
	 */
	public final static String LOG_FILE_PATH_DEFAULT = "%1$s/%3$s/log/%2$s.log";
	public final static String LOG_FILE_PATH_ERROR = "%1$s/%3$s/log/%2$s-error.log";

	/**
	 * Set only by getLogger with outputFile true; until then listLogFiles returns null.
	 */
	public static File mLogFileDir;

	/**
	 * Stays null when storage isn't mounted or logger.json is absent or unreadable, and then every
	 * new logger takes the global level.
	 */
	private static List<LogConfig> mConfigs; // 默认配置
	private LogLevel mLevel; // 当前等级
	private static LogLevel mCurrentLogLevel = LogLevel.LOG_LEVEL_DEBUG;

	/**
	 * Keyed by simple class name alone, so same-named classes in different packages share one
	 * logger and its level; getLogger rebuilds an entry whose soft reference has been cleared.
	 */
	private static HashMap<String, SoftReference<JQLogger>> mCacheLogger = new HashMap<String, SoftReference<JQLogger>>();

	private OutputStreamWriter mWriter;
	private OutputStreamWriter mErrorWriter;

	private String mDefaultTag; // 标签

	private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat mTimeFormatter = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * getLogger opens a file writer only when this field is null, so a writer set here is kept.
     */
    public void setLogWriter(OutputStreamWriter writer){
        this.mWriter = writer;
    }

	private JQLogger(String tag, LogLevel level) {
		mDefaultTag = tag;
		mLevel = level;
	}

	static {
		// Runs once at class load, so edits to logger.json made later are not seen.
		initConfig();
	}

	/**
	 * 获取JQLogger实例
	 *
	 * @param cls
	 *            调用类
	 * @param outputFile
	 *            是否同时输出到文件
	 */
	public static JQLogger getLogger(Class<?> cls, boolean outputFile) {
		String key = cls.getSimpleName();
		JQLogger logger = null;
		Package pck = cls.getPackage();
		String thePackageName = "";
		if (pck != null) {
			thePackageName = pck.getName();
		}

		if (!mCacheLogger.containsKey(key)) {
			logger = newInstance2Cache(key, thePackageName);
		} else {
			logger = mCacheLogger.get(key).get();
			if (logger == null) {
				logger = newInstance2Cache(key, thePackageName);
			}
		}

		// Writers open at most once per instance, so a cached logger keeps appending to the file
		// of the day it was opened; a rebuilt instance opens fresh ones.
		if (outputFile) {
			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
				String rootPath = android.os.Environment.getExternalStorageDirectory().getPath();
				String path = String.format(LOG_FILE_PATH_DEFAULT, rootPath, mDateFormatter.format(new Date()),
						packageName);
				String pathError = String.format(LOG_FILE_PATH_ERROR, rootPath, mDateFormatter.format(new Date()),
						packageName);
				// On IOException the logger is still returned, and any writer left null makes the
				// file writes skip silently.
				try {
					File file = new File(path);
					mLogFileDir = file.getParentFile();
					if (!mLogFileDir.exists()) {
						mLogFileDir.mkdirs();
					}
					if (logger.mWriter == null) {
						logger.mWriter = new FileWriter(path, true);
					}
					if (logger.mErrorWriter == null) {
						logger.mErrorWriter = new FileWriter(pathError, true);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(JQLogger.class.getSimpleName(), e.getMessage());
				}
			}
		}

		return logger;
	}

	/**
	 * 获取JQLogger实例
	 *
	 * @param cls
	 *            调用类
	 */
	public static JQLogger getLogger(Class<?> cls) {
		return getLogger(cls, false);
	}

	/**
	 * The loop stops at the first filter equal to the class's simple name or ending in ".*"; other
	 * filters are passed over.
	 */
	private static JQLogger newInstance2Cache(String key, String packageName) {
		LogConfig matchedConfig = null;
		if (mConfigs != null) {
			for (LogConfig config : mConfigs) {
				// 类名匹配
				if (key.equals(config.filter)) {
					matchedConfig = config;
					break;
				}
				// 模糊匹配，第一条包名过滤决定结果
				if (!StringEx.isNullOrEmpty(config.filter)) {
					// The first wildcard entry ends the search whether it matches or not, so later
					// entries are never consulted. For "com.velnevik.*" the prefix is "com.velnevik",
					// and startsWith also accepts "com.velnevikx".
					if (config.filter.endsWith(".*")) {
						String packageFilter = config.filter.substring(0, config.filter.lastIndexOf('.'));
						if (packageName.startsWith(packageFilter)) {
							matchedConfig = config;
						}
						break;
					}
				}
			}
		}

		JQLogger logger = null;
		// An entry with a null logLevel falls back to the global level read at creation time.
		if (matchedConfig != null && matchedConfig.logLevel != null) {
			logger = new JQLogger(key, matchedConfig.logLevel);
		} else {
			// 全局配置
			logger = new JQLogger(key, mCurrentLogLevel);
		}
		mCacheLogger.put(key, new SoftReference<JQLogger>(logger));
		return logger;
	}

	// 从sdcard导入配置文件logger.json
	private static void initConfig() {
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			// This directory name is fixed and does not follow the packageName field used for log
			// paths.
			String path = android.os.Environment.getExternalStorageDirectory().getPath() + "/company.example/logger.json";
			File file = new File(path);
			if (file.exists()) {
				try {
					FileReader reader = new FileReader(file);
					Gson gson = new Gson();
					// Expects a JSON array of objects whose logLevel and filter keys fill
					// LogConfig's fields.
					mConfigs = gson.fromJson(reader, new TypeToken<List<LogConfig>>() {
					}.getType());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e(TAG, "failed to load Logger.json on SDCard.", e);
				} catch (JsonParseException e) {
					Log.e(TAG, "failed to load Logger.json on SDCard.", e);
				}
			}
		}
	}

	/**
	 * 设置全局日志等级
	 *
	 * @param level
	 *            LogLevel
	 */
	public static void setGlobalLogLevel(LogLevel level) {
		// Existing loggers feel this at once, because isLoggable reads the global level on every
		// call.
		mCurrentLogLevel = level;
	}

	/**
	 * 获取全局日志等级设定
	 */
	public static LogLevel getGlobalLogLevel() {
		return mCurrentLogLevel;
	}

	public void e(String msg) {
		e(mDefaultTag, msg);
	}

	public void e(Throwable e) {
		e(mDefaultTag, e);
	}

	/**
	 * msg reaches only logcat; the error file gets the throwable's stack trace and message
	 * instead.
	 */
	public void e(String msg, Throwable e) {
		if (isLoggable(LogLevel.LOG_LEVEL_ERROR)) {
			Log.e(mDefaultTag, msg, e);
			write2ErrFile(mDefaultTag, e);
		}
	}

	public void w(String msg) {
		w(mDefaultTag, msg);
	}
	 
	public void d(String msg) {
		d(mDefaultTag, msg);
	}
	
	public void w(String tag, String msg) {
		if (isLoggable(LogLevel.LOG_LEVEL_WARN)) {
			Log.w(tag, msg);
			writeFile("W", tag, msg);
		}
	}

	private void writeFile(String level, String tag, String msg) {
		// Tag "Foo", level "W" and message "hi" give "W:Foo", a tab, the MM-dd HH:mm:ss time, a
		// tab and "hi", ended by CRLF; flushing per line puts each entry on disk straight away.
		String logmsg = level + ":" + tag + "\t" + mTimeFormatter.format(new Date()) + "\t" + msg;
		if (mWriter != null) {
			try {
                mWriter.write(logmsg + "\r\n");
				mWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void write2ErrFile(String tag, String msg) {
		// Error-file lines carry no level prefix, unlike writeFile's lines.
		String logmsg = tag + "\t" + mTimeFormatter.format(new Date()) + "\t" + msg;
		if (mErrorWriter != null) {
			try {
				mErrorWriter.write(logmsg + "\r\n");
				mErrorWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void write2ErrFile(String tag, Throwable throwable) {
		String logmsg = tag + "\t" + mTimeFormatter.format(new Date()) + "\t"
				+ (throwable != null ? throwable.getMessage() : null);
		// A null throwable writes nothing to the file, though logcat still gets the message.
		if (mErrorWriter != null && throwable != null) {
			try {
				// The stack trace goes to the same writer ahead of the summary line, and the flush
				// below pushes both out.
				throwable.printStackTrace(new PrintWriter(mErrorWriter));
				mErrorWriter.write(logmsg + "\r\n");
				mErrorWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void d(String tag, String msg) {
		if (isLoggable(LogLevel.LOG_LEVEL_DEBUG)) {
			Log.d(tag, msg);
			writeFile("D" , tag, msg);
		}
	}

	public void e(String tag, String msg) {
		if (isLoggable(LogLevel.LOG_LEVEL_ERROR)) {
			Log.e(tag, msg);
			write2ErrFile(tag, msg);
		}
	}

	public void e(String tag, String msg, Throwable e) {
		if (isLoggable(LogLevel.LOG_LEVEL_ERROR)) {
			Log.e(tag, msg, e);
			write2ErrFile(tag, e);
		}
	}

	public void i(String tag, String msg) {
		if (isLoggable(LogLevel.LOG_LEVEL_INFO)) {
			Log.i(tag, msg);
			writeFile("I", tag, msg);
		}
	}
	
	public void i(String msg) {
		i(mDefaultTag, msg);
	}
	
	public void r(String msg){
		
	}
	
	public LogLevel getLogLevel() {
		return mLevel;
	}

	public void setLogLevel(LogLevel level) {
		mLevel = level;
	}

	/**
	 * Output is gated by the static global level and by this instance's mLevel. A message is
	 * emitted when both values are at least the message level's value.
	 */
	private boolean isLoggable(LogLevel level) {
		// With illustrative values global 3, instance 5 and message 4, the minimum 3 is below 4,
		// so the message is dropped.
		return Math.min(mCurrentLogLevel.getValue(), mLevel.getValue()) >= level.getValue();
	}

	public String getDefaultTag() {
		return this.mDefaultTag;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (mWriter != null) {
			try {
				mWriter.close();
				mErrorWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mWriter = null;
		}
	}

	/**
	 * Returns null rather than an empty array when the directory is unknown, missing or empty.
	 */
	public static File[] listLogFiles() {
		if (mLogFileDir == null || !mLogFileDir.exists()) {
			return null;
		}
		String fileNames[] = mLogFileDir.list();
		if (fileNames != null && fileNames.length > 0) {
			File files[] = new File[fileNames.length];
			for (int i = 0; i < files.length; i++) {
				files[i] = new File(mLogFileDir.getPath() + "/" + fileNames[i]);
			}
			return files;
		}
		return null;
	}

	public static void clearUpLogFiles() {
		File files[] = listLogFiles();
		if (files != null) {
			for (File file : files) {
				try {
					if (file.delete()) {
						Log.i(TAG, "delete succeed: " + file.getPath());
					} else {
						Log.w(TAG, "delete failed: " + file.getPath());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * nowTime is cut to today's midnight by a format-and-parse round trip, and each file's date is
	 * the first yyyy-MM-dd in its name; with expireDay 7, a file 8 days old differs by 8 days'
	 * milliseconds and is deleted, while one exactly 7 days old is kept. Files without a date in
	 * the name are never deleted.
	 */
	public static void clearUpLogFiles(int expireDay) {
		File files[] = listLogFiles();
		long nowTime = System.currentTimeMillis();
		try{
			String now = mDateFormatter.format(new Date());
			// If this parse fails, nowTime stays the current instant instead of midnight.
			nowTime = mDateFormatter.parse(now).getTime();
		}catch (ParseException e){
            e.printStackTrace();
        }
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				Matcher m = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})").matcher(fileName);
				if(m.find()){
					String fileDate = m.group(1);
					try {
						long fileTime = mDateFormatter.parse(fileDate).getTime();
						if (nowTime - fileTime > 1000L * 24 * 60 * 60 * expireDay) {
							if (file.delete()) {
								Log.i(TAG, "delete succeed: " + file.getPath());
							} else {
								Log.w(TAG, "delete failed: " + file.getPath());
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
