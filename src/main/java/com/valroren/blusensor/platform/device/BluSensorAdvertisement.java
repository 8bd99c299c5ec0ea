package com.valroren.blusensor.platform.device;

public class BluSensorAdvertisement {

    public int deviceType=0;			// Sensor Type ID
    public int deviceState=0; 			// Device Status
    public int deviceHardwareREV=0; 	// Hardware Revision ID
    public int deviceStateConnection=0;	// Connection Status
    public int deviceModelID=0;			// Model ID

    /**
     * Raw advertisement bytes. Both arrays stay null until a caller assigns them.
     */
    public byte[] advBytes;
    public byte[] advBytesSensor;

}
