/*
 * Stand-in for the Bmob SDK's query (see Bmob.java): finds the rows of T's table whose fields
 * equal the given values.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BmobQuery<T> {
    private final Map<String, Object> mEqualTo = new HashMap<>();
    private int mLimit = -1;

    public void addWhereEqualTo(String key, Object value) {
        mEqualTo.put(key, value);
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * The table is named by the listener's type argument, as in new FindListener<PushEntity>() {}.
     */
    @SuppressWarnings("unchecked")
    public void findObjects(FindListener<T> listener) {
        Class<T> type = (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        // The stub runs on the caller's thread, so done is called before findObjects returns. The
        // Bmob SDK queries its server and calls back later.
        List<T> found = new ArrayList<>();
        try {
            JSONArray rows = Bmob.readTable(type.getSimpleName());
            for (int i = 0; i < rows.length() && (mLimit < 0 || found.size() < mLimit); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (matches(row)) {
                    found.add(BmobObject.fromRow(type, row));
                }
            }
        } catch (BmobException e) {
            listener.done(null, e);
            return;
        } catch (JSONException e) {
            listener.done(null, new BmobException("bad row in " + type.getSimpleName() + ": " + e));
            return;
        }
        listener.done(found, null);
    }

    private boolean matches(JSONObject row) {
        for (Map.Entry<String, Object> entry : mEqualTo.entrySet()) {
            if (!entry.getValue().equals(row.opt(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
