/*
 * Holds one match's fixture data as public fields that callers read and set directly: match key,
 * day and venue, competition, kick-off time, team names, logos and ids, both scores and two status
 * texts. Each entry round-trips through Android Parcels, whose reader and writer follow one fixed
 * field order, and through versioned JSON, whose reader and writer share one set of keys and a
 * version number. The no-argument constructor leaves every field null or zero for callers to fill.
 * Equality and hashing cover all fifteen fields.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FixturesEntry implements Parcelable, Cacheable {

    /**
     * Layout version, stamped by writeToJson and checked by readFromJson.
     */
    private static int version = 1;

    public String matchKey;
    public String matchDay;
    public String location;
    /**
     * Stored as a plain string, not as a Competition object.
     */
    public String competition;
    /**
     * Null when no kick-off is known, and also when a Parcel carried a time of 0 or less.
     */
    public Date kickOffTimeUTC;
    public String homeTeamName;
    public String awayTeamName;
    public String homeTeamLogoURL;
    public String awayTeamLogoURL;
    public String homeTeamId;
    public String awayTeamId;
    /**
     * Primitive ints, so an entry whose scores were never set holds 0 for both.
     */
    public int homeScore;
    public int awayScore;
    public String status;
    public String localizedStatus;

    /**
     * Leaves every reference null and both scores 0; callers fill the public fields afterwards.
     */
    FixturesEntry() {

    }

    FixturesEntry(Parcel source) {
        readFromParcel(source);
    }

    FixturesEntry(JSONObject jsonObject) throws JSONException {
        readFromJson(jsonObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(matchKey);
        dest.writeString(matchDay);
        dest.writeString(location);
        dest.writeString(competition);
        // A Parcel has no null long, so a missing kick-off is written as 0 and readFromParcel maps
        // any value not above 0 back to null.
        dest.writeLong(kickOffTimeUTC == null ? 0 : kickOffTimeUTC.getTime());
        dest.writeString(homeTeamName);
        dest.writeString(awayTeamName);
        dest.writeString(homeTeamLogoURL);
        dest.writeString(awayTeamLogoURL);
        dest.writeString(homeTeamId);
        dest.writeString(awayTeamId);
        dest.writeInt(homeScore);
        dest.writeInt(awayScore);
        dest.writeString(status);
        dest.writeString(localizedStatus);
    }

    private void readFromParcel(Parcel source) {
        // Must read in exactly the order writeToParcel writes: four strings, the time as a long,
        // six strings, two ints, then two strings. A change on one side has to be mirrored on the
        // other, or every later field is read from the wrong slot.
        matchKey = source.readString();
        matchDay = source.readString();
        location = source.readString();
        competition = source.readString();
        long time = source.readLong();
        // Example: a Date of 1500000000000 ms is written as that long and read back as an equal
        // Date; null is written as 0 and read back as null. A kick-off at or before the epoch is
        // also read back as null.
        kickOffTimeUTC = (time > 0) ? new Date(time) : null;
        homeTeamName = source.readString();
        awayTeamName = source.readString();
        homeTeamLogoURL = source.readString();
        awayTeamLogoURL = source.readString();
        homeTeamId = source.readString();
        awayTeamId = source.readString();
        homeScore = source.readInt();
        awayScore = source.readInt();
        status = source.readString();
        localizedStatus = source.readString();
    }

    public static final Creator<FixturesEntry> CREATOR = new Creator<FixturesEntry>() {
        @Override
        public FixturesEntry createFromParcel(Parcel source) {
            return new FixturesEntry(source);
        }

        @Override
        public FixturesEntry[] newArray(int size) {
            return new FixturesEntry[size];
        }
    };

    @Override
    public void writeToJson(JSONObject jsonObject) throws JSONException {
        // Writes the version first, then each field under a key equal to its field name, with the
        // kick-off going through putDate and the scores through putInt. readFromJson reads the
        // same keys, so renaming a key on one side only stops stored objects from reading back.
        JsonHelper.putVersion(jsonObject, version);
        JsonHelper.putString(jsonObject, "matchKey", matchKey);
        JsonHelper.putString(jsonObject, "matchDay", matchDay);
        JsonHelper.putString(jsonObject, "location", location);
        JsonHelper.putString(jsonObject, "competition", competition);
        JsonHelper.putDate(jsonObject, "kickOffTimeUTC", kickOffTimeUTC);
        JsonHelper.putString(jsonObject, "homeTeamName", homeTeamName);
        JsonHelper.putString(jsonObject, "awayTeamName", awayTeamName);
        JsonHelper.putString(jsonObject, "homeTeamLogoURL", homeTeamLogoURL);
        JsonHelper.putString(jsonObject, "awayTeamLogoURL", awayTeamLogoURL);
        JsonHelper.putString(jsonObject, "homeTeamId", homeTeamId);
        JsonHelper.putString(jsonObject, "awayTeamId", awayTeamId);
        JsonHelper.putInt(jsonObject, "homeScore", homeScore);
        JsonHelper.putInt(jsonObject, "awayScore", awayScore);
        JsonHelper.putString(jsonObject, "status", status);
        JsonHelper.putString(jsonObject, "localizedStatus", localizedStatus);
    }

    public void readFromJson(JSONObject jsonObject) throws JSONException {
        // Passes the version number that writeToJson stamps to checkVersion before any field is
        // read.
        JsonHelper.checkVersion(jsonObject, version);
        matchKey = JsonHelper.getString(jsonObject, "matchKey");
        matchDay = JsonHelper.getString(jsonObject, "matchDay");
        location = JsonHelper.getString(jsonObject, "location");
        competition = JsonHelper.getString(jsonObject, "competition");
        kickOffTimeUTC = JsonHelper.getDate(jsonObject, "kickOffTimeUTC");
        homeTeamName = JsonHelper.getString(jsonObject, "homeTeamName");
        awayTeamName = JsonHelper.getString(jsonObject, "awayTeamName");
        homeTeamLogoURL = JsonHelper.getString(jsonObject, "homeTeamLogoURL");
        awayTeamLogoURL = JsonHelper.getString(jsonObject, "awayTeamLogoURL");
        homeTeamId = JsonHelper.getString(jsonObject, "homeTeamId");
        awayTeamId = JsonHelper.getString(jsonObject, "awayTeamId");
        homeScore = JsonHelper.getInt(jsonObject, "homeScore");
        awayScore = JsonHelper.getInt(jsonObject, "awayScore");
        status = JsonHelper.getString(jsonObject, "status");
        localizedStatus = JsonHelper.getString(jsonObject, "localizedStatus");
    }

    /**
     * JSON counterpart of CREATOR: newArray makes a typed array, and fromJson builds an entry
     * through the JSON constructor.
     */
    public static final CacheableCreator<FixturesEntry> CACHEABLE_CREATOR = new CacheableCreator<FixturesEntry>() {
        @Override
        public FixturesEntry[] newArray(int size) {
            return new FixturesEntry[size];
        }

        @Override
        public FixturesEntry fromJson(JSONObject jsonObject) throws JSONException {
            return new FixturesEntry(jsonObject);
        }
    };

    @Override
    public int hashCode() {
        // Starts at 1, then for each field multiplies the running total by 31 and adds that
        // field's hash, using 0 for a null field and the raw value for a score. Example: with only
        // awayScore = 2 set, the first step gives 31*1+2 = 33, and each later step multiplies by
        // 31 and adds 0. Overflow simply wraps in int arithmetic.
        final int prime = 31;
        int result = 1;
        result = prime * result + awayScore;
        result = prime * result
                + ((awayTeamName == null) ? 0 : awayTeamName.hashCode());
        result = prime * result
                + ((awayTeamLogoURL == null) ? 0 : awayTeamLogoURL.hashCode());
        result = prime * result
                + ((competition == null) ? 0 : competition.hashCode());
        result = prime * result
                + homeScore;
        result = prime * result
                + ((homeTeamName == null) ? 0 : homeTeamName.hashCode());
        result = prime * result
                + ((homeTeamLogoURL == null) ? 0 : homeTeamLogoURL.hashCode());
        result = prime * result
                + ((kickOffTimeUTC == null) ? 0 : kickOffTimeUTC.hashCode());
        result = prime * result
                + ((localizedStatus == null) ? 0 : localizedStatus.hashCode());
        result = prime * result
                + ((location == null) ? 0 : location.hashCode());
        result = prime * result
                + ((matchDay == null) ? 0 : matchDay.hashCode());
        result = prime * result
                + ((awayTeamId == null) ? 0 : awayTeamId.hashCode());
        result = prime * result
                + ((homeTeamId == null) ? 0 : homeTeamId.hashCode());
        result = prime * result
                + ((matchKey == null) ? 0 : matchKey.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // FixturesEntry. Each reference field is checked the same way: two nulls count as equal,
        // and a null never equals a non-null.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FixturesEntry other = (FixturesEntry) obj;
        if (awayScore != other.awayScore)
            return false;
        if (awayTeamName == null) {
            if (other.awayTeamName != null)
                return false;
        } else if (!awayTeamName.equals(other.awayTeamName))
            return false;
        if (awayTeamLogoURL == null) {
            if (other.awayTeamLogoURL != null)
                return false;
        } else if (!awayTeamLogoURL.equals(other.awayTeamLogoURL))
            return false;
        if (competition == null) {
            if (other.competition != null)
                return false;
        } else if (!competition.equals(other.competition))
            return false;
        if (homeScore != other.homeScore)
            return false;
        if (homeTeamName == null) {
            if (other.homeTeamName != null)
                return false;
        } else if (!homeTeamName.equals(other.homeTeamName))
            return false;
        if (homeTeamLogoURL == null) {
            if (other.homeTeamLogoURL != null)
                return false;
        } else if (!homeTeamLogoURL.equals(other.homeTeamLogoURL))
            return false;
        // Date.equals compares millisecond values, so two separate Date objects for the same
        // instant match.
        if (kickOffTimeUTC == null) {
            if (other.kickOffTimeUTC != null)
                return false;
        } else if (!kickOffTimeUTC.equals(other.kickOffTimeUTC))
            return false;
        if (localizedStatus == null) {
            if (other.localizedStatus != null)
                return false;
        } else if (!localizedStatus.equals(other.localizedStatus))
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        if (matchDay == null) {
            if (other.matchDay != null)
                return false;
        } else if (!matchDay.equals(other.matchDay))
            return false;
        if (awayTeamId == null) {
            if (other.awayTeamId != null)
                return false;
        } else if (!awayTeamId.equals(other.awayTeamId))
            return false;
        if (homeTeamId == null) {
            if (other.homeTeamId != null)
                return false;
        } else if (!homeTeamId.equals(other.homeTeamId))
            return false;
        if (matchKey == null) {
            if (other.matchKey != null)
                return false;
        } else if (!matchKey.equals(other.matchKey))
            return false;
        if (status == null) {
            if (other.status != null)
                return false;
        } else if (!status.equals(other.status))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists every field. The string fields are wrapped in single quotes, while the scores and
        // the kick-off are printed bare, the kick-off through Date.toString.
        return "FixturesEntry{" +
                "matchKey='" + matchKey + '\'' +
                ", matchDay='" + matchDay + '\'' +
                ", location='" + location + '\'' +
                ", competition='" + competition + '\'' +
                ", kickOffTimeUTC=" + kickOffTimeUTC +
                ", homeTeamName='" + homeTeamName + '\'' +
                ", awayTeamName='" + awayTeamName + '\'' +
                ", homeTeamLogoURL='" + homeTeamLogoURL + '\'' +
                ", awayTeamLogoURL='" + awayTeamLogoURL + '\'' +
                ", homeTeamId='" + homeTeamId + '\'' +
                ", awayTeamId='" + awayTeamId + '\'' +
                ", homeScore=" + homeScore +
                ", awayScore=" + awayScore +
                ", status='" + status + '\'' +
                ", localizedStatus='" + localizedStatus + '\'' +
                '}';
    }
}
