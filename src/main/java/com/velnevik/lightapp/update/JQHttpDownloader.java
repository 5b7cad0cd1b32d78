/*
 * Downloads a URL into a file on a background thread while a horizontal ProgressDialog shows
 * progress, and can also fetch a URL as GBK text. downloadFile checks for an existing file and
 * creates the parent directory and the file. startDownload then shows the dialog and starts a
 * thread that opens the stream through getInputStreamFromUrl and copies it with write2SDFromInput.
 * The worker thread does not touch the UI. It updates the shared fields fileTotalSize,
 * downloadedSize and errorMsg and posts message codes to mainThreadHandler. The handler reads
 * those fields to update the dialog, show toasts, open the file and call the JQDownloaderListener.
 * Subclasses can override getInputStreamFromUrl to change how the stream is obtained.
 */
package com.velnevik.lightapp.update;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.velnevik.lightapp.util.JQOpenFileHelper;
import com.velnevik.net.HttpConnectionUtils;
import com.velnevik.util.JQFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 基于HTTP的文件下载通用类。
 * 
 *
 */
public class JQHttpDownloader {

    /** 开始下载，计算大小 */
    protected static final int START_DOWNLOAD = 0;
    /** 正在下载 */
    protected static final int DOWNLOADING = 1;
    /** 下载完成 */
    protected static final int DOWNLOADED = 2;
    /** 准备进行文件下载 */
    protected static final int PREV_DOWNLOAD = 3;
    /** 打开文件 */
    protected static final int OPEN_FILE = 4;
    /** 出错常量 */
    protected static final int DOWNLOAD_ERROR = -1;
    
