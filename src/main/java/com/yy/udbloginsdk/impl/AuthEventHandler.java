/*
 * Fans each auth event out to every registered EventWatcher on the main thread. dispatchAuthEvent
 * pairs each watcher with the event and posts one message per watcher; InnerHandler unwraps the
 * Pair and calls onEvent. Because delivery is posted, onEvent runs after dispatchAuthEvent
 * returns, even when it is called from the main thread.
 */
package com.yy.udbloginsdk.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.udbauth.AuthEvent;
import com.yy.udbauth.log.ALog;
import com.yy.udbloginsdk.EventWatcher;

import java.util.concurrent.CopyOnWriteArrayList;

public class AuthEventHandler {

	/**
	 * Copy-on-write, so dispatch iterates a snapshot while watchers are added or removed from
	 * other threads.
	 */
	CopyOnWriteArrayList<EventWatcher> mWatchList;
	
	InnerHandler mInnerHandler;
	
	static volatile AuthEventHandler sAuthEventHandler = null;

	public static AuthEventHandler getInstance(){
		
		if(sAuthEventHandler == null) {
			synchronized ( AuthEventHandler.class) {
				if(sAuthEventHandler == null) {
					sAuthEventHandler = new AuthEventHandler();
				}
			}
		}
		
		return sAuthEventHandler;
	}
	
	/**
	 * Default Constructor
	 */
	public AuthEventHandler() {
		mWatchList = new CopyOnWriteArrayList<>();
		mInnerHandler = new InnerHandler(Looper.getMainLooper());
	}
	
	/**
	 * 添加事件观察者
	 * @param watcher
	 */
	public void addEventWatcher(EventWatcher watcher){
		mWatchList.add(watcher);
	}
	
	/**
	 * 分发事件
	 * 
	 * @param evt
	 */
	public void dispatchAuthEvent(AuthEvent.AuthBaseEvent evt) {
		
		if(mWatchList.size() <= 0) {
			ALog.d(this, "event watcher list is empty");
			return;
		}
		
		if(evt == null) {
			ALog.d(this, "receiver auth event, but it'is null");
			return;
		}
		
		synchronized (evt) {
			// A watcher removed after this loop has posted its message still receives the event.
			for(EventWatcher watcher : mWatchList) {
				
				Message msg = Message.obtain();
				
				msg.obj = new Pair(watcher, evt);
				
				mInnerHandler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * 移除事件观察者
	 * @param watcher
	 */
	public void removeEventWatcher(EventWatcher watcher) {
		
		mWatchList.remove(watcher);
		
	}
	
	class InnerHandler extends Handler {
		
		public InnerHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.obj instanceof Pair) {
				Pair pair = (Pair)msg.obj;
				// The list accepts null, so a null watcher added through addEventWatcher is
				// skipped here instead of throwing.
				if(pair.watcher != null && pair.event != null) {
					pair.watcher.onEvent(pair.event);
				}
			}
			
			super.handleMessage(msg);
			
		}
		
	}
	
	/**
	 * Key Value 对，Key是 {@link EventWatcher}，Value是 {@link AuthEvent.AuthBaseEvent}
	 */
	class Pair {
		
		public EventWatcher watcher;
		
		public AuthEvent.AuthBaseEvent event;

		/**
		 * @param watcher
		 * @param event
		 */
		public Pair(EventWatcher watcher, AuthEvent.AuthBaseEvent event) {
			super();
			this.watcher = watcher;
			this.event = event;
		}
	}
	
}
