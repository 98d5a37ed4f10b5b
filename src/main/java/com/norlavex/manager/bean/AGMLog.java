package com.norlavex.manager.bean;

/**
 * One parsed logcat line: date, time, pid, tid, level, tag and the shown content.
 */
public class AGMLog {
    private String logDate;
    private String logTime;
    private String logPid;
    private String logTid;
    private String logType;
    private String logTag;
    private String logContent;

    public void setLogDate(String logDate) {
        this.logDate = logDate;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public void setLogPid(String logPid) {
        this.logPid = logPid;
    }

    public void setLogTid(String logTid) {
        this.logTid = logTid;
    }

    /** The level letter (V, D, I, W, E), or "" when the line had fewer than five fields. */
    public String getLogType() {
        return logType == null ? "" : logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public String getLogContent() {
        return logContent;
    }

    public void setLogContent(String logContent) {
        this.logContent = logContent;
    }
}
