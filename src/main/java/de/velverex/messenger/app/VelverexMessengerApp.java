/*
 * Application singleton that, at start, sets up fonts, the HTTP response cache and the country
 * list. It builds the OAuth authenticator against the stored base URL and tracks which activity is
 * in the foreground. Stored settings go through loadData and storeData: base URL, translations,
 * suggestion sort, GCM flag and per-conversation message lists. Session details such as premium
 * state, own chiffre, subscribe key and channel are read again from the stored OAuth response on
 * every call. Translations are held in memory after the first load.
 */
package de.velverex.messenger.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elvivio.app.BaseApplication;
import de.elvivio.app.FontManager;
import de.elvivio.content.ContextHelper;
import de.elvivio.http.APIResultHandler;
import de.elvivio.model.Defaulter;
import de.velverex.messenger.R;
import de.velverex.messenger.api.ApiCalls;
import de.velverex.messenger.api.BaseApi;
import de.velverex.messenger.model.CountryOption;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.Translation;
import de.velverex.messenger.oauth.OAuthAuthenticator;
import de.velverex.messenger.oauth.OAuthResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VelverexMessengerApp extends BaseApplication {

	public static final  String  TAG                    = VelverexMessengerApp.class.getName();

	public static final String TEST_USER = "TESTUSER";
	public static final String TEST_PASSWORD = "<TEST_PASSWORD>";


	public static final String PROPERTY_TRANSLATIONS = "Translations";
	public static final String PROPERTY_GCM_ENABLED = "enableGCM";

	/**
	 * Holds the resumed activity, or null once it pauses. The wrapper is never replaced, so it
	 * serves as the lock for every read and write.
	 */
	private ActivityWrapper _foregroundActivityWrapper = new ActivityWrapper(null);

	private OAuthAuthenticator _OAuth;

	/**
	 * Maps translation key to text. It is null until translations are set or found in storage.
	 */
	private HashMap<String, String> _localizables;

	private class ActivityWrapper {
		private Activity activity;

		public ActivityWrapper(Activity activity) {
			this.setActivity(activity);
		}

		public Activity getActivity() {
			return activity;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Raw countries.json text, filled by initCountries and parsed again on each getCountryOptions
	 * call.
	 */
	private String jsonCountryOptions = null;

	/**
	 * The offline snackbar shows until the user dismisses it; online again, it may show anew.
	 */
	public boolean shouldShowConnectivitySnackbar = true;

	private static final String BASE_URL_KEY = "BASE_URL";
	private static final String OAUTH_URL = "/oauth/token";

	public VelverexMessengerApp() {
		super("psma");
	}

	public static VelverexMessengerApp getInstance() {
		return (VelverexMessengerApp) BaseApplication.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initFonts();
		initHttpCache();
		initCountries();

		// The authenticator posts to the stored or default base URL plus /oauth/token. It is added
		// as a connection listener of the shared API client.
		_OAuth = new OAuthAuthenticator(this, LoginActivity.class, getBaseUrl() + OAUTH_URL, getAndroidId(), null);

		ApiCalls.getApiClient().addConnectionListener(_OAuth);

		getResources().getInteger(R.integer.debug_latency);

		this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				synchronized (_foregroundActivityWrapper) {
					_foregroundActivityWrapper.setActivity(activity);
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				synchronized (_foregroundActivityWrapper) {
					// The equality check keeps a late pause of one activity from clearing another
					// that has already resumed.
					if (activity.equals(_foregroundActivityWrapper.getActivity())) {
						_foregroundActivityWrapper.setActivity(null);
					}
				}
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
		});
	}

	/**
	 * Gets the current foreground activity. Requires a minimum API of 14.
	 * @return The current foreground activity or null if there is none.
	 */
	public Activity getForegroundActivity() {
		synchronized (_foregroundActivityWrapper) {
			return _foregroundActivityWrapper.getActivity();
		}
	}

	public List<CountryOption> getCountryOptions() {
		CountryOption[] countries = null;
		try {
			// Any parse or shape error, such as empty text or no "countryOptions" member, leaves
			// countries null, which is then passed to Defaulter.get.
			JsonElement element = new JsonParser().parse(jsonCountryOptions);
			JsonObject o = element.getAsJsonObject();
			countries = new Gson().fromJson(o.get("countryOptions"), CountryOption[].class);
		} catch (Exception e) {
		} finally {
			return Defaulter.get(countries);
		}
	}

	private void initCountries() {
		StringBuilder buf = new StringBuilder();
		try {
			InputStream json = getAssets().open("countries.json");
			BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;

			// readLine drops line breaks, so the JSON is kept as one line. On an IOException, the
			// text read so far, possibly empty, is kept.
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
			in.close();
		} catch (IOException e) {
		}
		jsonCountryOptions = buf.toString();
	}

	private void initFonts() {
		FontManager.getInstance().registerFont("default", "fonts/roboto/Roboto-Regular.ttf", "fonts/roboto/Roboto-Bold.ttf",
				"fonts/roboto/Roboto-Italic.ttf", "fonts/roboto/Roboto-BoldItalic.ttf");
		FontManager.getInstance().registerFont("Light", "fonts/roboto/Roboto-Light.ttf", null, null, null);
		FontManager.getInstance().registerFont("Thunders", "fonts/thunders/thunders.ttf", null, null, null);
		FontManager.getInstance().registerFont("Journal", "fonts/journal/journal.ttf", null, null, null);
	}

	public String getBaseUrl() {
		// A URL stored by setBaseUrl wins; otherwise the production_base_url string resource is
		// used.
		return loadData(BASE_URL_KEY, String.class, getString(R.string.production_base_url));
	}

	public void setBaseUrl(String url) {
		// The token URL is rebuilt with the same suffix used in onCreate, so token requests go to
		// the new host at once. Storing the URL makes getBaseUrl return it after a restart.
		_OAuth.setUrl(url + OAUTH_URL);
		storeData(BASE_URL_KEY, url);
	}

	/**
	 * Logout is this order: <br/>
	 * 1. Send logout to API<br/>
	 * 2. Invalidate <br/>
	 * Always navigate to the given activity
	 */
	public void logout(final Context context, final Class<? extends Activity> cls) {
		new ApiCalls().logout(new APIResultHandler<Void>() {

			@Override
			public void done(int statusCode, Void type, Throwable error) {
				// statusCode and error are ignored, so the session is invalidated and navigation
				// happens even when the logout request fails.
				_OAuth.invalidate();
				Intent mStartActivity = new Intent(context, cls);

				// makeRestartActivityTask starts cls as the root of a fresh task, so Back does not
				// lead to the earlier screens.
				Intent i = IntentCompat.makeRestartActivityTask(mStartActivity.getComponent());
				context.startActivity(i);
				// Before Honeycomb, the calling activity is also finished here when the context
				// leads to one.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					Activity activity = ContextHelper.getActivityFromContext(context);
					if (activity != null)
						activity.finish();
				}
			}
		});
	}

	public void setLocalizables(Translation[] translations) {
		// A null array changes nothing, so a failed load keeps any earlier map. Otherwise, a new
		// map replaces the old one whole, and the array is stored for the next start. With
		// duplicate keys, the later translation wins.
		if (translations != null) {
			HashMap<String, String> localizables = new HashMap<String, String>();
			for (Translation t : translations) {
				localizables.put(t.getKey(), t.getValue());
			}
			_localizables = localizables;
			storeData(PROPERTY_TRANSLATIONS, translations);
		}
	}

	public HashMap<String, String> getLocalizables() {
		if (_localizables == null) {
			// Loads lazily on first use. If nothing was stored, _localizables stays null and null
			// is returned.
			Translation[] translations = loadData(PROPERTY_TRANSLATIONS, Translation[].class);
			setLocalizables(translations);
		}
		return _localizables;
	}

	public String getTranslation(String key, String def) {
		try {
			// With no translations at all, getLocalizables returns null, and the
			// NullPointerException path returns the key itself. A loaded map that lacks the key
			// returns def.
			String value = getLocalizables().get(key);
			if (value == null) {
				value = def;
			}
			return value;
		} catch (NullPointerException e) {
			return key;
		}
	}

	public String getTranslation(int resid, Object... args) {
		String result = "";
		String key;
		try {
			// The lookup key is the resource entry name with its first three characters, the "tk_"
			// prefix, removed. For tk_welcome the key is "welcome" and the default is "#welcome".
			// An unknown resid returns "".
			key = getResources().getResourceEntryName(resid);
			key = key.substring("tk_".length());
		} catch (Resources.NotFoundException e) {
			return result;
		}

		result = getTranslation(key, "#" + key);

		// Arguments go through String.format, so "%s new" with the argument 3 gives "3 new". A
		// format mismatch yields "" rather than an exception.
		if (args != null && args.length > 0)
			try {
				result = String.format(result, args);
			} catch (Exception e) {
				result = "";
			}

		return result;
	}

	public OAuthAuthenticator getAuthenticator() {
		return _OAuth;
	}

	public String getBasicAuthToken(String client_id) {
		// Builds "client_id:client_secret" in the platform default charset and encodes it as
		// Base64 for a Basic header value.
		String client_secret = getString(R.string.Basic_Auth_ClientSecret);
		String basicInput = client_id + ":" + client_secret;
		// NO_WRAP: a line break is not allowed in a header value.
		String basicAuthToken = Base64.encodeToString((basicInput).getBytes(), Base64.NO_WRAP);
		return basicAuthToken;
	}

	/**
	 * 
	 * @return The fallback language if enabled, otherwise the default locale
	 *         with '-' as separator
	 */
	public String getLocaleString() {
		String locale;
		if (_useFallbackLanguage) {
			locale = getString(R.string.fallback_language);
		} else {
			// Underscores become dashes, so the locale de_DE gives de-DE.
			locale = Locale.getDefault().toString().replace('_', '-');
		}
		return locale;
	}

	boolean _useFallbackLanguage = false;

	public boolean strictAPITesting() {
		return false;
	}

	public void setFallbackLanguage(boolean enable) {
		_useFallbackLanguage = enable;
	}

	public boolean isFallbackLanguage() {
		return _useFallbackLanguage;
	}
	
	public boolean isPremiumMember() {
		// The session is stored under the class name of de.elvivio.oauth.OAuthAuthenticator.
		// Without a stored session this returns the default (false, "" or null).
		OAuthResponse response = loadData(de.elvivio.oauth.OAuthAuthenticator.class.getName(), OAuthResponse.class);
		return response != null? response.isPremium() : false;
	}

	public String getMyChiffre() {
		OAuthResponse response = loadData(de.elvivio.oauth.OAuthAuthenticator.class.getName(), OAuthResponse.class);
		// An empty chiffre, when no session is stored, also shapes the keys used by storeMessages
		// and loadMessages.
		return response != null? response.getChiffre() : "";
	}
	
	public String getSubscribeKey() {
		OAuthResponse response = loadData(de.elvivio.oauth.OAuthAuthenticator.class.getName(), OAuthResponse.class);
		return response != null? response.getSubscribeKey() : null;
	}

	public String getChannel() {
		OAuthResponse response = loadData(de.elvivio.oauth.OAuthAuthenticator.class.getName(), OAuthResponse.class);
		return response != null? response.getChannel() : null;
	}

	private static final String KEY_SUGGESTIONS_SORT = "SUGGESTIONS_SORT";

	public BaseApi.SuggestionsSort getSuggestionsSort() {
		BaseApi.SuggestionsSort sort = loadData(KEY_SUGGESTIONS_SORT, BaseApi.SuggestionsSort.class);
		return Defaulter.get(sort, BaseApi.SuggestionsSort.BY_NEWEST_FIRST);
	}

	public void storeSuggestionsSort(BaseApi.SuggestionsSort sort) {
		storeData(KEY_SUGGESTIONS_SORT, sort);
	}

	public void storeMessages(final String chiffre, final List<Message> messages) {
		// Messages are stored per pair of own and partner chiffre. Own "A1" with partner "B2"
		// gives the key "A1_B2", and with no session the key starts with "_".
		final String key = getMyChiffre() + "_" + chiffre;
		final Message[] msg = messages.toArray(new Message[messages.size()]);
		storeData(key, msg);
	}

	public List<Message> loadMessages(final String chiffre) {
		final String key = getMyChiffre() + "_" + chiffre;
		final Message[] messages = loadData(key, Message[].class);
		// Returns a new mutable list each time, empty when nothing is stored under the key.
		List<Message> messagesList = new ArrayList<>();
		if (messages != null)
			messagesList = new ArrayList<>(Arrays.asList(messages));

		return messagesList;
	}

	public void initHttpCache() {

		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			// 30 * 1024 * 1024 = 31,457,280 bytes. A failed install is only logged, and start-up
			// continues.
			long httpCacheSize = 30 * 1024 * 1024; // 30 MiB
			HttpResponseCache.install(httpCacheDir, httpCacheSize);
		} catch (IOException e) {
			Log.i(TAG, "HTTP response cache installation failed:" + e);
		}
	}


	public void clearHttpCache() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			try {
				// delete removes the cache files and uninstalls the cache, so initHttpCache then
				// installs a fresh, empty one. It also runs when no cache was installed.
				cache.delete();
			} catch (IOException e) {
				Log.i(TAG, "HTTP response cache deletion failed:" + e);
			}
		}
		this.initHttpCache();
	}

    public static String getSenderId() {
		return getInstance().getString(R.string.gcm_sender_id);
	}

    public boolean getGCMEnabled() {
        // Defaults to true when nothing was stored; the Boolean is unboxed on return.
        Boolean enabled = loadData(PROPERTY_GCM_ENABLED, Boolean.class, true);
        return enabled;
    }

	public void setGCMEnabled(boolean enable) {
		storeData(PROPERTY_GCM_ENABLED, enable);
	}

}
