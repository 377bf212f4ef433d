/*
 * Hosts the app's three bottom tabs and runs the start-up work around them. onCreate may send
 * first-time users to the guide screen, starts a version check, sets up push, and selects the
 * first tab; onStart may then switch to a tab asked for through shared preferences. viewOnClick
 * swaps the fragment in the content frame and toolsStateCutover recolours the bar, while the index
 * field stops the open tab from being replaced again. The update path runs versionCheck,
 * versionCompare, showUpdateDialog, downloadApp, hasOwnSignature and installApk, with
 * againDownload offering a retry; these share the version, URL and file fields set along the way.
 * Push and deep-link intents are routed when the activity is created and again in onNewIntent.
 */
package com.bridavex.jmapp.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.cache.AsyncImageLoader;
import com.bridavex.jmapp.exception.MD5;
import com.bridavex.jmapp.fragment.IndexFragment;
import com.bridavex.jmapp.fragment.MineFragment;
import com.bridavex.jmapp.fragment.ServiceFragment;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JFileKit;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.util.VersionControl;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 类描述：首页
 */
public class IndexActivity extends BaseActivity {
    @ViewInject(R.id.tools_llyt_index)
    LinearLayout tools_llyt_index;//首页
    @ViewInject(R.id.tools_iv_index)
    ImageView tools_iv_index;//图标
    @ViewInject(R.id.tools_tv_index)
    TextView tools_tv_index;//文字

    @ViewInject(R.id.tools_llyt_service)
    LinearLayout tools_llyt_service;//服务
    @ViewInject(R.id.tools_iv_service)
    ImageView tools_iv_service;//图标
    @ViewInject(R.id.tools_tv_service)
    TextView tools_tv_service;//文字

    @ViewInject(R.id.tools_llyt_mine)
    LinearLayout tools_llyt_mine;//我的
    @ViewInject(R.id.tools_iv_mine)
    ImageView tools_iv_mine;//图标
    @ViewInject(R.id.tools_tv_mine)
    TextView tools_tv_mine;//文字

    private FragmentTransaction fragmentTransaction;//fragment事务
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows it.
     */
    private long firstTime = 0;
    /**
     * Starts at -1 so the first tab click never matches it and always replaces the fragment; 0, 1
     * and 2 stand for the index, service and mine tabs.
     */
    private int index = -1;//当前页下标

    public String jpush_key =null ;//极光推送key
    public String jpush_value =null ;//极光推送value

