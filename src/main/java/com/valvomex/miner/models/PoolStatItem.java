/*
 * Holds pool statistics for one coin code: a history of pool rates, current pool and world rates
 * kept as text, a worker count and an optional name. Both constructors share the same defaults,
 * and the two-argument one also sets the name.
 */
package com.valvomex.miner.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PoolStatItem implements Serializable
{

	private List<Double> marryPoolRates;
	
	private String currentMarryPoolRate;

	private String currentWorldPoolRate;

	private Long workers;

	private String name;

	private String code;

	/**
	 * Starts with an empty rate list, null current rates and -1 workers, which tells "not loaded
	 * yet" apart from zero workers. The name stays null here.
	 */
	public PoolStatItem(String code)
	{
		super();
		marryPoolRates = new ArrayList<Double>();
		currentMarryPoolRate = null;
		currentWorldPoolRate = null;
		workers = -1l;
		this.code = code;
	}

	public PoolStatItem(String name, String code)
	{
		this(code);
		this.name = name;
	}

	/**
	 * Returns the live list, so callers that add to it change this item directly.
	 */
	public List<Double> getMarryPoolRates()
	{
		return marryPoolRates;
	}

	public void setMarryPoolRates(List<Double> marryPoolRates)
	{
		this.marryPoolRates = marryPoolRates;
	}

	public String getCurrentMarryPoolRate()
	{
		return currentMarryPoolRate;
	}

	public void setCurrentMarryPoolRate(String currentMarryPoolRate)
	{
		this.currentMarryPoolRate = currentMarryPoolRate;
	}

	public Long getWorkers()
	{
		return workers;
	}

	public void setWorkers(Long workers)
	{
		this.workers = workers;
	}

	public String getCurrentWorldPoolRate()
	{
		return currentWorldPoolRate;
	}

	public void setCurrentWorldPoolRate(String currentWorldPoolRate)
	{
		this.currentWorldPoolRate = currentWorldPoolRate;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
