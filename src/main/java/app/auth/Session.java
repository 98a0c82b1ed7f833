/*
 * Read-only session view: status flags, entries, item lookup, token.
 */
package app.auth;

import java.util.ArrayList;

public interface Session
{
	boolean isActive();
	boolean isReady();
	boolean isLocked();
	ArrayList<String> getEntries();
	boolean isValid();
	boolean hasItem(String item);
	String getToken();
}
