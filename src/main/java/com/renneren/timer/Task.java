/*
 * Throttles a Runnable: execute() runs it only while the task is active and at least period
 * milliseconds have passed since its last run, and pause() and resume() switch that on and off.
 */
package com.renneren.timer;

import java.util.Date;

public class Task {

	private long lastExecution;
	private boolean active = true;
	private long period;
	private Runnable runnable;
	
	public Task(long period, Runnable runnable){
		this.period = period;
		this.runnable = runnable;
	}
	
	public void execute(){
		if(this.active){
			long currentTime = new Date().getTime();
			// lastExecution starts at 0, so the first active call runs at once.
			if(currentTime - this.lastExecution >= this.period){
				this.lastExecution = currentTime;
				this.runnable.run();
			}
		}
	}
	
	public void pause(){
		this.active = false;
	}
	
	public void resume(){
		this.active = true;
	}
	
}
