/*
 * Declares the handlers an implementer supplies for login, registration, account switching,
 * logout, payment, sharing, role-data reporting and app start and exit events. Some handlers take
 * a typed command object from AGMCommander, others a raw String array of parameters, and sdkInit
 * takes an Android Bundle. No order of calls is fixed by the interface itself.
 */
package com.norlavex.manager.interfaces;

import android.os.Bundle;

import com.norlavex.manager.bean.AGMCommander;

public interface AGMInteractionListener {
    void sdkLogin(AGMCommander.LoginCmd cmd);

    void sdkLoginSucceed(String[] parameter);

    void callbackInitOK();

    void sdkRegisterSucceed(String[] parameter);

    void netConnChange(String[] parameter);

    void returnLogin(String[] parameter);

    void exitgame();

    void sdkExitApp(String[] parameter);

    void sdkStatisticData(String[] parameter);

    void sdkUserCenter(AGMCommander.UserCenterCmd cmd);

    void sdkSetToolBox(AGMCommander.SetFloatViewCmd cmd);

    /**
     * sdkEnterGameData, sdkRoleLevelUpData, sdkCreateRoleData, sdkExitGameData and sdkLogoutData
     * all receive the same UserInfoSubmitCmd type and differ only in which handler is invoked.
     */
    void sdkEnterGameData(AGMCommander.UserInfoSubmitCmd cmd);

    void sdkRoleLevelUpData(AGMCommander.UserInfoSubmitCmd cmd);

    void sdkCreateRoleData(AGMCommander.UserInfoSubmitCmd cmd);

    void sdkExitGameData(AGMCommander.UserInfoSubmitCmd cmd);

    void sdkStartApp(String[] parameter);

    void sdkPayment(AGMCommander.PurchaseCmd cmd);

    void sdkLogoutData(AGMCommander.UserInfoSubmitCmd cmd);

    void sdkLogout(AGMCommander.LogoutCmd cmd);

    void sdkChangeAccount(AGMCommander.SwitchAccountCmd cmd);

    void sdkInit(Bundle bundle);

    void sdkShare(AGMCommander.SDKShareCmd cmd);
}
