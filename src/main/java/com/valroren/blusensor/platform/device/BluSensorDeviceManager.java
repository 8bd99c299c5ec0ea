/*
 * Finds, tracks and reports sensor devices. On a phone it scans over Bluetooth LE; on an emulator
 * it feeds fixed advertisement bytes through the same discovery path; for cloud-capable devices it
 * also asks a cloud service for device shadows. Known devices come from the database plus two
 * virtual devices and live in fKnownDevices. Scan hits go to fFoundDevices, and new, unsaved
 * devices also go to fUnKnownDevices. Every change is sent to registered delegates through
 * informDelegates using an integer callback ID. initDeviceManager must run first, because it sets
 * the context, adapter and scan settings that scanning relies on, and it subscribes to Bluetooth
 * state broadcasts that later re-run initialization or disconnect devices.
 */
package com.valroren.blusensor.platform.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadow;
import com.valroren.blusensor.platform.cloud.iot.BluSensorDeviceShadowTimeseries;
import com.valroren.blusensor.platform.cloud.iot.IBluSensorIOTDelegate;
import com.valroren.blusensor.platform.database.IBluSensorDatabase;
import com.valroren.blusensor.platform.device.ble.BleScanRecord;
import com.valroren.blusensor.platform.settings.IBluSensorSettingsManager;
import com.valroren.blusensor.platform.tools.ByteTools;
import com.valroren.blusensor.platform.tools.LogTools;
import com.valroren.blusensor.platform.tools.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object is the scan callback for both the API 21 scanner (ScanCallback) and the legacy
 * adapter scan (LeScanCallback), and also the cloud IOT delegate. Results from all three sources
 * arrive as method calls here and share the same device maps.
 */
public class BluSensorDeviceManager extends ScanCallback implements IBluSensorDeviceManager, BluetoothAdapter.LeScanCallback, IBluSensorIOTDelegate
{
    private static final String TAG = "BluSensorDeviceManager";
    /**
     * Chooses the scan path in both startScan and stopScan, so both must read the same value for a
     * stop to reach the API that the start used. Nothing in this class assigns it after
     * initialization, so the API 21 scanner path is the one taken.
     */
    private boolean fUseLegacyAPI = false; //api < 21
    private Context fContext;

    private BluetoothManager fBluetoothManager;
    private BluetoothAdapter fBluetoothAdapter;
    private BluetoothLeScanner fBluetoothScanner;
    /**
     * Kept as fields so cancelScan can remove the pending stop runnable of a running scan.
     */
    private Handler fScannerHandler;
    private Runnable fScannerRunnable;
    private ScanSettings fScanSettings;
    private ArrayList<ScanFilter> fScanFilters;

    /**
     * Set true by initDevices or initEmulator. It stays false when the adapter is missing or
     * Bluetooth was off at start, until a STATE_ON broadcast runs initDevices.
     */
    private boolean isReady = false;
    private boolean isRunningOnEmulator = false;

    /**
     * Devices seen in the current scan, known or not, keyed by upper-cased MAC. It is cleared at
     * the start of every scan.
     */
    private Map<String, BluSensorDevice> fFoundDevices = new HashMap<>();
    /**
     * Saved devices keyed by their macAddress. A lookup from a scan only matches if the stored
     * address is upper case, because foundDevice upper-cases the scanned address first.
     */
    private Map<String, BluSensorDevice> fKnownDevices = new HashMap<>();
    /**
     * Devices found in the current scan that are not saved. saveDevice moves entries out;
     * scanForDevices clears it.
     */
    private Map<String, BluSensorDevice> fUnKnownDevices = new HashMap<>();

    /**
     * Keyed by class name, so a second addDelegate with the same name replaces the earlier
     * delegate instead of adding one.
     */
    private HashMap<String, IBluSensorDeviceManagerDelegate> fDelegates = new HashMap<>();

    //D E V I C E - M A N A G E R
    //---------------------------

