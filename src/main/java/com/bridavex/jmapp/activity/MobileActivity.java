/*
 * Shows a web page inside the app and connects it to native features through a JavaScript bridge
 * named "bridavexApp". Launch options arrive as Intent extras; initParams reads them and loadUrl
 * configures the WebView and loads the page, adding a bearer token header only while own_page
 * holds. The page sends JSON commands to jumpUrl, which can open another instance of this
 * activity, store a login token, start payment, share, or route to login, the order list or
 * IndexActivity. Native code answers by calling the page's receiveData function through
 * toJavascript, including results that come back through onActivityResult. Payment fetches the
 * order from the server first, then hands it to the WeChat, Alipay or UnionPay SDK, and the Alipay
 * result returns to the main thread through handler.
 */
package com.bridavex.jmapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bridavex.jmapp.R;
import com.bridavex.jmapp.application.LocalApplication;
import com.bridavex.jmapp.entity.MobileParams;
import com.bridavex.jmapp.util.CommonTools;
import com.bridavex.jmapp.util.ConstantsUtil;
import com.bridavex.jmapp.util.JStringKit;
import com.bridavex.jmapp.util.VersionControl;
import com.bridavex.jmapp.util.aipay.PayResult;
import com.bridavex.jmapp.view.ToastMaker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 内嵌页面显示
 */
