/*
 * Callback that receives the outcome of a runtime permission check as two integer codes.
 */
package com.norlavex.manager.interfaces;

public interface OnAGMRuntimePermissionCheckCallback {
    public void onCheckResult(int permissionresultcode, int errortype);
}
