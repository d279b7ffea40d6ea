/*
 * Static client for the pool's REST API. Each public method builds an HttpURLConnection to
 * API_SERVER plus a path, or to a full URL for the external price and status feeds. It sends JSON
 * through a POST body or a bare GET and turns the status code and body into a model object, a
 * flag, a string or an AuthResult. The shared readers getJson, getJsonArray and getJSONNew throw
 * IOException on any status other than 200. Most public wrappers catch every exception and return
 * an empty default, so callers see a failed call and an empty answer the same way. Login runs
 * through getTask and loginOrRegister, whose replies can ask for a proof-of-work task, a captcha
 * or a TOTP code.
 */
package com.valvomex.miner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.valvomex.miner.models.BaseResponse;
import com.valvomex.miner.models.CloudContract;
import com.valvomex.miner.models.ConfigItem;
import com.valvomex.miner.models.ContractSettings;
import com.valvomex.miner.models.ContractsResponse;
import com.valvomex.miner.models.SupportMessage;
import com.valvomex.miner.models.WithdrawalItem;
import com.valvomex.miner.models.WithdrawalsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class ServerApi {
    /**
     * Resolved once when the class loads, from the "miner.api" system property with a built-in
     * fallback. Every relative path below is appended to it, so changing the property after first
     * use has no effect on requests.
     */
    public final static String API_SERVER = System.getProperty("miner.api", "https://rest.pool.example");

    public final static String P_BALANCE = "/api/2.3/user/balance";
    public final static String P_WITHDRAW = "/api/2.2/user/withdraw";
    public final static String P_REPEAT = "/api/2.4/user/withdraw/repeatWithdrawConfirmationEmail";
    /**
     * Ends with a slash because getWithdrawalHistory appends the coin code directly: coin "xmr"
     * gives "/api/2.2/user/withdrawals/xmr", and a null coin leaves the trailing slash alone.
     */
    public final static String P_HISTORY = "/api/2.2/user/withdrawals/";
    public final static String P_AFFILIATE = "/api/2.4/userlinks";
    public final static String P_CANCEL_WITHDRAW = "/api/2.4/user/withdraw/cancelWithdraw";
    public final static String P_WITHDRAW_CONFIG = "/api/2.2/pool/config";

    /**
     * Header name used for authentication. Together with BEARER, a token "abc" is sent as the
     * header line "token: Bearer abc", not in the standard Authorization header.
     */
    private final static String H_TOKEN = "token";
    private final static String BEARER = "Bearer ";

    public final static String P_SUPPORT = "/api/2.4/support/request";

    public final static String P_PROFIT = "/api/2.4/affiliate/profit";

    private final static String P_LOGIN = "/api/2.2/auth/login";

    public final static String SERVER = "http://dev.example";
    public final static String P_STATS = "/api/2.2/user/mining/stats";
    public final static String P_POOL = "/api/2.5/pool/mobile-config";
    /**
     * The coin code is appended directly after the trailing slash by getPaynAddr, so "btc"
     * requests "/api/2.4/user/payin_addr/btc".
     */
    public static final String P_PAYN_ADDR = "/api/2.4/user/payin_addr/";
    public final static String P_CONTRACTS = "/api/2.4/cm/contracts";

    /**
     * getContractSettings appends the currency name after this slash to form the per-currency
     * settings path.
     */
    public static final String P_CONTRACT_SETTINGS = "/api/2.4/cm/settings/";
    public static final String P_CONTRACT_CC = "/api/2.4/cm/enabled";
    public static final String P_CONTRACT_BUY = "/api/2.4/cm/contract";
    /**
     * deleteContr adds "/" and the contract id, so this constant carries no trailing slash.
     */
    public static final String P_CONTRACT_DELETE = "/api/2.4/cm/delete";

    /**
     * Compile-time constants so they can be used as case labels in the status switches below. The
     * values match the HTTP status codes that HttpURLConnection reports.
     */
    private final static int HTTP_BAD_REQUEST = 400;
    private final static int HTTP_OK = 200;
    private final static int HTTP_UNAUTHORIZED = 401;

    public final static String P_TASK = "/api/2.4/task";

    private final static String CAPTHCA_URL = "https://www.google.com/recaptcha/api/siteverify";

    private final static String P_REGISTER = "/api/2.5/auth/register";

    public final static String P_PUSH_TOKEN = "/api/2.4/push_token";

    private final static String P_GET_TASK = "/api/2.5/sign/task";
    private final static String P_SUBMIT_TASK = "/api/2.5/sign/submit";

    private static String tReal = "<password-hash>";
    private static String tWrong = "<password-hash>";

    private final static String P_LOGIN_NEW = "/api/2.5/auth/login";

    /**
     * Buffers the whole body in 4 KB chunks until read returns -1, then parses it as one JSON
     * object. bos.toString() decodes with the platform default charset. A top-level array or
     * malformed text raises JSONException, which callers turn into IOException or an error result.
     */
    private static JSONObject readJson(InputStream _isJson) throws IOException, JSONException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = _isJson.read(buffer); n > -1; n = _isJson.read(buffer))
            bos.write(buffer, 0, n);

        return new JSONObject(bos.toString());
    }
    /**
     * Same buffering as readJson, but parses a top-level JSON array. It serves the endpoints whose
     * replies are lists: contracts, enabled currencies and withdrawal history.
     */
    private static JSONArray readJsonArray(InputStream _isJson) throws IOException, JSONException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = _isJson.read(buffer); n > -1; n = _isJson.read(buffer))
            bos.write(buffer, 0, n);

        return new JSONArray(bos.toString());
    }
    /**
     * Fixed User-Agent value sent on every request built in this class, including the external
     * price and status feeds.
     */
    private static String userAgent()  {
        return "PoolMiner-mobile/2.5.0";
    }

    /**
     * Returns true only when sendPushTokenToServer saw HTTP 200. Any exception thrown there is
     * printed and reported as false.
     */
    public static boolean sendPushToken(String p_token, String token) {
        try {
            return sendPushTokenToServer(p_token, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reads the pool status from a full URL. The base comes from the "miner.pool" property on each
     * call, unlike API_SERVER. No auth header is sent, and any network, status or parse failure
     * yields an empty JSONObject.
     */
    public static JSONObject getRewards() {
        try {
            return getJSONNew(System.getProperty("miner.pool", "https://pool.example") + "/ccapi/1.0/status");
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    /**
     * One row of affiliate profit. name is the upper-cased currency key and profit a fixed
     * 12-decimal string, both produced by parseProfitResponse.
     */
    public static class ProfitCurrency {
        public String name;
        public String profit;

        public ProfitCurrency(String name, String profit) {
            this.name = name;
            this.profit = profit;
        }
    }

    /**
     * code is HTTP_OK (200) when the profit request and parse succeeded and -1 when getLinkProfit
     * caught an exception. The data list is empty in the failure case.
     */
    public static class ProfitResponse {
        public List<ProfitCurrency> data;
        public int code;

        public ProfitResponse(List<ProfitCurrency> data, int code) {
            this.data = data;
            this.code = code;
        }
    }
    /**
     * Unlike most wrappers here, this one returns null on failure, so callers must null-check the
     * result before reading prices. The request goes without a token.
     */
    public static JSONObject getCCPrices() {
        try {
            return getJson(P_CC_API_PRICES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The affiliate link is taken from the reply's first key by parserAffiliateResponse. Any
     * failure yields an empty string.
     */
    public static String getAffiliate(String token) {
        try {
            return parserAffiliateResponse(getJson(P_AFFILIATE, token));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Posts {"email": email} to the signature-task endpoint via getTask(String, String). Failures
     * print and return an empty JSONObject.
     */
    public static JSONObject getSignatureTask(String email) {
        try {
            return getTask(P_GET_TASK, email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * Sends a solved signature task back with its nonce and difficulty. Failures become an empty
     * JSONObject, which callers cannot tell apart from an empty server reply.
     */
    public static JSONObject submitSignature(String task, int diff, int nonce) {
        try {
            return submitTask(P_SUBMIT_TASK, task, diff, nonce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * Anonymous variant: the empty token makes getJson(String, String) skip the auth header.
     */
    public static JSONObject getJson(String _address) throws IOException, NoAuthException {
        return getJson(_address, "");
    }


    /**
     * POSTs {"email": email} and returns the parsed reply. setFixedLengthStreamingMode must be
     * called before getOutputStream, and it takes the byte length of the encoded body, not its
     * character count. A failed write returns an empty object rather than throwing. A status other
     * than 200 throws IOException such as "code: 500", and unparsable JSON becomes IOException
     * too. The finally block disconnects on every path.
     */
    public  static JSONObject getTask(String _address, String email) throws IOException, NoAuthException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(API_SERVER + _address).openConnection();

            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent());
            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject content = new JSONObject();
            content.put("email", email);
            byte[] requestData = content.toString().getBytes();

            connection.setFixedLengthStreamingMode(requestData.length);
            try {
                connection.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return new JSONObject();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format("code: %d", status));

            JSONObject json = readJson(connection.getInputStream());
            connection.disconnect();
            return json;
        } catch (JSONException je) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
    /**
     * Performs a GET: no method is set, so HttpURLConnection uses its default, and getResponseCode
     * sends the request. _token must not be null. An empty token sends no auth header. Any status
     * other than 200 throws IOException carrying the code, for example "code: 401", and the
     * finally block releases the connection when an exception leaves early.
     */
    public static JSONObject getJson(String _address, String _token) throws IOException, NoAuthException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(API_SERVER + _address).openConnection();

            if (!_token.isEmpty()) {
                connection.addRequestProperty(H_TOKEN, BEARER + _token);
            }
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent());
            connection.setDoInput(true);

            // Calling getResponseCode is what actually opens the connection and sends the request,
            // so all headers must be set above this point.
            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format("code: %d", status));


            JSONObject json = readJson(connection.getInputStream());
            connection.disconnect();
            return json;
        } catch (JSONException je) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Same request shape as getJson(String, String), but expects a top-level JSON array. Parse
     * errors surface as IOException("Can't parse server reply").
     */
    public static JSONArray getJsonArray(String _address, String _token) throws IOException, NoAuthException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(API_SERVER + _address).openConnection();

            if (!_token.isEmpty()) {
                connection.addRequestProperty(H_TOKEN, BEARER + _token);
            }
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent());
            connection.setDoInput(true);

            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format("code: %d", status));


            JSONArray json = readJsonArray(connection.getInputStream());
            connection.disconnect();
            return json;
        } catch (JSONException je) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * POSTs the solved task as {"task", "nonce", "diff"} to the given path. It follows the same
     * write, status and parse rules as getTask(String, String): a failed write gives an empty
     * object, and status or parse failures throw IOException.
     */
    public static JSONObject submitTask(String _address, String task, int diff, int nonce) throws IOException, NoAuthException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(API_SERVER + _address).openConnection();

            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent());
            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject content = new JSONObject();
            content.put("task", task);
            content.put("nonce", nonce);
            content.put("diff", diff);
            byte[] requestData = content.toString().getBytes();

            connection.setFixedLengthStreamingMode(requestData.length);
            try {
                connection.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return new JSONObject();
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format("code: %d", status));

            JSONObject json = readJson(connection.getInputStream());
            connection.disconnect();
            return json;
        } catch (JSONException je) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private final static String P_CC_API_STATUS = "https://pool.example/ccapi/1.0/status";
    /**
     * Relative path, so getCCPrices sends it to API_SERVER through getJson rather than to the
     * external status host.
     */
    private final static String P_CC_API_PRICES = "/api/2.4/cc_prices";

    /**
     * Builds an absolute query URL from the "miner.prices" property. coin and type are
     * concatenated into the query string without URL-encoding, so they must already be plain
     * codes. The request asks for limit=60 and aggregate=3 points from the hourly series. Failure
     * returns an empty JSONObject.
     */
    public static JSONObject getCoinPrices(String coin, String type) {
        try {
            return getJSONNew(System.getProperty("miner.prices", "https://min-api.cryptocompare.com") + "/data/histohour?fsym=" + coin + "&tsym=" + type +"&limit=60&aggregate=3&e=CCCAGG");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * Same request as getCoinPrices against the daily series, with the same limit=60 and
     * aggregate=3. coin and type are again inserted unencoded.
     */
    public static JSONObject getCoinPricesMonth(String coin, String type) {
        try {
            return getJSONNew(System.getProperty("miner.prices", "https://min-api.cryptocompare.com") + "/data/histoday?fsym=" + coin + "&tsym=" + type +"&limit=60&aggregate=3&e=CCCAGG");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    /**
     * currencyName becomes the last path segment. A network or status failure yields a
     * default-constructed ContractSettings. A reply missing a field yields a partly filled one,
     * because parseContractSettings stops at the first missing key.
     */
    public static ContractSettings getContractSettings(String token, String currencyName) {
        try {
            return parseContractSettings(getJson(P_CONTRACT_SETTINGS + currencyName, token));
        } catch (Exception e) {
            return new ContractSettings();
        }
    }

    /**
     * Returns the currency codes allowed for contracts, or an empty list if the request or parse
     * failed.
     */
    public static List<String> getEnabledContractCC(String token) {
        try {
            return parseEnabledContractCC(getJsonArray(P_CONTRACT_CC, token));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }


    /**
     * The Pair holds success first and the server's error message second. The message is non-empty
     * only when buy got a 400 reply with a "message" field.
     */
    public static Pair<Boolean, String> buyContract(String token, String hr, String cc) {
        try {
            return buy(token, hr, cc);
        } catch (Exception e) {
            return new Pair<>(false, "");
        }
    }


    /**
     * Any failure returns an empty ContractsResponse, the same value as an account with no
     * contracts.
     */
    public static ContractsResponse getAllContracts(String token) {
        try {
            return parseContracts(getJsonArray(P_CONTRACTS, token));
        } catch (Exception e) {
            e.printStackTrace();
            return new ContractsResponse();
        }
    }

    /**
     * Reads the "address" field of the reply. A missing field throws JSONException, which is
     * caught here and returned as "".
     */
    public static String getPaynAddr(String cc, String token) {
        try {
            return getJson(P_PAYN_ADDR + cc, token).getString("address");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Takes an absolute URL and sends no auth header, so it serves the external feeds that do not
     * live under API_SERVER. Status and parse handling match getJson.
     */
    private static JSONObject getJSONNew(String address) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(address).openConnection();
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent());
            connection.setDoInput(true);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException(String.format("code: %d", status));
            JSONObject json = readJson(connection.getInputStream());
            connection.disconnect();
            return json;
        } catch (JSONException je) {
            throw new IOException("Can't parse server reply");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
    /**
     * Fetches the per-coin withdrawal configuration. Failure returns an empty list.
     */
    public static List<ConfigItem> getCoinsConfig(String token) {
        try {
            return parseConfigResponse(getJson(P_WITHDRAW_CONFIG, token));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns "ok" only when the server answered 200, and "" in every other case, including
     * exceptions.
     */
    public static String withdrawCoin(JSONObject param) {
        try {
            return getWithdrawCoins(param);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Any exception escaping sendSupportMsgToServer becomes a BaseResponse with status "error".
     */
    public static BaseResponse sendSupportMessage(SupportMessage msg) {
        try {
            return sendSupportMsgToServer(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return new BaseResponse("error");
        }
    }

    /**
     * True only when deleteContr saw HTTP 200. Anything thrown becomes false.
     */
    public static boolean deleteContract(String token, String id) {
        try {
            return deleteContr(token, id);
        } catch (Exception ignored) {
            return false;
        }
    }
    /**
     * POSTs to the delete path with the contract id in the URL and no request body; doOutput is
     * never set, so nothing is written. Every early failure returns false, and the finally block
     * disconnects whenever a connection was opened.
     */
    private static boolean deleteContr(String token, String id) {

        // An empty token returns before any network access, so no request is sent.
        if (token.isEmpty())
            return false;

        URL url;
        try {
            // The id is appended as a path segment without encoding: id "42" gives
            // "/api/2.4/cm/delete/42".
            url = new URL(API_SERVER + P_CONTRACT_DELETE + "/" + id);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        HttpURLConnection urlConnection = null;

        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.addRequestProperty(H_TOKEN, BEARER + token);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.setDoInput(true);

            // Starts at 0 so the variable is definitely assigned. Any failure to read the code
            // returns early, so the switch only sees real status codes.
            int statusCode = 0;
            try {
                statusCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }


            // 200 is the only success. 400 and every other code both give false, and the body is
            // not read in either case.
            switch (statusCode) {
                case HTTP_OK: {
                    return true;
                }
                case HTTP_BAD_REQUEST: {
                    return false;
                }
                default: {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * POSTs {"hr", "cc", "source": 1} with the auth token. Returns (true, "") on 200 and (false,
     * message) on 400, where message is taken from the error body. Every other outcome, including
     * exceptions, gives (false, "").
     */
    private static Pair<Boolean, String> buy(String token, String hr, String cc) {
        if (token.isEmpty())
            return new Pair<>(false, "");
        URL url;
        try {
            url = new URL(API_SERVER + P_CONTRACT_BUY);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new Pair<>(false, "");
        }

        HttpURLConnection urlConnection = null;
        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(false, "");
            }

            urlConnection.addRequestProperty(H_TOKEN, BEARER + token);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return new Pair<>(false, "");
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            JSONObject content = new JSONObject();
            // The hash rate arrives as text and is sent as a JSON number: "12.5" becomes 12.5.
            // Text such as "abc" throws NumberFormatException, which the outer catch turns into
            // (false, "").
            content.put("hr", Double.valueOf(hr));
            content.put("cc", cc);
            content.put("source", 1);
            byte[] requestData = content.toString().getBytes();

            // Fixed-length mode must be set before getOutputStream and must equal the number of
            // bytes written, or the connection fails.
            urlConnection.setFixedLengthStreamingMode(requestData.length);
            try {
                urlConnection.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(false, "");
            }

            int statusCode = 0;
            try {
                statusCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(false, "");
            }

            switch (statusCode) {
                case HTTP_OK: {
                    return new Pair<>(true, "");
                }
                case HTTP_BAD_REQUEST: {
                    // For 4xx replies the body is available only through getErrorStream, not
                    // getInputStream. If there is no body this can be null, and the resulting
                    // exception is caught below and returned as (false, "").
                    InputStream inputStream = urlConnection.getErrorStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n = inputStream.read(buffer); n > -1; n = inputStream.read(buffer))
                        bos.write(buffer, 0, n);
                    JSONObject obj;
                    String error = "";
                    try {
                        obj = new JSONObject(bos.toString());
                        // If the body is not JSON or lacks "message", the catch leaves error as ""
                        // and the result is (false, "").
                        error = obj.getString("message");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return new Pair<>(false, error);
                }
                default: {
                    return new Pair<>(false, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Pair<>(false, "");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Sends the caller's JSON object unchanged as the withdrawal request body. The auth token is
     * not a parameter; it is fetched from DBHelper.getTokenEnc() when the call is made.
     */
    private static String getWithdrawCoins(JSONObject obj) {
        URL url;
        try {
            url = new URL(API_SERVER + P_WITHDRAW);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }

        HttpURLConnection urlConnection = null;
        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            // Read at call time, so the withdrawal uses whichever token DBHelper currently holds.
            String token = DBHelper.getTokenEnc();
            urlConnection.addRequestProperty(H_TOKEN, BEARER + token);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return "";
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            byte[] requestData = obj.toString().getBytes();

            urlConnection.setFixedLengthStreamingMode(requestData.length);
            try {
                urlConnection.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            int statusCode = 0;
            try {
                statusCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            // Only 200 maps to "ok". Every other status returns "", so the UI gets no server error
            // text from this path.
            switch (statusCode) {
                case HTTP_OK: {
                    return "ok";
                }
                case HTTP_BAD_REQUEST: {
                    try {
                        // The error body is read but its content is not used
                        readJson(urlConnection.getErrorStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "";
                    }
                    return "";
                }
                default: {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    /**
     * Posts the support message without an auth header and records the outcome in a BaseResponse:
     * "ok" on 200, "error" on every other status or failure. All exits except the early-return
     * branches fall through to the single return at the end.
     */
    private static BaseResponse sendSupportMsgToServer(SupportMessage msg) {
        BaseResponse response = new BaseResponse();
        URL url;
        try {
            url = new URL(API_SERVER + P_SUPPORT);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            response.setStatus("error");
            return response;
        }

        HttpURLConnection urlConnection = null;
        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                response.setStatus("error");
                return response;
            }
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                response.setStatus("error");
                return response;
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Gson turns the SupportMessage fields into JSON keys by name, so renaming a field in
            // that model changes what the server receives.
            Gson gson = new Gson();
            String contentJson = gson.toJson(msg);
            byte[] requestData = contentJson.getBytes();

            urlConnection.setFixedLengthStreamingMode(requestData.length);
            try {
                urlConnection.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                response.setStatus("error");
                return response;
            }

            int statusCode = 0;
            try {
                statusCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                response.setStatus("error");
                return response;
            }

            switch (statusCode) {
                case HTTP_OK: {
                    response.setStatus("ok");
                    break;
                }
                case HTTP_BAD_REQUEST: {
                    response.setStatus("error");
                    break;
                }
                default: {
                    response.setStatus("error");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus("error");
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }
    /**
     * Registers the device push token. p_token goes in the body as {"token": p_token}, while token
     * is the auth value sent in the header. Both must be non-empty, or false is returned with no
     * request. True only on HTTP 200.
     */
    private static boolean sendPushTokenToServer(String p_token, String token) {
        if (p_token.isEmpty() || token.isEmpty()) {
            return false;
        }
        URL url;
        try {
            url = new URL(API_SERVER + P_PUSH_TOKEN);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        HttpURLConnection urlConnection = null;
        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.addRequestProperty(H_TOKEN, BEARER + token);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            JSONObject content = new JSONObject();
            content.put("token", p_token);
            byte[] requestData = content.toString().getBytes();

            urlConnection.setFixedLengthStreamingMode(requestData.length);
            try {
                urlConnection.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            int statusCode = 0;
            try {
                statusCode = urlConnection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }


            switch (statusCode) {
                case HTTP_OK: {
                    return true;
                }
                case HTTP_BAD_REQUEST: {
                    return false;
                }
                default: {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    /**
     * A null coin requests the history of every coin through the bare P_HISTORY path, and a code
     * such as "xdn" narrows it to one coin. Failures return an empty WithdrawalsResponse.
     */
    public static WithdrawalsResponse getWithdrawalHistory(@Nullable String coin, @NonNull String token) {
            String path = P_HISTORY;
        if (coin != null) {
            path = path + coin;
        }
        try {
            return parseWithdrawalHistoryResponse(getJsonArray(path, token));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new WithdrawalsResponse();
    }
    /**
     * Asks the server to cancel the withdrawal identified by hash. Any exception gives false.
     */
    public static boolean cancelWithdraw(String hash, String token) {
        try {
            return sendCancelWithdraw(hash, token);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Asks the server to send the confirmation email again for the given withdrawal hash. Any
     * exception gives false.
     */
    public static boolean resendWithdraw(String hash, String token) {
        try {
            return sendResendWithdraw(hash, token);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * A GET with the hash in the query string, unencoded. Both arguments must be non-empty, or
     * false is returned without a request. An IOException from getResponseCode is not handled
     * locally; the outer catch turns it into false.
     */
    private static boolean sendResendWithdraw(String hash, String token) {
        if (token.isEmpty() || hash.isEmpty())
            return false;

        URL url;
        try {
            // Example: hash "ab12" requests
            // "/api/2.4/user/withdraw/repeatWithdrawConfirmationEmail?hash=ab12".
            url = new URL(API_SERVER + P_REPEAT + "?hash=" + hash);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        HttpURLConnection urlConnection = null;

        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.addRequestProperty(H_TOKEN, BEARER + token);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.setDoInput(true);

            int statusCode = 0;

                statusCode = urlConnection.getResponseCode();

            switch (statusCode) {
                case HTTP_OK: {
                    return true;
                }
                case HTTP_BAD_REQUEST: {
                    return false;
                }
                default: {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    /**
     * Same shape as sendResendWithdraw: an authenticated GET with "?hash=" appended, true only on
     * 200, and false on empty arguments or any exception.
     */
    private static boolean sendCancelWithdraw(String hash, String token) {
        if (token.isEmpty() || hash.isEmpty())
            return false;

        URL url;
        try {
            url = new URL(API_SERVER + P_CANCEL_WITHDRAW + "?hash=" + hash);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        HttpURLConnection urlConnection = null;

        try {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.addRequestProperty(H_TOKEN, BEARER + token);
            urlConnection.setRequestProperty("Accept-Encoding", "");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setRequestProperty("User-Agent", userAgent());
            try {
                urlConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return false;
            }
            urlConnection.setDoInput(true);

            int statusCode = 0;

                statusCode = urlConnection.getResponseCode();

            switch (statusCode) {
                case HTTP_OK: {
                    return true;
                }
                case HTTP_BAD_REQUEST: {
                    return false;
                }
                default: {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    /**
     * The server puts the link in the reply's first key, not in a value. {"abc123": 0} yields
     * "abc123". A null or empty object yields "". With several keys, which one comes first depends
     * on JSONObject's iteration order.
     */
    private static String parserAffiliateResponse(JSONObject response) {
        String link = "";
        try {
            if (response == null) {
                return link;
            }

            Iterator<String> keys = response.keys();

            if (keys.hasNext()) {
                link = keys.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return link;
    }
    /**
     * Wraps the parsed profit list with code 200. Any request failure returns an empty list with
     * code -1, which callers can check instead of testing the list.
     */
    public static ProfitResponse getLinkProfit(String token) {
        try {
            return new ProfitResponse(parseProfitResponse(getJson(P_PROFIT, token)), HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ProfitResponse(new ArrayList<ProfitCurrency>(), -1);
    }
    /**
     * Each key is a currency code and its value a number. The code is upper-cased and the value
     * formatted to 12 decimals. The first non-numeric value throws inside the try, so parsing
     * stops there and the rows read so far are kept.
     */
    public static List<ProfitCurrency> parseProfitResponse(JSONObject obj) {
        List<ProfitCurrency> list = new ArrayList<>();
        if (obj != null) {
            try {
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    double profit = obj.getDouble(key);
                    // "dsh" values are divided by 10000 before formatting. For example, 5 becomes
                    // 0.0005 and is shown as "0.000500000000" under the name "DSH".
                    if (key.equals("dsh")) {
                        profit = profit / 10000;
                    }
                    // String.format uses the default locale, which may write "0,5" for one half;
                    // replacing commas keeps the output in dot notation.
                    ProfitCurrency profitCurrency = new ProfitCurrency(key.toUpperCase(), String.format("%.12f", profit).replace(",", "."));
                    list.add(profitCurrency);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Maps each array element to a WithdrawalItem with Gson, then calls setOpStatus on each item.
     * If an element fails, the loop stops and the items already parsed are still returned.
     */
    private static WithdrawalsResponse parseWithdrawalHistoryResponse(JSONArray arr) {
        List<WithdrawalItem> list = new ArrayList<>();
        Gson gson = new Gson();
        try {
            for (int i = 0; i < arr.length(); i++) {
                WithdrawalItem item = gson.fromJson(arr.getJSONObject(i).toString(), WithdrawalItem.class);
                item.setOpStatus();
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new WithdrawalsResponse(list);
    }
    /**
     * Elements are mapped with Gson and added to the list returned by getData(). A failure
     * mid-array keeps the contracts parsed before it.
     */
    public static ContractsResponse parseContracts(JSONArray arr) {
        ContractsResponse response = new ContractsResponse();
        try {
            Gson gson = new Gson();
            for (int i = 0; i < arr.length(); i++) {
                CloudContract contract = gson.fromJson(arr.getJSONObject(i).toString(), CloudContract.class);
                response.getData().add(contract);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
    /**
     * Fields are read in a fixed order and any missing key aborts the rest. If "min" is absent,
     * cost and price are set, but min, max, defaultUnits, unit and atom keep their defaults.
     */
    private static ContractSettings parseContractSettings(JSONObject response) {
        ContractSettings settings = new ContractSettings();
        try {
            settings.setCost(response.getDouble("cost"));
            settings.setPrice(response.getString("price"));
            settings.setMin(response.getLong("min"));
            settings.setMax(response.getLong("max"));
            settings.setDefaultUnits(response.getDouble("defaultUnits"));
            settings.setUnit(response.getInt("unit"));
            settings.setAtom(response.getDouble("atom"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }
    /**
     * Each top-level key names a coin whose value is an object mapped to ConfigItem. The try sits
     * inside the loop, so one bad entry is skipped and the others are kept. Key substrings "mro"
     * and "duck" are renamed to "xmr" and "xdn" before becoming the item name.
     */
    private static List<ConfigItem> parseConfigResponse(JSONObject response) {
        List<ConfigItem> list = new ArrayList<>();
        Gson gson = new Gson();
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                ConfigItem item = gson.fromJson(response.getJSONObject(key).toString(), ConfigItem.class);
                key = key.replace("mro", "xmr");
                key = key.replace("duck", "xdn");
                item.setName(key);
                list.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Copies the array's string entries in order. A non-string entry stops the copy and keeps the
     * entries read so far.
     */
    private static List<String> parseEnabledContractCC(JSONArray obj) {
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < obj.length(); i++) {
                list.add(obj.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Posts credentials to the login or registration endpoint. The reply can be a token on 200, a
     * proof-of-work Task on 200, requirements parsed from a 401 body, or an error message. captcha
     * must not be null; an empty captcha is simply omitted from the body. Network failures become
     * error messages through processError.
     */
    public static AuthResult loginOrRegister(String _email, String _password, String _verificationCode, boolean _isLoginMode, @Nullable String _task, @Nullable int nonce, String captcha, int diff) {
        String passwordHash = "";
        // The server expects the password hashed with this fixed salt
        try {
            passwordHash = BCrypt.hashpw(_password, "$2a$10$OOv2wLxbNjUxVcc1sjysau");
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject content = new JSONObject();
        try {
            // Both branches send email and password. A "totp" field is added only in login mode
            // with a non-empty verification code, so registration ignores _verificationCode.
            if (!_isLoginMode || _verificationCode.isEmpty()) {
                content.put("email", _email);
                content.put("password", passwordHash);
            } else {
                content.put("email", _email);
                content.put("password", passwordHash);
                content.put("totp", _verificationCode);
            }
            // Proof-of-work fields are sent only with a non-empty task, and then always as a
            // group: nonce, task and diff together.
            if (_task != null && _task.length() > 0) {
                content.put("nonce", nonce);
                content.put("task", _task);
                content.put("diff", diff);
            }
            if (!captcha.isEmpty()) {
                content.put("recaptcha", captcha);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] requestData = content.toString().getBytes();

        // _isLoginMode picks the 2.5 login endpoint, and false picks registration. Both share the
        // same body and reply handling.
        String endPoint = _isLoginMode ?
                API_SERVER + P_LOGIN_NEW :
                API_SERVER + P_REGISTER;

        URL url;
        try {
            url = new URL(endPoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new AuthResult("[5] Login failed: invalid URL address", "");
        }
        Log.d("MIINE", url.getPath());

        HttpURLConnection conn = null;
        try {
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }

            conn.setRequestProperty("Accept-Encoding", "");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", userAgent());
            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body was encoded before the connection was opened, so its exact byte length is
            // known for fixed-length streaming.
            conn.setFixedLengthStreamingMode(requestData.length);
            try {
                conn.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }

            int responseCode = 0;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return new AuthResult(processError(e), "");
            }


            Log.d("MIINE", "responsecode " + responseCode);
            // The status code picks how the reply is read. 200 is read from getInputStream, while
            // 400 and 401 carry JSON bodies that are available only from getErrorStream.
            switch (responseCode) {
                case HTTP_OK: {
                    Log.d("MIINE", "ok");
                    JSONObject response = new JSONObject();
                    try {
                        response = readJson(conn.getInputStream());
                    } catch (IOException e) {
                        Log.d("MIINE", response.toString());
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }
                    // A token means success. An empty token throws AssertionError, an Error that
                    // the JSONException catch does not stop, so it reaches the caller.
                    if (response.has("token")) {
                        String resultToken = response.getString("token");
                        if (resultToken.isEmpty())
                            throw new AssertionError("no token");
                        return new AuthResult("", resultToken);
                    } else if (response.has("task")) {
                        String data = response.getString("task");
                        int count = response.getInt("count");
                        return new AuthResult(new Task(count, data));
                    } else {
                        return new AuthResult("Operation failed", "");
                    }
                }
                case HTTP_BAD_REQUEST: {
                    JSONObject response = new JSONObject();
                    try {
                        response = readJson(conn.getErrorStream());
                    } catch (IOException e) {
                        Log.d("MIINE", response.toString());
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }

                    Log.d("MIINE", "bad request " + response.toString());

                    // Error codes map to fixed texts. "RecaptchaNeeded" and "RecaptchaError" both
                    // return "RecaptchaNeeded". A missing "error" key throws JSONException, which
                    // the outer catch turns into a processError message.
                    if (response.getString("error").equals("TotpRequired")) {
                        return new AuthResult("Verification required", "");
                    } else if (response.getString("error").equals("RecaptchaNeeded")) {
                        return new AuthResult("RecaptchaNeeded", "");
                    } else if (response.getString("error").equals("RecaptchaError")) {
                        return new AuthResult("RecaptchaNeeded", "");
                    }

                    return new AuthResult(response.getString("message"), "");
                }
                case HTTP_UNAUTHORIZED: {
                    JSONObject response = new JSONObject();
                    try {
                        response = readJson(conn.getErrorStream());
                    } catch (IOException e) {
                        Log.d("MIINE", response.toString());
                        e.printStackTrace();
                        return new AuthResult(processError(e), "");
                    }

                    Log.d("MIINE", "HTTP_UNAUTHORIZED " + response.toString());
                    // Starts as a failed login; the flags below tell the caller what to supply on
                    // the next attempt.
                    AuthResult result = new AuthResult("Login failed", "");
                    if (response != null) {
                        if (response.has("needRecaptcha")) {
                            // needReCaptcha is set when "gen" is non-zero. The captcha id is
                            // stored either way and is sent back with the next request.
                            result.needReCaptcha = response.getJSONObject("needRecaptcha").getInt("gen") != 0;
                            result.recapthcaId = response.getJSONObject("needRecaptcha").getString("id");
                        }
                        if (response.has("needSign")) {
                            result.needSign = true;
                            JSONObject sign = response.getJSONObject("needSign");
                            String data = sign.getString("task");
                            int diff1 = sign.getInt("diff");
                            // The Task count field holds the server's "diff" here, while the 200
                            // path fills it from "count".
                            result.task = new Task(diff1, data);
                        }
                        if (response.has("needTotp")) {
                            result.needTotp = true;
                        }
                    }
                    return result;
                }
                default: {
                    return new AuthResult("Login failed", "");
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            return new AuthResult(processError(je), "");
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Logs the raw text, then replaces known server phrases with user-facing text.
     * "LoginMaxCountExceeded" becomes the retry-later notice. Text with no match is returned
     * unchanged.
     */
    private static String processError(String msg) {
        Log.e("ServerApi", msg);
        if (msg.contains("challenges found")) {
            msg = "Email and password didn't match";
        } else if (msg.contains("LoginMaxCountExceeded")) {
            msg = "You have exceeded the number of allowed login attempts. Please try again later.";
        } else if (msg.contains("email is invalid")) {
            msg = "User email is invalid";
        }
        return msg;
    }

    /**
     * Uses only the exception message, so the exception type is not reflected in the text shown to
     * the user.
     */
    private static String processError(Exception e) {
        return processError(e.getMessage());
    }
    /**
     * Result of a login or registration attempt. isOk is true only for a non-null, non-empty
     * token. The Task constructor leaves loginResult and token null, so such a result is never ok.
     * The two-string constructor throws AssertionError if both arguments are empty, so every
     * instance built that way carries a message or a token.
     */
    public static final class AuthResult {
        public Task task = null;
        public boolean needReCaptcha = false;
        public boolean needGenerateRC = false;
        public String recapthcaId = "";
        public boolean needSign = false;
        public boolean needTotp = false;
        public boolean isOk() { return (token != null) && !token.isEmpty(); }
        public String loginResult;
        public String token;

        public AuthResult(Task _task) {
            task = _task;
        }

        public AuthResult(String _loginResult, String _token) {
            if(_loginResult.isEmpty() && _token.isEmpty())
                throw(new AssertionError("Attempt to construct empty AuthResult"));

            loginResult = _loginResult;
            token       = _token;
        }
    }


    /**
     * Result of getTask(String). The error constructor leaves ok false and task null. The success
     * constructor carries the Task and whether the server reported that TOTP is required.
     */
    public static final class TaskRespResult {
        public boolean ok = false;
        public boolean totpReq = false;
        public Task task = null;
        public String errorText;

        TaskRespResult(String _errorText) {
            errorText = _errorText;
        }

        TaskRespResult(boolean _ok, boolean _totpReq, Task _task) {
            ok = _ok;
            totpReq = _totpReq;
            task = _task;
        }
    }


    /**
     * Proof-of-work challenge sent by the server. data is the task text, and count holds either
     * the server's "count" or its "diff", depending on which reply produced it.
     */
    public static final class Task {
        public int count;
        public String data;

        public Task(int count, String data) {
            this.count = count;
            this.data = data;
        }
    }

    /**
     * Posts {"login": email} to fetch a login task. An empty email returns an error with no
     * request. On 200 the reply must contain "task", "count" and "_t", or a JSONException becomes
     * the error text. A 400 returns the server's "message", and any other code produces text such
     * as "Login process failed, code=500".
     */
    public static TaskRespResult getTask(String _email) {
        Log.d("Task", "getTask");
        if (_email.isEmpty())
            return new TaskRespResult("No e-mail address");

        URL url;
        try {
            url = new URL(API_SERVER + P_TASK);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new TaskRespResult("Login process failed");
        }

        HttpURLConnection conn = null;

        try {
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return new TaskRespResult(processError(e));
            }

            conn.setRequestProperty("Accept-Encoding", "");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", userAgent());
            try {
                conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
                return new TaskRespResult(processError(e));
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);

            JSONObject content = new JSONObject();
            content.put("login", _email);
            byte[] requestData = content.toString().getBytes();

            conn.setFixedLengthStreamingMode(requestData.length);
            try {
                conn.getOutputStream().write(requestData);
            } catch (IOException e) {
                e.printStackTrace();
                return new TaskRespResult(processError(e));
            }
            int responseCode = 0;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
                return new TaskRespResult(processError(e));
            }

            switch (responseCode) {
                case HTTP_OK: {
                    Log.d("Task", "HTTP_OK");

                    JSONObject response = new JSONObject();
                    try {
                        response = readJson(conn.getInputStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new TaskRespResult(processError(e));
                    }

                    Log.d("Task", "task received: " + response.toString());
                    String data = response.getString("task");
                    int diff = response.getInt("count");
                    // "_t" equal to 1 marks that TOTP is required; any other number means it is
                    // not.
                    boolean totp = (response.getInt("_t") == 1);
                    return new TaskRespResult(true, totp, new Task(diff, data));
                }
                case HTTP_BAD_REQUEST: {
                    Log.e("Task", "HTTP_BAD_REQUEST");
                    JSONObject response = new JSONObject();
                    try {
                        response = readJson(conn.getErrorStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new TaskRespResult(processError(e));
                    }

                    return new TaskRespResult(response.getString("message"));
                }
                default: {
                    Log.e("Task", "Unknown code=" + String.valueOf(responseCode));
                    return new TaskRespResult("Login process failed, code=" + String.valueOf(responseCode));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            return new TaskRespResult(processError(je));
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
