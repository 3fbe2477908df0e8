/*
 * Holds a backup schedule as plain mutable fields with getters and setters that do no checks:
 * whether backup runs continuously, a daily time, and a flag with start and end times of an
 * interval to leave out. Setters store any value, so nothing ties the interval times to their flag
 * or keeps the start before the end.
 */
package com.securitycoverage.model;

public class BackupSchedule {
	private boolean isContinuous;
	private boolean isExcludingInterval;
	private long dailyTime;
	private long startExcludingIntervalTime;
	private long endExcludingIntervalTime;
	
	public boolean getIsContinuous() {
		return isContinuous;
	}
	
	public void setIsContinuous(boolean isContinuous) {
		this.isContinuous = isContinuous;
	}
	
	public boolean getIsExcludingInterval() {
		return isExcludingInterval;
	}
	
	public void setIsExcludingInterval(boolean isExcludingInterval) {
		this.isExcludingInterval = isExcludingInterval;
	}
	
	public long getDailyTime() {
		return dailyTime;
	}
	
	public void setDailyTime(long dailyTime) {
		this.dailyTime = dailyTime;
	}
	
	public long getStartExcludingIntervalTime() {
		return startExcludingIntervalTime;
	}
	
	public void setStartExcludingIntervalTime(long startExcludingIntervalTime) {
		this.startExcludingIntervalTime = startExcludingIntervalTime;
	}
	
	public long getEndExcludingIntervalTime() {
		return endExcludingIntervalTime;
	}
	
	public void setEndExcludingIntervalTime(long endExcludingIntervalTime) {
		this.endExcludingIntervalTime = endExcludingIntervalTime;
	}
}
