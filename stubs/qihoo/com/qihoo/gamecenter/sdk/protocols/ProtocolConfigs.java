// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): sign-in and billing are not rebuilt here.
package com.qihoo.gamecenter.sdk.protocols;

/**
 * Function codes a call intent carries in ProtocolKeys.FUNCTION_CODE.
 */
public class ProtocolConfigs {
	public static final int FUNC_CODE_LOGIN = 257;
	public static final int FUNC_CODE_PAY = 1025;
	public static final int FUNC_CODE_QUIT = 2050;
}
