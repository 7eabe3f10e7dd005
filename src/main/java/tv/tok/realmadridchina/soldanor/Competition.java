/*
 * Holds a competition's code and name and converts it to and from Android Parcels and versioned
 * JSON objects. The Parcel reader must take fields in the order the Parcel writer puts them, and
 * the JSON reader must use the keys and version number the JSON writer uses. CREATOR rebuilds
 * instances from a Parcel and CACHEABLE_CREATOR rebuilds them from JSON. Equality and hashing look
 * only at the code.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Competition implements Parcelable, Cacheable {

    public String code;
    public String name;

    Competition(String code, String name) {
        this.code = code;
        this.name = name;
    }

    Competition(JSONObject jsonObject) throws JSONException {
        readFromJson(jsonObject);
    }

    Competition(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    /**
     * Reads the two strings in the order writeToParcel wrote them, code then name; swapping either
     * side would put each value into the other field.
     */
    private void readFromParcel(Parcel source) {
        code = source.readString();
        name = source.readString();
    }

    public static final Creator<Competition> CREATOR = new Creator<Competition>() {
        @Override
        public Competition createFromParcel(Parcel source) {
            return new Competition(source);
        }

        @Override
        public Competition[] newArray(int size) {
            return new Competition[size];
        }
    };

    @Override
    public void writeToJson(JSONObject jsonObject) throws JSONException {
        // Stamps layout version 1, the same number readFromJson hands to JsonHelper.checkVersion
        // before reading, so both numbers have to change together when the layout changes.
        JsonHelper.putVersion(jsonObject, 1);
        JsonHelper.putString(jsonObject, "code", code);
        JsonHelper.putString(jsonObject, "name", name);
    }

    public void readFromJson(JSONObject jsonObject) throws JSONException {
        JsonHelper.checkVersion(jsonObject, 1);
        code = JsonHelper.getString(jsonObject, "code");
        name = JsonHelper.getString(jsonObject, "name");
    }

    public static final CacheableCreator<Competition> CACHEABLE_CREATOR = new CacheableCreator<Competition>() {

        @Override
        public Competition[] newArray(int size) {
            return new Competition[size];
        }

        @Override
        public Competition fromJson(JSONObject jsonObject) throws JSONException {
            return new Competition(jsonObject);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Competition that = (Competition) o;

        // The name is ignored, so two competitions with the same code but different names are
        // equal, and two null codes are equal too; hashCode keeps to this by hashing only the
        // code, with 0 for null.
        return code != null ? code.equals(that.code) : that.code == null;
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Competition{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
