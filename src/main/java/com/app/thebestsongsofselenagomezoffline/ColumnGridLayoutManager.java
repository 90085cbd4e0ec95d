package com.app.thebestsongsofselenagomezoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Similar to a plain <b>GridLayoutManager</b>, but which adjusts the span count based
 * on the width of its <b>RecyclerView</b>, so that the columns come as close as possible
 * to a reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A <b>WeakReference</b> to the recycler view that is using this layout manager.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The span count as was set by the calling object.
     */
    protected int spanCount;

    /**
     * Creates a column grid layout manager.
     *
     * @param context a context
     * @param spanCount a span count for this layout manager
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }
    /**
     * Adjusts the span count once the recycler view has been laid out.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // removeOnGlobalLayoutListener() exists only from API 16 (JELLY_BEAN). Removing the
            // listener first makes it run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(getAdjustedSpanCount(spanCount));
        }

    }

    /**
     * Gets the span count that suits the width of the recycler view. While the width is
     * not yet known, the given span count is returned and the adjustment is done after layout.
     */
    protected final int getAdjustedSpanCount(final int spanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        // Without an attached view the count stays as given.
        if (recyclerView == null) { return spanCount; }

        // A width of 0 means the view is not laid out yet. The listener repeats the adjustment
        // afterwards.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView)
            );
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.hasReferenceWidth(context)) {

            final int width = recyclerView.getWidth();
            // The display's reference width split into spanCount columns. With a reference of 1080
            // and spanCount 2 this gives 540. For a 1600 px view, 2 columns are 800 wide (off by
            // 260), 3 are 533 (off by 7) and 4 are 400 (off by 140), so 3 is chosen.
            final int referenceColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
            int currentResult = spanCount;
            int currentDelta = Integer.MAX_VALUE;

            // Tries up to nine column counts and stops once the column width moves away
            // from the reference width again
            for (int i = 0, newColumnWidth; i < 9; i++) {

                newColumnWidth = width / (spanCount + i);
                int widthDelta = Math.abs(newColumnWidth - referenceColumnWidth);

                // An equal difference changes nothing and the search goes on.
                if (widthDelta < currentDelta) {
                    currentResult = spanCount + i;
                    currentDelta = widthDelta;
                } else if (widthDelta > currentDelta)
                    return currentResult;
            }

            return currentResult;
        }

        return spanCount;
    }

    /**
     * Keeps a reference to the recycler view and adjusts the span count to its width.
     */
    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(getAdjustedSpanCount(spanCount));
    }

    /**
     * Drops the reference to the recycler view.
     */
    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count at the <b>GridLayoutManager</b> level and stores it in this
     * object, where it is used as the base for later adjustments.
     */
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // The adjustments set their count through super.setSpanCount(), so this field keeps the
        // caller's count. GridLayoutManager's constructor calls setSpanCount(), which fills it.
        this.spanCount = spanCount;
    }

}
