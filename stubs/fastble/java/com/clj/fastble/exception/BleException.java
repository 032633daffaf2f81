// Part of the replacement for the outside BLE library (stubs/fastble): why an operation failed.
package com.clj.fastble.exception;

/**
 * Unlike FastBle's BleException, this stub keeps no error code, only the description.
 */
public class BleException {

    private final String mDescription;

    public BleException(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "BleException{description='" + mDescription + "'}";
    }
}
