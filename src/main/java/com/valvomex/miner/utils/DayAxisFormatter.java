/*
 * Labels chart axis values as times: each value is added to a reference timestamp and formatted as
 * "dd.MM" for contract stats or "HH:mm" otherwise.
 */
package com.valvomex.miner.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DayAxisFormatter implements IAxisValueFormatter {

    private DateFormat mDateFormat;
    private Date mDate;
    private long referenceTimestamp;

    public DayAxisFormatter(long referenceTimestamp, boolean isContractStats) {
        this.referenceTimestamp = referenceTimestamp;
        mDateFormat = isContractStats ? new SimpleDateFormat("dd.MM") : new SimpleDateFormat("HH:mm");
        mDate = new Date();
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The cast drops the fraction, so a value of 3.9 adds 3 to the reference timestamp.
        long convertedTimestamp = (long) value;
        long epoch = referenceTimestamp + convertedTimestamp;
        return getDate(epoch);
    }

    private String getDate (long epoch){
        String result = "xx";
        try {
            // The sum is multiplied by 1000000 before being used as milliseconds on the reused
            // Date; if formatting throws, the label stays "xx".
            mDate.setTime(epoch * 1000000);
            result = mDateFormat.format(mDate);
        } catch (Exception e){}
        return result;
    }
}
