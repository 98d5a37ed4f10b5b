/*
 * Turns an engine message into an AGMCommand: create splits it on '@', keeping trailing empty
 * fields, and parses field 0 as the id, with INVALID_COMMAND_ID when that fails. AGMCommand's
 * getters wrap the same field array in typed Cmd views, whose getField returns "" past the end, so
 * a short message never throws. PurchaseCmd and SystemShareCmd map fixed field positions to named
 * values, and toString joins the fields back into the message.
 */
package com.norlavex.manager.bean;

import android.text.TextUtils;

/**
 * Parses the engine's messages "id@arg1@arg2…" into commands. Index 0 of the command array is the
 * id; empty arguments are kept, so "300@@0@20" has four elements.
 */
public class AGMCommander {
    /** The id of a message whose first field is empty or not a number. */
    public static final int INVALID_COMMAND_ID = -1;

    public static AGMCommand create(String message) {
        // A null message is treated as "", which splits to [""] and so gets INVALID_COMMAND_ID.
        // The -1 limit keeps trailing empties: "1006@1@" gives ["1006", "1", ""], where a plain
        // split would drop the last field.
        String[] commandArray = (message == null ? "" : message).split("@", -1);
        int commandId = INVALID_COMMAND_ID;
        try {
            // trim lets " 1006" parse; a number too large for int also throws
            // NumberFormatException and so maps to -1.
            commandId = Integer.parseInt(commandArray[0].trim());
        } catch (NumberFormatException e) {
            commandId = INVALID_COMMAND_ID;
        }
        return new AGMCommand(commandId, commandArray);
    }

    public static class AGMCommand {
        private final int commandId;
        private final String[] commandArray;

        AGMCommand(int commandId, String[] commandArray) {
            this.commandId = commandId;
            this.commandArray = commandArray;
        }

        public int getCommandId() {
            return commandId;
        }

        /**
         * Returns the stored array itself, and every Cmd built from this command holds that same
         * array.
         */
        public String[] getCommandArray() {
            return commandArray;
        }

        public LoginCmd getLoginCmd() {
            return new LoginCmd(commandArray);
        }

        public LogoutCmd getLogoutCmd() {
            return new LogoutCmd(commandArray);
        }

        public UserCenterCmd getUserCenterCmd() {
            return new UserCenterCmd(commandArray);
        }

        public SwitchAccountCmd getSwitchAccountCmd() {
            return new SwitchAccountCmd(commandArray);
        }

        public SetFloatViewCmd getSetFloatViewCmd() {
            return new SetFloatViewCmd(commandArray);
        }

        public PurchaseCmd getPurchaseCmd() {
            return new PurchaseCmd(commandArray);
        }

        public UserInfoSubmitCmd getUserInfoSubmitCmd() {
            return new UserInfoSubmitCmd(commandArray);
        }

        public SDKShareCmd getSDKShareCmd() {
            return new SDKShareCmd(commandArray);
        }

        public SystemShareCmd getSystemShareCmd() {
            return new SystemShareCmd(commandArray);
        }
    }

    /** A typed command over the message fields; a missing field reads as "". */
    public static class Cmd {
        protected final String[] commandArray;

        Cmd(String[] commandArray) {
            this.commandArray = commandArray;
        }

        protected String getField(int index) {
            // Only the upper bound is checked; for "1006@1@600" as a PurchaseCmd, getGiftbagId
            // (index 3) returns "".
            return index < commandArray.length ? commandArray[index] : "";
        }

        /** The message as the engine sent it. */
        @Override
        public String toString() {
            // Because create keeps empty fields, this rebuilds the message unchanged: "300@@0@20"
            // comes back as "300@@0@20".
            return TextUtils.join("@", commandArray);
        }
    }

    public static class LoginCmd extends Cmd {
        LoginCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    public static class LogoutCmd extends Cmd {
        LogoutCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    public static class UserCenterCmd extends Cmd {
        UserCenterCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    public static class SwitchAccountCmd extends Cmd {
        SwitchAccountCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    public static class SetFloatViewCmd extends Cmd {
        SetFloatViewCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    public static class UserInfoSubmitCmd extends Cmd {
        UserInfoSubmitCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    public static class SDKShareCmd extends Cmd {
        SDKShareCmd(String[] commandArray) {
            super(commandArray);
        }
    }

    /** 1006@serverID@payAmount@giftbagID@payMethodData@extra */
    public static class PurchaseCmd extends Cmd {
        PurchaseCmd(String[] commandArray) {
            super(commandArray);
        }

        /**
         * Index 0 holds the command id, so the named fields start at index 1.
         */
        public String getServerId() {
            return getField(1);
        }

        public String getPayAmount() {
            return getField(2);
        }

        public String getGiftbagId() {
            return getField(3);
        }

        public String getPayMethodData() {
            return getField(4);
        }

        public String getExtra() {
            return getField(5);
        }
    }

    /** 2006@type@dialogTitle@contentTitle@contentText@contentImage; type 0 text, 1 image. */
    public static class SystemShareCmd extends Cmd {
        SystemShareCmd(String[] commandArray) {
            super(commandArray);
        }

        /** A type that is not a number reads as 0, text. */
        public int getShareContentType() {
            try {
                // "2006@1" reads as 1, image; "2006@x" or a missing type ("") reads as 0, text.
                return Integer.parseInt(getField(1).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String getSystemDialogTitle() {
            return getField(2);
        }

        public String getShareContentTitle() {
            return getField(3);
        }

        public String getShareContentText() {
            return getField(4);
        }

        public String getShareContentImage() {
            return getField(5);
        }
    }
}
