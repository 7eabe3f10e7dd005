package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's card: squad number, names, role, birth, body, season figures, pictures and bio.
 */
public class PlayerCard implements Parcelable, Cacheable {
	public static final Cacheable.CacheableCreator<PlayerCard> CACHEABLE_CREATOR = new Cacheable.CacheableCreator<PlayerCard>() {
		@Override
		public PlayerCard[] newArray(int size) {
			return new PlayerCard[size];
		}

		@Override
		public PlayerCard fromJson(JSONObject json) throws JSONException {
			return new PlayerCard(json);
		}
	};

	public static final Parcelable.Creator<PlayerCard> CREATOR = new Parcelable.Creator<PlayerCard>() {
		@Override
		public PlayerCard[] newArray(int size) {
			return new PlayerCard[size];
		}

		@Override
		public PlayerCard createFromParcel(Parcel source) {
			return new PlayerCard(source);
		}
	};

	private static int cacheVersion = 1;

	public int sequence;
	public String jersey;
	public String fullName;
	public String name;
	public String role;
	public String birthPlace;
	public Date birthDate;
	public String age;
	public String height;
	public String weight;
	public String playedInSeason;
	public String goalsScored;
	public String goalsConceded;
	public String thumbUrl;
	public String imageUrl;
	public String title;
	public String description;

	public PlayerCard() {
		super();
	}

	PlayerCard(Parcel in) {
		this.sequence = in.readInt();
		long birth = in.readLong();
		this.birthDate = birth != Long.MIN_VALUE ? new Date(birth) : null;
		String[] texts = in.createStringArray();
		this.jersey = texts[0];
		this.fullName = texts[1];
		this.name = texts[2];
		this.role = texts[3];
		this.birthPlace = texts[4];
		this.age = texts[5];
		this.height = texts[6];
		this.weight = texts[7];
		this.playedInSeason = texts[8];
		this.goalsScored = texts[9];
		this.goalsConceded = texts[10];
		this.thumbUrl = texts[11];
		this.imageUrl = texts[12];
		this.title = texts[13];
		this.description = texts[14];
	}

	PlayerCard(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.sequence = Cacheable.JsonHelper.getInt(json, "sequence");
		this.birthDate = Cacheable.JsonHelper.getDate(json, "birthDate");
		this.jersey = Cacheable.JsonHelper.getString(json, "jersey");
		this.fullName = Cacheable.JsonHelper.getString(json, "fullName");
		this.name = Cacheable.JsonHelper.getString(json, "name");
		this.role = Cacheable.JsonHelper.getString(json, "role");
		this.birthPlace = Cacheable.JsonHelper.getString(json, "birthPlace");
		this.age = Cacheable.JsonHelper.getString(json, "age");
		this.height = Cacheable.JsonHelper.getString(json, "height");
		this.weight = Cacheable.JsonHelper.getString(json, "weight");
		this.playedInSeason = Cacheable.JsonHelper.getString(json, "playedInSeason");
		this.goalsScored = Cacheable.JsonHelper.getString(json, "goalsScored");
		this.goalsConceded = Cacheable.JsonHelper.getString(json, "goalsConceded");
		this.thumbUrl = Cacheable.JsonHelper.getString(json, "thumbUrl");
		this.imageUrl = Cacheable.JsonHelper.getString(json, "imageUrl");
		this.title = Cacheable.JsonHelper.getString(json, "title");
		this.description = Cacheable.JsonHelper.getString(json, "description");
	}

	private String[] texts() {
		return new String[]{jersey, fullName, name, role, birthPlace, age, height, weight, playedInSeason,
				goalsScored, goalsConceded, thumbUrl, imageUrl, title, description};
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sequence);
		dest.writeLong(birthDate != null ? birthDate.getTime() : Long.MIN_VALUE);
		dest.writeStringArray(texts());
	}

	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putInt(json, "sequence", sequence);
		Cacheable.JsonHelper.putDate(json, "birthDate", birthDate);
		Cacheable.JsonHelper.putString(json, "jersey", jersey);
		Cacheable.JsonHelper.putString(json, "fullName", fullName);
		Cacheable.JsonHelper.putString(json, "name", name);
		Cacheable.JsonHelper.putString(json, "role", role);
		Cacheable.JsonHelper.putString(json, "birthPlace", birthPlace);
		Cacheable.JsonHelper.putString(json, "age", age);
		Cacheable.JsonHelper.putString(json, "height", height);
		Cacheable.JsonHelper.putString(json, "weight", weight);
		Cacheable.JsonHelper.putString(json, "playedInSeason", playedInSeason);
		Cacheable.JsonHelper.putString(json, "goalsScored", goalsScored);
		Cacheable.JsonHelper.putString(json, "goalsConceded", goalsConceded);
		Cacheable.JsonHelper.putString(json, "thumbUrl", thumbUrl);
		Cacheable.JsonHelper.putString(json, "imageUrl", imageUrl);
		Cacheable.JsonHelper.putString(json, "title", title);
		Cacheable.JsonHelper.putString(json, "description", description);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PlayerCard that = (PlayerCard) o;
		return sequence == that.sequence
				&& !(birthDate != null ? !birthDate.equals(that.birthDate) : that.birthDate != null)
				&& Arrays.equals(texts(), that.texts());
	}

	@Override
	public int hashCode() {
		return 31 * sequence + Arrays.hashCode(texts());
	}

	@Override
	public String toString() {
		return "PlayerCard{sequence=" + sequence + ", jersey='" + jersey + "', name='" + name + "'}";
	}
}
