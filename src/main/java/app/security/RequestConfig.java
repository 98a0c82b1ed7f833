/*
 * Singleton lookup table mapping a request call name to its timeout in milliseconds and a
 * cacheable flag. Names not in the table get 70000 ms and are not cacheable.
 */
package app.security;

import android.util.Pair;

import java.util.HashMap;

public class RequestConfig {
    /**
     * Each pair is (timeout ms, cacheable). The table is filled once in the constructor and never
     * changed afterwards, so the isEmpty checks below never take the empty path.
     */
    private HashMap<String, Pair<Integer, Boolean>> configs = new HashMap<String, Pair<Integer, Boolean>>();

    /**
     * The constructor is package-private, so code outside the package obtains the instance through
     * getInstance.
     */
    RequestConfig()
    {
        configs.put("serverinfo", new Pair<>(40000, true));
        configs.put("shopinfo", new Pair<>(40000, true));
        configs.put("consumertransaction", new Pair<>(40000, true));
        configs.put("consumershopproduct", new Pair<>(40000, false));
        configs.put("consumerdispute", new Pair<>(40000, false));
        configs.put("consumerlostpassword", new Pair<>(40000, false));
        configs.put("consumergetfile", new Pair<>(40000, true));
        configs.put("consumerget", new Pair<>(40000, false));
        configs.put("ping", new Pair<>(40000, true));
        configs.put("query", new Pair<>(50000, false));
        configs.put("consumerset", new Pair<>(50000, false));
        configs.put("consumerstamp", new Pair<>(50000, false));
        configs.put("shopstamp", new Pair<>(50000, false));
        configs.put("consumerpayment", new Pair<>(70000, false));
        configs.put("adminget", new Pair<>(70000, false));
        configs.put("consumerexternalid", new Pair<>(70000, false));
    }

    public static synchronized RequestConfig getInstance()
    {
        if(RequestConfig.instance == null)
        {
            RequestConfig.instance = new RequestConfig();
        }
        return RequestConfig.instance;
    }

    /**
     * Unknown or null names fall back to 70000, the largest configured timeout; "ping", for
     * example, gives 40000.
     */
    public int getTimeout(String callName)
    {
        if(!configs.isEmpty())
        {
            Pair<Integer, Boolean> config = configs.get(callName);
            if(config != null)
            {
                return config.first;
            }
        }
        return 70000;
    }

    /**
     * Unknown or null names count as not cacheable; "serverinfo" gives true and "query" false.
     */
    public boolean isCacheable(String callName)
    {
        if(!configs.isEmpty())
        {
            Pair<Integer, Boolean> config = configs.get(callName);
            if(config != null)
            {
                return config.second;
            }
        }
        return false;
    }

    private static RequestConfig instance = null;
}
