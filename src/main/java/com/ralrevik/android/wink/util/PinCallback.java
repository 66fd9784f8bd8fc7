/*
 * Callbacks for a PIN flow: cancellation, validation of an entered PIN, and confirmation.
 */
package com.ralrevik.android.wink.util;

public interface PinCallback {

    public void onCancel();

    public void onPinValidated();

    public void onPinConfirmed();
}
