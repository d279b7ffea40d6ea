package com.valvomex.miner.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows its text with the first letter in upper case, e.g. "pending" as "Pending". The rest of
 * the text is kept as given.
 */
public class FirstCapLetterTextView extends AppCompatTextView {

    public FirstCapLetterTextView(Context context) {
        super(context);
    }

    public FirstCapLetterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstCapLetterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null && text.length() > 0) {
            text = text.subSequence(0, 1).toString().toUpperCase() + text.subSequence(1, text.length());
        }
        super.setText(text, type);
    }
}
