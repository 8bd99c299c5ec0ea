/*
 * Turns a raw logger memory dump into a list of Measurement objects. buildMeasurements skips a
 * 16-byte header, reads a record offset from it, splits the rest into fixed-length records and
 * rotates them so the ring buffer reads in order. It then converts each record through the
 * device's sensor plugin. Blank or rejected records reuse the last accepted values, and every
 * stored entry gets device identity, the current GPS fix and a timestamp relative to the logger
 * start time.
 */
package com.valroren.blusensor.platform.device;

import android.location.Location;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.tools.ByteTools;
import com.valroren.blusensor.platform.tools.LogTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * An instance keeps fLastValidMeasurement between calls, so reusing it for a second log can fill
 * that log's leading blank records from the earlier one.
 */
public class BluSensorLog
{
	private static final String TAG = "BluSensorLog";
	
	/**
	 * Set first in buildMeasurements; logInfo and logError read its MAC and name, so they cannot
	 * run before that.
	 */
	private BluSensorDevice				fDevice;
	private ArrayList<Measurement>		fSensorMeasurements;
	/**
	 * Holds only the value fields of the most recently stored measurement; null until a record is
	 * accepted.
	 */
	private Measurement					fLastValidMeasurement;
	private byte[]						fSensorDataRawBuffer;
				
//------------------------------------ GETTER / SETTER ----------------------------------------------------------------

	public ArrayList<Measurement> getMeasurements() { return fSensorMeasurements; }
	
	public void setMeasurements(ArrayList<Measurement> sensorMeasurements) { fSensorMeasurements = sensorMeasurements; }
	
//------------------------------------ PUBLIC METHODS -----------------------------------------------------------------

