/*
 * Lists the grayscale depths the user can pick, with a display label for each and a slider order.
 * bitDepth is what PngEncoder reads to choose between palette and grayscale output.
 */
package com.telmevo.lensspark.image;

public enum Quality {
    FAST(2),
    BALANCED(4),
    HIGH(8),
    TEXT(1);

    /**
     * Slider order runs by ascending bit depth, and positions are indexes into this array.
     */
    public static final Quality[] SLIDER = {TEXT, FAST, BALANCED, HIGH};

    public final int bitDepth;

    Quality(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public String label() {
        switch (this) {
            case FAST:
                // Each gray count is 2 to the power of bitDepth.
                return "Fast \u00b7 4 grays";
            case BALANCED:
                return "Balanced \u00b7 16 grays";
            case HIGH:
                return "High \u00b7 256 grays";
            default:
                return "Text \u00b7 e-book";
        }
    }

    public static int sliderPosition(Quality quality) {
        for (int index = 0; index < SLIDER.length; index++) {
            if (SLIDER[index] == quality) {
                return index;
            }
        }
        // Returns 0, which is TEXT, when quality is null or missing from SLIDER.
        return 0;
    }

    public static Quality parse(String value) {
        for (Quality quality : values()) {
            // Matching is exact and case-sensitive, so null or any unknown name falls back to
            // TEXT.
            if (quality.name().equals(value)) {
                return quality;
            }
        }
        return TEXT;
    }
}