    @Override
    public void initDeviceManager(Context context)
    {
        LogTools.i(TAG,"init device manager...");
        fContext = context;

        // Registering with the cloud IOT here is what routes shadow replies to
        // handleIOT_DeviceShadow and handleIOT_DeviceShadowTimeseries.
        getApp().getCloudIOT().addDelegate(getClass().getName(), this);

        // Emulator detection skips initBluetooth entirely, so fBluetoothAdapter stays null.
        // loadMyDevices then attaches no native devices, and cancelScan returns early.
        if ("unknown".equals( Build.MANUFACTURER ) || Build.DEVICE.contains("generic_x86"))
        {
            initEmulator();
            loadMyDevices();
        }
        else
        {
            initBluetooth(context);
            // With Bluetooth on, initDevices loads devices and reports READY. Otherwise devices
            // are loaded without a scanner and only LOADED is reported, leaving isReady false
            // until the adapter turns on.
            if (fBluetoothAdapter != null && fBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON)
                initDevices();
            else
            {
                loadMyDevices();
                informDelegates(CALLBACK_DEVICE_MANAGER_LOADED, null);
            }
        }


        //BLUETOOTH settings changed?
        BroadcastReceiver receiver =  new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    LogTools.i(TAG, "bluetooth state changed: " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
                    if (state == BluetoothAdapter.STATE_ON)
                    {
                        LogTools.i(TAG, "bluetooth ON: init devices...");
                        // Only initializes once a scanner has not yet been obtained, so toggling
                        // Bluetooth off and on again does not reload devices when a scanner
                        // already exists.
                        if (fBluetoothScanner==null)
                            initDevices();
                    }
                    else if (state == BluetoothAdapter.STATE_TURNING_OFF)
                    {
                        LogTools.i(TAG, "bluetooth TURNING OFF: disconnecting all devices...");
                        // Only TURNING_OFF is handled among the off states. Devices are
                        // disconnected while the adapter is still shutting down.
                        handleBluetoothTurningOff();
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                    LogTools.i(TAG, "bluetooth discovery changed: DISCOVERY STARTED");
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                    LogTools.i(TAG, "bluetooth discovery changed: DISCOVERY FINISHED");
            }
        };

        // The same receiver is registered three times with one action each. Each registration
        // delivers only its own action, and onReceive sorts them by action string.
        fContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        fContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        fContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        LogTools.i(TAG,"init device manager...OK");
    }

    private ArrayList<BluSensorDevice> findMyDevices()
    {
        // The database list is extended with two virtual devices on every call. These are built
        // fresh each time and not saved here.
        ArrayList<BluSensorDevice> devices = getApp().getDatabase().findAllDevices();

        {
            //add virtual devices
            BluSensorDevice weatherDevice = new BluSensorDeviceVirtual(BluSensorDevice.DEVICE_TYPE_VIRTUAL_WEATHER);
            weatherDevice.name = getApp().getNLS(R.string.NLS_WEATHER);
            // Fixed placeholder addresses serve as the virtual devices' keys in fKnownDevices, so
            // a real device using the same address would replace the virtual entry.
            weatherDevice.macAddress = "00:00:00:00:00:01";
            BluSensorDevice airQualityDevice = new BluSensorDeviceVirtual(BluSensorDevice.DEVICE_TYPE_VIRTUAL_AIRQUALITY);
            airQualityDevice.name = getApp().getNLS(R.string.NLS_AIR_QUALITY_OUTDOOR);
            airQualityDevice.macAddress = "00:00:00:00:00:02";

            devices.add(weatherDevice);
            devices.add(airQualityDevice);
        }

        return devices;
    }

    private void loadMyDevices()
    {
        LogTools.i(TAG,"loading my devices...");
        // Rebuilds the known map from scratch, dropping any BluSensorDevice objects held from
        // before, including their connection flags.
        fKnownDevices.clear();
        IBluSensorSettingsManager settingsManager = getApp().getSettingsManager();
        ArrayList<BluSensorDevice> devices = findMyDevices();
        for (int i = 0; i < devices.size(); i++)
        {
            BluSensorDevice device = devices.get(i);
            // Every loaded device is marked known and given this manager as its back-reference
            // before init, so callbacks during init or connect can reach the manager.
            device.isKnown = true;
            device.deviceManager = this;

            //category 3: bluetooth device -> attach native device
            if (fBluetoothAdapter != null && device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_BLUSENSOR)
                device.bluetoothDevice = fBluetoothAdapter.getRemoteDevice(device.macAddress);
            device.init();
            // Put after init. Two database rows with the same macAddress leave only the later one
            // in the map.
            fKnownDevices.put(device.macAddress, device);

            //category 4: virtual/web device -> always connect
            if (device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_VIRTUAL)
            {
                device.connect();
                device.enableSensorNotifications();
            }
            else if (settingsManager.isEnabledAutoConnect())
                device.connect();

            LogTools.i(TAG,"known device loaded: " + device.macAddress);
        }
    }

    //NOTE: Smartphone must support BLULETOOTH 4
    private void initBluetooth(Context context)
    {
        LogTools.i(TAG,"init bluetooth...");

        fBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on hardware without Bluetooth. That is the only path here that sets
        // isReady false and leaves fScanSettings unset.
        fBluetoothAdapter = fBluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (fBluetoothAdapter == null)
        {
            isReady=false;
            LogTools.i(TAG,"init bluetooth...FAILED (no bluetooth)");
            return;
        }

        LogTools.i(TAG,"init bluetooth name="+ fBluetoothAdapter.getName());
        LogTools.i(TAG,"init bluetooth enabled="+ fBluetoothAdapter.isEnabled());
        LogTools.i(TAG,"init bluetooth address="+ fBluetoothAdapter.getAddress());

        if (fBluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF)
            LogTools.i(TAG,"init bluetooth state=OFF");
        else
            LogTools.i(TAG,"init bluetooth state=ON");

        // Low-latency mode keeps the radio scanning continuously for the duration set by
        // scanForDevicesBLE.
        fScanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // An empty filter list means the scanner reports every advertisement. foundDevice does the
        // filtering itself by searching for the service UUID.
        fScanFilters = new ArrayList<>();

        LogTools.i(TAG,"init bluetooth...OK");
    }

