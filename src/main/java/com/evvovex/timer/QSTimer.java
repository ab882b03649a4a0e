/*
 * QSTimer is a one-shot timeout. start schedules doTimeout after time milliseconds on a daemon
 * Timer thread. stop cancels it and may be called any number of times.
 */
package com.evvovex.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * QSTimer 带超时回调的计时器，重复stop安全
 */
public class QSTimer {

	private Timer qsTimer = null;
	protected OnTimeoutListener listener = null;
	private Integer time = null;

	public QSTimer(Integer time) {
		this.time = time;
	}

	public Integer getTime() {
		return time;
	}

	public void setTime(Integer time) {
		this.time = time;
	}

	public void setOnTimeoutListener(OnTimeoutListener listener) {
		this.listener = listener;
	}

	public void start() {
		// start does nothing if a timer exists, no listener is set, or time is null or at most 0.
		// For example, 3000 fires once after 3 s, on the timer thread. The field stays set after
		// firing, so call stop before starting again.
		if (qsTimer == null && listener != null && time != null && time > 0) {
			qsTimer = new Timer(true);
			qsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (listener != null) {
						listener.doTimeout();
					}
				}
			}, time);
		}
	}

	public void stop() {
		if (qsTimer != null) {
			qsTimer.cancel();
			qsTimer = null;
		}
	}

	public interface OnTimeoutListener {
		/**
		 * 当时间到达后执行的操作
		 */
		public void doTimeout();
	}

}
