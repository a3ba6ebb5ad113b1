/*
 * Hands transfer-state changes to the thread that constructed the listener through a Handler that
 * holds the listener weakly, and delivers them to HandleTransferStateChanged there.
 */
package com.yy.yycloud.bs2.event;

import android.os.Handler;
import android.os.Message;

import com.yy.yycloud.bs2.transfer.Transfer;

import java.lang.ref.WeakReference;

public abstract class UiTransferStateChangeListener implements com.yy.yycloud.bs2.event.TransferStateChangeListener {
	private Handler handler;

	public UiTransferStateChangeListener() {
		// Binds to the constructing thread's Looper, so construction needs a thread with a
		// prepared Looper.
		this.handler = new UiTransferStateChangeListener.UiHandler(this);
	}

	public abstract void HandleTransferStateChanged(Transfer.TransferState transferState);

	@Override
	public void transferStateChanged(Transfer.TransferState transferState) {
		Message message = new Message();
		message.obj = transferState;
		handler.sendMessage(message);
	}


	static class UiHandler extends Handler {
		WeakReference<UiTransferStateChangeListener> listenerReference;

		UiHandler(UiTransferStateChangeListener listener) {
			listenerReference = new WeakReference<UiTransferStateChangeListener>(listener);
		}

		@Override
		public void handleMessage(Message msg) {
			UiTransferStateChangeListener listener = this.listenerReference.get();

			// Messages that arrive after the listener has been garbage collected are ignored.
			if(listener == null) {
				return;
			}

			// Objects of any other type are silently dropped.
			if(msg.obj instanceof Transfer.TransferState) {
				listener.HandleTransferStateChanged((Transfer.TransferState)msg.obj);
			}
		}
	}
}
