/*
 * Event hit that adds a category, an action and an optional label and numeric value to the shared
 * hit fields. It converts to and from JSON by layering its own keys on top of GaHit's, so the hit
 * can be rebuilt on the receiving side.
 */
package tv.tok.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GaEventHit extends GaHit {

    private String category;
    private String action;
    private String label;
    private Long value;

    public GaEventHit(String category, String action, String label, Long value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public GaEventHit(String category, String action, String label) {
        this(category, action, label, null);
    }

    public GaEventHit(String category, String action) {
        this(category, action, null, null);
    }

    /**
     * Empty hit for fromJson to fill in; GaReceiver rebuilds events this way.
     */
    public GaEventHit() {
        super();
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
            JSONObject obj = super.toJson();
            obj.put("category", category);
            obj.put("action", action);
            // Label and value are optional, so their keys are written only when they are set.
            if (label != null) {
                obj.put("label", label);
            }
            if (value != null) {
                obj.put("value", value);
            }
            return obj;
        }
        catch (Throwable ex) {
            throw new RuntimeException("unexpected exception", ex);
        }
    }

    @Override
    public GaHit fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);
        category = json.getString("category");
        action = json.getString("action");
        label = json.optString("label", null);
        // isNull is true for both a missing key and a JSON null, so either one reads back as no
        // value.
        value = json.isNull("value") ? null : json.getLong("value");
        return this;
    }

}
