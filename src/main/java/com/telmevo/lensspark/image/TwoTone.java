/*
 * Converts pixels in place to pure black and white. apply computes luma values and, for mostly
 * light images, inverts them. It then builds a histogram and lets threshold pick the cut that best
 * separates two classes, Otsu's method. luma uses the same integer weights as PngEncoder.
 */
package com.telmevo.lensspark.image;

public final class TwoTone {

    public static final int DARK = 0xff000000;
    public static final int BRIGHT = 0xffffffff;

    private TwoTone() {
    }

    public static void apply(int[] pixels, int width, int height) {
        int count = width * height;
        // Invalid sizes or a short array leave the pixels untouched.
        if (width <= 0 || height <= 0 || pixels.length < count) {
            return;
        }
        int[] luminance = new int[count];
        long total = 0;
        for (int i = 0; i < count; i++) {
            luminance[i] = luma(pixels[i]);
            total += luminance[i];
        }
        // When the mean luma is above 127, dark strokes on a light ground are inverted, so they
        // come out BRIGHT on DARK.
        if (total / count > 127) {
            for (int i = 0; i < count; i++) {
                luminance[i] = 255 - luminance[i];
            }
        }

        int[] histogram = new int[256];
        for (int i = 0; i < count; i++) {
            histogram[luminance[i]]++;
        }
        int threshold = threshold(histogram, count);
        for (int i = 0; i < count; i++) {
            // A pixel exactly at the threshold becomes DARK.
            pixels[i] = luminance[i] > threshold ? BRIGHT : DARK;
        }
    }

    static int threshold(int[] histogram, int count) {
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += i * (double) histogram[i];
        }
        double backgroundSum = 0;
        int backgroundCount = 0;
        double best = -1;
        int threshold = 127;
        // Each i puts levels 0 to i in the background class. The score is the weight of both
        // classes times their squared mean difference, and the highest score wins.
        for (int i = 0; i < 256; i++) {
            backgroundCount += histogram[i];
            if (backgroundCount == 0) {
                continue;
            }
            int foregroundCount = count - backgroundCount;
            if (foregroundCount == 0) {
                // Once all pixels are in the background, no split remains; a single-level image
                // never scores, so the result stays 127.
                break;
            }
            backgroundSum += i * (double) histogram[i];
            double difference = backgroundSum / backgroundCount -
                    (sum - backgroundSum) / foregroundCount;
            double value = backgroundCount * (double) foregroundCount * difference * difference;
            if (value > best) {
                best = value;
                threshold = i;
            }
        }
        return threshold;
    }

    static int luma(int pixel) {
        return ((pixel >> 16 & 0xff) * 54 + (pixel >> 8 & 0xff) * 183 + (pixel & 0xff) * 19) >> 8;
    }
}
