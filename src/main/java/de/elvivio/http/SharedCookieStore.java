package de.elvivio.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import de.elvivio.json.JsonUtils;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides the possibility to persist cookies in the shared preferences. The cookies are collected
 * per URI and the resulting cookies are stored with json as nice, human-readable text as a set.
 * Note, that it forwards all calls to the store, you pass in to the constructor.
 */
public class SharedCookieStore implements CookieStore {
    private CookieStore store;
    private SharedPreferences prefs;
    /**
     * Changing the suffix changes the prefs file, and cookies stored under the old name are no
     * longer read.
     */
    private static final transient String PREFS_NAME =
            SharedCookieStore.class.getName() + "V1.1"; // Append the version.x, if the cookie handling needs to be changed!!!

    public SharedCookieStore(Context ctx, CookieManager manager) {
        this.store = manager.getCookieStore();
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored cookies are loaded once here. Only changes made through this class are written
        // back to the prefs.
        this.readAll();
    }

    /**
     * Reads all the cookies with respect to their URI and re-adds them to the CookieStore.
     * The prefs are only read once on construction.
     **/
    private void readAll() {
        // Each key is a URI string and each value is the set of JSON-serialized cookies for it.
        // Below API 11 the set is stored as a JSON string array.
        // A ClassCastException stops the loop at that entry. Cookies already added stay, and the
        // remaining entries are skipped.
        try {
            Map<String, ?> map = this.prefs.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                Set<String> set;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    String[] cookies = JsonUtils.readFromContent(entry.getValue().toString(),String[].class);
                    set = new HashSet<String>(Arrays.asList(cookies)) ;
                }
                else
                {
                    set  = (Set<String>) entry.getValue();
                }

                for (String string : set) {
                    HttpCookie cookie = JsonUtils.readFromContent(string, HttpCookie.class);
                    // getUriFromKey yields null for a key that is not a valid URI, and that null
                    // is passed to the store.
                    this.store.add(getUriFromKey(entry.getKey()), cookie);
                }
            }
        } catch (ClassCastException e) {}
    }

    /**
     * Writes new additions and removals of cookies to and from the prefs, so that the
     * cookies are kept from session to session.
     *  @param uri The URI to use.
     */
    private void writeBack(URI uri) {
        // The stored set is rebuilt from everything the store returns for this URI, not only the
        // cookie just changed. Identical serialized cookies collapse into one set entry.
        List<HttpCookie> cookies = this.store.get(uri);
        SharedPreferences.Editor editor = this.prefs.edit();
        // An empty result removes the key instead of storing an empty set.
        if (cookies == null || cookies.size() == 0) // Remove all cookies if none are given
            editor.remove(getKeyFromUri(uri));
        else {
            String[] strings = new String[cookies.size()];
            int i = 0;

            // Add each string
            for (HttpCookie cookie : cookies)
                strings[i++] = JsonUtils.createFrom(cookie);

            // Put complete new set to avoid unwanted merges from multiple sources
            putStringSet(editor, getKeyFromUri(uri), new HashSet(Arrays.asList(strings)));
        }

        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * The key used for storing and retrieving cookies.
     *
     * @param   uri URI to retrieve the key for
     * @return  The according key
     */
    protected String getKeyFromUri(URI uri) {
        return uri.toString();
    }

    /**
     * The reverse of {@link #getKeyFromUri}.
     *
     * @param   key The key to retrieve the URI for
     * @return  The according URI
     */
    protected URI getUriFromKey(String key) {
        try {
            return new URI(key);
        } catch (URISyntaxException e) {}
        return null;
    }

    public void add(URI uri, HttpCookie cookie) {
        this.store.add(uri, cookie);
        this.writeBack(uri);
    }

    public List<HttpCookie> get(URI uri) {
        return this.store.get(uri);
    }

    public List<HttpCookie> getCookies() {
        return this.store.getCookies();
    }

    public List<URI> getURIs() {
        return this.store.getURIs();
    }

    public boolean remove(URI uri, HttpCookie cookie) {
        // The prefs are rewritten only if the store actually removed the cookie.
        if (this.store.remove(uri, cookie)) {
            this.writeBack(uri);
            return true;
        }
        return false;
    }

    public boolean removeAll() {
        if (this.store.removeAll()) {
            // Clears every key in this prefs file, and only when the store reported a change.
            this.prefs.edit().clear().commit();
            return true;
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String name, Set<String> set){

        String[] strings;
        String json;
        // @TargetApi only silences lint; this runtime check picks the format. Both formats must
        // match what readAll parses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // use Android APIs
             return editor.putStringSet(name, set);
        }
        else
        {
            // convert to Json save string array
            strings = new String[set.size()];
            strings = set.toArray(strings);
            json = JsonUtils.createFrom(strings);
            return editor.putString(name, json);
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Set<String> getStringSet(SharedPreferences prefs, String name, Set<String> defaultValue) {
        Set<String> sets = null;
        String json;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // use Android APIs
            return prefs.getStringSet(name, defaultValue);
        }
        else
        {
            // get json save string array
            json = prefs.getString(name,null);
            if (json!=null)
            {// convert from  Json save string
                String[] array = JsonUtils.readFromContent(json,String[].class);
                sets = new HashSet<String>(Arrays.asList(array)) ;
            }
            else
            {
                sets = defaultValue;
            }
            return sets;
        }
    }
}
