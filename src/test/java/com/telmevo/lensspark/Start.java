/*
 * Starts the app under Robolectric (README): MainActivity is created and Share screen pressed, the
 * service connects to the GO3 stand-in, the capture consent is granted, a few frames of the
 * screen are shared, and the glasses' last PNG is written to target/glasses.png, or to the file
 * -Dglasses.png names.
 */
package com.telmevo.lensspark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.telmevo.lensspark.stubs.Go3Glasses;
import com.telmevo.lensspark.stubs.ScreenFeed;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode lets view.draw paint real pixels into each frame's bitmap; ScreenFeed is
 * installed as a shadow so frames can be pushed with ScreenFeed.show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenFeed.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, because Robolectric otherwise reports these runtime permissions as
        // denied.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        Go3Glasses glasses = new Go3Glasses(app.getSystemService(BluetoothManager.class).getAdapter(), "00:11:22:33:44:55", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The click starts the service, which Robolectric only records, so the test builds the
        // service from that intent and runs onStartCommand itself as start 1.
        activity.findViewById(R.id.share).performClick();
        ServiceController<LensSparkService> service =
                Robolectric.buildService(LensSparkService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowActivity screen = shadowOf(activity);
        // Wait until the activity has launched its request for a result, the capture consent, then
        // answer it with RESULT_OK and a consent intent.
        awaitTrue(() -> screen.peekNextStartedActivityForResult() != null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, consent());
        // The answered consent makes the app start the service again; that second intent is handed
        // to the same service as start 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        for (int frames = 1; frames <= 4; frames++) {
            int shown = frames;
            ScreenFeed.show(draw(activity.getWindow().getDecorView()));
            // Each frame must add one more command 33, so after the loop four frames have reached
            // the glasses; shown is a copy because the lambda needs an effectively final value.
            awaitTrue(() -> glasses.commands().stream().filter(c -> c == 33).count() >= shown);
        }
        // The parent directory must already exist, since Files.write does not create it.
        File file = new File(System.getProperty("glasses.png", "target/glasses.png"));
        Files.write(file.toPath(), glasses.lastImage());
        System.out.println("Glasses' last image: " + file.getAbsolutePath());
    }

    /** What the system hands back when the user allows screen capture. */
    static Intent consent() {
        Binder token = new Binder();
        // A null proxy of IMediaProjection on the Binder gives code that turns this binder back
        // into the interface an object whose calls do nothing and return defaults.
        token.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    private static Bitmap draw(View view) {
        // setup() has laid the decor view out, so its size is non-zero; createBitmap rejects a
        // zero width or height.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** Runs the main looper until {@code done}, for at most 30 seconds. */
    static void awaitTrue(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms, running queued main-looper work between checks; the assertion fails
        // the test once 30 seconds pass without done becoming true.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
