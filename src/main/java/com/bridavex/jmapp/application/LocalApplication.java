/*
 * Application subclass that sets up process-wide services once at start and holds the signed-in
 * user's session in memory. onCreate installs the crash handler, configures the shared
 * ImageLoader, creates the HttpUtils that fragments send requests through, prepares a log folder,
 * records the screen size and sets placeholders for AsyncImageLoader, then stores itself as the
 * instance getInstance returns. Token, name and phone are kept as fields, and getUserToken refills
 * all three from the "accounts_info" preferences when the token is blank, so callers should ask
 * for the token before the name or phone.
 */
package com.bridavex.jmapp.application;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.bridavex.jmapp.R;
import com.bridavex.jmapp.cache.AsyncImageLoader;
import com.bridavex.jmapp.exception.BaseExceptionHandler;
import com.bridavex.jmapp.exception.LocalFileHandler;
import com.bridavex.jmapp.util.JDateKit;
import com.bridavex.jmapp.util.JFileKit;
import com.bridavex.jmapp.util.JStringKit;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

public class LocalApplication extends BaseApplication {


	/**
	 * Set near the end of onCreate; getInstance hands it to code that has no Context of its own.
	 */
	private static LocalApplication instance;

	public DbUtils dbUtils = null;
    /**
     * Created in onCreate and shared by callers such as MineFragment for their HTTP requests.
     */
    public HttpUtils httpUtils = null;

    public WebView webView;

    private String userToken = null;
    private String userTel = null;
    private String userName = null;

    /**
     * Display size in pixels, read once in onCreate; both stay 0 until then.
     */
    public int screenW = 0;
    public int screenH = 0;

	public static LocalApplication getInstance() {
		if (instance == null) {
			instance = new LocalApplication();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must come before the handler is installed, because getDefaultUncaughtExceptionHandler
        // passes applicationContext to LocalFileHandler, which would otherwise receive null.
        applicationContext = this;
        // Uncaught exceptions are written to the log folder by LocalFileHandler.
        Thread.setDefaultUncaughtExceptionHandler(getDefaultUncaughtExceptionHandler());

        // ImageLoader 的配置
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(4)//线程池内加载的数量
                .threadPriority(3)//降低线程的优先级保证主UI线程不受太大影响
                .denyCacheImageMultipleSizesInMemory()//当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // You can pass your own memory cache implementation你可以通过自己的内存缓存实现
                .memoryCacheSize(2 * 1024 * 1024)

                .diskCacheSize(50 * 1024 * 1024) //50 MB sd卡(本地)缓存的最大值
                .diskCacheFileCount(500)  //可以缓存的文件数量
                        // 用MD5(new Md5FileNameGenerator())加密命名
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO) //设置图片下载和显示的工作队列排序
                .diskCache(new UnlimitedDiskCache(getCacheDir()))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()) //default 图片显示option配置
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
                .writeDebugLogs() // Remove for releaseapp
                .build();
        // With these limits the memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes and the disk
        // cache 50 * 1024 * 1024 = 52,428,800 bytes in at most 500 files named by the MD5 of the
        // URI; the ImageLoader singleton must be initialised before any load or display call.
        ImageLoader.getInstance().init(config);

        //异步请求
        this.httpUtils = new HttpUtils();

        // Builds "<disk cache dir>/log" and creates any missing parent directories; the result of
        // mkdirs is not checked.
        File logFolder = new File(JFileKit.getDiskCacheDir(this) + "/log");
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }
        instance = this;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;

        // The same drawable serves as both the loading and the failure placeholder.
        AsyncImageLoader.getInstance(this).setLoadingDrawable(R.drawable.empty_photo);
        AsyncImageLoader.getInstance(this).setLoadFailDrawable(R.drawable.empty_photo);
	}

	@Override
	public BaseExceptionHandler getDefaultUncaughtExceptionHandler() {
		// Builds a new handler on every call, bound to the context stored in onCreate.
		return new LocalFileHandler(applicationContext);
	}

	/**
	 * The setters change only the in-memory copy; nothing is written back to preferences here.
	 */
	public void setUserToken(String token) {
		userToken = token;
	}
	public void setUserName(String name) {
		userName = name;
	}
	public void setUserTel(String tel) {
	    userTel = tel;
	}
    public String getUserToken() {
		// Reloads only when the cached token is null, empty or blank; a cached token is returned
		// without checking its expiry again.
		if(JStringKit.isBlank(userToken)){
            SharedPreferences accountsInfo = getSharedPreferences("accounts_info", MODE_PRIVATE);
	    	// A missing "expiry" reads as 0; the stored token is used only while expiry is
	    	// strictly greater than JDateKit.getCurrentTime(), otherwise token, name and phone are
	    	// all cleared together.
	    	if(accountsInfo.getInt("expiry", 0) > JDateKit.getCurrentTime()) {
	            userToken = accountsInfo.getString("token", null);
	            userName = accountsInfo.getString("user_name", null);
                userTel = accountsInfo.getString("user_tel", null);
	        }else{
	        	userToken = null;
                userName = null;
                userTel = null;
	        }
        }
		return userToken;
	}
    /**
     * Does not reload from preferences, so it returns null until getUserToken or setUserTel has
     * filled it.
     */
    public String getUserTel() {
        return userTel;
    }
    public String getUserName(){ return userName; }
}
