/*
 * Mirrors the phone screen to PNG frames. start has the MediaProjection render a virtual display
 * into an ImageReader, on a capture thread of its own. Each grab asks the Sink whether a frame is
 * wanted, takes the newest image, fits it into the glasses' 640x480 viewport, turns it two-tone
 * for the Text quality, draws the stats strip when Settings asks for it, encodes it with
 * PngEncoder and hands it to the Sink. The last screen image is kept, so invalidate can have the
 * next grab send it again. A projection that the system stops runs the ended callback on the main
 * thread; stop releases everything without it.
 */
package com.telmevo.lensspark.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import com.telmevo.lensspark.Settings;
import com.telmevo.lensspark.image.PngEncoder;
import com.telmevo.lensspark.image.Quality;
import com.telmevo.lensspark.image.TwoTone;
import com.telmevo.lensspark.image.Viewport;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ScreenCapture {

    /** Where frames go. */
    public interface Sink {
        /** Whether to take a frame now; after false, nothing is taken until the next pump. */
        boolean ready();

        /** An encoded frame, taken at {@code capturedAt} (elapsedRealtime). */
        void frame(byte[] png, long capturedAt, long prepareMs);
    }

    private final Context context;
    private final Settings settings;
    private final FrameStats stats;
    private final Sink sink;
    private final Runnable grab = this::grab;

    /** The capture thread's handler; null while stopped. */
    private volatile Handler handler;
    /** Set by a new image or by invalidate; the next grab sends only when it is set. */
    private volatile boolean dirty;
    private final AtomicInteger images = new AtomicInteger();
    private final AtomicLong prepareMsMax = new AtomicLong();

    // Guarded by this.
    private HandlerThread thread;
    private MediaProjection projection;
    private MediaProjection.Callback stopped;
    private VirtualDisplay display;
    private ImageReader reader;
    /** The last screen image, as wide as the image's row stride; its first screenWidth columns hold the screen. */
    private Bitmap screen;
    private int screenWidth;

    public ScreenCapture(Context context, Settings settings, FrameStats stats, Sink sink) {
        this.context = context;
        this.settings = settings;
        this.stats = stats;
        this.sink = sink;
    }

    public synchronized void start(MediaProjection projection, Runnable ended) {
        this.projection = projection;
        thread = new HandlerThread("LensSpark capture");
        thread.start();
        Handler capture = new Handler(thread.getLooper());
        stopped = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                ended.run();
            }
        };
        // Android 14 wants the callback before the display.
        projection.registerCallback(stopped, new Handler(Looper.getMainLooper()));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int[] size = Viewport.captureSize(metrics.widthPixels, metrics.heightPixels);
        reader = ImageReader.newInstance(size[0], size[1], PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> grab(), capture);
        display = projection.createVirtualDisplay("LensSpark", size[0], size[1], metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, capture);
        handler = capture;
    }

    /** Asks for a grab on the capture thread. */
    public void pump() {
        Handler capture = handler;
        if (capture != null) capture.post(grab);
    }

    public void pumpAfter(long delayMs) {
        Handler capture = handler;
        if (capture != null) capture.postDelayed(grab, delayMs);
    }

    /** Has the next grab send the last screen even if it has not changed. */
    public void invalidate() {
        dirty = true;
    }

    /** Image diagnostics since the last call. */
    public String takeImageStats() {
        return "images=" + images.getAndSet(0) + " prepareMsMax=" + prepareMsMax.getAndSet(0);
    }

    public synchronized void stop() {
        if (projection == null) return;
        handler = null;
        thread.quitSafely();
        // Unregistered first: this stop is not the system's, so ended must not run.
        projection.unregisterCallback(stopped);
        projection.stop();
        if (display != null) display.release();
        if (reader != null) reader.close();
        if (screen != null) screen.recycle();
        projection = null;
        display = null;
        reader = null;
        screen = null;
        dirty = false;
    }

    private synchronized void grab() {
        if (reader == null || !sink.ready()) return;
        long capturedAt = SystemClock.elapsedRealtime();
        Image image = reader.acquireLatestImage();
        if (image != null) {
            try {
                copy(image);
            } finally {
                image.close();
            }
            images.incrementAndGet();
            dirty = true;
        }
        if (!dirty || screen == null) return;
        dirty = false;
        byte[] png;
        try {
            png = encode();
        } catch (IOException e) {
            return; // nothing to send; the next image tries again
        }
        long prepareMs = SystemClock.elapsedRealtime() - capturedAt;
        prepareMsMax.accumulateAndGet(prepareMs, Math::max);
        sink.frame(png, capturedAt, prepareMs);
    }

    private void copy(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        int stride = plane.getRowStride() / plane.getPixelStride();
        if (screen == null || screen.getWidth() != stride || screen.getHeight() != image.getHeight()) {
            if (screen != null) screen.recycle();
            screen = Bitmap.createBitmap(stride, image.getHeight(), Bitmap.Config.ARGB_8888);
        }
        screen.copyPixelsFromBuffer(plane.getBuffer());
        screenWidth = image.getWidth();
    }

    private byte[] encode() throws IOException {
        Bitmap frame = Bitmap.createBitmap(Viewport.WIDTH, Viewport.HEIGHT, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(Color.BLACK);
            boolean strip = settings.statusBar();
            int[] fit = Viewport.fit(screenWidth, screen.getHeight(), strip ? Viewport.STATS_STRIP : 0);
            canvas.drawBitmap(screen, new Rect(0, 0, screenWidth, screen.getHeight()),
                    new Rect(fit[0], fit[1], fit[0] + fit[2], fit[1] + fit[3]), new Paint(Paint.FILTER_BITMAP_FLAG));
            Quality quality = settings.quality();
            if (quality == Quality.TEXT) {
                // Only the screen's area, so the black margins don't decide the inversion.
                int[] pixels = new int[fit[2] * fit[3]];
                frame.getPixels(pixels, 0, fit[2], fit[0], fit[1], fit[2], fit[3]);
                TwoTone.apply(pixels, fit[2], fit[3]);
                frame.setPixels(pixels, 0, fit[2], fit[0], fit[1], fit[2], fit[3]);
            }
            if (strip) {
                // The strip's rows lie below the content area, which fit shortened by STATS_STRIP.
                Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                text.setColor(Color.WHITE);
                text.setTextSize(20);
                canvas.drawText(stats.describe(), 8, Viewport.HEIGHT - 8, text);
            }
            return PngEncoder.encode(frame, quality);
        } finally {
            frame.recycle();
        }
    }
}
