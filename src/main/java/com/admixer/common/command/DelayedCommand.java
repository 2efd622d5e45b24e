package com.admixer.common.command;

/**
 * Completes after the given delay.
 */
public class DelayedCommand extends Command {
	final long delay; // unit : msec

	public DelayedCommand(long delay) {
		this.delay = delay;
	}

	@Override
	public void execute() {
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				complete();
			}
		}, delay);
	}
}
