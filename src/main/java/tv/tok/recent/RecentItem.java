/*
 * Base of recent entries: a timestamp set within the package plus a key per subclass.
 */
package tv.tok.recent;

public abstract class RecentItem {

    protected long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long ts) { this.timestamp = ts; }

    public abstract String getKey();

}
