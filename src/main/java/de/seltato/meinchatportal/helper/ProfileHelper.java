/*
 * Translates the profile attribute codes exchanged in requests, such as "schlank" or "25", into
 * string resource ids and back. It also supplies the resource-id arrays offered as choices for
 * each attribute. getStringResId and getStringForRequest are inverse lookups over one static map,
 * so a choice picked from an array can be sent back as its code. NumberDialogType holds the
 * bounds, unit and label for the numeric profile fields.
 */
package de.seltato.meinchatportal.helper;

import android.content.res.Resources;

import de.seltato.meinchatportal.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProfileHelper {
    /**
     * Every id in these choice arrays has a code in sProfileMap, so getStringForRequest can turn
     * any picked entry into a request value.
     */
    private static final int[] RADIUS = new int[]{
            R.string.profile_string_anyone,
            R.string.profile_radius_5,
            R.string.profile_radius_10,
            R.string.profile_radius_25,
            R.string.profile_radius_50,
            R.string.profile_radius_100,
            R.string.profile_radius_250,
            R.string.profile_radius_500,
            R.string.profile_string_indifferent
    };
    /**
     * Index 0 of each attribute array is the "indifferent" entry that getProfileResIdArray
     * replaces with "anyone" for single-choice lists.
     */
    private static final int[] FIGURE_MULTIPLE = new int[]{
            R.string.profile_string_indifferent,
            R.string.profile_string_sportlich,
            R.string.profile_string_schlank,
            R.string.profile_string_normal,
            R.string.profile_string_mollig,
            R.string.profile_string_dick,
            R.string.profile_string_other,
    };
    private static final int[] HAIR_COLOR_MULTIPLE = new int[]{
            R.string.profile_string_indifferent,
            R.string.profile_string_blond,
            R.string.profile_string_black,
            R.string.profile_string_red,
            R.string.profile_string_grey,
            R.string.profile_string_brunette,
            R.string.profile_string_other,
    };
    private static final int[] HAIR_LENGTH_MULTIPLE = new int[]{
            R.string.profile_string_indifferent,
            R.string.profile_string_shoulder,
            R.string.profile_string_medium,
            R.string.profile_string_short,
            R.string.profile_string_laz,
            R.string.profile_string_other,
    };
    private static final int[] EYES_COLOR_MULTIPLE = new int[]{
            R.string.profile_string_indifferent,
            R.string.profile_string_blue,
            R.string.profile_string_brown,
            R.string.profile_string_green,
            R.string.profile_string_brown_green,
            R.string.profile_string_grey_blue,
    };
    /**
     * Has no "indifferent" entry; getProfileResIdArray never alters it.
     */
    private static final int[] INTENTION = new int[]{
            R.string.dating_deutsch,
            R.string.dating_gay,
            R.string.dating_chat
    };
    /**
     * Filled once in the static block and only read afterwards; keys are request codes and values
     * are string resource ids. Some codes, such as "athletisch", appear in no choice array, so
     * they can be displayed but not picked.
     */
    private static HashMap<String, Integer> sProfileMap;

    static {
        sProfileMap = new HashMap<>();
        sProfileMap.put("athletisch", R.string.profile_string_athletic);
        sProfileMap.put("sportlich", R.string.profile_string_sportlich);
        sProfileMap.put("durchschnitt", R.string.profile_string_average);
        sProfileMap.put("gemuetlich", R.string.profile_string_cosy);
        sProfileMap.put("vollschlank", R.string.profile_string_voll);
        sProfileMap.put("mollig", R.string.profile_string_mollig);
        sProfileMap.put("rundlich", R.string.profile_string_rundlich);
        sProfileMap.put("dick", R.string.profile_string_dick);
        sProfileMap.put("schlank", R.string.profile_string_schlank);
        sProfileMap.put("normal", R.string.profile_string_normal);
        sProfileMap.put("blond", R.string.profile_string_blond);
        sProfileMap.put("schwarz", R.string.profile_string_black);
        sProfileMap.put("rot", R.string.profile_string_red);
        sProfileMap.put("grau", R.string.profile_string_grey);
        sProfileMap.put("bruenett", R.string.profile_string_brunette);
        sProfileMap.put("schulterlang", R.string.profile_string_shoulder);
        sProfileMap.put("mittellang", R.string.profile_string_medium);
        sProfileMap.put("kurz", R.string.profile_string_short);
        sProfileMap.put("glatze", R.string.profile_string_laz);
        sProfileMap.put("blau", R.string.profile_string_blue);
        sProfileMap.put("braun", R.string.profile_string_brown);
        sProfileMap.put("gruen", R.string.profile_string_green);
        sProfileMap.put("gruen_braun", R.string.profile_string_brown_green);
        sProfileMap.put("blau_grau", R.string.profile_string_grey_blue);
        sProfileMap.put("dating", R.string.dating_deutsch);
        sProfileMap.put("gay", R.string.dating_gay);
        sProfileMap.put("chat", R.string.dating_chat);
        sProfileMap.put("andere", R.string.profile_string_other);
        sProfileMap.put("indifferent", R.string.profile_string_indifferent);
        sProfileMap.put("-1", R.string.profile_string_anyone);
        sProfileMap.put("5", R.string.profile_radius_5);
        sProfileMap.put("10", R.string.profile_radius_10);
        sProfileMap.put("25", R.string.profile_radius_25);
        sProfileMap.put("50", R.string.profile_radius_50);
        sProfileMap.put("100", R.string.profile_radius_100);
        sProfileMap.put("250", R.string.profile_radius_250);
        sProfileMap.put("500", R.string.profile_radius_500);
    }

    /**
     * Falls back to the "anyone" string for an unknown or null key instead of returning 0. For
     * example, "glatze" gives profile_string_laz and "xyz" gives profile_string_anyone.
     */
    public static int getStringResId(String key) {
        final Integer tmpResId = sProfileMap.get(key);
        int resId = R.string.profile_string_anyone;
        if (tmpResId != null) {
            resId = tmpResId;
        }
        return resId;
    }

    /**
     * Scans all entries linearly; each resource id occurs once in the map, so at most one key
     * matches. For example, profile_radius_25 gives "25". An id with no code yields "-1", which is
     * also the code of "anyone".
     */
    public static String getStringForRequest(int value) {
        String requestString = "-1";
        Set<Map.Entry<String, Integer>> entries = sProfileMap.entrySet();
        for (Map.Entry<String, Integer> entry : entries) {
            if (entry.getValue() == value) {
                requestString = entry.getKey();
            }
        }
        return requestString;
    }

    /**
     * type is one of the attribute label resource ids. For multiple choice the shared static array
     * itself is returned, not a copy.
     */
    public static int[] getProfileResIdArray(int type, boolean multipleChoice) {
        int[] returnArray = null;
        switch (type) {
            case R.string.profile_figure:
                returnArray = FIGURE_MULTIPLE;
                break;
            case R.string.profile_hair_color:
                returnArray = HAIR_COLOR_MULTIPLE;
                break;
            case R.string.profile_hair_length:
                returnArray = HAIR_LENGTH_MULTIPLE;
                break;
            case R.string.profile_eye_color:
                returnArray = EYES_COLOR_MULTIPLE;
                break;
            case R.string.profile_radius:
                returnArray = RADIUS;
                break;
            case R.string.profile_intention:
                returnArray = INTENTION;
                break;
        }
        // Intention is exempt because its first entry is a real choice, not a no-preference
        // option. For example, single-choice FIGURE yields anyone, sportlich, schlank, ...
        if (!multipleChoice && type != R.string.profile_intention) {
            // single choice: first entry becomes "anyone"; work on a copy so the shared array stays intact
            returnArray = returnArray.clone();
            returnArray[0] = R.string.profile_string_anyone;
        }
        return returnArray;
    }

    /**
     * Each constant pairs a field name with lower and upper bounds, a unit text and a label
     * resource. For example, DIALOG_AGE runs from 18 to 120 with unit "Jahre".
     */
    public enum NumberDialogType {
        DIALOG_WEIGHT("weight", 40, 200, "kg", R.string.profile_weight),
        DIALOG_HEIGHT("height", 100, 280, "cm", R.string.profile_height),
        DIALOG_AGE("age", 18, 120, "Jahre", R.string.profile_age);

        private final String mType;
        private final int mFrom;
        private final int mTo;
        private final String mUnit;
        private final int mResIdString;

        NumberDialogType(String type, int from, int to, String unit, int resId) {
            mType = type;
            mFrom = from;
            mTo = to;
            mUnit = unit;
            mResIdString = resId;
        }

        public String getTypeString() {
            return mType;
        }

        public int getFrom() {
            return mFrom;
        }

        public int getTo() {
            return mTo;
        }

        public String getUnit() {
            return mUnit;
        }

        /**
         * Resolves the label through the given Resources, so the text follows that Resources'
         * configuration.
         */
        public String getResId(Resources res) {
            return res.getString(mResIdString);
        }
    }
}
