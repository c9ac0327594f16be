package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MainResult {

    /**
     * The nested result object; also under the JSON key "result", one level deeper.
     */
    @SerializedName("result")
    private ResultObjects mResultObjects;

    @SerializedName("actions")
    private ArrayList<ActionObject> mActionObjects;

    @SerializedName("cities")
    private ArrayList<Cities> mCities;

    /**
     * All information about the result will be returned.
     *
     * @return result objects
     */
    public ResultObjects getResultObjects() {
        return mResultObjects;
    }

    /**
     * All information about the actions that might be done for this call will be returned.
     *
     * @return action objects
     */
    public ArrayList<ActionObject> getActionObjects() {
        // Null when the reply has no actions key.
        return mActionObjects;
    }

    /**
     *
     * @return a list of {@link Cities}
     */
    public ArrayList<Cities> getCities() {
        return mCities;
    }
}
