package com.admixer.common.command;

import android.os.Handler;
import android.os.Looper;

/**
 * A piece of work that reports its end to OnCommandCompletedListener on the main thread. After
 * cancel the listener is never called.
 */
public abstract class Command {
	public interface OnCommandCompletedListener {
		void onCommandCompleted(Command command);
	}

	OnCommandCompletedListener listener;
	int tag;
	volatile boolean cancelled = false;
	protected int errorCode = 0;
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setOnCommandResult(OnCommandCompletedListener listener) {
		this.listener = listener;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public abstract void execute();

	public void cancel() {
		cancelled = true;
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Hands the result to the listener on the main thread; call it from any thread.
	 */
	protected void complete() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled && listener != null) {
					listener.onCommandCompleted(Command.this);
				}
			}
		});
	}
}
