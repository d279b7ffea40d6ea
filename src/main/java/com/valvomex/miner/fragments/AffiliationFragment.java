/*
 * Shows the user's affiliate link with copy and share buttons, plus a list of profits earned per
 * currency through it. Each onResume starts two background requests through ServerApi, using the
 * encrypted token from DBHelper. One fetches and caches the link, retrying on an empty reply. The
 * other fetches the profit list, then either sorts it by profit into the list or shows a no-profit
 * message. Results reach the views through runnables posted to the main looper and guarded by
 * isAdded, and a receiver for the "online" broadcast repeats both requests while the fragment is
 * resumed.
 */
package com.valvomex.miner.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvomex.miner.DBHelper;
import com.valvomex.miner.FullExpandedListview;
import com.valvomex.miner.R;
import com.valvomex.miner.ServerApi;
import com.valvomex.miner.SocketActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AffiliationFragment extends BaseFragment implements SocketActions {

	private RelativeLayout btnCopy, btnShare;
	private FullExpandedListview list;
	private List<ServerApi.ProfitCurrency> data;
	private ProfitAdapter adapter;
	/**
	 * Full cached link; empty means not loaded yet, and getAffiliateLink only asks the server
	 * while it is empty. Copy and share read this value at click time.
	 */
	private String affiliateLink = "";
	private LinearLayout llProfits;
	private TextView tvLink, tvTextProfit;
	private FrameLayout progressLayout;
	private static final int MAX_TRY_COUNT = 3;
	/**
	 * Counts empty link replies across calls and is compared with MAX_TRY_COUNT before each retry.
	 */
	private int counter = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_affiliation, container, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clears every menu item, so no options menu entries show while this fragment is
		// displayed.
		menu.clear();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		data = new ArrayList<>();
		setupView(view);
	}

	private void setupView(View v) {
		list = (FullExpandedListview) v.findViewById(R.id.list);
		list.setExpanded(true);
		llProfits = (LinearLayout) v.findViewById(R.id.llProfits);
		tvLink = (TextView) v.findViewById(R.id.tvLink);
		btnCopy = (RelativeLayout) v.findViewById(R.id.btnCopy);
		btnShare = (RelativeLayout) v.findViewById(R.id.btnShare);
		tvTextProfit = (TextView) v.findViewById(R.id.tvTextProfit);
		progressLayout = (FrameLayout) v.findViewById(R.id.progressLayout);
		showLoading(true);

		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareLink();
			}
		});

		btnCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyText(getString(R.string.linkCopied), affiliateLink);
			}
		});

	}

	private void showLoading(boolean show) {
		progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		llProfits.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@SuppressWarnings("Convert2Lambda")
	private void getAffiliateLink() {
		if (affiliateLink.isEmpty()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					final String link = ServerApi.getAffiliate(DBHelper.getTokenEnc());

					// Checked before touching fields or views, since the request can finish after
					// the fragment is detached.
					if (isAdded()) {
						if (!link.isEmpty()) {
							affiliateLink = "https://affiliates.example/a/" + link;
							// Views may only be changed on the main thread, so the updates are
							// posted to the main looper.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									tvLink.setText(affiliateLink);
									btnCopy.setAlpha(1f);
									btnCopy.setEnabled(true);
									btnShare.setAlpha(1f);
									btnShare.setEnabled(true);
								}
							});
						} else {
							// An empty link triggers another call, which starts a new thread. With
							// MAX_TRY_COUNT at 3 the server is asked three times: empty, empty,
							// empty leaves counter at 3, disables both buttons and shows the
							// toast.
							counter++;
							if (counter < MAX_TRY_COUNT) {
								getAffiliateLink();
							} else {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										btnCopy.setAlpha(.4f);
										btnCopy.setEnabled(false);
										btnShare.setAlpha(.4f);
										btnShare.setEnabled(false);
										Toast.makeText(getActivity(),
												"There was an error while loading a link.",
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}
			});
			t.start();

		} else {
			tvLink.setText(affiliateLink);
		}
	}

	private void setupListview(List<ServerApi.ProfitCurrency> l) {
		tvTextProfit.setText(getString(R.string.affilTitle2));
		data = l;
		// Sorts the list in place, highest profit first, before handing it to the adapter.
		Collections.sort(data, new ProfitComparator());
		adapter = new ProfitAdapter(getActivity(), data);
		list.setAdapter(adapter);
		llProfits.setVisibility(View.VISIBLE);
		showLoading(false);
	}

	@SuppressWarnings("Convert2Lambda")
	private void getLinkProfit() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final ServerApi.ProfitResponse response = ServerApi.getLinkProfit(DBHelper.getTokenEnc());
				final List<ServerApi.ProfitCurrency> list = response.data;

				if (isAdded()) {

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread, because the fragment can be
							// detached between posting and running.
							if (isAdded()) {

								// A 200 with an empty list shows the no-profit text and hides the
								// list. Any other code keeps the spinner on until an "online"
								// broadcast or updateProfitList fetches again.
								if (response.code == 200) {
									if (!list.isEmpty()) {
										setupListview(list);
									} else {
										showLoading(false);
										llProfits.setVisibility(View.GONE);
										tvTextProfit.setText(getString(R.string.affilNPRofit));
									}
								} else {
									tvTextProfit.setText(getString(R.string.affilTitle2));
									showLoading(true);
								}

							}
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * On the "online" broadcast, reloads both the link and the profit list; the link request is
	 * skipped once the link is cached.
	 */
	private BroadcastReceiver networkRec = new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	getAffiliateLink();
	    	getLinkProfit();
	    }
	};

	private void shareLink() {
		startActivity(Intent.createChooser(getShareIntent(), "Share with:"));
	}

	@Override
	public void onResume() {
		super.onResume();
		getAffiliateLink();
		getLinkProfit();
		// Registered on the host activity here and unregistered in onPause, so broadcasts only
		// arrive while the fragment is resumed.
		getActivity().registerReceiver(networkRec, new IntentFilter("online"));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The receiver was registered on the activity, so it is unregistered there
		try {
			getActivity().unregisterReceiver(networkRec);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(networkRec);
	}

    private Intent getShareIntent() {
        // A plain-text ACTION_SEND payload: the fixed text with whatever affiliateLink holds when
        // share is tapped.
        String shareString = "Get the most profit of your computer and smartphone. Automine coins with highest" +
        		" exchange rate.\n"
                + affiliateLink;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        sharingIntent.setType("text/plain");
        return sharingIntent;
    }
	
	/**
	 * Read-only rows of currency name and profit. Every row reports disabled, and a passed-in view
	 * is reused instead of inflating a new one.
	 */
	private class ProfitAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ServerApi.ProfitCurrency> data;

		public ProfitAdapter(Context c, List<ServerApi.ProfitCurrency> list) {
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			data = list;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ServerApi.ProfitCurrency item = data.get(i);

			if (view == null) {
				view = inflater.inflate(R.layout.item_profit_list, null);
			}

			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);

			tvName.setText(item.name);
			tvAmount.setText(item.profit);

			return view;
		}
	}

	public void updateProfitList() {
		// Refetches only the profit list and leaves the cached link as it is.
		getLinkProfit();
	}

	class ProfitComparator implements Comparator<ServerApi.ProfitCurrency> {

		@Override
		public int compare(ServerApi.ProfitCurrency p1, ServerApi.ProfitCurrency p2) {
			// Parses both profit strings as doubles and compares p2 with p1 to sort in descending
			// order. For example, comparing "0.5" with "2.0" yields 1, so 2.0 sorts first. A
			// non-numeric profit makes Double.valueOf throw NumberFormatException out of the sort.
			return Double.valueOf(p2.profit).compareTo(Double.valueOf(p1.profit));
		}

	}

}
