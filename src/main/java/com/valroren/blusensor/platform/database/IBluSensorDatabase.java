package com.valroren.blusensor.platform.database;

import com.valroren.blusensor.platform.device.BluSensorDevice;

import java.io.File;
import java.util.ArrayList;

/**
 * BluSensor Measurement_t values access to the local SQLite database.
 */
public interface IBluSensorDatabase
{
    /**
     * Save the current BluSensorDevice in the local SQLite Database
     */
    boolean saveDevice(final BluSensorDevice sensor);

    /**
     * Delete the current BluSensorDevice from the local SQLite Database
     */
    boolean deleteDevice(final BluSensorDevice sensor);

    /**
     * Update the current BluSensorDevice in the local SQLite Database
     */
    boolean updateDevice(final BluSensorDevice sensor);

    /**
     * Returns all BluSensorDevices in the local SQLite Database
     */
    ArrayList<BluSensorDevice> findAllDevices();

    /**
     * Returns the first BluSensorDevice for the given MAC adddress from the local SQLite Database
     */
    BluSensorDevice findDeviceForAddress(final String macAddress);

    /**
     * Save this measurement value in the local SQLite Database
     */
    boolean saveData(final Measurement m);

    /**
     * Import array of measurement values into the local SQLite Database
     */
    boolean importData(final ArrayList<Measurement> values, final String lastImportTimestamp, final IBluSensorDatabaseProgressDelegate progressDelegate);

    /**
     * Deletes all measurements for the MAC; the device entry remains.
     */
    boolean deleteData(String deviceMAC);

    /**
     * True when at least one measurement exists for the MAC.
     */
    boolean deviceHasMeasurements(String deviceMAC);

    ArrayList<Measurement> findAll();

    /**
     * Drops and recreates both tables; all data is lost.
     */
    void resetDatabase();

    ArrayList<Measurement> findByMAC(String deviceMAC);

    /**
     * month in '%Y-%m' form.
     */
    ArrayList<String> findDays(String deviceMAC, String month);

    ArrayList<String> findDays(String deviceMAC);

    ArrayList<String> findMonths(String deviceMAC);

    ArrayList<String> findYears(String deviceMAC);

    ArrayList<Measurement> findForDay(String deviceMAC, String day);

    ArrayList<Measurement> findForMonth(String deviceMAC, String month);

    ArrayList<Measurement> findForYear(String deviceMAC, String year);

    /**
     * sensorIndex must be 0 to 8.
     */
    double findAverageForMonth(String deviceMAC, String month, int sensorIndex);

    double findAverageForDay(String deviceMAC, String day, int sensorIndex);

    ArrayList<Measurement> getMonthStatistics(String deviceMAC, String month);

    /**
     * Always twelve entries, one per month, with S_0 to S_3 averages.
     */
    ArrayList<Measurement> getYearStatistics(String deviceMAC, String year);

    /**
     * Returns null on failure.
     */
    File exportDeviceDataAsCSV(BluSensorDevice device);
}
