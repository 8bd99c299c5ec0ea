/*
 * Contract through which virtual sensor plugins hand out each new measurement.
 */
package com.valroren.blusensor.platform.device.pluginsvirtual;

import com.valroren.blusensor.platform.database.Measurement;

public interface ISensorPluginVirtualPublisher {
    void publishMeasurement(Measurement measurement);
}
