// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): sign-in and billing are not rebuilt here.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * The SDK's screen host; callers name it as the target of their call intents. The stand-in answers
 * calls through Matrix without starting it.
 */
public class ContainerActivity extends Activity {
}
