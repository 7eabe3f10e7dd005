/*
 * Abstract base for two news kinds that share an id and a date. Both creators pick the concrete
 * class from a type tag: CACHEABLE_CREATOR reads the "_type" key of the JSON, and CREATOR reads a
 * leading string from the Parcel. Each returns null when the tag is neither "article" nor "match".
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class News implements Parcelable, Cacheable {
	public static final Cacheable.CacheableCreator<News> CACHEABLE_CREATOR = new Cacheable.CacheableCreator<News>() {
		public News[] newNewsArray(int size) {
			return new News[size];
		}

		public News fromJsonObject(JSONObject json) throws JSONException {
			String type = JsonHelper.getString(json, "_type");
			News news = null;
			if ("article".equals(type)) {
				news = new NewsArticle(json);
			} else if ("match".equals(type)) {
				news = new NewsMatch(json);
			}
			return news;
		}

		@Override
		public News[] newArray(int size) {
			return newNewsArray(size);
		}

		@Override
		public News fromJson(JSONObject json) throws JSONException {
			return fromJsonObject(json);
		}
	};

	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
		public News[] newNewsArray(int size) {
			return new News[size];
		}

		// The type string is consumed here before the subclass constructor runs, so it must be the
		// first value in the Parcel, and that constructor starts reading at the value after it.
		public News readNews(Parcel in) {
			String type = in.readString();
			News news = null;
			if ("article".equals(type)) {
				news = new NewsArticle(in);
			} else if ("match".equals(type)) {
				news = new NewsMatch(in);
			}
			return news;
		}

		@Override
		public News[] newArray(int size) {
			return newNewsArray(size);
		}

		@Override
		public News createFromParcel(Parcel source) {
			return readNews(source);
		}
	};
	
	public String newsId;
	public Date date = null;

	// This only allow the class to extends but prevents outsiders from instantiate it
	protected News() {
		super();
	}
	
	/**
	 * Shared with subclasses in the package: a positive long becomes a Date, while 0 and negative
	 * values give null, as in Match.
	 */
	Date readDate(Parcel in) {
		long readDate = in.readLong();
		return (readDate > 0)?(new Date(readDate)):(null);
	}

	/**
	 * The getClass comparison keeps a NewsArticle and a NewsMatch unequal even when their id and
	 * date match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		News news = (News) o;

		return !(newsId != null ? !newsId.equals(news.newsId) : news.newsId != null)
				&& !(date != null ? !date.equals(news.date) : news.date != null);

	}

	@Override
	public int hashCode() {
		int result = newsId != null ? newsId.hashCode() : 0;
		result = 31 * result + (date != null ? date.hashCode() : 0);
		return result;
	}
}
