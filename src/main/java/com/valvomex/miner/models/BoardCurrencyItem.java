/*
 * Models one currency row of the board: Gson fills the serialized fields, while the rest are set
 * by callers and start at zero, empty or null. The copy constructor duplicates an item field by
 * field through the setters. getMinUnconfBalance reads the shared static tooltip list in
 * DashboardFragment to refresh the minimum unconfirmed balance by name. Equality is decided by
 * name alone, so list lookups such as contains or indexOf treat items with the same name as the
 * same currency.
 */
package com.valvomex.miner.models;

import com.google.gson.annotations.SerializedName;
import com.valvomex.miner.fragments.DashboardFragment;

import java.io.Serializable;
import java.math.BigDecimal;

public class BoardCurrencyItem implements Serializable
{

	/**
	 * Kept as a string and starts at "0" rather than null, so a newly created item already has a
	 * balance text.
	 */
	private String accountBalance =  "0";
	
	@SerializedName("totalMined")
	private double totalMined = 0;
	
	@SerializedName("shares")
	private CurrencyShares shares = new CurrencyShares();
	
	private CurrencyHashRate rate = new CurrencyHashRate();
	
	@SerializedName("name")
	private String name = "";
	
	private boolean isShown = true;

	private BigDecimal balanceB = BigDecimal.ZERO;

	@SerializedName("unconfBalance")
	private double unconfBalance = 0.0;

	private BigDecimal btcToUsd = BigDecimal.ZERO;

	private BigDecimal btcToEur = BigDecimal.ZERO;

	/**
	 * Fallback value returned by getMinUnconfBalance when no tooltip entry matches this item's
	 * name.
	 */
	private Double minUnconfBalance = 0.0;

	/**
	 * Stays null until a price is set, unlike the BigDecimal rates, which start at zero.
	 */
	private Double dollarPrice = null;

	public BoardCurrencyItem()
	{
		super();
	}

	/**
	 * Copies references, so the rate, shares and BigDecimal values are shared with the source
	 * item. minUnconfBalance is not copied and stays at its 0.0 default until getMinUnconfBalance
	 * finds a tooltip entry.
	 */
	public BoardCurrencyItem(BoardCurrencyItem currencyItem)
	{
		super();
		setRate(currencyItem.getRate());
		setAccountBalance(currencyItem.getAccountBalance());
		setTotalMined(currencyItem.getTotalMined());
		setShares(currencyItem.getShares());
		setName(currencyItem.getName());
		setShown(currencyItem.isShown());
		setBalanceB(currencyItem.getBalanceB());
		setBtcToUsd(currencyItem.getBtcToUsd());
		setBtcToEur(currencyItem.getBtcToEur());
		setUnconfBalance(currencyItem.getUnconfBalance());
		setDollarPrice(currencyItem.getDollarPrice());
	}

	public BoardCurrencyItem(String name)
	{
		super();
		this.name = name;
	}

	public double getUnconfBalance()
	{
		return unconfBalance;
	}

	public void setUnconfBalance(double unconfBalance)
	{
		this.unconfBalance = unconfBalance;
	}

	public BigDecimal getBalanceB()
	{
		return balanceB;
	}

	public void setBalanceB(BigDecimal balanceB)
	{
		this.balanceB = balanceB;
	}

	public BigDecimal getBtcToUsd()
	{
		return btcToUsd;
	}

	public void setBtcToUsd(BigDecimal btcToUsd)
	{
		this.btcToUsd = btcToUsd;
	}

	public BigDecimal getBtcToEur()
	{
		return btcToEur;
	}

	public void setBtcToEur(BigDecimal btcToEur)
	{
		this.btcToEur = btcToEur;
	}

	public String getAccountBalance()
	{
		return accountBalance;
	}
	
	public void setAccountBalance(String accountBalance)
	{
		this.accountBalance = accountBalance;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public CurrencyHashRate getRate()
	{
		return rate;
	}
	
	public void setRate(CurrencyHashRate rate)
	{
		this.rate = rate;
	}

	public boolean isShown()
	{
		return isShown;
	}

	public void setShown(boolean shown)
	{
		isShown = shown;
	}

	public double getTotalMined()
	{
		return totalMined;
	}

	public void setTotalMined(double totalMined)
	{
		this.totalMined = totalMined;
	}

	public CurrencyShares getShares()
	{
		return shares;
	}

	public void setShares(CurrencyShares shares)
	{
		this.shares = shares;
	}

	/**
	 * When a tooltip entry has this item's name, its min is converted with Double.valueOf and
	 * cached in the field. Otherwise the last stored value is returned: 0.0 at first, or whatever
	 * setMinUnconfBalance set.
	 */
	public Double getMinUnconfBalance() {
		DashboardFragment.MyCurrencyTooltip item = findTooltip(name);
		if(item != null){
			minUnconfBalance = Double.valueOf(item.min);
		}
		return minUnconfBalance;
	}

	public void setMinUnconfBalance(Double minUnconfBalance) {
		this.minUnconfBalance = minUnconfBalance;
	}

	public Double getDollarPrice() {
		return dollarPrice;
	}

	public void setDollarPrice(Double dollarPrice) {
		this.dollarPrice = dollarPrice;
	}

	/**
	 * Two items with the same name are equal even if their balances, rates or shares differ. The
	 * argument is cast to BoardCurrencyItem directly.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		if (name.equals(((BoardCurrencyItem) obj).name)) {
			b = true;
		}

		return b;
	}

	/**
	 * Scans DashboardFragment.minUnconfB from the start and returns the first entry whose name
	 * equals the given one, or null if none does.
	 */
	private DashboardFragment.MyCurrencyTooltip findTooltip(String name){
		DashboardFragment.MyCurrencyTooltip curItem = null;

		for(DashboardFragment.MyCurrencyTooltip tooltipItem: DashboardFragment.minUnconfB){
			if(tooltipItem.name.equals(name)) {
				curItem = tooltipItem;
				break;
			}
		}

		return curItem;
	}
}
