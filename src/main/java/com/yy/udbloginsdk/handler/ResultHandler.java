/*
 * Matches asynchronous auth events to the requests that caused them and calls each request's
 * listener on the main thread. addRequest stores an InvokeInfo keyed by the request's context
 * string. onEvent, reached as an EventWatcher, looks up that context, removes the entry and posts
 * it to InnerHandler, which checks the event type and invokes the listener. Each entry is used at
 * most once, and a request that is never answered stays in the map.
 */
package com.yy.udbloginsdk.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.AuthRequest;
import com.yy.udbauth.log.ALog;
import com.yy.udbloginsdk.EventWatcher;
import com.yy.udbloginsdk.OnResultListener;

import java.util.concurrent.ConcurrentHashMap;

public class ResultHandler implements EventWatcher {
	
	private static final String TAG = "ResultHandler";

	/**
	 * Pending calls keyed by request context; entries leave only when an event with the same
	 * context arrives.
	 */
	ConcurrentHashMap<String, InvokeInfo> mInvokeCache = null;
	
	static Handler mHandler;
	
	static volatile ResultHandler sInstance = null;
	/**
	 * Default Constructor
	 */
	private ResultHandler() {
		mInvokeCache = new ConcurrentHashMap<>();
		// Bound to the main looper, so listener callbacks run on the UI thread whichever thread
		// delivered the event.
		mHandler = new InnerHandler(Looper.getMainLooper());
	}
	
	public static ResultHandler getInstance() {
		
		if(sInstance == null) {
			synchronized (ResultHandler.class) {
				if(sInstance == null) {
					sInstance = new ResultHandler();
				}
			}
		}
		
		return sInstance;
	}
	
	/**
	 * 添加请求到map中
	 * <p>
	 * map的key是请求的context，value是InvokeInfo实例
	 * 
	 * @param req
	 * @param listener
	 */
	public void addRequest(AuthRequest.AuthBaseReq req, OnResultListener<?> listener) {
		
		if(req == null || listener == null) {
			ALog.e(TAG, "cannot add request, because req or listener is null");
			return;
		}
		
		String logid = req.getContext();
		
		// The context is the only link between a request and its answering event, so a request
		// without one can never be matched.
		if(logid != null) {
			InvokeInfo info = new InvokeInfo();
			info.setRequest(req);
			info.setListener(listener);
			
			// put replaces any entry with the same context, so the earlier request's listener is
			// never called.
			mInvokeCache.put(logid, info);
		} else {
			ALog.e(TAG, "cannot add request, because context is null");
		}
		
	}
	
	/**
	 * 目前不做任何处理
	 * 
	 * @param errorCode
	 * @param request
	 */
	public void handleResult(int errorCode, AuthRequest.AuthBaseReq request) {
		
	}
	
	/**
	 * 网络请求成功返回之后，回调该方法。以{@link AuthEvent.AuthBaseEvent}的<code>context</code>
	 * 字段为key从{@link #mInvokeCache}中找出{@link InvokeInfo}对象，再做回调处理
	 * 
	 * @param event
	 */
	public void handleResult(AuthEvent.AuthBaseEvent event) {
		String logid = null;
		if(event == null) {
			logid = null;
		} else {
			logid = event.getContext();
		}
		// Events with no context, or with a context that was never registered, return here before
		// taking the lock.
		if(logid == null || !mInvokeCache.containsKey(logid)) {
			return;
		}
		
		synchronized (this) {
			// The check above runs outside the lock, so another thread may remove the entry first;
			// the null check covers that race, and removing guarantees one callback per context.
			InvokeInfo info = mInvokeCache.remove(logid);
			
			
			if(info != null) {
				info.setEvent(event);
				
				Message msg = Message.obtain();
				msg.obj = info;
				mHandler.sendMessage(msg);
			} else 
				ALog.d(TAG, "handleResult failed because no invoke info in cache");
			
		}
		
	}
	
	@Override
	public void onEvent(AuthEvent.AuthBaseEvent evt) {
		handleResult(evt);
	}
	
	class InnerHandler extends Handler {
		
		public InnerHandler(Looper looper){
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.obj instanceof InvokeInfo) {
				InvokeInfo info = (InvokeInfo) msg.obj;
				
				// Only these twelve event types reach a listener; any other event falls through,
				// and its entry, already removed from the cache, is dropped without a callback.
				if(info.getEvent() instanceof AuthEvent.AnonymousEvent) {
					translate((OnResultListener<AuthEvent.AnonymousEvent>)info.listener, (AuthEvent.AnonymousEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.CheckModPwdEvent) {
					translate((OnResultListener<AuthEvent.CheckModPwdEvent>)info.listener, (AuthEvent.CheckModPwdEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.CheckRegisterEvent) {
					translate((OnResultListener<AuthEvent.CheckRegisterEvent>)info.listener, (AuthEvent.CheckRegisterEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.CreditRenewEvent) {
					translate((OnResultListener<AuthEvent.CreditRenewEvent>)info.listener, (AuthEvent.CreditRenewEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.LoginEvent) {
					translate((OnResultListener<AuthEvent.LoginEvent>)info.listener, (AuthEvent.LoginEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.QueryEvent) {
					translate((OnResultListener<AuthEvent.QueryEvent>)info.listener, (AuthEvent.QueryEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.RefreshPicEvent) {
					translate((OnResultListener<AuthEvent.RefreshPicEvent>)info.listener, (AuthEvent.RefreshPicEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.RegisterEvent) {
					translate((OnResultListener<AuthEvent.RegisterEvent>)info.listener, (AuthEvent.RegisterEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.SendSmsEvent) {
					translate((OnResultListener<AuthEvent.SendSmsEvent>)info.listener, (AuthEvent.SendSmsEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.SmsModPwdEvent) {
					translate((OnResultListener<AuthEvent.SmsModPwdEvent>)info.listener, (AuthEvent.SmsModPwdEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.TimeoutEvent) {
					translate((OnResultListener<AuthEvent.TimeoutEvent>)info.listener, (AuthEvent.TimeoutEvent)info.getEvent());
				} else if(info.getEvent() instanceof AuthEvent.VerifySmsCodeEvent) {
					translate((OnResultListener<AuthEvent.VerifySmsCodeEvent>)info.listener, (AuthEvent.VerifySmsCodeEvent)info.getEvent());
				} 
				
			}
			
			super.handleMessage(msg);
			
		}
		
		/**
		 * Returns false for a null event or listener, or when onResult throws; any exception,
		 * including a ClassCastException from a listener typed for another event, is caught and
		 * printed rather than leaving handleMessage.
		 */
		public <T extends AuthEvent.AuthBaseEvent> boolean translate(OnResultListener<?> listener, T event) {
			if(event == null || listener == null) {
				ALog.d(TAG, "translate failed because (event == null || listener == null)");
				return false;
			}
			
			try {
				((OnResultListener<T>)listener).onResult(event);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
	}
	
}
