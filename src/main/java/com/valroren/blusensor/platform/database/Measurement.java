/*
 * Holds one sensor reading: the device identity, nine numeric values plus a string value, a
 * timestamp and a GPS position. The timestamp and the position each exist in two forms: a public
 * string (timestampString, gpsString) and a private parsed value. The setters fill both forms. The
 * getters parse the string lazily, on first use, when only the string was assigned. The formatted
 * timestamp getters go through getTimestamp, so they trigger that parse too.
 */
package com.valroren.blusensor.platform.database;

import com.valroren.blusensor.platform.tools.DateTools;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Measurement {

    public int sensorType;
    public String deviceName;
    public String deviceMAC;
    public String gpsString;
    public String timestampString;
    public double value_0;
    public double value_1;
    public double value_2;
    public double value_3;
    public double value_4;
    public double value_5;
    public double value_6;
    public double value_7;
    public double value_8;
    public String value_s;

    /**
     * Stays null until a setter runs or until getTimestamp parses timestampString successfully.
     */
    private Date timestamp = null;
    /**
     * Zero also means "not yet parsed" for the GPS getters. Latitude and longitude start at 0.
     */
    private double latitude = 0;
    private double longitude = 0;

    public Measurement()
    {

    }

    public void setTimestampFromDate (Date d)
    {
        timestamp = d;
        timestampString = DateTools.stringFromDate(timestamp);
    }

    public Date getTimestamp ()
    {
        // If the parse fails, timestamp stays null, null is returned, and the next call tries
        // again.
        if (timestamp == null && timestampString!=null )
            setTimestampFromString(timestampString);

        return timestamp;
    }

    private void setTimestampFromString (String s)
    {
        Date d = DateTools.dateFromString(s);
        // A string that DateTools cannot turn into a Date leaves both fields untouched.
        if (d!=null)
        {
            timestampString = s;
            timestamp = d;
        }
    }

    public void setTimestampNow()
    {
        setTimestampFromDate(new Date());
    }

    private void setGPSFromString (String s)
    {
        gpsString = s;

        // Expects exactly "lat,lon". Any other token count still stores gpsString but leaves
        // latitude and longitude unchanged. A non-numeric token makes new Double throw
        // NumberFormatException.
        StringTokenizer st = new StringTokenizer(s, ",");
        if (st.countTokens()==2)
        {
            latitude = new Double(st.nextToken());
            longitude = new Double(st.nextToken());
        }
    }

    public void setGPSFromDouble (double lat, double lon)
    {
        latitude = lat;
        longitude = lon;

        // NumberFormat uses the default locale. Seven fixed fraction digits with RoundingMode.DOWN
        // truncate rather than round, so 12.918502 becomes "12.9185020" and 47.72289179 becomes
        // "47.7228917".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(7);
        nf.setMinimumFractionDigits(7);
        nf.setRoundingMode(RoundingMode.DOWN);

        // A decimal-comma locale would give "47,7228917". Replacing the comma yields the point
        // form and leaves one comma as the only separator, which setGPSFromString splits on.
        String slat = nf.format(lat).replace(",", ".");
        String slon = nf.format(lon).replace(",", ".");
        gpsString= slat+","+ slon;

    }

    public double getGpsLatitude() {
        // A stored latitude of exactly 0 looks the same as "unparsed", so such a position is
        // parsed again from gpsString on every call.
        if (latitude == 0 && gpsString!=null )
            setGPSFromString(gpsString);
        return latitude;
    }

    public double getGpsLongitude() {
        // Tests latitude, not longitude, so one parse fills both coordinates for either getter.
        if (latitude == 0 && gpsString!=null )
            setGPSFromString(gpsString);
        return longitude;
    }

    public String getTimestampFormatted ()
    {
        return DateTools.formatDisplayFromDate(getTimestamp());
    }

    public String getTimestampDetailFormatted ()
    {
        return DateTools.formatDisplayDetailedFromDate(getTimestamp());
    }

    public String getTimestampTimeDetailFormatted ()
    {
        return DateTools.formatDisplayTimeDetailedFromDate(getTimestamp());
    }

    public double getSensorValueAtIndex (int index)
    {
        double value=0;

        // Indexes 0 to 8 select value_0 to value_8. Any other index, negative ones included,
        // returns value_0.
        switch (index)
        {
            case 0 : value = value_0; break;
            case 1 : value = value_1; break;
            case 2 : value = value_2; break;
            case 3 : value = value_3; break;
            case 4 : value = value_4; break;
            case 5 : value = value_5; break;
            case 6 : value = value_6; break;
            case 7 : value = value_7; break;
            case 8 : value = value_8; break;
            default : value = value_0; break;
        }

        return value;
    }


    public String toString ()
    {
        // Shows only gpsString and value_0. A null gpsString prints as "GPS=null".
        StringBuffer sb = new StringBuffer();
        sb.append("GPS="+gpsString);
        sb.append(" VALUE_0="+ value_0);
        return sb.toString();
    }
}
