/*
 * Sets a grid's column count from the width it gets, aiming at a column width close to a reference
 * width split by the requested count. The caller's count is kept in spanCount and used as the
 * preferred value each time; the computed count goes only to the base class. When the manager is
 * attached, it computes the count right away. If the view has no width yet, a one-time layout
 * listener computes it after layout.
 */
package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts the span count based on width available to account for column width
 * instead of column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A one-time listener that recomputes the span count once the view has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater( RecyclerView recyclerView ) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // The listener removes itself first, so each one added runs only once.
            View contentView = this.recyclerView;
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses the last span count stored through setSpanCount as the preferred value, and
            // leaves it stored, so a later attach starts from it again.
            ColumnGridLayoutManager.super.setSpanCount( calculateSpanCount( spanCount ) );
        }
    }

    /**
     * The count last passed to setSpanCount, used as the preferred value each time the count is
     * recomputed.
     */
    protected int spanCount;
    /**
     * Empty while detached, so calculateSpanCount then returns the preferred count unchanged.
     */
    protected WeakReference<RecyclerView> attachedRecyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager( Context context, int spanCount ) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount( int spanCount ) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow( RecyclerView recyclerView ) {
        super.onAttachedToWindow( recyclerView );
        attachedRecyclerView = new WeakReference<>(recyclerView);
        // Calls super directly, so the stored preferred count stays as the caller set it.
        super.setSpanCount( calculateSpanCount( spanCount ) );
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {
        super.onDetachedFromWindow( view, recycler );
        attachedRecyclerView = new WeakReference<>(null);
    }

    /**
     * Tries counts from the preferred count up to that count plus eight. It keeps the count whose
     * column width is nearest the target and stops once the gap starts growing. With a reference
     * width of 1200 and 3 preferred, the target is 400. For a width of 2000, counts 3, 4, 5 and 6
     * give gaps of 266, 100, 0 and 67, so it returns 5. The result is never below the preferred
     * count.
     */
    protected final int calculateSpanCount( int preferredSpanCount ) {

        RecyclerView targetView = attachedRecyclerView.get();
        if ( targetView == null ) {
            return preferredSpanCount;
        }

        // A width of zero means the view has not been laid out yet.
        if ( targetView.getWidth() == 0 ) {
            SpanCountUpdater updater = new SpanCountUpdater( targetView );
            targetView.getViewTreeObserver().addOnGlobalLayoutListener( updater );
            // Updater will set the span count later
            return preferredSpanCount;
        }

        Context context = targetView.getContext();
        if ( LayoutMetrics.isAdaptiveGrid(context) ) {
            int width = targetView.getWidth();
            int targetColumnWidth = LayoutMetrics.getReferenceWidth(context) / preferredSpanCount;
            int spanCount = preferredSpanCount;
            int previousDiscrepancy = Integer.MAX_VALUE;
            int bestSpanCount = spanCount;
            int lowDiscrepancy = Integer.MAX_VALUE;
            for(int i=0;i<9;i++) {
                int newSpanCount = spanCount + i;
                int newDiscrepancy = Math.abs((width / newSpanCount) - targetColumnWidth);
                if ( newDiscrepancy < lowDiscrepancy ) {
                    lowDiscrepancy = newDiscrepancy;
                    bestSpanCount = newSpanCount;
                } else if ( newDiscrepancy > previousDiscrepancy ) {
                    break;
                }
                previousDiscrepancy = newDiscrepancy;
            }
            return bestSpanCount;
        }

        return preferredSpanCount;
    }

}
