package tv.tok.realmadridchina.soldanor;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news article: title, subtitle, link, picture, HTML content, and its images and videos.
 */
public class NewsArticle extends News {

	/** A picture of the article, as a thumbnail and full size. */
	public static class Image {
		public String thumbUrl;
		public String imageUrl;
	}

	/** A video of the article, with its thumbnail. */
	public static class Video {
		public String thumbUrl;
		public String videoUrl;
	}

	private static int cacheVersion = 1;

	public String title;
	public String subtitle;
	public String url;
	public String pictureUrl;
	public String content;
	public Image[] images;
	public Video[] videos;

	public NewsArticle() {
		super();
	}

	/** Reads what follows the "article" tag, which News.CREATOR has read. */
	NewsArticle(Parcel in) {
		this.newsId = in.readString();
		this.date = readDate(in);
		this.title = in.readString();
		this.subtitle = in.readString();
		this.url = in.readString();
		this.pictureUrl = in.readString();
		this.content = in.readString();
		this.images = images(in.createStringArray(), in.createStringArray());
		this.videos = videos(in.createStringArray(), in.createStringArray());
	}

	NewsArticle(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.checkVersion(json, cacheVersion);
		this.newsId = Cacheable.JsonHelper.getString(json, "newsId");
		this.date = Cacheable.JsonHelper.getDate(json, "date");
		this.title = Cacheable.JsonHelper.getString(json, "title");
		this.subtitle = Cacheable.JsonHelper.getString(json, "subtitle");
		this.url = Cacheable.JsonHelper.getString(json, "url");
		this.pictureUrl = Cacheable.JsonHelper.getString(json, "pictureUrl");
		this.content = Cacheable.JsonHelper.getString(json, "content");
		this.images = images(Cacheable.JsonHelper.getStrings(json, "imageThumbUrls"), Cacheable.JsonHelper.getStrings(json, "imageUrls"));
		this.videos = videos(Cacheable.JsonHelper.getStrings(json, "videoThumbUrls"), Cacheable.JsonHelper.getStrings(json, "videoUrls"));
	}

	private static Image[] images(String[] thumbUrls, String[] imageUrls) {
		if (thumbUrls == null || imageUrls == null) {
			return null;
		}
		Image[] images = new Image[thumbUrls.length];
		for (int i = 0; i < images.length; i++) {
			images[i] = new Image();
			images[i].thumbUrl = thumbUrls[i];
			images[i].imageUrl = imageUrls[i];
		}
		return images;
	}

	private static Video[] videos(String[] thumbUrls, String[] videoUrls) {
		if (thumbUrls == null || videoUrls == null) {
			return null;
		}
		Video[] videos = new Video[thumbUrls.length];
		for (int i = 0; i < videos.length; i++) {
			videos[i] = new Video();
			videos[i].thumbUrl = thumbUrls[i];
			videos[i].videoUrl = videoUrls[i];
		}
		return videos;
	}

	/** [thumbnail URLs, URLs] of the images, or of the videos; nulls for none. */
	private String[][] urls(boolean ofVideos) {
		Object[] media = ofVideos ? videos : images;
		if (media == null) {
			return new String[2][];
		}
		String[][] urls = new String[2][media.length];
		for (int i = 0; i < media.length; i++) {
			urls[0][i] = ofVideos ? videos[i].thumbUrl : images[i].thumbUrl;
			urls[1][i] = ofVideos ? videos[i].videoUrl : images[i].imageUrl;
		}
		return urls;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString("article");
		dest.writeString(newsId);
		dest.writeLong(date != null ? date.getTime() : 0);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(url);
		dest.writeString(pictureUrl);
		dest.writeString(content);
		for (String[] urls : urls(false)) {
			dest.writeStringArray(urls);
		}
		for (String[] urls : urls(true)) {
			dest.writeStringArray(urls);
		}
	}

	@Override
	public void writeToJson(JSONObject json) throws JSONException {
		Cacheable.JsonHelper.putString(json, "_type", "article");
		Cacheable.JsonHelper.putVersion(json, cacheVersion);
		Cacheable.JsonHelper.putString(json, "newsId", newsId);
		Cacheable.JsonHelper.putDate(json, "date", date);
		Cacheable.JsonHelper.putString(json, "title", title);
		Cacheable.JsonHelper.putString(json, "subtitle", subtitle);
		Cacheable.JsonHelper.putString(json, "url", url);
		Cacheable.JsonHelper.putString(json, "pictureUrl", pictureUrl);
		Cacheable.JsonHelper.putString(json, "content", content);
		String[][] imageUrls = urls(false);
		Cacheable.JsonHelper.putStrings(json, "imageThumbUrls", imageUrls[0]);
		Cacheable.JsonHelper.putStrings(json, "imageUrls", imageUrls[1]);
		String[][] videoUrls = urls(true);
		Cacheable.JsonHelper.putStrings(json, "videoThumbUrls", videoUrls[0]);
		Cacheable.JsonHelper.putStrings(json, "videoUrls", videoUrls[1]);
	}
}
