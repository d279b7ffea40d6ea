/*
 * Runs a two-page tutorial: a ViewPager backed by TutorialPagerAdapter shows each TutorialItem's
 * image, title and text. The one button moves to the next page, or on the last page opens
 * MainActivityNew and finishes. Skip goes straight to MainActivityNew. Creating the screen stores
 * the current version code through DBHelper. IndicatorAdapter keeps one active indicator by
 * remembering the index it last activated.
 */
package com.valvomex.miner.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valvomex.miner.DBHelper;
import com.valvomex.miner.R;
import com.valvomex.miner.models.IndicatorItem;
import com.valvomex.miner.models.TutorialItem;
import com.valvomex.miner.views.IndicatorView;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {

    private ViewPager pager;
    private TutorialPagerAdapter adapter;
    private Button btn;
    private TextView tvSkip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        initView();
        // The version code is stored as soon as the screen is created, before the user finishes or
        // skips the tutorial.
        DBHelper.saveVersionCode(getCurrentVersion());
    }

    private void initView() {
        pager = (ViewPager) findViewById(R.id.pager);
        btn = (Button) findViewById(R.id.btn);
        tvSkip = (TextView) findViewById(R.id.tvSkip);

        // List order is page order. With two items the count is 2, so index 1 is both the last
        // page and the page instantiateItem loads as a GIF.
        List<TutorialItem> data = new ArrayList<>();
        data.add(new TutorialItem(R.drawable.screen_4, getString(R.string.tut4), getString(R.string.tut4Title)));
        data.add(new TutorialItem(R.drawable.wallet_intro, getString(R.string.tut5), getString(R.string.tut5Title)));

        adapter = new TutorialPagerAdapter(data, this);
        pager.setAdapter(adapter);
        // Skip and the final button both finish this activity after starting MainActivityNew, so
        // Back does not return to the tutorial.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TutorialActivity.this, MainActivityNew.class));
                finish();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With two pages: on page 0, 0 < 1 so the pager advances; on page 1 the test fails
                // and the main screen opens.
                if (pager.getCurrentItem() < adapter.getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    startActivity(new Intent(TutorialActivity.this, MainActivityNew.class));
                    finish();
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The label changes only on page selection, done on the last page and next
                // otherwise, so until the first swipe or click the button shows the layout's own
                // text.
                if (position == pager.getAdapter().getCount() - 1) {
                    btn.setText(getString(R.string.done));
                } else {
                    btn.setText(getString(R.string.next));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initIndicator() {

    }

    /**
     * Each page's object is its inflated root view, which lets isViewFromObject compare by
     * identity and destroyItem remove it directly.
     */
    class TutorialPagerAdapter extends PagerAdapter {

        private List<TutorialItem> data;
        private LayoutInflater inflater;
        private Context context;

        public TutorialPagerAdapter(List<TutorialItem> data, Context context) {
            this.data = data;
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The cast requires the item_tutorial root to be a PercentRelativeLayout; any other
            // object passed in throws ClassCastException.
            return view == (PercentRelativeLayout) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TutorialItem item = data.get(position);
            // The view is inflated without attaching it and then added explicitly, because the
            // pager expects the adapter to add each page to the container.
            View v = inflater.inflate(R.layout.item_tutorial, container, false);
            TextView text = (TextView) v.findViewById(R.id.tvText);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            text.setText(item.getText());
            tvTitle.setText(item.getTitle());

            ImageView image = (ImageView) v.findViewById(R.id.ivImage);
            // Position 1 is loaded through Glide as an animated GIF, with DiskCacheStrategy.SOURCE
            // caching the source data. Every other position is set as a plain drawable resource.
            if (position == 1) {
                Glide.with(context).load(item.getImage())
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(image);
            } else {
                image.setImageResource(item.getImage());
            }
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, with the same
            // PercentRelativeLayout cast.
            container.removeView((PercentRelativeLayout) object);
        }

    }

    /**
     * changeItemActive only flips model flags; the indicator views show them when rebound in
     * onBindViewHolder.
     */
    class IndicatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<IndicatorItem> data;
        private LayoutInflater inflater;
        /**
         * Starts at 0, so item 0 is treated as the active one at first. The first changeItemActive
         * call therefore needs a non-empty list.
         */
        private int prevActiveItem;

        public IndicatorAdapter(List<IndicatorItem> data, Context context) {
            this.data = data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.prevActiveItem = 0;
        }

        @Override
        public long getItemId(int position) {
            // Each item's id is its position.
            return position;
        }

        public void changeItemActive(int pos) {
            data.get(prevActiveItem).setActive(false);
            data.get(pos).setActive(true);
            prevActiveItem = pos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null parent means the item root's layout_ attributes are not
            // applied.
            return new Holder(inflater.inflate(R.layout.item_indicator, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
            Holder holder = (Holder) h;
            holder.indicator.setActive(data.get(position).isActive());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            IndicatorView indicator;

            public Holder(View itemView) {
                super(itemView);
                indicator = (IndicatorView) itemView.findViewById(R.id.indicator);
            }
        }


    }
}
