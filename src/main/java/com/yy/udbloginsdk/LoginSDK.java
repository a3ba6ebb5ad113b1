package com.yy.udbloginsdk;

import android.content.Context;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.AuthSDK;
import com.yy.udbloginsdk.handler.ResultHandler;
import com.yy.udbloginsdk.impl.AuthEventHandler;
import com.yy.udbloginsdk.net.INetManager;
import com.yy.udbloginsdk.other.ErrorCode;

/**
 * Facade over AuthSDK and INetManager. Most calls pass straight through; only init and sendRequest
 * keep state in this object.
 */
public class LoginSDK {

	private static volatile LoginSDK mInstance = null;
	/**
	 * sdk初始化标志位
	 */
	private boolean isInit = false;
	/**
	 * Application Context 对象
	 */
	private Context mContext;
	/**
	 * Default Constructor
	 */
	private LoginSDK() {
		
	}
	
	/**
	 * 获取UDB登录SDK的版本信息
	 * @return
	 */
	public static String getVersion(){
		// Surrounding spaces are trimmed, so callers get the version text without leading or
		// trailing blanks.
		return " 2.1.2_1599829 ".trim();
	}
	
	/**
	 * 获取{@linkplain LoginSDK}对象
	 * @return
	 */
	public static LoginSDK instance(){
		
		// Created lazily on the first call.
		if (mInstance == null) {
			synchronized (LoginSDK.class) {
				if (mInstance == null) {
					mInstance = new LoginSDK();
				}
			}
		}
		
		return mInstance;
		
	}
	
	
	/**
	 * 初始化SDK，指定第三方密钥
	 * <p>
	 * SDK在初始化成功之后才能正常使用
	 * @param context android的上下文
	 * @param appId  申请得到的第三方appid
	 * @param appKey 申请得到的第三方appkey
	 * @return
	 */
	public int init(Context context ,String appId, String appKey) {
		
		// Once init has succeeded, later calls return 0 without touching the network layer or
		// registering the result handler again, so their appId and appKey are ignored.
		if(isInit){
			return ErrorCode.Init.SUCCESS;
		}else {
			// Holds the application context rather than the one passed in, so a passed Activity is
			// not kept alive by the SDK.
			mContext = context.getApplicationContext();
			int ret = INetManager.getDefault().init(context, appId, appKey);
			// A nonzero code from the network layer is returned as is and isInit stays false, so
			// init can be called again.
			if(ret != ErrorCode.Init.SUCCESS){
				return ret;
			}
		}
		
		// ResultHandler is registered only after network init succeeds. It routes reply events to
		// the listener of each request.
		addEventWatcher(ResultHandler.getInstance());
		
		// Set last, so sendRequest keeps returning -1 until every step above has succeeded.
		isInit = true;
		
		return ErrorCode.Init.SUCCESS;
	}
	
	
	/**
	 * 设置debug ip
	 * @param ip
	 */
	public void setDebugIp(String ip){
		
		INetManager.getDefault().setDebugIp(ip);
		
	}
	
	/**
	 * 设置网络请求超时的方式
	 * @param mode
	 */
	public static void setTimeoutMode(AuthSDK.Mode mode){
		
		AuthSDK.setTimeoutMode(mode);
		
	}
	
	/**
	 * 清除某个用户的登录态
	 * @param account
	 */
	public void clearCredit(String account){
		
		AuthSDK.clearCredit(account);
		
	}
	
	/**
	 * 释放SDK资源
	 */
	public void destroy(){
		
		// isInit is cleared here, so a later init initializes the network layer again.
		INetManager.getDefault().destroy();
		removeEventWatcher(ResultHandler.getInstance());
		isInit = false;
		
	}
	
	/**
	 * 生成请求的context字段<br>
	 * 用于唯一标识本次请求
	 * @return
	 */
	public String generateContext(){
		
		return AuthSDK.generateContext();
		
	}
	
	/**
	 * 用户登出
	 */
	public void logout(){
		
		INetManager.getDefault().logout();
		
	}
	
	
	/**
	 * 获取UDB分配给APPID的登录密钥
	 * @param account （包括邮箱注册时邮箱，手机号注册时的手机号，第三方登录返回的帐号，没有登录返回空串）
	 * @return
	 */
	public String getTokenByPassport(String account,String passport) {
		return AuthSDK.getTokenByPassport(account,passport);
	}
	
	/**
	 * 获取UDB分配给APPID的登录密钥
	 * @param account （包括邮箱注册时邮箱，手机号注册时的手机号，第三方登录返回的帐号，没有登录返回空串）
	 * @return
	 */
	public byte[] getTokenByPassportB(String account,String passport) {
		
		return AuthSDK.getTokenByPassportB(account,passport);
	}
	
