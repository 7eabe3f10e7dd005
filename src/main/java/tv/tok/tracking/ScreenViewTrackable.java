/*
 * Screen-view record that adds one screen name to the common fields of its base and round-trips it
 * through JSON. The no-argument constructor is what fromJson fills when an instance is rebuilt.
 */
package tv.tok.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenViewTrackable extends Trackable {

    private String screenName;

    public ScreenViewTrackable(String screenName) {
        this.screenName = screenName;
    }

    public ScreenViewTrackable() {
    }

    public String getScreenName() {
        return screenName;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jo = super.toJson();
            jo.put("screenName", screenName);
            return jo;
        } catch (Throwable e) {
            throw new RuntimeException("unexpected exception", e);
        }
    }

    @Override
    public Trackable fromJson(JSONObject jo) throws JSONException {
        super.fromJson(jo);
        // getString throws JSONException when the key is absent, so a record without a screen name
        // fails to load.
        screenName = jo.getString("screenName");
        return this;
    }

}
