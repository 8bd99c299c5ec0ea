/*
 * Events sent to every registered delegate on connect, disconnect or a failed connect.
 */
package com.valroren.blusensor.platform.cloud.live;

public interface IBluSensorLIVEDelegate {

    void handleCloudConnected();
    void handleCloudDisconnected();
    void handleCloudConnectFailed();
}
