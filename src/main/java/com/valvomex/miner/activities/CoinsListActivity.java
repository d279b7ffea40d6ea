/*
 * Lists SimpleCurrency entries passed in the intent's "list" extra, marks the one equal to the
 * "selected" extra, and returns the chosen entry to the caller. Tapping a row, pressing Back or
 * pressing Up all end in deliverResult, which puts the current selection into the "data" result
 * extra with RESULT_OK. The inner adapter keeps the selected index and draws each row's label,
 * check mark and divider.
 */
package com.valvomex.miner.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvomex.miner.R;
import com.valvomex.miner.models.SimpleCurrency;
import com.valvomex.miner.views.FirstCapLetterTextView;

import java.util.ArrayList;
import java.util.List;

public class CoinsListActivity extends AppCompatActivity {
    /**
     * The same list object the adapter renders, so removals here also change what the adapter
     * shows.
     */
    private ArrayList<SimpleCurrency> data;
    private CoinsListAdapter adapter;
    private ListView list;
    private Toolbar toolbar;
    /**
     * When the "noall" extra is true, the first entry of the passed list is removed before
     * display.
     */
    private boolean noAll = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_list);
        initView();
        data = new ArrayList<>();
        // Both extras are required. Without them data stays empty and adapter stays null, so
        // nothing is listed.
        if (getIntent().hasExtra("list") && getIntent().hasExtra("selected")) {
            data = (ArrayList<SimpleCurrency>) getIntent().getSerializableExtra("list");
            adapter = new CoinsListAdapter(data, this);
            noAll = getIntent().getBooleanExtra("noall", false);
            // The removal happens after the adapter is built, but the adapter shares this list, so
            // the shortened list is shown and positions shift down by one.
            if (noAll)
                data.remove(0);
            SimpleCurrency selected = (SimpleCurrency) getIntent().getSerializableExtra("selected");
            // indexOf relies on SimpleCurrency.equals. A selection that is not found falls back to
            // position 0.
            int pos = data.indexOf(selected);
            if (pos == -1)
                pos = 0;
            adapter.setSelectedPosition(pos);
            list.setAdapter(adapter);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Updates the index first so deliverResult returns the tapped row.
                adapter.setSelectedPosition(position);
                deliverResult();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns the current selection with RESULT_OK instead of cancelling.
        deliverResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            deliverResult();
        }
        return super.onOptionsItemSelected(item);
    }

    private void deliverResult() {
        Intent intent = new Intent();
        // Empty data sends an intent without the "data" extra. This check also keeps the null
        // adapter from being read when the extras were missing.
        if (!data.isEmpty()) {
            intent.putExtra("data", data.get(adapter.selectedPosition));
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initView() {
        list = (ListView) findViewById(R.id.list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getString(R.string.changeCoin));
    }

    class CoinsListAdapter extends BaseAdapter {
        private List<SimpleCurrency> data;
        /**
         * Starts at 0 until onCreate sets the position of the passed selection.
         */
        private int selectedPosition = 0;
        private LayoutInflater inflater;

        public CoinsListAdapter(List<SimpleCurrency> data, Context c) {
            this.data = data;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * notifyDataSetChanged redraws the rows so the check mark moves to the new position.
         */
        public void setSelectedPosition(int pos) {
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SimpleCurrency item = data.get(position);
            // A recycled row view is reused, so every visibility below is set in both directions.
            if (view == null) {
                view = inflater.inflate(R.layout.coin_item2, null);
            }
            FirstCapLetterTextView tvName = (FirstCapLetterTextView) view.findViewById(R.id.tvName);
            ImageView ivSelected = (ImageView) view.findViewById(R.id.ivSelected);
            ImageView divider = (ImageView) view.findViewById(R.id.divider);
            // A first row whose code is "all", in any case, shows its name alone. Other rows add
            // the upper-cased code, so name "bitcoin" with code "btc" shows "bitcoin (BTC)".
            if (position == 0 && item.getCode().toLowerCase().equals("all")) {
                tvName.setText(item.getName());
            } else {
                tvName.setText(item.getName() + " (" + item.getCode().toUpperCase() + ")");
            }

            // The divider is shown only under the last row.
            if (position == data.size() - 1) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
            if (position == selectedPosition) {
                ivSelected.setVisibility(View.VISIBLE);
            } else {
                ivSelected.setVisibility(View.GONE);
            }
            return view;
        }


    }
}
