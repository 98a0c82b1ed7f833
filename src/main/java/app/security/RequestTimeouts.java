/*
 * Singleton table of per-call durations in milliseconds, ranging from 12 hours (43,200,000) down
 * to 0. hasTimeout tells whether a call has a non-zero entry, and getTimeout reads the entry.
 */
package app.security;

import java.util.HashMap;

public class RequestTimeouts {

    private HashMap<String, Integer> timeouts = new HashMap<String, Integer>();
    protected RequestTimeouts()
    {
        timeouts.put("serverinfo", 12 * 60 * 60 * 1000);
        timeouts.put("shopinfo", 12 * 60 * 60 * 1000);
        timeouts.put("consumergetfile", 12 * 60 * 60 * 1000);

        timeouts.put("consumertransaction", 45 * 1000);
        timeouts.put("consumerget", 5 * 60 * 1000);
        timeouts.put("consumershopproduct", 5 * 60 * 1000);

        timeouts.put("consumerset", 0);
        timeouts.put("consumerdispute", 0);
        timeouts.put("consumerlostpassword", 0);
        timeouts.put("consumerpayment", 0);
        timeouts.put("ping", 0);
        timeouts.put("query", 0);
        timeouts.put("shopstamp", 0);
        timeouts.put("consumerstamp", 0);
    }

    public static synchronized RequestTimeouts getInstance()
    {
        if(RequestTimeouts.instance == null)
        {
            RequestTimeouts.instance = new RequestTimeouts();
        }
        return RequestTimeouts.instance;
    }

    public long getTimeout(String key)
    {
        if(timeouts.isEmpty())
        {
            return 12 * 60 *60 *1000;
        }
        // The key must be in the table: an unknown or null key makes get return null, and unboxing
        // then throws NullPointerException. containsKey-style checks such as hasTimeout can guard
        // the call.
        return timeouts.get(key).intValue();
    }

    public boolean hasTimeout(String key)
    {
        // False for null, for unknown keys and for entries set to 0 such as "ping"; true for
        // "consumertransaction" (45,000 ms).
        return ((key != null) && (!timeouts.isEmpty()) && (timeouts.containsKey(key)) && (timeouts.get(key).intValue() != 0));
    }

    private static RequestTimeouts instance = null;
}
