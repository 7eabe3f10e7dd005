/*
 * Holds one match's display data (teams, logos, score, status, scorers, managers, venue and start
 * time) as a plain mutable value and moves it between two forms. writeToParcel and readFromParcel
 * carry it across Android Parcels field by field in one fixed order. writeToJson and readJson
 * carry it through a version-stamped JSONObject using the Cacheable.JsonHelper methods. The two
 * static creators rebuild instances: CREATOR from a Parcel and CACHEABLE_CREATOR from JSON, each
 * through the matching package-private constructor. equals and hashCode cover every field, so two
 * copies are equal only when all their data matches.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Match implements Parcelable, Cacheable {
	/**
	 * Rebuilds a Match from cached JSON: fromJson delegates to fromJsonObject, which runs the JSON
	 * constructor, so a JSONException from readJson reaches the caller instead of a Match being
	 * returned.
	 */
	public static final Cacheable.CacheableCreator<Match> CACHEABLE_CREATOR = new Cacheable.CacheableCreator<Match>() {
		public Match[] newMatchArray(int size) {
			return new Match[size];
		}

		public Match fromJsonObject(JSONObject json) throws JSONException {
			return new Match(json);
		}

		@Override
		public Match[] newArray(int size) {
			return newMatchArray(size);
		}

		@Override
		public Match fromJson(JSONObject json) throws JSONException {
			return fromJsonObject(json);
		}
	};

	/**
	 * Parcelable entry point; createFromParcel goes through readMatch to the Parcel constructor,
	 * and newArray returns a Match[] of the requested size with every slot null.
	 */
	public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
		public Match[] newMatchArray(int size) {
			return new Match[size];
		}

		public Match readMatch(Parcel in) {
			return new Match(in);
		}

		@Override
		public Match[] newArray(int size) {
			return newMatchArray(size);
		}

		@Override
		public Match createFromParcel(Parcel source) {
			return readMatch(source);
		}
	};

	/**
	 * Version written into the JSON by writeToJson and handed to checkVersion at the start of
	 * readJson, before any field is read.
	 */
	private static int cacheVersion = 1;
	
	public String matchKey;
	
	public boolean live;
	public boolean showStats;
	
	public String status;
	public String localizedStatus;
	
	public String competition;
	public String matchDay;
	public String stadium;
	
	
	public Date datetime;

	public String homeName;
	public String homeLogoURL;
	
	public String awayName;
	public String awayLogoURL;
	
	public int homeScore;
	public int awayScore;

	public String homeManagerLastName;
	public String awayManagerLastName;

	public String homeScorers;
	public String awayScorers;
	
	/**
	 * No-argument constructor; every field keeps its Java default: null references, false flags
	 * and zero scores.
	 */
	Match() {
		super();
	}
	
	// Create a Match from parcel
	Match(Parcel in) {
		readFromParcel(in);
	}
	
	// Create a Match from json object
	Match(JSONObject json) throws JSONException {
		readJson(json);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A Parcel carries no field names, so readFromParcel must read in exactly this order; moving
	 * or adding one write without the matching read shifts every later value. The booleans go out
	 * as int 1 or 0, and flags is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(matchKey);
		dest.writeInt(live ? 1 : 0);
		dest.writeInt(showStats ? 1 : 0);
		dest.writeString(status);
		dest.writeString(localizedStatus);
		dest.writeString(competition);
		dest.writeString(matchDay);
		dest.writeString(stadium);
		// A null datetime is written as 0 so that the slot always holds one long and the order
		// stays intact for the fields after it.
		dest.writeLong(datetime != null ? datetime.getTime() : 0);
		dest.writeString(homeName);
		dest.writeString(homeLogoURL);
		dest.writeString(awayName);
		dest.writeString(awayLogoURL);
		dest.writeInt(homeScore);
		dest.writeInt(awayScore);
		dest.writeString(homeManagerLastName);
		dest.writeString(awayManagerLastName);
		dest.writeString(homeScorers);
		dest.writeString(awayScorers);
	}
	
	// Read the Match from parcel
	private void readFromParcel(Parcel in) {
		this.matchKey = in.readString();
		// Any nonzero int reads as true, which matches the 1 or 0 written for live and showStats.
		this.live = in.readInt() != 0;
		this.showStats = in.readInt() != 0;
		this.status = in.readString();
		this.localizedStatus = in.readString();
		this.competition = in.readString();
		this.matchDay = in.readString();
		this.stadium = in.readString();
		this.datetime = readDate(in);
		this.homeName = in.readString();
		this.homeLogoURL = in.readString();
		this.awayName = in.readString();
		this.awayLogoURL = in.readString();
		this.homeScore = in.readInt();
		this.awayScore = in.readInt();
		this.homeManagerLastName = in.readString();
		this.awayManagerLastName = in.readString();
		this.homeScorers = in.readString();
		this.awayScorers = in.readString();
	}

	// Write the Match data to json object
	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		// Stamps cacheVersion first, then stores each field under a key equal to its field name.
		// readJson looks up these same keys, so a key renamed on only one side would no longer be
		// found when cached data is read back.
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putString(json, "matchKey", matchKey);
		Cacheable.JsonHelper.putBoolean(json, "live", live);
		Cacheable.JsonHelper.putBoolean(json, "showStats", showStats);
		Cacheable.JsonHelper.putString(json, "status", status);
		Cacheable.JsonHelper.putString(json, "localizedStatus", localizedStatus);
		Cacheable.JsonHelper.putString(json, "competition", competition);
		Cacheable.JsonHelper.putString(json, "matchDay", matchDay);
		Cacheable.JsonHelper.putString(json, "stadium", stadium);
		Cacheable.JsonHelper.putDate(json, "datetime", datetime);
		Cacheable.JsonHelper.putString(json, "homeName", homeName);
		Cacheable.JsonHelper.putString(json, "homeLogoURL", homeLogoURL);
		Cacheable.JsonHelper.putString(json, "awayName", awayName);
		Cacheable.JsonHelper.putString(json, "awayLogoURL", awayLogoURL);
		Cacheable.JsonHelper.putInt(json, "homeScore", homeScore);
		Cacheable.JsonHelper.putInt(json, "awayScore", awayScore);
		Cacheable.JsonHelper.putString(json, "homeManagerLastName", homeManagerLastName);
		Cacheable.JsonHelper.putString(json, "awayManagerLastName", awayManagerLastName);
		Cacheable.JsonHelper.putString(json, "homeScorers", homeScorers);
		Cacheable.JsonHelper.putString(json, "awayScorers", awayScorers);
	}
	
	// Read the Match from json object
	public void readJson(JSONObject json) throws JSONException {
		// The version check runs before any field is assigned. Fields are then overwritten one at
		// a time, so if a helper call throws partway, the fields before it already hold new
		// values.
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.matchKey = Cacheable.JsonHelper.getString(json, "matchKey");
		this.live = Cacheable.JsonHelper.getBoolean(json, "live");
		this.showStats = Cacheable.JsonHelper.getBoolean(json, "showStats");
		this.status = Cacheable.JsonHelper.getString(json, "status");
		this.localizedStatus = Cacheable.JsonHelper.getString(json, "localizedStatus");
		this.competition = Cacheable.JsonHelper.getString(json, "competition");
		this.matchDay = Cacheable.JsonHelper.getString(json, "matchDay");
		this.stadium = Cacheable.JsonHelper.getString(json, "stadium");
		this.datetime = Cacheable.JsonHelper.getDate(json, "datetime");
		this.homeName = Cacheable.JsonHelper.getString(json, "homeName");
		this.homeLogoURL = Cacheable.JsonHelper.getString(json, "homeLogoURL");
		this.awayName = Cacheable.JsonHelper.getString(json, "awayName");
		this.awayLogoURL = Cacheable.JsonHelper.getString(json, "awayLogoURL");
		this.homeScore = Cacheable.JsonHelper.getInt(json, "homeScore");
		this.awayScore = Cacheable.JsonHelper.getInt(json, "awayScore");
		this.homeManagerLastName = Cacheable.JsonHelper.getString(json, "homeManagerLastName");
		this.awayManagerLastName = Cacheable.JsonHelper.getString(json, "awayManagerLastName");
		this.homeScorers = Cacheable.JsonHelper.getString(json, "homeScorers");
		this.awayScorers = Cacheable.JsonHelper.getString(json, "awayScorers");
	}
	
	/**
	 * Reverses the date encoding of writeToParcel: a positive value becomes a new Date, while 0
	 * (written for null) and any negative value give null. For example, 1500 reads back as a Date
	 * 1.5 s after the epoch, and 0 reads back as null.
	 */
	private Date readDate(Parcel in) {
		long date = in.readLong();
		return (date > 0)?(new Date(date)):(null);
	}

	/**
	 * Compares primitives first, then each reference field with the null-safe pattern: two nulls
	 * count as equal, and one null counts as unequal. Using getClass instead of instanceof means a
	 * subclass instance never equals a plain Match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Match match = (Match) o;

		return live == match.live
				&& showStats == match.showStats
				&& homeScore == match.homeScore
				&& awayScore == match.awayScore
				&& !(matchKey != null ? !matchKey.equals(match.matchKey) : match.matchKey != null)
				&& !(status != null ? !status.equals(match.status) : match.status != null)
				&& !(localizedStatus != null ? !localizedStatus.equals(match.localizedStatus) : match.localizedStatus != null)
				&& !(competition != null ? !competition.equals(match.competition) : match.competition != null)
				&& !(matchDay != null ? !matchDay.equals(match.matchDay) : match.matchDay != null)
				&& !(stadium != null ? !stadium.equals(match.stadium) : match.stadium != null)
				&& !(datetime != null ? !datetime.equals(match.datetime) : match.datetime != null)
				&& !(homeName != null ? !homeName.equals(match.homeName) : match.homeName != null)
				&& !(homeLogoURL != null ? !homeLogoURL.equals(match.homeLogoURL) : match.homeLogoURL != null)
				&& !(awayName != null ? !awayName.equals(match.awayName) : match.awayName != null)
				&& !(awayLogoURL != null ? !awayLogoURL.equals(match.awayLogoURL) : match.awayLogoURL != null)
				&& !(homeManagerLastName != null ? !homeManagerLastName.equals(match.homeManagerLastName) : match.homeManagerLastName != null)
				&& !(awayManagerLastName != null ? !awayManagerLastName.equals(match.awayManagerLastName) : match.awayManagerLastName != null)
				&& !(homeScorers != null ? !homeScorers.equals(match.homeScorers) : match.homeScorers != null)
				&& !(awayScorers != null ? !awayScorers.equals(match.awayScorers) : match.awayScorers != null);
	}

	/**
	 * Combines exactly the fields that equals compares, each step computing result = 31 * result +
	 * part, with null as 0 and booleans as 1 or 0. Keeping both field lists in step is what lets
	 * equal Matches always hash alike.
	 */
	@Override
	public int hashCode() {
		int result = matchKey != null ? matchKey.hashCode() : 0;
		result = 31 * result + (live ? 1 : 0);
		result = 31 * result + (showStats ? 1 : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (localizedStatus != null ? localizedStatus.hashCode() : 0);
		result = 31 * result + (competition != null ? competition.hashCode() : 0);
		result = 31 * result + (matchDay != null ? matchDay.hashCode() : 0);
		result = 31 * result + (stadium != null ? stadium.hashCode() : 0);
		result = 31 * result + (datetime != null ? datetime.hashCode() : 0);
		result = 31 * result + (homeName != null ? homeName.hashCode() : 0);
		result = 31 * result + (homeLogoURL != null ? homeLogoURL.hashCode() : 0);
		result = 31 * result + (awayName != null ? awayName.hashCode() : 0);
		result = 31 * result + (awayLogoURL != null ? awayLogoURL.hashCode() : 0);
		result = 31 * result + homeScore;
		result = 31 * result + awayScore;
		result = 31 * result + (homeManagerLastName != null ? homeManagerLastName.hashCode() : 0);
		result = 31 * result + (awayManagerLastName != null ? awayManagerLastName.hashCode() : 0);
		result = 31 * result + (homeScorers != null ? homeScorers.hashCode() : 0);
		result = 31 * result + (awayScorers != null ? awayScorers.hashCode() : 0);
		return result;
	}
	
	/**
	 * Debug text with every field; string fields are quoted, and nulls print as null.
	 */
	@Override
	public String toString() {
		return "Match{" +
				"matchKey='" + matchKey + '\'' +
				", live=" + live +
				", showStats=" + showStats +
				", status='" + status + '\'' +
				", localizedStatus='" + localizedStatus + '\'' +
				", competition='" + competition + '\'' +
				", matchDay='" + matchDay + '\'' +
				", stadium='" + stadium + '\'' +
				", datetime=" + datetime +
				", homeName='" + homeName + '\'' +
				", homeLogoURL='" + homeLogoURL + '\'' +
				", awayName='" + awayName + '\'' +
				", awayLogoURL='" + awayLogoURL + '\'' +
				", homeScore=" + homeScore +
				", awayScore=" + awayScore +
				", homeManagerLastName='" + homeManagerLastName + '\'' +
				", awayManagerLastName='" + awayManagerLastName + '\'' +
				", homeScorers='" + homeScorers + '\'' +
				", awayScorers='" + awayScorers + '\'' +
				'}';
	}
}
