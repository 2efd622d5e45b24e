package com.admixer.common;

import android.content.Context;

import com.admixer.common.command.AdRequestCommand;
import com.admixer.common.command.Command;
import com.admixer.mediation.AdAdapter;
import com.admixer.mediation.AdMixerAdapter;
import com.admixer.mediation.AdMixerHouseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps what AdMixer.init was given and the configuration the ad server sends for it: for each
 * adunit its size, refresh interval and ordered adapter entries. Also the registry of adapter
 * names and the classes that serve them.
 */
public class AdConfigManager implements Command.OnCommandCompletedListener {
	static AdConfigManager instance = new AdConfigManager();

	public ArrayList<String> adUnitIds = new ArrayList<String>();
	public String mediaKey;
	/**
	 * 0 or 1 once the app has set it, negative until then.
	 */
	public int childDirectedTreatmentTag = -1;

	HashMap<String, String> adapterClassNames = new HashMap<String, String>();
	HashMap<String, JSONObject> adunitConfigs = new HashMap<String, JSONObject>();
	AdRequestCommand configRequest;
	boolean initialized = false;
	ArrayList<Runnable> waitingLoads = new ArrayList<Runnable>();

	AdConfigManager() {
		adapterClassNames.put("admixerrtb", AdMixerAdapter.class.getName());
		adapterClassNames.put("admixer", AdMixerHouseAdapter.class.getName());
	}

	public static AdConfigManager getInstance() {
		return instance;
	}

	/**
	 * Asks the ad server for the configuration of adUnitIds. Until it has come, isInitialized()
	 * is false; a failed request leaves it so.
	 */
	public void initialize(Context context, String mediaKey) {
		this.mediaKey = mediaKey;
		initialized = false;
		if (configRequest != null) {
			configRequest.cancel();
		}

		StringBuilder param = new StringBuilder(Constants.CONFIG_URL);
		param.append("?media_key=" + mediaKey);
		param.append("&adunit_ids=" + String.join(",", adUnitIds));
		param.append("&platform=android");
		param.append("&sdk_ver=2.1.3");
		param.append("&pkg_name=" + Constants.getPackageName(context));

		configRequest = new AdRequestCommand(context, param.toString());
		configRequest.setOnCommandResult(this);
		configRequest.execute();
	}

	@Override
	public void onCommandCompleted(Command command) {
		configRequest = null;
		if (command.getErrorCode() == 0) {
			JSONObject config = ((AdRequestCommand) command).getJsonResult();
			adunitConfigs.clear();
			JSONArray adunits = config.optJSONArray("adunits");
			for (int i = 0; adunits != null && i < adunits.length(); i++) {
				JSONObject adunit = adunits.optJSONObject(i);
				adunitConfigs.put(adunit.optString("adunit_id"), adunit);
			}
			AdSettings.getInstance().closeDelay = config.optInt("close_delay", 0);
			initialized = true;
			Logger.writeLog(Logger.LogLevel.Debug, "AdMixer configuration received");
		} else {
			Logger.writeLog(Logger.LogLevel.Error, "AdMixer configuration failed : " + ((AdRequestCommand) command).getFailReason());
		}

		ArrayList<Runnable> loads = waitingLoads;
		waitingLoads = new ArrayList<Runnable>();
		for (Runnable load : loads) {
			load.run();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * While the configuration is on its way, keeps load to run once it has come (or failed) and
	 * returns true. Otherwise returns false and load does not run.
	 */
	public boolean waitForConfig(Runnable load) {
		if (configRequest == null) {
			return false;
		}
		waitingLoads.add(load);
		return true;
	}

	public void addAdapter(String adapterName, String adapterClassName) {
		adapterClassNames.put(adapterName, adapterClassName);
	}

	/**
	 * A new adapter of the class registered under adapterName, or null when none is or it can't
	 * be created.
	 */
	public AdAdapter createAdapter(String adapterName) {
		String className = adapterClassNames.get(adapterName);
		if (className == null) {
			return null;
		}
		try {
			return (AdAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			Logger.writeLog(Logger.LogLevel.Error, "Adapter " + adapterName + " can't be created : " + e);
			return null;
		}
	}

	/**
	 * The adunit's adapter entries in their configured order, or null when the configuration has
	 * no entry for it.
	 */
	public JSONArray getAdapterList(String adunitId) {
		JSONObject config = adunitConfigs.get(adunitId);
		return config == null ? null : config.optJSONArray("adapters");
	}

	/**
	 * In milliseconds; the default when the configuration sets none.
	 */
	public long getRefreshInterval(String adunitId) {
		int seconds = getConfigInt(adunitId, "refresh_interval");
		return seconds > 0 ? seconds * 1000L : Constants.DEFAULT_ROLLING_INTERVAL;
	}

	/**
	 * In dp.
	 */
	public int getWidth(String adunitId) {
		return getConfigInt(adunitId, "width");
	}

	public int getHeight(String adunitId) {
		return getConfigInt(adunitId, "height");
	}

	/**
	 * The adunit's value for key, 0 when the configuration has none.
	 */
	int getConfigInt(String adunitId, String key) {
		JSONObject config = adunitConfigs.get(adunitId);
		return config == null ? 0 : config.optInt(key);
	}
}
