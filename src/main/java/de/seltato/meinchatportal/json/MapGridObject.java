/*
 * Groups map grid cells by string key, together with one grid size and a total count kept as a
 * string. Fields have no serialized-name annotations and are filled only through setters.
 */
package de.seltato.meinchatportal.json;

import java.util.List;
import java.util.Map;

public class MapGridObject {

    private Map<String, List<MapGrid>> mMapGrid;
    private GridObj mGridObj;
    private String mTotalCount;

    public void setMapGrid(Map<String, List<MapGrid>> mapGrid) {
        this.mMapGrid = mapGrid;
    }

    public void setGridObj(GridObj gridObj) {
        this.mGridObj = gridObj;
    }

    public void setTotalCount(String totalCount) {
        this.mTotalCount = totalCount;
    }


    /**
     * Non-static inner class holding the grid's width and height as Numbers. Creating one requires
     * an enclosing MapGridObject instance.
     */
    public class GridObj {
        private Number mWidth;
        private Number mHeight;

        public void setWidth(Number width) {
            this.mWidth = width;
        }

        public void setHeight(Number height) {
            this.mHeight = height;
        }
    }
}
