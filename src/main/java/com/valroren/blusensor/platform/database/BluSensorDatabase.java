/*
 * Stores sensor devices and their measurements in a local SQLite file and answers the calendar,
 * average and export queries built on them. The SQLiteOpenHelper callbacks create or migrate two
 * tables, DEVICES and MEASUREMENTS. Writes turn objects into ContentValues by column name, while
 * reads go through cursor helpers that pull values by column position. Those positions must
 * therefore match the column order in the CREATE TABLE statements. Date queries group and filter
 * with SQLite strftime on the TIMESTAMP text, and year statistics and CSV export are built on top
 * of these queries.
 */
package com.valroren.blusensor.platform.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.device.BluSensorDevice;
import com.valroren.blusensor.platform.device.BluSensorDevicePlatform;
import com.valroren.blusensor.platform.device.BluSensorDeviceSim;
import com.valroren.blusensor.platform.device.BluSensorDeviceVirtual;
import com.valroren.blusensor.platform.tools.DateTools;
import com.valroren.blusensor.platform.tools.LogTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Database integration for Devices and Measurements, provides methods to access SQLite database
 */
public class BluSensorDatabase extends SQLiteOpenHelper implements IBluSensorDatabase
{
    /**
     * Public file name handed to SQLiteOpenHelper, which creates or opens the file with this name
     * in the app's database directory.
     */
    public static final String DATABASE_NAME = "blusensor.sqlite";
    private static final String TAG = "BluSensorDatabase";

    /**
     * Raising this makes the helper call onUpgrade with the stored and new versions; onUpgrade
     * migrates only the pair 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;                                // Database Version
    // Measurements Table Columns names
    private static final String  KEY = "ID";
    /**
     * MAC and NAME are shared by both tables; device and measurement rows are linked only by equal
     * MAC text, with no foreign key.
     */
    private static final String  MAC = "MAC";
    private static final String  NAME = "NAME";
    private static final String  SENSOR_TYPE = "SENSOR_TYPE";
    /**
     * Stored as TEXT, so strftime grouping and ORDER BY work only when every timestamp uses a form
     * SQLite can parse and that sorts as text, such as YYYY-MM-DD HH:MM:SS.SSS.
     */
    private static final String  TIMESTAMP = "TIMESTAMP";

    /**
     * Nine REAL columns S_0 to S_8 map to Measurement.value_0 to value_8; the average queries
     * build the name as "S_" plus the index, so that index must stay within 0 to 8.
     */
    private static final String  S_0 = "S_0";
    private static final String  S_1 = "S_1";
    private static final String  S_2 = "S_2";
    private static final String  S_3 = "S_3";
    private static final String  S_4 = "S_4";
    private static final String  S_5 = "S_5";
    private static final String  S_6 = "S_6";
    private static final String  S_7 = "S_7";
    private static final String  S_8 = "S_8";
    /**
     * The column is named VALUES_S, not VALUE_S; SQL must use the string, not the constant's name.
     */
    private static final String  VALUE_S = "VALUES_S"; // json array
    private static final String  GPS = "GPS";

    /**
     * Holds the device's last import timestamp as text, read back into lastImportTimestamp.
     */
    private static final String  LAST_IMPORT_TIMESTAMP = "LAST_IMPORT_TIMESTAMP";
    /**
     * In the V1 schema this column held what is now DEVICE_CATEGORY; onUpgrade moves the values.
     */
    private static final String  DEVICE_TYPE = "DEVICE_TYPE";

    /**
     * These four columns exist only from schema version 2 and are empty in rows migrated from V1.
     */
    private static final String  DEVICE_MODELID = "DEVICE_MODELID";
    private static final String  DEVICE_SERIALNR = "DEVICE_SERIALNR";
    private static final String  DEVICE_CLAIM_CODE = "DEVICE_CLAIM_CODE";
    private static final String  DEVICE_CATEGORY = "DEVICE_CATEGORY";
    private static final String  DEVICE_JSON = "DEVICE_JSON";

