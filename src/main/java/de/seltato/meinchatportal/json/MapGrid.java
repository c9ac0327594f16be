/*
 * Describes one map grid cell as read from JSON: a center point, a corner point and a count kept
 * as a string. Values are written only through setters, and the two points share the inner type
 * MapCornerLeftUp.
 */
package de.seltato.meinchatportal.json;

import com.google.gson.annotations.SerializedName;

public class MapGrid {

    @SerializedName("center")
    private MapCornerLeftUp mCenter;
    @SerializedName("corner")
    private MapCornerLeftUp mCorner;
    @SerializedName("count")
    private String mCount;

    public void setCount(String count) {
        this.mCount = count;
    }

    public void setCorner(MapCornerLeftUp corner) {
        this.mCorner = corner;
    }

    public void setCenter(MapCornerLeftUp center) {
        this.mCenter = center;
    }


    /**
     * Non-static inner class, so building one in code needs an enclosing MapGrid instance. The
     * JSON keys x and y map to mLat and mLon.
     */
    public class MapCornerLeftUp {

        @SerializedName("x")
        private Number mLat;
        @SerializedName("y")
        private Number mLon;

        public void setLat(Number lat) {
            this.mLat = lat;
        }

        public void setLon(Number lon) {
            this.mLon = lon;
        }

    }//end inner class MapCornerLeftUp

}
