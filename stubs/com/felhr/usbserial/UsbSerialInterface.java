/*
 * Stand-in for the USB serial driver library's UsbSerialInterface (no registry here serves the
 * library): the line settings and the read callback that the app uses, nothing more.
 */
package com.felhr.usbserial;

/**
 * Unlike the library's, declares no port methods.
 */
public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
