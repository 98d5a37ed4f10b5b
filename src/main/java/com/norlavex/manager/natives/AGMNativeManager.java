/*
 * Forwards calls to the native methods on AInputConnection, DemoGLSurfaceView and DemoRenderer
 * behind one shared static gate. Every method checks the load flag first and does nothing, or
 * returns a fixed fallback value, until setLibLoadState(true) has been called. Input events (keys,
 * rocker, pointers, virtual pointer) go to the surface view's natives, while lifecycle, rendering,
 * script and message calls go to the renderer's. The flag starts false, so callers must report a
 * successful library load before any forwarded call has effect, and passing false switches
 * forwarding off again.
 */
package com.norlavex.manager.natives;

import com.norlavex.lib.AInputConnection;
import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.lib.DemoRenderer;

public class AGMNativeManager {
    /**
     * Gate read by every forwarding method, so no native method is reached before its library is
     * reported loaded; in Java, calling a native method whose library is not loaded throws
     * UnsatisfiedLinkError.
     */
    private static boolean mIsLibLoaded = false;

    /**
     * The caller reports the result of loading the native library here, and the value stays in
     * force until the next call.
     */
    public static void setLibLoadState(boolean isLoadSuccess){
        mIsLibLoaded = isLoadSuccess;
    }
    /**
     * Setting input text is routed to AInputConnection, while reading it back
     * (nativeGetInputString) goes through DemoRenderer.
     */
    public static void nativeSetInputString(String str){
        if(mIsLibLoaded){
            AInputConnection.nativeSetInputString(str);
        }
    }

    public static void nativePause(){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativePause();
        }
    }
    public static void nativeResume(){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeResume();
        }
    }

    public static void nativeKeyDown(int value){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeKeyDown(value);
        }
    }
    /**
     * Both rocker axes travel in one call, so the native side receives a matched x and y pair.
     */
    public static void nativeKeyRock(int rockerX, int rockerY){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeKeyRock(rockerX,rockerY);
        }
    }
    public static void nativeKeyUp(int value){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeKeyUp(value);
        }
    }
    public static void nativePointerReleased(int id, int x, int y){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativePointerReleased(id,x,y);
        }
    }
    public static void nativePointerDragged(int id, int x, int y){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativePointerDragged(id,x,y);
        }
    }
    public static void nativePointerPressed(int id, int  x, int y){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativePointerPressed(id,x,y);
        }
    }

    public static void nativeSetString(String key,String value){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeSetString(key,value);
        }
    }
    public static void nativeSetVirtualPointerEnable(int nEnable){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeSetVirtualPointerEnable(nEnable);
        }
    }

    public static void nativeVirtualPointerMove(int vx, int vy){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeVirtualPointerMove(vx,vy);
        }
    }

    public static void nativeVirtualPointerPressed (int vx , int vy){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeVirtualPointerPressed(vx,vy);
        }
    }
    public static void nativeVirtualPointerReleased (int vx, int vy){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeVirtualPointerReleased(vx,vy);
        }
    }
    public static void nativeVirtualPointerDragged(int vx, int vy){
        if(mIsLibLoaded){
            DemoGLSurfaceView.nativeVirtualPointerDragged(vx,vy);
        }
    }

    /**
     * A false result can come either from the native call or from the unloaded branch, so the
     * return value alone does not tell the two cases apart.
     */
    public static boolean nativeInit(int width, int height){
        if(mIsLibLoaded){
            return DemoRenderer.nativeInit(width,height);
        }else {
            return false;
        }
    }
    public static void nativeReload(int width, int height){
        if(mIsLibLoaded){
            DemoRenderer.nativeReload(width,height);
        }
    }
    public static void nativeResize(int width, int height){
        if(mIsLibLoaded){
            DemoRenderer.nativeResize(width,height);
        }
    }
    public static void  nativeRender(){
        if(mIsLibLoaded){
            DemoRenderer.nativeRender();
        }
    }
    public static void nativeDone(){
        if(mIsLibLoaded){
            DemoRenderer.nativeDone();
        }
    }
    /**
     * Returns -1 without touching native code when the library is not flagged as loaded.
     */
    public static int nativeGetInputState(){
        if(mIsLibLoaded){
            return DemoRenderer.nativeGetInputState();
        }else {
            return -1;
        }

    }

    /**
     * This overload passes the argument as a String; the byte[] overload below routes to
     * nativeRunScriptByteArray instead, so binary payloads are not converted to text.
     */
    public static void nativeRunScript(String luacallbackname, String argv){
        if(mIsLibLoaded){
            DemoRenderer.nativeRunScript(luacallbackname,argv);
        }
    }
    public static void nativeRunScript(String luacallbackname, byte[] dataArray){
        if(mIsLibLoaded){
            DemoRenderer.nativeRunScriptByteArray(luacallbackname, dataArray);
        }
    }

    /**
     * In the unloaded case this String getter, like nativeGetWord, nativeGetWords and
     * nativeGetMessage, returns an empty string rather than null.
     */
    public static String nativeGetInputString(){
        if(mIsLibLoaded){
            return DemoRenderer.nativeGetInputString();
        }else {
            return "";
        }

    }

    public static String nativeGetWord(int id){
        if(mIsLibLoaded){
            return DemoRenderer.nativeGetWord(id);
        }else {
            return "";
        }

    }

    public static String nativeGetWords(String token){
        if(mIsLibLoaded){
            return DemoRenderer.nativeGetWords(token);
        }else {
            return"";
        }
    }

    /**
     * Like every void forwarder here, this silently drops the call when the library is not loaded
     * and reports no error.
     */
    public static void nativeSendRecordData(byte[] data){
        if(mIsLibLoaded){
            DemoRenderer.nativeSendRecordData(data);
        }
    }

    public static String nativeGetMessage(){
        if(mIsLibLoaded){
            return DemoRenderer.nativeGetMessage();
        }else {
            return "";
        }
    }

    public static void nativeSendResult(String result){
        if(mIsLibLoaded){
            DemoRenderer.nativeSendResult(result);
        }
    }
}
