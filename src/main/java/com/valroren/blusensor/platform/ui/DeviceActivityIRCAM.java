/*
 * Shows a live heat-map image from an infrared camera device, along with the minimum, average and
 * maximum temperatures and connection status text. onCreate binds the views and registers this
 * screen with the device manager and with the device named by the "macAddress" extra, using the
 * class name as the key. It starts a connection when the device is reachable and idle. Each
 * measurement passes through handleDeviceMeasurement to updateUIForCurrentValue, which merges a
 * 16-value slice into the pixel buffer, interpolates it, colours it between the two seek-bar
 * limits and redraws one reused bitmap. onDestroy removes both registrations.
 */
package com.valroren.blusensor.platform.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.database.IBluSensorDatabaseProgressDelegate;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorLog;
import com.valroren.blusensor.platform.device.IBluSensorDeviceDelegate;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManager;
import com.valroren.blusensor.platform.device.IBluSensorDeviceManagerDelegate;
import com.valroren.blusensor.platform.tools.ArrayTools;
import com.valroren.blusensor.platform.tools.ByteTools;
import com.valroren.blusensor.platform.tools.ColorTools;
import com.google.android.material.snackbar.Snackbar;

public class DeviceActivityIRCAM extends BluSensorActivity implements IBluSensorDeviceManagerDelegate, IBluSensorDeviceDelegate, IBluSensorDatabaseProgressDelegate
{
    /**
     * Side length of the square image; the interpolation buffer and the bitmap are both
     * INTERPOL_SIZE x INTERPOL_SIZE, so 128 gives 16384 values.
     */
    private static final int INTERPOL_SIZE = 128;

    /**
     * Raw values for all 64 camera pixels. Each measurement overwrites one 16-value slice, so a
     * full frame takes four measurements at offsets 0, 16, 32 and 48. Slices that have not arrived
     * yet keep their earlier values, which start at 0.
     */
    private float[] ir_pixels                     = new float[64];
    /**
     * Reused on every update as the output of ArrayTools.interpolate.
     */
    private float[] ir_pixels_interpolate         = new float[INTERPOL_SIZE * INTERPOL_SIZE];
    /**
     * Created once in onCreate and repainted in place for every accepted measurement.
     */
    private Bitmap  fHeatBitmap;

    /**
     * Colour-scale limits in °C that are passed to ColorTools.getHeatColor. They start at 19 and
     * 30 and then follow the seek bars.
     */
    private int fHeatMapMin = 19;
    private int fHeatMapMax = 30;

    private Toolbar      fToolbar;
    private IBluSensorDeviceManager       fDeviceManager;
    /**
     * Stays null when the "macAddress" extra is missing or the device manager does not know the
     * address.
     */
    protected BluSensorDevice            fCurrentDevice;
    private Snackbar fSnackbar;

    private ImageView    fImageViewIRCam;
    private TextView     fTextViewStatus;

    private TextView     fTextViewMin;
    private SeekBar      fSeekbarMin;

