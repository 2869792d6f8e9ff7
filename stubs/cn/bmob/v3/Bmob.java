/*
 * Stand-in for the Bmob cloud database SDK, which is not served by any registry. Each table is a
 * JSON file <bmob.dir>/<ClassName>.json holding an array of rows; the system property bmob.dir
 * points the app at this machine's tables. A table that can't be read fails as an unreachable
 * server would: the listener gets a BmobException.
 */
package cn.bmob.v3;

import android.content.Context;
import android.util.Log;

import cn.bmob.v3.exception.BmobException;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Bmob {

    public static void initialize(Context context, String appId) {
        // This only logs the app ID, while the Bmob SDK keeps it for the requests it later sends
        // to its server.
        Log.i("Bmob", "initialize " + appId + " with tables in " + System.getProperty("bmob.dir"));
    }

    private static File tableFile(String table) throws BmobException {
        String dir = System.getProperty("bmob.dir");
        if (dir == null) {
            throw new BmobException("no database: bmob.dir is not set");
        }
        return new File(dir, table + ".json");
    }

    static JSONArray readTable(String table) throws BmobException {
        try {
            return new JSONArray(new String(Files.readAllBytes(tableFile(table).toPath()), "UTF-8"));
        } catch (IOException | JSONException e) {
            throw new BmobException("table " + table + " can't be read: " + e);
        }
    }

    static void writeTable(String table, JSONArray rows) throws BmobException {
        try {
            Files.write(tableFile(table).toPath(), rows.toString(2).getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new BmobException("table " + table + " can't be written: " + e);
        }
    }
}
