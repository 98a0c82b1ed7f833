/*
 * Base fragment for alert screens: subclasses must render alert JSON and take category filters,
 * while clearing and setting a listener do nothing here.
 */
package alerts;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseAlertsFragment extends Fragment {
    abstract void showAlerts(JSONObject alertsJson);

    abstract void setCategories(ArrayList<String> categories);

    void clearAlerts() {
    }

    void setListener(RefreshListener listener) {
    }
}
