/*
 * Stand-in for the USB serial driver library's UsbSerialDevice, with the USB-RS485 converter
 * behind it (a device, not rebuilt here). Its line is the RS-485 line of rs485.Anemometer: write
 * hands the frame to the anemometer on the line, and the answer comes back to the read callback
 * from another thread, after the time the bytes take on the line.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import rs485.Anemometer;

public class UsbSerialDevice {
    private final UsbDeviceConnection connection;
    private volatile boolean open;
    private int baudRate = 9600;
    private UsbSerialInterface.UsbReadCallback callback;

    private UsbSerialDevice(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    /** No device without an open connection to it. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Any non-null device gets a port here, unlike the library, which gives null for devices
        // it has no driver for.
        return device == null || connection == null ? null : new UsbSerialDevice(connection);
    }

    public boolean open() {
        open = true;
        return true;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * Data bits, stop bits, parity and flow control are dropped here, while the library sends them
     * to the converter chip.
     */
    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public void read(UsbSerialInterface.UsbReadCallback callback) {
        this.callback = callback;
    }

    public void write(byte[] frame) {
        Anemometer anemometer = Anemometer.onLine;
        final byte[] answer = open && anemometer != null ? anemometer.answer(frame) : null;
        if (answer == null)
            return;
        // Ten bits a byte (start, 8 data, stop) for the request and the answer.
        final long lineMillis = (frame.length + answer.length) * 10_000L / baudRate;
        new Thread(() -> {
            try {
                Thread.sleep(lineMillis);
            } catch (InterruptedException e) {
                return;
            }
            if (open)
                callback.onReceivedData(answer);
        }).start();
    }

    public void close() {
        open = false;
        connection.close();
    }
}
