package com.valroren.blusensor.platform.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valroren.blusensor.platform.BluSensorPlatformApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import iotservice.IotServer;
import webapi.WebApiServer;

/**
 * The host's start of the app (not a test): from the manifest's launcher activity it follows each
 * screen that a screen starts to the one that stays, printing each screen's name and texts and
 * saving a PNG of it under target/start/. Run: mvn test -Dtest=AppStart
 * The phone has no Play services (an Amazon one: the app's basic GPS manager), is an emulator (the
 * device manager simulates sensors) and stands in Bonn; the weather and air-quality APIs are the
 * stand-in of stubs/webapi, which the app's two settings point at; the IoT service is the stand-in
 * of stubs/iotservice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setDevice("generic_x86");
        BluSensorPlatformApp app = (BluSensorPlatformApp) RuntimeEnvironment.getApplication();
        Location bonn = new Location(LocationManager.GPS_PROVIDER);
        bonn.setLatitude(50.7340);
        bonn.setLongitude(7.0990);
        bonn.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bonn);
        WebApiServer webApi = new WebApiServer(0);
        app.getSettingsManager().setWeatherAPI_Address(webApi.getAddress());
        app.getSettingsManager().setAirQualityAPI_Address(webApi.getAddress());
        IotServer iot = new IotServer(0);
        app.getSettingsManager().setCloudIOT_Address(iot.getAddress());
        // -Dstart.email=ADDRESS: a user who registered before, and granted location access
        String email = System.getProperty("start.email");
        if (email != null) {
            app.getSettingsManager().setMailingListEmail(email);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        try {
            follow();
        } finally {
            webApi.stop();
            iot.stop();
        }
    }

    private void follow() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, PackageManager.MATCH_ALL).get(0);
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        File dir = new File("target/start");
        dir.mkdirs();
        for (int step = 1; intent != null && intent.getComponent() != null; step++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // a few seconds for what the screen loads (scans, web requests)
            for (int i = 0; i < 50; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("SCREEN " + step + ": " + activity.getClass().getSimpleName() + texts);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + png.getPath());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
