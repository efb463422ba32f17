/*
 * Looks up an element in a JSON array of objects by its numeric id field.
 */
package de.mivalin.bewussttv.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFunctions {

    protected static String TAG = "JSONFunctions";

    public static int findIndexById(String jsonKey, long id, JSONObject json) {
        // Returns the position of the first object whose id equals the given id, or -1 when the
        // key is missing, no object matches or reading the array throws.
        if(json.has(jsonKey)) {
            try {
                JSONArray jsonArray = json.getJSONArray(jsonKey);

                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArray.get(i);

                    if(obj.has("id") && obj.getLong("id") == id) return i;
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getClass().getName() + ": jsonGetBoolean(): " + e.getMessage());
            }
        }

        return -1;
    }
}
