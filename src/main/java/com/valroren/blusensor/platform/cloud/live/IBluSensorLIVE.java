/*
 * Declares the cloud connection contract: provider codes, connect and disconnect calls, state
 * queries, measurement publishing and delegate registration, with initCloud called first.
 */
package com.valroren.blusensor.platform.cloud.live;

import android.content.Context;

import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

import java.util.List;

public interface IBluSensorLIVE {

    /**
     * Codes 0 to 3 match the positions in BluSensorLIVE's getAPIProvider list; NONE (-1) means
     * that no cloud API is connected.
     */
    public final static int CLOUD_API_PROVIDER_IBM        = 0;
    public final static int CLOUD_API_PROVIDER_ECLIPSE_IOT= 1;
    public final static int CLOUD_API_PROVIDER_HIVE_MQ = 2;
    public final static int CLOUD_API_PROVIDER_MQTT        = 3;
    public final static int CLOUD_API_PROVIDER_NONE = -1;


    void initCloud(Context context);
    List<String> getAPIProvider();


    void connectCloudBluSensorLIVE();
    void connectCloudAPI(int provider);

    boolean isConnected();
    boolean isConnectedBluSensorLIVE();
    boolean isConnectedCloudAPI();
    int getConnectedCloudAPI();


    void disconnectCloud();
    void publishMeasurement(BluSensorDevice device, Measurement measurement);


    void addDelegate(String key, IBluSensorLIVEDelegate listener);
    void removeDelegate(String key);
}
