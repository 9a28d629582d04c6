/*
 * Application singleton that keeps values in one private SharedPreferences store, named at
 * construction, with an in-memory cache in front of it. storeData and loadData keep arbitrary
 * objects as JSON strings through JsonUtils. storeValue and loadValue keep Integer, Long, Float,
 * Boolean and String values natively. Each read and write holds the cache lock, and writes commit
 * to disk before the cache is updated.
 */
package de.elvivio.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import de.elvivio.json.JsonUtils;

import java.util.HashMap;

public class BaseApplication extends Application {
  private static BaseApplication _singleton;
  private HashMap<String, Object> _preferencesCache = new HashMap<String, Object>();
  private String _preferencessStoreName;

  public static BaseApplication getInstance() {
    return _singleton;
  }

  public BaseApplication(String prefsStoreName) {
    _preferencessStoreName = prefsStoreName;
    // getInstance returns null until this constructor has run.
    _singleton = this;
  }

  public String getAndroidId() {
    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public <T> void storeData(String key, T data) {
    SharedPreferences.Editor editor = getSharedPreferences(_preferencessStoreName, Context.MODE_PRIVATE).edit();

    synchronized (_preferencesCache) {
      // A null value removes the key and caches null, which later reads treat as a miss.
      if (data != null) {
        String serData = JsonUtils.createFrom(data);
        editor.putString(key, serData);
      } else {
        editor.remove(key);
      }
      editor.commit();
      _preferencesCache.put(key, data);
    }
  }

  public <T> T loadData(String key, Class<T> cls) {
    synchronized (_preferencesCache) {
      Object data = _preferencesCache.get(key);

      // A cached null counts as a miss, so an absent key goes back to the store on every load.
      if (data == null) {
        String serData = getSharedPreferences(_preferencessStoreName, Context.MODE_PRIVATE).getString(key, null);
        data = JsonUtils.readFromContent(serData, cls);
        _preferencesCache.put(key, data);
      }

      // The cache is shared with loadValue and storeValue, so a key cached by storeValue is
      // returned here as is, without JSON parsing.
      return (T) data;
    }
  }

  public <T> T loadData(String key, Class<T> cls, T def) {
    T data = loadData(key, cls);
    if (data == null) data = def;
    return data;
  }

  @SuppressWarnings("unchecked")
  public <T> T loadValue(String key, T defValue) {
    synchronized (_preferencesCache) {
      Object data = _preferencesCache.get(key);

      if (data == null) {
        SharedPreferences prefs = getSharedPreferences(_preferencessStoreName, Context.MODE_PRIVATE);
        // getAll returns the value with the type it was stored as. defValue is only substituted
        // after caching, so it is never cached.
        data = prefs.getAll().get(key);
        _preferencesCache.put(key, data);
      }

      if (data == null) data = defValue;

      return (T) data;
    }
  }

  public <T> void storeValue(String key, T value) {
    SharedPreferences.Editor editor = getSharedPreferences(_preferencessStoreName, Context.MODE_PRIVATE).edit();
    synchronized (_preferencesCache) {
      if (value != null) {
        if (value instanceof Integer) {
          editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
          editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
          editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
          editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
          editor.putString(key, (String) value);
        } else {
          // Other types, such as Double, throw before commit and leave both the store and the
          // cache unchanged.
          throw new IllegalArgumentException();
        }
      } else {
        editor.remove(key);
      }
      editor.commit();

      _preferencesCache.put(key, value);
    }
  }
}
