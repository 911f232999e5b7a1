/*
 * Talks to an ad and statistics server for one app: it keeps a token balance, loads a full-screen
 * banner and a list of other apps, and reports banner clicks. init creates the single instance,
 * which holds the app id, key, context and device info. Every request is a GET built from the same
 * device parameters, a per-session sid and a SHA-256 verifier, and runs in an AsyncTask whose
 * onPostExecute updates shared fields and tells listeners through State values. connect must
 * succeed before any token call, because tokens stay disabled until a server response sets
 * enableTokens; bannerClick needs a banner response first, because that response supplies the
 * click URL.
 */
package com.jalvilin.circles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.jalvilin.circles.device.DeviceInfo;
import com.jalvilin.circles.moreapps.AppModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MobileConnect {
	/**
	 * Sentinel that tokensEnabled compares against; any other string the server returns in
	 * enable_tokens counts as enabled.
	 */
	private final String TOKENS_DISBALE = "disbale";

	private String appId;
	private String appKey;
	/**
	 * Session id, a random UUID. connect sets a new one each time, and loadBanner and loadMoreApps
	 * create one lazily. It is sent as a query parameter but left out of the verifier.
	 */
	private String sid;

	/**
	 * Read from preferences by connect before its task starts; it selects start.json on the very
	 * first connect of an install and connect.json afterwards.
	 */
	private boolean firstRun;

	/**
	 * Starts disabled, so tokensPlus, tokensMinus and updateTokensCountFromServer report failure
	 * until a connect or token response replaces it.
	 */
	private String enableTokens = TOKENS_DISBALE;
	private Context context;
	private DeviceInfo deviceInfo;
	private int bannerRefresh;
	/**
	 * Base URL for clickTask, taken from the last banner response; it must be set before
	 * bannerClick.
	 */
	private String bannerTargetUrl;
	private String bannerStyle;

	/**
	 * Maps a Configuration orientation constant to a cached image path. A null value marks a
	 * download still pending, and banner success is reported only when no null remains. Compound
	 * checks lock the map explicitly.
	 */
	private Map<Integer, String> bannerImages = Collections.synchronizedMap(new HashMap<Integer, String>());
	/**
	 * Filled by appsTask on the UI thread; getMoreApps returns this same list, so callers see
	 * later reloads in place.
	 */
	private final ArrayList<AppModel> moreApps = new ArrayList<AppModel>();
	/**
	 * setStatus walks this list with a for-each loop, so listeners must not be added or removed
	 * from inside a callback.
	 */
	private List<Listener> listeners = new ArrayList<MobileConnect.Listener>();

	/**
	 * Created once by init and never reset.
	 */
	private static MobileConnect instance = null;

	/**
	 * Private so that init is the only way to create an instance.
	 */
	@SuppressWarnings("deprecation")
	private MobileConnect() {
	}

	/**
	 * The first call wins: later calls return the existing instance and ignore their arguments.
	 * The context passed first is kept for the instance's lifetime.
	 */
	public static MobileConnect init(String app_id, String key, Context context) {
		if (instance == null) {
			instance = new MobileConnect();
			instance.appId = app_id;
			instance.appKey = key;
			instance.context = context;
			instance.deviceInfo = new DeviceInfo(context);

		}
		return instance;
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * The flag is persisted as false at once, but the field keeps the value just read, so this
	 * task still sends start.json on the first run. Commit is synchronous, so the write is stored
	 * before the task starts.
	 */
	public void connect() {

		sid = generateSID();

		SharedPreferences settings = context.getSharedPreferences("AlfaProdution", Context.MODE_PRIVATE);
		firstRun = settings.getBoolean("firstRun", true);
		if (firstRun) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstRun", false);
			editor.commit();
		}

		new connectTask().execute();

	}

	/**
	 * When tokens are disabled this reports AM_CONNECTION_FAILED without making any request.
	 */
	public void updateTokensCountFromServer() {
		if (tokensEnabled()) {
			new tokenTask().execute();
		} else {
			setStatus(State.AM_CONNECTION_FAILED);
		}
	}

	/**
	 * Last balance reported by the server; 0 until the first response arrives.
	 */
	public int getCurrentTokens() {
		return tokens;
	}

	/**
	 * The count is sent as the decimal string parameter tokens. The local balance is not changed
	 * here; it is replaced by the value in the server's reply.
	 */
	public void tokensPlus(int count) {
		if (tokensEnabled()) {
			new plusTokenTask().execute(Integer.toString(count));
		} else {
			setStatus(State.AM_PLUS_TOKENS_FAILED);
		}
	}

	public void tokensMinus(int count) {
		if (tokensEnabled()) {
			new minusTokenTask().execute(Integer.toString(count));
		} else {
			setStatus(State.AM_MINUS_TOKENS_FAILED);
		}
	}

	public boolean tokensEnabled() {
		return !enableTokens.equals(TOKENS_DISBALE);
	}

	public ArrayList<AppModel> getMoreApps() {
		return moreApps;
	}

	/**
	 * Creates a sid only if connect has not run, so banner requests never send a null sid.
	 */
	public void loadBanner() {
		if (sid == null)
			sid = generateSID();
		new bannerTask().execute();
	}

	public void loadMoreApps() {
		if (sid == null)
			sid = generateSID();
		new appsTask().execute();
	}

	public synchronized void closeBanner() {
		setStatus(State.AM_BANNER_CLOSE);
	}

	/**
	 * Looks up the image for the current orientation. For example, a landscape device reads the
	 * ORIENTATION_LANDSCAPE entry. It returns null while that download is pending or when the
	 * banner offered no image for that orientation.
	 */
	public synchronized String getBannerUrl() {
		int orientation = context.getResources().getConfiguration().orientation;
		return bannerImages.get(orientation);

	}

	public synchronized String getBannerStyle() {
		return bannerStyle;
	}

	/**
	 * Listeners get AM_BANNER_OPEN_URL before the request is sent; the browser opens only if the
	 * reply parses.
	 */
	public synchronized void bannerClick() {
		setStatus(State.AM_BANNER_OPEN_URL);
		new clickTask().execute();
	}

	// imageUrl to unique file name
	public static String generateNameFromUrl(String url) {

		String tmp = url.replace("://", "_").replace(".", "_").replace("/", "_").replace("%", "_").replace("?", "_")
				.replace("=", "_");
		return tmp.substring(0, tmp.lastIndexOf('_')) + "." + tmp.substring(tmp.lastIndexOf('_') + 1, tmp.length());

	}

	private String generateSID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Runs on whichever thread calls it: the UI thread from onPostExecute, or the caller's thread
	 * from the public methods.
	 */
	private void setStatus(State status) {
		for (Listener listener : this.listeners) {
			listener.onStatusChange(status);
		}
	}

	/**
	 * A fresh map on each call lets plus and minus requests add a tokens entry without touching
	 * other requests.
	 */
	private Map<String, String> getRequestParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("udid", deviceInfo.getId());
		paramsMap.put("app_version", deviceInfo.getAppVer());
		paramsMap.put("app_id", appId);
		paramsMap.put("country_code", deviceInfo.getCountry());
		paramsMap.put("screen_size", deviceInfo.getScreenSize());
		paramsMap.put("android_sdk", deviceInfo.getAndroidSdk());
		paramsMap.put("library_version", deviceInfo.getLibVer());
		paramsMap.put("language_code", deviceInfo.getLang());
		paramsMap.put("sid", sid);
		return paramsMap;
	}

	/**
	 * Takes the values in alphabetical key order, skipping mac and sid, appends appKey, joins them
	 * with colons and returns the lowercase hex SHA-256 (64 characters). For a plus request the
	 * order is android_sdk, app_id, app_version, country_code, language_code, library_version,
	 * screen_size, tokens, udid, then the key. The result does not depend on the HashMap's query
	 * order. It returns null if hashing fails.
	 */
	private String buildVerifier(Map<String, String> paramsMap) {

		List<String> values = new ArrayList<String>();
		List<String> keySet = new ArrayList<String>(paramsMap.keySet());
		Collections.sort(keySet);
		for (String key : keySet) {
			// skip mac and sid for building verifier string
			if (!key.equals("mac") && !key.equals("sid")) {
				values.add(paramsMap.get(key));
			}
		}
		values.add(appKey); // Add key

		String verifierString = TextUtils.join(":", values);

		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(verifierString.getBytes("UTF-8"));
			byte[] digest = md.digest();

			StringBuilder hash = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF stops negative bytes from sign-extending; a single digit is
				// zero-padded, so 0x0A becomes 0a.
				String h = Integer.toHexString(digest[i] & 0xFF);
				if (h.length() == 1)
					hash.append('0');
				hash.append(h);
			}
			result = hash.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// pick the banner image for each orientation and download it; none to pick fails the load
	private synchronized void loadBestMatchImages(Map<String, String> images) {

		// Clearing first means slots from an earlier banner cannot satisfy the success check for
		// this one.
		bannerImages.clear();

		String imageSize = null;
		// The fixed-size key is preferred over h_full_screen_banner when both are present.
		if (images.containsKey("banner800x480"))
			imageSize = "banner800x480";
		else if (images.containsKey("h_full_screen_banner"))
			imageSize = "h_full_screen_banner";
		if (imageSize != null) {
			// Horizontal orientation
			new ImageDownloadTask().execute(images.get(imageSize), String.valueOf(Configuration.ORIENTATION_LANDSCAPE));
			// The null placeholder makes the success check wait for this orientation, even if the
			// other download finishes first.
			bannerImages.put(Configuration.ORIENTATION_LANDSCAPE, null);
		}

		imageSize = null;
		if (images.containsKey("banner480x800"))
			imageSize = "banner480x800";
		else if (images.containsKey("v_full_screen_banner"))
			imageSize = "v_full_screen_banner";

		if (imageSize != null) {
			// Vertical orientation
			new ImageDownloadTask().execute(images.get(imageSize), String.valueOf(Configuration.ORIENTATION_PORTRAIT));
			bannerImages.put(Configuration.ORIENTATION_PORTRAIT, null);
		}

		// Empty here means the response had none of the four known image keys.
		if (bannerImages.isEmpty()) {
			setStatus(State.AM_BANNER_LOAD_FAILED);
		}
	}

	/**
	 * Takes params [imageUrl, orientation as a string]. The background step downloads to a temp
	 * file when the image is not cached. onPostExecute, on the UI thread, records the path and
	 * renames the temp file into place.
	 */
	class ImageDownloadTask extends AsyncTask<String, String, String> {
		File cacheFile, tempFile;
		int imageOrientation;
		String imageUrl;

		protected String doInBackground(String... params) {
			try {
				File cacheDir = context.getCacheDir();

				imageUrl = params[0];
				imageOrientation = Integer.parseInt(params[1]);

				// The cache name comes only from the URL, so a URL seen before reuses its file
				// without downloading again.
				cacheFile = new File(cacheDir + "/" + generateNameFromUrl(imageUrl));
				synchronized (bannerImages) {
					if ((bannerImages.get(imageOrientation) != null)
							&& (bannerImages.get(imageOrientation).equals(cacheFile.toString()))) {
						return null;
					}
				}
				// If the cache directory can't be created, nothing is downloaded and tempFile
				// stays null. onPostExecute then reports failure unless the cached file already
				// exists.
				if (cacheDir.exists() || cacheDir.mkdirs()) {

					if (!cacheFile.exists()) {

						// The temp file is created in the same directory as the final file, so the
						// later renameTo only moves it within that directory.
						tempFile = File.createTempFile("tmp", "part", context.getCacheDir());

						HttpGet get = new HttpGet(params[0]);
						HttpClient client = getTolerantClient();
						HttpResponse res = client.execute(get);
						InputStream is = res.getEntity().getContent();
						OutputStream os = new FileOutputStream(tempFile);
						byte[] buf = new byte[1024];
						int nBytesRead = 0;
						// Copies the response body in 1 KB chunks until read returns -1.
						while ((nBytesRead = is.read(buf)) != -1) {
							os.write(buf, 0, nBytesRead);
						}
						os.flush();
						os.close();
						is.close();
					}
				}
			} catch (Exception e) {
				// Clearing tempFile is how onPostExecute detects the failure; a partial file is
				// never renamed into the cache.
				if (tempFile != null)
					tempFile.delete();
				tempFile = null;
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String res) {
			synchronized (bannerImages) {
				// the download failed: no cached image to show
				if (tempFile == null && !cacheFile.exists()) {
					setStatus(State.AM_BANNER_LOAD_FAILED);
					return;
				}
				// The path is recorded before the rename, so getBannerUrl can return a path that
				// is only filled once renameTo completes.
				bannerImages.put(imageOrientation, cacheFile.toString());

				if (tempFile != null) {
					tempFile.renameTo(cacheFile);
				}

				// With both orientations requested, the first to finish reports nothing. If one
				// fails, its slot stays null, AM_BANNER_LOAD_FAILED is sent, and success never
				// fires for this load.
				if (!bannerImages.values().contains(null)) {
					setStatus(State.AM_BANNER_LOAD_SUCCESS);
				}
			}
		}
	}

	/**
	 * Sends base/statistic-mobile/start.json or connect.json with the device parameters and
	 * verifier, then stores the balance and the token switch from the reply.
	 */
	private class connectTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse("http://ads-server.example").buildUpon();
				uriBulider.appendPath("statistic-mobile");
				uriBulider.appendPath(firstRun ? "start.json" : "connect.json");
				Map<String, String> paramsMap = getRequestParams();

				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));
				HttpClient client = getTolerantClient();

				String URL = uriBulider.build().toString();
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body only for status codes below 300 and throws
				// otherwise; any exception leaves result null, which onPostExecute reports as a
				// failure.
				result = client.execute(httpget, responseHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					// Wrapping the body in brackets and taking element 0 parses it as a single
					// JSON object.
					JSONObject json_data = new JSONArray("[" + result + "]").getJSONObject(0);
					String status = json_data.getString("status");
					String message = json_data.getString("message");
					if (status.equals("success")) {
						// A success status with this message still counts as a failure, and tokens
						// and enableTokens are left unchanged.
						if (message.equals("Platform not found")) {
							setStatus(State.AM_CONNECTION_FAILED);
							return;
						}

						// A missing tokens or enable_tokens field throws and falls through to
						// AM_CONNECTION_FAILED.
						tokens = json_data.getInt("tokens");
						enableTokens = json_data.getString("enable_tokens");

						setStatus(State.AM_GET_TOKENS_SUCCESS);
					} else {
						Log.e("AlfaCircles", "connection failed: " + message);
						setStatus(State.AM_CONNECTION_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(State.AM_CONNECTION_FAILED);
				}

			} else {
				setStatus(State.AM_CONNECTION_FAILED);
			}
		}

	}

	/**
	 * Refreshes the balance through connect.json only, whatever firstRun holds, and does not check
	 * the message field.
	 */
	private class tokenTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse("http://ads-server.example").buildUpon();
				uriBulider.appendPath("statistic-mobile");
				uriBulider.appendPath("connect.json");
				Map<String, String> paramsMap = getRequestParams();
				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));

				HttpClient client = getTolerantClient();

				String URL = uriBulider.build().toString();
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = client.execute(httpget, responseHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject json_data = new JSONArray("[" + result + "]").getJSONObject(0);
					String status = json_data.getString("status");
					// Both fields are stored before status is checked, so a non-success reply that
					// carries them still changes the balance and the switch.
					tokens = json_data.getInt("tokens");
					enableTokens = json_data.getString("enable_tokens");

					if (status.equals("success")) {
						setStatus(State.AM_GET_TOKENS_SUCCESS);

					} else {
						setStatus(State.AM_CONNECTION_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(State.AM_CONNECTION_FAILED);
				}
			} else {
				setStatus(State.AM_CONNECTION_FAILED);
			}
		}
	}

	/**
	 * Adds the count under tokens, so the count is part of the verifier; the reply's balance
	 * replaces the local value whatever the status is.
	 */
	private class plusTokenTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse("http://ads-server.example").buildUpon();
				uriBulider.appendPath("statistic-mobile");
				uriBulider.appendPath("cur-plus.json");
				Map<String, String> paramsMap = getRequestParams();
				paramsMap.put("tokens", str[0]);
				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));

				HttpClient client = getTolerantClient();

				String URL = uriBulider.build().toString();
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = client.execute(httpget, responseHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject json_data = new JSONArray("[" + result + "]").getJSONObject(0);
					String status = json_data.getString("status");
					tokens = json_data.getInt("tokens");
					if (status.equals("success")) {
						setStatus(State.AM_PLUS_TOKENS_SUCCESS);
					} else {
						setStatus(State.AM_PLUS_TOKENS_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(State.AM_PLUS_TOKENS_FAILED);
				}
			} else {
				setStatus(State.AM_PLUS_TOKENS_FAILED);
			}
		}

	}

	/**
	 * Mirrors plusTokenTask against cur-minus.json, reporting the MINUS states.
	 */
	private class minusTokenTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse("http://ads-server.example").buildUpon();
				uriBulider.appendPath("statistic-mobile");
				uriBulider.appendPath("cur-minus.json");
				Map<String, String> paramsMap = getRequestParams();
				paramsMap.put("tokens", str[0]);
				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));

				HttpClient client = getTolerantClient();

				String URL = uriBulider.build().toString();
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = client.execute(httpget, responseHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject json_data = new JSONArray("[" + result + "]").getJSONObject(0);
					String status = json_data.getString("status");
					tokens = json_data.getInt("tokens");

					if (status.equals("success")) {
						setStatus(State.AM_MINUS_TOKENS_SUCCESS);
					} else {
						setStatus(State.AM_MINUS_TOKENS_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(State.AM_MINUS_TOKENS_FAILED);
				}
			} else {
				setStatus(State.AM_MINUS_TOKENS_FAILED);
			}
		}

	}

	/**
	 * Fetches base/provider/{appId}/big-banner.json and hands its image URLs to
	 * loadBestMatchImages, which reports the final result.
	 */
	private class bannerTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse("http://ads-server.example").buildUpon();
				uriBulider.appendPath("provider");
				uriBulider.appendPath(appId);
				uriBulider.appendPath("big-banner.json");
				Map<String, String> paramsMap = getRequestParams();
				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));

				HttpClient client = getTolerantClient();

				String URL = uriBulider.build().toString();
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = client.execute(httpget, responseHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject banner = new JSONObject(new JSONTokener(result));
					// Only a full_screen_banner type is used; any other type falls through to
					// AM_BANNER_LOAD_FAILED.
					if (banner.getString("type").equals("full_screen_banner")) {
						bannerRefresh = banner.getInt("refresh");
						JSONObject adv = banner.getJSONObject("adv");
						if (adv != null) {
							bannerTargetUrl = adv.getString("url");
							// The closeButton value is kept as-is and exposed through
							// getBannerStyle.
							bannerStyle = adv.getString("closeButton");
							JSONObject _images = adv.getJSONObject("banner");
							Map<String, String> images = new HashMap<String, String>();
							// Copies every entry of the banner object into a plain map of image
							// key to URL, for the lookup in loadBestMatchImages.
							Iterator<String> iter = _images.keys();
							while (iter.hasNext()) {
								String key = iter.next();
								String value = _images.getString(key);
								images.put(key, value);
							}
							loadBestMatchImages(images);
							return;
						}
					}
					// failed
					setStatus(State.AM_BANNER_LOAD_FAILED);

				} catch (Exception e) {
					e.printStackTrace();
					setStatus(State.AM_BANNER_LOAD_FAILED);
				}
			} else {
				setStatus(State.AM_BANNER_LOAD_FAILED);
			}
		}

	}

	private class appsTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse("http://ads-server.example").buildUpon();
				uriBulider.appendPath("provider");
				uriBulider.appendPath(appId);
				uriBulider.appendPath("apps.json");

				Map<String, String> paramsMap = getRequestParams();
				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));

				HttpClient client = getTolerantClient();
				String URL = uriBulider.build().toString();
				Log.d("AlfaCircles", "appsTask: " + URL);
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = client.execute(httpget, responseHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					// The list is cleared before parsing, so a reply that fails partway leaves the
					// entries added so far, and AM_APPS_LOAD_FAILED is reported.
					moreApps.clear();
					JSONObject json_data = new JSONArray("[" + result + "]").getJSONObject(0);
					// adv is read as a string and reparsed, so it must hold a JSON array.
					JSONArray adv_info = new JSONArray(json_data.getString("adv"));
					for (int i = 0; i < adv_info.length(); i++) {
						JSONObject adv_inner = adv_info.getJSONObject(i);
						AppModel app = new AppModel();
						app.setPrice(adv_inner.getString("cost"));
						app.setTitle(adv_inner.getString("name"));
						app.setUrl(adv_inner.getString("url"));
						// icons is parsed as a single object by wrapping it in brackets; only its
						// icon field is used.
						JSONArray images_info = new JSONArray("[" + adv_inner.getString("icons") + "]");
						JSONObject image_inner = images_info.getJSONObject(0);
						app.setImage(image_inner.getString("icon"));
						moreApps.add(app);
					}
					setStatus(State.AM_APPS_LOAD_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(State.AM_APPS_LOAD_FAILED);
				}
			} else {
				setStatus(State.AM_APPS_LOAD_FAILED);
			}
		}

	}

	/**
	 * Requests bannerTargetUrl plus /{device id}.json and opens the url field of the reply in a
	 * browser. Failures are only logged, and no State is reported.
	 */
	private class clickTask extends AsyncTask<String, String, String> {
		protected String doInBackground(String... str) {
			String result = null;
			try {
				Uri.Builder uriBulider = Uri.parse(bannerTargetUrl).buildUpon();
				uriBulider.appendPath(deviceInfo.getId() + ".json");
				Map<String, String> paramsMap = getRequestParams();
				for (String key : paramsMap.keySet()) {
					uriBulider.appendQueryParameter(key, paramsMap.get(key));
				}
				uriBulider.appendQueryParameter("verifier", buildVerifier(paramsMap));

				HttpClient client = getTolerantClient();

				String URL = uriBulider.build().toString();
				HttpGet httpget = new HttpGet(URL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				result = client.execute(httpget, responseHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					// parse result to get url.
					JSONObject data = new JSONObject(new JSONTokener(result));
					String openUrl = data.getString("url");
					// open url in browser
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
					// A new-task flag is needed because the stored context may not be an Activity.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(myIntent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns a new client on every call. Below SDK 9 it wraps the https scheme's hostname
	 * verifier in MyVerifier, and the instanceof check keeps it from wrapping twice. The cast
	 * expects the default https socket factory.
	 */
	public DefaultHttpClient getTolerantClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		if (Build.VERSION.SDK_INT < 9) {

			SSLSocketFactory factory = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();

			X509HostnameVerifier delegate = factory.getHostnameVerifier();
			if (!(delegate instanceof MyVerifier)) {
				factory.setHostnameVerifier(new MyVerifier(delegate));
			}
		}
		return client;
	}

	/**
	 * Tries the delegate first. If it rejects the host, the check is retried for each common name
	 * starting with "*." with that prefix removed. For example, host example.com with the name
	 * *.example.com is retried against example.com. If no retry passes, the first exception is
	 * rethrown.
	 */
	class MyVerifier extends AbstractVerifier {

		private final X509HostnameVerifier delegate;

		public MyVerifier(X509HostnameVerifier delegate) {
			this.delegate = delegate;
		}

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {

			boolean ok = false;
			try {
				delegate.verify(host, cns, subjectAlts);
			} catch (SSLException e) {
				for (String cn : cns) {
					if (cn.startsWith("*.")) {
						try {
							delegate.verify(host, new String[] { cn.substring(2) }, subjectAlts);
							ok = true;
						} catch (Exception e2) {
						}
					}
				}
				if (!ok) {
					throw e;
				}
			}
		}

	};

	// Opens the stream, following HTTP/HTTPS redirects manually
	@SuppressWarnings("unused")
	private InputStream openConnectionCheckRedirects(URLConnection c) throws IOException {
		boolean redir;
		int redirects = 0;
		InputStream in = null;
		do {
			if (c instanceof HttpURLConnection) {
				((HttpURLConnection) c).setInstanceFollowRedirects(false);
			}

			if (Build.VERSION.SDK_INT < 9 && c instanceof HttpsURLConnection) {

				HostnameVerifier delegate = ((HttpsURLConnection) c).getHostnameVerifier();

				if (!(delegate instanceof MyVerifier)) {
					((HttpsURLConnection) c).setHostnameVerifier(new MyVerifier((X509HostnameVerifier) delegate));
				}
			}

			in = c.getInputStream();
			redir = false;
			if (c instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) c;
				int stat = http.getResponseCode();
				if (stat >= 300 && stat <= 307 && stat != 306 && stat != HttpURLConnection.HTTP_NOT_MODIFIED) {
					URL base = http.getURL();
					String loc = http.getHeaderField("Location");
					URL target = null;
					if (loc != null) {
						target = new URL(base, loc);
					}
					http.disconnect();
					// Redirection should be allowed only for HTTP and HTTPS
					// and should be limited to 5 redirections at most.
					if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https")) || redirects >= 5) {
						throw new SecurityException("illegal URL redirect");
					}
					redir = true;
					c = target.openConnection();
					redirects++;
				}
			}
		} while (redir);
		return in;
	}

	/**
	 * Callbacks are made from setStatus, mostly on the UI thread when a task finishes.
	 */
	public interface Listener {
		void onStatusChange(State state);

		void onBannerUpdate(String image);
	}

	/**
	 * Each request kind has success and failure values, plus banner close and open events.
	 */
	public enum State {
		AM_GET_TOKENS_SUCCESS, AM_CONNECTION_FAILED, AM_GET_TOKENS_FAILED, AM_MINUS_TOKENS_SUCCESS, AM_MINUS_TOKENS_FAILED, AM_PLUS_TOKENS_SUCCESS, AM_PLUS_TOKENS_FAILED, AM_BANNER_LOAD_SUCCESS, AM_BANNER_LOAD_FAILED, AM_BANNER_CLOSE, AM_BANNER_OPEN_URL, AM_APPS_LOAD_SUCCESS, AM_APPS_LOAD_FAILED;
	}

	/**
	 * Written by the connect, token, plus and minus replies; read by getCurrentTokens.
	 */
	int tokens;

}
