/*
 * Boots MainActivity under Robolectric on a device that has a back camera and has granted CAMERA,
 * then advances the main looper past the splash. It then renders the decor view into a bitmap and
 * saves it as a PNG for visual checks.
 */
package com.ralvinix.sandouqi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as a user would: the device has a back camera and has
 * granted CAMERA. Lets the splash end and writes the screen to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera feature flag and the back-facing camera info are both set before launch, so
        // camera lookups during startup find a back camera at index 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by 3.5 seconds runs the delayed splash work, so the screen
        // that gets drawn is the one shown after the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));

        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory, which is the project folder
        // under Maven.
        File out = new File("target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