public class MobileActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * WeChat app id, used to create iwxapi, to register the app and as the appId of every PayReq,
	 * so these three uses must stay in agreement.
	 */
	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	protected Intent intent;
	protected MobileParams params;
	ProgressDialog progressDialog;
	/**
	 * Filled from Intent extras in initParams; json is JSON object text whose "toJavascript" flag
	 * decides whether it is handed to the page once loading finishes.
	 */
	private String title, url, request, json;
	/**
	 * When complete_url is false, url is a path that loadUrl appends to ConstantsUtil.MOBILE_URL.
	 */
	private boolean is_share, is_bottom, is_open_url, is_show_bar, complete_url;
	// 当前页面是否本站https页面：只有本站页面带用户token、可调用bridavexApp
	private volatile boolean own_page;
	/**
	 * Created in initParams only when the "type" extra is non-blank, otherwise lazily in
	 * payWeiXin.
	 */
	private IWXAPI iwxapi;
	/**
	 * Keeps the UnionPay order data while the phone-state permission prompt is open, so
	 * onRequestPermissionsResult can resume the payment.
	 */
	private JSONObject ylzf_data;

	@ViewInject(R.id.bottom_tools)
	LinearLayout bottom_tools;
	@ViewInject(R.id.btn_order)
	TextView btn_order;
	@ViewInject(R.id.btn_mine)
	TextView btn_mine;
	@ViewInject(R.id.btn_service)
	TextView btn_service;
	@ViewInject(R.id.web_view)
	WebView web_view;
	@ViewInject(R.id.progress_bar)
	ProgressBar progress_bar;

	@ViewInject(R.id.bar)
	RelativeLayout bar;
	@ViewInject(R.id.bar_title)
	TextView bar_title;
	@ViewInject(R.id.bar_return)
	TextView bar_return;
	@ViewInject(R.id.bar_share)
	TextView bar_share;

	/**
	 * Service popup built by the "service" command in jumpUrl; onClick dismisses it when the call
	 * button inside it is pressed.
	 */
	private Dialog dialog;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; what 1 carries
	 * the raw Alipay result string from payZhiFuBao, and what 2 shows a toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					PayResult payResult = new PayResult((String) msg.obj);
					String resultStatus = payResult.getResultStatus();

					// Status "6001" closes quietly; any other status opens PayResultActivity with
					// the status passed as "result_status".
					if (!TextUtils.equals(resultStatus, "6001")) {
						Intent intent = new Intent(MobileActivity.this, PayResultActivity.class);
						intent.putExtra("result_status", resultStatus);
						startActivity(intent);
						CommonTools.pageJumpEffect(MobileActivity.this, 1);
					}
					break;
				case 2:
					Toast.makeText(MobileActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_mobile;
	}

	@Override
	public void onClick(View v) {
		JSONObject jsonObject = new JSONObject();
		switch (v.getId()) {
			case R.id.btn_order:
				jsonObject.put("type", "buySafe");
				toJavascript(jsonObject.toJSONString());
				break;
			case R.id.call_phone:
				dialog.dismiss();
				// ACTION_CALL needs the call permission at run time; if starting the call fails,
				// the exception is only printed.
				intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:02000000000"));
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.bar_return:
				finish();
				CommonTools.pageJumpEffect(this, -1);
				break;
			case R.id.bar_share:
				jsonObject.put("type", "share");
				toJavascript(jsonObject.toJSONString());
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonTools.pageJumpEffect(this, -1);
	}

	@Override
	protected void initParams() {
		// Defaults when an extra is missing: complete_url and is_show_bar true, the other flags
		// false; loadUrl may hide the bar shown below again.
		intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		request = intent.getStringExtra("request");
		json = intent.getStringExtra("json");
		complete_url = intent.getBooleanExtra("complete_url", true);
		is_share = intent.getBooleanExtra("is_share", false);
		is_bottom = intent.getBooleanExtra("is_bottom", false);
		is_show_bar = intent.getBooleanExtra("is_show_bar", true);
		is_open_url = intent.getBooleanExtra("is_open_url", false);
		if (JStringKit.notBlank(intent.getStringExtra("type"))) {
			iwxapi = WXAPIFactory.createWXAPI(MobileActivity.this, WX_APP_ID, false);
		}
		bar.setVisibility(View.VISIBLE);
		bar_title.setText(title);
		bar_return.setOnClickListener(this);
		loadUrl();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl() {
		// Settings are applied before the first load; the user agent gains ";
		// BridavexApp/<version>" so pages can tell they run inside the app.
		WebSettings mWebSettings = web_view.getSettings();
		//设置UA
		mWebSettings.setUserAgentString(web_view.getSettings().getUserAgentString()
						+ "; BridavexApp/" + VersionControl.getVersionNumber(context)
		);
		//设置缓存方式，不使用缓存
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//是否支持JavaScript
		mWebSettings.setJavaScriptEnabled(true);
		//启用DOM存储
		mWebSettings.setDomStorageEnabled(true);
		//保存表单数据
		mWebSettings.setSaveFormData(true);
		//设置webview WebChromeClient接口支持缩放
		mWebSettings.setSupportZoom(true);
		//设置缩放控件启用
		mWebSettings.setBuiltInZoomControls(true);
		// 关闭内置缩放控件图标
		mWebSettings.setDisplayZoomControls(false);

		// Every page loaded here can reach jumpUrl through this name, which is why jumpUrl checks
		// own_page before doing anything.
		web_view.addJavascriptInterface(this, "bridavexApp");

		WebViewClient webViewClient = new WebViewClient() {
			// Always returns true, so the WebView never follows a link by itself; allowed links
			// are reloaded here with a token header when own_page, and other links do nothing.
			// own_page is recomputed before the reload so that jumpUrl checks the new page.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isOpenUrl(url, is_open_url)) {
					Map<String, String> map = new HashMap<>();
					own_page = isOwnUrl(url);
					if (own_page && JStringKit.isNotBlank(userToken)) {
						map.put("X-Authorization", "Bearer " + userToken);
					}
					view.loadUrl(url, map);
				}
				return true;
			}
		};
		web_view.setWebViewClient(webViewClient);
		web_view.setVisibility(View.VISIBLE);
		// Bar, share button and bottom tools are set here and set again when a load reaches 100%.
		bar_share.setVisibility(is_share ? View.VISIBLE : View.GONE);
		bottom_tools.setVisibility(is_bottom ? View.VISIBLE : View.GONE);
		bar.setVisibility(is_show_bar ? View.VISIBLE : View.GONE);
		web_view.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				System.out.println(newProgress + " .......................");
				// Runs each time a load reaches 100%, so the json extra is passed to the page
				// after every completed load in this WebView.
				if (newProgress == 100) {
					// jumpUrl sets "toJavascript" to true only when the caller supplied json, so
					// pages opened without data receive nothing.
					if (JStringKit.isNotBlank(json) && JSON.parseObject(json).getBoolean("toJavascript")) {
						toJavascript(json);
					}
					bar_share.setVisibility(is_share ? View.VISIBLE : View.GONE);
					bottom_tools.setVisibility(is_bottom ? View.VISIBLE : View.GONE);
					bar.setVisibility(is_show_bar ? View.VISIBLE : View.GONE);
					progress_bar.setVisibility(View.INVISIBLE);
				} else {
					progress_bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// A blank page title keeps the title given by the Intent.
				if (JStringKit.notBlank(title)) {
					bar_title.setText(title);
				}
			}
		});

		if (is_share) {
			bar_share.setOnClickListener(this);
		}
		btn_order.setOnClickListener(this);

		String address = (complete_url ? url : (ConstantsUtil.MOBILE_URL + url)).trim();
		address = address.matches("(?is)https?://.*") ? address : "https://" + address;
		own_page = isOwnUrl(address);
		Map<String, String> map = new HashMap<>();
		if (own_page && JStringKit.isNotBlank(userToken)) {
			Log.d("TAG", "user token set ++++++++++++++++++++++");
			map.put("X-Authorization", "Bearer " + userToken);
		}
		System.out.println(JPushInterface.getRegistrationID(context) + " ========================================");
		web_view.loadUrl(address, map);
	}

	/**
	 * The text is parsed first, so only valid JSON object text reaches the page; the parsed
	 * object's JSON form becomes the argument of receiveData.
	 */
	public void toJavascript(String json) {
		web_view.loadUrl("javascript:receiveData(" + JSONObject.parseObject(json) + ")");
	}

	@JavascriptInterface
	public void jumpUrl(String json) {
		if (!own_page) {
			return;
		}
		try {
			params = JSONObject.parseObject(json, MobileParams.class);
			// "web" opens another MobileActivity with the options given by the page; its json
			// gains a "toJavascript" flag and the push registration id. Example: json {"a":1}
			// reaches the new page as {"a":1,"toJavascript":true,"registration_id":...}.
			if (params.type.equals("web")) {
				if (JStringKit.isNotBlank(params.url)) {
					this.intent = new Intent(context, MobileActivity.class);
					if (isOpenUrl(params.url, params.is_open_url)) {
						JSONObject jsonObject;
						if (JStringKit.isNotBlank(params.json)) {
							jsonObject = (JSONObject) JSONObject.parse(params.json);
							jsonObject.put("toJavascript", true);
						} else {
							jsonObject = new JSONObject();
							jsonObject.put("toJavascript", false);
						}
						jsonObject.put("registration_id", JPushInterface.getRegistrationID(context));
						this.intent.putExtra("title", params.title);
						this.intent.putExtra("type", params.type);
						this.intent.putExtra("url", params.url);
						this.intent.putExtra("request", params.request);
						this.intent.putExtra("json", jsonObject.toJSONString());
						this.intent.putExtra("complete_url", params.complete_url);
						this.intent.putExtra("is_open_url", params.is_open_url);
						this.intent.putExtra("is_share", params.is_share);
						this.intent.putExtra("is_bottom", params.is_bottom);
						this.intent.putExtra("is_show_bar", params.is_show_bar);
						// "request" starts the child with code 1000; a child that receives
						// "response" returns its intent with code 1001 and closes, and
						// onActivityResult then passes that json to the parent's page.
						// "url_and_close" replaces this screen; any other value just opens the new
						// one.
						if (params.request.equals("request")) {
							startActivityForResult(this.intent, 1000);
						} else if (params.request.equals("response")) {
							setResult(1001, this.intent);
							finish();
						} else if (params.request.equals("url_and_close")) {
							this.intent.putExtra("type", params.type);
							startActivity(this.intent);
							finish();
						} else {
							startActivity(this.intent);
						}
					}
				}
			} else if (params.type.equals("token")) {
				if (JStringKit.isNotBlank(params.token)) {
					userToken = params.token;
					userName = params.user_name;
					userTel = params.phone;
					SharedPreferences accountsInfo = getSharedPreferences("accounts_info", MODE_PRIVATE);
					SharedPreferences.Editor editor = accountsInfo.edit();
					editor.putString("token", userToken);
					editor.putString("user_name", userName);
					editor.putString("user_tel", userTel);
					editor.putInt("expiry", params.expiry);
					editor.apply();

					LocalApplication.getInstance().setUserToken(userToken);
					LocalApplication.getInstance().setUserName(userName);
					LocalApplication.getInstance().setUserTel(userTel);
				}
			} else if (params.type.equals("finish")) {
				finish();
				overridePendingTransition(R.anim.mobile_left_enter, R.anim.modile_right_out);
			} else if (params.type.equals("payment")) {
				// The progress dialog is dismissed in every outcome of payment: success, server
				// error, exception or failure.
				progressDialog = ProgressDialog.show(context, "", "请求中,请等候...");
				JSONObject jsonObject = JSON.parseObject(params.json);
				// params.json must hold "payment_type" and an integer "order_id".
				payment(jsonObject.get("payment_type").toString(), jsonObject.getInteger("order_id"));
			} else if (params.type.equals("service")) {
				View service_pop_ups = LinearLayout.inflate(context, R.layout.service_pop_ups, null);
				service_pop_ups.findViewById(R.id.call_phone).setOnClickListener(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(service_pop_ups);
				dialog = builder.create();
				dialog.show();
			} else if (params.type.equals("user")) {
				// Writes 3 as "default_index_fragment" in the "mutual" preferences, then reuses
				// the current intent with only its target changed to IndexActivity, so its
				// existing extras travel along.
				SharedPreferences setting = context.getSharedPreferences("mutual", MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putInt("default_index_fragment", 3);
				editor.apply();
				this.intent.setClass(context, IndexActivity.class);
				startActivity(this.intent);
				overridePendingTransition(R.anim.mobile_left_enter, R.anim.modile_right_out);
			} else if (params.type.equals("login")) {
				// Code 601: a successful login (result 200) sends {"type":"login","userToken":...}
				// to the page.
				toUserLogin(601);
			} else if (params.type.equals("order")) {
				// Without a token, login runs first with code 602, and a successful return opens
				// the order list.
				if (JStringKit.isBlank(userToken)) {
					toUserLogin(602);
				} else {
					toOrderList();
				}
			} else if (params.type.equals("share")) {
				// Expects "title", "text", "image" and "url"; a blank text falls back to a fixed
				// prompt, and the url serves as link, title link and site link.
				JSONObject jsonObject = JSON.parseObject(params.json);
				Log.d("TAG", jsonObject.toJSONString());
				OnekeyShare oks = new OnekeyShare();
				//关闭sso授权
				oks.disableSSOWhenAuthorize();

				oks.setTitle(jsonObject.getString("title"));
				if (JStringKit.isNotBlank(jsonObject.getString("text"))) {
					oks.setText(jsonObject.getString("text"));
				} else {
					oks.setText("点击了解更多内容");
				}
				if (JStringKit.isNotBlank(jsonObject.getString("image"))) {
					oks.setImageUrl(jsonObject.getString("image"));
				} else {
					oks.setImageUrl("");
				}
				oks.setUrl(jsonObject.getString("url"));
				oks.setTitleUrl(jsonObject.getString("url"));
				oks.setSite(getString(R.string.app_name));
				oks.setSiteUrl(jsonObject.getString("url"));
				// 启动分享GUI
				oks.show(MobileActivity.this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastMaker.showLongToast(e.getMessage());
		}
	}

	/**
	 * 订单支付异步请求
	 *
	 * @param payment_type
	 */
	public void payment(final String payment_type, int orderId) {
		// Sends GET SERVER_URL + "order/" + orderId with the bearer token; success needs "error"
		// equal to "0" and a "data" object keyed by payment type, e.g. for "alipay" the string
		// data.alipay becomes the signed order info given to PayTask.
		RequestParams requestParams = new RequestParams();
		requestParams.addHeader("X-Authorization", "Bearer " + userToken);
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.GET,
						ConstantsUtil.SERVER_URL + "order/" + orderId, requestParams,
						new RequestCallBack<Object>() {
							@Override
							public void onSuccess(ResponseInfo<Object> responseInfo) {
								JSONObject jsonResult = JSON.parseObject(responseInfo.result.toString());
								try {
									progressDialog.dismiss();
									if (TextUtils.equals(jsonResult.getString("error"), "0")) {

										JSONObject resultData = jsonResult.getJSONObject("data");
										if (payment_type.equals("wxpay")) {
											payWeiXin(resultData.getJSONObject("wxpay"));
										} else if (payment_type.equals("alipay")) {
											payZhiFuBao(resultData.getString("alipay"));
										} else if (payment_type.equals("unionpay")) {
											ylzf_data = resultData.getJSONObject("unionpay");
											// UnionPay needs the phone-state permission; when it
											// is missing, the request goes out with code 300 and
											// onRequestPermissionsResult resumes with the saved
											// ylzf_data.
											int permissionCheck = ContextCompat.checkSelfPermission(MobileActivity.this,
															Manifest.permission.READ_PHONE_STATE);
											if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
												ActivityCompat.requestPermissions(MobileActivity.this,
																new String[]{Manifest.permission.READ_PHONE_STATE},
																300);
											} else {
												payYinLian(ylzf_data);
											}
										}
									} else {
										ToastMaker.showLongToast(jsonResult.getString("error") + "："
														+ jsonResult.getString("message"));
									}
								} catch (Exception e) {
									progressDialog.dismiss();
									Log.e("ERROR", e.getMessage());
									e.printStackTrace();
									ToastMaker.showLongToast("支付遇到错误，请稍后重试" + e.getMessage());
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								progressDialog.dismiss();
								error.printStackTrace();
								ToastMaker.showLongToast(msg);
							}
						});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 300:
				// If permission is denied, the payment simply stops with no message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					payYinLian(ylzf_data);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 微信支付
	 */
	private void payWeiXin(JSONObject wxpay) {
		// Registers the app, checks that WeChat is installed and supports the API, and compares
		// its API level with a fixed minimum before building the request; failures show a short
		// toast.
		try {
			if (iwxapi == null) {
				iwxapi = WXAPIFactory.createWXAPI(MobileActivity.this, WX_APP_ID, false);
			}
			iwxapi.registerApp(WX_APP_ID);
			if (!isWXAppInstalledAndSupported()) {
				ToastMaker.showShortToast("请先安装微信或选用其他支付方式");
				return;
			}
			if (iwxapi.getWXAppSupportAPI() < 570425345) {
				ToastMaker.showShortToast("微信版本过低，请升级或选用其他支付方式");
				return;
			}

			// The server marks a usable order with error 0; the signed fields are copied unchanged
			// into PayReq.
			if (wxpay.getInteger("error") == 0) {
				if (wxpay.size() > 0) {
					PayReq request = new PayReq();
					request.appId = WX_APP_ID;
					request.partnerId = wxpay.getString("partnerid");
					request.prepayId = wxpay.getString("prepayid");
					request.nonceStr = wxpay.getString("noncestr");
					request.timeStamp = wxpay.getString("timestamp");
					request.packageValue = wxpay.getString("package");
					request.sign = wxpay.getString("sign");
					iwxapi.sendReq(request);
				} else {
					ToastMaker.showShortToast("签名信息有误");
				}
			} else {
				ToastMaker.showShortToast(wxpay.getString("message"));
			}
		} catch (Exception e) {
			Toast.makeText(this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isWXAppInstalledAndSupported() {
		return iwxapi.isWXAppInstalled()
						&& iwxapi.isWXAppSupportAPI();
	}

	/**
	 * 支付宝支付
	 */
	private void payZhiFuBao(final String sign) {
		// PayTask.pay blocks until the user finishes, so it runs on a new thread and its result is
		// posted to handler as message 1.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(MobileActivity.this);
				if (JStringKit.notBlank(sign)) {
					String result = alipay.pay(sign);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					ToastMaker.showShortToast("没有获取到有效的签名信息");
				}
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 银联支付
	 *
	 * @param unionpay
	 */
	private void payYinLian(JSONObject unionpay) {
		// A positive error or an empty "tn" shows the server's message; otherwise the transaction
		// number is started with mode "00" as given.
		if (unionpay.getInteger("error") > 0 || JStringKit.isEmpty(unionpay.getString("tn"))) {
			ToastMaker.showShortToast(unionpay.getString("message"));
		} else {
			//启动支付
			UPPayAssistEx.startPay(MobileActivity.this, null, null, unionpay.getString("tn"), "00");
		}
	}

	/**
	 * 跳转到登录页
	 */
	protected void toUserLogin(int code) {
		// Reuses the current intent, changing only its target class, so earlier extras go along to
		// LoginActivity.
		this.intent.setClass(context, LoginActivity.class);
		startActivityForResult(this.intent, code);
		overridePendingTransition(R.anim.mobile_left_enter, R.anim.modile_right_out);
	}

	/**
	 * 跳转到订单列表
	 */
	protected void toOrderList() {
		// The url is relative (complete_url false), so loadUrl prefixes MOBILE_URL; the title bar
		// is hidden.
		this.intent = new Intent(context, MobileActivity.class);
		this.intent.putExtra("title", "订单列表");
		this.intent.putExtra("url", "/User/order.html");
		this.intent.putExtra("complete_url", false);
		this.intent.putExtra("is_show_bar", false);
		startActivity(this.intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request codes used above: 1000 with 1001 returns child data to the page, and
		// 602 or 601 with 200 continue after login.
		if (requestCode == 1000 && resultCode == 1001) {
			toJavascript(data.getStringExtra("json"));
		} else if (requestCode == 602 && resultCode == 200) {
			toOrderList();
		} else if (requestCode == 601 && resultCode == 200) {
			userToken = LocalApplication.getInstance().getUserToken();
			JSONObject json = new JSONObject();
			json.put("type", "login");
			json.put("userToken", userToken);
			toJavascript(json.toJSONString());
		}
	}

	private boolean isOpenUrl(String url, boolean is_open_url) {
		String regex = "(?<=http://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv)";
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(url);
		boolean found = matcher.find();
		return (found && matcher.group().equals("travel-portal.example")) || (found && matcher.group().equals("travel-mobile.example")) || is_open_url || "172.16.5.11:90".equals(Uri.parse(url).getAuthority());
	}

	private boolean isOwnUrl(String url) {
		// True only for https with a host equal, ignoring case, to the host of
		// ConstantsUtil.MOBILE_URL; the same host over http gives false.
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && Uri.parse(ConstantsUtil.MOBILE_URL).getHost().equalsIgnoreCase(uri.getHost());
	}
}
