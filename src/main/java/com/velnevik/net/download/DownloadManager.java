/*
 * Drives one download and shows its progress in a horizontal ProgressDialog and, optionally, a
 * status-bar notification, acting as the OnDownloadListener that DownloadTask calls back.
 * startDownload builds a fresh task with resume enabled. The task then calls onPreExecute to build
 * the dialog and notification, onProgressUpdate for each written chunk, and onPostExecute at the
 * end, which can open the file and passes the result to OnDownloadCompleteListener. The dialog
 * views, the notification and the NotificationManager are created in onPreExecute and reused by
 * the later callbacks, so those callbacks rely on it having run first. stop, also reached by
 * cancelling the dialog, halts the task and clears the notification.
 */
package com.velnevik.net.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevik.R;
import com.velnevik.helper.JQOpenFileHelper;
import com.velnevik.log.JQLogger;

import java.io.File;
import java.text.NumberFormat;

/**
 * 下载帮助类，负责下载任务，如果用户要自己管理，请实现OnDownloadListener，并且执行DownloadTask就行
 */
public class DownloadManager implements OnDownloadListener{
	/**
	 * logger
	 */
	private JQLogger LOG = JQLogger.getLogger(DownloadManager.class, true);

	/**
	 * One fixed id, so every notify call replaces the same status-bar entry and stop can cancel it
	 * without tracking anything else.
	 */
	private static final int NOTIFY_ID = 999;
	
	private Context mContext;

	private DownloadTask mDownloadTask;

	private OnDownloadCompleteListener mOnDownloadCompleteListener;

	/**
	 * Created anew in each onPreExecute; the three views below are looked up inside it and reused
	 * by onProgressUpdate.
	 */
	private ProgressDialog mDownloadProgressDialog;

	private TextView mProgressText;
	private TextView mPercentage;
	private ProgressBar mProgressBar;
	/**
	 * Set only when notifications are enabled; onProgressUpdate and onPostExecute skip the
	 * notification while it is null.
	 */
	private Notification mProgressUpdateNotification;
	/**
	 * Backs the notification's content intent in both initNotification and onPostExecute; the
	 * finished file's URI is put on it only at completion.
	 */
	private Intent mIntentWhenCompleted;
	/**
	 * Percent formatter with no fraction digits in the default locale, e.g. 0.333 formats as 33%.
	 */
	private NumberFormat mProgressPercentFormat;
	private NotificationManager mNotifyManager;
	
	/**
	 * 是否显示任务栏通知
	 */
	private boolean isShowNotification = true;
	/**
	 * Read through isNeedOpenFileOnDownloaded in onPostExecute to decide whether the finished file
	 * is opened at once.
	 */
	private boolean needOpenFileOnDownloaded=true;

	/**
	 * 构造函数
	 * @param context
	 * @param isShowNotification 是否显示通知
	 */
	public DownloadManager(Context context, boolean isShowNotification) {
		this.mContext = context;

		mProgressPercentFormat = NumberFormat.getPercentInstance();
		mProgressPercentFormat.setMaximumFractionDigits(0);
		
		this.isShowNotification = isShowNotification;
		//点击通知时用于打开已下载文件的意图
		mIntentWhenCompleted = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the activity start outside an existing task, as needed when it is launched
		// from a notification or a non-activity Context.
		mIntentWhenCompleted.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * 设置下载完成的回调类
	 * @param onDownloadCompleteListener
	 */
	public void setDownloadCompleteListener(
			OnDownloadCompleteListener onDownloadCompleteListener) {
		this.mOnDownloadCompleteListener = onDownloadCompleteListener;
	}

	/**
	 * 开始下载
	 * @param url
	 * @param filePath
	 */
	public void startDownload(String url, String filePath) {
		// A new task on every call, since an AsyncTask can execute only once; true asks it to
		// continue from a matching temp file.
		mDownloadTask = new DownloadTask(mContext, true, this);
		mDownloadTask.download(url, filePath);
	}

	/**
	 * 设置下载完成后对文件的处理
	 * @param intent 对文件的操作意图
	 */
	public void setIntentWhenCompleted(Intent intent) {
		this.mIntentWhenCompleted = intent;
		// The caller's intent is modified in place and replaces the default view intent for the
		// notification tap, including the file data set in onPostExecute.
		this.mIntentWhenCompleted.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * 停止下载
	 */
	public void stop() {
		// The isCancelled check keeps a repeated stop from cancelling twice; stop clears isAlive
		// so the write loop quits before its next chunk, and cancel(true) interrupts the worker
		// thread.
		if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
			mDownloadTask.stop();
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}
		
		if(mNotifyManager!=null){
			// Runs even when no task exists, so the notification is also removed after a finished
			// download.
			mNotifyManager.cancel(NOTIFY_ID);
		}
	}

	public interface OnDownloadCompleteListener {
		void onDownloadCompleted(String filePath);

	}

	@Override
	public void onException(Exception exception) {
		// Runs on the thread that created the DownloadTask, because the task posts exceptions
		// through its own Handler, so the Toast is shown there.
		LOG.e(exception.getMessage());
		Toast.makeText(
				mContext,
				mContext.getString(R.string.txt_download_exc,
						exception.getMessage()), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPreExecute(DownloadInfo info) {
		mDownloadProgressDialog = new ProgressDialog(mContext);
		mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Backing out of the dialog stops the download and removes the notification.
				stop();
			}
		});

		mDownloadProgressDialog.setTitle(R.string.downloading);
		mDownloadProgressDialog.show();
		// Set after show, so the custom layout replaces the dialog's default content and the
		// findViewById calls below find its ids.
		mDownloadProgressDialog.setContentView(R.layout.jq_progress_dialog_downloading);

		mPercentage = (TextView) mDownloadProgressDialog
				.findViewById(R.id.percentage);
		mProgressBar = (ProgressBar) mDownloadProgressDialog
				.findViewById(R.id.progress);
		mProgressText = (TextView) mDownloadProgressDialog
				.findViewById(R.id.message);
		// The bar runs from 0 to 100, matching the percent computed in onProgressUpdate.
		mProgressBar.setMax(100);
		
		if (isShowNotification) {
			 initNotification();
		}
	}
	
