/*
 * Variant of the device screen whose detail area is a 3D cube. initDetailsView adds a cube view
 * that fills fDetailViewLayoutContainer, and each sensor notification rotates the cube using the
 * measurement's first three values.
 */
package com.valroren.blusensor.platform.ui;

import android.widget.LinearLayout;

import com.valroren.blusensor.platform.database.Measurement;
import com.valroren.blusensor.platform.device.BluSensorDevice;

public class DeviceActivity3D extends DeviceActivity {
    // -- 3D stuff
    private GLCubeView fLive3D;

    @Override protected void initDetailsView() {
        fLive3D = new GLCubeView(this);
        fLive3D.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        fDetailViewLayoutContainer.addView(fLive3D);
    }

    /**
     * Depends on initDetailsView having run first, since fLive3D is null until then. value_0 to
     * value_2 are narrowed to float as the x, y and z rotation.
     */
    @Override protected void handleSensorNotificationDetailView(BluSensorDevice aDeviceSender, Measurement aMeasurement) {
        // Update 3D view
        float x_axis, y_axis, z_axis;
        x_axis = (float) aMeasurement.value_0;
        y_axis = (float) aMeasurement.value_1;
        z_axis = (float) aMeasurement.value_2;

        fLive3D.rotateCube(x_axis, y_axis, z_axis);
    }
}
