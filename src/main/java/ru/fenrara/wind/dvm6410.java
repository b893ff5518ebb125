/*
 * An Android screen that polls a wind sensor over a USB serial converter using Modbus RTU, shows
 * the values it reads and appends each reading as one row of a CSV file on external storage. It
 * can also read rows back from that file for a chosen date. Start asks for USB permission, and the
 * broadcast receiver opens the port at 19200 8N1 once permission is granted. Send writes a
 * read-input-registers request, the read callback collects the reply bytes in readBuffer, and a 10
 * ms timer decides when the reply is complete, then decodes it and posts it to the screen and the
 * file. Storage access goes through askPermission, with the needWrite and needRead flags carrying
 * a pending save or read until the permission result arrives.
 */
package ru.fenrara.wind;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class dvm6410 extends Activity {
    // Для USB
    UsbManager usbManager;
    UsbDevice device;
    UsbSerialDevice serialPort;
    UsbDeviceConnection connection;

    /**
     * Start toggles the USB link, Send issues one Modbus request, List pages through archived rows
     * and Date picks the archive date.
     */
    Button startButton, sendButton, listButton, dateButton;
    TextView textView, header, myDate;

    // Для работы с SD
    private static final int REQUEST_ID_READ_PERMISSION = 100;
    private static final int REQUEST_ID_WRITE_PERMISSION = 200;

    /**
     * These flags mark a pending save or read, so that onRequestPermissionsResult knows whether to
     * run it once permission is granted.
     */
    public boolean needWrite = false;
    public boolean needRead = false;
    /**
     * The chosen archive date in dd.MM.yyyy form, the same form setValueText writes in the first
     * CSV column, so readCSV can find a row by plain string match.
     */
    public String startDate = "";

    Locale myLocale = new Locale("ru", "RU" );
    // Название каталога SD
    public String DIR_SD = "Wind";

    /**
     * Defaults only; onCreate replaces these with values from string resources.
     */
    public String FILENAME_SD = "dvm6410.csv";
    public String HEADER_CSV;

    // Порядок записи данных в файл
    public int order_data[] = {_Mc, _Ma, _Ma2, _M180, _Mx, _Ac, _Aa, _Aa2, _Ax, _Tm};

    // Строка для записи в файл
    public String csvBuffer = "";
    private TextView outputText;

    // Для диалогового окна выбора даты
    private int mYear;
    private int mMonth;
    private int mDay;
    private String mValue;

    // Для чтения SD
    public int viewCount = 0;
    public int _SIZE = 24; // Количество строк за период
    List<String> meteoData = new ArrayList<>();

    // Для вывода данных на экран
    private Handler uiHandler = new Handler();
    private Timer timer = new Timer();

    // USB
    public final String ACTION_USB_PERMISSION = "ru.fenrara.wind.USB_PERMISSION";

    // Modbus
		public static final int _Mc = 0; // Calm msec
		public static final int _Ac = 1; // Angle, degree
		public static final int _Ma = 2; // Average speed, m/sec
		public static final int _Aa = 3; // Average angle, degree
    public static final int _M180 = 4; // Max speed for 180 sec,  m/sec
    public static final int _A180 = 5; // Angle of max speed for 180 sec, degree
    public static final int _M10  = 6; // Max speed for 10 sec  m/sec
    public static final int _A10  = 7; // Angle of max speed for 10 sec, degree
    public static final int _Ma2  = 8; // Pos Max oscillation, m/sec
    public static final int _Aa2  = 9; // Pos Average oscillation, m/sec
    public static final int _M2   =10; // Neg Max oscillation, m/sec
    public static final int _A2   =11; // Neg Average oscillation, m/sec

    public static final int _Ma1  =12; // Max speed for 1 sec  m/sec
    public static final int _Aa1  =13; // Angle of max speed for 1 sec, degree
    public static final int _M1   =14; // Max speed for 1 sec  m/sec
    public static final int _A1   =15; // Angle of max speed for 1 sec, degree
    public static final int _Mx   =16; // Max speed, m/sec
    public static final int _Ax   =17; // Angle, degrees

    public static final int _Tm   =18; // Temperature of sonic, C

    /**
     * Number of floats in one reply; the request asks for twice this many registers because each
     * float spans two 16-bit registers.
     */
    public static final int _FSIZE=19; // Register count

    /**
     * 30,000,000 ns is 30 ms of silence after the last received chunk, taken as the end of a
     * reply; 500,000,000 ns is 500 ms allowed from request to a complete reply.
     */
    public static final long _RX_TIMEOUT = 30000000L; // nsec
    public static final long _TX_TIMEOUT =500000000L; // nsec

    private long msc=-1;

    /**
     * A value of -1 means idle; the timer task only acts when one of these holds a nanoTime stamp.
     */
    private long rxTicks=-1; // Count time between packets
    private long txTicks=-1; // Count time between TX and RX

    /**
     * Counters kept by readPDU: valid CRC, short or bad-CRC reply, and no bytes at all.
     */
    public int ResponsesValid=0;
    public int ResponsesError=0;
    public int ResponsesTimeout=0;

    private int regs[];
    private float vals[];
    /**
     * Bit patterns of the current values, where 0x7FC00000 (the canonical float NaN pattern) marks
     * a field with no data; the display and CSV code test for this pattern rather than comparing
     * floats.
     */
    private int[] floatBits = new int[_FSIZE];
    /**
     * Reply bytes accumulate here from the read callback; lenBuffer is the fill level, reset to 0
     * before each request and after each reply is handled.
     */
    private byte[] readBuffer = new byte[255];
    private int lenBuffer = 0;

    public boolean Connected()
    {
        return isConnected;
    }
    public synchronized UsbDeviceConnection ActiveUSBConnection()
    {
        return connection;
    }
    private boolean isConnected = false;
    // Callback, вызываемый при получении данных
    UsbSerialInterface.UsbReadCallback mCallback =new UsbSerialInterface.UsbReadCallback() {
			@Override
			public void onReceivedData(byte[] data) {
				int count = Math.min(data.length, readBuffer.length - lenBuffer);
				if (count > 0) {
					System.arraycopy(data,0,readBuffer,lenBuffer,count);
					lenBuffer+=count;
				}
				rxTicks=System.nanoTime();
			}
		};

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Permission granted means the device can be opened; the port is set to 19200
				// baud, 8 data bits, 1 stop bit, no parity and no flow control, and reading starts
				// with mCallback.
				if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
					boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);

					if (granted) {
						connection = usbManager.openDevice(device);
						serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);

						if (serialPort != null) {
							if (serialPort.open()) {
								setUiEnabled(true);
								serialPort.setBaudRate(19200);
								serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
								serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
								serialPort.setParity(UsbSerialInterface.PARITY_NONE);
								serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
								serialPort.read(mCallback);
								textView.setText("Связь с конвертером установлена");
								isConnected = true;
							} else
							{
								Log.d("SERIAL", "PORT NOT OPEN");
								isConnected = false;
							}
						} else {
							Log.d("SERIAL", "PORT IS NULL");
						}
					} else {
						Log.d("SERIAL", "PERM NOT GRANTED");
					}
				} else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
					onClickStart(startButton);
				} else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
					// isConnected is forced true so onClickStart takes its disconnect branch and
					// closes the port, whatever the prior state.
					isConnected=true;
					onClickStart(startButton);
				}
			}
		};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dvm6410);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        startButton = findViewById(R.id.buttonStart);
        sendButton = findViewById(R.id.buttonSend);
        listButton = findViewById(R.id.buttonList);
        dateButton = findViewById(R.id.buttonDate);
        header = findViewById(R.id.headText);
        textView = findViewById(R.id.textView);
        myDate = findViewById(R.id.datetimeText);

        // Определение переменных
        //**************************************************************************
        // Количество строк и имена файлов в соответствии с ресурсами
        // по дате [ресурсы res/values/strings.xml]
        _SIZE = Integer.valueOf(getString(R.string.size));
        DIR_SD = getString(R.string.DIR_SD);
        FILENAME_SD = getString(R.string.FILENAME_SD);
        HEADER_CSV = getString(R.string.HEADER_CSV);
        //*****************************************************************************

        setUiEnabled(false);
        listButton.setEnabled(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(broadcastReceiver, filter);

        // The poll task starts at once and runs every 10 ms for the life of the activity;
        // onDestroy cancels it.
        timer.schedule(new TimerSchedulePeriod(), 0, 10);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        timer.cancel();
        super.onDestroy();
    }

    // Если разрешение предоставлено ранее, то просто сохраняем файл в память
    private void askPermissionAndWriteFile() {
        boolean canWrite = this.askPermission(REQUEST_ID_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (canWrite && needWrite) {
            this.saveCSV();
        }
    }

    // Если разрешение предоставлено, то читаем файл
    private void askPermissionAndReadFile() {
        boolean canRead = this.askPermission(REQUEST_ID_READ_PERMISSION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (canRead && needRead) {
            this.readCSV();
        }
    }

    // С android 6, определении разрешений запрашиваем их у пользователя
    private boolean askPermission(int requestId, String permissionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Проверка разрешений
            int permission = ActivityCompat.checkSelfPermission(this, permissionName);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Если нет разрешений, запрашиваем его
                this.requestPermissions(new String[]{permissionName}, requestId);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled. The read case has no break, so a
        // granted read request also tests needWrite and may run saveCSV.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_ID_READ_PERMISSION:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (needRead) {
                            this.readCSV();
                        }
                    }
                case REQUEST_ID_WRITE_PERMISSION: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (needWrite) {
                            this.saveCSV();
                        }
                    }
                }
            }
        } else {
            tvAppend(textView, "\n" + "Разрешение отменено");
        }
    }

    /**
     * Appends csvBuffer to DIR_SD/FILENAME_SD under external storage, creating the folder when
     * missing; needWrite is cleared first, so a later permission grant does not append the same
     * row again.
     */
    public void saveCSV() {
        // Проверяем доступность SD
        String state = Environment.getExternalStorageState();
        needWrite=false;
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            tvAppend(textView, "\n" + "Внешняя память недоступна: " + state);
            return;
        }
        // Для хранения файлов для всех приложений
        File sdPath = Environment.getExternalStorageDirectory();

        // Определяем путь и создаем папку
        String path = sdPath.getAbsolutePath() + "/" + DIR_SD + "/" + FILENAME_SD;

        File sdPathDir = new File(sdPath.getAbsolutePath() + "/" + DIR_SD);
        try {
            File sdFile = new File(path);
            // Проверка существования директории
            if(!sdFile.getParentFile().exists())
                sdFile.getParentFile().mkdirs();
            // The existence check must come before the FileOutputStream is opened, since opening
            // in append mode creates the file; the header is written only for a file that did not
            // exist yet.
            boolean isFile=sdFile.exists();

            FileOutputStream fOut = new FileOutputStream(path,true); // Дополняем файл
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // Записываем заголовок
            if (!isFile) {
                myOutWriter.append(HEADER_CSV);
            }
            if (csvBuffer != null) {
                myOutWriter.append(csvBuffer);
            }
            myOutWriter.close();
            fOut.close();
            // Выводим путь к созданному файлу
            tvAppend(textView, "\n" + "Файл записан в память: " + sdFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            tvAppend(textView, "\n" + "Ошибка записи в файл");
        }
    }

    /**
     * Scans the CSV line by line for the first row whose first column equals startDate, shows that
     * row, then collects it and the lines after it into meteoData until _SIZE rows are held or the
     * file ends.
     */
    private void readCSV() {
        // Проверяем доступность SD
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            tvAppend(textView, "\n" + "Внешняя память недоступна: " + state);
            return;
        }
        // Для хранения файлов для всех приложений
        File sdPath = Environment.getExternalStorageDirectory();

        // Определяем путь к файлу
        String path = sdPath.getAbsolutePath() + "/" + DIR_SD + "/" + FILENAME_SD;

        try {
            File myFile = new File(path);
            boolean isFile=myFile.exists();

            if (!isFile) {
                tvAppend(textView, "\n" + "Файл не найден");
                return;
            }
            FileInputStream fIn = new FileInputStream(myFile);
            BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));

            if (myReader == null) {
                tvAppend(textView, "\n" + "Файл не открывается");
                return;
            }

            boolean start = false;
            String s;
            while ((s = myReader.readLine()) != null) {
                s = s.trim();
                // With a limit of 0, split drops trailing empty fields, so a row whose last values
                // are blank yields fewer columns; words2data handles short rows.
                String[] words = s.split(";", 0);
                // Первая строка с выбранной датой
                if (!start && startDate.contentEquals(words[0])) {
                        start = true;
                    textView.setText("Данные из архива");
                        words2data(words);
                        viewCount=0;
                    }
                    // Once the date is found, every later line is kept even if its date differs,
                    // so the list spans _SIZE consecutive rows.
                    if (start) {
                        meteoData.add(s);
                        if (meteoData.size() >= _SIZE) {
                            break;
                        }
                    }
            }

            myReader.close();
            if (!start){
                listButton.setEnabled(false);
                tvAppend(textView, "\n" + "Дата в архиве не найдена");
            }
        } catch (IOException e) {
            tvAppend(textView, "\n" + "Ошибка чтения файла");
        }
    }

    /**
     * Turns one CSV row into display values: columns 0 and 1 are date and time, and column i from
     * 2 on goes to register order_data[i-2]; for example column 4 fills index order_data[2] = _Ma2
     * = 8. A decimal comma is turned into a dot, so "3,5" parses as 3.5; empty or unparsable
     * fields keep the NaN marker and show blank.
     */
    public void words2data(String words[]) {
      float[] val = new float[_FSIZE];
      String s = words[0] + " " + words[1];

      myDate.setText(s);
      // Заполняем переменные для отображения
      for (int i = 0; i < _FSIZE; i++) {
          floatBits[i] = 0x7FC00000;
          val[i] = 0.0f;
      }
      // Массив в соответствии с именами столбцов
      // По дате [ресурсы res/values/strings.xml]
      for (int i = 2; i < words.length; i++) {
          if ((i - 2) < order_data.length) {
              int j = order_data[i - 2];
              words[i] = words[i].trim();
              words[i] = words[i].replace(',', '.');
              if ((!words[i].isEmpty()) && j < _FSIZE) {
                  try {
                      val[j] = Float.parseFloat(words[i]);
                      floatBits[j] = Float.floatToIntBits(val[j]);
                  } catch (NumberFormatException e) {
                      tvAppend(textView, "Ошибка плавающей арифметики\n");
                  }
              }
          }
      }
      setDisplay(val, floatBits);
     }

     /**
      * Fills ten on-screen fields from register indexes; a null array or the NaN bit pattern gives
      * an empty field. _A180 is not in order_data, so in archive view that field is always blank.
      */
     public void setDisplay(float[] val, int[] bits) {
      TextView myWind = findViewById(R.id.col12);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Mc] != 0x7FC00000) {
              mValue = String.format(myLocale, "%6.1f", val[_Mc]);
          } else {
              mValue = "";
          }
      }
      myWind.setText(mValue);
      //**************************************************************************
      TextView myAngle = findViewById(R.id.col22);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Ac] != 0x7FC00000) {
              mValue = String.format(myLocale, "%6.1f", val[_Ac]);
          } else {
              mValue = "";
          }
      }
      myAngle.setText(mValue);
      //**************************************************************************
      TextView aveWind = findViewById(R.id.col32);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Ma] != 0x7FC00000) {
              mValue = String.format(myLocale, "%6.1f", val[_Ma]);
          } else {
              mValue = "";
          }
      }
      aveWind.setText(mValue);
      //**************************************************************************
      TextView aveAngle = findViewById(R.id.col42);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Aa] != 0x7FC00000) {
              mValue = String.format(myLocale, "%6.1f", val[_Aa]);
          } else {
              mValue = "";
          }
      }
      aveAngle.setText(mValue);
      //**************************************************************************
      TextView maxWind180 = findViewById(R.id.col52);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_M180] != 0x7FC00000) {
              mValue = String.format(myLocale, "%5.1f", val[_M180]);
          } else {
              mValue = "";
          }
      }
      maxWind180.setText(mValue);
      //**************************************************************************
      TextView maxAzimut180 = findViewById(R.id.col112);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_A180] == 0x7FC00000) {
              mValue = "";
          } else {
              mValue = String.format(myLocale, "%6.1f", val[_A180]);
          }
      }
      maxAzimut180.setText(mValue);
      //**************************************************************************
      TextView mWind = findViewById(R.id.col62);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Ma2] != 0x7FC00000) {
              mValue = String.format(myLocale, "%4.1f", val[_Ma2]);
          } else {
              mValue = "";
          }
      }
      mWind.setText(mValue);
      //**************************************************************************
      TextView mAzimut = findViewById(R.id.col72);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Aa2] != 0x7FC00000) {
              mValue = String.format(myLocale, "%5.1f", val[_Aa2]);
          } else {
              mValue = "";
          }
      }
      mAzimut.setText(mValue);
      //**************************************************************************
      TextView maxWind = findViewById(R.id.col82);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Mx] == 0x7FC00000) {
              mValue = "";
          } else {
              mValue = String.format(myLocale, "%4.1f", val[_Mx]);
          }
      }
      maxWind.setText(mValue);
      //**************************************************************************
      TextView maxAzimut = findViewById(R.id.col92);
      if (val == null) {
          mValue = "";
      } else {
          if (bits[_Ax] == 0x7FC00000) {
              mValue = "";
          } else {
              mValue = String.format(myLocale, "%5.1f", val[_Ax]);
          }
      }
      maxAzimut.setText(mValue);
      //**************************************************************************
     }

    /**
     * Runs on the UI thread via uiHandler: stamps the current time, refreshes the display, then,
     * when val is not null, builds one CSV row in csvBuffer and asks to save it. A null val only
     * blanks the display and writes nothing.
     */
    public void setValueText(float[] val, int[] bits) {
      uiHandler.post(new Runnable() {
          @Override
          public void run() {
              Calendar calendar = Calendar.getInstance();
              // Разбираем строку
              mValue = String.format(myLocale, "%02d.%02d.%04d %02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH),
                      calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY),
                      calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

              myDate.setText(mValue);
              setDisplay(val, bits);
              // Сформировать строку для записи в CSV
              if (val == null)
                  return;
              // The row starts "date;time" and each loop pass adds ";" before its value, so
              // column i+2 holds order_data[i], as words2data reads it. A row has 12 fields.
              csvBuffer = String.format(myLocale, "%02d.%02d.%04d;%02d:%02d:%02d", calendar.get(Calendar.DAY_OF_MONTH),
                      calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), calendar.get(Calendar.HOUR_OF_DAY),
                      calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
              // Проверяем все столбцы
              for (int i = 0; i < order_data.length; i++) {
                  int j = order_data[i];
                  csvBuffer += ";";
                  // Missing values become empty fields between semicolons, so the column positions
                  // stay fixed for words2data.
                  if (bits[j] != 0x7FC00000) {
                      mValue = String.format(myLocale, "%5.1f", val[j]);
                  } else {
                      mValue = "";
                  }
                  csvBuffer += mValue.trim();
              }
              csvBuffer += "\r\n";
              needWrite = true; // Разрешение записи для слушателя
              askPermissionAndWriteFile();
          }
      });
    }

    // Setter 'method' for 'outputText'
    public void setOutputText( final String str) {
        // Runs the code in the UI thread, declared in the run() method
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                outputText.setText(str);
            }
        });
    }

 	/**
 	 * ByteBuffer reads big-endian by default, so b[0] is the most significant byte of the IEEE-754
 	 * float.
 	 */
 	public static float bytearray2float(byte[] b) {
		ByteBuffer buf = ByteBuffer.wrap(b);
		return buf.getFloat();
	}

    /**
     * true means connected: the Start button then reads as stop and Send is enabled.
     */
    public void setUiEnabled(boolean bool) {
        if (bool)
            startButton.setText(getString(R.string.stop));
        else
            startButton.setText(getString(R.string.begin));
        sendButton.setEnabled(bool);
        textView.setEnabled(bool);
    }

    /**
     * Toggles the link. Connected means close the port and forget the device. Otherwise it asks
     * permission for the first device in the USB list only (the loop always breaks after one
     * pass), and the port is opened later by the broadcast receiver.
     */
    public void onClickStart(View view) {
        if (isConnected) {
            textView.setText(" ");
            tvAppend(textView, "Конвертер отключен");
            setUiEnabled(false);
            if (serialPort != null)
                serialPort.close();
            connection=null;
            device=null;
            isConnected = false;
        } else {
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();

            if (!usbDevices.isEmpty()) {
                boolean keep = true;

                for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                    device = entry.getValue();

                  PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);

                    usbManager.requestPermission(device, pi);
                    keep = false;
                    if (!keep)
                        break;
                }
            }
        }
    }

  /**
   * Asks slave 255 for _FSIZE*2 = 38 input registers from address 0; that is an 8-byte frame, and
   * a full reply is 1+1+1+76+2 = 81 bytes. Setting txTicks and clearing rxTicks and lenBuffer
   * starts the timer's wait for this reply.
   */
  public void onClickSend(View view) {
      textView.setText("Отправлен запрос");
      ReadInputRegisters(255, 0, _FSIZE * 2);
      txTicks = System.nanoTime();
      rxTicks = -1;
      lenBuffer = 0;
    }

    /**
     * The button label, compared with a literal, decides direction. Stepping past either end
     * switches the label to the other resource string and undoes the step; for example, with 3
     * rows and viewCount 2, Forward gives 3, which is pulled back to 2, so row 2 is drawn again.
     */
    public void onClickList(View view) {
      // Рассматриваем направление
      if (listButton.getText().toString().contentEquals("Вперед")) {
          viewCount++;
      } else {
          viewCount--;
      }
      // Переход к возврату
      if (viewCount >= meteoData.size()) {
          listButton.setText(getString(R.string.back));
          viewCount--;
      } else {
          if (viewCount < 0) {
              listButton.setText(getString(R.string.list));
              viewCount++;
          }
      }
      // Рисуем строку
      if (viewCount >= 0 && viewCount < meteoData.size()) {
          String s = meteoData.get(viewCount);
          String[] words = s.split(";", 0);
          textView.setText("Листать данные из архива");
          words2data(words);
      }
    }

    public void onClickDate(View view) {
      textView.setText("Ввести дату");
      callDatePicker();
    }
    /*
     **************************************************************** Вызов диалогового окна
     */
    private void callDatePicker() {
      final Calendar cal = Calendar.getInstance();
      mYear = cal.get(Calendar.YEAR);
      mMonth = cal.get(Calendar.MONTH);
      mDay = cal.get(Calendar.DAY_OF_MONTH);
      // date picker dialog
      DatePickerDialog datePickerDialog = new DatePickerDialog(this,
          new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePicker datePicker, int year,
                                    int monthOfYear, int dayOfMonth) {
                  startDate = String.format(myLocale, "%02d.%02d.%04d", dayOfMonth, monthOfYear + 1,
                          year);
                  listButton.setEnabled(true);
                  myDate.setText(startDate);
                  // Чистим контейнер для данных из архива
                  meteoData.clear();
                  listButton.setText(getString(R.string.list));
                  viewCount = 0;
                  needRead = true; // Разрешение чтения для слушателя
                  askPermissionAndReadFile();
              }
          }, mYear, mMonth, mDay);
      datePickerDialog.show();
    }

    /**
     * Unlike onClickStart, this also ends the activity, so the receiver and timer are released in
     * onDestroy.
     */
    public void onClickStop(View view) {
        textView.setText(" ");
        tvAppend(textView, "Конвертер отключен");
        setUiEnabled(false);
        if (serialPort != null)
            serialPort.close();
        connection = null;
        device = null;
        finish();
    }

    /**
     * Posts the append to the UI thread, so the timer task and other background code can call it.
     */
    private void tvAppend(TextView tv, CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv.append(text);
            }
        });
    }

    // Modbus

    //*********************************************************************************************
    public synchronized void ReadHoldingRegisters(int slaveID, int regStart, int regCount) {
        ReadRegisters((byte) 0x03, slaveID, regStart, regCount);
    }
    //*********************************************************************************************
    public synchronized void ReadInputRegisters(int slaveID, int regStart, int regCount) {
        ReadRegisters((byte) 0x04, slaveID, regStart, regCount);
    }
    //*********************************************************************************************
    private void ReadRegisters(byte funcCode, int slaveID, int regStart, int regCount) {
        byte[] reqPDU = new byte[]{
                funcCode,
                (byte) (regStart >> 8),
                (byte) regStart,
                (byte) (regCount >> 8),
                (byte) regCount};
        sendPDU(slaveID, reqPDU);
    }
  //*********************************************************************************************
   public synchronized void WriteHoldingRegisters(int slaveID, int regStart, int[] regValues) {
       byte FuncCode=0x10;
       int i;
       int regCount = regValues.length;
       byte[] reqPDU = new byte[6 + regCount * 2];
       reqPDU[0] = FuncCode;
       reqPDU[1] = (byte) (regStart >> 8);
       reqPDU[2] = (byte) regStart;
       reqPDU[3] = (byte) (regCount >> 8);
       reqPDU[4] = (byte) regCount;
       reqPDU[5] = (byte) (regCount * 2);  //Byte count
       for (i = 0; i < regCount; i++) {
           reqPDU[6 + i * 2] = (byte) (regValues[i] >> 8);
           reqPDU[7 + i * 2] = (byte) (regValues[i]);
       }
       sendPDU(slaveID, reqPDU);
   }
  //*********************************************************************************************
  protected void sendPDU(int slaveID, byte[] PDU) {
      byte query[] = new byte[PDU.length + 1];
      query[0] = (byte) slaveID;
      System.arraycopy(PDU, 0, query, 1, PDU.length);
      if (serialPort!=null & isConnected)
          serialPort.write(AddCRC(query));
    }
    //*********************************************************************************************
	public MBResponse readPDU() {
		int byteCount=0;
		int rCRC;
		byte checkPacket[];
		MBResponse aResponse=new MBResponse();
		if(serialPort!=null&isConnected) {
			byteCount=lenBuffer;
			if(byteCount==0){
				ResponsesTimeout++;
			} else
			{
				if(byteCount<5)
				{
					ResponsesError++;
				}
				else
				{
					checkPacket=new byte[byteCount-2];
					System.arraycopy(readBuffer,0,checkPacket,0,byteCount-2);
					rCRC=getCRC(checkPacket);
					boolean crcOK=(byte)(rCRC)==readBuffer[byteCount-2] & (byte)(rCRC>>8)==readBuffer[byteCount-1];

					if(crcOK)
					{
						ResponsesValid++;
						aResponse = ProcessResponsePDU(byteCount);
					} else
						ResponsesError++;
				}
			}
		}
		return aResponse;
	}
	//*********************************************************************************************
    public int[] ReadRegPDU(){
      int[] result=new int[0];
      MBResponse aResponse=readPDU();

      if(aResponse instanceof MBRegResponse) {
		    MBRegResponse aRegResponse = (MBRegResponse) aResponse;
				result=aRegResponse.Data16;
        }
        return result;
    }

	//*********************************************************************************************
    public float[] ReadFloatPDU(){
      float[] result=new float[0];
      MBResponse aResponse=readPDU();

      if(aResponse instanceof MBFloatResponse) {
		    MBFloatResponse aFloatResponse = (MBFloatResponse) aResponse;
				result=aFloatResponse.float32;
        }
        return result;
    }

    //*********************************************************************************************
	private MBResponse ProcessResponsePDU(int byteCount) {
		MBResponse nResponse;
		MBRegResponse rResponse;
		MBFloatResponse fResponse;
		if((readBuffer[1]&0xFF)>0x80)
		{
			MBExceptionResponse response=new MBExceptionResponse();
			nResponse = response;

			response.FuncCode=readBuffer[1]& 0x7F;
			response.Exception=readBuffer[2]&0xFF;
		}
		else
		{
			switch(readBuffer[1])
			{
				case 3:
				case 4://read holding and input registers
				{
					int regCount,i;
					rResponse=new MBRegResponse();
					nResponse = rResponse;

					// Five bytes of framing (slave, function, count, two CRC bytes) are left out,
					// so a reply whose byte count claims more than was received cannot index past
					// its data: 81 bytes gives min(76, 76) = 76 data bytes, 38 registers and 19
					// floats.
					int dataBytes=Math.min(readBuffer[2] & 0xFF, byteCount-5);
					regCount=dataBytes/2;
					rResponse.Data16=new int[regCount];
					for(i=0;i<regCount;i++)
					{
						rResponse.Data16[i]=((readBuffer[i*2+2+1]&0xFF)<<8)|readBuffer[i*2+2+1+1]&0xFF;
					}
					fResponse=new MBFloatResponse();
					nResponse = fResponse;

					regCount=dataBytes/4;
					fResponse.float32=new float[regCount];
                	byte[] b=new byte[4];
					// Each float arrives with its two 16-bit words in swapped order, so the second
					// word is moved ahead of the first; for example data bytes 00 00 41 20 become
					// 41 20 00 00, which reads as 10.0.
					for(i=0;i<regCount;i++)
					{
						b[2]=readBuffer[i*4+2+1];
						b[3]=readBuffer[i*4+2+1+1];
                		b[0]=readBuffer[i*4+2+1+2]; // Конвертор поменял местами
                		b[1]=readBuffer[i*4+2+1+3];
              fResponse.float32[i]=bytearray2float(b);
					}	
				}
				break;
				default:
					nResponse = new MBResponse();
			}
			nResponse.FuncCode=readBuffer[1];
		}
		nResponse.SlaveID=readBuffer[0];
		nResponse.Raw=new byte[byteCount];
		System.arraycopy(readBuffer,0,nResponse.Raw,0,byteCount);
		return nResponse;
	}
  //*********************************************************************************************
	private byte[] AddCRC(byte[] input) {
		byte result[]=new byte[input.length+2];
		int crc=getCRC(input);
    // Разбиение CRC на байты
		System.arraycopy(input,0,result,0,input.length);
		result[input.length]=(byte)(crc);
		result[input.length+1]=(byte)(crc>>8);
		return result;
	}

	//*********************************************************************************************
	private int getCRC(byte[] input){
		int crc=0xFFFF;
    boolean bitOne;

		for(int iPos=0; iPos < input.length;iPos++)
		{
			crc ^= input[iPos] & 0xFF; // маска убирает знак байтов 0x80-0xFF
			for(int i=0;i<8;i++)
			{
				bitOne=(crc & 0x1)==1;
				crc>>>=1;
				if(bitOne)
				{
					crc^=0xA001;
				}
			}
		}
		return crc;
	}

    /**
     * Base result: the slave id, function code and a copy of the raw frame; subclasses add decoded
     * data.
     */
    public class MBResponse{
		public int SlaveID;
		public int FuncCode;
		public byte[] Raw;
		public MBResponse() {}
	}

	public class MBExceptionResponse extends MBResponse
	{
		public int Exception;
	}

    public class MBRegResponse extends MBResponse {
		public int[] Data16;
	}

    public class MBFloatResponse extends MBResponse {
		public float[] float32;
	}

	public class MBBoolResponse extends MBResponse{
		public boolean[] DataBoolean;
	}

    /*
    *******************************************************************************************
    */
    public class TimerSchedulePeriod extends TimerTask {
      public void run() {
        if (rxTicks >= 0 && ((System.nanoTime() - rxTicks) > _RX_TIMEOUT)) {
            vals = ReadFloatPDU();
            rxTicks = -1;
            txTicks = -1;

            // Markers are reset before copying, so fields beyond a short reply stay NaN and show
            // blank.
            for (int i = 0; i < _FSIZE; i++)
                floatBits[i] = 0x7FC00000;
            // ReadFloatPDU returns an empty array, never null, when the reply is invalid, so this
            // branch decides between real data and a failed reply.
            if (vals != null && vals.length > 0) {
                tvAppend(textView, "\n" + "Получены метеоданные: "
                        + String.format("%d", vals.length));
                for (int i = 0; i < vals.length && i < _FSIZE; i++) {
                    floatBits[i] = Float.floatToIntBits(vals[i]);
                }
                setValueText(vals, floatBits);
            } else {
                tvAppend(textView, "\n" + "Нет метеоданных: "
                        + String.format("%d", vals.length));
                setValueText(null, floatBits);
            }
            lenBuffer = 0;
        } else if (txTicks >= 0 && ((System.nanoTime() - txTicks) > _TX_TIMEOUT)) {
            rxTicks = -1;
            txTicks = -1;
            tvAppend(textView, "\n" + "Нет ответа на запрос");
            // Устанавливаем все данные в .NaN
            for (int i = 0; i < _FSIZE; i++)
                floatBits[i] = 0x7FC00000;
            // A null value array blanks every field and writes no CSV row.
            setValueText(null, floatBits);
            lenBuffer = 0;
        }
      }
    }
}
