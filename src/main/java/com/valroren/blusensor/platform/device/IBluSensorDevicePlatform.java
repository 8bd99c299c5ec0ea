/*
 * Shared constants for talking to a BluSensor over Bluetooth Low Energy: service and
 * characteristic UUID strings, plus integer codes for alarm modes, device control commands, OTA
 * control, connection speed and logger state. The vendor UUIDs share one suffix and differ only in
 * the leading group. The battery and device information entries instead use the Bluetooth SIG base
 * UUID with standard 16-bit assigned numbers. Classes that implement or import this interface use
 * the names without qualification.
 */
package com.valroren.blusensor.platform.device;

public interface IBluSensorDevicePlatform
{	
	public static final String DEVICE_NAME_UUID 			     = "a8a832ec-10a4-11e3-ab8c-f23c91aec05e";
	public static final String DEVICE_GPS_UUID				     = "a8a84cb4-10a4-11e3-ab8c-f23c91aec05e";
	public static final String DEVICE_LOCATION_UUID 		     = "a8a84ade-10a4-11e3-ab8c-f23c91aec05e";
	public static final String MAC_ADDRESS_UUID				     = "a8a82643-10a4-11e3-ab8c-f23c91aec05e";
	
	/**
	 * The sensor, logger and alarm characteristics that follow share this suffix and nearby
	 * leading values.
	 */
	public static final String BLUSENSOR_SERVICE_UUID 		     = "a8a82630-10a4-11e3-ab8c-f23c91aec05e";
	public static final String SENSOR_DATA_UUID   			     = "a8a82631-10a4-11e3-ab8c-f23c91aec05e";
	public static final String SENSOR_INTERVAL_MS_UUID 		     = "a8a82632-10a4-11e3-ab8c-f23c91aec05e";

	public static final String LOGGER_ENABLED_UUID			     = "a8a82633-10a4-11e3-ab8c-f23c91aec05e";
	public static final String LOGGER_INTERVAL_SEC_UUID		     = "a8a82634-10a4-11e3-ab8c-f23c91aec05e";
	public static final String DEVICE_CONTROL_UUID			     = "a8a82635-10a4-11e3-ab8c-f23c91aec05e";
	public static final String LOGGER_TIME_UUID				     = "a8a82636-10a4-11e3-ab8c-f23c91aec05e";
	public static final String LOGGER_DATA_UUID				     = "a8a82637-10a4-11e3-ab8c-f23c91aec05e";
	public static final String ALARM_MODE_UUID				     = "a8a82638-10a4-11e3-ab8c-f23c91aec05e";
	public static final String ALARM_CONFIG_UUID			     = "a8a82639-10a4-11e3-ab8c-f23c91aec05e";
	public static final String LED_BLINK_UUID				     = "a8a82645-10a4-11e3-ab8c-f23c91aec05e";
	public static final String LOGGER_FLASH_USAGE_UUID		     = "a8a82646-10a4-11e3-ab8c-f23c91aec05e";
	public static final String ALARM_NOTIFY_UUID			     = "a8a82644-10a4-11e3-ab8c-f23c91aec05e";
	public static final String SENSOR_TYPE_UUID				     = "a8a82648-10a4-11e3-ab8c-f23c91aec05e";
	public static final String SENSOR_CONFIG_UUID			     = "a8a82640-10a4-11e3-ab8c-f23c91aec05e";

	/**
	 * Alarm mode values 0 to 3; the LED-and-notify value 3 equals the bitwise OR of notify 1 and
	 * LED 2.
	 */
	public static final int ALARM_MODE_OFF				         = 0;
	public static final int ALARM_MODE_NOTIY			         = 1;
	public static final int AlARM_MODE_LED				         = 2;
	public static final int AlARM_MODE_LED_AND_NOTIFY	         = 3;	
	
	/**
	 * Its leading group differs from that of LOGGER_FLASH_USAGE_UUID, so the two are not
	 * interchangeable.
	 */
	public static final String LOGGER_FLASH_SIZE_UUID 		     = "a8a82950-10a4-11e3-ab8c-f23c91aec05e";
	
	/**
	 * Standard Bluetooth battery service and its battery level characteristic.
	 */
	public static final String BATTERY_SERVICE_UUID 		     = "0000180f-0000-1000-8000-00805f9b34fb"; 	
	public static final String BATTERY_LEVEL_UUID   		     = "00002a19-0000-1000-8000-00805f9b34fb"; 	
	
