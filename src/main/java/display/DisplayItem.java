package display;

import org.json.JSONObject;

/** A row view of a product's "display" list: it takes its JSON field and shows or hides itself by it. */
public interface DisplayItem {
    void hide();

    void show();

    boolean shouldShow();

    void setDisplayField(JSONObject displayField);
}
