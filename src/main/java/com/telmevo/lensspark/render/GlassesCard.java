/*
 * Draws a fresh 640×480 black bitmap for the glasses: the status_logo resource on the left, a
 * small brand line and a larger heading beside it, a hint below and a short local time at the
 * bottom. The Kind picks the heading and hint text through heading and hint and, only for
 * NOT_CONNECTED, dims the logo. All positions and sizes are fixed pixel values.
 */
package com.telmevo.lensspark.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telmevo.lensspark.R;
import com.telmevo.lensspark.image.Viewport;

import java.text.DateFormat;
import java.util.Date;

/** Bitmaps pushed to the glasses while sharing isn't running: the bundled status logo
 *  beside a white heading, a hint for the phone, and the time the card was drawn. */
public final class GlassesCard {

    public enum Kind { READY, STOPPED, NOT_CONNECTED }

    private GlassesCard() {}

    public static Bitmap render(Context context, Kind kind) {
        Bitmap bitmap = Bitmap.createBitmap(Viewport.WIDTH, Viewport.HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_logo);
        Paint logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (kind == Kind.NOT_CONNECTED) {
            // Not connected is still a state change, but it should be visibly quieter than
            // Ready/Stopped so the three cards are not flattened into the same hierarchy.
            ColorMatrix logoColor = new ColorMatrix();
            // Saturation 0 turns the logo gray first; the concatenated matrix then scales red,
            // green and blue to 40% with alpha untouched, so a white pixel (255) ends near 102.
            logoColor.setSaturation(0f);
            logoColor.postConcat(new ColorMatrix(new float[] {
                    0.4f, 0, 0, 0, 0,
                    0, 0.4f, 0, 0, 0,
                    0, 0, 0.4f, 0, 0,
                    0, 0, 0, 1, 0,
            }));
            logoPaint.setColorFilter(new ColorMatrixColorFilter(logoColor));
        }
        // A 140×140 box; with a null source rectangle drawBitmap scales the whole decoded logo
        // into it, stretching it if its aspect ratio differs.
        Rect logoRect = new Rect(40, 90, 180, 230);
        canvas.drawBitmap(logo, null, logoRect, logoPaint);
        // The decoded logo is only needed for this one draw, and its pixels are already on the
        // card.
        logo.recycle();

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        textPaint.setTextSize(30);
        // x 205 starts just right of the logo box, which ends at 180; the y values are text
        // baselines.
        canvas.drawText("LensSpark", 205, 132, textPaint);

        // One solid heading; these cards are about presence/absence, not a severity
        // spectrum.
        textPaint.setTextSize(42);
        canvas.drawText(heading(kind), 205, 188, textPaint);

        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setTextSize(30);
        canvas.drawText(hint(kind), 40, 320, textPaint);

        textPaint.setTextSize(22);
        // Short time format in the device's default locale, taken when the card is drawn rather
        // than when it is shown.
        String stamp = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        canvas.drawText("Updated at " + stamp, 40, 450, textPaint);
        return bitmap;
    }

    /**
     * NOT_CONNECTED reaches the default branch; a null kind throws NullPointerException from the
     * switch.
     */
    static String heading(Kind kind) {
        switch (kind) {
            case READY: return "Ready to share";
            case STOPPED: return "Sharing stopped";
            default: return "Not connected";
        }
    }

    static String hint(Kind kind) {
        switch (kind) {
            case READY:
            case STOPPED: return "On phone: Share screen";
            default: return "On phone: Connect";
        }
    }
}
