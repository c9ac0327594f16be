/*
 * Converts a JSON object into a MapGridObject and is registered with Gson for the fixed-count
 * location request. Each array-valued member becomes a list of MapGrid cells stored under its own
 * key. An object member containing "grid" supplies the grid height and width, and "totalcount"
 * supplies the total.
 */
package de.seltato.meinchatportal.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.seltato.meinchatportal.json.MapGrid;
import de.seltato.meinchatportal.json.MapGridObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapGridDeserializer implements JsonDeserializer<MapGridObject>
{
    @Override
    public MapGridObject deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
        // The cast assumes the element is a JSON object; any other JSON type throws a
        // ClassCastException.
        JsonObject jsonObject = (JsonObject) json;
        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
        MapGridObject mapGridObject = new MapGridObject();
        String totalCountString;

        HashMap<String, List<MapGrid>> mapLists = new HashMap<>();

        // One GridObj instance is shared, so a later object member with "grid" overwrites the
        // height and width set by an earlier one.
        MapGridObject.GridObj gridElement = mapGridObject.new GridObj();

        for (int j = 0; j < entrySet.size(); j++)
        {
            // The entry set is converted to an array again on each access, and the order follows
            // the set's iteration.
            String key = ((Map.Entry) entrySet.toArray()[j]).getKey().toString();
            JsonElement result = (JsonElement) ((Map.Entry) entrySet.toArray()[j]).getValue();

            if (result instanceof JsonArray)
            {
                JsonArray array = (JsonArray) result;
                ArrayList<MapGrid> mapGridArray = new ArrayList<>();
                for (int i = 0; i < array.size(); i++)
                {
                    // Each array element must be an object with "corner" and "center" objects
                    // holding x and y, plus "count"; if a member is missing, get returns null and
                    // the next call throws.
                    JsonObject arrayObj = (JsonObject) array.get(i);
                    MapGrid item = new MapGrid();

                    JsonObject corner = arrayObj.getAsJsonObject("corner");
                    MapGrid.MapCornerLeftUp mapcorner = item.new MapCornerLeftUp();
                    // x is stored as longitude and y as latitude; the center also uses the
                    // MapCornerLeftUp type.
                    mapcorner.setLon(corner.get("x").getAsNumber());
                    mapcorner.setLat(corner.get("y").getAsNumber());

                    JsonObject center = arrayObj.getAsJsonObject("center");
                    MapGrid.MapCornerLeftUp mapcenter = item.new MapCornerLeftUp();
                    mapcenter.setLon(center.get("x").getAsNumber());
                    mapcenter.setLat(center.get("y").getAsNumber());
                    String count = arrayObj.get("count").getAsString();
                    item.setCount(count);
                    item.setCorner(mapcorner);
                    item.setCenter(mapcenter);
                    mapGridArray.add(item);
                }
                mapLists.put(key, mapGridArray);
            }
            else if (result instanceof JsonObject)
            {
                // Only the presence of "grid" is checked, yet height and width are read from this
                // same object.
                if ((((JsonObject) result).has("grid")))
                {
                    gridElement.setHeight(((JsonObject) result).get("height").getAsNumber());
                    gridElement.setWidth(((JsonObject) result).get("width").getAsNumber());
                    mapGridObject.setGridObj(gridElement);
                }
            }
        }
        // A missing "totalcount" gives the string "0" rather than null.
        if (((JsonObject) json).has("totalcount"))
        {
            totalCountString = ((JsonObject) json).get("totalcount").getAsString();
        }
        else
        {
            totalCountString = "0";
        }
        mapGridObject.setTotalCount(totalCountString);

        mapGridObject.setMapGrid(mapLists);
        return mapGridObject;
    }
}
