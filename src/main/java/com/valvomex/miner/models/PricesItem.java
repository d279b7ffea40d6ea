/*
 * Holds one coin's prices in BTC, USD and EUR as display text, plus chart Entry series for three
 * periods and the matching change values. Two switches decide what the combined getters return.
 * currentPrice picks the currency, and useWeekValues and useMonthValues pick the period: week when
 * the week flag is set, month when only the month flag is set, otherwise day. getPrice and
 * getPrices apply the currency choice to the period-aware series getters. The isOpened and
 * animated flags are plain state for the callers that set them.
 */
package com.valvomex.miner.models;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PricesItem implements Serializable
{
	/**
	 * Values for currentPrice. Anything other than PRICE_BTC or PRICE_USD falls through to EUR in
	 * getPrice and getPrices.
	 */
	public static final int PRICE_BTC = 0;
	public static final int PRICE_USD = 1;
	public static final int PRICE_EUR = 2;

	private String name;
	
	private String code;

	private int currentPrice;

	private String priceUsd;

	private String priceBtc;

	private String priceEur;
	
	private List<Entry> pricesBtc;

	private List<Entry> pricesUsd;

	private List<Entry> pricesEur;
	
	private List<Entry> pricesBtcDay;

	private List<Entry> pricesUsdDay;

	private List<Entry> pricesEurDay;
	
	private List<Entry> pricesBtcMonth;

	private List<Entry> pricesUsdMonth;

	private List<Entry> pricesEurMonth;
	
	private Long initialTimeStamp;
	
	private double changed;
	
	private double changedDay;
	
	private double changedMoth;
	
	private int iconId;
	
	/**
	 * The week view is the default. With both flags set, week wins, because it is tested first.
	 */
	private boolean useWeekValues = true;
	
	private boolean useMonthValues = false;
	
	private boolean animated = false;
	
	private boolean isOpened = false;

	/**
	 * Every series starts as an empty list and every price text as "", so the getters never return
	 * null until a setter stores one.
	 */
	public PricesItem(String name, String code)
	{
		this.priceUsd = "";
		this.priceBtc = "";
		this.priceEur = "";
		this.currentPrice = 0;
		this.changed = 0;
		this.changedDay = 0;
		this.changedMoth = 0;
		this.initialTimeStamp = 0l;
		this.name = name;
		this.code = code;
		this.pricesBtc = new ArrayList<Entry>();
		this.pricesUsd = new ArrayList<Entry>();
		this.pricesEur = new ArrayList<Entry>();
		
		this.pricesBtcDay = new ArrayList<Entry>();
		this.pricesUsdDay = new ArrayList<Entry>();
		this.pricesEurDay = new ArrayList<Entry>();
		
		this.pricesBtcMonth = new ArrayList<Entry>();
		this.pricesUsdMonth = new ArrayList<Entry>();
		this.pricesEurMonth = new ArrayList<Entry>();

	}
	
	public Long getInitialTimeStamp()
	{
		return initialTimeStamp;
	}

	public void setInitialTimeStamp(Long initialTimeStamp)
	{
		this.initialTimeStamp = initialTimeStamp;
	}

	public int getCurrentPrice()
	{
		return currentPrice;
	}

	public void setCurrentPrice(int currentPrice)
	{
		this.currentPrice = currentPrice;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPriceUsd()
	{
		return priceUsd;
	}

	public void setPriceUsd(String priceUsd)
	{
		this.priceUsd = priceUsd;
	}

	public String getPriceBtc()
	{
		return priceBtc;
	}

	public void setPriceBtc(String priceBtc)
	{
		this.priceBtc = priceBtc;
	}

	public String getPriceEur()
	{
		return priceEur;
	}

	public void setPriceEur(String priceEur)
	{
		this.priceEur = priceEur;
	}

	public int getIconId()
	{
		return iconId;
	}

	public void setIconId(int iconId)
	{
		this.iconId = iconId;
	}
	
	/**
	 * Returns the text for the chosen currency. For example, currentPrice 1 gives getPriceUsd(),
	 * and currentPrice 5 gives getPriceEur().
	 */
	public String getPrice()
	{
		return getCurrentPrice() == PRICE_BTC ? getPriceBtc() : getCurrentPrice() == PRICE_USD ? getPriceUsd() : getPriceEur();
	}

	/**
	 * Combines both switches. With currentPrice 1, useWeekValues false and useMonthValues true, it
	 * returns pricesUsdMonth.
	 */
	public List<Entry> getPrices()
	{
		return getCurrentPrice() == PRICE_BTC ? getPricesBtc() : getCurrentPrice() == PRICE_USD ? getPricesUsd() : getPricesEur();
	}
	
	/**
	 * Picks the week, month or day BTC series from the two flags. Note that setPricesBtc only
	 * replaces the week series.
	 */
	public List<Entry> getPricesBtc()
	{
		return useWeekValues ? pricesBtc : useMonthValues ? pricesBtcMonth : pricesBtcDay;
	}

	/**
	 * Always replaces the week series, whatever the flags are. Day and month series have their own
	 * setters.
	 */
	public void setPricesBtc(List<Entry> pricesBtc)
	{
		this.pricesBtc = pricesBtc;
	}

	public List<Entry> getPricesUsd()
	{
		return useWeekValues ? pricesUsd : useMonthValues ? pricesUsdMonth : pricesUsdDay;
	}

	public void setPricesUsd(List<Entry> pricesUsd)
	{
		this.pricesUsd = pricesUsd;
	}

	public List<Entry> getPricesEur()
	{
		return useWeekValues ? pricesEur : useMonthValues ? pricesEurMonth : pricesEurDay;
	}

	public void setPricesEur(List<Entry> pricesEur)
	{
		this.pricesEur = pricesEur;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * Like the series getters, returns changed, changedMoth or changedDay from the flags.
	 * setChanged, by contrast, only writes the week value.
	 */
	public double getChanged()
	{
		return useWeekValues ? changed : useMonthValues ? changedMoth : changedDay;
	}
	
	public void setChanged(double changed)
	{
		this.changed = changed;
	}

	/**
	 * Returns the day value no matter which flags are set, unlike getChanged.
	 */
	public double getChangedDay()
	{
		return changedDay;
	}
	
	public void setChangedDay(double changedDay)
	{
		this.changedDay = changedDay;
	}

	public double getChangedMoth()
	{
		return changedMoth;
	}
	
	public void setChangedMoth(double changedMoth)
	{
		this.changedMoth = changedMoth;
	}

	public List<Entry> getPricesBtcDay()
	{
		return pricesBtcDay;
	}

	public void setPricesBtcDay(List<Entry> pricesBtcDay)
	{
		this.pricesBtcDay = pricesBtcDay;
	}

	public List<Entry> getPricesUsdDay()
	{
		return pricesUsdDay;
	}

	public void setPricesUsdDay(List<Entry> pricesUsdDay)
	{
		this.pricesUsdDay = pricesUsdDay;
	}

	public List<Entry> getPricesEurDay()
	{
		return pricesEurDay;
	}

	public void setPricesEurDay(List<Entry> pricesEurDay)
	{
		this.pricesEurDay = pricesEurDay;
	}

	public boolean isUseWeekValues()
	{
		return useWeekValues;
	}

	public void setUseWeekValues(boolean useWeekValues)
	{
		this.useWeekValues = useWeekValues;
	}

	public boolean isUseMonthValues()
	{
		return useMonthValues;
	}

	public void setUseMonthValues(boolean useMonthValues)
	{
		this.useMonthValues = useMonthValues;
	}

	public List<Entry> getPricesBtcMonth()
	{
		return pricesBtcMonth;
	}

	public void setPricesBtcMonth(List<Entry> pricesBtcMonth)
	{
		this.pricesBtcMonth = pricesBtcMonth;
	}

	public List<Entry> getPricesUsdMonth()
	{
		return pricesUsdMonth;
	}

	public void setPricesUsdMonth(List<Entry> pricesUsdMonth)
	{
		this.pricesUsdMonth = pricesUsdMonth;
	}

	public List<Entry> getPricesEurMonth()
	{
		return pricesEurMonth;
	}

	public void setPricesEurMonth(List<Entry> pricesEurMonth)
	{
		this.pricesEurMonth = pricesEurMonth;
	}

	
	public boolean isOpened()
	{
		return isOpened;
	}

	
	public void setOpened(boolean opened)
	{
		isOpened = opened;
	}

	
	public boolean isAnimated()
	{
		return animated;
	}

	
	public void setAnimated(boolean animated)
	{
		this.animated = animated;
	}
	
}
