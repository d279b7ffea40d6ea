/*
 * Feeds the navigation drawer from a list of DrawerItem objects, inflating either a divider layout
 * or an icon-and-name row for each item. The row at position 5 gets a small coloured superscript
 * "New" after its name, and the last two rows are drawn at 40% opacity. Divider rows report
 * themselves disabled.
 */
package com.valvomex.miner.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvomex.miner.R;
import com.valvomex.miner.models.DrawerItem;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DrawerItem> data;
    /**
     * Resolved once in the constructor and applied only to the "New" suffix.
     */
    private int colorNew;

    public DrawerAdapter(List<DrawerItem> data, Context c) {
        this.data = data;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        colorNew = ContextCompat.getColor(c, R.color.colorNew);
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
    public View getView(int i, View v, ViewGroup viewGroup) {
        DrawerItem item = data.get(i);
        if (item.getType() == DrawerItem.TYPE.DIVIDER) {
            v = inflater.inflate(R.layout.item_divider, null);
        } else {
            v = inflater.inflate(R.layout.item_drawer, null);
            TextView tvName = (TextView) v.findViewById(R.id.tvName);
            ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

            // Item at position 5 (dash) gets a "New" marker
            tvName.setText((i == 5) ? getDashSpan(item.getName()) : item.getName());
            ivIcon.setImageResource(item.getIcon());

            // Set lower alpha for last 2 elements
            if (i == data.size() - 1 || i == data.size() - 2) {
                // With 10 items, positions 8 and 9 are dimmed; every other row is set back to full
                // opacity.
                tvName.setAlpha(0.4f);
                ivIcon.setAlpha(0.4f);
            } else {
                tvName.setAlpha(1f);
                ivIcon.setAlpha(1f);
            }

        }
        return v;
    }

    private Spannable getDashSpan(String s) {
        // Html.fromHtml turns the tag into a superscript span, so the text is the name followed by
        // " New". The spans start at s.length(), which lands on the suffix only while s has no
        // markup or entities that change its length: a 4-letter name gives text of length 8 and
        // spans over 4..8.
        Spanned span = Html.fromHtml(s + "<sup> New</sup>");
        Spannable span2 = new SpannableString(span);
        span2.setSpan(new ForegroundColorSpan(colorNew), s.length(), span2.length(),
        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span2.setSpan(new RelativeSizeSpan((float) 0.7), s.length(), span2.length(), 
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false keeps the ListView from selecting or clicking dividers.
        if (data.get(position).getType() == DrawerItem.TYPE.DIVIDER) {
            return false;
        } else {
            return true;
        }
    }
}
