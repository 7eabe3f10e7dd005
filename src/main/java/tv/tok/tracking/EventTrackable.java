/*
 * Analytics event carrying a category, an action and an optional label and numeric value on top of
 * the common fields of its base. It is written to JSON to travel inside an intent, and is read
 * back through the no-argument constructor plus fromJson.
 */
package tv.tok.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTrackable extends Trackable {

    private String category;
    private String action;
    private String label;
    private Long value;

    public EventTrackable(String category, String action, String label, Long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public EventTrackable(String category, String action, String label) {
        this(category, action, label, null);
    }

    public EventTrackable(String category, String action) {
        this(category, action, null, null);
    }

    public EventTrackable() {
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jo = super.toJson();
            jo.put("category", category);
            jo.put("action", action);
            // Label and value are written only when present; fromJson reads their absence back as
            // null.
            if (label != null) {
                jo.put("label", label);
            }
            if (value != null) {
                jo.put("value", value);
            }
            return jo;
        } catch (Throwable e) {
            throw new RuntimeException("unexpected exception", e);
        }
    }

    @Override
    public Trackable fromJson(JSONObject jo) throws JSONException {
        super.fromJson(jo);
        category = jo.getString("category");
        action = jo.getString("action");
        label = jo.optString("label", null);
        // A missing key and a JSON null both give a null value; otherwise the number is read as a
        // long.
        value = !jo.isNull("value") ? jo.getLong("value") : null;
        return this;
    }

}
