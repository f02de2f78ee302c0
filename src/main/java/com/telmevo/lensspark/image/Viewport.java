/*
 * Computes the pixel geometry for drawing images in a fixed 640x480 viewport and caps capture
 * resolution. fit scales an image to fit the content area below TOP, after reserving up to 100
 * rows of stats, and centers it. captureSize shrinks large sources to at most 1280 on a side
 * without enlarging small ones.
 */
package com.telmevo.lensspark.image;

/**
 * Display geometry for fitting an image into the 640x480 viewport.
 */
public final class Viewport {

    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** Offset of the content area from the top of the viewport. */
    public static final int TOP = 60;
    public static final int STATS_STRIP = 28;
    /**
     * TOP plus CONTENT_HEIGHT equals HEIGHT.
     */
    public static final int CONTENT_HEIGHT = 420;

    private Viewport() {
    }

    /**
     * @return { destX, destY, width, height } of a {@code sourceWidth} x
     * {@code sourceHeight} image fitted within the viewport.
     */
    public static int[] fit(int sourceWidth, int sourceHeight, int stats) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Invalid image size");
        }
        // stats is clamped to 0 to 100, and those rows come off the bottom of the content area.
        int reserved = Math.max(0, Math.min(100, stats));
        int contentHeight = CONTENT_HEIGHT - reserved;
        // Takes the smaller scale so both sides fit; 1280x720 with stats 28 gives min(0.5, 392 /
        // 720), which is 0.5.
        double scale = Math.min(
                (double) WIDTH / sourceWidth,
                (double) contentHeight / sourceHeight
        );
        int width = Math.max(1, (int) Math.round(sourceWidth * scale));
        int height = Math.max(1, (int) Math.round(sourceHeight * scale));
        // Centered in the space that remains; the example above gives { 0, 76, 640, 360 }.
        return new int[] {
                (WIDTH - width) / 2,
                TOP + (contentHeight - height) / 2,
                width,
                height,
        };
    }

    /** Capture size, keeping the aspect ratio and shrinking so neither side exceeds 1280. */
    public static int[] captureSize(int sourceWidth, int sourceHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Invalid capture size");
        }
        // Capped at 1.0, so sources are never enlarged; 4000x3000 gives a scale of 0.32 and a size
        // of 1280x960.
        double scale = Math.min(1.0, Math.min(
                1280.0 / sourceWidth,
                1280.0 / sourceHeight
        ));
        return new int[] {
                Math.max(1, (int) Math.round(sourceWidth * scale)),
                Math.max(1, (int) Math.round(sourceHeight * scale)),
        };
    }
}
