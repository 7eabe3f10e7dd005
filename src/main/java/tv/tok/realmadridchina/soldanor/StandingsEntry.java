/*
 * Holds one row of a standings table and moves it in two forms. As a Parcel, through writeToParcel
 * and the CREATOR, it travels over Binder calls. As versioned JSON, through writeToJson and
 * CACHEABLE_CREATOR, it is stored by SoldanorCache. Each form writes and reads the same fields in
 * one fixed order, and the JSON form tags the object with SCHEMA_VERSION so a mismatched stored
 * object is rejected. equals and hashCode cover every instance field.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class StandingsEntry implements Parcelable, Cacheable {
    /**
     * Stored as _version by writeToJson and demanded by readFromJson. Changing it makes every
     * entry cached before fail to load, and SoldanorCache then deletes it.
     */
    private static int SCHEMA_VERSION = 1;

    public int position = 0;
    public String id = null;
    public String group = null;
    public String team = null;
    /**
     * Serialized under the JSON key logoURL, not logoUrl, and cached files depend on that
     * spelling.
     */
    public String logoUrl = null;
    public int played = 0;
    public int won = 0;
    public int drawn = 0;
    public int lost = 0;
    public int scored = 0;
    public int against = 0;
    public int points = 0;
    String qualify = null;
    public int qualifyType = 0;

    /**
     * The Parcel side of the class: createFromParcel and newArray delegate to createEntry and
     * newEntryArray, which use the Parcel constructor and a plain array.
     */
    public static final Parcelable.Creator<StandingsEntry> CREATOR = new Parcelable.Creator<StandingsEntry>() {
        public StandingsEntry createEntry(Parcel in) {
            return new StandingsEntry(in);
        }

        public StandingsEntry[] newEntryArray(int size) {
            return new StandingsEntry[size];
        }

        @Override
        public StandingsEntry createFromParcel(Parcel in) {
            return createEntry(in);
        }

        @Override
        public StandingsEntry[] newArray(int size) {
            return newEntryArray(size);
        }
    };

    public StandingsEntry() {
        super();
    }

    /**
     * Used by the CREATOR; readFromParcel fills the fields.
     */
    StandingsEntry(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Used by CACHEABLE_CREATOR; throws when the version check in readFromJson fails.
     */
    StandingsEntry(JSONObject object) throws JSONException {
        readFromJson(object);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match readFromParcel exactly, since a Parcel carries no field
        // names. Adding a field means adding it at the same position in both.
        out.writeInt(position);
        out.writeString(id);
        out.writeString(group);
        out.writeString(team);
        out.writeString(logoUrl);
        out.writeInt(played);
        out.writeInt(won);
        out.writeInt(drawn);
        out.writeInt(lost);
        out.writeInt(scored);
        out.writeInt(against);
        out.writeInt(points);
        out.writeString(qualify);
        out.writeInt(qualifyType);
    }

    private void readFromParcel(Parcel in) {
        // Reads in the order writeToParcel wrote; strings written as null come back null.
        position = in.readInt();
        id = in.readString();
        group = in.readString();
        team = in.readString();
        logoUrl = in.readString();
        played = in.readInt();
        won = in.readInt();
        drawn = in.readInt();
        lost = in.readInt();
        scored = in.readInt();
        against = in.readInt();
        points = in.readInt();
        qualify = in.readString();
        qualifyType = in.readInt();
    }

    @Override
    public void writeToJson(JSONObject output) throws JSONException {
        // The version goes first. Null strings write no key, while ints are always written, even
        // when 0.
        JsonHelper.putVersion(output, SCHEMA_VERSION);
        JsonHelper.putInt(output, "position", position);
        JsonHelper.putString(output, "id", id);
        JsonHelper.putString(output, "group", group);
        JsonHelper.putString(output, "team", team);
        JsonHelper.putString(output, "logoURL", logoUrl);
        JsonHelper.putInt(output, "played", played);
        JsonHelper.putInt(output, "won", won);
        JsonHelper.putInt(output, "drawn", drawn);
        JsonHelper.putInt(output, "lost", lost);
        JsonHelper.putInt(output, "scored", scored);
        JsonHelper.putInt(output, "against", against);
        JsonHelper.putInt(output, "points", points);
        JsonHelper.putString(output, "qualify", qualify);
        JsonHelper.putInt(output, "qualifyType", qualifyType);
    }

    public void readFromJson(JSONObject input) throws JSONException {
        // Throws before touching any field when the version differs. Absent keys then set ints to
        // 0 and strings to null, so a partial object loads with defaults.
        JsonHelper.checkVersion(input, SCHEMA_VERSION);
        position = JsonHelper.getInt(input, "position");
        id = JsonHelper.getString(input, "id");
        group = JsonHelper.getString(input, "group");
        team = JsonHelper.getString(input, "team");
        logoUrl = JsonHelper.getString(input, "logoURL");
        played = JsonHelper.getInt(input, "played");
        won = JsonHelper.getInt(input, "won");
        drawn = JsonHelper.getInt(input, "drawn");
        lost = JsonHelper.getInt(input, "lost");
        scored = JsonHelper.getInt(input, "scored");
        against = JsonHelper.getInt(input, "against");
        points = JsonHelper.getInt(input, "points");
        qualify = JsonHelper.getString(input, "qualify");
        qualifyType = JsonHelper.getInt(input, "qualifyType");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StandingsEntry entry = (StandingsEntry) o;

        // String fields compare null-safely: two nulls are equal, but null and a value are not.
        return position == entry.position
                && played == entry.played
                && won == entry.won
                && drawn == entry.drawn
                && lost == entry.lost
                && scored == entry.scored
                && against == entry.against
                && points == entry.points
                && qualifyType == entry.qualifyType
                && (id != null ? id.equals(entry.id) : entry.id == null)
                && (group != null ? group.equals(entry.group) : entry.group == null)
                && (team != null ? team.equals(entry.team) : entry.team == null)
                && (logoUrl != null ? logoUrl.equals(entry.logoUrl) : entry.logoUrl == null)
                && (qualify != null ? qualify.equals(entry.qualify) : entry.qualify == null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so equal entries hash alike. For example, position 3
        // and a null id give 3 × 31 + 0 = 93 after the second step, and int overflow in later
        // steps just wraps.
        int result = position;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (group != null ? group.hashCode() : 0);
        result = 31 * result + (team != null ? team.hashCode() : 0);
        result = 31 * result + (logoUrl != null ? logoUrl.hashCode() : 0);
        result = 31 * result + played;
        result = 31 * result + won;
        result = 31 * result + drawn;
        result = 31 * result + lost;
        result = 31 * result + scored;
        result = 31 * result + against;
        result = 31 * result + points;
        result = 31 * result + (qualify != null ? qualify.hashCode() : 0);
        result = 31 * result + qualifyType;
        return result;
    }

    @Override
    public String toString() {
        return "StandingsEntry{" +
                "position=" + position +
                ", id='" + id + '\'' +
                ", group='" + group + '\'' +
                ", team='" + team + '\'' +
                ", logoURL='" + logoUrl + '\'' +
                ", played=" + played +
                ", won=" + won +
                ", drawn=" + drawn +
                ", lost=" + lost +
                ", scored=" + scored +
                ", against=" + against +
                ", points=" + points +
                ", qualify='" + qualify + '\'' +
                ", qualifyType=" + qualifyType +
                '}';
    }

    /**
     * Must stay static and named exactly CACHEABLE_CREATOR, since
     * Cacheable.CacheableCreator.forClass finds it by that name through reflection. It builds
     * entries through the JSON constructor.
     */
    public static final CacheableCreator<StandingsEntry> CACHEABLE_CREATOR = new CacheableCreator<StandingsEntry>() {
        @Override
        StandingsEntry fromJson(JSONObject json) throws JSONException {
            return new StandingsEntry(json);
        }

        @Override
        StandingsEntry[] newArray(int size) {
            return new StandingsEntry[size];
        }
    };
}
