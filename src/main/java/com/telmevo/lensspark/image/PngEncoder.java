/*
 * Turns an Android bitmap into PNG bytes in grayscale, using 1, 2, 4 or 8 bits per pixel as the
 * Quality says. The public encode reads ARGB pixels, encodes them several times with different row
 * filter sets and Deflater strategies, and keeps the shortest result. encodeWith does the real
 * work: it writes the signature and the IHDR chunk, then a gray PLTE for depths below 8. It then
 * packs each row, picks a filter for each row and deflates everything into a single IDAT chunk.
 * Working buffers are zeroed once they are no longer needed.
 */
package com.telmevo.lensspark.image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class PngEncoder {

    /**
     * Every PNG file begins with these eight bytes, so they are written first.
     */
    private static final byte[] SIGNATURE = new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Each flag's bit position equals the PNG filter type byte (0 to 4), so encodeWith can test a
     * filter with 1 << filter.
     */
    static final int NONE = 1;
    static final int SUB = 1 << 1;
    static final int UP = 1 << 2;
    static final int AVERAGE = 1 << 3;
    static final int PAETH = 1 << 4;
    static final int ALL = NONE | SUB | UP | AVERAGE | PAETH;

    private PngEncoder() {
    }

    public static byte[] encode(Bitmap bitmap, Quality quality) throws IOException {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return encode(bitmap.getWidth(), bitmap.getHeight(), pixels, quality);
        } finally {
            // The copied pixel array is wiped even if encoding throws.
            Arrays.fill(pixels, 0);
        }
    }

    static byte[] encode(int width, int height, int[] gray, Quality quality) throws IOException {
        // All variants use BEST_COMPRESSION and only the smallest survives, so encoding costs two
        // or three full passes.
        byte[] plain = encodeVariant(width, height, gray, quality, false);
        byte[] filtered = encodeVariant(width, height, gray, quality, true);
        byte[] best = smaller(plain, filtered);
        if (quality.bitDepth == 8) {
            // This extra trial with all five filters is only made for 8-bit output.
            best = smaller(best, encodeWith(width, height, gray, quality, ALL, Deflater.FILTERED,
                    Deflater.BEST_COMPRESSION));
        }
        return best;
    }

    private static byte[] smaller(byte[] first, byte[] second) {
        // Ties keep first, and the losing array is zeroed, so callers must not reuse either
        // argument.
        byte[] result = second.length < first.length ? second : first;
        Arrays.fill(result == first ? second : first, (byte) 0);
        return result;
    }

    /** Encodes with only the NONE filter, or with NONE, SUB and UP when {@code filtered} is set. */
    static byte[] encodeVariant(int width, int height, int[] gray, Quality quality, boolean filtered)
            throws IOException {
        return encodeWith(width, height, gray, quality, filtered ? NONE | SUB | UP : NONE,
                Deflater.DEFAULT_STRATEGY, Deflater.BEST_COMPRESSION);
    }

    static byte[] encodeWith(
            int width,
            int height,
            int[] gray,
            Quality quality,
            int filters,
            int strategy,
            int level
    ) throws IOException {
        // levels and maximum follow from the depth; for example, depth 2 gives levels 4 and
        // maximum 3.
        int bits = quality.bitDepth;
        int levels = 1 << bits;
        int maximum = levels - 1;
        boolean indexed = bits < 8;
        if (width <= 0 || height <= 0 || gray.length != width * height) {
            throw new IllegalArgumentException("Pixel dimensions do not match");
        }
        if ((filters & ALL) == 0) {
            throw new IllegalArgumentException("No row filter enabled");
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE);

        ByteArrayOutputStream header = new ByteArrayOutputStream(13);
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.writeByte(bits);
        // Color type 3 (palette) for depths below 8 and type 0 (grayscale) for 8; the three zeros
        // that follow are the compression, filter and interlace methods.
        headerData.writeByte(indexed ? 3 : 0);
        headerData.writeByte(0);
        headerData.writeByte(0);
        headerData.writeByte(0);
        writeChunk(png, "IHDR", header.toByteArray());

        if (indexed) {
            byte[] palette = new byte[levels * 3];
            for (int i = 0; i <= maximum; i++) {
                // Spreads the palette evenly over 0 to 255; maximum 3 gives 0, 85, 170 and 255.
                int value = i * 255 / maximum;
                Arrays.fill(palette, i * 3, i * 3 + 3, (byte) value);
            }
            writeChunk(png, "PLTE", palette);
        }

        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(level);
        deflater.setStrategy(strategy);
        // Rounds up to whole bytes; width 10 at 2 bits gives (20 + 7) / 8 = 3.
        int rowBytes = (width * bits + 7) / 8;
        // previous starts as all zeros, which is what PNG filters assume above the first row.
        byte[] previous = new byte[rowBytes];
        byte[] current = new byte[rowBytes];
        // Each candidate has a leading filter type byte followed by the filtered row.
        byte[][] candidates = new byte[5][rowBytes + 1];

        try (DeflaterOutputStream output = new DeflaterOutputStream(compressed, deflater)) {
            for (int y = 0; y < height; y++) {
                // current is a recycled buffer from the swap below, and pixels are OR-ed in, so it
                // must be cleared first.
                Arrays.fill(current, (byte) 0);
                for (int x = 0; x < width; x++) {
                    int pixel = gray[y * width + x];
                    // The weights sum to 256, so >> 8 gives a luma of 0 to 255; that value is then
                    // scaled to 0 to maximum with rounding, so luma 128 at maximum 3 gives (384 +
                    // 127) / 255 = 2.
                    int value = ((((pixel >> 16 & 0xff) * 54
                            + (pixel >> 8 & 0xff) * 183
                            + (pixel & 0xff) * 19) >> 8) * maximum + 127) / 255;
                    int bitIndex = x * bits;
                    // Packs the leftmost pixel into the high bits; at 2 bits, x = 1 has bitIndex 2
                    // and shift 8 - 2 - 2 = 4.
                    current[bitIndex / 8] |= (byte) (value << (8 - bits - bitIndex % 8));
                }
                byte[] selected = null;
                long smallest = Long.MAX_VALUE;
                for (int filter = 0; filter < 5; filter++) {
                    if ((filters & (1 << filter)) == 0) {
                        continue;
                    }
                    byte[] candidate = candidates[filter];
                    candidate[0] = (byte) filter;
                    long cost = 0;
                    for (int index = 0; index < rowBytes; index++) {
                        int raw = current[index] & 0xff;
                        // The left neighbor is one byte back, which matches PNG's one-byte pixel
                        // step for every depth used here.
                        int left = index == 0 ? 0 : current[index - 1] & 0xff;
                        int up = previous[index] & 0xff;
                        int upLeft = index == 0 ? 0 : previous[index - 1] & 0xff;
                        int predictor;
                        switch (filter) {
                            case 1:
                                predictor = left;
                                break;
                            case 2:
                                predictor = up;
                                break;
                            case 3:
                                // Floor average, as PNG's Average filter defines it.
                                predictor = (left + up) >> 1;
                                break;
                            case 4:
                                predictor = paeth(left, up, upLeft);
                                break;
                            default:
                                predictor = 0;
                        }
                        candidate[index + 1] = (byte) (raw - predictor);
                        // The cost is the sum of the absolute values of the residuals read as
                        // signed bytes; the strict < below means ties go to the lowest filter
                        // number.
                        cost += Math.abs(candidate[index + 1]);
                    }
                    if (cost < smallest) {
                        smallest = cost;
                        selected = candidate;
                    }
                }
                // selected is never null, because the earlier flag check guarantees at least one
                // enabled filter.
                output.write(selected);
                byte[] swap = current;
                current = previous;
                // After the swap, this row becomes previous for the next row.
                previous = swap;
            }
        } finally {
            Arrays.fill(previous, (byte) 0);
            Arrays.fill(current, (byte) 0);
            for (byte[] candidate : candidates) {
                Arrays.fill(candidate, (byte) 0);
            }
            // Releases the Deflater's native resources. The try-with-resources has already
            // finished the stream, so compressed holds complete data.
            deflater.end();
        }

        writeChunk(png, "IDAT", compressed.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static int paeth(int left, int up, int upLeft) {
        // PNG's Paeth predictor; on ties it prefers left, then up, then upLeft.
        int prediction = left + up - upLeft;
        int distanceLeft = Math.abs(prediction - left);
        int distanceUp = Math.abs(prediction - up);
        int distanceUpLeft = Math.abs(prediction - upLeft);
        if (distanceLeft <= distanceUp && distanceLeft <= distanceUpLeft) {
            return left;
        }
        return distanceUp <= distanceUpLeft ? up : upLeft;
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data)
            throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        DataOutputStream output = new DataOutputStream(png);
        // The length counts only the data; the CRC covers the type and the data but not the
        // length.
        output.writeInt(data.length);
        output.write(name);
        output.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        output.writeInt((int) crc.getValue());
    }
}
