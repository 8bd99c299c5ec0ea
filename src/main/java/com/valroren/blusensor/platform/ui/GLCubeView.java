package com.valroren.blusensor.platform.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.valroren.blusensor.platform.R;

/**
 * Wireframe cube drawn with a Canvas and turned by the device's orientation. Despite the name it
 * uses no OpenGL.
 */
public class GLCubeView extends View {

    /**
     * Corners of a cube with edge length 2 around the origin. x points right, y up and z towards
     * the viewer.
     */
    private static final float[][] CORNERS = {
            {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
            {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}
    };

    /**
     * The 12 edges as pairs of corner indices.
     */
    private static final int[][] EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Distance of the eye from the cube centre, in half edge lengths.
     */
    private static final float EYE_DISTANCE = 5f;

    // Angles in degrees; written by the Bluetooth thread, read when drawing.
    private volatile float fRoll;
    private volatile float fPitch;
    private volatile float fYaw;

    private final Paint fPaint;
    private final float[] fScreenX = new float[CORNERS.length];
    private final float[] fScreenY = new float[CORNERS.length];

    public GLCubeView(Context aContext) {
        super(aContext);
        fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fPaint.setStyle(Paint.Style.STROKE);
        fPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        fPaint.setColor(ContextCompat.getColor(aContext, R.color.colorBlue));
    }

    /**
     * Turns the cube to the given angles in degrees: x is roll (about the x axis), y pitch
     * (about the y axis) and z yaw (about the z axis). May be called from any thread.
     */
    public void rotateCube(float aX, float aY, float aZ) {
        fRoll = aX;
        fPitch = aY;
        fYaw = aZ;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);

        double roll = Math.toRadians(fRoll);
        double pitch = Math.toRadians(fPitch);
        double yaw = Math.toRadians(fYaw);
        float cosR = (float) Math.cos(roll), sinR = (float) Math.sin(roll);
        float cosP = (float) Math.cos(pitch), sinP = (float) Math.sin(pitch);
        float cosY = (float) Math.cos(yaw), sinY = (float) Math.sin(yaw);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Pixels per half edge length. Corners are at most sqrt(3) from the centre and the
        // perspective enlarges them at most about 1.5 times, so the cube stays inside the view.
        float scale = Math.min(getWidth(), getHeight()) / 6f;

        for (int i = 0; i < CORNERS.length; i++) {
            float x = CORNERS[i][0];
            float y = CORNERS[i][1];
            float z = CORNERS[i][2];

            // roll, then pitch, then yaw
            float y1 = y * cosR - z * sinR;
            float z1 = y * sinR + z * cosR;
            float x2 = x * cosP + z1 * sinP;
            float z2 = -x * sinP + z1 * cosP;
            float x3 = x2 * cosY - y1 * sinY;
            float y3 = x2 * sinY + y1 * cosY;

            // perspective: nearer corners are drawn further from the centre
            float perspective = EYE_DISTANCE / (EYE_DISTANCE - z2);
            fScreenX[i] = centerX + x3 * perspective * scale;
            // the canvas y axis points down
            fScreenY[i] = centerY - y3 * perspective * scale;
        }

        for (int[] edge : EDGES) {
            aCanvas.drawLine(fScreenX[edge[0]], fScreenY[edge[0]], fScreenX[edge[1]], fScreenY[edge[1]], fPaint);
        }
    }
}
