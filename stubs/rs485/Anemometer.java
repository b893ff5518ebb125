/*
 * Stand-in for the DVM6410 anemometer (a device, not rebuilt here): a Modbus RTU slave on the
 * RS-485 line behind the USB converter. It answers a function 04 read of its input registers,
 * where each of its 19 float values takes two registers, low word first, as the app's converter
 * delivers them. Whoever runs it puts it on the line and sets the values; a frame for another
 * address, with another function or with a wrong CRC gets no answer.
 */
package rs485;

public class Anemometer {
    /** The anemometer on the line; with none, nothing answers. */
    public static volatile Anemometer onLine;

    public final int address;
    public final float[] values = new float[19];

    public Anemometer(int address) {
        this.address = address;
    }

    /** The answer to a request frame, or null where a slave keeps silent. */
    public byte[] answer(byte[] frame) {
        int n = frame.length;
        if (n != 8 || (frame[0] & 0xFF) != address || frame[1] != 4
                || crc(frame, n - 2) != ((frame[n - 2] & 0xFF) | (frame[n - 1] & 0xFF) << 8))
            return null;
        int start = (frame[2] & 0xFF) << 8 | frame[3] & 0xFF;
        int count = (frame[4] & 0xFF) << 8 | frame[5] & 0xFF;
        // Modbus has a slave answer a zero or out-of-range read, or an unknown function, with an
        // exception response; this stub stays silent.
        if (count == 0 || start + count > values.length * 2)
            return null;
        byte[] answer = new byte[5 + count * 2];
        answer[0] = (byte) address;
        answer[1] = 4;
        answer[2] = (byte) (count * 2);
        for (int r = 0; r < count; r++) {
            int bits = Float.floatToIntBits(values[(start + r) / 2]);
            int register = (start + r) % 2 == 0 ? bits : bits >>> 16;
            answer[3 + r * 2] = (byte) (register >> 8);
            answer[4 + r * 2] = (byte) register;
        }
        int crc = crc(answer, answer.length - 2);
        answer[answer.length - 2] = (byte) crc;
        answer[answer.length - 1] = (byte) (crc >> 8);
        return answer;
    }

    /** CRC-16 of Modbus RTU (polynomial 0xA001 reflected, start 0xFFFF) over the first n bytes. */
    static int crc(byte[] data, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}
