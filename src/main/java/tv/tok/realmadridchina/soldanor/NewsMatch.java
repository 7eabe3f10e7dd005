package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A match card in the news: teams, logos, kick-off, status, score and picture.
 */
public class NewsMatch extends News {

	private static int cacheVersion = 1;

	public String matchKey;
	public String homeName;
	public String awayName;
	public String homeLogoUrl;
	public String awayLogoUrl;
	public Date timestampUtc;
	public String status;
	public String localizedStatus;
	public int homeScore;
	public int awayScore;
	public String imgUrl;

	public NewsMatch() {
		super();
	}

	/** Reads what follows the "match" tag, which News.CREATOR has read. */
	NewsMatch(Parcel in) {
		this.newsId = in.readString();
		this.date = readDate(in);
		this.matchKey = in.readString();
		this.homeName = in.readString();
		this.awayName = in.readString();
		this.homeLogoUrl = in.readString();
		this.awayLogoUrl = in.readString();
		this.timestampUtc = readDate(in);
		this.status = in.readString();
		this.localizedStatus = in.readString();
		this.homeScore = in.readInt();
		this.awayScore = in.readInt();
		this.imgUrl = in.readString();
	}

	NewsMatch(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.newsId = Cacheable.JsonHelper.getString(json, "newsId");
		this.date = Cacheable.JsonHelper.getDate(json, "date");
		this.matchKey = Cacheable.JsonHelper.getString(json, "matchKey");
		this.homeName = Cacheable.JsonHelper.getString(json, "homeName");
		this.awayName = Cacheable.JsonHelper.getString(json, "awayName");
		this.homeLogoUrl = Cacheable.JsonHelper.getString(json, "homeLogoUrl");
		this.awayLogoUrl = Cacheable.JsonHelper.getString(json, "awayLogoUrl");
		this.timestampUtc = Cacheable.JsonHelper.getDate(json, "timestampUtc");
		this.status = Cacheable.JsonHelper.getString(json, "status");
		this.localizedStatus = Cacheable.JsonHelper.getString(json, "localizedStatus");
		this.homeScore = Cacheable.JsonHelper.getInt(json, "homeScore");
		this.awayScore = Cacheable.JsonHelper.getInt(json, "awayScore");
		this.imgUrl = Cacheable.JsonHelper.getString(json, "imgUrl");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString("match");
		dest.writeString(newsId);
		dest.writeLong(date != null ? date.getTime() : 0);
		dest.writeString(matchKey);
		dest.writeString(homeName);
		dest.writeString(awayName);
		dest.writeString(homeLogoUrl);
		dest.writeString(awayLogoUrl);
		dest.writeLong(timestampUtc != null ? timestampUtc.getTime() : 0);
		dest.writeString(status);
		dest.writeString(localizedStatus);
		dest.writeInt(homeScore);
		dest.writeInt(awayScore);
		dest.writeString(imgUrl);
	}

	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.putString(json, "_type", "match");
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putString(json, "newsId", newsId);
		Cacheable.JsonHelper.putDate(json, "date", date);
		Cacheable.JsonHelper.putString(json, "matchKey", matchKey);
		Cacheable.JsonHelper.putString(json, "homeName", homeName);
		Cacheable.JsonHelper.putString(json, "awayName", awayName);
		Cacheable.JsonHelper.putString(json, "homeLogoUrl", homeLogoUrl);
		Cacheable.JsonHelper.putString(json, "awayLogoUrl", awayLogoUrl);
		Cacheable.JsonHelper.putDate(json, "timestampUtc", timestampUtc);
		Cacheable.JsonHelper.putString(json, "status", status);
		Cacheable.JsonHelper.putString(json, "localizedStatus", localizedStatus);
		Cacheable.JsonHelper.putInt(json, "homeScore", homeScore);
		Cacheable.JsonHelper.putInt(json, "awayScore", awayScore);
		Cacheable.JsonHelper.putString(json, "imgUrl", imgUrl);
	}
}
