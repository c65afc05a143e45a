package com.renneren.timer;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every period, after the first delay, calls execute() on each added Task, on the main thread.
 * Each Task lets its runnable through at its own interval.
 */
public class DRTimer {

	private final long delay;
	private final long period;
	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			for (Task task : tasks)
				task.execute();
		}
	};
	private String name = "DRTimer";
	private Timer timer;

	public DRTimer(long delay, long period) {
		this.delay = delay;
		this.period = period;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void start() {
		timer = new Timer(name, true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mainHandler.post(tick);
			}
		}, delay, period);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mainHandler.removeCallbacks(tick);
	}

	public void addTask(Task task) {
		tasks.add(task);
	}

	public void removeTask(Task task) {
		tasks.remove(task);
	}

	public void removeAllTasks() {
		tasks.clear();
	}
}
