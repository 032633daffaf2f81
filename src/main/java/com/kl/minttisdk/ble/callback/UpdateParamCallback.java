/*
 * Covers three update outcomes: applied, not updated, or failed with a message.
 */
package com.kl.minttisdk.ble.callback;

public interface UpdateParamCallback {

    void onUpdateSuccess();

    void onNotUpdated();

    void onUpdateFailure(String errorMsg);
}
