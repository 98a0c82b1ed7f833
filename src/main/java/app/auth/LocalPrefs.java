/*
 * Keeps a separate private SharedPreferences file for each login identity that WalletSdk reports,
 * named "localprefs_" plus that identity. Every getter and setter first calls ensureOpen with a
 * null context. ensureOpen reopens the file whenever the identity has changed, so all reads and
 * writes go to the current login's file. All methods share the handle and its name under the
 * instance lock.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.account.WalletSdk;

import java.util.HashSet;
import java.util.Set;

public class LocalPrefs
{
	private SharedPreferences prefs;
	private String prefsName = "";

	/**
	 * Reopens whenever the identity differs from prefsName, even if a handle is already open. It
	 * returns false only when no handle exists after that.
	 */
	public synchronized boolean ensureOpen(Context ctx) {
		final String login = WalletSdk.getInstance().getLoginIdentity();
		if (prefs != null && prefsName.equals(login))
			return true;
		if (!prefsName.equals(login)) {
			open(login, ctx);
		}
		if (prefs == null)
			return false;
		return true;
	}

	public synchronized boolean contains(String key) {
		return ensureOpen(null) ? prefs.contains(key) : false;
	}

	/**
	 * Returns defValue both when the key is absent and when no store could be opened.
	 */
	public synchronized int getInt(String key, int defValue) {
		int ret = defValue;
		if (ensureOpen(null)) {
			if (prefs.contains(key)) {
				ret = prefs.getInt(key, defValue);
			}
		}
		return ret;
	}

	public synchronized long getLong(String key, long defValue) {
		long ret = defValue;
		if (ensureOpen(null)) {
			if (prefs.contains(key)) {
				ret = prefs.getLong(key, defValue);
			}
		}
		return ret;
	}

	/**
	 * Returns a fresh empty set, not null, when the key is absent or the store is unavailable.
	 */
	public synchronized Set<String> getStringSet(String key) {
		Set<String> ret = new HashSet<String>();
		if (ensureOpen(null)) {
			if (prefs.contains(key)) {
				ret = prefs.getStringSet(key, new HashSet<String>());
			}
		}
		return ret;
	}

	/**
	 * A null context falls back to WalletSdk's context, which is how every ensureOpen(null) call
	 * gets one. The existing handle is reused when the name matches.
	 */
	public synchronized void open(String name, Context ctx) {
		if (name == null)
			name = "";
		if (ctx == null)
			ctx = WalletSdk.getInstance().getContext();
		if (!name.equals(prefsName) || prefs == null) {
			prefsName = name;
			prefs = ctx.getSharedPreferences("localprefs_" + name, Context.MODE_PRIVATE);
		}
	}

	public synchronized void putInt(String key, int value) {
		if (ensureOpen(null)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(key, value);
			ed.apply();
		}
	}

	public synchronized void putLong(String key, long value) {
		if (ensureOpen(null)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong(key, value);
			ed.apply();
		}
	}

	public synchronized void putStringSet(String key, Set<String> value) {
		if (ensureOpen(null)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putStringSet(key, value);
			ed.apply();
			ed.commit();
		}
	}

	public synchronized void remove(String key) {
		if (ensureOpen(null)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.remove(key);
			// commit writes synchronously, unlike the apply used in putInt and putLong.
			ed.commit();
		}
	}
}
