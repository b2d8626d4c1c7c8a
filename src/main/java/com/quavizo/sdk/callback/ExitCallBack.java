/*
 * Told which of the exit dialog's three buttons the user pressed.
 */
package com.quavizo.sdk.callback;

public interface ExitCallBack {
    void onExit();

    void onCancel();

    void onContinueGame();
}
