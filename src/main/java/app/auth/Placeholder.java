/*
 * Keeps no state: constructor lists are discarded; clear has no body.
 */
package app.auth;

import java.util.ArrayList;

public class Placeholder
{
	public Placeholder() {
		new ArrayList<>();
		new ArrayList<>();
	}
	public void clear() {}
}
