/*
 * Holds a Gson-mapped list of per-currency board entries, read and written under the JSON key
 * "currencies", together with three balance totals and a mining flag that keep their Java field
 * names. Both constructors zero the totals and clear the flag. The no-argument constructor starts
 * with an empty list. The other keeps the caller's list reference, so later changes to that list
 * show through getList.
 */
package com.valvomex.miner.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BoardCurrencies implements Serializable
{

	@SerializedName("currencies")
	private List<BoardCurrencyItem> list;
	private boolean smthMining;
	private double aBalanceB;
	private double aBalanceE;
	private double aBalanceU;


	public BoardCurrencies()
	{
		super();
		this.aBalanceB = 0;
		this.aBalanceE = 0;
		this.aBalanceU = 0;
		this.smthMining = false;
		this.list = new ArrayList<BoardCurrencyItem>();
	}
	
	/**
	 * Stores the given list as is, without copying it, so a null argument leaves getList returning
	 * null.
	 */
	public BoardCurrencies(List<BoardCurrencyItem> list)
	{
		super();
		this.aBalanceB = 0;
		this.aBalanceE = 0;
		this.aBalanceU = 0;
		this.smthMining = false;
		this.list = list;
	}

	public double getaBalanceB() {
		return aBalanceB;
	}

	public void setaBalanceB(double aBalanceB) {
		this.aBalanceB = aBalanceB;
	}

	public double getaBalanceE() {
		return aBalanceE;
	}

	public void setaBalanceE(double aBalanceE) {
		this.aBalanceE = aBalanceE;
	}

	public double getaBalanceU() {
		return aBalanceU;
	}

	public void setaBalanceU(double aBalanceU) {
		this.aBalanceU = aBalanceU;
	}

	public boolean isSmthMining() {
		return smthMining;
	}

	public void setSmthMining(boolean smthMining) {
		this.smthMining = smthMining;
	}

	public List<BoardCurrencyItem> getList()
	{
		return list;
	}

	public void setList(List<BoardCurrencyItem> list)
	{
		this.list = list;
	}


}