	public void buildMeasurements(byte[] rawData, BluSensorDevice device, IBluSensorLogProgressDelegate progressDelegate)
	{		
		fDevice = device;
		fSensorDataRawBuffer = rawData;

		int measureLen = device.sensorPlugin.getSensorDataLenBLE();
		// Bytes after the header divided by the record length, truncated; e.g. (416 - 16) / 8 =
		// 50.
		int measurementCount = (rawData.length-16) / measureLen;
	
		// allocate
		fSensorMeasurements = new ArrayList<Measurement>(measurementCount);

		byte[] header = Arrays.copyOfRange(fSensorDataRawBuffer, 0, 16);
		// Bytes 4 to 7 form a little-endian 32-bit byte offset; each mask strips the sign
		// extension Java applies when widening a byte.
		int headerOffsetPara = ((header[7]<<24)&0xff000000)|((header[6]<<16)&0xff0000)|((header[5]<<8)&0xff00)|(header[4]&0xFF); // parameters
		// Byte offset to record index, e.g. 80 / 8 = record 10.
		int headerOffsetData = headerOffsetPara / measureLen; // data

		logInfo("log size (measurements)= " + measurementCount);
		logInfo("header=" + ByteTools.bytesToHex(header));		
		logInfo("header data index (single byte)=" + headerOffsetPara);
		logInfo("header data index (x-byte data collection)=" + headerOffsetData);
		logInfo("log start time UTC=" + device.loggerTimeDate);
				
		ArrayList<byte[]> rawData_all = ByteTools.splitData(Arrays.copyOfRange(fSensorDataRawBuffer, 16, fSensorDataRawBuffer.length), measureLen);

		// reorder ring buffer: entries from the header offset come first, wrapped entries follow
		ArrayList<byte[]> rawData_reorderd = new ArrayList<byte[]>(rawData_all.size());		
		// With 50 records and index 10, records 10..49 come first and 0..9 follow.
		for(int i=headerOffsetData;i<rawData_all.size();i++)
            rawData_reorderd.add(rawData_all.get(i));
		
		int rawData_reorderd_headerDataSize = rawData_reorderd.size();
	
		for(int i=0;i<headerOffsetData;i++)
            rawData_reorderd.add(rawData_all.get(i));
		
		// Read once, so every record gets the same position; with no fix, 0,0 is stored.
		Location loc = BluSensorPlatformApp.getInstance().getGpsManager().getLocation();
		
		// convert measurements
		int rawData_reorderdSize = rawData_reorderd.size();
		int progress = 0;
		int lastProgress = 0;
		for(int i=0;i<rawData_reorderd.size();i++)
		{
			// Sent only when it changes and is at least 1; with 200 records the first call is 1 at
			// i = 2, and 100 is never reached.
			progress = (int) (((float)i / (float)rawData_reorderdSize) * 100.0);
			if(progress >= 1)
			{
				if(progress != lastProgress)
				{
					progressDelegate.handleProcessingProgress(progress);					
					lastProgress = progress;
				}
			}			
			
			byte[] raw = rawData_reorderd.get(i);
			Measurement m = null;		

			// check for valid data before processing...
			boolean validZero = checkValidLogData(raw,(byte)0);
			// A record counts only if it is neither all 0x00 nor all 0xFF; an empty record fails
			// both.
			boolean validOne = checkValidLogData(raw,(byte)0xff);
			
			if(validZero && validOne)
			{
				m = device.sensorPlugin.convertSensorData(raw);
				if(m == null)
				{
					logInfo("BluSensorLog: INVALID measurement from plugin with nr=" + i + " -> import last valid");
					// Before any record is accepted this is null, and the record is dropped.
					m = fLastValidMeasurement;
				}
			}
			else
			{
				logInfo("BluSensorLog: INVALID measurement from memory with nr=" + i + " -> import last valid");
				m = fLastValidMeasurement;
			}
			
			if(m != null)
			{
				// set specific measurement entries
				m.deviceMAC	 = device.macAddress;
				m.sensorType = device.deviceType;
				m.deviceName = device.name;
				
				if(loc == null) m.setGPSFromDouble(0.0, 0.0);
				else            m.setGPSFromDouble(loc.getLatitude(), loc.getLongitude());

				// Records before the wrap point get negative offsets; e.g. with 40 of them and a
				// 60 s interval, i = 38 gives -120 s and i = 40 gives 0.
				long timeOffset =(i-rawData_reorderd_headerDataSize) * device.loggerIntervalSec;
				long timestamp = (device.loggerTimeSince1970Sec + timeOffset) * 1000L;
				Date date = new Date(timestamp);
				m.setTimestampFromDate(date);

				fSensorMeasurements.add(m);

				// cache last valid measurement
				fLastValidMeasurement = createCopy(m);
			}
			else
				logInfo("BluSensorLog: cannot add invalid (null) measurement nr=" + i);
		}
	}

	/**
	 * Copies only values; buildMeasurements overwrites identity, position and timestamp whenever
	 * the copy is used.
	 */
	private Measurement createCopy(Measurement from)
	{
		Measurement m = new Measurement();
		m.value_0 = from.value_0;
		m.value_1 = from.value_1;
		m.value_2 = from.value_2;
		m.value_3 = from.value_3;
		m.value_4 = from.value_4;
		m.value_5 = from.value_5;
		m.value_6 = from.value_6;
		m.value_7 = from.value_7;
		m.value_8 = from.value_8;
		m.value_s = from.value_s;
		
		return m;
	}

	/**
	 * Returns true once any byte differs from value, false when all match or raw is empty.
	 */
	public boolean checkValidLogData(byte[] raw, byte value)
	{
		for(int i=0;i<raw.length;i++)
			if(raw[i] != value)
				return true;

		LogTools.d("LOG", ByteTools.bytesToHex(raw));
		
		return false;
	}
	
//------------------------------------ PRIVATES -----------------------------------------------------------------------

	private void logRawData(ArrayList<byte[]> rawData_all)
	{
		for(int i=0;i<rawData_all.size();i++)
			logInfo("RAW_DATA_CHUNK_" + i + "=" + ByteTools.bytesToHex(rawData_all.get(i)));
	}
	
	private void logInfo(String msg)
	{
		LogTools.i(TAG, "[" + fDevice.macAddress + "] [" + fDevice.name + "] " + msg);
	}
		
	private void logError(String msg)
	{
		LogTools.e(TAG, "[" + fDevice.macAddress + "] [" + fDevice.name + "] " + msg);
	}	
}
