package tv.tok.model;

import java.util.Date;

/**
 * Plain data holder with public fields. Reference fields start null, numbers start at zero and
 * mandatory starts false.
 */
public class VersionInfo {
    public String name = null;
    public String url = null;
    public String codename = null;
    public String channel = null;
    public String description = null;
    public Date releaseDate = null;
    public Date updateDate = null;
    public String author = null;
    public String changelog = null;
    public String minSdk = null;
    public String signature = null;
    public boolean mandatory = false;
    public int versionCode = 0;
    public int buildNumber = 0;
    public String checksum = null;
    public String locale = null;
}
