package com.duowan.groundhog.mctools.activity.login.api;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.net.d;
import com.sina.weibo.sdk.net.f;

/**
 * <p>Description: 对于需要身份验证的请求的基类</p>
 */
public abstract class AuthenticatedRequest {	
	
	/**
	 * Tag passed to the SDK logger when arguments are rejected.
	 */
	private static final String LOG_TAG = "com.duowan.groundhog.mctools.activity.login.a.a";
	
	protected com.sina.weibo.sdk.auth.b_2 authInfo;
	protected Context context;
	protected String userId;
	
	/**
	 * 构造函数
	 * @param ctx		Context
	 * @param uId		用户id
	 * @param _authInfo	新浪微博 SDK认证过后返回的Token
	 */
	public AuthenticatedRequest(Context ctx, String uId, com.sina.weibo.sdk.auth.b_2 _authInfo){
		context	= ctx;
		userId = uId;
		authInfo = _authInfo;
	}
	
	/**
	 * 发送需要认证的请求
	 * @param url	URL
	 * @param params	参数
	 * @param httpMethod 请求的方法
	 * @param listener 请求的结果
	 */
	protected void sendAuthorizedRequest(String url, f params,
                                         String httpMethod, d listener) {
		// Null authInfo, params or listener, or a blank url or method, is only logged. No request
		// is sent and the listener is never called.
		if(null == authInfo || TextUtils.isEmpty(url) || null == params || TextUtils.isEmpty(httpMethod) || null == listener) {
			com.sina.weibo.sdk.b.d.c(LOG_TAG, "Argument error!");
			return;
		}
		// The value of authInfo.c() is set on the caller's params object under "access_token"
		// before sending.
		params.a("access_token", authInfo.c());
		com.sina.weibo.sdk.net.a_2 httpManager = new com.sina.weibo.sdk.net.a_2(context);
		httpManager.a(url, params, httpMethod, listener);

	}

}
