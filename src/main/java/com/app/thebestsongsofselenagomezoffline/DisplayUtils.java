package com.app.thebestsongsofselenagomezoffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The reference width of ColumnGridLayoutManager: the width that the span count it is given is
 * meant for, which is the display's width in portrait, its shorter side in pixels.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the display's size is known.
     */
    public static boolean hasReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics != null && metrics.widthPixels > 0 && metrics.heightPixels > 0;
    }

    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
