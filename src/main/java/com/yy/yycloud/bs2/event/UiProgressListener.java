/*
 * Moves transfer progress and persistable-transfer callbacks onto a Handler's thread, so
 * subclasses implement HandleProgressChanged and HandlePersistableTransfer and receive them there
 * instead of on the reporting thread.
 */
package com.yy.yycloud.bs2.event;

import android.os.Handler;
import android.os.Message;

import com.yy.yycloud.bs2.transfer.PersistableTransfer;

import java.lang.ref.WeakReference;

public abstract class UiProgressListener implements com.yy.yycloud.bs2.event.ProgressListener {
	private Handler handler;

	public UiProgressListener() {
		// Handler's no-argument constructor binds to the constructing thread's Looper, so this
		// must be constructed on a thread that has one, usually the main thread.
		this.handler = new UiHandler(this);
	}

	public abstract void HandleProgressChanged(ProgressEvent progressEvent);

	public abstract void HandlePersistableTransfer(PersistableTransfer persistableTransfer);

	@Override
	public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
		Message message = new Message();
		message.obj = persistableTransfer;
		handler.sendMessage(message);
	}

	@Override
	public void progressChanged(ProgressEvent progressEvent) {
		Message message = new Message();
		message.obj = progressEvent;
		handler.sendMessage(message);
	}


	static class UiHandler extends Handler {
		/**
		 * Held weakly, so queued messages do not keep the listener alive; once it is collected,
		 * pending messages are dropped.
		 */
		WeakReference<UiProgressListener> listenerReference;

		UiHandler(UiProgressListener listener) {
			listenerReference = new WeakReference<UiProgressListener>(listener);
		}

		@Override
		public void handleMessage(Message msg) {
			UiProgressListener listener = this.listenerReference.get();

			if(listener == null) {
				return;
			}

			// Dispatch is by the runtime type of msg.obj, because both callbacks share one message
			// with no what code.
			if(msg.obj instanceof ProgressEvent) {
				listener.HandleProgressChanged((ProgressEvent)msg.obj);
			} else if(msg.obj instanceof PersistableTransfer) {
				listener.HandlePersistableTransfer((PersistableTransfer) msg.obj);
			}
		}
	}

}
