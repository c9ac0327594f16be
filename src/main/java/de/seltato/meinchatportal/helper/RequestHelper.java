/*
 * Builds backend request parameters: a fixed API key, the caller's values in key order, and an
 * "_integrity" MD5 hex digest over a salt and those values. getRequestValuesString renders them as
 * a URL query fragment, and getRequestValuesMap returns them as an ordered map. Both use the same
 * hashing scheme. It also resolves the API endpoint and reads or clears the stored user id.
 */
package de.seltato.meinchatportal.helper;

import android.content.Context;
import android.util.Log;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fcm.FcmHelper;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RequestHelper {
    private static final String TAG = RequestHelper.class.getSimpleName();

    private RequestHelper() {
    }

    /**
     * Hex-encodes each digest byte as two lowercase digits, high nibble first, giving 32
     * characters; for example, byte 0x3A becomes "3a". Returns null only if MD5 is unavailable.
     * The input bytes use the platform default charset.
     */
    public static String generateMD5String(String rawString) {
        String md5String = null;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(rawString.getBytes());
            byte[] digestBytes = digest.digest();
            int len = digestBytes.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(digestBytes[i] & 0x0f, 16));
            }
            md5String = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "generateMD5String", e);
        }
        return md5String;
    }

    public static String getRequestValuesString(Map<String, String> valuesMap) {
        if (valuesMap == null) {
            valuesMap = new HashMap<>();
        }
        // The TreeMap sorts keys so that the query and the hash list values in a fixed order,
        // whatever the caller's map order.
        TreeMap<String, String> resultMap = new TreeMap<>(valuesMap);
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(getRequestKey("_key")).append("YOUR_API_KEY");
        StringBuilder md5Builder = new StringBuilder();
        md5Builder.append("YOUR_INTEGRITY_SALT");
        // With no values, the hashed text is the salt plus a lone ";", so it always ends in at
        // least one separator.
        if (valuesMap.isEmpty()) {
            md5Builder.append(";");
        }
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            if (entry.getKey() != null) {
                // The query gets URL-encoded values, but the hash covers the raw ones. For
                // example, {b:"2", a:"x y"} appends "&a=x+y&b=2" and hashes the salt followed by
                // ";x y;2".
                resultBuilder.append(getRequestKey(entry.getKey())).append(RequestHelper.encodeUTF8(entry.getValue()));
                md5Builder.append(";").append(entry.getValue());
            }
        }
        resultBuilder.append(getRequestKey("_integrity")).append(generateMD5String(md5Builder.toString()));
        return resultBuilder.toString();
    }

    /**
     * Returns null when encoding fails, as for a null input.
     */
    public static String encodeUTF8(String string) {
        String endWerte = null;
        try {
            endWerte = URLEncoder.encode(string, "UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "encodeUTF8", e);
        }
        return endWerte;
    }

    public static String getRequestBaseString(RequestConstants.RequestMethods method) {
        return getApiEndpoint("https://api.service-backend.example/api/query/json/") + method.getMethodString();
    }

    /**
     * The API address: the system property meinchatportal.api where it is set (e.g. a server on
     * this machine), else the given address.
     */
    public static String getApiEndpoint(String defaultEndpoint) {
        return System.getProperty("meinchatportal.api", defaultEndpoint);
    }

    private static String getRequestKey(String unmodifiedKey) {
        return "&" + unmodifiedKey + "=";
    }

    /**
     * Returns null both when no context is given and when no id is stored.
     */
    public static String getUserId(Context ctx){
        return ctx != null ? ctx.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE).getString("e9da73bc51ec60c0735150500e8083cb", null) : null;
    }

    /**
     * Clears every entry in that preferences file, not only the id, then calls
     * FcmHelper.clearFcmReg.
     */
    public static void deleteUserId(Context ctx) {
        ctx.getSharedPreferences("3fc0e1dc815694b056bca8e7b1d45f1d", Context.MODE_PRIVATE).edit().clear().apply();
        FcmHelper.clearFcmReg(ctx);
    }

    @SuppressWarnings("unused")
    public static void fromArrayToMapEntrys(Map<String, String> map, String param, List<String> list) {
        if (list == null) {
            list = new ArrayList<>(Collections.singletonList("-1"));
        }
        for (int i = 0; i < list.size(); i++) {
            map.put(param + "[" + i + "]", list.get(i));
        }
    }

    /**
     * Same keys and hash as getRequestValuesString, but values are not URL-encoded here. The
     * LinkedHashMap keeps "_key" first, then the values in key order, then "_integrity" last.
     */
    public static LinkedHashMap<String, String> getRequestValuesMap(Map<String, String> valuesMap) {
        if (valuesMap == null) {
            valuesMap = new HashMap<>();
        }
        LinkedHashMap<String, String> returnMap = new LinkedHashMap<>();
        TreeMap<String, String> resultMap = new TreeMap<>(valuesMap);
        returnMap.put("_key", "YOUR_API_KEY");
        // integrity hash: salt followed by all values in key order
        StringBuilder md5Builder = new StringBuilder();
        md5Builder.append("YOUR_INTEGRITY_SALT");
        if (valuesMap.isEmpty()) {
            md5Builder.append(";");
        }
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            if (entry.getKey() != null) {
                returnMap.put(entry.getKey(), entry.getValue());
                md5Builder.append(";").append(entry.getValue());
            }
        }
        returnMap.put("_integrity", generateMD5String(md5Builder.toString()));
        return returnMap;
    }
}
