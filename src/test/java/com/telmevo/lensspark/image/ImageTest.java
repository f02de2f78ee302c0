/*
 * Checks the image helpers against an independent decoder: PngEncoder output is read back with
 * ImageIO and each sample compared with TwoTone.luma scaled to the Quality's bit depth. Viewport,
 * TwoTone and Quality are checked with small fixed inputs and expected arrays.
 */
package com.telmevo.lensspark.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageTest {
    /**
     * 37 columns keep rows from filling whole bytes at any depth below 8, so row padding is
     * exercised.
     */
    private static final int W = 37, H = 5;

    private static int[] noise() {
        int[] pixels = new int[W * H];
        // The fixed seed gives the same pixels every run, and alpha is forced to ff so each pixel
        // is opaque.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        return pixels;
    }

    /** Decodes {@code png} and checks each pixel holds its gray level at {@code quality}'s depth. */
    private static void assertDecodes(byte[] png, int[] pixels, Quality quality) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(W, image.getWidth());
        assertEquals(H, image.getHeight());
        int maximum = (1 << quality.bitDepth) - 1;
        for (int i = 0; i < pixels.length; i++) {
            // Luma is rounded to the nearest level: at depth 2 the maximum is 3, and luma 128
            // gives (384 + 127) / 255 = 2.
            int level = (TwoTone.luma(pixels[i]) * maximum + 127) / 255;
            assertEquals(quality + " pixel " + i, level, image.getRaster().getSample(i % W, i / W, 0));
        }
    }

    @Test
    public void pngDecodesToTheGrayLevelsOfEachQuality() throws IOException {
        int[] pixels = noise();
        for (Quality quality : Quality.values()) assertDecodes(PngEncoder.encode(W, H, pixels, quality), pixels, quality);
    }

    @Test
    public void everyRowFilterDecodes() throws IOException {
        int[] pixels = noise();
        // Filters are bit flags, so shifting left visits each from NONE to PAETH and encodes with
        // only that one.
        for (int filter = PngEncoder.NONE; filter <= PngEncoder.PAETH; filter <<= 1) {
            assertDecodes(PngEncoder.encodeWith(W, H, pixels, Quality.HIGH, filter, 0, 9), pixels, Quality.HIGH);
        }
        // An array of 3 pixels for a 37 by 5 image is rejected.
        assertThrows(IllegalArgumentException.class, () -> PngEncoder.encode(W, H, new int[3], Quality.HIGH));
    }

    @Test
    public void viewportFitsBelowTheTopAndCapsCaptureSize() {
        assertArrayEquals(new int[] {0, 76, 640, 360}, Viewport.fit(1280, 720, Viewport.STATS_STRIP));
        assertArrayEquals(new int[] {140, 60, 360, 420}, Viewport.fit(600, 700, 0));
        // captureSize shrinks 4000 by 3000 to 1280 by 960, keeping 4:3, and leaves 300 by 200 as
        // it is.
        assertArrayEquals(new int[] {1280, 960}, Viewport.captureSize(4000, 3000));
        assertArrayEquals(new int[] {300, 200}, Viewport.captureSize(300, 200));
        assertThrows(IllegalArgumentException.class, () -> Viewport.fit(0, 10, 0));
    }

    @Test
    public void twoToneMakesDarkStrokesOnLightBright() {
        int gray = 0xff303030, paper = 0xffeeeeee;
        int[] light = {paper, gray, paper, paper};
        TwoTone.apply(light, 2, 2);
        // On both pages the three majority pixels become DARK and the odd one BRIGHT, whether the
        // odd pixel is darker or lighter than the rest.
        assertArrayEquals(new int[] {TwoTone.DARK, TwoTone.BRIGHT, TwoTone.DARK, TwoTone.DARK}, light);
        int[] dark = {0xff101010, paper, 0xff101010, 0xff101010};
        TwoTone.apply(dark, 2, 2);
        assertArrayEquals(new int[] {TwoTone.DARK, TwoTone.BRIGHT, TwoTone.DARK, TwoTone.DARK}, dark);
    }

    @Test
    public void qualityParsesExactNamesAndFallsBackToText() {
        assertEquals(Quality.HIGH, Quality.parse("HIGH"));
        // Names match case-sensitively: "high" falls back to TEXT just as null does.
        assertEquals(Quality.TEXT, Quality.parse("high"));
        assertEquals(Quality.TEXT, Quality.parse(null));
        assertEquals(3, Quality.sliderPosition(Quality.HIGH));
        assertEquals(Quality.FAST, Quality.SLIDER[Quality.sliderPosition(Quality.FAST)]);
    }
}
