/*
 * Carries one comment entry (an id, a display time string, an integer sort key and a description)
 * between Android Parcels and version-stamped JSON, using the same creator and read/write pattern
 * as Match. The Parcel and JSON creators rebuild instances through the package-private
 * constructors, and equals and hashCode cover all four fields.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchComment implements Parcelable, Cacheable {
	public static final Cacheable.CacheableCreator<MatchComment> CACHEABLE_CREATOR = new Cacheable.CacheableCreator<MatchComment>() {
		public MatchComment[] newMatchCommentArray(int size) {
			return new MatchComment[size];
		}

		public MatchComment fromJsonObject(JSONObject json) throws JSONException {
			return new MatchComment(json);
		}

		@Override
		public MatchComment[] newArray(int size) {
			return newMatchCommentArray(size);
		}

		@Override
		public MatchComment fromJson(JSONObject json) throws JSONException {
			return fromJsonObject(json);
		}
	};

	public static final Parcelable.Creator<MatchComment> CREATOR = new Parcelable.Creator<MatchComment>() {
		public MatchComment[] newMatchCommentArray(int size) {
			return new MatchComment[size];
		}

		public MatchComment readMatchComment(Parcel in) {
			return new MatchComment(in);
		}

		@Override
		public MatchComment[] newArray(int size) {
			return newMatchCommentArray(size);
		}

		@Override
		public MatchComment createFromParcel(Parcel source) {
			return readMatchComment(source);
		}
	};
	
	private static int cacheVersion = 1;

	public long id;
	/**
	 * Integer kept alongside the display string time; this class writes, reads, compares and
	 * hashes it but never derives it from time.
	 */
	public int sortableTime;
	public String time;
	public String description;

	MatchComment() {
		super();
	}
	
	// Create a MatchComment from parcel
	MatchComment(Parcel in) {
		readFromParcel(in);
	}
	
	// Create a MatchComment from json object
	MatchComment(JSONObject json) throws JSONException {
		readJson(json);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes long, int, string, string; readFromParcel reads them in this exact order. Writing id
	 * with writeInt instead of writeLong would misalign every value after it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(sortableTime);
		dest.writeString(time);
		dest.writeString(description);
	}
	
	// Read the MatchComment from parcel
	private void readFromParcel(Parcel in) {
		this.id = in.readLong();
		this.sortableTime = in.readInt();
		this.time = in.readString();
		this.description = in.readString();
	}

	// Write the MatchComment data to json object
	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putLong(json, "id", id);
		Cacheable.JsonHelper.putInt(json, "sortableTime", sortableTime);
		Cacheable.JsonHelper.putString(json, "time", time);
		Cacheable.JsonHelper.putString(json, "description", description);
	}
	
	// Read the MatchComment from json object
	public void readJson(JSONObject json) throws JSONException {
		// The version check comes before the four fields are read under the same keys that
		// writeToJson uses.
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.id = Cacheable.JsonHelper.getLong(json, "id");
		this.sortableTime = Cacheable.JsonHelper.getInt(json, "sortableTime");
		this.time = Cacheable.JsonHelper.getString(json, "time");
		this.description = Cacheable.JsonHelper.getString(json, "description");
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MatchComment that = (MatchComment) o;

		return id == that.id
				&& sortableTime == that.sortableTime
				&& !(time != null ? !time.equals(that.time) : that.time != null)
				&& !(description != null ? !description.equals(that.description) : that.description != null);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves. For example, id
		// 4294967301 (2^32 + 5) gives 5 ^ 1 = 4 before the other fields are mixed in.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + sortableTime;
		result = 31 * result + (time != null ? time.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "MatchComment{" +
				"id=" + id +
				", sortableTime='" + sortableTime + '\'' +
				", time='" + time + '\'' +
				", description='" + description + '\'' +
				'}';
	}
}
