/*
 * Holds the system settings as a plain mutable bean, with a getter and setter for each field. A
 * field keeps the default set here until it is written: libVersion 3, loginMode 1, payMode 0, no
 * shortcut, gameType 0, no SDK exit method and bgImageId 0.
 */
package com.norlavex.manager.bean;

/**
 * 系统设定，由AGMController.initAGMSetting()根据manifest的meta-data写入。
 */
public class AGMSetting {
    /**
     * These defaults are what readers see for any setting the writer leaves unset. No setter
     * checks its range, so any int is stored as given.
     */
    private int libVersion = 3;
    private int loginMode = 1;
    private int payMode = 0;
    private boolean isCreateShortCut = false;
    private int gameType = 0;
    private boolean isUseSDKExitMethod = false;
    /**
     * Defaults to 0, which is never a valid Android resource id.
     */
    private int bgImageId = 0;

    public int getLibVersion() {
        return libVersion;
    }

    public void setLibVersion(int libVersion) {
        this.libVersion = libVersion;
    }

    public int getLoginMode() {
        return loginMode;
    }

    public void setLoginMode(int loginMode) {
        this.loginMode = loginMode;
    }

    public int getPayMode() {
        return payMode;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public boolean isCreateShortCut() {
        return isCreateShortCut;
    }

    public void setCreateShortCut(boolean isCreateShortCut) {
        this.isCreateShortCut = isCreateShortCut;
    }

    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public boolean isUseSDKExitMethod() {
        return isUseSDKExitMethod;
    }

    public void setUseSDKExitMethod(boolean isUseSDKExitMethod) {
        this.isUseSDKExitMethod = isUseSDKExitMethod;
    }

    public int getBgImageId() {
        return bgImageId;
    }

    public void setBgImageId(int bgImageId) {
        this.bgImageId = bgImageId;
    }
}
