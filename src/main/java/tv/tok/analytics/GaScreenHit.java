/*
 * Screen-view hit that adds a screen name to the shared hit fields and to its JSON form; the empty
 * constructor lets GaReceiver rebuild it through fromJson.
 */
package tv.tok.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class GaScreenHit extends GaHit {

    private String screenName;

    public GaScreenHit(String screenName) {
        this.screenName = screenName;
    }

    public GaScreenHit() {
        super();
    }

    public String getScreenName() {
        return screenName;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("screenName", screenName);
            return obj;
        }
        catch (Throwable ex) {
            throw new RuntimeException("unexpected exception", ex);
        }
    }

    @Override
    public GaHit fromJson(JSONObject json) throws JSONException {
        super.fromJson(json);
        // Unlike an event label, the screen name is required when reading back.
        screenName = json.getString("screenName");
        return this;
    }

}