    /**
     * Holds the last URL opened, set by getInputStreamFromUrl or downloadText.
     */
    protected URL url = null;
    /** 文件大小 */
    protected int fileTotalSize;
    /** 下载文件完整路径，含文件名 */
    protected String fullFilePath;
    /** 已下载部分的大小 */
    protected int downloadedSize = 0;
    /** 是否打开文件 */
    protected boolean isOpen;
    /** 出错信息 */
    protected String errorMsg;
    /** 文件下载进度对话框 */
    protected ProgressDialog downloadDialog;
    /** 文件 */
    protected File file;
    /** 上下文对象 */
    protected Context ctx;
    /** 文件下载任务完成接口监听 */
    protected JQDownloaderListener listener;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * downloader. The dialog and toast calls below rely on that being the UI thread.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mainThreadHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case START_DOWNLOAD:
                if (downloadDialog != null) {
                    downloadDialog.setMax(fileTotalSize);
                }
                break;
            case DOWNLOADING:
                if (downloadDialog != null) {
                    // downloadedSize is read when each message is handled, not when it was sent,
                    // so several queued DOWNLOADING messages may all show the latest total.
                    downloadDialog.setProgress(downloadedSize);
                }
                break;
            case DOWNLOADED:
                // Completion actions run only while the dialog is showing and the file still
                // exists; otherwise DOWNLOADED has no visible effect.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                    if (file != null && file.exists()) {
                        Toast.makeText(ctx, "文件下载完成", Toast.LENGTH_SHORT).show();
                        // 如果为下载完就打开，则出现选择文件打开方式
                        if (isOpen) {
                            JQOpenFileHelper openFileHelper = new JQOpenFileHelper(ctx);
                            openFileHelper.openFile(ctx, file);
                        }
                        // 下载完成回调
                        if (listener != null) {
                            listener.completeDownload(file.getAbsolutePath());
                        }
                    }
                }
                break;
            case PREV_DOWNLOAD:
                if (downloadDialog != null) {
                    if (downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                    downloadDialog.show();
                }
                break;
            case DOWNLOAD_ERROR:
                // 将出错信息显示在界面上
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                // 删除已经创建的文件
                if (file != null) {
                    // Deleting the partial file also ends the copy loop in write2SDFromInput at
                    // its next file.exists() check.
                    JQFileUtils.delete(file.toString());
                }
                // 下载出错回调
                if (listener != null) {
                    listener.onError();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 构造函数，初始化上下文对象
     * 
     * @param ctx
     *            上下文对象
     */
    public JQHttpDownloader(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * 给Handler发消息
     * 
     * @param what
     *            消息常量
     */
    protected void sendMessage(int what) {
        // obtainMessage takes a pooled Message, and sending it is allowed from any thread, which
        // lets the worker thread report progress.
        Message msg = mainThreadHandler.obtainMessage();
        msg.what = what;
        mainThreadHandler.sendMessage(msg);
    }

    /**
     * 将InputStream中的字节写入SD卡
     * 
     * @param is
     *            输入流对象
     */
    protected void write2SDFromInput(InputStream is) {
        FileOutputStream outputStream = null;
        Log.i("HttpDownloader", fullFilePath);
        try {
            // 创建文件
            outputStream = new FileOutputStream(file);
            byte buf[] = new byte[4096];
            int len;
            // The loop ends at end of stream (read returns -1) or once the file has been deleted,
            // for example by the error handler.
            while ((len = is.read(buf)) != -1 && file.exists()) {
                outputStream.write(buf, 0, len);
                // Example: three 4096-byte reads followed by a 1000-byte read give downloadedSize
                // 13288, with one DOWNLOADING message per chunk.
                downloadedSize += len;
                sendMessage(DOWNLOADING);
            }
            outputStream.flush();
            // A failure in this block sends DOWNLOAD_ERROR instead.
            sendMessage(DOWNLOADED);
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "文件下载失败";
            sendMessage(DOWNLOAD_ERROR);
        } finally {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动下载文件
     * 
     * @param urlStr
     *            下载URL
     */
    protected void startDownload(final String urlStr) {
        // 下载文件，显示进度
        downloadDialog = new ProgressDialog(ctx);
        // The dialog cannot be closed by touching outside it or pressing back, so it stays up
        // until the handler dismisses it.
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setCancelable(false);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // On cancel, the error path is triggered first, which deletes the partial file and calls
        // onError; cancelDownload is called after that.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                errorMsg = "下载已经取消...";
                sendMessage(DOWNLOAD_ERROR);
                if (listener != null) {
                    listener.cancelDownload();
                }
            }
        });
        // Showing the dialog through the handler queues it ahead of the START_DOWNLOAD and
        // DOWNLOADING messages that the worker thread posts later.
        sendMessage(PREV_DOWNLOAD);
        // 新建独立线程来启动下载文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = getInputStreamFromUrl(urlStr);
                    // Exceptions from opening the stream are reported here with the URL-error
                    // message. Failures during the copy are caught and reported inside
                    // write2SDFromInput.
                    write2SDFromInput(is);
                } catch (Exception e) {
                    errorMsg = "URL出错，请检查能否正常访问到下载URL";
                    sendMessage(DOWNLOAD_ERROR);
                    Log.d("HttpDownloader.URL", urlStr);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                            errorMsg = "URL出错，请检查能否正常访问到下载URL";
                            sendMessage(DOWNLOAD_ERROR);
                            Log.d("HttpDownloader.URL", urlStr);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 接收IS对象
     * 
     * @param urlStr
     *            输入URL
     * @return InputStream对象
     * @throws MalformedURLException
     *             URL错误异常
     * @throws IOException
     *             IO异常
     */
    protected InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException {
        //对于含中文的url编码处理
    	//先将文件名提取出来
	    //对文件名进行URL编码，然后再替换
	    urlStr = HttpConnectionUtils.encodeFileName(urlStr);
	    Log.i("HttpDownloader", "urlStr-->" + urlStr);
        url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        // getContentLength returns -1 when the server sends no length, and that value becomes the
        // dialog maximum.
        fileTotalSize = conn.getContentLength();
        // START_DOWNLOAD is sent only after the connection has succeeded, so the dialog maximum is
        // set before any progress message arrives.
        sendMessage(START_DOWNLOAD);
        return is;
    }

    /**
     * 下载文件
     * 
     * @param urlStr
     *            下载URL
     * @param fullFilePath
     *            完整文件路径，含文件名
     * @param isOpen
     *            是否打开文件
     */
    public void downloadFile(String urlStr, String fullFilePath, boolean isOpen) {
        // Both values are stored first because the handler reads them later, after the worker
        // thread finishes.
        this.isOpen = isOpen;
        this.fullFilePath = fullFilePath;
        // 如果文件已经存在，则不再下载
        File file = new File(fullFilePath);
        // An existing file counts as already downloaded, and no network access happens. With
        // isOpen it is opened without calling the listener; otherwise completeDownload receives
        // the path.
        if (file.exists()) {
            this.file = file;
            if (isOpen) {
                Toast.makeText(ctx, "文件已经存在，系统将自动为您打开", Toast.LENGTH_SHORT).show();
                JQOpenFileHelper openFileHelper = new JQOpenFileHelper(ctx);
                openFileHelper.openFile(ctx, file);
            } else {
                Toast.makeText(ctx, "该文件已经存在...", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.completeDownload(fullFilePath);
                }
            }
        } else {
            // 否则，创建目录和文件，开启下载进程
            // 如果已经存在目录对象
            if (file.isDirectory()) {
                // A directory at the target path is reported through the handler, and the method
                // returns before any dialog or thread is created.
                errorMsg = "存储对象必须是文件，请联系相关开发人员";
                sendMessage(DOWNLOAD_ERROR);
                return;
            }
            // 创建文件所在目录
            File dir = new File(file.getParent());
            if (!dir.exists()) {
                JQFileUtils.createDir(file.getParent());
            }
            // 创建文件
            try {
                // The new file is kept in this.file, which write2SDFromInput writes to and the
                // handler checks or deletes.
                this.file = JQFileUtils.createFile(fullFilePath);
            } catch (IOException e) {
                errorMsg = "创建文件失败";
                sendMessage(DOWNLOAD_ERROR);
                return;
            }
            // 启动下载
            startDownload(urlStr);
        }
    }

    /**
     * 下载文本，并返回文本字符串
     * 
     * @param urlStr
     *            文本的url
     * @return 下载的内容的字符串
     */
    public String downloadText(String urlStr) {
        StringBuffer sb = new StringBuffer();
        String line = null;
        BufferedReader buffer = null;
        // Runs synchronously on the caller's thread with no dialog or handler messages. Any
        // exception is printed, and whatever text was read so far, possibly empty, is returned.
        try {
            url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "GBK"));
            while ((line = buffer.readLine()) != null) {
                // Each line is rejoined with CRLF, so a body of "a\nb" comes back as "a\r\nb\r\n".
                sb.append(line + "\r\n");
            }
            urlConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                buffer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    /**
     * 设置文件下载回调接口
     * @param listener
     */
    public void setDownloaderListener(JQDownloaderListener listener) {
        // The listener is read when each handler message runs, so it may be set after a download
        // has started.
        this.listener = listener;
    }
    
    /**
     * 文件下载任务监听接口，完成、取消和出错时均会回调。
     *
     */
    public interface JQDownloaderListener {
        
        /**
         * 完成下载，回调参数为下载完成的文件路径
         * @param filePath 完成下载的文件路径
         */
        public void completeDownload(String filePath);
        
        /**
         * 取消下载
         */
        public void cancelDownload();
        
        /**
         * 下载异常回调
         */
        public void onError();
    }
}
