/*
 * Stand-in for the system compositor that mirrors the phone screen into a MediaProjection's
 * virtual display, a renderer Robolectric lacks. It shadows ImageReader: each show is one new
 * frame of the screen, so every open reader's listener hears of it on its handler, and its next
 * acquireLatestImage returns the picture scaled to the reader's size in RGBA_8888; without a new
 * frame that returns null. Its native side does nothing.
 */
package com.telmevo.lensspark.stubs;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageReader.class)
public class ScreenFeed {
    private static final Set<ScreenFeed> feeds = ConcurrentHashMap.newKeySet();
    private static volatile Bitmap screen;

    @RealObject private ImageReader reader;
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;
    private volatile boolean fresh;

    /** What the phone's screen shows from now on: a new frame for each open reader. */
    public static void show(Bitmap picture) {
        screen = picture;
        for (ScreenFeed feed : feeds) {
            feed.fresh = true;
            feed.handler.post(() -> feed.listener.onImageAvailable(feed.reader));
        }
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        feeds.add(this);
    }

    @Implementation
    protected void close() {
        feeds.remove(this);
    }

    /** The surface that the virtual display renders into: one of its own, as a compositor's. */
    @Implementation
    protected Surface nativeGetSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap picture = screen;
        if (!fresh || picture == null) return null;
        fresh = false;
        Bitmap scaled = Bitmap.createScaledBitmap(picture, reader.getWidth(), reader.getHeight(), true);
        ByteBuffer pixels = ByteBuffer.allocate(scaled.getByteCount());
        scaled.copyPixelsToBuffer(pixels);
        pixels.rewind();
        int width = scaled.getWidth(), height = scaled.getHeight(), stride = scaled.getRowBytes();
        scaled.recycle();
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] { plane }; }
            @Override public void close() { }
        };
    }
}
