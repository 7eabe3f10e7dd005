/*
 * Bundles a current match key, an array of language strings and an array of Competition objects,
 * and converts the bundle to and from Android Parcels and versioned JSON. The competitions are
 * nested, so Competition's own Parcel and JSON code runs inside Data's. The getters hand out the
 * stored arrays themselves, so changes made through them alter this object and its hash. Equality
 * compares all three fields, with arrays compared element by element.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Data implements Parcelable, Cacheable {

    /**
     * Layout version, used both by writeToJson when stamping and by readFromJson when checking.
     */
    private static int version = 1;

    private String currentMatchKey;
    private String[] languages;
    private Competition[] competitions;

    Data(String currentMatchKey, String[] languages, Competition[] competitions) {
        this.currentMatchKey = currentMatchKey;
        this.languages = languages;
        this.competitions = competitions;
    }

    Data(Parcel source) {
        readFromParcel(source);
    }

    Data(JSONObject jsonObject) throws JSONException {
        readFromJson(jsonObject);
    }

    public String getCurrentMatchKey() {
        return currentMatchKey;
    }

    public String[] getLanguages() {
        return languages;
    }

    public Competition[] getCompetitions() {
        return competitions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currentMatchKey);
        dest.writeStringArray(languages);
        // Each Competition goes through its own writeToParcel after the string array, so
        // readFromParcel must read the key, the languages and then the competitions in that same
        // order.
        dest.writeParcelableArray(competitions, 0);
    }

    private void readFromParcel(Parcel source) {
        currentMatchKey = source.readString();
        languages = source.createStringArray();
        // Competition's class loader lets the Parcel find Competition.CREATOR for each element.
        // The result is typed Parcelable[], so it is copied into a Competition[] of the same
        // length; a null array leaves competitions null, and a non-Competition element would make
        // the copy throw ArrayStoreException.
        Parcelable[] array = source.readParcelableArray(Competition.class.getClassLoader());
        competitions = null;
        if (array != null) {
            competitions = Arrays.copyOf(array, array.length, Competition[].class);
        }
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel source) {
            return new Data(source);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    @Override
    public void writeToJson(JSONObject jsonObject) throws JSONException {
        JsonHelper.putVersion(jsonObject, version);
        JsonHelper.putString(jsonObject, "currentMatchKey", currentMatchKey);
        JsonHelper.putStrings(jsonObject, "languages", languages);
        JsonHelper.putCacheables(jsonObject, "competitions", competitions);
    }

    public void readFromJson(JSONObject jsonObject) throws JSONException {
        // The JSON keys read here must match those written in writeToJson, and the version is
        // checked before any field is read.
        JsonHelper.checkVersion(jsonObject, version);
        currentMatchKey = JsonHelper.getString(jsonObject, "currentMatchKey");
        languages = JsonHelper.getStrings(jsonObject, "languages");
        competitions = JsonHelper.getCacheables(jsonObject, "competitions", Competition.class);
    }

    public static final CacheableCreator<Data> CACHEABLE_CREATOR = new CacheableCreator<Data>() {
        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }

        @Override
        public Data fromJson(JSONObject jsonObject) throws JSONException {
            return new Data(jsonObject);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Data data = (Data) o;

        // Null keys match only each other. Arrays.equals compares languages with String.equals and
        // competitions with Competition.equals, so two lists holding the same codes in the same
        // order match even when the names differ.
        if (currentMatchKey != null ? !currentMatchKey.equals(data.currentMatchKey) : data.currentMatchKey != null)
            return false;
        if (!Arrays.equals(languages, data.languages))
            return false;
        return Arrays.equals(competitions, data.competitions);

    }

    @Override
    public int hashCode() {
        // Combines the three hashes with multiplier 31 so the result agrees with equals. For
        // example, a null key starts at 0, then becomes 31*0 plus the languages hash, then 31
        // times that plus the competitions hash.
        int result = currentMatchKey != null ? currentMatchKey.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(languages);
        result = 31 * result + Arrays.hashCode(competitions);
        return result;
    }

    @Override
    public String toString() {
        return "Data{" +
                "currentMatchKey='" + currentMatchKey + '\'' +
                ", languages=" + Arrays.toString(languages) +
                ", competitions=" + Arrays.toString(competitions) +
                '}';
    }
}
