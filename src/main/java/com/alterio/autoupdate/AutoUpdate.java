/*
 * Drives the startup update flow of an Android game. Check leads to ReadVersionUrl, and then a
 * background InitVariable fetches the server's version properties into the static XMLConfig.
 * InitVariable posts codes to mHandler, whose looper thread then unpacks bundled assets, queues
 * resource zips or an APK for ResourceLoader, or enters the game. Most state is static (config,
 * activity, context, dialog, resPath), so a constructor must run before Check or any static helper
 * such as getSDPath. Local progress is kept as small text files under
 * getSDPath()+config.dirbase+"config/", and mHandler is passed to ResourceLoader together with
 * each task list.
 */
package com.alterio.autoupdate;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.alterio.common.activity.BaseActivity;
import com.alterio.common.config.AppConfig;
import com.alterio.common.inface.SDKManager;
import com.alterio.sdk.util.ParseXML;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.UtilMD5;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every static field is shared by all instances, so building a second AutoUpdate replaces
 * activity, config and context for every static method, including downloads already queued.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class AutoUpdate
{
    // Set by copyAssetsResToSdCard and cleared in the 10000015 branch. It marks that the next
    // completion belongs to the assets copy, not to a download.
    private boolean apkUnzipable;
    // Filled field by field in InitVariable and replaced wholesale when the descriptor switches to
    // testverurl. Static helpers such as getResUrl and IsContinueDownLoad read whatever instance
    // is current.
    public static XMLConfig config;
    // Holds the last resume record loaded by IsContinueDownLoad, and is null when no readable
    // record was found at that path.
    public static Config downloadxml;
    static String MKDIR = "";
    static String DATA_PATH = "";
    // The task queue handed to ResourceLoader.init. createDownLoadTask appends a download task
    // followed by its unzip task, and createExtpackageDownloadTask clears the queue before adding
    // its own pair.
    private Vector<Task> allTask = new Vector<Task>();
    // Both timeouts are in milliseconds: 100000 ms is 100 s to connect and 300000 ms is 300 s to
    // read. They apply to the descriptor probe in InitVariable.
    static final int OVARTIME_CONNECT = 100000;
    static final int OVARTIME_READ = 300000;
    // Chunk size for reading the small config text files (version8.txt, urlxml.txt, apktemp.txt)
    // into memory.
    int BUFF_SIZE = 1024;
    ProgressDialog proDialog = null;
    // The one progress view that is tracked. showWaitDialog closes the previous view before
    // replacing it, and the handler branches close it when work ends.
    static WelcomeLoadingView dialog;
    static String Version_Path = "";
    static String fromVersionDir = "";
    static String[] _iMkDirs;
    private Properties pro;
    public static BaseActivity activity = null;
    // Cache for the storage root chosen by getSDPath. It stays empty until the first getSDPath
    // call, which also persists the value in preferences.
    private static String resPath;
    // Raised on 10000039 so that the shared 10000015 completion is routed to the extra-package
    // callback instead of the game start.
    static boolean extpackageDownloading = false;
    // Application context used by firstRecordResPath and findExistingResPath for storage queries.
    // It is only set in the constructors.
    private static Context context;
    // Set only by the six-argument constructor and checked by eventCount.
    static String channel;
	
    // Publishes the activity and context to the static fields and starts a fresh XMLConfig that
    // holds the production and test descriptor URLs. ReadVersionUrl may later overwrite verurl
    // from a local file.
    public AutoUpdate(BaseActivity mInstance, int iResID, String verUrl,String testVerUrl, Context mContext)
    {
        activity = mInstance;
        config = new XMLConfig();
        config.verurl = verUrl;
        config.testverurl = testVerUrl;
        context = mContext;
    }
    // Same setup as the other constructor, but also records the channel name that eventCount
    // checks.
    public AutoUpdate(BaseActivity mInstance, int iResID, String verUrl,String testVerUrl, Context mContext,String eventChannelName)
    {
    	channel = eventChannelName;
    	activity = mInstance;
    	config = new XMLConfig();
        config.verurl = verUrl;
        config.testverurl = testVerUrl;
        context = mContext;
    }

    // Public entry point. It reports a start event, then stops with an exit-on-OK dialog when
    // external storage is not mounted; otherwise it proceeds to Begin.
    public void Check()
		{

				// Events use one shape throughout: what 202 and a Bundle carrying event_name and
				// event_value, handed to SDKManager.sendMessage.
				Message msg = new Message();
				msg.what = 202;
				Bundle bundle = new Bundle();
				bundle.putString("event_name", "qd");
				bundle.putString("event_value", "启动");
				msg.setData(bundle);
				SDKManager.sendMessage(msg);

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_no_sdcard")));
        }
        else
        {
            // getAvailableMemorySize() returns megabytes of free RAM, so 200 means 200 MB. The
            // toast is only a warning, and Begin runs either way.
            if (this.getAvailableMemorySize() < 200)
            {
                Toast.makeText(activity, activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_money_short")),
                               Toast.LENGTH_SHORT).show();
            }
            Begin();
        }

    }

    // The no-argument Handler binds to the looper of the thread that constructs AutoUpdate.
    // InitVariable runs on a worker thread and posts codes here, so dialogs and task setup happen
    // back on that looper.
    public Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                // InitVariable sends 10000010 when there are several sections and 10000028 when
                // there is one, and selectServerSuccess sends 10000028 after setting serverip.
                // Both codes pass through the maintenance gate in chackCopyRes.
                case 10000010:
                    chackCopyRes();
                    break;

                case 10000011: //资源库连接失败

                    DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_server_connection_failed")));

                    break;

                // Reruns resUpdate directly, skipping the maintenance check and the assets-copy
                // decision in Start.
                case 10000012:
                    resUpdate();
                    break;

                case 10000015: //所有资源已更新
                    //完成这个就表示所有的资源都已经更新完毕了

                    if (apkUnzipable)
                    {
                        int resAllVersion = getResAllVersion();
                        if (resAllVersion != -1)
                        {
                            config.curresver = resAllVersion;
                            SaveLocalVer();
                        }
                        save_isFirst();
                        apkUnzipable = false;
                        Start();
                    }
                    else
                    {
                    	
                    	//首包也更新过了.
                        if (config.curresver == (AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated : config.svrresver ))
                        {
                        	// The finished run was the extra package. The flag is cleared first,
                        	// the saved app state file is removed, Unity is notified, and the
                        	// progress view is closed without starting the game again.
                        	if(extpackageDownloading){
                        		extpackageDownloading = false;
                        		
                        		AppStateSaved.deleteAppStateFile();
                        		
                        		onExtPackageDownloaded();
                				if (dialog!=null){
                					dialog.colseDialog();
                				}
                        	}else{
	                            // Both outcomes first report the same completion event. Then
	                            // either the downloaded APK is installed, which ends the process,
	                            // or the game is entered.
	                            if (needInstallApk)
	                            {
	                            	
		                            	Message msg2 = new Message();
										msg2.what = 202;
										Bundle bundle = new Bundle();
										bundle.putString("event_name", "gxwc");
										bundle.putString("event_value", "更新完成");
										msg2.setData(bundle);
										SDKManager.sendMessage(msg2);
										
	                                installAPK();
	                                	
	                            }
	                            else
	                            {
	                            	
									Message msg2 = new Message();
									msg2.what = 202;
									Bundle bundle = new Bundle();
									bundle.putString("event_name", "gxwc");
									bundle.putString("event_value", "更新完成");
									msg2.setData(bundle);
									SDKManager.sendMessage(msg2);
									
	                                StartMainGame();
	                                
	                            }
                        	}
                        }
                        else
                        {
                            DDLMessageBox(activity.getString(ResourceUtil.getStringId(activity, "ddl_version_exception_tip")));
                        }
                    }
                    break;

                // Network-failure dialog; like every DDLMessageBox, confirming it exits the
                // process.
                case 10000023: //无法连接到更新服务器
                    DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_network_error")));
                    break;
                // Sent by resUpdate when the APK URL is a store page instead of a direct file. The
                // dialog's buttons exit after optionally opening the store.
                case 10000040: //更新GP新版本
                    confirmUpdateAPKFromGP(10000040);
                    break;
                // Attaches the cancel confirmation to the current progress view. dialog must
                // already exist when this code arrives.
                case 10000036:
                    //添加取消下载的监听
                    addCancelExtPackageListener();
                    break;
                // The flag is raised before the task is created so that the 10000015 completion is
                // recognised as the extra package.
                case 10000039:
                    //开始下载附加包
                    extpackageDownloading = true;
                    createExtpackageDownloadTask();
                    break;
                // Clears the download flag and closes the progress view. Stopping the loader
                // itself happens in the confirmation dialog of cancelExtPackageMessageBox.
                case 10000035:
                    //停止下载附加包
                    if (extpackageDownloading){
                    	extpackageDownloading = false;
                    }
                    if (dialog!=null)
                    {
                        dialog.colseDialog();
                    }
                    break;
                // Posted by InitVariable after it swaps config for the test descriptor, so the
                // whole parse runs again against the new URL.
                case 10000029: //执行全局变量初始化
                    InitVariableInThread();
                    break;
                case 10000028:
                    chackCopyRes();
                    break;
                default:
                    break;

            }
        }
    };

    // ReadVersionUrl may replace verurl with the contents of urlxml.txt. An IOException while
    // reading, or an empty URL, ends in the exit-on-OK timeout dialog.
    private void Begin()
    {
        Log.d("AutoUpdate", "AutoUpdate:Begin");
        //先从本地配置文件读取版本地址
        if (ReadVersionUrl() && !config.verurl.equals(""))
        {
            // The descriptor fetch happens off the main thread because Android rejects network
            // calls on the UI thread.
            InitVariableInThread();
        }
        else
        {
        	String connectionFailed = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_connection_timeout"));
            DDLMessageBox(connectionFailed);
        }
    }

    // Fatal message dialog used for every unrecoverable case. The No button is hidden, and the
    // only button closes the dialog and then ends the process with System.exit(0).
    private void DDLMessageBox(String dialogMessage)
    {
        final AlertDialog ab = new AlertDialog(activity);
        ab.initDialog();
        ab.setMessage(dialogMessage);
        ab.setTitle(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_app_name")));
        Button btnOK = ab.getButtonYes();
        btnOK.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
        btnOK.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				ab.myDialogCancel();
				System.exit(0);
			}
		});
        ab.getButtonNo().setVisibility(android.view.View.GONE);
        ab.myDialogShow();
    }


    // apktemp.txt holds the path of an APK downloaded on an earlier run, written by
    // SaveTempApkFile. The APK is kept only while it is still usable; otherwise the APK, the
    // record file and the APK's path+"_config" resume file are removed. IOExceptions are ignored.
    private void DeleteTempApkFile()
    {
        try
        {
            /* 读取本地记录的apk临时文件路径 */
            String fPath = getSDPath() + config.dirbase + "config/apktemp.txt";
            File file = new File(fPath);
            if (file.exists())
            {
                FileInputStream fis = new FileInputStream(file);
                String filename = null;
                if (fis != null)
                {
                    int len = -1;
                    byte[] buff = new byte[BUFF_SIZE];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((len = fis.read(buff)) != -1)
                    {
                        bos.write(buff, 0, len);
                    }

                    fis.close();
                    bos.close();
                    String strLocalVer = new String(bos.toByteArray()); // 转换为String
                    strLocalVer = ReplaceBlank(strLocalVer);
                    filename = strLocalVer;

                    //校验,如果apk仍然有效则保留.
                    File apkFile = new File(strLocalVer);
                    // All three conditions must hold: the installed versionCode is below
                    // svrapkver, the file exists, and its MD5 equals md5Apk ignoring case.
                    // Returning here leaves apktemp.txt and the _config file in place.
                    if (getCurrentVersion() < config.svrapkver && apkFile.exists() && config.md5Apk.equalsIgnoreCase(UtilMD5.getFileMD5String(apkFile)))
                    {
                        //有效什么都不做了
                        return;
                    }
                    else
                    {
                        // Paths shorter than 5 characters are not deleted, which covers an empty
                        // apktemp.txt that ReplaceBlank turns into "".
                        if (filename.length() >= 5)
                        {
                            delFile(filename);
                        }
                    }
                }
                // Reached whenever the APK was not kept, so the stale record goes with it.
                delFile(fPath);
                File configFile = new File(filename + "_config");
                if (configFile != null && configFile.exists())
                {
                    configFile.delete();
                }
            }
        }
        catch (IOException ioex)
        {
        }
    }

    //获取下载过的项目,以便跳过作用.
    private static Config GetDownLoadXmlConfig(String url)
    {
        // Returns null for a null or empty path and for any exception from
        // ConfigFactory.loadConfig. Callers read null as "nothing to resume".
        Config conf = null;
        if (url != null && !url.equals(""))
        {
            try
            {
                conf = ConfigFactory.loadConfig(url);
            }
            catch (Exception err)
            {
            }
        }
        return conf;
    }

    // Runs on the worker thread started by InitVariableInThread. It probes verurl, parses the same
    // URL with ParseXML, copies the properties into AppConfig and into config, and then posts the
    // next handler code. A missing or non-numeric required integer key throws inside
    // Integer.parseInt, and the catch at the end turns that into 10000011.
    private void InitVariable()
    {
        String verurl = config.verurl;
        // A URL that is not http or https is rejected before any network access.
        if (!URLUtil.isNetworkUrl(verurl))
        {
            mHandler.sendEmptyMessage(10000011);
            return;
        }
        else
        {
            try
            {
                URL url = new URL(verurl);
                HttpURLConnection hutc = (HttpURLConnection) url.openConnection();
                // Requesting the identity encoding keeps the response uncompressed.
                hutc.setRequestProperty("Accept-Encoding", "identity");
                hutc.setUseCaches(false);
                hutc.setConnectTimeout(OVARTIME_CONNECT);
                hutc.setReadTimeout(OVARTIME_READ);
                hutc.connect();
                // The probe only checks that a response stream opens. Its body is not read, and
                // the stream is closed before ParseXML fetches the URL itself.
                InputStream instream = hutc.getInputStream();
                if (instream == null)
                {
                    mHandler.sendEmptyMessage(10000011);
                    return;
                }
                instream.close();
                hutc.disconnect();

                ParseXML pxml = new ParseXML();
                try
                {
                    pxml.parse(verurl);
                }
                catch (Exception xmlerr)
                {
                    mHandler.sendEmptyMessage(10000011);
                    return;
                }

                // Kept for getProperties, which returns null until this assignment has happened.
                pro = pxml.getProps();

                AppConfig appConfig = AppConfig.getInstance();
                appConfig.setProperties(pro);

                // allresver, resver, ismaintain, isopen and apkver are required integers; section
                // and iver are read further down. resver also seeds Downloader._CURDOWNLOAD.
                config.allresver = Integer.parseInt(pro.getProperty("allresver"));
                Downloader._CURDOWNLOAD = Integer.parseInt(pro.getProperty("resver"));
                config.nIsServerMaintain = Integer.parseInt(pro.getProperty("ismaintain"));
                config.strServerMaintain = pro.getProperty("strmaintain");
                config.nIsServerOpen = Integer.parseInt(pro.getProperty("isopen"));
                config.strServerOpen = pro.getProperty("stropen");
                config.svrapkver = Integer.parseInt(pro.getProperty("apkver"));
                config.svrresver = Integer.parseInt(pro.getProperty("resver"));
                config.apkurl = pro.getProperty("apkurl");
                config.resurl = pro.getProperty("resurl");
                config.dirbase = pro.getProperty("dirbase");
                config.md5Apk = pro.getProperty("md5apk");
                config.md5AllRes = pro.getProperty("md5allres");
                // md5Res is indexed 0..svrresver inclusive; for example, resver 3 gives an array
                // of 4 filled from md5res0 to md5res3.
                config.md5Res = new String[config.svrresver + 1];

                for (int i = 0; i <= config.svrresver; i++)
                {
                    String strKeyName = "md5res" + Integer.toString(i);
                    config.md5Res[i] = pro.getProperty(strKeyName);
                }

                // AppStateSaved is set up with the storage root and dirbase here, before resUpdate
                // and the handler ask it for isWithBaseRes.
                AppStateSaved.newInstance(getSDPath(), config.dirbase); //初始化状态保存


                config.md5Apk = pro.getProperty("md5apk");
                config.md5AllRes = pro.getProperty("md5allres");
                config.md5Res = new String[config.svrresver + 1];
                config.serverip = pro.getProperty("serverip");

                for (int i = 0; i <= config.svrresver; i++)
                {
                    String strKeyName = "md5res" + Integer.toString(i);
                    config.md5Res[i] = pro.getProperty(strKeyName);
                }

                // The section count is clamped to at least 1. The name and ip arrays have
                // section+1 slots, are filled from index 1, and leave index 0 null. For example,
                // section 2 reads sectionname1, sectionname2, sectionip1 and sectionip2.
                config.section = Integer.parseInt(pro.getProperty("section"));

                if (config.section <= 0)
                    config.section = 1;

                config.sectionName = new String[config.section + 1];
                for (int i = 1; i <= config.section; i++)
                {
                    String strKeyName = "sectionname" + Integer.toString(i);
                    config.sectionName[i] = pro.getProperty(strKeyName);
                }

                config.sectionIp = new String[config.section + 1];
                for (int i = 1; i <= config.section; i++)
                {
                    String strKeyName = "sectionip" + Integer.toString(i);
                    config.sectionIp[i] = pro.getProperty(strKeyName);
                }

                config.apkUrlBase = pro.getProperty("apkurlbase");
                config.md5ApkBase = pro.getProperty("md5apkbase");
                
                // The extra-package URL and its MD5 are optional and stay at their defaults when
                // extresurl is absent.
                if(pro.containsKey("extresurl")){
                	config.extResUrl = pro.getProperty("extresurl");
                	config.md5ExtResAll = pro.getProperty("extmd5");
                }
                
                // Base-resource mode keys. Both version numbers are trimmed before parsing, and
                // md5BaseResUpdated is sized baseResVersionUpdated+1 so the loop below can fill
                // indexes 0..baseResVersionUpdated.
                if(pro.containsKey("baseresurl")){
                	config.baseResUrl = pro.getProperty("baseresurl");
                	config.md5BaseResAll = pro.getProperty("basemd5allres");
                	config.baseResVersionUpdated = Integer.valueOf(pro.getProperty("baseresver").trim());
                	config.baseResVersionAll = Integer.valueOf(pro.getProperty("baseallresver").trim());
                	config.md5BaseResUpdated = new String[config.baseResVersionUpdated + 1];
                }


                for (int i = 0; i <= config.baseResVersionUpdated; i++)
                {
                    config.md5BaseResUpdated[i] = pro.getProperty("basemd5res" + i);
                }

                // iver is the allowed lead of the installed versionCode over the server apkver,
                // used in the test-descriptor switch below.
                config.iver = Integer.parseInt(pro.getProperty("iver"));

                config.UploadIp = pro.getProperty("uploadip");
                config.UploadPort = pro.getProperty("uploadport");

                config.DownloadIp = pro.getProperty("downloadip");
                config.DownloadPort = pro.getProperty("downloadport");

                // picsize defaults to 0 when absent. md5Pic has picsize+1 slots filled from index
                // 1, so picsize 0 reads no md5pic keys.
                if (pro.containsKey("picurl"))
                {
                    config.picurl = pro.getProperty("picurl");

                    if (pro.containsKey("picsize"))
                        config.picsize = Integer.parseInt(pro.getProperty("picsize"));
                    else
                        config.picsize = 0;

                    config.md5Pic = new String[config.picsize + 1];

                    for (int i = 1; i <= config.picsize; i++)
                    {
                        config.md5Pic[i] = pro.getProperty("md5pic" + i);
                    }


                }

                if (pro.containsKey("loginurl"))
                {
                    config.loginUrl = pro.getProperty("loginurl");
                }

                if (pro.containsKey("billurl"))
                {
                    config.billUrl = pro.getProperty("billurl");
                }

                // For example, installed 105, apkver 100 and iver 5 give 5 >= 5, so the run
                // switches. The new XMLConfig carries only verurl, set to the test URL, and
                // 10000029 repeats the whole parse. Values already pushed into AppConfig stay
                // until the next parse overwrites them.
                if (getCurrentVersion() - config.svrapkver >= config.iver)
                {
                    //切换到测试地址重新初始化.
                    final String uri = config.testverurl;
                    config = new XMLConfig();
                    config.verurl = uri;
                    mHandler.sendEmptyMessage(10000029);
                }
                else
                {
                    if (pro.containsKey("feedbackurl"))
                    {
                        config.feedbackUrl = pro.getProperty("feedbackurl");
                    }
                    Log.d("Unity", "version=" + config.verurl);

                    // isClean stays true until clean.txt exists. The zip leftovers in the config
                    // folder are therefore removed once per storage root, and cleanBadFiles then
                    // writes clean.txt.
                    if (isClean())
                        cleanBadFiles();
		    		final String scazTag = "scaz";		    		
                    // The "scaz" preference is a once-per-install marker: it is saved as YES on
                    // the first run, and the first-install event goes out only then.
                    if (Strings.isEmpty(PreferencesUtil.get(scazTag))) {
                    	
                    	PreferencesUtil.save(scazTag, "YES");
                    	
                    	Message msg = new Message();
						msg.what = 202;
						Bundle bundle = new Bundle();
						bundle.putString("event_name", "scaz");
						bundle.putString("event_value", "首次安装");
						msg.setData(bundle);
						SDKManager.sendMessage(msg);
                    }                    

                    //单区的情况下直接写serverip
                    if (config.section <= 1)
                    {
                        config.serverip = config.sectionIp[1];
                        mHandler.sendEmptyMessage(10000028);
                    }
                    else
                    {
                        mHandler.sendEmptyMessage(10000010);
                    }


                }

            }
            catch (Exception verurlexp)
            {
                verurlexp.printStackTrace();
                mHandler.sendEmptyMessage(10000011);
                return;
            }

        }
    }

    // DeleteFile.deleteFileWithSign is given wildcard paths for the .zip, .zip_ and .zip_config
    // files under the config folder. The result is that of writing clean.txt.
    private boolean cleanBadFiles()
    {

        DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase + "config/*.zip");
        DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase + "config/*.zip_");
        DeleteFile.deleteFileWithSign(getSDPath() + config.dirbase + "config/*.zip_config");
        return save_isClean();
    }


    // Exceptions thrown inside run are swallowed; InitVariable already reports its own failures
    // through mHandler.
    private void InitVariableInThread()
    {
        try
        {
            Thread thr = new Thread(new Runnable()
            {

                public void run()
                {
                    try
                    {
                        InitVariable();
                    }
                    catch (Exception err)
                    {
                    }
                }
            });
            thr.start();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }


    }

    // Opens the system package installer on a file Uri, then finishes the activity and exits the
    // process, so nothing after this call runs.
    private static void InstallAPK(File newInstallFile)
    {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(newInstallFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
        activity.finish();
        System.exit(0);
    }

    // Splits the URL at its last '/' and last '.'. For example, ".../3.zip" gives filename "3",
    // ext "zip" and record "config/3.zip_config". The URL must have a '.' after its last '/' for
    // the substring calls to succeed. The result is true only for a record whose name matches and
    // whose length is positive, plus, for an APK, whose stored id equals svrapkver; a failing
    // record is deleted.
    public static boolean IsContinueDownLoad(String url)
    {
        boolean result = false;
        String filename = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        String ext = url.substring(url.lastIndexOf(".") + 1, url.length());

        //断点配置文件路径.
        String configpath = getSDPath() + config.dirbase + "config" + File.separator + filename + "." + ext + "_config";
        // Also published through the static downloadxml, so callers can read the record this check
        // accepted.
        downloadxml = GetDownLoadXmlConfig(configpath);
        if (downloadxml != null)
        {
            if (downloadxml.getName().equals(filename))
            {
                //apk需要校验版本号.
                if (ext.equals("apk"))
                {
                    //服务器版本号应为当前数值
                    if (config.svrapkver != Integer.parseInt(downloadxml.getId()))
                    {
                        downloadxml.delete();
                    }
                    else if (downloadxml.getLength() <= 0)
                    {
                        //长度异常
                        downloadxml.delete();
                    }
                    else
                    {
                        //这两种情况之外才算正常.
                        result = true;
                    }
                }
                else
                {
                    //长度正常则继续断点下载.
                    if (downloadxml.getLength() <= 0)
                    {
                        downloadxml.delete();
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    // Loads curresver from version8.txt with whitespace stripped, and empty content counts as 0. A
    // missing file means a fresh root: curresver 0 is written, and SaveLocalVer's result is
    // returned. An IOException returns false, which resUpdate shows as a local-resource error.
    private boolean ReadLocalVer()
    {
        boolean res = false;
        try
        {
            /* 读取本地缓存的版本信息 */
            String fPath = getSDPath() + config.dirbase + "config/version8.txt";
            File file = new File(fPath);
            if (file.exists())
            {
                // try-with-resources closes the stream whether parsing succeeds or throws.
                try (FileInputStream fis = new FileInputStream(file))
                {
                    if (fis != null)
                    {
                        int len = -1;
                        byte[] buff = new byte[BUFF_SIZE];
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        while ((len = fis.read(buff)) != -1)
                        {
                            bos.write(buff, 0, len);
                        }
                        String strLocalVer = new String(bos.toByteArray()); // 转换为String
                        strLocalVer = ReplaceBlank(strLocalVer);
                        Log.d("ReadLocalVer", "ReadLocalVer:" + strLocalVer);
                        if (strLocalVer != null && !"".equals(strLocalVer))
                        {
                            config.curresver = Integer.parseInt(strLocalVer);
                        }
                        else
                        {
                            config.curresver = 0;
                        }
                        bos.close();
                        res = true;
                    }
                    else
                    {
                        res = true;
                    }
                }
            }
            else
            {
                config.curresver = 0;
                res = SaveLocalVer();
            }
        }
        catch (IOException ioex)
        {
        }

        return res;
    }

    // A local urlxml.txt overrides the constructor's verurl, and a missing file keeps it. Only an
    // IOException while reading makes this return false.
    private boolean ReadVersionUrl()
    {
        boolean res = false;
        try
        {
            /* 读取本地保存的版本地址 */
            Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl");
            String fPath = getSDPath() + config.dirbase + "config/urlxml.txt";
            File file = new File(fPath);
            if (file.exists())
            {
                FileInputStream fis = new FileInputStream(file);
                if (fis != null)
                {
                    int len = -1;
                    byte[] buff = new byte[BUFF_SIZE];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((len = fis.read(buff)) != -1)
                    {
                        bos.write(buff, 0, len);
                    }
                    String strLocalVer = new String(bos.toByteArray()); // 转换为String
                    strLocalVer = ReplaceBlank(strLocalVer);
                    config.verurl = strLocalVer;
                    Log.d("AutoUpdate", "AutoUpdate:" + config.verurl);
                    fis.close();
                    bos.close();
                    res = true;
                }
                else
                {
                    res = true;

                }
            }
            else
            {
                res = true;
                Log.d("AutoUpdate", "AutoUpdate:ReadVersionUrl" + getSDPath() + config.dirbase + "config/urlxml.txt");
            }
        }
        catch (IOException ioex)
        {
        }

        return res;
    }

    // The pattern also matches the empty string, so replaceAll strips every whitespace character:
    // " 12\r\n" becomes "12". A null input yields "".
    public static String ReplaceBlank(String str)
    {
        String dest = "";
        if (str != null)
        {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n"); // 删除空白符，制表符，回车
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    // Writes curresver as decimal text, replacing the whole file; getRealFileName creates the
    // config directory first. Returns false only when writing throws IOException.
    public static boolean SaveLocalVer()
    {
        boolean res = false;
        try
        {
            /* 缓存当前的版本信息,方便下次升级判断 */
            FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, "config/version8.txt"));
            if (fos != null)
            {
                Log.d("AutoUpdate", "SaveLocalVer:" + Integer.toString(config.curresver).getBytes());
                fos.write(Integer.toString(config.curresver).getBytes());
                fos.close();
            }
            res = true;
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
        return res;
    }

    // Records the downloaded APK path so that DeleteTempApkFile can check or remove it on the next
    // run. Write failures are ignored.
    private static void SaveTempApkFile(String apkfilename)
    {
        try
        {
            /* 记录apk临时文件路径 */
            FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, "config/apktemp.txt"));
            if (fos != null)
            {
                fos.write(apkfilename.getBytes());
                fos.close();
            }
        }
        catch (IOException ioex)
        {
        }
    }

    // The bundled all.zip or baseall.zip is unpacked only when the assets contain one and the
    // isFirst marker file is missing; otherwise resUpdate runs. After the copy, the 10000015
    // handler writes the marker and calls Start again, which then takes the resUpdate path.
    private void Start()
    {
        if (isAllExists(activity) && isFirst())
        {
            copyAssetsResToSdCard();
        }
        else
        {
            resUpdate();
        }
    }

    // Closes the progress view and resets the saved app state. It enters the game only when
    // nIsServerOpen is 1; otherwise it shows strServerOpen in an exit-on-OK dialog.
    private void StartMainGame()
    {
        if (dialog != null)
        {
            dialog.myDialogCancel();
            dialog.colseDialog();
        }
        AppStateSaved.reset();
        if (config.nIsServerOpen == 1)
        {
        	
        	Message msg2 = new Message();
			msg2.what = 202;
			Bundle bundle = new Bundle();
			bundle.putString("event_name", "qdyx");
			bundle.putString("event_value", "启动unity进入游戏");
			msg2.setData(bundle);
			SDKManager.sendMessage(msg2);
			
            activity.StartGame();
        }
        else
        {
            DDLMessageBox(config.strServerOpen);
        }
    }

    // Posts the request instead of doing the work directly, so it can be called from any thread
    // while the dialog and task setup run on mHandler's looper.
    public void showDownloadExtraPackage(){
    	mHandler.sendEmptyMessage(10000039);
    }
    
    // Calls the Unity GameObject "MainLogic", method OnPackageDownloaded, with an empty argument.
    public void onExtPackageDownloaded(){
    	UnityPlayer.UnitySendMessage("MainLogic", "OnPackageDownloaded", "");
    }
    
    // dialog must be non-null. Cancelling the progress view opens a confirmation instead of
    // stopping the download at once.
    private void addCancelExtPackageListener(){
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelExtPackageMessageBox();
			}
    	});
    }
    
    // Confirming shows the cancelling text, closes the prompt, removes the cancel listener so it
    // cannot fire again, and stops the ResourceLoader. Declining closes only the prompt and lets
    // the download go on.
    private void cancelExtPackageMessageBox(){
    	final AlertDialog ab = new AlertDialog(activity);
    	ab.initDialog();
    	String tip = activity.getString(ResourceUtil.getStringId(activity, "ddl_cancel_extpackage_tip"));
    	ab.setMessage(tip);
    	if ( ab != null && !ab.isShowing() )
        {
    		Button btnOK = ab.getButtonYes();
            btnOK.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
            btnOK.setOnClickListener(new View.OnClickListener()
            {
    			@Override
    			public void onClick(View v) {
    				dialog.showLoading(activity.getString(ResourceUtil.getStringId(activity, "ddl_canceling_extpackage")));
    				ab.colseDialog();
    				dialog.setOnCancelListener(null);
    				ResourceLoader.getInstance().stop();    				
    			}
    		});
            Button btnNo = ab.getButtonNo();
            btnNo.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_cancel")));
            btnNo.setOnClickListener(new View.OnClickListener()
            {
    			@Override
    			public void onClick(View v) {
    				ab.colseDialog();
    			}
    		});
            ab.myDialogShow();
        }
    }
    
    /**
     * 从网络下载附加包
     */
    
    private void createExtpackageDownloadTask(){
    	// Clearing the queue first means only the extra package's download and unzip tasks (ids 0
    	// and 1) run. setNeedConfirm(false) is passed to the loader before start.
    	allTask.clear();
    	showWaitDialog("");
    	createDownLoadTask(0, config.extResUrl);
    	ResourceLoader mLoader = ResourceLoader.getInstance();
        mLoader.init(allTask, mHandler);
        mLoader.setNeedConfirm(false);
        mLoader.start();
        addCancelExtPackageListener();
        dialog.showProcess();
    }

    // Does nothing for a missing path, and the result of delete is not checked.
    private void delFile(String path)
    {
        File file = new File(path);
        if (file.exists())
        {
            file.delete();
        }
    }

    public static void eventCount(String eventName)
    {
        if (Strings.isNotEmpty(channel) && Strings.isNotEmpty(eventName))
        {
        }
    }
    
    /**
     * 从assets复制资源到存储卡
     */

    public void copyAssetsResToSdCard()
    {
        // Runs a single AssetsResToSdCardTask with id 3 through the shared ResourceLoader.
        // apkUnzipable then marks the next 10000015 as the end of this copy.
        Vector<Task> copyTaskVector = new Vector<Task>();

        Task assetsTask = new AssetsResToSdCardTask(3);
        assetsTask.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
        
        showWaitDialog("");
        
        ResourceLoader mLoader = ResourceLoader.getInstance();
        
        copyTaskVector.add(assetsTask);
        mLoader.init(copyTaskVector, mHandler);
        mLoader.start();
        
        dialog.showProcess();

        apkUnzipable = true;

    }


    // Maintenance gate: nIsServerMaintain 1 shows strServerMaintain in an exit-on-OK dialog, and
    // any other value continues to Start.
    public void chackCopyRes()
    {
        if (config.nIsServerMaintain == 1)
        {
            DDLMessageBox(config.strServerMaintain);
        }
        else
        {
            Start();
        }
    }

    // availMem is in bytes and is divided by 1048576 to give megabytes; for example, 314572800
    // bytes gives 300.
    private long getAvailableMemorySize()
    {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / (1024 * 1024);
    }

    // Free bytes on the volume holding path, computed as available blocks times block size; for
    // example, 1000 blocks of 4096 give 4096000. Returns 0 for a null or missing path.
    public static long getAvailableMemorySize(File path)
    {
        long result = 0;

        if (path != null && path.exists())
        {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            result = availableBlocks * blockSize;
        }
        return result;
    }

    // versionCode of the installed package, or 0 if the package manager cannot find it. That 0
    // makes every comparison with svrapkver count as older.
    private int getCurrentVersion()
    {
        String pName = activity.getPackageName();
        int verCode = 0;
        try
        {
            verCode = activity.getPackageManager().getPackageInfo(pName, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return verCode;
    }

    // The old view is closed before a new one is created, so at most one WelcomeLoadingView is
    // tracked in dialog.
    public static void showWaitDialog(String strDes)
    {
        if (null != dialog)
            dialog.colseDialog();
        dialog = new WelcomeLoadingView(activity);
        dialog.initDialog();
        dialog.myDialogShow();
    }

    // A stored root counts as valid only while its dirbase/config directory still exists, so a
    // removed card or cleared data triggers a new choice.
    private static boolean checkResVaild()
    {
        String path = PreferencesUtil.get("resPath");
        if (Strings.isEmpty(path))
        {
            return false;
        }
        String res = path + config.dirbase + "config";
        File resFile = new File(res);
        return resFile.exists();
    }

    // The first call reuses the stored resPath preference if it is still valid; otherwise it picks
    // and saves a new root. Later calls return the cached static value, and callers append
    // config.dirbase directly to it.
    public static String getSDPath()
    {
        if (Strings.isEmpty(resPath))
        {
            // This local variable shadows the static field of the same name; the static is only
            // set by the explicit assignment below.
            String resPath = PreferencesUtil.get("resPath");

            if (Strings.isEmpty(resPath) || !checkResVaild())
            {
                resPath = firstRecordResPath();
                PreferencesUtil.save("resPath", resPath);
            }
            AutoUpdate.resPath = resPath;
        }
        return resPath;
    }

    // Free bytes at the root stored in the resPath preference. Unlike getSDPath, it performs no
    // validation or selection.
    static long getCurrentAvailableMemorySize()
    {
        return getAvailableMemorySize(new File(PreferencesUtil.get("resPath")));
    }

    // Tries in order: a volume that already holds this app's config folder; the app's external
    // files dir if it has at least 600 MB free (629145600 bytes); the volume with the most free
    // space above that limit; and finally the default dir. getVolumePaths is a hidden
    // StorageManager method, so it is called by reflection, and paths stays null if the call
    // fails.
    private static String firstRecordResPath()
    {
        String resPath = null;
        long tempSize = 0;
        long memorySize = 600L * 1024 * 1024;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String[] paths = null;
        try
        {
            Method method = StorageManager.class.getMethod("getVolumePaths");
            method.setAccessible(true);
            paths = (String[]) method.invoke(sm);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //check the path has ever been storage
        resPath = findExistingResPath(paths);
        if (Strings.isEmpty(resPath))
        {
            File defaultPath = context.getExternalFilesDir(null);

            //check the default path is biger than memorySize
            if (defaultPath != null && getAvailableMemorySize(defaultPath) >= memorySize)
            {
                resPath = defaultPath.getAbsolutePath();

                Log.d("Unity", "getAvailableMemorySize is biger than memorySize needed and path is:" + resPath);
            }
            else
            {
            	Log.d("Unity", "context.getExternalFilesDir(null) is null 1.");
                //select the biggest available storage
                if (paths != null && paths.length > 0)
                {
                    for (String path : paths)
                    {
                        long temp = getAvailableMemorySize(new File(path));
                        // The strict greater-than keeps the largest qualifying volume, and a tie
                        // keeps the earlier one.
                        if (temp > tempSize && temp >= memorySize)
                        {
                            resPath = path;
                            tempSize = temp;
                        }
                    }
                }
                //has no biggest available space of sdcard
                if (defaultPath != null && Strings.isEmpty(resPath))
                {
                    resPath = defaultPath.getAbsolutePath();
                    Log.d("Unity", "all the storage is not storage,use the default path:" + resPath);
                }
                else
                {
                	if(defaultPath == null){
                		Log.d("Unity", "context.getExternalFilesDir(null) is null 2.");
                	}
                    //select one of the storage
                    resPath += "/Android/data/" + activity.getPackageName() + "/files";
                    Log.d("Unity", "one storage is selected and create the path:" + resPath);
                    File file = new File(resPath);
                    if (!file.exists())
                        file.mkdir();
                }
            }
        }

        return resPath;
    }

    /**
     * 判断在已选的路径中是否已经存在资源文件
     */
    private static String findExistingResPath(String[] paths)
    {
        String resPath = null;
        if (Strings.isEmpty(paths))
        {
            return null;
        }
        File defaultPath = context.getExternalFilesDir(null);
        if(defaultPath == null)
        {
        	Log.d("Unity", "context.getExternalFilesDir(null) is null 3.");
        	return null;
        }
        String testPath = defaultPath.getAbsolutePath();
        Log.d("Unity", "context.getExternalFilesDir(null) is :" + testPath);
          
        //subString method for different Android rom
        int testPathStart = testPath.indexOf("/Android/data");
        
        testPath = testPath.substring(testPathStart);
        
        for (String path : paths)
        {
        	String fullPath = path + testPath;
            File configDir = new File(fullPath + config.dirbase + "config");
            if (configDir.exists())
            {
                resPath = fullPath;
                break;
            }
        }
        return resPath;
    }

    private void googleAPKDownload()
    {
        Context context = UnityPlayer.currentActivity;
        String appPackageName = context.getPackageName();
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                             Uri.parse(config.apkurl)));
        }
    }

    // Both buttons end the process. Confirm first opens the store when nDialog is 10000040, and
    // any other code just exits.
    public void confirmUpdateAPKFromGP(final int nDialog)
    {
        final AlertDialog ab = new AlertDialog(activity);
        ab.initDialog();
        String tip = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_new_gp_apk_update"));
        ab.setMessage(tip);
        Button btnOK = ab.getButtonYes();
        btnOK.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_confirm")));
        btnOK.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                ab.myDialogCancel();
                switch (nDialog)
                {
                    case 10000040:
                        googleAPKDownload();
                        break;
                    default:
                        break;
                }
                System.exit(0);
            }
        });

        Button btnNo = ab.getButtonNo();
        btnNo.setText(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_cancel")));
        btnNo.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                ab.myDialogCancel();
                System.exit(0);
            }
        });
        ab.myDialogShow();
    }

    static boolean needInstallApk = false;

    // Plans the update queue: local version check, then config validity, then store redirect, then
    // a resource full package or patches, then an APK. It starts ResourceLoader when anything was
    // queued and otherwise goes straight to StartMainGame.
    public void resUpdate()
    {
        boolean updateable = false;
        int tempTaskId = 0;
        if (!ReadLocalVer())
        {
            DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_local_res_error")));
        }
        else if (!config.IsConfigValid())
        {
            DDLMessageBox(activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_boot_configuration_errors")));
        }
        else
        {
            //1.如果当前版本已经不能作为游戏版本继续升级了，考虑走GP直接升
            if (getCurrentVersion() < config.svrapkver)
            {
                // A store-page URL (contains play.google.com and does not end in .apk) cannot be
                // downloaded here. The user is sent to the store dialog, and nothing else is
                // queued.
                String allowableUrl = getAppUrl();
                if (allowableUrl != null && allowableUrl.contains("play.google.com") && (!allowableUrl.endsWith(".apk")))
                { //退化成使用外部更新
                    mHandler.sendEmptyMessage(10000040);
                    return;
                }
            }

            //删除失效的apk临时文件.
            DeleteTempApkFile();

            //2.接着走资源版本.
            int targetResVersion = AppStateSaved.isWithBaseRes() ? config.baseResVersionUpdated : config.svrresver;
            // Example: curresver 3, svrresver 6 and allresver 2. getResUrl(3) gives
            // resurl+"4.zip", which is not a full package, so diff 3 queues 4.zip, 5.zip and 6.zip
            // as task pairs 0/1, 2/3 and 4/5.
            if (config.curresver < targetResVersion) //资源更新
            {
                String url = getResUrl(config.curresver);
                // When curresver is below allresver (or baseResVersionAll), the URL is the full
                // package, and one download-and-unzip pair covers the whole gap. This relies on
                // the full package's name ending in all.zip or baseall.zip.
                if (url.endsWith("all.zip") || url.endsWith("baseall.zip"))
                {
                    createDownLoadTask(tempTaskId, url);
                    tempTaskId += 2;
                    updateable = true;
                }
                else
                {
                    int diff = getResVersionSub();
                    for (int i = 0; i < diff; i++)
                    {
                        String zipUrl = getResUrl(config.curresver + i);
                        createDownLoadTask(tempTaskId, zipUrl);
                        tempTaskId += 2;
                    }

                    updateable = true;
                }
            }

            if (getCurrentVersion() < config.svrapkver)
            {
                Log.d("AutoUpdate", "AutoUpdate:222 " + getAppUrl());
                String allowableUrl = getAppUrl();
                if (allowableUrl != null && (allowableUrl.endsWith(".apk") || allowableUrl.contains("cdn")))
                {
                    // After the pairs, tempTaskId is the next even id, and the pre-increment skips
                    // it; for example, after three pairs it is 6 and the APK task gets 7. The APK
                    // is only queued when its URL ends in .apk or contains "cdn".
                    DownloadTask task = new DownloadTask(++tempTaskId, getAppUrl());
                    task.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_updating_main"));
                    allTask.add(task);
                    updateable = true;
                }
            }
        }

        if (updateable)
        {
            showWaitDialog("");
            ResourceLoader mLoader = ResourceLoader.getInstance();
            mLoader.init(allTask, mHandler);
            mLoader.start();
        }
        else
        {
            StartMainGame();
        }
    }

    // The unzip task gets id taskid+1 and needTaskId pointing at its download. It extracts the
    // file at the download's save path into getSDPath()+dirbase, and both tasks go onto allTask in
    // that order.
    void createDownLoadTask(int taskid, String url)
    {
        DownloadTask task = new DownloadTask(taskid, url);
        task.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_updating_res"));
        allTask.add(task);
        String savePath = task.getSavePath(url);
        File saveFile = new File(savePath);

        //还需要一个解压缩任务.
        UnZipTask unzip = new UnZipTask(taskid + 1, saveFile, getSDPath() + config.dirbase);
        unzip.needTaskId = task.taskId;
        unzip.tipText = activity.getResources().getString(ResourceUtil.getStringId(activity, "ddl_extract"));
        allTask.add(unzip);
    }


    // The choice between full package and patch depends on config.curresver, not the argument. For
    // example, with curresver 2 and allresver 5 it gives allresurl; otherwise currVersion 2 gives
    // GetResUrl()+"3.zip".
    private static String getAllResUrl(int currVersion)
    {
        if (config.curresver < config.allresver)
        {
            return AppConfig.getInstance().getPropertie("allresurl");
        }
        else
        {
            return config.GetResUrl() + Integer.toString(currVersion + 1) + ".zip";
        }
    }
    
    // Base-resource counterpart: baseallresurl while curresver is below baseResVersionAll, else
    // baseResUrl+"base"+(v+1)+".zip"; for example, v 2 gives base3.zip.
    private static String getBaseResUrl(int currentVersion){
    	if(config.curresver < config.baseResVersionAll){
    		return AppConfig.getInstance().getPropertie("baseallresurl");
    	}else{
    		return config.baseResUrl + "base" + Integer.toString(currentVersion + 1) + ".zip";
    	}
    }
    
    // Dispatches on AppStateSaved.isWithBaseRes, so the same version number maps to different URL
    // schemes in the two modes.
    static String getResUrl(int currentVersion){
    	return AppStateSaved.isWithBaseRes() ? getBaseResUrl(currentVersion) : getAllResUrl(currentVersion);
    }

    // Number of incremental patches still missing; for example, target 6 and curresver 3 give 3.
    private int getResVersionSub()
    {
        return AppStateSaved.isWithBaseRes() ? (config.baseResVersionUpdated - config.curresver) : (config.svrresver - config.curresver);
    }

    private String getAppUrl()
    {
        return config.apkurl;
    }

    public String getLoginUrl(){
    	return config.loginUrl;
    }
    
    public String getBillUrl(){
    	return config.billUrl;
    }

    // Does nothing unless config.ApkTempFile exists. Otherwise it records the path for
    // DeleteTempApkFile and hands the file to InstallAPK, which ends the process.
    static void installAPK()
    {
        //文件存在时记录路径并安装.
        File apkTempFile = new File(config.ApkTempFile);
        if (apkTempFile.exists())
        {
            SaveTempApkFile(config.ApkTempFile);
            InstallAPK(apkTempFile);
        }
    }

    // Sets the chosen server ip, then continues through the maintenance gate via 10000028.
    public void selectServerSuccess(String IPS, String name)
    {
        config.serverip = IPS;
        mHandler.sendEmptyMessage(10000028);
    }

    /*
     * 重新设置一个可以创建文件夹的方法.
     * 
     */
    public static File getRealFileName(String baseDir, String absFileName)
    {
        // Splits on "/", creates every directory segment under baseDir with mkdirs, and returns
        // the File for the last segment. Each segment's ISO-8859-1 bytes are decoded as GB2312,
        // which leaves ASCII names unchanged. For example, "config/version8.txt" creates
        // base/config and returns base/config/version8.txt. A name without "/" is appended with no
        // directory creation.
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if (dirs.length > 1)
        {
            for (int i = 0; i < dirs.length - 1; i++)
            {
                substr = dirs[i];
                try
                {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);

            }
            if (!ret.exists())
            {
                ret.mkdirs();
            }
            substr = dirs[dirs.length - 1];
            try
            {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            ret = new File(ret, substr);

        }
        else if (dirs.length == 1)
        {
            ret = new File(ret, absFileName);
        }

        return ret;
    }

    /*
     * 读取资源版本号,读取后删除该文件
     */
    public static int getResAllVersion()
    {
        // Returns -1 when the file is missing, empty or unreadable. After it has been read, the
        // file is deleted, so the value can be taken only once.
        int version = -1;
        String fPath = getSDPath() + config.dirbase + "config/version.txt";
        File file = new File(fPath);
        if (file.exists())
        {
            FileInputStream fis = null;
            DataInputStream dis = null;
            try
            {
                fis = new FileInputStream(file);
                dis = new DataInputStream(fis);
                String line = dis.readLine();
                if (line != null && !line.trim().equals(""))
                {
                    version = Integer.valueOf(line);
                }
            }
            catch (IOException e)
            {
            }
            finally
            {
                try
                {
                    if (dis != null)
                        dis.close();
                    if (fis != null)
                        fis.close();
                }
                catch (IOException e)
                {
                }
            }
            file.delete();
        }
        return version;
    }
    
    // Lines are joined without separators, so "a\nb" becomes "ab". Any failure returns null.
    public String readAssetTxt(Context mContext, String path) {
    	String result=null;    
        try{    
            InputStream is = mContext.getResources().getAssets().open(path);
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
            LineNumberReader lReader = new LineNumberReader(bReader);
            String line;
            result = "";
            while ((line = lReader.readLine()) != null) {
            	result += line;
            }
            lReader.close();      
            bReader.close();      
        }catch(Exception  e){    
            e.printStackTrace();    
            result = null;
        } 
        return result;
    }
    
    // getContentLength opens the connection, so this call does network I/O and must stay off the
    // main thread. Any exception yields the string "-1".
    public String getExtraPackageSize(){
    	try{
    		URL url = new URL(config.extResUrl);
    		HttpURLConnection hutc = (HttpURLConnection) url.openConnection();
            hutc.setRequestProperty("Accept-Encoding", "identity");
            int filesize = hutc.getContentLength();
            return Strings.getUnitFileSize(filesize);
    	}catch (Exception err){
    		Log.d("AutoUpdate", "AutoUpdate:getExtraPackageSize " + "-1");
    		return "-1";
    	} 
    }

    /*
     * 根据key读取value
     */
    public String getProperties(String key)
    {
        if (pro != null)
            return (String) pro.get(key);
        return null;
    }

    // True when the assets folder XMLConfig.DIR2 lists all.zip or baseall.zip; a listing failure
    // counts as false.
    public boolean isAllExists(Context context)
    {
        AssetManager assets = context.getAssets();

        try
        {
            String[] names = assets.list(XMLConfig.DIR2);
            if (names != null && names.length != 0)
            {
                for (int i = 0; i < names.length; i++)
                {
                    String name = names[i];
                    if ("all.zip".equals(name) || "baseall.zip".equals(name))
                    {
                        return true;
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
        return false;
    }

    // The first line of the asset isFirst.txt names the marker file in the config folder; writing
    // "true" there makes isFirst return false from then on. Returns false when the asset or the
    // write fails.
    static boolean save_isFirst()
    {
        boolean result = false;
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(activity.getAssets().open("isFirst.txt")));
            String filename = "config" + File.separator + br.readLine();
            br.close();
            FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, filename));
            if (fos != null)
            {
                fos.write("true".getBytes());
                fos.close();
            }
            result = true;
        }
        catch (IOException e)
        {

        }
        return result;
    }

    // Writes the clean.txt marker that isClean checks, so cleanBadFiles runs once per storage
    // root.
    private boolean save_isClean()
    {
        boolean result = false;
        try
        {
            FileOutputStream fos = new FileOutputStream(getRealFileName(getSDPath() + config.dirbase, "config/clean.txt"));
            if (fos != null)
            {
                fos.write("true".getBytes());
                fos.close();
            }
            result = true;
        }
        catch (IOException e)
        {

        }
        return result;
    }

    // Uses the same asset-named marker path as save_isFirst and is true only while that file is
    // missing. An unreadable asset gives false.
    public boolean isFirst()
    {
        boolean result = false;
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(activity.getAssets().open("isFirst.txt")));
            String filename = "config" + File.separator + br.readLine();
            br.close();
            File file = new File(getSDPath() + config.dirbase + filename);
            if (!file.exists())
            {
                result = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    // True until clean.txt exists under the config folder, and also true if the check throws.
    public boolean isClean()
    {
        boolean result = true;
        try
        {
            File file = new File(getSDPath() + config.dirbase + "config/clean.txt");
            if (file.exists())
            {
                result = false;
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

    public boolean isBasePackage()
    {
        return AppStateSaved.isWithBaseRes();
    }

    // Runs the command and blocks until it ends. The result only says that exec and waitFor did
    // not throw; the exit code is not checked.
    public boolean execCommand(String command)
    {
        boolean result = false;
        Process p = null;
        try
        {
            p = Runtime.getRuntime().exec(command);
            p.waitFor();
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
