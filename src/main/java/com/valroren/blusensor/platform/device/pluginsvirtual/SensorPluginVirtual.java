/*
 * Base for sensor plugins without hardware: it holds at most one publisher and forwards
 * measurements to it. Its start and stop hooks do nothing unless a subclass overrides them.
 */
package com.valroren.blusensor.platform.device.pluginsvirtual;

import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.plugins.SensorPlugin;

public abstract class SensorPluginVirtual extends SensorPlugin {
    private ISensorPluginVirtualPublisher pluginDelegate;


    //-----------------------------------------------------------------------------------------------

    public void setDelegate(ISensorPluginVirtualPublisher delegate)
    {
        this.pluginDelegate = delegate;
    }

    public void removeDelegate()
    {
        this.pluginDelegate = null;
    }

    public void informDelegates(Measurement measurement){
        // With no delegate set, or after removeDelegate, the measurement is dropped without
        // notice.
        if(pluginDelegate != null)
        {
            //publish measurement
            pluginDelegate.publishMeasurement(measurement);
        }
    }

    public void startSensorPlugin() {}

    public void stopSensorPlugin() {}

}
