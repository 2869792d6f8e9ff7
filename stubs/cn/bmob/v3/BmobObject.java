/*
 * Stand-in for the Bmob SDK's row object (see Bmob.java): a subclass's fields are the columns of
 * the table named after it.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BmobObject {
    private String objectId;
    private final Map<String, Integer> mIncrements = new HashMap<>();

    public String getObjectId() {
        return objectId;
    }

    public void increment(String key) {
        Integer count = mIncrements.get(key);
        mIncrements.put(key, count == null ? 1 : count + 1);
    }

    /**
     * Applies the increments to the row objectId of this object's table and writes the table back.
     */
    public void update(String objectId, UpdateListener listener) {
        // The stub reads and writes a local file synchronously, so listener.done has already run
        // when update returns. The Bmob SDK instead sends the change to its server and answers the
        // listener later.
        String table = getClass().getSimpleName();
        try {
            JSONArray rows = Bmob.readTable(table);
            JSONObject row = null;
            for (int i = 0; i < rows.length() && row == null; i++) {
                if (objectId.equals(rows.getJSONObject(i).optString("objectId"))) {
                    row = rows.getJSONObject(i);
                }
            }
            if (row == null) {
                throw new BmobException("no row " + objectId + " in " + table);
            }
            for (Map.Entry<String, Integer> entry : mIncrements.entrySet()) {
                row.put(entry.getKey(), row.optInt(entry.getKey()) + entry.getValue());
            }
            Bmob.writeTable(table, rows);
        } catch (BmobException e) {
            listener.done(e);
            return;
        } catch (JSONException e) {
            listener.done(new BmobException("bad row in " + table + ": " + e));
            return;
        }
        mIncrements.clear();
        listener.done(null);
    }

    static <T> T fromRow(Class<T> type, JSONObject row) throws BmobException {
        try {
            T object = type.newInstance();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Field field = findField(type, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, column(field.getType(), row.get(key)));
                }
            }
            return object;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new BmobException("row can't be read as " + type.getSimpleName() + ": " + e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object column(Class<?> type, Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }
}