    public String localVersion;//本地、服务器版本号、下载地址、是否强制更新、版本说明
    public String serverVersion;
    public String appUrl;
    public String appName;
    public boolean forceUpdate;
    public String explanation;
    /**
     * Folder for the downloaded APK, set by downloadApp and read by deleteApp and the download
     * callback, so it must be set before either of them runs.
     */
    public String localDir;
    /**
     * Handle returned by the APK download call.
     */
    HttpHandler handler;
    /**
     * Download progress dialog, created anew on each downloadApp call and dismissed from the
     * download callback.
     */
    ProgressDialog progressDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_index;
    }

    //取得扫描二维码传送过来的值
    @Override
    protected void initParams() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if(uri != null ){
            // Every non-digit in the path is removed, so a path such as /product/123 gives 123.
            // The id is used only if it is non-blank and at most nine digits long, which keeps
            // Integer.valueOf within int range (999999999 is the largest). The same intent is
            // redirected, so its data and extras go on to ProductActivity.
            String id = uri.getPath().replaceAll("\\D+", "").replace("/","").trim();
            if ( JStringKit.notBlank(id) && id.length() < 10 ) {
                intent.setClass(IndexActivity.this, ProductActivity.class);
                intent.putExtra("title_name", "商品详情");
                intent.putExtra("product_id", Integer.valueOf(id));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the guide screen without stopping the rest of onCreate, so this activity is still
        // set up underneath it.
        guideJump();
        //友盟统计
        MobclickAgent.openActivityDurationTrack(false);
        // A session resumed within 60000 ms, one minute, counts as the same session.
        MobclickAgent.setSessionContinueMillis(1000 * 60);

        //更新app代码
        versionCheck();


        JPushInterface.setDebugMode(false); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush

        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was showing, so it is not replaced a second time.
        if ( savedInstanceState == null ) {//刚进入此activity时
            viewOnClick(tools_llyt_index);
        }

        // Reads the launching intent, so a push notification that started the app still opens its
        // target.
        jpushJump(getIntent());// JPUSH 跳转设置
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 引导页跳转
     */
    protected void guideJump(){
        // The guide is shown whenever "first_open" is missing from the "jm_app" preferences; this
        // method never writes that key.
        String first_open = getSharedPreferences("jm_app", MODE_PRIVATE).getString("first_open", null);
        if ( first_open == null ) {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 下载启动图
     */
    protected void startDownloadImage(){
        String url = "";
        String path = JFileKit.getDataFolderPath(context) + "/images/start.jpg";
        // Removes any earlier start image so that the download writes to the same path.
        JFileKit.deleteFileOnSDCard(path);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.download(
                url,
                path,
                false,
                false,
                new RequestCallBack<File>() {

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        Log.i("", "success");
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.e(e.getExceptionCode() + "", s);
                    }
                });
    }

    /**
     * 如果 App 处于运行状态的时候点击通知，不会打开新的 Activity
     * 而是将之前打开的 Activity 恢复到前台。实际上调用的是 onNewIntent 方法
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which initParams reads; without it the
        // deep link would be taken from the first launch intent.
        setIntent(intent);
        initParams();

        this.jpushJump(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences settings = context.getSharedPreferences("mutual", MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // A value stored under "mutual" picks the tab: 2 opens service, 3 opens mine, and anything
        // else, including the default 0, leaves the current tab. It is reset to 0 straight after,
        // so each request is honoured once. onStart runs after onCreate, so on first launch the
        // index tab is set first and may then be replaced here.
        int default_index_fragment = settings.getInt("default_index_fragment", 0);
        switch ( default_index_fragment ){
            case 2:
                viewOnClick(tools_llyt_service);
                break;
            case 3:
                viewOnClick(tools_llyt_mine);
                break;
            default:
                break;
        }
        edit.putInt("default_index_fragment", 0);
        edit.apply();
    }

    /**
     * 首页，服务，我的点击事件跳转
     * @param view
     */
    @OnClick({R.id.tools_llyt_index, R.id.tools_llyt_service, R.id.tools_llyt_mine})
    public void viewOnClick(View view)
    {
        // A new transaction is begun and committed on every click, even when the tapped tab is
        // already open and nothing is replaced.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (view.getId())
        {
            case R.id.tools_llyt_index:
                // The index check keeps the current fragment when its own tab is tapped again;
                // each replace builds a new fragment under a fixed tag.
                if( index != 0 ) {
                    index = 0;
                    fragmentTransaction.replace(R.id.index_flyt_content, IndexFragment.instantiate(this, IndexFragment.class.getName(), null), "indexfragment");
                }
                break;
            case R.id.tools_llyt_service:
                if( index != 1 ) {
                    index = 1;
                    fragmentTransaction.replace(R.id.index_flyt_content, ServiceFragment.instantiate(this, ServiceFragment.class.getName(), null), "servicefragment");
                }
                break;
            case R.id.tools_llyt_mine:
                if( index != 2 ) {
                    index = 2;
                    fragmentTransaction.replace(R.id.index_flyt_content, MineFragment.instantiate(this, MineFragment.class.getName(), null) , "minefragment");
                }
                break;
        }
        // Passes the field, so a view id outside the three cases leaves the bar showing the
        // previous tab.
        toolsStateCutover(index);
        fragmentTransaction.commit();
    }

    /**
     * 底部图标变化
     * @param index
     */
    public void toolsStateCutover(int index)
    {
        // All three tabs are reset to unselected and dark grey first, so afterwards exactly one is
        // highlighted for 0, 1 or 2, and none for any other value such as -1.
        tools_iv_index.setSelected(false);
        tools_tv_index.setTextColor(getResources().getColor(R.color.colorDarkGray));

        tools_iv_service.setSelected(false);
        tools_tv_service.setTextColor(getResources().getColor(R.color.colorDarkGray));

        tools_iv_mine.setSelected(false);
        tools_tv_mine.setTextColor(getResources().getColor(R.color.colorDarkGray));

        switch (index)
        {
            case 0:
                tools_iv_index.setSelected(true);
                tools_tv_index.setTextColor(getResources().getColor(R.color.colorSolid));
                break;
            case 1:
                tools_iv_service.setSelected(true);
                tools_tv_service.setTextColor(getResources().getColor(R.color.colorSolid));
                break;
            case 2:
                tools_iv_mine.setSelected(true);
                tools_tv_mine.setTextColor(getResources().getColor(R.color.colorSolid));
                break;
        }
    }

    /**
     * 返回键监听
     */
    @Override
    public void onBackPressed(){
        // Two presses within 1000 ms close the activity. For example, presses at 5000 ms and 5600
        // ms finish it, while presses at 5000 ms and 6200 ms only show the hint again and restart
        // the window.
        long secondTime = System.currentTimeMillis();
        if ( secondTime - firstTime > 1000 ) {// 如果两次按键时间间隔大于1秒，则不退出
            ToastMaker.showShortToast("再按一次退出客户端");
            firstTime = secondTime;
        }else {// 两次按键小于1秒时，退出应用
            finish();
        }
    }

    /**
     * JPUSH 不同参数跳转
     * @param intent
     */
    public void jpushJump(Intent intent){
        // Both values are kept in the public fields as well as used here.
        jpush_key = intent.getStringExtra("jpush_key");//接收值
        jpush_value = intent.getStringExtra("jpush_value");//接收值
        if ( jpush_key != null && !jpush_key.equals("") ) {
            // Only the "url" key is routed: the incoming intent itself is redirected to
            // MobileActivity with the value as its page address, keeping its other extras. Any
            // other key is ignored.
            switch ( jpush_key ){
                case "url":
                    intent.setClass(context, MobileActivity.class);
                    intent.putExtra("title", "加载中...");
                    intent.putExtra("url", jpush_value);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * 通过指定的url获取当前最新版本并判断是否需要更新
     */
    public void versionCheck() {
        // The local version is read before the request so that the callback can compare against
        // it.
        localVersion = VersionControl.getVersionNumber(context);

        RequestParams params = new RequestParams();
        LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
                ConstantsUtil.SERVER_URL + "app/version?platform=android",
                params,
                new RequestCallBack<Object>() {

                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            // Expects an object whose "data" holds version, url, force_update and
                            // expl. A non-JSON body or a missing field throws into the catch
                            // below, which only logs, so no dialog appears.
                            JSONObject result_json = JSONObject.parseObject(responseInfo.result.toString()).getJSONObject("data");
                            serverVersion = result_json.getString("version");
                            // The given scheme is kept; a bare address is fetched over http.
                            appUrl = result_json.getString("url").trim();
                            if (!appUrl.contains("://")) {
                                appUrl = "http://" + appUrl;
                            }
                            forceUpdate = result_json.getBoolean("force_update");
                            explanation = result_json.getString("expl");

                            // A dialog is shown only when the versions differ and the server's
                            // compares greater, for example server 1.3.0 against local 1.2.9; an
                            // older server version is ignored. A NumberFormatException from
                            // versionCompare is caught below.
                            if (!localVersion.equals(serverVersion)) {
                                if (versionCompare(serverVersion, localVersion) > 0) {
                                    showUpdateDialog();
                                }
                            }
                        }catch (Exception e){
                            System.out.println( "版本检查错误" +  e.getLocalizedMessage() );
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                    }
                }
        );

    }


    /**
     * 判断软件版本是大于安装版本还是安装版本大于软件版本
     * @param v1 服务器版本
     * @param v2 当前app版本
     * @return v1 > v2 返回1  v2 > v1 返回-1 否则返回0
     */
    public Integer versionCompare(String v1, String v2) {

        // Splits both versions on dots and skips the equal leading parts, then compares the first
        // differing part as integers. For "1.2.10" against "1.2.9" the first two parts match and
        // 10 against 9 gives 1. For "1.2" against "1.2.0" all shared parts match, so the longer
        // string wins and the result is -1. A non-numeric differing part throws
        // NumberFormatException.
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
          i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // signum limits the result to -1, 0 or 1 whatever the numeric gap.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    /**
     * 显示版本升级对话框
     */
    public void showUpdateDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        builder.setMessage(explanation);
        builder.setPositiveButton("马上更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApp();
            }
        });

        // A forced update gets no "later" button, and the dialog below cannot be cancelled, so
        // downloading is the only way out.
        if (!forceUpdate)//是否强制更新
        {
            builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        Dialog dialog = builder.create();
        dialog.setCancelable(false);//'返回键'无效
        dialog.show();
    }

    /**
     * 下载进程
     */
    public void downloadApp() {
        //文件存储根目录
        localDir = context.getExternalFilesDir("apk").getAbsolutePath();

        //下载的app名称
        appName = appUrl.substring(appUrl.lastIndexOf("/"), appUrl.length());
        // appName keeps the leading slash of the URL's last segment, so localDir + appName is a
        // full path; for example, a URL ending in /files/app-2.apk saves to localDir/app-2.apk.
        File folder = new File(localDir);

        //如果目录不存在，创建这个目录
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }

        //删除目录下的旧文件
        deleteApp();
        // Earlier .apk files have just been cleared, so only this download remains in the folder.
        // The dialog cannot be cancelled, so the user waits for the result.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在下载");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        HttpUtils httpUtils = new HttpUtils();
        //开始下载
        handler = httpUtils.download(appUrl, localDir + appName, true, false, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                super.onStart();

                // The size is unknown until loading begins, so max starts at 0 and is set by each
                // progress callback.
                progressDialog.setMax(0);
                progressDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);

                if (!isUploading) {
                    try {
                        Log.i("progress", String.valueOf(current));

                        // Sizes are shown in kilobytes: the long is cast to int and then divided,
                        // so 5242880 bytes gives a max of 5120.
                        progressDialog.setMax((int)total / 1024);
                        progressDialog.setProgress((int)current / 1024);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                progressDialog.dismiss();
                // The file is installed only if it carries this app's package name and signatures.
                // Otherwise it is deleted and the retry dialog is offered, as after a network
                // failure.
                if (hasOwnSignature(localDir + appName)) {
                    installApk(context,  localDir + appName);
                } else {
                    new File(localDir + appName).delete();
                    //是否重新下载
                    againDownload();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                progressDialog.dismiss();
                //是否重新下载
                againDownload();
            }
        });
    }

    /**
     * 判断下载的apk与当前app包名及签名是否一致
     * @param path apk路径
     */
    private boolean hasOwnSignature(String path) {
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the package name and signatures from the APK file without installing it; if
            // the file cannot be parsed the result is null and the method returns false.
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Signatures are compared as sets, so their order does not matter but every one must
            // appear in both. Any exception also gives false.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除已经下载的app
     */
    public void deleteApp(){
        // Deletes every file in localDir whose name ends in "apk"; localDir must already have been
        // set by downloadApp.
        File file = new File(localDir);
        File[] file_list = file.listFiles();
        for (int i = 0; i < file_list.length; i++) {
            File temp = file_list[i];
            if (temp.getName().endsWith("apk")) {
                temp.delete();
            }
        }
    }

    /**
     * 再次下载软件
     */
    public void againDownload(){
        // Has only a retry button and cannot be cancelled, so the user can leave it only by
        // retrying, which runs downloadApp again from the start.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本升级");
        builder.setMessage("下载失败，请检查网络连接！");
        builder.setPositiveButton("再次尝试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadApp();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(false);//'返回键'无效
        dialog.show();
    }

    /**
     * 安装下载的新版本app
     * @param context
     * @param path  下载地址
     */
    protected void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0 on, a file Uri cannot be passed to another app, so a content Uri is
        // issued through the FileProvider authority, with read permission granted to the
        // installer. setFlags replaces the flags rather than adding to them, so each branch sets
        // only its own flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, "com.bridavex.jmapp.fileprovider",new File(path));
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    /**
     * Fetches the start-screen ad list and stores its images in the disk cache.
     */
    protected void updateStartAd(){
        LocalApplication.getInstance().httpUtils.send(
        HttpRequest.HttpMethod.GET,
        "http://203.0.113.10:88/v1/site/adv",
        new RequestCallBack<Object>() {

            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                // The response's "data" array lists the ads, and the "ios_image" URL of each item
                // is used.
                JSONArray result_json = JSONObject.parseObject(responseInfo.result.toString()).getJSONArray("data");

                String start_ad_json = getSharedPreferences("start_ad", MODE_PRIVATE).getString("start_ad_json", null);

                // When no "start_ad_json" is saved in preferences, every listed image is
                // downloaded into the disk cache under start_ad, named after the last path segment
                // of its URL; for example, .../ad/spring.jpg becomes start_ad/spring.jpg.
                if (JStringKit.isBlank(start_ad_json)){
                    //下载当前JSON文件内所有图片
                    for ( int i = 0 ; i < result_json.size() ; i++ ) {
                        System.out.println(result_json.getJSONObject(i).getString("ios_image"));
                        String[] file_arr = result_json.getJSONObject(i).getString("ios_image").split("/");
                        String file_name = file_arr[file_arr.length - 1];

                        LocalApplication.getInstance().httpUtils.download(
                                result_json.getJSONObject(i).getString("ios_image"),
                                AsyncImageLoader.getInstance(IndexActivity.this.context).getDiskCacheDir(IndexActivity.this.context, "start_ad/" + file_name).toString(),
                                new RequestCallBack<File>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<File> responseInfo) {
                                        System.out.println("成功");

                                    }

                                    @Override
                                    public void onFailure(HttpException e, String s) {
                                        System.out.println("失败");
                                    }
                                }
                        );
                    }
                }else{
                    //比较已保存的json与新的json是否相同
                    String saved_json_md5 = MD5.getMessageDigest(start_ad_json.getBytes());
                    // Otherwise the saved JSON and the newly received JSON are compared by their
                    // MD5 digests.
                    String new_json_md5 = MD5.getMessageDigest(responseInfo.result.toString().getBytes());
                    if ( JStringKit.equals(saved_json_md5, new_json_md5) ){
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

                // s 是错误信息
            }
        });
    }
}
