/*
 * Describes one typed incident in a match: a type word, a home or away side, up to two players
 * with their ids, a display time and an integer sort key. The is* predicates classify the incident
 * by comparing type or side against fixed words, ignoring case. As in Match, the Parcel and JSON
 * creators rebuild instances through the package-private constructors. writeToParcel and
 * readFromParcel keep one shared field order, and writeToJson and readJson share the same keys and
 * version stamp.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchEvent implements Parcelable, Cacheable {
	public static final Cacheable.CacheableCreator<MatchEvent> CACHEABLE_CREATOR = new Cacheable.CacheableCreator<MatchEvent>() {
		public MatchEvent[] newMatchEventArray(int size) {
			return new MatchEvent[size];
		}

		public MatchEvent fromJsonObject(JSONObject json) throws JSONException {
			return new MatchEvent(json);
		}

		@Override
		public MatchEvent[] newArray(int size) {
			return newMatchEventArray(size);
		}

		@Override
		public MatchEvent fromJson(JSONObject json) throws JSONException {
			return fromJsonObject(json);
		}
	};

	public static final Parcelable.Creator<MatchEvent> CREATOR = new Parcelable.Creator<MatchEvent>() {
		public MatchEvent[] newMatchEventArray(int size) {
			return new MatchEvent[size];
		}

		public MatchEvent readMatchEvent(Parcel in) {
			return new MatchEvent(in);
		}

		@Override
		public MatchEvent[] newArray(int size) {
			return newMatchEventArray(size);
		}

		@Override
		public MatchEvent createFromParcel(Parcel source) {
			return readMatchEvent(source);
		}
	};
	
	private static int cacheVersion = 1;

	public long id;
	public String time;
	public int sortableTime;
	public String type;
	/**
	 * Nothing here requires either player pair to be set, and none of the predicates read them;
	 * both pairs are only stored, serialized, compared and hashed.
	 */
	public String player1;
	public String player1Id;
	public String player2;
	public String player2Id;
	public String side;

	MatchEvent() {
		super();
	}
	
	// Create a MatchEvent from json object
	MatchEvent(JSONObject json) throws JSONException {
		readJson(json);
	}
	
	// Create a MatchEvent from parcel
	MatchEvent(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Each predicate calls equalsIgnoreCase on a fixed literal, so "GOAL" counts as a goal, and a
	 * null or unrecognised type makes every type predicate false. At most one type predicate can
	 * be true, since each needs a different word.
	 */
	public boolean isGoal(){return "goal".equalsIgnoreCase(type);}
	public boolean isOwnGoal(){return "owngoal".equalsIgnoreCase(type);}
    public boolean isPenalty(){return "penalty".equalsIgnoreCase(type);}
    public boolean isYellowCard(){return "yellow".equalsIgnoreCase(type);}
	public boolean isRedCard(){return "red".equalsIgnoreCase(type);}
	public boolean isSubstitution(){return "substitution".equalsIgnoreCase(type);}
	/**
	 * isHomeSide and isAwaySide can both be false, for a null side or any other word, so not-home
	 * does not imply away.
	 */
	public boolean isHomeSide(){return "home".equalsIgnoreCase(side);}
	public boolean isAwaySide(){return "away".equalsIgnoreCase(side);}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes a long, a string, an int, then six strings; readFromParcel reads them back in this
	 * exact order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(time);
		dest.writeInt(sortableTime);
		dest.writeString(type);
		dest.writeString(player1);
		dest.writeString(player1Id);
		dest.writeString(player2);
		dest.writeString(player2Id);
		dest.writeString(side);
	}
	
	// Read the MatchEvent from parcel
	public void readFromParcel(Parcel in) {
		// Public, unlike in Match, so it can also refill an existing instance, overwriting every
		// field with the next values from the Parcel's current position.
		this.id = in.readLong();
		this.time = in.readString();
		this.sortableTime = in.readInt();
		this.type = in.readString();
		this.player1 = in.readString();
		this.player1Id = in.readString();
		this.player2 = in.readString();
		this.player2Id = in.readString();
		this.side = in.readString();
	}
	
	// Write the MatchEvent data to json object
	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putLong(json, "id", id);
		Cacheable.JsonHelper.putString(json, "time", time);
		Cacheable.JsonHelper.putInt(json, "sortableTime", sortableTime);
		Cacheable.JsonHelper.putString(json, "type", type);
		Cacheable.JsonHelper.putString(json, "player1", player1);
		Cacheable.JsonHelper.putString(json, "player1Id", player1Id);
		Cacheable.JsonHelper.putString(json, "player2", player2);
		Cacheable.JsonHelper.putString(json, "player2Id", player2Id);
		Cacheable.JsonHelper.putString(json, "side", side);
	}
	
	// Read the MatchEvent from json object
	public void readJson(JSONObject json) throws JSONException {
		// checkVersion receives cacheVersion before the nine fields are read under the keys that
		// writeToJson wrote.
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.id = Cacheable.JsonHelper.getLong(json, "id");
		this.time = Cacheable.JsonHelper.getString(json, "time");
		this.sortableTime = Cacheable.JsonHelper.getInt(json, "sortableTime");
		this.type = Cacheable.JsonHelper.getString(json, "type");
		this.player1 = Cacheable.JsonHelper.getString(json, "player1");
		this.player1Id = Cacheable.JsonHelper.getString(json, "player1Id");
		this.player2 = Cacheable.JsonHelper.getString(json, "player2");
		this.player2Id = Cacheable.JsonHelper.getString(json, "player2Id");
		this.side = Cacheable.JsonHelper.getString(json, "side");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MatchEvent that = (MatchEvent) o;

		// Compares all nine fields and requires the same class. Strings are compared
		// case-sensitively, unlike in the is* predicates, so events typed "goal" and "Goal"
		// classify alike but are not equal.
		return id == that.id
				&& sortableTime == that.sortableTime
				&& !(time != null ? !time.equals(that.time) : that.time != null)
				&& !(type != null ? !type.equals(that.type) : that.type != null)
				&& !(player1 != null ? !player1.equals(that.player1) : that.player1 != null)
				&& !(player1Id != null ? !player1Id.equals(that.player1Id) : that.player1Id != null)
				&& !(player2 != null ? !player2.equals(that.player2) : that.player2 != null)
				&& !(player2Id != null ? !player2Id.equals(that.player2Id) : that.player2Id != null)
				&& !(side != null ? !side.equals(that.side) : that.side != null);
	}

	@Override
	public int hashCode() {
		// Uses the same id folding as MatchComment. Here time is mixed in before sortableTime,
		// which changes the hash value but not its agreement with equals.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (time != null ? time.hashCode() : 0);
		result = 31 * result + sortableTime;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (player1 != null ? player1.hashCode() : 0);
		result = 31 * result + (player1Id != null ? player1Id.hashCode() : 0);
		result = 31 * result + (player2 != null ? player2.hashCode() : 0);
		result = 31 * result + (player2Id != null ? player2Id.hashCode() : 0);
		result = 31 * result + (side != null ? side.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "MatchEvent{" +
				"id=" + id +
				", time='" + time + '\'' +
				", sortableTime=" + sortableTime +
				", type='" + type + '\'' +
				", player1='" + player1 + '\'' +
				", player1Id='" + player1Id + '\'' +
				", player2='" + player2 + '\'' +
				", player2Id='" + player2Id + '\'' +
				", side='" + side + '\'' +
				'}';
	}
}
