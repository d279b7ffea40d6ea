/*
 * Keeps the single app-wide list of Currency objects, sorted by code. The constructor runs once,
 * when the class loads. It fills the list from the pool configuration saved in shared preferences,
 * or else from the bundled "pool_config" raw resource. reset later fetches a fresh configuration
 * from the server on a background thread, parses it and saves it for the next start. parseConfig,
 * the lookups and subscription all synchronize on the model, so a lookup never sees a list that is
 * half rebuilt. After each parse, subscribers are told through modelReseted on the parsing thread.
 */
package com.valvomex.miner.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.NoAuthException;
import com.valvomex.miner.ServerApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyModel extends ArrayList
{
	/**
	 * Created eagerly, so the constructor's resource read and parse run on whichever thread first
	 * touches the class.
	 */
	public static final CurrencyModel instance = new CurrencyModel();
	/**
	 * Upper limit for a coin's precision. A configured precision of 18 is stored as 12.
	 */
	static final int MAX_ACCURACY = 12;
	/**
	 * No callback can be registered before the constructor's own parse, so that first parse
	 * notifies no one.
	 */
	private ArrayList<Callback> callbacks = new ArrayList<Callback>();
	
	public interface Callback
	{
		void modelReseted();
	}
	
	private CurrencyModel()
	{
		// read bundled pool configuration from raw resources, prefer the saved one
		Context ctx = MinerApplication.getAppContext();
		int poolConfigId = ctx.getResources().getIdentifier("pool_config", "raw", ctx.getPackageName());

		// The buffer is sized from available() and filled with a single read. An IOException at
		// either step returns early and leaves the list empty.
		InputStream inputStream = ctx.getResources().openRawResource(poolConfigId);

		int size = 0;
		try
		{
			size = inputStream.available();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return;
		}

		byte[] buffer = new byte[size];
		try
		{
			inputStream.read(buffer);
			inputStream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return;
		}

		String defaultConfig = new String(buffer);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A configuration saved by reset takes priority. The bundled text is used only when no
		// "poolConfig" entry exists.
		String poolConfig = prefs.getString("poolConfig", defaultConfig);

		try
		{
			JSONObject json = new JSONObject(poolConfig);
			// Invalid JSON is only logged and leaves the model empty.
			parseConfig(json);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void subscribeOnChanges(Callback _callback)
	{
		callbacks.add(_callback);
	}
	
	/**
	 * Returns at once. The list changes later on the background thread, or not at all if the
	 * request fails.
	 */
	public void reset()
	{
		// load fresh currencies configuration from server
		new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					JSONObject json = null;
					
					try
					{
						json = ServerApi.getJson("/api/2.5/pool/mobile-config");
					}
					catch(IOException | NoAuthException e)
					{
						e.printStackTrace();
						// On a network or authorization failure the current list stays as it is
						// and nothing is saved.
						return;
					}
					
					// This locks the Runnable. Exclusion against other parses and the lookups comes
					// from parseConfig and them being synchronized on the model.
					synchronized(this)
					{
						parseConfig(json);
					
						// save as default
						Context ctx = MinerApplication.getAppContext();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
						SharedPreferences.Editor editor = prefs.edit();
						// Saved only after parseConfig returns, so the next app start's
						// constructor reads this configuration instead of the bundled one.
						editor.putString("poolConfig", json.toString());
						editor.apply();
					}
				}
			}).start();
	}
	
	private synchronized void parseConfig(JSONObject jsConfig)
	{
		// Clearing first means coins missing from the new configuration drop out instead of
		// lingering beside the new ones.
		clear();
		
		for(Iterator<String> i = jsConfig.keys(); i.hasNext();)
		{
			String name = i.next();
			// These keys are skipped outright and never become Currency entries.
			if(name.equals("btc")
					|| name.equals("ltc")
					|| name.equals("aeon")
					|| name.equals("devFeeCC")
					|| name.equals("eth")
					)
				continue;
			
			try
			{
				JSONObject coinJS = jsConfig.getJSONObject(name);
				String fullName = coinJS.getString("name");		
				String ticker = coinJS.getString("ticker");
				int precision = coinJS.getInt("precision");
				if(precision > MAX_ACCURACY)
					precision = MAX_ACCURACY;
				String family = coinJS.getString("family");
				boolean visible = coinJS.getBoolean("showByDefault");
				double wdFee = coinJS.getDouble("withdrawalFee");
				double wdMin = coinJS.getDouble("withdrawalMin");
				
				JSONObject server = coinJS.getJSONObject("server");
				String address = server.getString("ip");
				int port = server.getInt("stratumPort");
				
				try
				{
					// Throws for an unknown family, and that coin is only logged and left out.
					Currency coin = new Currency(name, ticker, fullName, address, port, precision, family, visible, wdFee, wdMin);
					add(coin);
					Log.d("MIINE", name + " added");
				} 
				catch (IllegalArgumentException e)
				{
					Log.d("CurrencyModel", "Currency is not supported: " + ticker);
				}

			}
			catch(JSONException e)
			{
				// A coin with a missing or mistyped field is skipped, and the loop goes on with
				// the next key.
				e.printStackTrace();
			}
		}
		
		// Sorting by code keeps indexByCode positions the same for the same set of coins. A pair
		// in which either side or its code is null compares as equal.
		Collections.sort(this, new Comparator<Currency>()
		{
			 @Override
			 public int compare(Currency lhs, Currency rhs)
			 {
				 if(lhs == null || lhs.code == null || rhs == null || rhs.code == null)
					 return 0;
				 return lhs.code.compareTo(rhs.code);
			 }
		});
		
		// Runs while the model's lock is held and on the parsing thread, which for reset is not
		// the UI thread.
		for(Callback cb : callbacks)
			cb.modelReseted();
	}
	
	/**
	 * Linear scan that returns the first coin whose code matches, or null when none does.
	 */
	public synchronized Currency byCode(String _code)
	{
		for(Object coinObj : this)
		{
			Currency coin = (Currency)coinObj;
			if(coin.code.equals(_code))
				return coin;
		}
		return null;
	}
	
	public synchronized Currency byTicker(String _ticker)
	{
		for(Object coinObj : this)
		{
			Currency coin = (Currency)coinObj;
			if(coin.ticker.equals(_ticker))
				return coin;
		}
		return null;
	}

	/**
	 * Returns the coin's position in the sorted list, or -1 when it is absent. Any reset that
	 * changes the coin set can shift it.
	 */
	public synchronized int indexByCode(String _code)
	{
		for(int i = 0; i < size(); i++)
		{
			Currency coin = (Currency)get(i);
			if(coin.code.equals(_code))
				return i;
		}
		return -1;
	}
	
}
