/*
 * Shows a floating log view and streams this process's logcat output to listeners as colored HTML,
 * but only while AGMGlobal.isGodModeForRedeemer is set. onStartCommand starts at most one
 * LogRunnable thread, guarded by the static isGetLogThreadRunning flag. That thread runs logcat
 * and keeps lines containing the pid. It parses each kept line with makeLog into the shared agmLog
 * and broadcasts the growing history under action "com.norlavex.watcher.log", limited to this
 * package. Other code can set isStartClean to empty that history; the status extra is 0 with a
 * currentLog string, or -1 when no pid was found and no reader started.
 */
package com.norlavex.manager.background;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.norlavex.manager.bean.AGMLog;
import com.norlavex.manager.components.AGMFloatManager;
import com.norlavex.manager.components.AGMGlobal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 系统监听后台服务类
 */
public class AGMWatcherService extends Service {
    /**
     * HTML for the newest parsed line only: one font tag colored by level, followed by a <br>.
     */
    private static String currentLog = "";
    /**
     * History sent as currentLog. Being static, it outlives a service instance within the process,
     * and only the reader thread writes it.
     */
    private static String lastLog = "";
    /**
     * Written by onStartCommand and onDestroy on the main thread and by the reader thread's
     * finally block, hence volatile; while true, no second reader is started.
     */
    private static volatile boolean isGetLogThreadRunning = false;
    // The newest log kept and sent (characters), so a broadcast stays well under the binder's
    // transaction limit.
    private static final int MAX_LOG_LENGTH = 64 * 1024;
    /**
     * Other code sets this to true to request a clear. The reader checks it once per line read, so
     * the clear waits for the next logcat line, and that line is dropped instead of shown.
     */
    public static volatile boolean isStartClean = false;
    /**
     * One AGMLog, created when the reader starts, which makeLog overwrites for every kept line.
     */
    private AGMLog agmLog = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // 仅在God模式下开启系统监听和浮动LOG界面
        if (AGMGlobal.isGodModeForRedeemer) {
            // The float manager gets this service as its context before the view is shown.
            AGMFloatManager.getInstance().init(AGMWatcherService.this);
            AGMFloatManager.getInstance().showFloatView();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // 仅在God模式下开启系统监听和浮动LOG界面
        if (AGMGlobal.isGodModeForRedeemer && !isGetLogThreadRunning) {
            // The decimal pid string becomes the filter that LogRunnable looks for as a substring
            // of each logcat line.
            String pid = android.os.Process.myPid() + "";
            if (TextUtils.isEmpty(pid)) {
                // 通过正在运行的进程列表获取当前进程
                ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningProcess = mActivityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo amProcess : runningProcess) {
                    if (amProcess.processName.equals(getPackageName())) {
                        pid = "" + amProcess.uid;
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(pid)) {
                // The flag is set before the thread starts, so a repeated start command arriving
                // meanwhile on the main thread does not launch a second reader.
                isGetLogThreadRunning = true;
                new Thread(new LogRunnable(pid)).start();
            } else {
                isGetLogThreadRunning = false;
                Intent dataIntent = new Intent("com.norlavex.watcher.log");
                dataIntent.setPackage(getPackageName());
                // Status -1 tells receivers that no log stream will follow.
                dataIntent.putExtra("status", -1);
                sendBroadcast(dataIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is not read here, so a restart with a null intent reaches the same logic.
        return Service.START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        // 仅在God模式下开启系统监听和浮动LOG界面
        if (AGMGlobal.isGodModeForRedeemer) {
            AGMFloatManager.getInstance().onDestroy();
            // Clearing the flag lets a later start command launch a new reader.
            isGetLogThreadRunning = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start commands.
        return null;
    }

    /**
     * Reads the log output line by line and sends the accumulated HTML to listeners. It runs until
     * the stream ends or an exception is thrown, then always lets a later start launch a new reader,
     * destroys the process and closes the reader.
     */
    private class LogRunnable implements Runnable {
        private String mPid;
        private String[] mCmd = null;
        private Process mProcess;
        private BufferedReader mReader;

        public LogRunnable(String pid) {
            mPid = pid;
            // Runtime.exec runs no shell, so logcat gets its arguments as a list; lines of other
            // processes are skipped by the pid check in run().
            mCmd = new String[] {"logcat", "*:v"};
        }

        public void run() {
            try{
                agmLog = new AGMLog();
                // If exec throws, the catch below ends the thread and the finally block resets the
                // running flag.
                mProcess = Runtime.getRuntime().exec(mCmd);
                mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()), 1024);
                String line;
                // readLine blocks until logcat prints, and returns null only when its output ends,
                // which ends the loop.
                while ((line = mReader.readLine()) != null) {
                    if (isStartClean) {
                        lastLog = "";
                        Intent dataIntent = new Intent("com.norlavex.watcher.log");
                        dataIntent.setPackage(getPackageName());
                        dataIntent.putExtra("status", 0);
                        // lastLog was just emptied, so listeners receive an empty history.
                        dataIntent.putExtra("currentLog", lastLog);
                        sendBroadcast(dataIntent);
                        isStartClean = false;
                    } else if (line.length() == 0 || line.equals("null") || !line.contains(mPid)) {
                        // 跳过空行和不属于当前进程的日志
                    } else {
                        makeLog(line, agmLog);
                        if ("D".equals(agmLog.getLogType())) {
                            currentLog = "<font color='#0066cc'>" + agmLog.getLogContent() + "</font>" + "<br>";
                        } else if ("E".equals(agmLog.getLogType())) {
                            currentLog = "<font color='#ff0000'>" + agmLog.getLogContent() + "</font>" + "<br>";
                        } else if ("V".equals(agmLog.getLogType())) {
                            currentLog = "<font color='#696969'>" + agmLog.getLogContent() + "</font>" + "<br>";
                        } else if ("I".equals(agmLog.getLogType())) {
                            currentLog = "<font color='#009900'>" + agmLog.getLogContent() + "</font>" + "<br>";
                        } else if ("W".equals(agmLog.getLogType())) {
                            currentLog = "<font color='#ff9900'>" + agmLog.getLogContent() + "</font>" + "<br>";
                        } else {
                            currentLog = "<font color='#009900'>" + agmLog.getLogContent() + "</font>" + "<br>";
                        }
                        // Every broadcast carries the history since the last clear, not just the
                        // new line; past MAX_LOG_LENGTH its oldest lines are dropped.
                        lastLog += currentLog;
                        if (lastLog.length() > MAX_LOG_LENGTH) {
                            // Trace: the limit is 64 * 1024 = 65536, so for a length of 65600 the
                            // search for "<br>" starts at index 64 and the cut begins right after
                            // the match (+4 skips the tag). The kept text is then at most 65536
                            // chars and starts on a line boundary. Every appended line ends in
                            // "<br>", so a match always exists, and a single line longer than the
                            // limit leaves an empty history.
                            lastLog = lastLog.substring(lastLog.indexOf("<br>", lastLog.length() - MAX_LOG_LENGTH) + 4);
                        }
                        Intent dataIntent = new Intent("com.norlavex.watcher.log");
                        dataIntent.setPackage(getPackageName());
                        dataIntent.putExtra("status", 0);
                        dataIntent.putExtra("currentLog", lastLog);
                        sendBroadcast(dataIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isGetLogThreadRunning = false;
                if (mProcess != null) {
                    // Stops the logcat child process that run started.
                    mProcess.destroy();
                    mProcess = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mReader = null;
                }
            }
        }
    }

    /**
     * 解析系统LOG
     *
     * @param log
     */

    private void makeLog(String log, AGMLog agmLog) {
        StringBuffer sbLogContent = new StringBuffer();
        int currentPos = 0;
        String[] headerFields = new String[6];

        // Splitting on single whitespace characters turns runs of spaces into empty tokens, which
        // the loop skips; the first six non-empty tokens are taken as date, time, pid, tid, level
        // and tag, in that order.
        String[] tokens = log.split("\\s");
        if (tokens != null && tokens.length > 0) {
            for (int i = 0; i < tokens.length; i++) {
                if (!TextUtils.isEmpty(tokens[i])) {
                    headerFields[currentPos] = tokens[i];
                    // When the sixth field is found, currentPos changes meaning from a field count
                    // to that field's index in tokens, so the message starts at the next token.
                    if (currentPos == 5) {
                        currentPos = i;
                        break;
                    }
                    currentPos++;
                }
            }
            // With fewer than six non-empty tokens the loop ends with currentPos as a count, not
            // an index, and the unset fields stay null.
            agmLog.setLogDate(headerFields[0]);
            agmLog.setLogTime(headerFields[1]);
            agmLog.setLogPid(headerFields[2]);
            agmLog.setLogTid(headerFields[3]);
            agmLog.setLogType(headerFields[4]);
            agmLog.setLogTag(headerFields[5]);
            for (int i = (currentPos + 1); i < tokens.length; i++) {
                sbLogContent.append(tokens[i] + " ");
            }
            // Each token was appended with a trailing space, so the last char is that extra space.
            if (sbLogContent.length() > 1) {
                sbLogContent.deleteCharAt(sbLogContent.length() - 1);
            }
            // Trace: the tokens after the header "Tag", ":", "hello", "world" give ": hello world"
            // once the trailing space is cut. The colon is removed here and the space below,
            // leaving "hello world"; a tag written as "Tag:" keeps its colon inside the tag field
            // instead.
            if (sbLogContent.length() > 1 && sbLogContent.charAt(0) == ':') {
                sbLogContent.deleteCharAt(0);
            }
            if (sbLogContent.length() > 1 && sbLogContent.charAt(0) == ' ') {
                sbLogContent.deleteCharAt(0);
            }
            // The level set above becomes a bracketed prefix, for example "[E]hello world".
            agmLog.setLogContent("[" + agmLog.getLogType() + "]" + sbLogContent.toString());
        }
    }
}