    private TextView     fTextViewMax;
    private SeekBar      fSeekbarMax;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ircam_image);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fTextViewStatus = (TextView) findViewById(R.id.textViewStatus);

        fTextViewMin = (TextView) findViewById(R.id.textViewIRCam_Min);
        fTextViewMax = (TextView) findViewById(R.id.textViewIRCam_Max);
        fSeekbarMax  = (SeekBar) findViewById(R.id.seekBarIRCam_Max);
        fSeekbarMin  = (SeekBar) findViewById(R.id.seekBarIRCam_Min);

        fImageViewIRCam = (ImageView) findViewById(R.id.imageViewIRCam);
        fHeatBitmap   = Bitmap.createBitmap(INTERPOL_SIZE, INTERPOL_SIZE, Bitmap.Config.ARGB_8888);

        // register as device manager delegate...
        fDeviceManager = getDeviceManager();
        // Registered under the class name, which is the same key that onDestroy uses to remove it.
        fDeviceManager.addDelegate(getClass().getName(), this);
        String macAddress;
        if (getIntent().hasExtra("macAddress"))
        {
            macAddress      = (String) getIntent().getExtras().get("macAddress");
            fCurrentDevice  = fDeviceManager.getKnownDevice(macAddress);

            if (fCurrentDevice != null)
                fCurrentDevice.addDelegate(getClass().getName(), this);
            // Connects only when the device is reachable and is neither connected nor connecting,
            // so an existing or pending link is not restarted.
            if ((fCurrentDevice != null) && (fCurrentDevice.isReachableBLE) && (!fCurrentDevice.isConnectedBLE) && (!fCurrentDevice.isConnectingBLE))
                fCurrentDevice.connect();
        }


        // The listeners are attached further down, so these setProgress calls trigger no callback;
        // that is why the labels are filled in by hand here.
        fSeekbarMax.setProgress(fHeatMapMax);
        fTextViewMax.setText("" + fHeatMapMax + "°C");

        fSeekbarMin.setProgress(fHeatMapMin);
        fTextViewMin.setText("" + fHeatMapMin + "°C");


        // Every change, whether or not the user made it, updates the label and the limit. The new
        // range is only used when the next measurement redraws the bitmap.
        fSeekbarMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                fTextViewMax.setText("" + progress + "°C");
                fHeatMapMax = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });


        // Mirrors the max bar for the lower colour limit.
        fSeekbarMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                fTextViewMin.setText("" + progress + "°C");
                fHeatMapMin = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });


        resetUI();
    }

    @Override
    protected void onDestroy()
    {
        // Removed under the keys they were added with, so a screen that is gone gets no more
        // callbacks.
        fDeviceManager.removeDelegate(getClass().getName());
        // fCurrentDevice is null when no device was resolved in onCreate, so there is nothing to
        // unregister.
        if (fCurrentDevice != null)
            fCurrentDevice.removeDelegate(getClass().getName());
        super.onDestroy();
    }

    /**
     * update heat map image and status text for measurement
     */
    private void updateUIForCurrentValue(final Measurement measurement, BluSensorDevice aDevice)
    {
        // The status text, both pixel buffers and the bitmap are changed only inside this
        // Runnable, which runs on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If the slice is rejected below, this "connected" text stays in place and the
                // image is not redrawn.
                fTextViewStatus.setText(getNLS(R.string.NLS_DEVICE_CONNECTED));

                // value_0 is the slice offset into ir_pixels, and value_s is a hex string holding
                // the slice's values.
                int index      = (int) measurement.value_0;
                byte[] hbytes     = ByteTools.hexStringToByteArray(measurement.value_s);

                // Drops the slice when the payload is short or would overrun the 64-slot buffer.
                // Valid offsets are 0 to 48; for example, offset 50 would need slots 50 to 65.
                if ((hbytes == null) || (hbytes.length < 16) || (index < 0) || (index > ir_pixels.length - 16))
                    return;

                for (int n = 0; n < 16; n++)
                {
                    // Each byte is stored as a signed Java byte, so it lands in the buffer as a
                    // whole number from -128 to 127.
                    ir_pixels[index + n] = hbytes[n];
                }

                // The statistics cover all 64 slots, including slots still holding older slices.
                float min = ArrayTools.min(ir_pixels);
                float avg = ArrayTools.avg(ir_pixels);
                float max = ArrayTools.max(ir_pixels);

                fTextViewStatus.setText(String.format("MIN=%.1f°C AVG=%.1f°C MAX=%.1f°C", min, avg, max));

                // The 64 raw values are spread over the 128 x 128 buffer, and then convertArray2D
                // reshapes that buffer into a two-dimensional array.
                ArrayTools.interpolate(INTERPOL_SIZE, INTERPOL_SIZE, ir_pixels, ir_pixels_interpolate);
                float[][] heatmap2D = ArrayTools.convertArray2D(ir_pixels_interpolate, INTERPOL_SIZE, INTERPOL_SIZE);

                // Both loops are bounded by heatmap2D.length, which works because the image is
                // square. The first index becomes the bitmap's x coordinate.
                for (int x = 0; x < heatmap2D.length; x++)
                {
                    for (int y = 0; y < heatmap2D.length; y++)
                    {
                        // Uses the limits as they are right now, so moving a seek bar changes the
                        // colours from the next frame on.
                        int heat = ColorTools.getHeatColor(heatmap2D[x][y], fHeatMapMin, fHeatMapMax);

                        fHeatBitmap.setPixel(x, y, heat);
                    }
                }

                // The same Bitmap object is set again after each repaint.
                fImageViewIRCam.setImageBitmap(fHeatBitmap);
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options_device_ircam, menu);

        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItemDisconnect = menu.findItem(R.id.menu_device_disconnect);
        MenuItem menuItemSettings = menu.findItem(R.id.menu_device_settings);
        MenuItem menuItemInfo = menu.findItem(R.id.menu_device_info);
        MenuItem menuItemSettingsWifi = menu.findItem(R.id.menu_device_settings_wifi);


        // Only the settings entry is changed, and it is disabled every time the menu is prepared.
        menuItemSettings.setEnabled(false);

        return true;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // super.onBackPressed closes this screen, and goBack then opens MainActivity with the same
        // slide transition.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
        goBack();
    }

    protected void goBack()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // Passes the device address to MainActivity only when a device was resolved.
        if (fCurrentDevice != null)
            intent.putExtra("macAddress", fCurrentDevice.macAddress);
        startActivity(intent);
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // The Up button goes to MainActivity through goBack without calling
            // super.onBackPressed.
            case android.R.id.home:
                this.goBack();
                return true;

            case R.id.menu_device_info:
            {
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                intent.putExtra("macAddress", fCurrentDevice.macAddress);
                startActivity(intent);
                return true;
            }


            case R.id.menu_device_settings:
            {
                Intent intent = new Intent(this, DeviceConfigActivity.class);
                intent.putExtra("macAddress", fCurrentDevice.macAddress);
                startActivity(intent);
                // Uses break instead of return, so control reaches the final return true and the
                // result is the same as in the other handled cases.
                break;
            }

            case R.id.menu_device_settings_wifi:
            {
                Intent intent = new Intent(this, DeviceConfigWifiActivity.class);
                intent.putExtra("macAddress", fCurrentDevice.macAddress);
                startActivity(intent);
                return true;
            }

            // These entries are consumed without doing anything; the range is set only with the
            // seek bars.
            case R.id.menu_device_ircam_min:
            case R.id.menu_device_ircam_max:
                return true;

            case R.id.menu_device_disconnect:
            {
                // Disconnects only an active link. deviceDisconnected then changes the status
                // text.
                if ((fCurrentDevice != null) && (fCurrentDevice.isConnectedBLE))
                {
                    fCurrentDevice.disconnect();
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }




    @Override
    public void deviceFound(BluSensorDevice aDevice)
    {

    }

    @Override
    public void deviceScanFinished()
    {

    }

    /**
     * called when a device is updated
     */
    @Override
    public void deviceUpdated(BluSensorDevice aDevice)
    {
        if (fCurrentDevice != null)
        {
            if (fCurrentDevice.macAddress.equals(aDevice.macAddress))
            {

            }
        }
    }

    /**
     * called when a device is connected
     */
    @Override
    public void deviceConnected(BluSensorDevice aDevice)
    {
        // The connection callbacks compare MAC addresses so that only events for the shown device
        // change the status text.
        if (fCurrentDevice != null)
        {
            if (fCurrentDevice.macAddress.equals(aDevice.macAddress))
            {
                updateStatusText(getNLS(R.string.NLS_WAITING_FOR_DATA));
            }
        }
    }

    /**
     * called when a device is disconnected
     */
    @Override
    public void deviceDisconnected(BluSensorDevice aDevice)
    {
        if (fCurrentDevice != null)
        {
            if (fCurrentDevice.macAddress.equals(aDevice.macAddress))
            {
                updateStatusText(getNLS(R.string.NLS_DEVICE_NOT_CONNECTED));
            }
        }
    }

    /**
     * called when a device is connecting
     */
    @Override
    public void deviceConnecting(BluSensorDevice aDevice)
    {
        if (fCurrentDevice != null)
        {
            if (fCurrentDevice.macAddress.equals(aDevice.macAddress))
            {
                updateStatusText(getNLS(R.string.NLS_DEVICE_CONNECTING));
            }
        }
    }

    @Override
    public void deviceRemoved(BluSensorDevice aDevice)
    {

    }

    /**
     * Posts the text to the UI thread, because these callbacks are not guaranteed to run on it.
     */
    private void updateStatusText(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                fTextViewStatus.setText(text);
            }
        });
    }

    /**
     * handles events from the device
     */
    @Override
    public void handleDeviceEvent(BluSensorDevice aDevice, int aEvent)
    {
        switch (aEvent)
        {
            // For the ready event on this device, sensor notifications are enabled only if not
            // already streaming. Alarm notifications are enabled every time.
            case IBluSensorDeviceDelegate.DEVICE_EVENT_READY:
                // enable notifications for the current device
                if (fCurrentDevice.macAddress.equals(aDevice.macAddress))
                {
                    // Sensor notifications are enabled only when the device is not already
                    // streaming. Alarm notifications are enabled on every ready event.
                    if (!fCurrentDevice.isDeviceSTREAMING())
                        fCurrentDevice.enableSensorNotifications();

                    fCurrentDevice.enableAlarmNotifications();
                }

                break;
        }
    }

    @Override
    public void handleDeviceMeasurement(BluSensorDevice aDevice, Measurement measurement)
    {
        // This delegate is registered only on fCurrentDevice, so there is no address check here.
        updateUIForCurrentValue(measurement, aDevice);
    }

    @Override
    public void handleLoggerData(BluSensorDevice aDevice, BluSensorLog log)
    {

    }

    @Override
    public void handleAlarmNotification(BluSensorDevice aDevice, int aNotificationType, String aMeasurement)
    {

    }

    @Override
    public void handleLoggerDataProgress(BluSensorDevice aDevice, int aProgress)
    {

    }

    @Override
    public void handleLoggerDataProcessing(BluSensorDevice aDevice, int aProgress)
    {

    }


    @Override
    public void handleDatabaseProgress(int aProgress)
    {

    }


    @Override
    public void deviceSaved(BluSensorDevice aDevice)
    {

    }

    @Override
    public void deviceManagerReady()
    {

    }

    @Override
    public void deviceManagerLoaded()
    {

    }


    private void resetUI()
    {
    }

}
