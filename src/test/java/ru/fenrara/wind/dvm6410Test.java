/*
 * Robolectric tests drive the dvm6410 activity through its buttons, USB broadcasts, permission
 * results and external storage, then check the status text, the datetime text and the ten value
 * views. A fresh activity is built before each test, and the static Anemometer.onLine is cleared
 * after it, so a slave put on the line never answers in the next test. Serial tests go connect,
 * then anemometerOnLine, then poll, because the stub line answers only while open, only when a
 * slave is on it, and from another thread. Archive tests mount storage, write a CSV behind the
 * app's own header, then pick a date.
 */
package ru.fenrara.wind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import rs485.Anemometer;

@RunWith(RobolectricTestRunner.class)
public class dvm6410Test {
    /**
     * READ guards the archive and WRITE the log; a test that mounts storage without one of them
     * sees the activity request it instead of reading or writing.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The order in which values() reports the ten views; col112 sits sixth, and that is the view
     * left blank in every archive assertion below.
     */
    private static final int[] VALUE_VIEWS = {R.id.col12, R.id.col22, R.id.col32, R.id.col42, R.id.col52,
            R.id.col112, R.id.col62, R.id.col72, R.id.col82, R.id.col92};

    private ActivityController<dvm6410> controller;
    private dvm6410 activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its views and broadcast
        // receivers exist before the first test step.
        controller = Robolectric.buildActivity(dvm6410.class).setup();
        activity = controller.get();
    }

    @After
    public void unplug() {
        // onLine is static, so without this reset a slave set by one test would still answer
        // requests in the next test run in the same JVM.
        Anemometer.onLine = null;
    }

    // ---- helpers ----

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Button button(int id) {
        return (Button) activity.findViewById(id);
    }

    private List<String> values() {
        String[] shown = new String[VALUE_VIEWS.length];
        for (int i = 0; i < shown.length; i++)
            shown[i] = text(VALUE_VIEWS[i]).trim();
        return Arrays.asList(shown);
    }

    /** Lets the activity's Timer and the line work, then runs what they posted. */
    private void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no arguments only the mount is set, so earlier grants stay and any missing permission
     * makes the activity ask for it.
     */
    private void mountStorage(String... granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(granted);
    }

    private File csv() {
        return new File(Environment.getExternalStorageDirectory(), "Wind/dvm6410.csv");
    }

    private void writeCsv(String... rows) throws Exception {
        csv().getParentFile().mkdirs();
        // Rows are joined straight onto the header text, relying on R.string.HEADER_CSV to end its
        // own line, as the trimmed header comparison in the log test also expects; every row, the
        // last included, ends in CRLF.
        Files.write(csv().toPath(), (activity.getString(R.string.HEADER_CSV) + String.join("\r\n", rows) + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private void pickDate(int year, int month, int day) {
        button(R.id.buttonDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The helper takes a 1-based month and DatePickerDialog a 0-based one, so pickDate(2026,
        // 12, 15) calls updateDate(2026, 11, 15); the positive click is what makes the activity
        // load the archive.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void usbPermission(boolean granted) {
        // ACTION_USB_PERMISSION is the activity's own action string, so this broadcast reaches the
        // receiver it registered for the permission answer; idling runs that receiver.
        activity.sendBroadcast(new Intent(activity.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void detach() {
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        // A converter device for the shadow UsbManager to list, so Start has a device and the
        // permission broadcast that follows can open it.
        UsbDevice converter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
                "Converter", "USB-RS485", "1.0", new UsbConfiguration[0], "A1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // false adds the device without USB permission; permission comes only through the
        // broadcast sent next.
        shadowOf(usbManager).addOrUpdateUsbDevice(converter, false);
        button(R.id.buttonStart).performClick();
        usbPermission(true);
    }

    private void anemometerOnLine(int address, float first) {
        Anemometer anemometer = new Anemometer(address);
        // Each value is first plus its index, so first 0.5 gives 0.5 to 18.5 over the 19 values,
        // and a shown number names its source, 8,5 being values[8].
        for (int i = 0; i < anemometer.values.length; i++)
            anemometer.values[i] = first + i;
        Anemometer.onLine = anemometer;
    }

    private void poll() throws InterruptedException {
        button(R.id.buttonSend).performClick();
        // 300 ms covers the stub's line delay of ten bits a byte; at 9600 baud an 8-byte request
        // and an 81-byte answer take 89 × 10000 / 9600 = 92 ms.
        settle(300);
    }

    // ---- Build, start and screen ----

    @Test
    public void startShowsDisconnectedScreen() {
        assertEquals(activity.getString(R.string.begin), text(R.id.buttonStart));
        assertFalse(button(R.id.buttonSend).isEnabled());
        assertFalse(button(R.id.buttonList).isEnabled());
    }

    @Test
    public void archiveShowsFirstRowOfPickedDate() throws Exception {
        mountStorage(READ);
        writeCsv("14.12.2026;23:00:00;9,0;9,0;9,0;9,0;9,0;9,0;9,0;9,0;9,0;9,0",
                "15.12.2026;00:00:00;1,0;2,0;3,0;4,0;5,0;6,0;7,0;8,0;9,0;-3,5",
                "15.12.2026;01:00:00;1,5;;3,5;4,5;5,5;6,5;7,5;8,5;9,5;-4,0");
        // Only rows of the picked day count: the row of the day before is skipped and the first
        // row of the day is shown.
        pickDate(2026, 12, 15);
        assertEquals("Данные из архива", text(R.id.textView));
        assertEquals("15.12.2026 00:00:00", text(R.id.datetimeText));
        // CSV columns 0, 5, 1, 6, 3, none, 2, 7, 4, 8 fill the views in order, so 1,0 to 9,0 show
        // as 1,0 6,0 2,0 7,0 4,0, a blank, 3,0 8,0 5,0 9,0, and the last column, -3,5, is never
        // shown.
        assertEquals(Arrays.asList("1,0", "6,0", "2,0", "7,0", "4,0", "", "3,0", "8,0", "5,0", "9,0"), values());
        assertTrue(button(R.id.buttonList).isEnabled());

        // Paging: forward to the last row, where the label turns to back, then backward.
        button(R.id.buttonList).performClick();
        assertEquals("15.12.2026 01:00:00", text(R.id.datetimeText));
        // The second row's empty column 1 leaves the third view blank instead of stopping the row
        // from showing.
        assertEquals(Arrays.asList("1,5", "6,5", "", "7,5", "4,5", "", "3,5", "8,5", "5,5", "9,5"), values());
        // A click on the last row does not move; it only turns the label to back, and later clicks
        // page backward until the first row turns it to list again.
        button(R.id.buttonList).performClick();
        assertEquals(activity.getString(R.string.back), text(R.id.buttonList));
        assertEquals("15.12.2026 01:00:00", text(R.id.datetimeText));
        button(R.id.buttonList).performClick();
        assertEquals("15.12.2026 00:00:00", text(R.id.datetimeText));
        button(R.id.buttonList).performClick();
        assertEquals(activity.getString(R.string.list), text(R.id.buttonList));
        assertEquals("15.12.2026 00:00:00", text(R.id.datetimeText));
    }

    @Test
    public void archiveErrors() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(READ);
        pickDate(2026, 12, 15);
        // Storage state is checked before the file: with READ granted but nothing mounted, the
        // status names the removed state.
        assertEquals("Ввести дату\nВнешняя память недоступна: " + Environment.MEDIA_REMOVED, text(R.id.textView));

        mountStorage();
        pickDate(2026, 12, 15);
        assertEquals("Ввести дату\nФайл не найден", text(R.id.textView));

        writeCsv("14.12.2026;23:00:00;9,0;9,0;9,0;9,0;9,0;9,0;9,0;9,0;9,0;9,0");
        pickDate(2026, 12, 15);
        assertEquals("Ввести дату\nДата в архиве не найдена", text(R.id.textView));
        // List stays disabled when the date has no rows, so paging cannot start from an empty
        // result.
        assertFalse(button(R.id.buttonList).isEnabled());
    }

    @Test
    public void archiveAsksForReadPermissionThenReads() throws Exception {
        mountStorage();
        writeCsv("15.12.2026;00:00:00;1,0;2,0;3,0;4,0;5,0;6,0;7,0;8,0;9,0;-3,5");
        pickDate(2026, 12, 15);
        // Without READ, picking a date asks for it and leaves the bare prompt; nothing is read
        // yet.
        assertEquals(READ, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Ввести дату", text(R.id.textView));

        shadowOf(activity.getApplication()).grantPermissions(READ);
        // Robolectric shows no permission dialog, so the test grants READ in the shadow and
        // delivers request code 100 itself; the activity then reads the date picked before.
        activity.onRequestPermissionsResult(100, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Данные из архива", text(R.id.textView));
        assertEquals("15.12.2026 00:00:00", text(R.id.datetimeText));
    }

    // ---- Serial line ----

    @Test
    public void connectAndDisconnect() {
        detach(); // no port was opened yet
        assertEquals(" Конвертер отключен", text(R.id.textView));

        connect();
        assertEquals("Связь с конвертером установлена", text(R.id.textView));
        assertEquals(activity.getString(R.string.stop), text(R.id.buttonStart));
        assertTrue(button(R.id.buttonSend).isEnabled());

        button(R.id.buttonStart).performClick();
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertEquals(activity.getString(R.string.begin), text(R.id.buttonStart));
        assertFalse(button(R.id.buttonSend).isEnabled());

        button(R.id.buttonStart).performClick();
        // A refused permission leaves the button at begin and the line closed.
        usbPermission(false);
        assertEquals(activity.getString(R.string.begin), text(R.id.buttonStart));
        assertFalse(activity.Connected());

        usbPermission(true);
        // A late grant followed by a detach must still end disconnected.
        detach();
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertFalse(activity.Connected());
    }

    @Test
    public void pollShowsAndLogsValues() throws Exception {
        mountStorage(READ, WRITE);
        connect();
        anemometerOnLine(255, 0.5f);
        poll();
        // 19 is the slave's count of values; with READ and WRITE granted the row is logged in the
        // same pass, and startsWith allows further text after these lines.
        assertTrue(text(R.id.textView), text(R.id.textView).startsWith("Отправлен запрос\nПолучены метеоданные: 19"
                + "\nФайл записан в память: " + csv().getAbsolutePath()));
        // The views show values 0 to 5, 8, 9, 16 and 17, each first plus its index; values 6, 7,
        // 10 to 15 and 18 are not shown.
        assertEquals(Arrays.asList("0,5", "1,5", "2,5", "3,5", "4,5", "5,5", "8,5", "9,5", "16,5", "17,5"), values());
        String now = text(R.id.datetimeText);
        assertTrue(now, now.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        anemometerOnLine(255, -2f);
        poll();
        assertEquals(Arrays.asList("-2,0", "-1,0", "0,0", "1,0", "2,0", "3,0", "6,0", "7,0", "14,0", "15,0"), values());

        List<String> lines = Files.readAllLines(csv().toPath());
        assertEquals(3, lines.size());
        assertEquals(activity.getString(R.string.HEADER_CSV).trim(), lines.get(0));
        // The log keeps its own column order, values 0, 2, 8, 4, 16, 1, 3, 9, 17 and 18 of the
        // first poll, after the date and time columns.
        assertTrue(lines.get(1), lines.get(1).endsWith(";0,5;2,5;8,5;4,5;16,5;1,5;3,5;9,5;17,5;18,5"));

        // The archive reads the logged rows back.
        String[] date = now.substring(0, 10).split("\\.");
        // now reads day.month.year, so the split parts go to pickDate reversed.
        pickDate(Integer.parseInt(date[2]), Integer.parseInt(date[1]), Integer.parseInt(date[0]));
        assertEquals(now, text(R.id.datetimeText));
        // Reading back goes through the CSV mapping above, so the sixth view, 5,5 when live, is
        // blank: values[5] is not logged.
        assertEquals(Arrays.asList("0,5", "1,5", "2,5", "3,5", "4,5", "", "8,5", "9,5", "16,5", "17,5"), values());
    }

    @Test
    public void pollErrors() throws Exception {
        connect();
        anemometerOnLine(255, 0.5f);
        poll();
        Anemometer.onLine = null;
        button(R.id.buttonSend).performClick();
        // 700 ms rather than poll's 300 gives the activity time to report that no answer came; it
        // then clears all ten views.
        settle(700);
        assertEquals("Отправлен запрос\nНет ответа на запрос", text(R.id.textView));
        assertEquals(Arrays.asList("", "", "", "", "", "", "", "", "", ""), values());

        // A slave at address 1 ignores the request, so it ends as no answer, like no slave at all.
        anemometerOnLine(1, 0.5f);
        button(R.id.buttonSend).performClick();
        settle(700);
        assertEquals("Отправлен запрос\nНет ответа на запрос", text(R.id.textView));

        anemometerOnLine(255, 0.5f);
        poll();
        Anemometer.onLine = null;
        button(R.id.buttonSend).performClick();
        // A reply from address 255 with function 4 and four data bytes, fed straight to the read
        // callback while no slave is on the line; the activity reports no weather data from it and
        // clears the views.
        activity.mCallback.onReceivedData(new byte[]{(byte) 0xFF, 4, 4, 0, 0, 0, 0, 0x12, 0x34});
        settle(200);
        assertTrue(text(R.id.textView), text(R.id.textView).startsWith("Отправлен запрос\nНет метеоданных: 0"));
        assertEquals(Arrays.asList("", "", "", "", "", "", "", "", "", ""), values());
    }

    @Test
    public void logAsksForWritePermissionThenWrites() throws Exception {
        mountStorage();
        connect();
        anemometerOnLine(255, 0.5f);
        poll();
        // With storage mounted but WRITE missing, a poll asks for WRITE and writes nothing.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(csv().exists());

        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // Request code 200 with a grant makes the activity write the polled row then: header plus
        // one row.
        activity.onRequestPermissionsResult(200, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, Files.readAllLines(csv().toPath()).size());
    }

    @Test
    public void stopClosesPortAndFinishes() throws Exception {
        connect();
        button(R.id.buttonStop).performClick();
        assertEquals(" Конвертер отключен", text(R.id.textView));
        assertTrue(activity.isFinishing());

        anemometerOnLine(255, 0.5f); // a request on the closed port gets no answer
        // onClickSend does not use its View here; on the closed port the stub line drops the
        // request, so it ends as no answer.
        activity.onClickSend(null);
        settle(700);
        assertEquals("Отправлен запрос\nНет ответа на запрос", text(R.id.textView));

        activity.onClickSend(null);
        controller.destroy(); // as the system does after finish()
        settle(700);
        assertEquals("Отправлен запрос", text(R.id.textView)); // the timer is cancelled
        // destroy also leaves no receiver of the activity registered.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

        start(); // Stop before any port was opened
        button(R.id.buttonStop).performClick();
        assertTrue(activity.isFinishing());
    }
}
