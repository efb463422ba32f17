/*
 * Holds the outcome of one sync request. parseSync reads the server's "sync" object into a result
 * code, version numbers and lower-cased state strings. SyncService uses them to choose what to
 * clear, which tables to replace, whether to reschedule the alarm and whether to notify. These
 * fields, changed and syncIntervalChanged are set only when the result equals
 * SUCCESS_SYNCHRONISATION; otherwise they are left as they were.
 */
package de.mivalin.bewussttv.sync;

import android.util.Log;

import de.mivalin.bewussttv.app.AppConfig;
import de.mivalin.bewussttv.theme.AppItem;
import de.mivalin.bewussttv.util.JsonFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncData {

	public final static int ERROR_UNKNOWN = 0;
	public final static int SUCCESS_SYNCHRONISATION = 1;

	public final static String NO_DATA = "no data";

	public int clientVersion;
	public int syncVersion;
	public long appId;
	public String state;
	String dbState;
	String cacheState;
	public int result;
	String message;
	public String contentState;
	public boolean changed;
	boolean syncIntervalChanged;
	boolean serviceSync;

	/**
	 * serviceSync is set only here, since resetFields and resetState leave it alone, so it marks
	 * the whole run as alarm-started or not.
	 */
	SyncData(int result, String state, boolean serviceSync) {
		resetFields(result, state);
		this.state = state;
		this.serviceSync = serviceSync;
	}

	private void resetFields(int result, String state) {
		this.clientVersion = 0;
		this.syncVersion = 0;
		this.appId = 0;
		this.state = state;
		this.dbState = "none";
		this.cacheState = "none";
		this.result = result;
		this.message = "";
		this.contentState = "none";
		this.changed = false;
	}

	/**
	 * changed counts top-level keys: besides "sync", any key other than an optional "sql" counts
	 * as a change. For example, {sync, sql} gives false and {sync, sql, app} gives true.
	 */
	private void checkAppChanged(JSONObject json) {
		changed = !json.has("sql") && json.length() > 1 ||
				  json.has("sql") && json.length() > 2;
		try {
			int appIndex = JsonFunctions.findIndexById("app", appId, json);
			if (appIndex >= 0) {
				JSONObject appJson = json.getJSONArray("app").getJSONObject(appIndex);
				AppItem app = new AppItem(appJson);
				// syncIntervalChanged is not touched by resetFields. It keeps its last value until an app
				// entry is found again.
				syncIntervalChanged = app.syncInterval != AppConfig.syncInterval;
			}
		} catch (JSONException e) {
			Log.e("SyncData", "JSONException: ", e);
		}
	}

	/**
	 * Resets to defaults with the given result but keeps the current state string, which may
	 * already hold a value parsed from the response.
	 */
	public void resetState(int result) {
		resetFields(result, state);
	}

	/**
	 * Result codes: 80 when the response has no "sync" object, 81 when a field is missing or has
	 * the wrong type, otherwise the server's own result.
	 */
	void parseSync(JSONObject json) {
		if (json.has("sync")) {
			try {
				JSONObject sync = json.getJSONObject("sync");
				result = sync.getInt("result");
				message = sync.getString("msg");
				if (result == SUCCESS_SYNCHRONISATION) {
					clientVersion = sync.getInt("client");
					syncVersion = sync.getInt("sync");
					appId = sync.getInt("app");
					state = sync.getString("state").toLowerCase();
					dbState = sync.getString("db").toLowerCase();
					cacheState = sync.getString("cache").toLowerCase();
					contentState = sync.getString("content").toLowerCase();
					checkAppChanged(json);
				}
			} catch (JSONException e) {
				Log.e("SyncData", "SyncData() - error parsing tag", e);
				resetState(81);
			}
		} else {
			result = 80;
		}
	}

	@Override
	public String toString() {
		return "SyncData{" +
				"client=" + clientVersion +
				", sync=" + syncVersion +
				", app=" + appId +
				", state='" + state + '\'' +
				", db='" + dbState + '\'' +
				", cache='" + cacheState + '\'' +
				", result=" + result +
				", msg='" + message + '\'' +
				", content='" + contentState + '\'' +
				", changed=" + changed +
				", serviceSync=" + serviceSync +
				'}';
	}
}
