/*
 * Keeps the device's pay records as one JSON array string in private SharedPreferences, opened
 * through the app context AppContextHolder stores. Pay.handleResult adds one record for each
 * result, and getRecords reads them back.
 */
package cn.m4399.recharge.core.record;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.recharge.core.AppContextHolder;
import cn.m4399.recharge.model.RecordItem;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The recharges made on this device, newest first.
 */
public final class RecordManager {

    private static final RecordManager INSTANCE = new RecordManager();

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContextHolder.getAppContext().getSharedPreferences("m4399_rec_records",
                Context.MODE_PRIVATE);
    }

    public void addRecord(RecordItem item) {
        try {
            // The new record goes first and the old ones are copied behind it, so index 0 is the
            // newest. For example, stored [A, B] plus C becomes [C, A, B].
            JSONArray records = new JSONArray().put(item.toJson());
            // A device with nothing stored reads "[]", an empty list.
            JSONArray old = new JSONArray(prefs().getString("records", "[]"));
            for (int i = 0; i < old.length(); i++) records.put(old.get(i));
            prefs().edit().putString("records", records.toString()).apply();
        } catch (JSONException e) {
            // When the stored text or an item cannot be handled, the new record is dropped and the
            // stored string is left as it was.
            FtnnLog.w("RecordManager", "Record not kept: " + e.getMessage());
        }
    }

    /**
     * Never null: a device with no records gives an empty array.
     */
    public RecordItem[] getRecords() {
        try {
            JSONArray records = new JSONArray(prefs().getString("records", "[]"));
            RecordItem[] items = new RecordItem[records.length()];
            // One item that fails to read ends in the catch below, so the whole list comes back
            // empty.
            for (int i = 0; i < items.length; i++) items[i] = RecordItem.fromJson(records.getJSONObject(i));
            return items;
        } catch (JSONException e) {
            return new RecordItem[0];
        }
    }
}