    private void initDevices()
    {
        //Initializes reference to the Bluetooth LE scanner.
        LogTools.i(TAG,"init bluetooth scanner...");
        // May return null when Bluetooth is not on. loadMyDevices and READY still follow either
        // way.
        fBluetoothScanner = fBluetoothAdapter.getBluetoothLeScanner();

        if (fBluetoothScanner!=null)
            LogTools.i(TAG,"init bluetooth scanner...OK");
        else
            LogTools.i(TAG,"init bluetooth scanner...FAILED");

        loadMyDevices();
        isReady=true;
        LogTools.i(TAG,"device manager...READY");
        // READY is sent only after loadMyDevices, so delegates asking for known devices in
        // deviceManagerReady get a filled list.
        informDelegates(CALLBACK_DEVICE_MANAGER_READY, null);
    }


    private void initEmulator()
    {
        LogTools.i(TAG,"init emulator...");
        isRunningOnEmulator = true;
        // Marked ready at once; startScan then uses the fixed advertisements in startEmulatorScan
        // instead of any adapter.
        isReady=true;
        LogTools.i(TAG,"init emulator...OK");
    }

    @Override
    public boolean isRunningOnEmulator()
    {
        return isRunningOnEmulator;
    }

    @Override
    public boolean isBluetoothEnabled()
    {
        // False on the emulator and on hardware without Bluetooth, since the adapter is null
        // there.
        return fBluetoothAdapter!=null && fBluetoothAdapter.isEnabled();
    }

    @Override
    public boolean isReady()
    {
        return isReady;
    }


    //D E V I C E - S C A N                              (A P I - 19/21)
    //---------------------