	private void initNotification(){
		mProgressUpdateNotification = new Notification();
		
		
		// The notification reuses the dialog's layout as RemoteViews, so the ids progress, message
		// and percentage address the same widgets in both.
		RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), R.layout.jq_progress_dialog_downloading);
		mProgressUpdateNotification.contentView = remoteView;

		mProgressUpdateNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		mProgressUpdateNotification.icon = R.drawable.jq_downloading;
		// At this point the intent has no file data; onPostExecute sets it and rebuilds this
		// PendingIntent once the file exists.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, mIntentWhenCompleted, 0);
		mProgressUpdateNotification.contentIntent = pendingIntent;
		
		mNotifyManager=(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(NOTIFY_ID, mProgressUpdateNotification);
	}

	@Override
	public void onProgressUpdate(DownloadInfo info) {
		// Updates are skipped until the content length is positive, which also keeps the division
		// below from dividing by zero.
		if (info != null && info.contentLength > 0) {
			String buf = DownloadsFileUtils
					.getFileSizeFriendly(info.downloadLength)
					+ "/"
					+ DownloadsFileUtils
							.getFileSizeFriendly(info.contentLength);
			if(info.downloadLength == info.contentLength){
				buf = mContext.getString(R.string.download_completed);
			}
			mProgressText.setText(buf);
			
			double progress = (double) info.downloadLength
					/ info.contentLength;
			
			SpannableString s = new SpannableString(mProgressPercentFormat
					.format(progress));
			s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s
					.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mPercentage.setText(s);
			mProgressBar.setProgress((int) (progress * 100));
			
			if(mProgressUpdateNotification != null){
				mProgressUpdateNotification.contentView.setProgressBar(R.id.progress, 100, (int) (progress * 100), false);
				mProgressUpdateNotification.contentView.setTextViewText(R.id.message, buf);
				mProgressUpdateNotification.contentView.setTextViewText(R.id.percentage, s);
				
				// Re-posting under NOTIFY_ID updates the existing entry instead of adding a new
				// one.
				mNotifyManager.notify(NOTIFY_ID, mProgressUpdateNotification);
			}
		}
	}

	@Override
	public void onPostExecute(DownloadInfo info) {
		// Dismissed on every outcome, including a failed or stopped download and a null info.
		mDownloadProgressDialog.dismiss();
		//增加判断文件路径非空判断
		// Only a completed download (status 3) has a file at finalPath.
		if(info!=null && info.status == 3 && !TextUtils.isEmpty(info.finalPath)){
			if(isNeedOpenFileOnDownloaded()){
				JQOpenFileHelper openFileHelper=new JQOpenFileHelper(mContext);
				File file=new File(info.finalPath);
				openFileHelper.openFile(file);
			}
			
			if (isShowNotification) {
				// The file's URI becomes the intent data before the PendingIntent is rebuilt, so
				// tapping the notification opens the finished file.
				mIntentWhenCompleted.setData(Uri.fromFile(new File(info.finalPath)));
				 if(mProgressUpdateNotification!=null){
					 PendingIntent pendingIntent= PendingIntent.getActivity(mContext, 0, mIntentWhenCompleted, 0);
					 mProgressUpdateNotification.contentIntent=pendingIntent;
					 mNotifyManager.notify(NOTIFY_ID, mProgressUpdateNotification);
				 }
			}
			
		}
		
		// Called for a failed download as well, with a null path.
		if (mOnDownloadCompleteListener != null && info!=null) {
			mOnDownloadCompleteListener.onDownloadCompleted(info.status == 3 ? info.finalPath : null);
		}
	}

	/* 是否直接打开文件 */
	public boolean isNeedOpenFileOnDownloaded() {
		return needOpenFileOnDownloaded;
	}

	public void setNeedOpenFileOnDownloaded(boolean needOpenFileOnDownloaded) {
		this.needOpenFileOnDownloaded = needOpenFileOnDownloaded;
	}

}
