/*
 * Turns JSON responses from mining and pricing services into model objects, estimates mining
 * earnings, and formats numbers, dates and pixel sizes for display. parsePrices, parseDefs and
 * parseRewards each fill part of the same RatesModel entries, matched by code; calculateReward
 * then reads price, precision, fee, difficulty and reward from those entries. parseBalanceString
 * must run before parsePricesString, because the price step multiplies each stored account balance
 * by the coin's BTC price. The rate-list methods are static synchronized, so they share the class
 * lock and never run at the same time. Strings pass through a Conceal MAC stream and Base64, with
 * a key chain kept in shared preferences.
 */
package com.valvomex.miner.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.google.gson.Gson;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.models.BoardCurrencies;
import com.valvomex.miner.models.BoardCurrencyItem;
import com.valvomex.miner.models.CurrencyHashRate;
import com.valvomex.miner.models.CurrencyPrice;
import com.valvomex.miner.models.DetailedPoolItem;
import com.valvomex.miner.models.PoolStatItem;
import com.valvomex.miner.models.RatesModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static final String BTC = "btc";
    public static final String EUR = "eur";
    public static final String USD = "usd";
    public static final String NONE = "none";
    public static final String HS = "H/s";
    public static final String KHS = "kH/s";
    public static final String MHS = "MH/s";
    public static final String GHS = "GH/s";

    /**
     * These coin-family codes also serve as the selectedType of calculateReward, where they pick
     * the output unit: 0 gives raw coins, 1 BTC, 2 USD and any other value EUR.
     */
    private static final int BCN_TYPE = 0;
    private static final int ZEC_TYPE = 1;
    private static final int ETH_TYPE = 2;
    private static final int FORK_TYPE = 3;

    private static final String ZEC = "zec";
    private static final String LTC = "ltc";
    private static final String ETH = "eth";
    private static final String ETC = "etc";

    /**
     * Block time in seconds for each coin code, read by calculateWorldPoolHash; a code missing
     * here gives that method an empty result.
     */
    private static final Map<String,Integer> ccBlockTIme = new HashMap<String,Integer>(){{
        put("bcn",120);//small is account
        put("mro",120);//small is account
        put("fcn",60);//small is account
        put("duck",240);// only xdn
        put("aeon",240);
        put("btc",600);
        put("ltc",150);
        put("eth",15);
        put("etc",15);
        put("zec",150);
    }};

    /**
     * Returns an unrounded float, unlike convertDpToPixel, which truncates to an int.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Each top-level key becomes the name of a CurrencyHashRate read by Gson from that key's
     * object. An empty string gives an empty list, and a parse error part way keeps the entries
     * already added.
     */
    public static List<CurrencyHashRate> jsonToListHashes(String rawResp,Gson gson) {
        List<CurrencyHashRate> list = new ArrayList<>();
        if(!rawResp.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(rawResp);
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    CurrencyHashRate rate = gson.fromJson(obj.getJSONObject(key).toString(), CurrencyHashRate.class);
                    rate.setName(key);
                    list.add(rate);
                }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Stores each value as a string on the board item whose code equals the key; keys with no item
     * are skipped. A parse error stops the rest of the keys.
     */
    public static void parseBalanceString(String resp,BoardCurrencies boardCurrencies) {
        try {
            JSONObject obj = new JSONObject(resp);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                int pos = getCurrencyPosition(boardCurrencies.getList(),key);
                if(pos != -1) {
                    boardCurrencies.getList().get(pos).setAccountBalance(obj.getString(key));
                }
            }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
    }


    /**
     * Needs the balances from parseBalanceString first, because the BTC balance is the key's "btc"
     * price times the stored balance; a balance of 2 at a price of 0.01 stores 0.02. A balance
     * that is not a number throws, and the single try then stops all remaining keys.
     */
    public static void parsePricesString(String resp,BoardCurrencies boardCurrencies) {
        try {
            JSONObject obj = new JSONObject(resp);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String tempKey = key;
                // Price keys use xmr and xdn, while board items use mro and duck, so the key is
                // renamed before lookup.
                tempKey = tempKey.replace("xmr","mro");
                tempKey = tempKey.replace("xdn","duck");
                int pos = getCurrencyPosition(boardCurrencies.getList(), tempKey.toLowerCase());
                if(pos != -1) {
                    Double balance = Double.valueOf(boardCurrencies.getList().get(pos).getAccountBalance());
                    BigDecimal balanceBtc = BigDecimal.valueOf(Double.valueOf(obj.getJSONObject(key).get("btc").toString()) * balance);
                    BigDecimal usd = new BigDecimal(obj.getJSONObject(key).get("usd").toString());
                    BigDecimal eur = new BigDecimal(obj.getJSONObject(key).get("eur").toString());
                    boardCurrencies.getList().get(pos).setBalanceB(balanceBtc);
                    boardCurrencies.getList().get(pos).setBtcToUsd(usd);
                    boardCurrencies.getList().get(pos).setBtcToEur(eur);
                } else {
                    Log.d("MIINE2","pos not found - " + key);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares the rate name exactly, case included, and returns -1 when nothing matches.
     */
    public static int getRatePos(List<BoardCurrencyItem> list,String pattern) {
        for(int i = 0;i < list.size();i++) {
            BoardCurrencyItem temp = list.get(i);
            if(temp.getRate().getName().equals(pattern)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike getRatePos, this match ignores case, so "BCN" finds "bcn".
     */
    public static int getHashRatePos(List<CurrencyHashRate> list, String name) {
        for(int i = 0;i < list.size();i++) {
            if(list.get(i).getName().toLowerCase().equals(name.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the item through BoardCurrencyItem.equals against a new item built from the code, so
     * the result depends on how that class defines equality.
     */
    public static int getCurrencyPosition(List<BoardCurrencyItem> items,String cc) {
        return items.indexOf(new BoardCurrencyItem(cc));
    }

    /**
     * Turns the keyed object into an array under "currencies", the shape Gson maps onto
     * BoardCurrencies. On any error an empty BoardCurrencies is returned, not null.
     */
    public static BoardCurrencies objToJsonArray(String rawResp,Gson gson) {
        BoardCurrencies boardCurrencies = new BoardCurrencies();
        try {
            JSONObject stats = new JSONObject(rawResp);
            Iterator<String> statsIter = stats.keys();
            JSONArray statsArr = new JSONArray();
            while (statsIter.hasNext()) {
                String key = statsIter.next();
                // The "ts" key is left out of the array.
                if(!key.equals("ts")) {
                    JSONObject item = stats.getJSONObject(key);
                    // The key becomes the item's name, since inside the array the key itself is
                    // lost.
                    item.put("name", key);
                    statsArr.put(item);
                }
            }
            JSONObject mainObj = new JSONObject();
            mainObj.put("currencies",statsArr);
            boardCurrencies = gson.fromJson(mainObj.toString(),BoardCurrencies.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return boardCurrencies;
    }

    /**
     * Runs the UTF-8 bytes through the Conceal MAC output stream tagged with the entity name and
     * Base64-encodes the output. Returns an empty string when the native crypto is not available.
     */
    public static String encrypt(String entity, String value) throws KeyChainException, CryptoInitializationException, IOException {
        KeyChain keyChain = new SharedPrefsBackedKeyChain(MinerApplication.getAppContext(), CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        if (!crypto.isAvailable()) {
            return "";
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputStream cryptoStream = crypto.getMacOutputStream(bout, Entity.create(entity));
        cryptoStream.write(value.getBytes("UTF-8"));
        // The stream must be closed before the buffer is read, so that the library has written all
        // of its output.
        cryptoStream.close();
        String result = Base64.encodeToString(bout.toByteArray(), Base64.DEFAULT);
        bout.close();
        return result;
    }

    /**
     * Undoes encrypt: Base64-decodes the value, reads it back through the MAC input stream for the
     * entity in 1024-byte chunks until -1, and decodes the bytes as UTF-8. Returns an empty string
     * when crypto is not available.
     */
    public static String decrypt(String entity,String value) throws KeyChainException, CryptoInitializationException, IOException {
        KeyChain keyChain = new SharedPrefsBackedKeyChain(MinerApplication.getAppContext(), CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        if (!crypto.isAvailable()) {
            return "";
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT));
        InputStream cryptoStream = crypto.getMacInputStream(bin, Entity.create(entity));
        int read;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while ((read = cryptoStream.read(buffer)) != -1) {
            bout.write(buffer, 0, read);
        }
        cryptoStream.close();
        String result = new String(bout.toByteArray(), "UTF-8");
        bin.close();
        bout.close();
        return result;
    }


    /**
     * Prints at least one and at most nine fraction digits, so 3 becomes "3.0" and 0.5 stays
     * "0.5". The pattern has no grouping, so any comma can only be a locale decimal separator, and
     * it is swapped for a dot.
     */
    public static String doubleToString(Double val) {
        DecimalFormat format = new DecimalFormat("####.##########");
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(9);
        String result;
        try {
            result = format.format(val).replace(",",".");
        } catch (Exception ex) {
            ex.printStackTrace();
            result = val.toString();
        }
        return result;
    }

    /**
     * Same as the one-argument form but with caller-chosen bounds; with 0 and 2, 1.005 prints at
     * most two fraction digits, and trailing zeros beyond the minimum are dropped.
     */
    public static String doubleToString(Double val,int minfraction,int maxfraction) {
        DecimalFormat format = new DecimalFormat("####.##########");
        format.setMinimumFractionDigits(minfraction);
        format.setMaximumFractionDigits(maxfraction);
        String result;
        try {
            result = format.format(val).replace(",",".");
        } catch (Exception ex) {
            ex.printStackTrace();
            result = val.toString();
        }
        return result;
    }


    /**
     * Joins the numbers with no separator, so only arrays of single digits round-trip through
     * stringToIntArray: [1,2,0] gives "120", but [12,3] gives "123", which reads back as [1,2,3].
     */
    public static String intArrayToString(int[] array) {
        StringBuilder sb = new StringBuilder();
        for(int i : array) {
            sb.append(i);
        }
        return sb.toString();
    }

    /**
     * Reads each character as one digit. An empty string returns null, not an empty array, and any
     * character other than a digit throws NumberFormatException.
     */
    public static int[] stringToIntArray(String str) {
        int[] array = null;
        if(!str.isEmpty()) {
             array = new int[str.length()];
            for(int i = 0;i < str.length();i++) {
                String item = Character.toString(str.charAt(i));
                array[i] = Integer.parseInt(item);
            }
        }
        return array;
    }



    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 30 px. The cast
        // truncates the fraction.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Each key maps to an array of prices in the order BTC, EUR, USD. A bad entry is skipped
     * alone, since the try sits inside the loop.
     */
    public synchronized static void parsePrices(List<RatesModel> mList,JSONObject obj) {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                CurrencyPrice cp = new CurrencyPrice(key);
                JSONArray jsonArray = obj.getJSONArray(key);
                cp.setBtc(Double.valueOf(jsonArray.getString(0)));
                cp.setEur(Double.valueOf(jsonArray.getString(1)));
                cp.setUsd(Double.valueOf(jsonArray.getString(2)));
                // The price feed names coins mro and duck, but the rate list uses xmr and xdn, so
                // the name is mapped before lookup.
                int pos = getPricesIndex(mList,cp.getName().replace("mro","xmr").replace("duck","xdn"));
                if(pos != -1) {
                    RatesModel model = mList.get(pos);
                    model.setPrice(cp);
                }
            } catch (Exception js) {
                js.printStackTrace();
            }
        }
    }

    /**
     * Sets precision on each defined coin and picks pplnsFee before ppsFee, with 0 when neither is
     * present. A single try covers the loop, so one malformed definition stops the rest.
     */
    public synchronized static void parseDefs(List<RatesModel> mList,JSONObject obj) {
        try {
            JSONArray jsonArray = obj.getJSONArray("ccsDefinitions");
            for(int i = 0;i < jsonArray.length();i++) {
                String key = jsonArray.getJSONObject(i).getString("name");
                int pos = getPricesIndex(mList,key);
                // Precision is read before the position check, so a definition for an unknown coin
                // that has no precision still throws.
                int precision = jsonArray.getJSONObject(i).getInt("precision");
                if(pos != -1) {
                    RatesModel model = mList.get(pos);
                    model.setPrecision(precision);
                    Double fee = null;
                    if(jsonArray.getJSONObject(i).has("pplnsFee")) {
                        fee = jsonArray.getJSONObject(i).getDouble("pplnsFee");
                    } else if(jsonArray.getJSONObject(i).has("ppsFee")) {
                        fee = jsonArray.getJSONObject(i).getDouble("ppsFee");
                    }
                    mList.get(pos).setFee(fee  == null ? 0 :fee);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Difficulty is set before the reward, so if the reward fails to parse, that entry keeps its
     * new difficulty with its old reward.
     */
    public synchronized static void parseRewards(List<RatesModel> mList,JSONObject obj) {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                JSONObject cp = obj.getJSONObject(key);
                String tempKey = key.replace("duck","xdn").replace("mro","xmr");
                int pos = getPricesIndex(mList,tempKey);
                if(pos != -1) {
                    mList.get(pos).setDifficulty(cp.getLong("difficulty"));
                    // eth and etc rewards arrive as decimal strings and are rounded to a long; the
                    // other coins are read as whole longs.
                    if(tempKey.equals(ETH) || tempKey.equals(ETC)) {
                        mList.get(pos).setReward(Math.round(Double.valueOf(cp.getString("reward"))));
                    } else {
                        mList.get(pos).setReward(cp.getLong("reward"));
                    }
                }
            } catch (Exception js) {
                js.printStackTrace();
            }
        }
    }

    /**
     * Matches the code exactly, case included; -1 means the coin is not in the list.
     */
    private synchronized static int getPricesIndex(List<RatesModel> list, String code) {
        for(int i = 0;i < list.size();i++) {
            if(list.get(i).getCode().equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the formula from the coin family and writes hour, day and week estimates into each
     * model, scaled by the unit selectedType chooses.
     */
    public synchronized static void calculateReward(Double hashRate, List<RatesModel> list, int selectedType) {
        for(RatesModel model : list) {
            if(getType(model.getCode()) == FORK_TYPE) {
                calculateFork(hashRate,model, selectedType);
            } else if(getType(model.getCode()) == ETH_TYPE) {
                calculateEth(hashRate,model, selectedType);
            } else if(getType(model.getCode()) == ZEC_TYPE) {
                calculateZ(hashRate,model, selectedType);
            } else {
                calculateBtc(hashRate,model, selectedType);
            }
        }
    }

    /**
     * Earnings per hash are reward scaled down by 10^precision, divided by difficulty and reduced
     * by the percent fee. For reward 1000, precision 2, difficulty 5, fee 1 and hash rate 10:
     * 1000/100/5 = 2, times 0.99 is 1.98, times 10 is 19.8 per hour.
     */
    private static void calculateBtc(Double hashRate, RatesModel model, int selectedType) {
        Double perSec = model.getReward().doubleValue() / Math.pow(10,model.getPrecision()) / model.getDifficulty().doubleValue();
        perSec = perSec * (1-model.getFee() / 100);
        Double result = hashRate * perSec;
        // dsh is divided and xdn multiplied by 10000 after the general formula.
        if(model.getCode().equals("dsh")) {
            result = result / 10000;
        } else if(model.getCode().equals("xdn")) {
            result = result * 10000;
        }
        Double koef;
        // mcn in the raw-coin unit always uses a factor of 1, so it gets estimates even when it
        // has no price; other coins without a price get 0.
        if(model.getCode().equals("mcn") && selectedType == BCN_TYPE) {
            koef = 1d;
        } else {
            koef = getKoefBasedOnType(model.getPrice(), selectedType);
        }
        // Day is 24 times this value and week is 24 * 7 = 168 times it.
        model.setHour(result * koef);
        model.setDay(result * 24 * koef);
        model.setWeek(result * 24 * 7 * koef);
    }

    /**
     * The reward is used without precision scaling, and the rest follows calculateBtc: divide by
     * difficulty, take off the fee, times hash rate.
     */
    private static void calculateEth(Double hashRate, RatesModel model, int selectedType) {
        Double perSec = model.getReward() / model.getDifficulty().doubleValue();
        perSec = perSec * (1-model.getFee() / 100);
        Double result = perSec * hashRate;
        Double koef = getKoefBasedOnType(model.getPrice(),selectedType);
        model.setHour(result * koef);
        model.setDay(result * 24 * koef);
        model.setWeek(result * 24 * 7 * koef);
    }

    private static void calculateZ(Double hashRate, RatesModel model, int selectedType) {
        //TODO
    }

    /**
     * Divides by difficulty times 2^32, the hashes per unit of difficulty for btc and ltc, after
     * scaling the reward by 10^precision.
     */
    private static void calculateFork(Double hashRate, RatesModel model, int selectedType) {
        Double perSec = model.getReward() / Math.pow(10,model.getPrecision());
        perSec = perSec / (model.getDifficulty().doubleValue() * Math.pow(2,32));
        perSec = perSec * (1-model.getFee() / 100);
        Double result = hashRate * perSec;
        Double koef = getKoefBasedOnType(model.getPrice(),selectedType);
        model.setHour(result * koef);
        model.setDay(result * 24 * koef);
        model.setWeek(result * 24 * 7 * koef);
    }

    /**
     * Lower-cases the code first, so "ETH" and "eth" both give ETH_TYPE; any code not listed falls
     * back to BCN_TYPE.
     */
    private static int getType(String code) {
        code = code.toLowerCase();
        if(code.equals(ZEC)) {
            return ZEC_TYPE;
        } else if(code.equals(ETH) || code.equals(ETC)) {
            return ETH_TYPE;
        } else if(code.equals(LTC.toLowerCase()) || code.equals(BTC.toLowerCase())) {
            return FORK_TYPE;
        } else {
            return BCN_TYPE;
        }
    }


    /**
     * A null price gives 0, which zeroes all three estimates for that model.
     */
    private static Double getKoefBasedOnType(CurrencyPrice price, int selectedType) {
        if(price == null) {
            return 0d;
        }
        if(selectedType == BCN_TYPE) {
            return 1d;
        } else if(selectedType == ZEC_TYPE) {
            return price.getBtc();
        } else if(selectedType == ETH_TYPE) {
            return price.getUsd();
        }
        return price.getEur();
    }


    /**
     * Left-pads with zeros to at least four characters: "7" becomes "0007", and "12345" stays as
     * it is.
     */
    public static String formatContractId(String id) {
        StringBuilder builder = new StringBuilder(id);
        while (builder.length() < 4) {
            builder.insert(0, "0");
        }
        return builder.toString();
    }

    /**
     * Adds six hours (21,600,000 ms) to the epoch-millisecond time, then formats it in the
     * device's default time zone and locale.
     */
    public static String getAvailableTill(Long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
        timeStamp = timeStamp + (1000 * 60 * 60 * 6);
        return sdf.format(new Date(timeStamp));
    }

    /**
     * Parses only the text before the first "T", so any time part is dropped. Any failure returns
     * an empty string.
     */
    public static String formatContractStartDate(String currentString, SimpleDateFormat parser, SimpleDateFormat formatter) {
        String result = "";
        try {
            String onlyDate = currentString.split("T")[0];
            Date date = parser.parse(onlyDate);
            formatter.format(date);
            result = formatter.format(parser.parse(onlyDate));
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Parses the whole string and shifts it by timeOffset milliseconds. On failure the input comes
     * back unchanged, not empty.
     */
    public static String formatContractStartDate(String currentString, SimpleDateFormat parser, SimpleDateFormat formatter, long timeOffset) {
        try {
            Date date = parser.parse(currentString);
            currentString = formatter.format(new Date(date.getTime() + timeOffset));
        } catch (Exception ex) {

        }
        return currentString;
    }

    /**
     * Floor lookup on this sorted map picks the largest power of 1000 that does not exceed the
     * value.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<Long, String>()
    {
        {
            put(1_000L, " k");
            put(1_000_000L, " M");
            put(1_000_000_000L, " G");
            put(1_000_000_000_000L, " T");
            put(1_000_000_000_000_000L, " P");
            put(1_000_000_000_000_000_000L, " E");
        }
    };

    /**
     * Shows the value as a number with a k to E suffix, keeping one decimal only when the leading
     * number is below 10. 1500: floor 1000, truncated 1500/100 = 15, below 100 and not whole, so
     * "1.5 k". 12345: truncated 123, so the integer form "12 k". 2000 gives 20, which is whole, so
     * "2 k".
     */
    public static String formatLongNumber(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatLongNumber(Long.MIN_VALUE + 1);
        // Negatives reuse the positive path with a leading minus sign.
        if (value < 0) return "-" + formatLongNumber(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Each key other than "usd" holds an array: index 1 is the worker count and index 2 a list of
     * rates; index 0 is not read. A bad key is skipped alone.
     */
    public static void parseMarryPoolStats(List<PoolStatItem> list, JSONObject obj) {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if(!key.equals("usd")) {
                try {
                    JSONArray jsonArray = obj.getJSONArray(key);
                    PoolStatItem item = new PoolStatItem(key);
                    item.setWorkers(jsonArray.getLong(1));
                    item.setMarryPoolRates(jsonArrayToList(jsonArray.getJSONArray(2)));
                    // The guard matters because getRandomMRateAsString needs at least one rate to
                    // pick from.
                    if(!item.getMarryPoolRates().isEmpty()) {
                        item.setCurrentMarryPoolRate(getRandomMRateAsString(item));
                    }
                    list.add(item);
                } catch (Exception js) {
                    js.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks a uniformly random index in [0, size), rounds that rate and formats it, with Sol/s for
     * zec and H/s otherwise. An empty list throws.
     */
    public static String getRandomMRateAsString(PoolStatItem item) {
        return Utils.formatLongNumber(
                Math.round(item.getMarryPoolRates()
                        .get((int) (Math.random() * item.getMarryPoolRates().size())))) + (item.getCode().equals(ZEC) ? "Sol/s" : "H/s");
    }

    /**
     * An element that is not a number ends the loop quietly, so the list holds only the entries
     * before it.
     */
    private static  List<Double> jsonArrayToList(JSONArray jarr) {
        List<Double> list = new ArrayList<>();
        try {
            for (int i = 0; i < jarr.length(); i++) {
                list.add(jarr.getDouble(i));
            }
        } catch (Exception ex) {

        }
        return list;
    }

    /**
     * Formats each coin's instantHashrate, truncated to a long, with the same unit rule as
     * getRandomMRateAsString, and skips the "usd" key.
     */
    public static void parseWorldPoolStats(List<PoolStatItem> list, JSONObject obj) {
        Iterator<String> iter = obj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if(!key.equals("usd")) {
                try {
                    JSONObject stats = obj.getJSONObject(key);
                    PoolStatItem item = new PoolStatItem(key);
                    double instantRate = stats.getDouble("instantHashrate");
                    String instant = Utils.formatLongNumber((long) instantRate) +
                            (key.equals(ZEC) ? "Sol/s" : "H/s");
                    item.setCurrentWorldPoolRate(instant);
                    list.add(item);
                } catch (Exception js) {
                    js.printStackTrace();
                }
            }
        }
    }

    /**
     * Pool hash rate is difficulty per block time, times 2^32 for btc and ltc or 2^9 for zec. For
     * ltc at difficulty 1: 2^32/150 is about 28,633,115, which formats as "28 M". For other coins,
     * diff / bt is whole-number division.
     */
    private static String calculateWorldPoolHash(String cc,long diff) {
        Integer bt = ccBlockTIme.get(cc);
        String result = "";
        if(bt != null) {
            if(cc.equals(BTC.toLowerCase()) || cc.equals(ZEC.toLowerCase()) || cc.equals(LTC.toLowerCase())) {
                int multiplier = cc.equals(ZEC) ? 9 : 32;
                result = Utils.formatLongNumber((long) (diff * Math.pow(2, multiplier) / bt));
            } else {
                result = Utils.formatLongNumber((long) (diff / bt));
            }
        }
        return result;
    }

    /**
     * solid blocks become Unlocked and others Pending. Items without unlockTimestamp get an empty
     * time and no hours-ago value. A parse error keeps the items already read.
     */
    public static List<DetailedPoolItem> parseDetailedItems(String resposne, String hrs) {
        List<DetailedPoolItem> list = new ArrayList<>();
        try {
            JSONObject mainObj = new JSONObject(resposne);
            JSONArray jsonArray = mainObj.getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                DetailedPoolItem di = new DetailedPoolItem();
                boolean solid = item.getBoolean("solid");
                di.setStatus(solid ? DetailedPoolItem.STATUS.Unlocked : DetailedPoolItem.STATUS.Pending);
                di.setHeight(item.getLong("height") + "");
                if (item.has("unlockTimestamp")) {
                    di.setTimeStamp(getBlockTime(item.getLong("unlockTimestamp"),di,hrs));
                } else {
                    di.setTimeStamp("");
                }
                di.setHash(item.getString("id"));
                list.add(di);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Puts a line break between date and time and appends hours elapsed, truncated: a block 90
     * minutes old shows 1. A future timestamp gives a negative count.
     */
    private static String getBlockTime(long timestamp, DetailedPoolItem item, String hrs) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        Date past = new Date(timestamp);
        Date now = new Date();
        long diff = now.getTime() - past.getTime();
        int diffHours = (int) (diff / (60 * 60 * 1000));
        item.setHrsAgo(diffHours + "");
        return format.format(past) + " (" + diffHours + " " + hrs + ")";
    }
}
