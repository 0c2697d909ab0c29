/*
 * A RecyclerView whose constructors only forward to the superclass and which, once the standard
 * detach handling has run, swaps its adapter for null and recycles its current item views, so
 * after reattaching it shows nothing until an adapter is set again.
 */
package com.valterio.djnofinasia.fulloffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
