/*
 * Converts plain Java values into org.json structures. A value that knows its own JSON form
 * supplies it, maps become JSON objects and lists become JSON arrays, each converted recursively.
 * Anything else, null included, is returned unchanged.
 */
package com.fentavik.lib;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{
    public interface JSONAble
    {
        Object asJSON();
    }

    /**
     * The cast throws ClassCastException unless the source converts to a JSONObject, such as a Map
     * or a JSONAble whose asJSON returns one.
     */
    public JSONObject asJSONObject(Object source)
    {
        return (JSONObject) asJSON(source);
    }

    public Object asJSON(Object value)
    {
        Object result = value;
        if (value instanceof JSONAble)
        {
            result = ((JSONAble) value).asJSON();
        }
        else if (value instanceof Map)
        {
            Map map = (Map) value;
            JSONObject jsonObj = new JSONObject();
            result = jsonObj;
            Set keys = map.keySet();
            for (Object key: keys)
            {
                Object val = map.get(key);
                // A failing put drops only that entry; the remaining keys are still converted.
                try
                {
                    jsonObj.put(key.toString(), asJSON(val));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (value instanceof List)
        {
            List list = (List) value;
            JSONArray jsonArr = new JSONArray();
            result = jsonArr;
            for (Object row: list)
            {
                jsonArr.put(asJSON(row));
            }
        }

        return result;
    }
}