    // Measurements Table Name
    private static final String  TABLE_MEASUREMENTS = "MEASUREMENTS";
    // Devices Table Name
    private static final String TABLE_DEVICES = "DEVICES";

    /**
     * No database is opened here; the helper opens or creates the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public BluSensorDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs when the file is first created, and is also called by onUpgrade and resetDatabase; IF
     * NOT EXISTS in both statements lets it run without error when the tables are already there.
     */
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        LogTools.i(TAG, "create/load DB tables...");
        createTableDevices(db);
        createTableMeasurements(db);
        LogTools.i(TAG, "create/load DB tables...OK");
    }

    private void createTableDevices(final SQLiteDatabase db) {
        // Column order sets the cursor positions that convertCursorDevice reads: ID 0, MAC 1, NAME
        // 2, DEVICE_CATEGORY 3, DEVICE_TYPE 4, LAST_IMPORT_TIMESTAMP 5, DEVICE_MODELID 6,
        // DEVICE_SERIALNR 7, DEVICE_CLAIM_CODE 8, DEVICE_JSON 9.
        String CREATE_TABLE_DEVICES = "CREATE TABLE IF NOT EXISTS " + TABLE_DEVICES +
                "(" +
                KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MAC+" TEXT," +
                NAME + " TEXT," +
                DEVICE_CATEGORY + " INTEGER," +
                DEVICE_TYPE + " INTEGER," +
                LAST_IMPORT_TIMESTAMP + " TEXT," +
                DEVICE_MODELID + " INTEGER," +
                DEVICE_SERIALNR + " TEXT," +
                DEVICE_CLAIM_CODE + " TEXT," +
                DEVICE_JSON + " TEXT" +
                ")";

        db.execSQL(CREATE_TABLE_DEVICES);
    }

    private void createTableMeasurements(final SQLiteDatabase db) {
        // Column order sets the positions that convertCursorMeasurement reads: ID 0, MAC 1, NAME
        // 2, TIMESTAMP 3, SENSOR_TYPE 4, S_0 to S_8 at 5 to 13, VALUES_S 14, GPS 15. Inserts use
        // names, so only reads depend on this order.
        String CREATE_TABLE_MEASUREMENTS = "CREATE TABLE IF NOT EXISTS " + TABLE_MEASUREMENTS +
                "(" +
                        KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        MAC+" TEXT," +
                        NAME +" TEXT," +
                        TIMESTAMP + " TEXT," +
                        SENSOR_TYPE + " INTEGER," +
                        S_0+" REAL," +
                        S_1+" REAL," +
                        S_2+" REAL," +
                        S_3+" REAL," +
                        S_4+" REAL," +
                        S_5+" REAL," +
                        S_6+" REAL," +
                        S_7+" REAL," +
                        S_8+" REAL," +
                        VALUE_S+" TEXT," +
                        GPS +" TEXT" +
                        ")";
        db.execSQL(CREATE_TABLE_MEASUREMENTS);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        LogTools.i(TAG, "upgrade DB tables...");
        // Only DEVICES is migrated and only for version 1 to 2; any other pair goes straight to
        // onCreate, which leaves existing tables as they are.
        if (oldVersion == 1 && newVersion == 2) {
            try {
                LogTools.i(TAG, "upgrade DB tables from V1 to V2...");
                // Older SQLite releases cannot rename a column, so the V1 table is copied into a
                // new V2 table: DEVICE_TYPE becomes DEVICE_CATEGORY and SENSOR_TYPE becomes
                // DEVICE_TYPE; the new columns DEVICE_MODELID, DEVICE_SERIALNR, DEVICE_CLAIM_CODE
                // and DEVICE_JSON start empty.
                db.execSQL("ALTER TABLE " + TABLE_DEVICES + " RENAME TO " + TABLE_DEVICES + "_V1");
                // Must run after the rename, otherwise IF NOT EXISTS would find the old table and
                // skip creating the V2 layout.
                createTableDevices(db);
                // ID is copied too, so migrated devices keep their row IDs.
                db.execSQL("INSERT INTO " + TABLE_DEVICES + " (" + KEY + "," + MAC + "," + NAME + "," + DEVICE_CATEGORY + "," + DEVICE_TYPE + "," + LAST_IMPORT_TIMESTAMP + ") SELECT "
                        + KEY + "," + MAC + "," + NAME + "," + DEVICE_TYPE + "," + SENSOR_TYPE + "," + LAST_IMPORT_TIMESTAMP + " FROM " + TABLE_DEVICES + "_V1");
                // The backup table is dropped only after the copy has succeeded.
                db.execSQL("DROP TABLE " + TABLE_DEVICES + "_V1");
                LogTools.i(TAG, "upgrade DB tables from V1 to V2...DONE");
            } catch (Exception ex) {
                LogTools.i(TAG, "upgrade DB tables from V1 to V2...EXCEPTION: " + ex.toString());
                LogTools.i(TAG, "upgrade DB tables from V1 to V2...DROP TABLE DEVICES");
                // On any migration error the device table is dropped, so all stored devices are
                // lost; onCreate below then creates an empty one.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
            }
        }
        // Runs after both the success and the failure path, so both tables exist when the upgrade
        // returns.
        onCreate(db);
    }

    @Override
    public void resetDatabase() {
        // Deletes every device and measurement row by dropping both tables, then recreates them
        // empty.
        final SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEASUREMENTS);
        onCreate(db);
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Save the current BluSensorDevice in the local SQLite Database
     */
    @Override
    public boolean saveDevice(final BluSensorDevice sensor) {
        // Always inserts a new row, because MAC has no unique constraint; saving the same MAC
        // twice gives two rows. The result of insert is not checked and the method always returns
        // true.
        LogTools.i(TAG, "saveDevice " +sensor.macAddress + " ("+sensor.serialnr+")");
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(MAC, sensor.macAddress); // BluSensorDevice MAC
        values.put(NAME, sensor.name); // BluSensorDevice
        values.put(DEVICE_CATEGORY, sensor.deviceCategory); // BluSensorDevice / sensorType
        values.put(DEVICE_TYPE, sensor.deviceType); // BluSensorDevice / sensorPlugin type
        values.put(LAST_IMPORT_TIMESTAMP, sensor.lastImportTimestamp); // BluSensorDevice
        values.put(DEVICE_MODELID, sensor.deviceModelID);
        values.put(DEVICE_SERIALNR, sensor.serialnr);
        values.put(DEVICE_CLAIM_CODE, sensor.claimCode);
        // DEVICE_JSON is written as an empty string on every save.
        values.put(DEVICE_JSON, ""); // json not used
        // Inserting Row
        db.insert(TABLE_DEVICES, null, values);
        db.close(); // Closing database connection
        return true;
    }

    /**
     * Delete the current BluSensorDevice from the local SQLite Database
     */
    @Override
    public boolean deleteDevice(final BluSensorDevice sensor) {
        LogTools.i(TAG, "deleteDevice " +sensor.macAddress);
        final SQLiteDatabase db = this.getWritableDatabase();
        // Removes every device row with this MAC; the measurements for that MAC stay until
        // deleteData is called.
        db.delete(TABLE_DEVICES, MAC + " = ?", new String[] { sensor.macAddress });
        db.close();
        return true;
    }


    /**
     * Update the current BluSensorDevice in the local SQLite Database
     */
    @Override
    public boolean updateDevice(final BluSensorDevice sensor)
    {
        LogTools.i(TAG, "updateDevice " +sensor.macAddress + " ("+sensor.serialnr+")");
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // MAC is not written because it is the row key used in the WHERE clause below; if no row
        // has that MAC, nothing changes and no row is inserted.
        values.put(NAME, sensor.name); // BluSensorDevice
        values.put(DEVICE_CATEGORY, sensor.deviceCategory); // BluSensorDevice / sensorType
        values.put(DEVICE_TYPE, sensor.deviceType); // BluSensorDevice / sensorPlugin type
        values.put(LAST_IMPORT_TIMESTAMP, sensor.lastImportTimestamp);
        values.put(DEVICE_MODELID, sensor.deviceModelID);
        values.put(DEVICE_SERIALNR, sensor.serialnr);
        values.put(DEVICE_CLAIM_CODE, sensor.claimCode);
        values.put(DEVICE_JSON, ""); // json not used
        // Updating Row
        db.update(TABLE_DEVICES, values, MAC + " = ?", new String[] { sensor.macAddress });
        db.close();
        return true;
    }

    /**
     * Returns all BluSensorDevices in the local SQLite Database
     */
    @Override
    public ArrayList<BluSensorDevice> findAllDevices()
    {
        // Select All Query
        final String selectQuery = "SELECT  * FROM " + TABLE_DEVICES;
        // SELECT * returns columns in table order, which convertCursorDevice depends on.
        final SQLiteDatabase db = this.getReadableDatabase();
        final Cursor cursor = db.rawQuery(selectQuery, null);
        final ArrayList<BluSensorDevice> returnValue = new ArrayList<BluSensorDevice>();

        // An empty table makes moveToFirst false, so the result is an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                final BluSensorDevice sensor = convertCursorDevice(cursor);
                returnValue.add(sensor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return returnValue;
    }

    /**
     * Returns the first BluSensorDevice for the given MAC adddress from the local SQLite Database
     */
    @Override
    public BluSensorDevice findDeviceForAddress(final String macAddress) {
        final String selectQuery = "SELECT  * FROM " + TABLE_DEVICES + " WHERE " + MAC + "=?";
        final SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null address into the text "null", which is bound as an ordinary
        // value.
        final Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(macAddress) });
        BluSensorDevice returnValue = null;
        // Converts only the first row the cursor yields; with no match the method returns null.
        if (cursor.moveToFirst()) {
            returnValue = convertCursorDevice(cursor);
        }
        cursor.close();
        return returnValue;
    }

    /**
     * Save this measurement value in the local SQLite Database
     */
    @Override
    public boolean saveData(final Measurement m)
    {
        // Writes one row outside any transaction, by the same conversion that importData uses.
        LogTools.i(TAG, "saveMeasurement " + m.deviceName);
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = convertInsertMeasurement(m);
        db.insert(TABLE_MEASUREMENTS, null, values);
        return true;
    }

    /**
     * Import array of measurement values into the local SQLite Database
     */
    @Override
    public boolean importData(final ArrayList<Measurement> values, final String lastImportTimestamp, final IBluSensorDatabaseProgressDelegate progressDelegate)
    {
        LogTools.i(TAG, "importMeasurements count=" + values.size() + " last import=" + lastImportTimestamp);
        final SQLiteDatabase db = this.getWritableDatabase();
        // All inserts commit together when setTransactionSuccessful and endTransaction run after
        // the loop.
        db.beginTransaction(); // better performance, do all inserts in one transaction
        Date lastimportDate=null;
        int lastPercentage= 0;
        // A null timestamp leaves lastimportDate null, so every value in the list is inserted.
        if (lastImportTimestamp!=null)
        {
            lastimportDate=DateTools.dateFromString(lastImportTimestamp);
        }
        for (int i=0; i < values.size(); i++)
        {
            final Measurement m = values.get(i);
            // if available skip all values which have been imported before to avoid duplicates in the local storage!
            if ((lastimportDate==null) || (m.getTimestamp().compareTo(lastimportDate) > 0))
            {
                // Only values strictly later than the last import are inserted; a value stamped
                // exactly at that moment is taken as already stored and skipped.
                db.insert(TABLE_MEASUREMENTS, null, convertInsertMeasurement(m));
            }
            // Progress...
            final int percentage = i * 100 / values.size();
            if (progressDelegate!=null) {
                if (lastPercentage != percentage) {
                    progressDelegate.handleDatabaseProgress(percentage);
                    lastPercentage = percentage;
                }
            }
        } // for
        // Marks the transaction successful so that endTransaction commits it instead of rolling it
        // back.
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    @Override
    public boolean deleteData(String deviceMAC)
    {
        LogTools.i(TAG, "deleteMeasurement for " +deviceMAC);
        final SQLiteDatabase db = this.getWritableDatabase();
        // The MAC is bound as an argument, and every measurement row for that device is deleted.
        db.execSQL("DELETE FROM " + TABLE_MEASUREMENTS + " WHERE " + MAC + "=?", new Object[] { String.valueOf(deviceMAC) });
        return true;
    }

    @Override
    public boolean deviceHasMeasurements(String deviceMAC) {
        // LIMIT 1 means at most one row is read and converted; the result is true only when at
        // least one measurement exists for the MAC.
        final ArrayList<Measurement> measurements = this.queryMeasurements("SELECT  * FROM " + TABLE_MEASUREMENTS + " WHERE " + MAC + "=? ORDER BY ROWID ASC LIMIT 1", String.valueOf(deviceMAC));
        if (measurements != null) {
            if (measurements.size() != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<Measurement> findAll() {
        // Ordering compares TIMESTAMP as text, so it is chronological only while all timestamps
        // share one zero-padded format.
        return this.queryMeasurements("SELECT  * FROM " + TABLE_MEASUREMENTS + " ORDER BY "+TIMESTAMP);
    }

    @Override
    public ArrayList<Measurement> findByMAC(String deviceMAC) {
        return this.queryMeasurements("SELECT  * FROM " + TABLE_MEASUREMENTS + " WHERE " + MAC + "=? ORDER BY "+TIMESTAMP, String.valueOf(deviceMAC));
    }

    @Override
    public ArrayList<String> findDays(String deviceMAC) {
        // GROUP BY on the formatted date gives one YYYY-MM-DD string per day with data; there is
        // no ORDER BY.
        return this.queryString("SELECT strftime('%Y-%m-%d',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" WHERE "+MAC+"=? group by strftime('%Y-%m-%d',"+TIMESTAMP+")", String.valueOf(deviceMAC));
    }
    @Override
    public ArrayList<String> findDays(String deviceMAC, String month) {
        // Arguments are bound in placeholder order: the month for the strftime test first, then
        // the MAC.
        return this.queryString("SELECT strftime('%Y-%m-%d',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" where strftime('%Y-%m',"+TIMESTAMP+")=? and "+MAC+"=? GROUP BY strftime('%Y-%m-%d',"+TIMESTAMP+")", String.valueOf(month), String.valueOf(deviceMAC));
    }
    @Override
    public ArrayList<String> findMonths(String deviceMAC) {
        return this.queryString("SELECT strftime('%Y-%m',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" WHERE "+MAC+"=? group by strftime('%Y-%m',"+TIMESTAMP+")", String.valueOf(deviceMAC));
    }
    @Override
    public ArrayList<String> findYears(String deviceMAC) {
        return this.queryString("SELECT strftime('%Y',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" WHERE "+MAC+"=? group by strftime('%Y',"+TIMESTAMP+")", String.valueOf(deviceMAC));
    }

    @Override
    public ArrayList<Measurement> findForDay(String deviceMAC, String day) {
        // The strftime result is appended as a 17th column at position 16;
        // convertCursorMeasurement reads only positions 0 to 15, so it is ignored.
        return this.queryMeasurements("SELECT *,strftime('%Y-%m-%d',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" where strftime('%Y-%m-%d',"+TIMESTAMP+")=? and "+MAC+"=? ORDER BY "+TIMESTAMP, String.valueOf(day), String.valueOf(deviceMAC));
    }
    @Override
    public ArrayList<Measurement> findForMonth(String deviceMAC, String month) {
        return this.queryMeasurements("SELECT *,strftime('%Y-%m',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" where strftime('%Y-%m',"+TIMESTAMP+")=? and "+MAC+"=? ORDER BY "+TIMESTAMP, String.valueOf(month), String.valueOf(deviceMAC));
    }
    @Override
    public ArrayList<Measurement> findForYear(String deviceMAC, String year) {
        return this.queryMeasurements("SELECT *,strftime('%Y',"+TIMESTAMP+") from "+TABLE_MEASUREMENTS+" where strftime('%Y',"+TIMESTAMP+")=? and "+MAC+"=? ORDER BY "+TIMESTAMP, String.valueOf(year), String.valueOf(deviceMAC));
    }

    @Override
    public double findAverageForMonth(String deviceMAC, String month, int sensorIndex)
    {
        // With no rows for that month, avg returns NULL, which Android's getDouble reads as 0.0,
        // so an empty month averages to 0.
        return this.queryDouble("SELECT avg(S_"+sensorIndex+") from "+TABLE_MEASUREMENTS+" WHERE "+MAC+"=? AND strftime('%Y-%m',"+TIMESTAMP+") =?", String.valueOf(deviceMAC), String.valueOf(month));
    }

    @Override
    public double findAverageForDay(String deviceMAC, String day, int sensorIndex)
    {
        // Same as the month average but matched on the full YYYY-MM-DD day.
        return this.queryDouble("SELECT avg(S_"+sensorIndex+") from "+TABLE_MEASUREMENTS+" WHERE "+MAC+"=? AND strftime('%Y-%m-%d',"+TIMESTAMP+") =?", String.valueOf(deviceMAC), String.valueOf(day));
    }

    //---
    @Override
    public ArrayList<Measurement> getMonthStatistics(String deviceMAC, String month)
    {
        // Returns the month's raw measurement rows, without any aggregation.
        return findForMonth(deviceMAC, month);
    }

    /**
     * Completes a "YYYY-MM-DD HH" string to a full timestamp at the start of that hour, adding
     * ":00:00.000".
     */
    String getDateHourISO8601(String dayHour) {
        return dayHour+":00:00.000";
    }

    /**
     * Turns "YYYY-MM" into "YYYY-MM-01 00:00:00.000", the first instant of the month, used as the
     * timestamp of each monthly summary.
     */
    String getDateMonthISO8601(String month) {
        return month+"-01 00:00:00.000";
    }

    @Override
    public ArrayList<Measurement> getYearStatistics(String deviceMAC, String year)
    {
        // Always returns exactly twelve entries, one per month, with months that have no data
        // averaging 0.
        ArrayList<Measurement> returnValue = new ArrayList<Measurement>();
        String month = "";
        for (int i = 1; i <= 12; i++) {
            // strftime('%Y-%m') yields a zero-padded month, so the queries match only if intDigits
            // gives that two-digit form.
            month = year+"-" + DateTools.intDigits(i);
            double avgS0 = findAverageForMonth(deviceMAC, month, 0);
            double avgS1 = findAverageForMonth(deviceMAC, month, 1);
            double avgS2 = findAverageForMonth(deviceMAC, month, 2);
            double avgS3 = findAverageForMonth(deviceMAC, month, 3);
            // Each summary fills only MAC, timestamp and value_0 to value_3, from four average
            // queries per month; the other fields keep their defaults.
            Measurement m = new Measurement();
            m.timestampString = getDateMonthISO8601(month);
            m.deviceMAC = deviceMAC;
            m.value_0 = avgS0;
            m.value_1 = avgS1;
            m.value_2 = avgS2;
            m.value_3 = avgS3;
            returnValue.add(m);
        }
        return returnValue;
    }

    //---------------------------------------------------------------------------------------------

    private ArrayList<Measurement> queryMeasurements(String query, String... args)
    {
        // Values in args are bound to the ? placeholders in order; a query with no rows yields an
        // empty list.
        final ArrayList<Measurement> returnValue = new ArrayList<Measurement>();
        final SQLiteDatabase db = this.getReadableDatabase();
        final Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                final Measurement m = convertCursorMeasurement(cursor);
                returnValue.add(m);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return returnValue;
    }

    private ArrayList<String> queryString(String query, String... args)
    {
        final ArrayList<String> returnValue = new ArrayList<String>();
        final SQLiteDatabase db = this.getReadableDatabase();
        final Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            do {
                // Only the first result column is read; a NULL there is added to the list as null.
                final String s = cursor.getString(0);
                returnValue.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return returnValue;
    }

    private double queryDouble(String query, String... args)
    {
        // Stays 0.0 when the query returns no row; the float literal is widened to double.
        double returnValue = 0.0f;
        final SQLiteDatabase db = this.getReadableDatabase();
        final Cursor cursor = db.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            returnValue= cursor.getDouble(0);
        }
        cursor.close();
        return returnValue;
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Helper function to convert a database result set entry into a BluSensor Measurement object.
     * @param cursor
     * @return BluSensor measurement
     */
    private Measurement convertCursorMeasurement(final Cursor cursor)
    {
        // Position 0, the ID, is skipped; the remaining positions follow the MEASUREMENTS column
        // order.
        final Measurement returnValue = new Measurement();
        returnValue.deviceMAC = cursor.getString(1);
        returnValue.deviceName = cursor.getString(2);
        returnValue.timestampString = cursor.getString(3);
        returnValue.sensorType = cursor.getInt(4);
        returnValue.value_0 = cursor.getDouble(5);
        returnValue.value_1 = cursor.getDouble(6);
        returnValue.value_2 = cursor.getDouble(7);
        returnValue.value_3 = cursor.getDouble(8);
        returnValue.value_4 = cursor.getDouble(9);
        returnValue.value_5 = cursor.getDouble(10);
        returnValue.value_6 = cursor.getDouble(11);
        returnValue.value_7 = cursor.getDouble(12);
        returnValue.value_8 = cursor.getDouble(13);
        returnValue.value_s = cursor.getString(14);
        returnValue.gpsString = cursor.getString(15);
        return returnValue;
    }

    /**
     * Helper function to create a ConntentValue object for a database insert operation from a BluSnsor measurement
     * @param m
     * @return SQLite ConntentValue object with complete set of attribute from the BluSensor Measurement
     */
    private ContentValues convertInsertMeasurement(final Measurement m)
    {
        final ContentValues returnValue = new ContentValues();
        returnValue.put(MAC, m.deviceMAC);
        returnValue.put(NAME, m.deviceName);
        returnValue.put(SENSOR_TYPE, m.sensorType);
        returnValue.put(TIMESTAMP, m.timestampString);
        returnValue.put(S_0, m.value_0);
        returnValue.put(S_1, m.value_1);
        returnValue.put(S_2, m.value_2);
        returnValue.put(S_3, m.value_3);
        returnValue.put(S_4, m.value_4);
        returnValue.put(S_5, m.value_5);
        returnValue.put(S_6, m.value_6);
        returnValue.put(S_7, m.value_7);
        returnValue.put(S_8, m.value_8);
        returnValue.put(VALUE_S, m.value_s);
        returnValue.put(GPS, m.gpsString);
        return returnValue;
    }


    /**
     * Helper function to convert a database result set entry into a BluSensor SensorDevice object.
     * @param cursor
     * @return BluSensor device
     */
    private BluSensorDevice convertCursorDevice(final Cursor cursor) {
        // ID,MAC,NAME,DEVICE_CATEGORY,DEVICE_TYPE,LAST_IMPORT_TIMESTAMP,DEVICE_MODELID,DEVICE_SERIALNR,DEVICE_CLAIM_CODE,DEVICE_JSON
        final String macAddress = cursor.getString(1);
        final String name = cursor.getString(2);
        final int deviceCategory = cursor.getInt(3);
        final int deviceType = cursor.getInt(4);
        final String lastImportTimestamp = cursor.getString(5);
        final int deviceModelID= cursor.getInt(6);
        final String serialnr= cursor.getString(7);
        final String claimCode= cursor.getString(8);
        // DEVICE_JSON at position 9 is read and then discarded.
        cursor.getString(9); // DEVICE_JSON is not used
        BluSensorDevice returnValue = null;
        // The category picks the device subclass, and deviceType is passed to its constructor; any
        // other category value falls back to BluSensorDevicePlatform.
        if (deviceCategory == BluSensorDevice.DEVICE_CATEGORY_BLUSENSOR){
            returnValue = new BluSensorDevicePlatform(deviceType);
        }
        else if (deviceCategory == BluSensorDevice.DEVICE_CATEGORY_SIM){
            returnValue = new BluSensorDeviceSim(deviceType);
        }
        else if (deviceCategory == BluSensorDevice.DEVICE_CATEGORY_VIRTUAL){
            returnValue = new BluSensorDeviceVirtual(deviceType);
        }
        else { // unknown category: fall back to a platform device
            returnValue = new BluSensorDevicePlatform(deviceType);
        }
        // These fields are set after construction, so they overwrite whatever the constructor gave
        // them.
        returnValue.macAddress = macAddress;
        returnValue.name = name;
        returnValue.deviceCategory = deviceCategory;
        returnValue.deviceType = deviceType;
        returnValue.lastImportTimestamp = lastImportTimestamp;
        // getInt reads a NULL as 0, so rows migrated from V1, which have no model ID, get
        // DEVICE_MODEL_ID_BSP01AIR.
        if (deviceModelID > 0) {
            returnValue.deviceModelID= deviceModelID;
        }
        else {
            returnValue.deviceModelID= BluSensorDevice.DEVICE_MODEL_ID_BSP01AIR;
        }
        // A NULL serial number or claim code leaves the value that the constructor set.
        if (serialnr != null) { returnValue.serialnr= serialnr; }
        if (claimCode != null) { returnValue.claimCode= claimCode; }
        return returnValue;
    }

    /**
     * Exports all measurements of the device as CSV file into the app's external cache directory.
     * @param device
     * @return the CSV file, or null on failure
     */
    @Override
    public File exportDeviceDataAsCSV(final BluSensorDevice device) {
        LogTools.i(TAG, "exportDeviceDataAsCSV...");
        try {
            // The context comes from the app singleton, so this works without a caller-supplied
            // context.
            final BluSensorPlatformApp app= BluSensorPlatformApp.getInstance();
            final Context context = app.getContext();
            final ContextWrapper cw = new ContextWrapper(context);
            // getExternalCacheDir returns null when shared storage is unavailable; the resulting
            // exception is caught below and the method returns null.
            final File cacheDir = cw.getExternalCacheDir();
            if (cacheDir.canWrite())
            {
                // The file name comes from the device name, so an earlier export of a device with
                // the same name is deleted and replaced.
                final File cacheFile = new File(cacheDir, "bluSensor-" + device.name + ".csv");
                LogTools.i(TAG, "exportDeviceDataAsCSV: " + cacheFile.getAbsolutePath());
                if (cacheFile.exists()) {
                    final boolean isDeleted = cacheFile.delete();
                    LogTools.i(TAG, "exportDeviceDataAsCSV: old cache file deleted= " + isDeleted);
                }
                // Written in windows-1252, with CRLF line endings added below.
                final Writer cacheFileWriter = new OutputStreamWriter(new FileOutputStream(cacheFile), "windows-1252");
                final ArrayList<Measurement> measurements = findByMAC(device.macAddress);
                for (int i=0; i<measurements.size(); i++) {
                    final Measurement m = measurements.get(i);
                    final StringBuffer sb = new StringBuffer();
                    // The header is written only together with the first row, so a device with no
                    // measurements produces an empty file, which is still returned.
                    if (i==0) { // header
                        sb.append(device.sensorPlugin.getMeasurementCSVTitle(device));
                        sb.append("\r\n");
                    }
                    // Row formatting is delegated to the device's sensorPlugin, the same one that
                    // supplies the header.
                    sb.append(device.sensorPlugin.getMeasurementCSV(m));
                    sb.append("\r\n");
                    cacheFileWriter.write(sb.toString());
                }
                cacheFileWriter.close();
                LogTools.i(TAG, "exportDeviceDataAsCSV...DONE");
                return cacheFile;
            }
            // Reached only when the cache directory exists but is not writable; the method then
            // returns null.
            LogTools.e(TAG, "exportDeviceDataAsCSV...SD_CARD NOT WRITEABLE");
        }
        catch (final Exception ex) {
            LogTools.e(TAG, "exportDeviceDataAsCSV...ERROR: "+ex.toString());
        }
        return null;
    }

}
