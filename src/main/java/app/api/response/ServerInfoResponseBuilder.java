package app.api.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.PaymentConfig;

public class ServerInfoResponseBuilder extends JsonResponseBuilder<PaymentConfig> {
    @Override
    public PaymentConfig parse(JSONObject json) {
        PaymentConfig m = new PaymentConfig();

        JSONObject serverConfig = json.optJSONObject("server");
        // Without a "server" object the config keeps its defaults.
        if (serverConfig != null) {
            // optInt gives 0 when version is missing.
            m.setVersion(serverConfig.optInt("version"));
            m.setSubtitle(serverConfig.optString("verify_url"));
            m.setTitle(serverConfig.optString("app_url"));

            // decode list of time zones
            JSONArray timeZones = serverConfig.optJSONArray("timezone");
            if (timeZones == null) timeZones = new JSONArray();
            // Time zones go to extra codes and languages to codes; missing entries become "".
            ArrayList<String> zoneList = new ArrayList<>(timeZones.length());

            for (int i = 0; i < timeZones.length(); i++) {
                zoneList.add(timeZones.optString(i, ""));
            }

            m.setExtraCodes(zoneList);

            // decode list of languages
            JSONArray languages = serverConfig.optJSONArray("language");
            if (languages == null) languages = new JSONArray();
            ArrayList<String> languageList = new ArrayList<>(languages.length());

            for (int i = 0; i < languages.length(); i++) {
                languageList.add(languages.optString(i, ""));
            }

            m.setCodes(languageList);

            // Decode list of countries
            JSONArray countries = serverConfig.optJSONArray("country");
            if (countries == null) countries = new JSONArray();

            // Each country becomes a label: name, "name2" as fallback text, locale, "telephone" as
            // icon URL, "iso" as tooltip and "timezone" as color.
            ArrayList<PaymentConfig.Label> sList = new ArrayList<>(countries.length());

            for (int i = 0; i < countries.length(); i++) {
                PaymentConfig.Label l = new PaymentConfig.Label();
                JSONObject country = countries.optJSONObject(i);

                l.setText(country.optString("name"));
                l.setFallbackText(country.optString("name2"));
                l.setSubtext(country.optString("locale"));
                l.setIconUrl(country.optString("telephone"));
                l.setTooltip(country.optString("iso"));
                l.setColor(country.optString("timezone"));

                sList.add(l);
            }

            m.setLabels(sList);
        }

        return m;
    }
}
