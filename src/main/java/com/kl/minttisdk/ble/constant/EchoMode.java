/*
 * Maps the bell and diaphragm modes to the integers 0 and 1.
 */
package com.kl.minttisdk.ble.constant;

public enum EchoMode {

    MODE_BELL_ECHO(0),

    MODE_DIAPHRAGM_ECHO(1);

    int mode;

    EchoMode(int mode){
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
