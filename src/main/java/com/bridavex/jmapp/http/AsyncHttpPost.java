package com.bridavex.jmapp.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.bridavex.jmapp.application.LocalApplication;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * Posts login credentials and reports through the handler: what -1 on network failure or a reply
 * without a result code, or what 1 with the parsed result code boxed as an Integer in obj.
 */
public class AsyncHttpPost
{
	private String url = "";
	private RequestParams params = new RequestParams();
	private Handler handler;

	public AsyncHttpPost( Handler handler )
	{
		super();
		this.handler = handler;
	}

	public void setParams(String account, String password)
	{
		params.addBodyParameter("account", account);
		params.addBodyParameter("password", password);
	}

	//登录验证
	public void loginCheck()
	{
		LocalApplication.getInstance().httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack< String >()
		{
			@Override
			public void onFailure(HttpException e, String s)
			{
				handler.sendEmptyMessage( -1 );
			}
			@Override
			public void onSuccess(ResponseInfo< String > responseInfo) {
				try {
					Message msg = handler.obtainMessage(1, analysisData(responseInfo.result));
					handler.sendMessage(msg);
				} catch (RuntimeException e) {
					handler.sendEmptyMessage( -1 );
				}
			}
		});
	}

	/**
	  * 解析数据
	  **/
	public int analysisData(String result)
	{
		// Keeps only the text from the first "{" to the last "}", so a reply like ok{"result":1}
		// parses as {"result":1}. A reply with no braces throws from substring.
		JSONObject jsonObject = JSONObject.parseObject( result.substring(result.indexOf("{"), result.lastIndexOf("}")+1) );
		return jsonObject.getInteger("result");
	}
}