    //API <21 - LE SCAN / LE SCAN CALLBACK
    //API = 21 - BLULETOOTH LOW ENERGY SCANNER
    @Override
    public int scanForDevices(int scanDuration)
    {
        // scanDuration is in milliseconds because it goes straight to postDelayed. For example,
        // scanForDevices(10000) requests shadows at 4 s and stops BLE scanning at 10 s. The return
        // value is always 0.
        LogTools.i(TAG,"scanning for devices...");
        // Cancelling first removes the previous stop timer, so an earlier scan's runnable cannot
        // end or announce this one.
        cancelScan();
        fUnKnownDevices.clear();
        fFoundDevices.clear();
        // Reachability is reset before any results arrive, so known devices not seen in this scan
        // are left showing unknown state. The IOT requests are posted later, so shadow replies set
        // isReachableIOT after this reset.
        resetReachableStateKnownDevices();
        scanForDevicesBLE(scanDuration);

        // This Handler is not stored, so cancelScan cannot remove it. The IOT requests still go
        // out 4000 ms after each call, even if the scan was cancelled.
        new android.os.Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                scanForDevicesIOT();
            }
        }, 4000);

        return 0;
    }

    private void scanForDevicesIOT()
    {
        try
        {
            for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
            {
                BluSensorDevice device = entry.getValue();
                // Only known IOT-capable devices with a serial number are queried. Replies come
                // back asynchronously and are matched by serial number in handleIOT_DeviceShadow.
                if (device.isDeviceIOT())
                {
                    if (StringTools.isValidString(device.serialnr))
                        BluSensorPlatformApp.getInstance().getCloudIOT().requestDeviceShadow(device);
                    else
                        LogTools.e(TAG, "scanning for devices (IOT) - serialnumber not set (user needs to connect to device at least 1x)");
                }
            }
        }
        catch (Exception e)
        {
            LogTools.e(TAG,"scanning for devices (IOT)",e);
        }
    }

    private void scanForDevicesBLE(int scanDuration)
    {
        startScan();
        //stop scanning after X milliseconds
        fScannerHandler = new Handler();
        fScannerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                stopScan();
                informDelegates(CALLBACK_DEVICE_SCAN_FINISHED, null);
            }
        };
        // Posted even when startScan did nothing because Bluetooth was off, so delegates still
        // receive SCAN_FINISHED after scanDuration.
        fScannerHandler.postDelayed(fScannerRunnable, scanDuration);
    }

    @Override
    public void cancelScan()
    {
        // Returns before touching the timer whenever the adapter is null, which includes the
        // emulator.
        if (fBluetoothAdapter==null)
            return;

        LogTools.i(TAG,"cancel device scan...");
        // The fields are never cleared after a scan ends, so any later cancel calls stopScan again
        // on a scan that has already stopped.
        if (fScannerHandler!=null && fScannerRunnable!=null )
        {
            fScannerHandler.removeCallbacks(fScannerRunnable);
            stopScan();
        }
    }

    //- S C A N N I N G --------------------------
    private void startScan()
    {
        if (isRunningOnEmulator)
        {
            LogTools.i(TAG, "scanning for devices (EMULATOR)...");
            // Emulator results are delivered synchronously inside this call, so deviceFound
            // callbacks fire before startScan returns.
            startEmulatorScan();
        }
        else
        {
            if (isBluetoothEnabled())
            {
                if (fUseLegacyAPI)
                {
                    LogTools.i(TAG, "scanning for devices (LEGACY API)...");
                    fBluetoothAdapter.startLeScan(this);
                }
                else
                {
                    LogTools.i(TAG, "scanning for devices (DEFAULT API)...");
                    // Results arrive on onScanResult, since this object is the callback.
                    fBluetoothScanner.startScan(fScanFilters, fScanSettings, this);
                }
            }
            else
                LogTools.e(TAG, "stopScan ERROR: BLUETOOTH DISABLED!");
        }
    }

    private void stopScan()
    {
        if (isRunningOnEmulator)
        {
            stopEmulatorScan();
            LogTools.i(TAG,"scanning for device (EMULATOR) ...finished");
        }
        else
        {
            if (isBluetoothEnabled())
            {
                if (fUseLegacyAPI)
                {
                    // The same callback instance passed to start must be passed to stop for the
                    // platform to match and end that scan.
                    fBluetoothAdapter.stopLeScan(this);
                    LogTools.i(TAG, "scanning for device (LEGACY API) ...finished");
                }
                else
                {
                    fBluetoothScanner.stopScan(this);
                    LogTools.i(TAG, "scanning for device  ...finished");
                }
            }
            else
                LogTools.e(TAG, "stopScan ERROR: BLUETOOTH DISABLED!");
        }
    }

    //- S A V E / L O A D D E V I C E S -------------
    @Override
    public void saveDevice(BluSensorDevice device)
    {
        // The device moves from the unknown map to the known map and is persisted. It stays in
        // fFoundDevices for the rest of the scan.
        LogTools.i(TAG,"save device " + device.macAddress + " - " + device.name);
        device.isKnown = true;
        fKnownDevices.put(device.macAddress, device);
        getApp().getDatabase().saveDevice(device);
        fUnKnownDevices.remove(device.macAddress);
        
        // Connects only with auto-connect on, and skips devices already connected or connecting to
        // avoid a second connection attempt.
        if (getApp().getSettingsManager().isEnabledAutoConnect())
        {
            if (!device.isConnectedBLE && !device.isConnectingBLE)
                device.connect();
        }
        
        informDelegates(CALLBACK_DEVICE_SAVED, device);
    }

    @Override
    public void updateDevice(BluSensorDevice device)
    {
        LogTools.i(TAG,"update device " + device.macAddress);
        // Only persists and notifies. The map already holds this same object, so nothing is
        // re-inserted.
        getApp().getDatabase().updateDevice(device);
        informDelegates(CALLBACK_DEVICE_UPDATED, device);
    }

    @Override
    public void removeDevice(BluSensorDevice device)
    {
        LogTools.i(TAG,"remove device " + device.macAddress);
        // Marked unknown before disconnecting. Only a device connected over BLE is disconnected.
        device.isKnown=false;
        if (device.isConnectedBLE)
            device.disconnect();
        IBluSensorDatabase db = getApp().getDatabase();
        // Stored data for the address is deleted before the device row. The device is not moved to
        // fUnKnownDevices, so it reappears only as a new find in a later scan.
        db.deleteData(device.macAddress);
        db.deleteDevice(device);

        fKnownDevices.remove(device.macAddress);
        informDelegates(CALLBACK_DEVICE_REMOVED, device);
    }

    @Override
    public ArrayList<BluSensorDevice> getKnownDevices()
    {
        ArrayList<BluSensorDevice> devices = new ArrayList<>();
        // Virtual devices are added first and Bluetooth devices second, but the sort below
        // reorders the whole list by name.
        for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
        {
            //add VIRTUAL/WEB devices first
            if (entry.getValue().deviceCategory == BluSensorDevice.DEVICE_CATEGORY_VIRTUAL)
                devices.add(entry.getValue());
        }

        for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
        {
            //add BLUTOOTH devices 2nd
            if (entry.getValue().deviceCategory != BluSensorDevice.DEVICE_CATEGORY_VIRTUAL)
                devices.add(entry.getValue());
        }

        //sort according to device name
        Collections.sort(devices, new Comparator<BluSensorDevice>()
        {
            @Override
            public int compare(BluSensorDevice dev1, BluSensorDevice dev2)
            {
                if (dev1.name!=null)
                    return dev1.name.compareTo(dev2.name);
                return 0;
            }
        });

        return devices;
    }

    @Override
    public ArrayList<BluSensorDevice> getKnownDevicesBLE()
    {
        // Same name ordering as getKnownDevices, limited to non-virtual devices.
        ArrayList<BluSensorDevice> devices = new ArrayList<>();
        for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
        {
            if (entry.getValue().deviceCategory != BluSensorDevice.DEVICE_CATEGORY_VIRTUAL)
                devices.add(entry.getValue());
        }

        //sort according to device name
        Collections.sort(devices, new Comparator<BluSensorDevice>()
        {
            @Override
            public int compare(BluSensorDevice dev1, BluSensorDevice dev2)
            {
                if (dev1.name!=null)
                    return dev1.name.compareTo(dev2.name);
                return 0;
            }
        });
        return devices;
    }

    @Override
    public ArrayList<BluSensorDevice> getUnkownDevices()
    {
        // A new list each call, so callers may change it without affecting the map. The order
        // follows the HashMap and is not defined.
        return new ArrayList<>(fUnKnownDevices.values());
    }

    @Override
    public BluSensorDevice getKnownDevice(String macAddress)
    {
        // An exact key match, so the address must use the same case as the stored key.
        return fKnownDevices.get(macAddress);
    }

    /**
     * A linear search that returns the first known device whose serial number equals serialnr, or
     * null. serialnr must not be null, since equals is called on it.
     */
    public BluSensorDevice getKnownDeviceSerialnumber(String serialnr)
    {
        for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
        {
            BluSensorDevice device = entry.getValue();
            if (serialnr.equals(device.serialnr))
                return device;
        }
        return null;
    }

    private void resetReachableStateKnownDevices()
    {
        if (fKnownDevices==null)
            return;

        for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
        {
            BluSensorDevice device = entry.getValue();

            //only bluetooth devices
            if (device.deviceCategory!=BluSensorDevice.DEVICE_CATEGORY_BLUSENSOR)
                continue;

            device.isReachableBLE=false;
            device.isReachableIOT=false;
            device.deviceStateConnection = BluSensorDevice.STATE_CONNECTIVITY_UNKOWN;
            device.deviceState = BluSensorDevice.STATE_DEVICE_UNKOWN;
            informDelegates(CALLBACK_DEVICE_UPDATED,device);
        }
    }

    private void handleBluetoothTurningOff()
    {
        //stop scanning
        cancelScan();

        //exclude virtual devices
        if (fKnownDevices!=null)
        {
            for (HashMap.Entry<String, BluSensorDevice> entry : fKnownDevices.entrySet())
            {
                BluSensorDevice device = entry.getValue();
                if (device.deviceCategory == BluSensorDevice.DEVICE_CATEGORY_VIRTUAL)
                    continue;

                //disconnect bluetooth devices
                if (device.isConnectedBLE)
                {
                    device.disconnect();
                    device.isReachableBLE=false;
                }
            }
        }
        // SCAN_FINISHED followed by LOADED lets delegates end any scan display and re-read the
        // device list.
        informDelegates(CALLBACK_DEVICE_SCAN_FINISHED, null);
        informDelegates(CALLBACK_DEVICE_MANAGER_LOADED, null);
    }

    //- D E L E G A T E S -------------------------------
    @Override
    public void addDelegate(String className, IBluSensorDeviceManagerDelegate delegate)
    {
        fDelegates.put(className, delegate);
    }

    @Override
    public void removeDelegate(String className)
    {
        fDelegates.remove(className);
    }


    @Override
    public void handleIOT_DeviceShadow(BluSensorDeviceShadow iotShadowDevice)
    {
        LogTools.i(TAG,"found known BLUSENSOR shadow:"+iotShadowDevice.serialnr);
        // A shadow whose serial number matches no known device is logged and ignored.
        BluSensorDevice device  = getKnownDeviceSerialnumber(iotShadowDevice.serialnr);

        if (device!=null)
        {
            device.iotShadowDevice = iotShadowDevice;
            device.isReachableIOT = true;
            informDelegates(CALLBACK_DEVICE_UPDATED, device);
        }
    }

    @Override
    public void handleIOT_DeviceShadowTimeseries(BluSensorDeviceShadowTimeseries iotShadowDeviceTimeseries)
    {
        LogTools.i(TAG,"found known BLUSENSOR shadow DB:"+iotShadowDeviceTimeseries.serialnr);
        BluSensorDevice device = getKnownDeviceSerialnumber(iotShadowDeviceTimeseries.serialnr);

        if (device!=null)
        {
            // Unlike a device shadow, the timeseries is attached without informing delegates and
            // without changing reachability.
            device.iotShadowDeviceTimeseries = iotShadowDeviceTimeseries;
        }
    }

    //A N D R O I D - A P I 21 ----------------------------------
    @Override
    public void onScanFailed(int errorCode)
    {
        // Only logged, with no retry. The stop timer from scanForDevicesBLE still fires and
        // reports SCAN_FINISHED.
        LogTools.e(TAG,"scanning failed with " +errorCode);
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        // Adapts the API 21 result to the shared foundDevice path, passing the raw scan record
        // bytes for parsing.
        foundDevice(result.getDevice(), result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {
        // Batched results are logged only. The settings built in initBluetooth set no report
        // delay, so results arrive one at a time through onScanResult.
        LogTools.i(TAG,"scanning batch result");
        super.onBatchScanResults(results);
    }

    //A N D R O I D - A P I <21 ----------------------------------
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        foundDevice(device, device.getAddress(), rssi, scanRecord);
    }


    //- D E V I C E - D I S C O V E R ------------------------------------------------
    private void foundDevice(BluetoothDevice nativeDevice, String macAddress, int rssi, byte[] advBytes)
    {
        // Upper-casing makes the MAC form used in all three maps the same whatever case the source
        // reports.
        macAddress = macAddress.toUpperCase();

        //check if this is a bluSensor device
        String uuid = ByteTools.bytesToHex(ByteTools.uuidStringToByteArrayReverse("a8a82630-10a4-11e3-ab8c-f23c91aec05e"));
        String adv = ByteTools.bytesToHex(advBytes);
        
        if (!adv.contains(uuid))
            return;
            
        LogTools.i(TAG,"ADV="+adv);
        BluSensorAdvertisement advertisement = convertAdvertisment(advBytes);

        //is known bluSensor device?
        if (fKnownDevices.containsKey(macAddress))
        {
            LogTools.i(TAG,"found known BLUSENSOR device " + macAddress + " (device_type=" + advertisement.deviceType + " rssi=" + rssi + ")");
            BluSensorDevice knownDevice = fKnownDevices.get(macAddress);
            knownDevice.deviceManager = this;
            knownDevice.bluetoothDevice = nativeDevice;
            knownDevice.macAddress = macAddress;
            knownDevice.isKnown = true;
            // A seen known device is marked reachable with its connection flags reset. It stays in
            // fKnownDevices and is added to fFoundDevices for this scan.
            knownDevice.isReachableBLE = true;
            knownDevice.isConnectedBLE = false;
            knownDevice.isConnectingBLE = false;
            knownDevice.RSSI = rssi;
            knownDevice.setAdvertisement(advertisement);

            fFoundDevices.put(macAddress, knownDevice);
            informDelegates(CALLBACK_DEVICE_UPDATED, knownDevice);
            return;
        }

        //unknownDevice
        LogTools.i(TAG,"found unkown BLUSENSOR device " + macAddress + " (device_type=" + advertisement.deviceType + " rssi=" + rssi + ")");
        // New devices whose advertisement type is the unknown type are ignored and never reach the
        // maps or delegates.
        if (advertisement.deviceType == BluSensorDevice.DEVICE_TYPE_UNKOWN) //invalid devices
            return;
        
        // Repeated advertisements from the same new device in one scan only refresh RSSI and
        // advertisement, so FOUND is sent once per MAC per scan.
        if (fFoundDevices.containsKey(macAddress))
        {
            //allready found device -> update values
            BluSensorDevice unknownDevice = fFoundDevices.get(macAddress);
            LogTools.i(TAG,"update unkown found BLUSENSOR device (update rssi)");

            unknownDevice.RSSI = rssi;
            unknownDevice.setAdvertisement(advertisement);
            informDelegates(CALLBACK_DEVICE_UPDATED, unknownDevice);
        }
        else
        {
            //create new device (normally -> should be saved by user)
            BluSensorDevice unknownDevice = null;
            // The emulator uses the simulated device class and a phone uses the platform class.
            // Both get the same fields below.
            if (isRunningOnEmulator)
                unknownDevice = new BluSensorDeviceSim(advertisement.deviceType);
            else
                unknownDevice = new BluSensorDevicePlatform(advertisement.deviceType);

            unknownDevice.bluetoothDevice = nativeDevice;
            unknownDevice.deviceManager = this;
            unknownDevice.macAddress = macAddress;
            unknownDevice.RSSI = rssi;
            unknownDevice.name = "bluSensor";
            unknownDevice.isKnown=false;
            unknownDevice.isReachableBLE = true;
            unknownDevice.isConnectedBLE = false;
            unknownDevice.setAdvertisement(advertisement);
            // init runs after all fields are set, so it sees the advertisement, address and
            // back-reference.
            unknownDevice.init();


            // The device is tracked both as found in this scan and as unsaved, until saveDevice
            // moves it to the known map.
            fFoundDevices.put(macAddress, unknownDevice);
            fUnKnownDevices.put(macAddress, unknownDevice);
            informDelegates(CALLBACK_DEVICE_FOUND, unknownDevice);
        }
    }

    private BluSensorAdvertisement convertAdvertisment(byte[] advBytes)
    {
        BluSensorAdvertisement adv = new BluSensorAdvertisement();

        //F I R S T - parse scan record(s) (keyed by record type)
        Map<Integer, String> scanRecord = BleScanRecord.parseRecord(advBytes);
        String uuid = scanRecord.get(BleScanRecord.BLE_128BitSERDATA);
        LogTools.i(TAG,"UUID="+uuid);


        String txPowerLevel = scanRecord.get(BleScanRecord.BLE_TXPOWERLEVEL);
        LogTools.i(TAG,"TX POWER LEVEL="+txPowerLevel);

        //E V E N T - (get MANUFACTURER DATA from advertisement IFF DATA AVAILABLE)
        String advEventRaw = scanRecord.get(BleScanRecord.BLE_MANDATA);
        LogTools.i(TAG,"ADV_MANUFACTURER="+advEventRaw);

        //NOTE - manufactor data could not be found
        adv.advBytes = advBytes;
        if (advEventRaw==null)
            return adv;

        //P R O C E S S - advertisement manufacturer data
        byte[] advEvent = ByteTools.hexStringToByteArray(advEventRaw);

        // When the manufacturer data starts with this prefix, the fixed fields follow at byte
        // indexes 3 to 7 and the rest is sensor data. With 10 bytes of data, advBytesSensor gets
        // the 2 bytes at indexes 8 and 9; with exactly 8 it gets an empty array.
        if (advEventRaw.startsWith("E80601"))
        {
            // Shorter data returns with only advBytes set, without reading the fixed fields.
            if (advEvent.length < 8)
                return adv;

            adv.deviceType = advEvent[3];
            adv.deviceModelID = advEvent[4];
            adv.deviceHardwareREV = advEvent[5];
            adv.deviceState=advEvent[6];
            adv.deviceStateConnection = advEvent[7];

            adv.advBytesSensor = Arrays.copyOfRange(advEvent, 8, advEvent.length);
        }

        //NOTE - manufactor data could not be found  -> read only sensor part
        else if (advEventRaw.length() >= 3)
        {
            adv.deviceType = advEvent[0];
            adv.deviceModelID = BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR;
            adv.deviceHardwareREV = 6;
            adv.deviceStateConnection = BluSensorDevice.STATE_CONNECTIVITY_UNKOWN;
            adv.deviceState = BluSensorDevice.STATE_DEVICE_HARDWARE_OK;
            adv.advBytesSensor = advEvent;
        }

        return adv;
    }


    //N O T E  Callbacks from BluSensorDeviceDelegate are handled indirectly
    //- D E V I C E - C O N N E C T ----------------------------------------
    @Override
    public void isConnectingDevice(BluSensorDevice device)
    {
        informDelegates(CALLBACK_DEVICE_CONNECTING, device);
    }

    @Override
    public void didConnectDevice(BluSensorDevice device)
    {
        informDelegates(CALLBACK_DEVICE_CONNECTED, device);
    }

    @Override
    public void didDisconnectDevice(BluSensorDevice device)
    {
        // State is cleared before delegates are told, so deviceDisconnected handlers already see
        // an unreachable device with unknown states.
        device.isConnectedBLE = false;
        device.isReachableBLE = false;
        device.isReachableIOT = false;
        device.deviceState = BluSensorDevice.STATE_DEVICE_UNKOWN;
        device.deviceStateConnection = BluSensorDevice.STATE_CONNECTIVITY_UNKOWN;
        informDelegates(CALLBACK_DEVICE_DISCONNECTED, device);

        //try reconnect device (if manual disconnect -> disable "autoconnect")
        if (getApp().getSettingsManager().isEnabledAutoConnect())
        {
            LogTools.i(TAG, "BLUSENSOR device " + device.macAddress + " disconnected -> reconnecting...");
            device.connect();
        }
    }


    //- I N F O R M    D E L E G A T E S -----------------------------
    private static final int CALLBACK_DEVICE_MANAGER_LOADED = 0;
    private static final int CALLBACK_DEVICE_MANAGER_READY = 1;
    private static final int CALLBACK_DEVICE_SCAN_FINISHED = 2;
    private static final int CALLBACK_DEVICE_FOUND = 3;
    private static final int CALLBACK_DEVICE_SAVED = 4;
    private static final int CALLBACK_DEVICE_REMOVED = 5;
    private static final int CALLBACK_DEVICE_UPDATED = 6;
    private static final int CALLBACK_DEVICE_CONNECTED = 7;
    private static final int CALLBACK_DEVICE_DISCONNECTED = 8;
    private static final int CALLBACK_DEVICE_CONNECTING = 9;
    /**
     * Calls the matching delegate method on every registered delegate, in HashMap order, which is
     * not defined. A delegate must not call addDelegate or removeDelegate from inside a callback,
     * since that changes fDelegates during this iteration.
     */
    private void informDelegates(int callBackID, BluSensorDevice device)
    {
        for (HashMap.Entry<String, IBluSensorDeviceManagerDelegate> entry : fDelegates.entrySet())
        {
            IBluSensorDeviceManagerDelegate delegate = entry.getValue();
            switch (callBackID)
            {
                case CALLBACK_DEVICE_MANAGER_LOADED: delegate.deviceManagerLoaded();break;
                case CALLBACK_DEVICE_MANAGER_READY: delegate.deviceManagerReady();break;
                case CALLBACK_DEVICE_SCAN_FINISHED: delegate.deviceScanFinished();break;
                case CALLBACK_DEVICE_FOUND: delegate.deviceFound(device);break;
                case CALLBACK_DEVICE_SAVED: delegate.deviceSaved(device);break;
                case CALLBACK_DEVICE_REMOVED: delegate.deviceRemoved(device);break;
                case CALLBACK_DEVICE_UPDATED: delegate.deviceUpdated(device);break;
                case CALLBACK_DEVICE_CONNECTED: delegate.deviceConnected(device);break;
                case CALLBACK_DEVICE_DISCONNECTED: delegate.deviceDisconnected(device);break;
                case CALLBACK_DEVICE_CONNECTING: delegate.deviceConnecting(device);break;
            }
        }
    }

    private BluSensorPlatformApp getApp()
    {
        // Gives the app singleton, which supplies the database, settings, text resources and cloud
        // IOT used throughout.
        return BluSensorPlatformApp.getInstance();
    }


    // E M U L A T O R
    //-----------------------------

    private void startEmulatorScan()
    {
        // Fixed advertisement hex strings are fed through foundDevice with placeholder MACs and an
        // RSSI of -30. They pass through the same UUID filter and parsing as real scan results.
        String advWeather1 = "020106020A0304FF0100FF11215EC0AE913CF28CABE311A4103026A8A8000000000000000000000000000000000000000000000000000000000000000000";
        String advWeather2 = "02010613FFE80601010908010700030979130000000000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";
        String advWeather3 = "02010613FFE80601090B08011800070953180000CC0000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";

        String advCoffee = "02010613FFE806010B0001010100000000000500000000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";
        String advAirqualityIndoor = "02010613FFE806010910200118002309F8120000130000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";
        String advEnvironment = "02010613FFE806010D1328011800E00840040000000000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";

        String advHeating = "02010613FFE806010A0A08011800850AD5179001000001020A0902010611075EC0AE913CF28CABE311A4103026A8A80512C8009001000000000000000000";
        String advWTather2 = "02010613FFE80601181120011800260924136D08620000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";
        String advDigitalSign = "02010613FFE806010F12040107000B000C000E00650000020A0902010611075EC0AE913CF28CABE311A4103026A8A8051290012003000000000000000000";

        byte[] bytes1 = ByteTools.hexStringToByteArray(advWeather1);
        byte[] bytes2 = ByteTools.hexStringToByteArray(advWeather2);
        byte[] bytesHeating = ByteTools.hexStringToByteArray(advHeating);
        byte[] bytes3 = ByteTools.hexStringToByteArray(advWeather3);
        byte[] bytesAirqualityIndoor = ByteTools.hexStringToByteArray(advAirqualityIndoor);
        byte[] bytesWTather2 = ByteTools.hexStringToByteArray(advWTather2);

        byte[] bytesDigitalSign = ByteTools.hexStringToByteArray(advDigitalSign);
        byte[] bytesEnvironment = ByteTools.hexStringToByteArray(advEnvironment);
        byte[] bytesCoffee = ByteTools.hexStringToByteArray(advCoffee);
        // The native device is null here, so devices found on the emulator have no Bluetooth
        // handle.
        foundDevice(null, "00:00:00:FF:FF:01", -30, bytes1);
        foundDevice(null, "00:00:00:FF:FF:02", -30, bytes2);
        foundDevice(null, "00:00:00:FF:FF:03", -30, bytesHeating);
        foundDevice(null, "00:00:00:FF:FF:04", -30, bytes3);
        foundDevice(null, "00:00:00:FF:FF:05", -30, bytesAirqualityIndoor);
        foundDevice(null, "00:00:00:FF:FF:06",-30, bytesWTather2);
        foundDevice(null, "00:00:00:FF:FF:07", -30, bytesDigitalSign);
        foundDevice(null, "00:00:00:FF:FF:08", -30, bytesEnvironment);
    }
    /**
     * Emulator results are all delivered inside startEmulatorScan, so there is no running scan
     * left for this to stop.
     */
    private void stopEmulatorScan()
    {
    }
}