	/**
	 * Standard device information service with manufacturer name, serial number, firmware revision
	 * and model number characteristics.
	 */
	public static final String DEVINFO_SERVICE_UUID 		     = "0000180a-0000-1000-8000-00805f9b34fb"; 
	public static final String DEVINFO_MANUFACTURER_UUID		 = "00002a29-0000-1000-8000-00805f9b34fb";  
	public static final String DEVINFO_SERIALNR 			 	 = "00002a25-0000-1000-8000-00805f9b34fb"; 
	public static final String DEVINFO_FIRMWARE_UUID	 		 = "00002a26-0000-1000-8000-00805f9b34fb"; 
	public static final String DEVINFO_MODEL_UUID			  	 = "00002a24-0000-1000-8000-00805f9b34fb"; 
	
	/**
	 * Command codes 1 to 8 for the DEVICE_CONTROL_UUID characteristic, each a distinct value.
	 */
	public static final int    DEVICE_CONTROL_LOGGER_SEND 	     = 1;
	public static final int	   DEVICE_CONTROL_LOGGER_DELETE 	 = 2;
	public static final int    DEVICE_CONTROL_RESET 		 	 = 3;
	public static final int    DEVICE_CONTROL_REBOOT		 	 = 4;
	public static final int	   DEVICE_CONTROL_OTA			     = 5;
	public static final int	   DEVICE_CONTROL_SENSOR_CALIBRATION = 6;
	public static final int	   DEVICE_CONTROL_SENSOR_CALIBRATION_RESET = 7;	
	public static final int	   DEVICE_CONTROL_SENSOR_CALIBRATION_OFF = 8;	
	
	/**
	 * IFTTT settings: token, data event, alarm event and mode.
	 */
	public static final String IFTTT_TOKEN_UUID				     = "a8a84336-10a4-11e3-ab8c-f23c91aec05e";
	public static final String IFTTT_EVENT_DATA_UUID		     = "a8a8395e-10a4-11e3-ab8c-f23c91aec05e";
	public static final String IFTTT_EVENT_ALARM_UUID		     = "a8a83b84-10a4-11e3-ab8c-f23c91aec05e";
	public static final String IFTTT_MODE_UUID				     = "a8a8359e-10a4-11e3-ab8c-f23c91aec05e";

	/**
	 * Wi-Fi mode, network name and password characteristics.
	 */
	public static final String WIFI_MODE_UUID				     = "a8a84516-10a4-11e3-ab8c-f23c91aec05e";
	public static final String WIFI_SSID_UUID				     = "a8a82b4e-10a4-11e3-ab8c-f23c91aec05e";
	public static final String WIFI_PASS_UUID				     = "a8a82d38-10a4-11e3-ab8c-f23c91aec05e";
	
	/**
	 * Over-the-air update service with control and data characteristics; these use their own UUIDs
	 * rather than the vendor suffix.
	 */
	public static final String BLUEGIGA_OTA_SERV_UUID 		     = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
	public static final String BLUEGIGA_OTA_CONTROL_UUID	     = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
	public static final String BLUEGIGA_OTA_DATA_UUID		     = "984227f3-34fc-4045-a5d0-2c581f81a153";

	/**
	 * OTA control codes start at 0, unlike the DEVICE_CONTROL commands, which start at 1.
	 */
	public static final int	   OTA_CONTROL_FLASH_ERASE 		     = 0;
	public static final int	   OTA_CONTROL_FLASH_ERASE_2 		= 1;
	public static final int	   OTA_CONTROL_FLASH_RESET	     	= 2;
	public static final int	   OTA_CONTROL_REBOOT_DFU	     	= 3;
	public static final int	   OTA_CONTROL_FLASH_POWERON	    = 4;
	
	/**
	 * Connection modes: 1 for power saving, 2 for high speed.
	 */
	public static final int	   CONNECTION_POWERSAVE				 	= 1; 
	public static final int	   CONNECTION_HIGHSPEED				 	= 2; 
			
	/**
	 * Logger state values, 0 for off and 1 for on.
	 */
	static final public int	   LOGGER_OFF				     	= 0;
	static final public int    LOGGER_ON			     	     	= 1;

	/**
	 * Separate Wi-Fi service UUID, followed by the HomeKit mode and code characteristics.
	 */
	public static final String BLUSENSOR_WIFI_SERVICE_UUID       = "a8a84160-10a4-11e3-ab8c-f23c91aec05e";
	public static final String HOMEKIT_MODE_UUID                 = "a8a83d6e-10a4-11e3-ab8c-f23c91aec05e";
	public static final String HOMEKIT_EVALCODDE_UUID            = "a8a83f76-10a4-11e3-ab8c-f23c91aec05e";
}
