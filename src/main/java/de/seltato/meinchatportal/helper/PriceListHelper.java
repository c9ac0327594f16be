/*
 * Keeps a process-wide cache of per-action prices and answers cost queries from it.
 * refreshPriceList requests the list asynchronously through Retrofit. On a successful, non-empty
 * response it replaces the static map and writes it as JSON to a private file. Each lookup method
 * first reloads that file when the in-memory map is null or empty, so prices stay available after
 * a process restart once fetched. Cost lookups resolve the user's flatrate, defaulting to Basic,
 * and delegate to the matching PriceListItem.
 */
package de.seltato.meinchatportal.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.json.PriceListItem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class PriceListHelper {
    private static final String TAG = PriceListHelper.class.getSimpleName();
    /**
     * Captures the full generic type HashMap<String, PriceListItem> so Gson rebuilds the persisted
     * JSON with typed PriceListItem values rather than generic maps.
     */
    private static final Type sType = new TypeToken<HashMap<String, PriceListItem>>() {
    }.getType();
    /**
     * Shared by all methods; null until a successful refresh or file read fills it.
     */
    private static HashMap<String, PriceListItem> sPriceList;

    public static void refreshPriceList(final Context context) {
        Log.d(TAG, "refreshPriceList: requesting price list from backend...");

        // A new adapter is built on every call, and its endpoint can be overridden through
        // RequestHelper.getApiEndpoint.
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(BaseFragment.LOG_LEVEL)
                .setEndpoint(RequestHelper.getApiEndpoint("https://api.service-backend.example/api/query/json/"))
                .setConverter(new GsonConverter(new Gson()))
                .build();
        final RetrofitRequestInterface retrofitRequestInterface = restAdapter.create(RetrofitRequestInterface.class);

        // The parameter map is empty, so the request carries only the key and integrity fields
        // that getRequestValuesMap adds.
        HashMap<String, String> reqMap = new HashMap<>();
        retrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PAYMENT_GET_PRICE_LIST.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(reqMap), new Callback<MainResponse>() {
            @Override
            public void success(MainResponse mainResponse, Response response) {
                Log.d(TAG, "success called");
                // A missing or empty list is only logged, so such a response never wipes a list
                // that is already cached.
                if (mainResponse.isSuccess()) {
                    if (mainResponse.getPriceList() == null || mainResponse.getPriceList().size() == 0) {
                        Log.e(TAG, "error: pricelist is null or empty");
                    } else {
                        sPriceList = mainResponse.getPriceList();
                        // Must run after the field is assigned, because persistPriceList
                        // serializes the static field, not the response.
                        persistPriceList(context);
                    }
                } else {
                    Log.e(TAG, "error " + mainResponse.getErrorCode() + " " + mainResponse.getErrorMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures only log; the cached list and the file stay as they were.
                Log.d(TAG, "failure: error called. " + ((error != null) ? error.getMessage() : ""));
            }
        });
    }

    /**
     * Overwrites pricelist.txt in app-private storage with the JSON of the current cache.
     */
    private static void persistPriceList(Context context) {
        try {
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    context.openFileOutput("pricelist.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(new Gson().toJson(sPriceList));
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    private static void readPriceList(Context context) {
        try {
            final InputStream inputStream = context.openFileInput("pricelist.txt");

            if (inputStream != null) {
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                final StringBuilder stringBuilder = new StringBuilder();
                String receiveString;
                // Lines are joined without separators, which keeps the text intact because Gson's
                // default output written by persistPriceList is one compact line.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                // An empty file leaves the cache untouched; malformed JSON is logged and also
                // leaves it as it was.
                if (!TextUtils.isEmpty(stringBuilder.toString())) {
                    try {
                        sPriceList = new Gson().fromJson(stringBuilder.toString(), sType);
                    } catch (Exception e) {
                        Log.e(TAG, "readPriceList: ", e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
    }

    /**
     * Returns -1 when no list can be loaded or the action is not in it. Otherwise it returns the
     * cost that PriceListItem.getCosts computes for the user's flatrate.
     */
    public static int getCost(String userAction, Context context) {
        if (sPriceList == null || sPriceList.size() == 0) {
            readPriceList(context);
        }
        if (sPriceList == null || sPriceList.size() == 0 || !sPriceList.containsKey(userAction)) {
            return -1;
        } else {
            PaymentPackage.FlatrateType type = UserStatusHelper.getFlatrate(context);
            // A user without a known flatrate is priced as Basic.
            if (type == null) {
                type = PaymentPackage.FlatrateType.Basic;
            }
            return sPriceList.get(userAction).getCosts(type, context);
        }
    }

    /**
     * Same loading, -1 rule and Basic fallback as getCost, but returns
     * PriceListItem.getCostStatus, which needs no context.
     */
    public static int getCostStatus(String userAction, Context context) {
        if (sPriceList == null || sPriceList.size() == 0) {
            readPriceList(context);
        }
        if (sPriceList == null || sPriceList.size() == 0 || !sPriceList.containsKey(userAction)) {
            return -1;
        } else {
            PaymentPackage.FlatrateType type = UserStatusHelper.getFlatrate(context);
            if (type == null) {
                type = PaymentPackage.FlatrateType.Basic;
            }
            return sPriceList.get(userAction).getCostStatus(type);
        }
    }

    /**
     * Loads from file when the cache is empty and returns the map's string form, which is "null"
     * if nothing could be loaded.
     */
    public static String print(Context context) {
        if (sPriceList == null || sPriceList.size() == 0) {
            readPriceList(context);
        }
        return String.valueOf(sPriceList);
    }

    /**
     * Same lookup as getCost, but signals a missing list or action with an empty string instead of
     * -1.
     */
    public static String getFreeUserActionImage(String userAction, Context context) {
        if (sPriceList == null || sPriceList.size() == 0) {
            readPriceList(context);
        }
        if (sPriceList == null || sPriceList.size() <= 0 || !sPriceList.containsKey(userAction)) {
            return "";
        } else {
            return sPriceList.get(userAction).getImageFreeUrl();
        }
    }
}
