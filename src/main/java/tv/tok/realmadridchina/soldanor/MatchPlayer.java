/*
 * Holds one roster line (an integer sequence, a jersey string and a last name) and moves it
 * through Android Parcels and version-stamped JSON, using the same creator and read/write pattern
 * as the other match types. equals and hashCode use all three fields.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPlayer implements Parcelable, Cacheable {
	public static final Cacheable.CacheableCreator<MatchPlayer> CACHEABLE_CREATOR = new Cacheable.CacheableCreator<MatchPlayer>() {
		public MatchPlayer[] newMatchPlayerArray(int size) {
			return new MatchPlayer[size];
		}

		public MatchPlayer fromJsonObject(JSONObject json) throws JSONException {
			return new MatchPlayer(json);
		}

		@Override
		public MatchPlayer[] newArray(int size) {
			return newMatchPlayerArray(size);
		}

		@Override
		public MatchPlayer fromJson(JSONObject json) throws JSONException {
			return fromJsonObject(json);
		}
	};

	public static final Parcelable.Creator<MatchPlayer> CREATOR = new Parcelable.Creator<MatchPlayer>() {
		public MatchPlayer[] newMatchPlayerArray(int size) {
			return new MatchPlayer[size];
		}

		public MatchPlayer readMatchPlayer(Parcel in) {
			return new MatchPlayer(in);
		}

		@Override
		public MatchPlayer[] newArray(int size) {
			return newMatchPlayerArray(size);
		}

		@Override
		public MatchPlayer createFromParcel(Parcel source) {
			return readMatchPlayer(source);
		}
	};
	
	private static int cacheVersion = 1;
	
	public int sequence;
	/**
	 * Kept as a string, so values such as "07" and "7" stay distinct in equals and hashCode.
	 */
	public String jersey;
	public String lastName;

	MatchPlayer() {
		super();
	}
	
	// Create a MatchPlayer from parcel
	MatchPlayer(Parcel in) {
		readFromParcel(in);
	}
	
	// Create a MatchPlayer from json object
	MatchPlayer(JSONObject json) throws JSONException {
		readJson(json);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes int, string, string; readFromParcel must read them in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sequence);
		dest.writeString(jersey);
		dest.writeString(lastName);
	}
	
	// Read the MatchPlayer from parcel
	public void readFromParcel(Parcel in) {
		// Public, so it can also refill an existing instance from the Parcel's current position.
		this.sequence = in.readInt();
		this.jersey = in.readString();
		this.lastName = in.readString();
	}

	// Write the MatchPlayer data to json object
	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putInt(json, "sequence", sequence);
		Cacheable.JsonHelper.putString(json, "jersey", jersey);
		Cacheable.JsonHelper.putString(json, "lastName", lastName);
	}
	
	// Read the MatchPlayer from json object
	public void readJson(JSONObject json) throws JSONException {
		// The version check comes first, then the three keys that writeToJson wrote.
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.sequence = Cacheable.JsonHelper.getInt(json, "sequence");
		this.jersey = Cacheable.JsonHelper.getString(json, "jersey");
		this.lastName = Cacheable.JsonHelper.getString(json, "lastName");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MatchPlayer that = (MatchPlayer) o;

		return sequence == that.sequence
				&& !(jersey != null ? !jersey.equals(that.jersey) : that.jersey != null)
				&& !(lastName != null ? !lastName.equals(that.lastName) : that.lastName != null);
	}

	@Override
	public int hashCode() {
		// The hash starts from sequence itself: sequence 3 with both strings null gives 3, then
		// 93, then 2883.
		int result = sequence;
		result = 31 * result + (jersey != null ? jersey.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "MatchPlayer{" +
				"sequence=" + sequence +
				", jersey='" + jersey + '\'' +
				", lastName='" + lastName + '\'' +
				'}';
	}
}
