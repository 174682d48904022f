/*
 * A RecyclerView subclass that, whenever it is detached from its window, sets its adapter to null
 * and recycles its current item views; it behaves like a plain RecyclerView otherwise.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Passing true to swapAdapter removes and recycles the existing item views along with the
        // adapter.
        super.onDetachedFromWindow();

        // Drop the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
