/*
 * Describes one minable coin: its codes, name, pool address and port, display precision,
 * withdrawal limits and a coin family. The constructor converts the family text into one of the
 * two family constants and refuses any other text.
 */
package com.valvomex.miner.models;

public class Currency
{
	// coin family
	static final int FAMILY_CRYPTONIGHT = 1;
	static final int FAMILY_ETHEREUM = 3;

	public String name;
	public String code;
	public String ticker;
	public String address;
	public int port;
	public int precision;
	/**
	 * Always replaced in the constructor, because it either sets one of the two families or
	 * throws.
	 */
	public int family = 0;
	
	/**
	 * These three fields are package-private, so only code in this package reads them.
	 */
	double wdFee;			// withdraw fee
	double wdMin;			// withdraw minimum
	boolean visible;		// shown by default
	private boolean hasCloud = false;
	
	public Currency(String _code, 
					String _ticker, 
					String _name,
					String _address,
					int _port,
					int _precision,
					String _family,
					boolean _visible,
					double _wdFee,
					double _wdMin)
	throws IllegalArgumentException
	{
		code = _code;
		ticker = _ticker;
		name = _name;
		address = _address;
		port = _port;
		precision = _precision;
		// Matches by substring, checking cryptonight first, so a text containing both words gets
		// FAMILY_CRYPTONIGHT. Text containing neither throws, and CurrencyModel catches this to
		// skip unsupported coins.
		if(_family.contains("cryptonight"))
			family = FAMILY_CRYPTONIGHT;
		else if(_family.contains("ethereum"))
			family = FAMILY_ETHEREUM;
		else
			throw new IllegalArgumentException("invalid family string");
		wdFee = _wdFee;
		wdMin = _wdMin;
		visible = _visible;
	}

	public boolean isHasCloud() {
		return hasCloud;
	}

	public void setHasCloud(boolean hasCloud) {
		this.hasCloud = hasCloud;
	}
}
