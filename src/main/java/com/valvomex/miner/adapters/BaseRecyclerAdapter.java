package com.valvomex.miner.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adapter whose rows open the context menu of BaseViewHolder. It remembers the position of the
 * row that was long-pressed last, so a context-menu action knows which item it applies to.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private int longClickItemPosition = RecyclerView.NO_POSITION;

    /**
     * NO_POSITION until a row has been long-pressed.
     */
    public int getLongClickItemPosition() {
        return longClickItemPosition;
    }

    public void setLongClickItemPosition(int position) {
        longClickItemPosition = position;
    }

    /**
     * Records the position when the row itself is long-pressed. The listener returns false, so
     * the context menu still opens.
     */
    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                setLongClickItemPosition(holder.getAdapterPosition());
                return false;
            }
        });
    }
}