	/**
	 * 获取UDB分配给APPID的登录密钥
	 * @param Passport 用户身份标识 （包括邮箱注册时邮箱，手机号注册时的手机号，第三方登录返回的帐号）
	 * @return
	 */
	public String getToken(String Passport) {
		return AuthSDK.getToken(Passport);
	}
	
	/**
	 * 获取UDB分配给APPID的登录密钥
	 * @param Passport 用户身份标识 （包括邮箱注册时邮箱，手机号注册时的手机号，第三方登录返回的帐号）
	 * @return
	 * @see #getToken(String)
	 */
	public byte[] getTokenB(String Passport) {
		
		return AuthSDK.getTokenB(Passport);
	}
	
	/**
	 * 获取UDB分配给APPID的登录密钥
	 * @param account 用户身份标识 （包括邮箱注册时邮箱，手机号注册时的手机号，第三方登录返回的帐号）
	 * @param pwd 用户密码
	 * @return
	 */
	public String getToken2(String account, String pwd) {
		return AuthSDK.getToken2(account, pwd);
	}
	
	/**
	 * 获取UDB分配给APPID的登录密钥
	 * @param account 用户身份标识 （包括邮箱注册时邮箱，手机号注册时的手机号，第三方登录返回的帐号）
	 * @param pwd 用户密码
	 * @return
	 */
	public byte[] getTokenB2(String account, String pwd) {
		
		return AuthSDK.getTokenB2(account, pwd);
	}
	
	/**
	 * 获取密码的sha1编码
	 * @param pwd 未经sha1编码的密码
	 * @return
	 */
	public String getPasswdSha1(String pwd){
		
		return AuthSDK.getPasswdSha1(pwd);
		
	}
	
	/**
	 * 获取本次登录状态的web token，用于web标识用户身份
	 * @return
	 */
	public String getWebToken() {
		return AuthSDK.getWebToken();
	}
	
	
	/**
	 * 添加需验证的appid
	 * 
	 * @param appid
	 */
	public void insertVerifyAppid(String appid) {
		AuthSDK.insertVerifyAppid(appid);
	}

	/**
	 * 获取OTP密码
	 * @param account 用户账号
	 * @return
	 */
	public String getOTP(String account) {
		return AuthSDK.getOTP(account);
	}

	/**
	 * 获取OTP密码
	 * @param account 用户账号
	 * @param applicationKey application key
	 * @return
	 */
	public String getOTP(String account, String applicationKey) {
		return AuthSDK.getOTP(account, applicationKey);
	}
	
	/**
	 * 添加事件监听器
	 * @param watcher
	 */
	public void addEventWatcher(EventWatcher watcher) {
		// Watchers receive events on the main thread, posted through AuthEventHandler.
		AuthEventHandler.getInstance().addEventWatcher(watcher);
	}
	
	/**
	 * 移除事件监听器
	 * @param watcher
	 */
	public void removeEventWatcher(EventWatcher watcher) {
		AuthEventHandler.getInstance().removeEventWatcher(watcher);
	}
	
	/**
	 * 设置长链接断开监听
	 * @param listener 长链接断开监听回调
	 */
	public void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
		INetManager.getDefault().setOnConnectionChangedListener(listener);
	}
	
	/**
	 * 统一请求指令，第三方可以通过该方法直接发送请求
	 * @param req
	 * @return 请求为空返回-4，SDK未初始化返回-1
	 */
	public int sendRequest(AuthRequest.AuthBaseReq req) {
		// The null check comes before the init check, so a null request gives -4 even when the SDK
		// is not initialized.
		if(req == null) 
			return ErrorCode.SendReqCode.NULL_REQ;
		
		if(!isInit)
			return ErrorCode.SendReqCode.NOT_INIT;
		
		// The request is serialized with marshall(), and the network layer's return code is passed
		// back unchanged.
		return INetManager.getDefault().sendDataToAuth(req.marshall());
	}
	
	/**
	 * 解析二维码登录的信息
	 * @param data
	 * @return
	 */
	public String decodeQRLoginData(String data) {
		return AuthSDK.decodeQRLoginData(data);
	}
	
	/**
	 * 获取二维码登录的链接
	 * @param qrData
	 * @param appid 申请的appid
	 * @param key  申请的appkey
	 * @param useBase64
	 * @return
	 */
	public String getQRLoginURL(String qrData, String appid, String key, boolean useBase64){
		return AuthSDK.getQRLoginURL(qrData, appid, key, useBase64);
	}
	
	/**
	 * 获取Cookies字节数组
	 */
	public byte[] getYYCookies() {
		return AuthSDK.getYYCookies();
	}
	
	/**
	 * 获取UDB设备信息
	 * @return
	 */
	public String getDeviceData(){
		
		return AuthSDK.getDeviceData();
		
	}
	
	/**
	 * @param obj
	 * @return
	 */
	public AuthEvent.AuthBaseEvent toAuthEvent(byte[] obj) {
		return AuthSDK.toAuthEvent(obj);
	}
	
}
