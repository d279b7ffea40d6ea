/*
 * Backs a reorderable dashboard of currency cards. Each card is either shown, with balance, hash
 * rate, shares and a progress bar, or hidden, with a compact row. Clicks on a card's show or hide
 * control emit its position through a subject, and the subscriber toggles the card and moves it
 * into the shown block or to the end. Dragging is limited to the shown block. Every reorder,
 * toggle or list swap goes through cacheData, which persists a copy through DBHelper off the main
 * thread. The list, context and subjects are static, so constructing another adapter replaces them
 * for all instances.
 */
package com.valvomex.miner.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.models.CurrencyHashRate;
import com.valvomex.miner.models.TooltipResult;
import com.valvomex.miner.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class DragnDropAdapter extends RecyclerView.Adapter<DragnDropAdapter.MyViewHolder> implements DraggableItemAdapter<DragnDropAdapter.MyViewHolder> {

    /**
     * Static and read directly by MyViewHolder listeners; the constructor and changeData swap it
     * for the caller's list without copying it.
     */
    private static List<BoardCurrencyItem> data;
    private static Context context;
    /**
     * Holders push adapter positions here. PublishSubject delivers on the emitting thread, so
     * showElement runs on the thread of the click.
     */
    private static PublishSubject<Integer> showCurrency;
    /**
     * Nothing in this class subscribes. Tooltip requests reach callers through getTooltipClick,
     * and values emitted before anyone subscribes are dropped.
     */
    private static PublishSubject<TooltipResult> showTooltip;
    private int colorInActive;
    private int colorActive;
    /**
     * Decimal places used for coin-unit balances, keyed by display name after aliasing; a missing
     * key falls back to 8. For example, "mro" is shown as "xmr" and gets 12 places.
     */
    private static final HashMap<String, Integer> precision = new HashMap<String, Integer>(){{
        put("bcn", 8);  put("xdn", 8);
        put("aeon", 12);
        put("btc", 8);  put("eth", 12);
        put("xmr", 12); put("xmo", 12);
        put("zec", 8);  put("etc", 12);
        put("ltc", 8);
        put("fcn", 12);
    } };

    public DragnDropAdapter(List<BoardCurrencyItem> arr, Context context) {
        setHasStableIds(true);
        this.data = arr;
        this.context = context;
        showCurrency = PublishSubject.create();
        showTooltip = PublishSubject.create();
        colorInActive = ContextCompat.getColor(context, R.color.colorNotMining);
        colorActive = ContextCompat.getColor(context, R.color.colorMining);

        // Exceptions from showElement are caught inside the consumer; otherwise a throwing onNext
        // would dispose the subscription and later toggles would be ignored.
        showCurrency.subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer s) throws Exception {
                try {
                    showElement(s);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });
    }

    synchronized public List<BoardCurrencyItem> getData() {
        return data;
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).getName().hashCode(); // need to return stable (= not change even after reordered) value
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_dashboard2, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Gives every item a fresh rate built only from its name and redraws the list. Unlike the
     * reorder paths, this does not call cacheData.
     */
    synchronized public void miningStopped() {
        synchronized (data) {
            for (BoardCurrencyItem currency : data) {
                currency.setRate(new CurrencyHashRate(currency.getName()));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * @param position item position.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder,  int position) {
        BoardCurrencyItem cur = data.get(position);

        // The aliases "mro" to "xmr" and "duck" to "xdn" affect only the displayed name and the
        // precision lookup. The raw name is still used for the "dsh" checks, ids and tooltips.
        String curName = new String(cur.getName());

        if (curName.equals("mro"))  {
            curName = "xmr";
        } else {
            if (curName.equals("duck")) {
                curName = "xdn";
            }
        }

        holder.name.setText(curName);
        holder.tvName2.setText(curName);
        // A miners count of -1 is treated as not mining: the pulse stops, the worker text is
        // cleared and the inactive color is applied.
        if (cur.getRate().getMinersCount() == -1) {
            holder.stopAnimMining();
            holder.tvWorkers.setText("");
            holder.tvWCount.setText("");
            holder.icMiningActive.setBackgroundColor(colorInActive);
            holder.icMiningActive2.setBackgroundColor(colorInActive);
        } else {
            holder.startAnimMining();
            holder.tvWorkers.setText(context.getString(R.string.aactiveWorkers));
            holder.tvWCount.setText("" + cur.getRate().getMinersCount());
            holder.icMiningActive.setBackgroundColor(colorActive);
            holder.icMiningActive2.setBackgroundColor(colorActive);
        }
        if (cur.isShown()) {
            holder.llHidden.setVisibility(View.GONE);
            holder.llShown.setVisibility(View.VISIBLE);

            String balanceVal;
            // With no dollar price, the coin balance is formatted to the currency's precision, for
            // example 1.5 with 12 places gives "1.500000000000". Commas are replaced with dots
            // because String.format follows the default locale and the split below expects a dot.
            if (cur.getDollarPrice() == null) {
                holder.ivDollarPrice.setColorFilter(colorInActive,  PorterDuff.Mode.SRC_ATOP);
                Integer places;
                places = (precision.get(curName) == null ) ? 8  : precision.get(curName);
                String format = "%." + places + "f";
                balanceVal = String.format(format, Double.valueOf(cur.getAccountBalance())).replace(",", ".");
            } else {
                // A dollar price always uses two decimals, so 3.456 becomes "3.46".
                holder.ivDollarPrice.setColorFilter(colorActive,  PorterDuff.Mode.SRC_ATOP);
                Integer roundUsd =  2;
                String format = "%." + roundUsd + "f";
                balanceVal = String.format(format, cur.getDollarPrice()).replace(",", ".");
            }


            try {

                // The whole part and the fraction go into separate views, so "1.50" becomes "1"
                // and ".50". Output with no dot, such as "NaN", makes index 1 throw, and the catch
                // shows "0" and ".0" instead.
                holder.tvCurBalance.setText(balanceVal.split("\\.")[0]);
                holder.tvCurBalance1.setText('.' + balanceVal.split("\\.")[1]);
            } catch (Exception ex) {
                holder.tvCurBalance.setText("0");
                holder.tvCurBalance1.setText(".0");
            }

            holder.tvHash.setText(String.format("%.2f", Double.valueOf(cur.getRate().getHashrate())));
            Double balance;

            // The same "dsh" scaling is applied in getUnconfProgress, so the text and the bar
            // agree; 25000 becomes 2.5.
            if (cur.getName().equals("dsh")) {
                balance = cur.getUnconfBalance() / 10000.0;
            } else {
                balance = cur.getUnconfBalance();
            }

            holder.tvUnBalance.setText(Utils.doubleToString(balance, 2, 8).replace(",", "."));
            holder.tvGBalance.setText(getGoodShares(cur));
            holder.tvBBalance.setText(getBadShares(cur));
        } else {
            holder.llHidden.setVisibility(View.VISIBLE);
            holder.llShown.setVisibility(View.GONE);
        }
        // The bar is set for hidden cards too. It shows the unconfirmed balance as a percentage of
        // the minimum: 0.5 of 2 gives 25, and ProgressBar clamps values above the max of 100.
        holder.progress.setMax(100);
        holder.progress.setProgress(getUnconfProgress(cur));
        // The help-icon pulse starts on every bind and is cancelled in onViewRecycled.
        holder.startAnim();
    }

    /**
     * Any exception while reading or dividing the balances yields 0, so binding still completes.
     */
    private int getUnconfProgress(BoardCurrencyItem cur) {
        try {
            Double unconf;
            if (cur.getName().equals("dsh")) {
                unconf = cur.getUnconfBalance() / 10000.0;
            } else {
                unconf = cur.getUnconfBalance();
            }
            return (int) (unconf / cur.getMinUnconfBalance() * 100);
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void onViewRecycled(MyViewHolder holder) {
        // Both animators repeat forever, so they are cancelled before the holder is reused for
        // another item.
        holder.stopAnim();
        holder.stopAnimMining();
        super.onViewRecycled(holder);
    }

    /**
     * A count of -1 is shown as "0"; the same rule applies to good shares below.
     */
    private String getBadShares(BoardCurrencyItem cur) {
        return cur.getShares().getBadShares() == -1 ? "0" : "" + cur.getShares().getBadShares();
    }

    private String getGoodShares(BoardCurrencyItem cur) {
        return cur.getShares().getGoodShares() == -1 ? "0" : "" + cur.getShares().getGoodShares();
    }

    /**
     * Takes the caller's list itself as the new static data, persists it and redraws every row.
     */
    synchronized public void changeData(List<BoardCurrencyItem> arrItems) {
        this.data = arrItems;
        cacheData();
        notifyDataSetChanged();
    }

    /**
     * The drag library calls this as the item passes over other rows. For example, moving 0 to 2
     * in [A,B,C] removes A to leave [B,C], then inserts it at 2 to give [B,C,A]. Each step is
     * persisted.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        synchronized (data) {
            if (fromPosition != toPosition) {
                final BoardCurrencyItem item = data.remove(fromPosition);
                data.add(toPosition, item);
                cacheData();
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    /**
     * The item is flipped and removed before the target is computed, so it never counts itself. A
     * shown item goes right after the last shown one: toggling C in [A*,B*,C,D] gives
     * [A*,B*,C*,D]. A hidden item goes to the end: hiding A gives [B*,C,D,A]. A position of -1
     * from getAdapterPosition throws at data.get and is caught by the subscriber.
     */
    synchronized private void showElement(int pos) {
        boolean show = !data.get(pos).isShown();
        data.get(pos).setShown(show);
        final BoardCurrencyItem item = data.remove(pos);
        try {
             data.add(show ? getLastShowItemPosition() + 1 : data.size(), item);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cacheData();
        notifyDataSetChanged();

    }

    /**
     * Scans from the end and returns -1 when no item is shown; getFirstShowItemPosition below
     * scans from the start in the same way.
     */
    synchronized private int getLastShowItemPosition() {
        for (int i = data.size() - 1; i >= 0 ; i--)
            if (data.get(i).isShown())
                return i;
        return  -1;
    }

    synchronized private int getFirstShowItemPosition() {
        for (int i = 0; i < data.size(); i++)
            if (data.get(i).isShown())
                return  i;
        return  -1;
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // Uses the holder's current adapter position rather than the position argument, and only
        // shown cards can start a drag.
        return data.get(holder.getAdapterPosition()).isShown();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        return  getRange();
    }

    /**
     * Spans the first through the last shown item. showElement inserts shown items right after the
     * last shown one, which keeps them in one block at the top. With nothing shown, the range
     * collapses to 0..0.
     */
    private ItemDraggableRange getRange() {
        int start = getFirstShowItemPosition();
        int end = getLastShowItemPosition();
        if (start == -1) start = 0;
        if (end == -1) end = 0;
        return  new ItemDraggableRange(start, end);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop is accepted; the draggable range already keeps moves inside the shown block.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }


    private interface Draggable extends DraggableItemConstants {
    }


    /**
     * Inner, not static, so listeners can call notifyItemChanged on the adapter; they look items
     * up by the current adapter position in the static data.
     */
    public class MyViewHolder extends AbstractDraggableItemViewHolder {


        ProgressBar progress;
        TextView name, tvName2, tvCurBalance, tvCurBalance1, tvHash, tvWorkers, tvWCount;
        TextView tvUnBalance, tvGBalance, tvBBalance;
        View icMiningActive, icMiningActive2, llShowIt, ivHideIt, llHidden, llShown, ivHelp;
        ImageView ivDollarPrice;

        /**
         * Pulses the help icon's alpha between 0.3 and 1 over 1.5 s, reversing forever.
         * animatorMining does the same for both mining indicators over 1.2 s.
         */
        private ValueAnimator animator;
        private ValueAnimator animatorMining;

        public MyViewHolder(View v) {
            super(v);
            progress = (ProgressBar) v.findViewById(R.id.progressBar);
            name = (TextView) v.findViewById(R.id.tvName);
            tvName2 = (TextView) v.findViewById(R.id.tvName2);
            tvCurBalance = (TextView) v.findViewById(R.id.tvCurBalance);
            tvCurBalance1 = (TextView) v.findViewById(R.id.tvCurBalance1);
            tvHash = (TextView) v.findViewById(R.id.tvHash);
            tvWorkers = (TextView) v.findViewById(R.id.tvWorkers);
            tvWCount = (TextView) v.findViewById(R.id.tvWCount);

            tvUnBalance = (TextView) v.findViewById(R.id.tvUnBalance);
            tvGBalance = (TextView) v.findViewById(R.id.tvGBalance);
            tvBBalance = (TextView) v.findViewById(R.id.tvBBalance);


            icMiningActive = v.findViewById(R.id.icMiningActive);
            icMiningActive2 = v.findViewById(R.id.icMiningActive2);
            llShowIt = v.findViewById(R.id.llShowIt);
            ivHideIt = v.findViewById(R.id.ivHideIt);

            llHidden = v.findViewById(R.id.llHidden);
            llShown = v.findViewById(R.id.llShown);
            ivHelp = v.findViewById(R.id.ivHelp);
            ivDollarPrice = (ImageView) v.findViewById(R.id.ivDollarPrice);

            // The show and hide controls emit the same position. showElement toggles the flag, so
            // either one flips the card's state.
            llShowIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCurrency.onNext(getAdapterPosition());
                }
            });

            ivHideIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCurrency.onNext(getAdapterPosition());
                }
            });

            ivHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emits the clicked view and the raw item name in lower case; the display
                    // aliases are not applied here.
                    showTooltip.onNext(new TooltipResult(view, data.get(getAdapterPosition()).getName().toLowerCase()));
                }
            });

            animator = ValueAnimator.ofFloat(0.3f, 1f);
            animator.setDuration(1500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ivHelp.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            animatorMining = ValueAnimator.ofFloat(0.3f, 1f);
            animatorMining.setDuration(1200);
            animatorMining.setRepeatCount(ValueAnimator.INFINITE);
            animatorMining.setRepeatMode(ValueAnimator.REVERSE);
            animatorMining.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    icMiningActive.setAlpha((Float) animation.getAnimatedValue());
                    icMiningActive2.setAlpha((Float) animation.getAnimatedValue());
                }
            });

            // Switches the card between coin units and a dollar value. For example, a balance of
            // 0.5 with getBtcToUsd of 8000 stores 4000.0, and a second tap sets it back to null.
            // The change is stored only on the live item and is not passed to cacheData.
            ivDollarPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final BoardCurrencyItem cur = data.get(getAdapterPosition());
                    if (cur.getDollarPrice() == null) {
                        cur.setDollarPrice(Double.valueOf(cur.getAccountBalance()) * cur.getBtcToUsd().doubleValue());
                    } else {
                        cur.setDollarPrice(null);
                    }
                    notifyItemChanged(getAdapterPosition());
                }
            });
            // Tints the progress bar with the mining color; any exception here is swallowed so
            // construction of the holder continues.
            try {
                progress.getProgressDrawable().setColorFilter(
                        ContextCompat.getColor(context, R.color.colorMining), PorterDuff.Mode.SRC_ATOP);
            } catch (Exception ex) {}
        }

        public void startAnim() {
            animator.start();
        }

        public void stopAnim() {
            animator.cancel();
        }

        public void startAnimMining() {
            animatorMining.start();
        }

        public void stopAnimMining() {
            animatorMining.cancel();
        }
    }

    /**
     * Copies the list on the calling thread, which is the one that changes it, and persists the
     * copy on a computation thread. Rates are reset on the copies only, so the live list keeps its
     * hash rates while saved entries hold name-only rates. The save result and any error are
     * ignored.
     */
    private synchronized void cacheData() {
        final List<BoardCurrencyItem> copy = cloneList(data);
        Observable
                .fromCallable(new Callable<List<BoardCurrencyItem>>() {
                    @Override
                    public List<BoardCurrencyItem> call() throws Exception {
                        return copy;
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map(new Function<List<BoardCurrencyItem>, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull List<BoardCurrencyItem> boardCurrencyItems) throws Exception {
                        for (BoardCurrencyItem item : boardCurrencyItems) {
                            item.setRate(new CurrencyHashRate(item.getName()));
                        }
                        return DBHelper.setDashboard(boardCurrencyItems);
                    }

                }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean aBoolean) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
            }
        });
    }

    /**
     * Builds a new list of the same size from each item's copy constructor. Because the method is
     * static synchronized, it locks on the class object, not on the adapter instance that the
     * other synchronized methods use.
     */
    public static synchronized List<BoardCurrencyItem> cloneList(List<BoardCurrencyItem> initial) {
        List<BoardCurrencyItem> clonedList = new ArrayList<BoardCurrencyItem>(initial.size());
        for (BoardCurrencyItem piece : initial) {
            clonedList.add(new BoardCurrencyItem(piece));
        }
        return clonedList;
    }

    /**
     * Returns whatever subject the latest constructor created, so a subscriber taken before
     * another adapter is built stops receiving clicks from the new one.
     */
    public Observable<TooltipResult> getTooltipClick() {
        return showTooltip;
    }
}
