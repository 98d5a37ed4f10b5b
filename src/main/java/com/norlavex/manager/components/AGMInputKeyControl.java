package com.norlavex.manager.components;

import android.view.InputDevice;
import android.view.KeyEvent;

import com.norlavex.manager.natives.AGMNativeManager;

/**
 * Game pad input. Pad buttons are remapped to the keys the engine knows; the pad's d-pad moves the
 * engine's virtual pointer, which moves a little every frame while a direction is held, and its
 * centre button presses the pointer. The first pad key turns the virtual pointer on.
 */
public class AGMInputKeyControl {
    /** onKeyDown / onKeyUp results: the key was used here, or is left to the Activity. */
    public static final int KEY_HANDLED = 1;
    public static final int KEY_NOT_HANDLED = 0;

    // Pixels the pointer moves per frame while a direction is held
    private static final int POINTER_STEP = 8;

    private static AGMInputKeyControl instance = null;

    private int screenWidth = 0;
    private int screenHeight = 0;
    private int pointerX = 0;
    private int pointerY = 0;
    private int stepX = 0;
    private int stepY = 0;
    private boolean isPointerEnabled = false;
    private boolean isPointerPressed = false;

    private AGMInputKeyControl() {
    }

    public static synchronized AGMInputKeyControl getInstance() {
        if (instance == null) {
            instance = new AGMInputKeyControl();
        }
        return instance;
    }

    /** The render surface's size; the virtual pointer starts at its centre. */
    public void init(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        pointerX = width / 2;
        pointerY = height / 2;
    }

    /** Pad A is the engine's confirm key, pad B its back key; other keys stay as they are. */
    public static int ecodeKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            case KeyEvent.KEYCODE_BUTTON_B:
                return KeyEvent.KEYCODE_BACK;
            default:
                return keyCode;
        }
    }

    public int onKeyDown(int keyCode, KeyEvent event) {
        if (!isFromPad(event)) {
            return KEY_NOT_HANDLED;
        }
        if (!isPointerEnabled) {
            isPointerEnabled = true;
            AGMNativeManager.nativeSetVirtualPointerEnable(1);
        }
        switch (ecodeKey(keyCode, event)) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                stepX = -POINTER_STEP;
                return KEY_HANDLED;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stepX = POINTER_STEP;
                return KEY_HANDLED;
            case KeyEvent.KEYCODE_DPAD_UP:
                stepY = -POINTER_STEP;
                return KEY_HANDLED;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                stepY = POINTER_STEP;
                return KEY_HANDLED;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (!isPointerPressed) {
                    isPointerPressed = true;
                    AGMNativeManager.nativeVirtualPointerPressed(pointerX, pointerY);
                }
                return KEY_HANDLED;
            default:
                return KEY_NOT_HANDLED;
        }
    }

    public int onKeyUp(int keyCode, KeyEvent event) {
        if (!isFromPad(event)) {
            return KEY_NOT_HANDLED;
        }
        switch (ecodeKey(keyCode, event)) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                stepX = 0;
                return KEY_HANDLED;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                stepY = 0;
                return KEY_HANDLED;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (isPointerPressed) {
                    isPointerPressed = false;
                    AGMNativeManager.nativeVirtualPointerReleased(pointerX, pointerY);
                }
                return KEY_HANDLED;
            default:
                return KEY_NOT_HANDLED;
        }
    }

    /** Called every frame: moves the virtual pointer while a direction is held, kept on screen. */
    public void calculateMousePos() {
        if (!isPointerEnabled || (stepX == 0 && stepY == 0)) {
            return;
        }
        pointerX = Math.max(0, Math.min(screenWidth - 1, pointerX + stepX));
        pointerY = Math.max(0, Math.min(screenHeight - 1, pointerY + stepY));
        if (isPointerPressed) {
            AGMNativeManager.nativeVirtualPointerDragged(pointerX, pointerY);
        } else {
            AGMNativeManager.nativeVirtualPointerMove(pointerX, pointerY);
        }
    }

    private static boolean isFromPad(KeyEvent event) {
        int source = event == null ? 0 : event.getSource();
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}
