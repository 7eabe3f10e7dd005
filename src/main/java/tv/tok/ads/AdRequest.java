/*
 * Tracks one ad load: the ad id and fetch URL that AdsManager.requestAd sets, and the Ad attached
 * once loading succeeds. Equality and hashing use only the ad id, so two separately built requests
 * for the same id are the same entry in AdsManager's lists and maps.
 */
package tv.tok.ads;

import android.os.SystemClock;

public class AdRequest {
    private String adId;
    private String url;
    private Ad ad;
    private long expiryTime;

    void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    void setUrl(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    public boolean isExpired() {
        return expiryTime != 0 && SystemClock.elapsedRealtime() >= expiryTime;
    }

    public Ad getAd() {
        return ad;
    }

    void setAd(Ad ad) {
        this.ad = ad;
    }

    // requests are identified by their ad id only
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The URL and ad are ignored. A null id hashes to 31, and any other id hashes to 31 +
        // adId.hashCode().
        result = prime * result + ((adId == null) ? 0 : adId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Uses exact class comparison, so an instance of a subclass never equals a plain
        // AdRequest.
        if (getClass() != obj.getClass()) return false;
        AdRequest other = (AdRequest) obj;
        // Two requests with null ids count as equal.
        if (adId == null) {
            if (other.adId != null) return false;
        } else if (!adId.equals(other.adId)) return false;
        return true;
    }
}
