/*
 * Splash screen that sets up storage paths, loads the startup configuration and, on first launch,
 * unpacks the bundled resource package and checks the database before handing off to MainActivity.
 * A second path checks the server's resource version. checkResourceVersion posts a request, and
 * its callback passes the reply to checkUpdate, which compares versions and asks the user whether
 * to update. downloadFile then fetches the new package into the cache directory and restarts the
 * application when the download completes. Every branch that does not restart ends in
 * startMainActivity, which forwards the launch extras and finishes this activity.
 */
package com.velnevik.lightapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.velnevik.baseclass.net.ext.JQNetworkHelperExt;
import com.velnevik.baseclass.util.ReDownloadTask;
import com.velnevik.common.JQDeviceInformation;
import com.velnevik.common.ResultData;
import com.velnevik.helper.JQUpdateHelper;
import com.velnevik.lightapp.common.AssetsFileUtil;
import com.velnevik.lightapp.common.SharePreferencesUtil;
import com.velnevik.lightapp.frame.LightApplication;
import com.velnevik.lightapp.model.InitClass;
import com.velnevik.lightapp.parsers.InitParser;
import com.velnevik.lightapp.util.AppUtils;
import com.velnevik.lightapp.util.CheckDB;
import com.velnevik.ui.JQUICallBack;
import com.velnevik.util.JQFileUtils;
import com.velnevik.util.ZipRarUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
    /**
     * Parsed startup configuration that supplies the update server base URL and the local resource
     * version, so it must be set before any update method runs.
     */
    InitClass initClass;
    private TextView version;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        // Both paths are set first because unzipSourcePackage and downloadFile build file paths
        // from them.
        FilePath.path = this.getExternalDir(this);
        FilePath.cachePath = this.getExternalCacheDir(this);
        LightApplication.getInst().addActivity(this);
        // Read before parsing so the first-use branch below knows whether to unpack resources.
        boolean isFirst = SharePreferencesUtil.checkFirstUse(this);
        version = (TextView)findViewById(R.id.loading_version_tv);
        version.setText("版本:" + AppUtils.getVersionName(this,this.getPackageName()));
        // Any failure in parsing, unpacking or the database check is only logged, and the app
        // still goes on to MainActivity.
        try {
            initClass = InitParser.parseInitXml(LoadingActivity.this);
            if(isFirst)
            {
                // On first use, unpacking runs before the database check.
                unzipSourcePackage();// 重新解压资源包
                CheckDB checkDB = new CheckDB(LoadingActivity.this);
                checkDB.check();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after the try block so MainActivity starts whether or not setup succeeded.
        startMainActivity();
    }

    /** 检查资源文件版本 */
    private void checkResourceVersion(){
        // Posts a request without encryption or a progress indicator to the
        // getAppResourceVersion_v11 endpoint under the configured update URL, with the IMEI in the
        // deviceid field. The session id is cleared before sending, and any exception thrown while
        // building or sending is only logged.
        try {
            String param = "{\"biz\":{\"appcode\":\"com.jianq.cdbsoa\"},\"sys\":{\"appcode\":\"moa\",\"compressdata\":\"false\",\"encryptdata\":\"false\",\"keycode\":\"YOUR_KEYCODE\",\"devicetype\":\"android\",\"deviceid\":\""+ JQDeviceInformation.getIMEI()+"\",\"method\":\"\"}}";
            JQNetworkHelperExt networkHelper = new JQNetworkHelperExt(this);
            networkHelper.open("post", initClass.getUpdateUrl() + "getAppResourceVersion_v11");
            networkHelper.setPostEncoding("UTF-8");
            networkHelper.setResultEncoding("UTF-8");
            networkHelper.setEncryptRequired(false);// 不加密
            networkHelper.progress = false;// 不带进度条
            JQNetworkHelperExt.setXMasSessionId(null);
            networkHelper.setCallBack(new JQUICallBack() {
                @Override
                public void callBack(ResultData result) {
                    // A null, cancelled or failed result skips the update check and goes straight
                    // to MainActivity; only a successful result's string data reaches checkUpdate.
                    if(null == result){
                        startMainActivity();
                    }else if(result.isCancel){
                        startMainActivity();
                    }else if(result.hasError())
                    {
                        startMainActivity();
                    }
                    else{
                        checkUpdate(result.getStringData());
                    }
                }
            });
            networkHelper.send(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides from the server reply whether to offer a resource update. An empty or null reply, or
     * JSON that fails to parse, leads to MainActivity.
     */
    private void checkUpdate(String response){
        if(TextUtils.isEmpty(response)){
            startMainActivity();
        }else{
            try {
                JSONObject jobj = new JSONObject(response);
                if(jobj.has("resourcesVersion")){
                    JQUpdateHelper updateHelper = new JQUpdateHelper(this);

                    // JQUpdateHelper compares the server's resourcesVersion with the local version
                    // from initClass. When it reports an update the user gets a dialog; otherwise
                    // MainActivity starts.
                    if(updateHelper.checkUpdate(jobj.getString("resourcesVersion"), initClass.getResVersion())){
                        // Read before the dialog is built so the listener can capture it as a
                        // final local. A missing key throws JSONException and lands in the catch
                        // below.
                        final String resourcesFileName = jobj.getString("resourcesFileName");
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                        builder.setTitle("温馨提示：");
                        builder.setMessage("有新的资源文件，是否要更新？");
                        // Choosing update starts the download, and declining continues to
                        // MainActivity.
                        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadFile(resourcesFileName);
                            }
                        });
                        builder.setNegativeButton("不更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startMainActivity();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        startMainActivity();
                    }
                }
            } catch (JSONException e) {
                startMainActivity();
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the named resource package to cachePath/source.zip. Any old copy at that path is
     * deleted first so the download starts from an empty file.
     */
    public void downloadFile(String fileName) {
        JQFileUtils.delete(FilePath.cachePath + File.separator + "source.zip");
        String deviceID = "";
        // On Android 10 (API 29) and later the deviceid field is sent empty; older versions send
        // the IMEI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceID = "";
        } else {
            deviceID = JQDeviceInformation.getIMEI();
        }
        String param;
        // Builds a body of the form {"biz":{...},"sys":{...}}, where biz names the file and sets
        // type appFile. If building it throws, the method starts MainActivity and returns without
        // downloading.
        try {
            JSONObject biz = new JSONObject();
            biz.put("fileName", fileName);
            biz.put("type", "appFile");
            JSONObject sys = new JSONObject();
            sys.put("appcode", "moa");
            sys.put("compressdata", "false");
            sys.put("encryptdata", "false");
            sys.put("keycode", "YOUR_KEYCODE");
            sys.put("devicetype", "android");
            sys.put("deviceid", deviceID);
            sys.put("method", "");
            JSONObject request = new JSONObject();
            request.put("biz", biz);
            request.put("sys", sys);
            param = request.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            startMainActivity();
            return;
        }
        ReDownloadTask task = new ReDownloadTask(this);

        task.setDownloaderListener(new ReDownloadTask.JQDownloaderListener()
        {
            @Override
            public void onError(int code) {
                // Only error codes of 5 or above lead to MainActivity; a code below 5, such as 3,
                // leaves this screen showing with no navigation.
                if(code>=5){
                    startMainActivity();
                }
            }

            @Override
            public void completeDownload() {
                try {
                    // A failing toast is caught so it cannot stop the restart below.
                    Toast.makeText(LoadingActivity.this, "正在解压，请稍后...", Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
                // On completion the application is restarted instead of going to MainActivity, and
                // this activity is then finished.
                LightApplication.getInst().restart(true);
                LoadingActivity.this.finish();
            }

            @Override
            public void cancelDownload() {
                startMainActivity();
            }
        });

        // The JSON body is handed to the download task as the string xmas-json=<body>.
        task.download(initClass.getUpdateUrl() + "resourceFileDownload_v11", "xmas-json=" + param, FilePath.cachePath + File.separator + "source.zip");
    }

    /**
     * Forwards the incoming launch extras (appCode, userCode, content, sendTime, userName,
     * passWord) to MainActivity, and a missing sendTime becomes 0. Each group is wrapped
     * separately, so a failure in the first group does not stop the credentials from being copied.
     */
    public void startMainActivity(){

        Intent intent = new Intent(LoadingActivity.this, MainActivity.class);

        try{
            intent.putExtra("appCode", getIntent().getStringExtra("appCode"));
            intent.putExtra("userCode", getIntent().getStringExtra("userCode"));
            intent.putExtra("content", getIntent().getStringExtra("content"));
            intent.putExtra("sendTime", getIntent().getLongExtra("sendTime", 0l));
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            intent.putExtra("userName", getIntent().getStringExtra("userName"));
            intent.putExtra("passWord", getIntent().getStringExtra("passWord"));
        }catch (Exception e){
            e.printStackTrace();
        }

        startActivity(intent);
        // Finishing removes the loading screen so pressing back in MainActivity does not return
        // here.
        this.finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Acts only when source.zip exists in the assets and the copy succeeds. It then extracts
     * FilePath.path/source.zip into FilePath.path itself, and IO errors are logged and skipped.
     */
    private void unzipSourcePackage() {
        try
        {
            if (AssetsFileUtil.checkFileExists(this, "source.zip"))
            {
                if (AssetsFileUtil.copyToApplicationDir(this, "source.zip"))
                {
                    String zipFile = FilePath.path + File.separator + "source.zip";// 资源文件压缩包路径
                    String outPath = FilePath.path;// 解压路径
                    unzipFile(zipFile, outPath);// 解压资源文件压缩包到指定目录
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false instead of throwing when extraction fails for any reason.
     */
    public boolean unzipFile(String zipFile, String outPath)
    {
      try {
          ZipRarUtils.unzip(zipFile, outPath);
          return true;
      } catch (Exception e) {
         e.printStackTrace();
          return false;
      }
    }

    // 获取外部存储中的应用文件目录，不可用时退回到默认路径
    private String getExternalDir(Context context) {
        // Returns the app-specific external files directory, or builds the usual path by hand when
        // the platform returns null. For package com.velnevik.lightapp the fallback is <external
        // storage>/Android/data/com.velnevik.lightapp/files.
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {      //8
            File file = context.getExternalFilesDir(null);
            if (file != null) {
                path = file.getAbsolutePath();
            }
        }
        if (path == null) {
            path = "/Android/data/" + context.getPackageName() + File.separator + "files";
            path = Environment.getExternalStorageDirectory().getPath() + path;
        }
        return path;
    }
    /**
     * Same approach as getExternalDir but for the cache directory, so the fallback path ends in
     * /cache.
     */
    private String getExternalCacheDir(Context context) {
        String path = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {      //8
            File file = context.getExternalCacheDir();
            if (file != null) {
                path = file.getAbsolutePath();
            }
        }
        if (path == null) {
            path = "/Android/data/" + context.getPackageName() + File.separator + "cache";
            path = Environment.getExternalStorageDirectory().getPath() + path;
        }
        return path;
    }




}
