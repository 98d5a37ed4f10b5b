package com.norlavex.manager.components;

/**
 * Process-wide flags: the god modes read from EGLS/egls.prop and the network state that
 * AGMNativeHandler keeps for message 3969.
 */
public class AGMGlobal {
    public static boolean isGodModeForGoodGuy = false;
    public static boolean isGodModeForRedeemer = false;

    public static boolean STATUS_CONNECTION = false;
    public static boolean STATUS_WIFI = false;
    public static boolean STATUS_GPRS = false;

    /** Device operations reported to the script Device_operation_callback as "Code|data". */
    public enum AGMOperationCode {
        Screenshot
    }
}
