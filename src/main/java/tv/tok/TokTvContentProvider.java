/*
 * Content provider backing the SDK's user and chat SQLite databases. The first URI path segment
 * picks the database ("users" or "chats") and the second names the table, as in /users/t. Each
 * query, insert, update and delete resolves the database, checks the table in sqlite_master, runs
 * the operation and notifies observers of the URI. attachInfo also serves as a startup hook: it
 * marks the provider present and tries TokTv.initContents.
 */
package tv.tok;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

import tv.tok.chat.ChatDatabase;
import tv.tok.user.UserDatabase;

public class TokTvContentProvider extends ContentProvider
{
    /**
     * Read by TokTv.onApplicationCreate to decide whether it must start contents itself; set in
     * attachInfo after super.attachInfo, which runs onCreate.
     */
    static boolean initialized = false;

    private UserDatabase userDatabase;
    private ChatDatabase chatDatabase;

    @Override
    public boolean onCreate() {
        // Below Jelly Bean the databases are never created, so databaseForPath returns null and
        // every data call throws.
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return true;
        }

        Context context = getContext();

        userDatabase = new UserDatabase(context);
        chatDatabase = new ChatDatabase(context);

        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        initialized = true;
        // Providers normally attach before Application.onCreate, so this call usually returns
        // early, and onApplicationCreate later sees initialized and starts the contents.
        TokTv.initContents(context);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final List<String> path = uri.getPathSegments();
        final SQLiteOpenHelper db = databaseForPath(path);

        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }

        final String table = tableForPath(path);

        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        // The table name comes straight from the URI, so it is looked up in sqlite_master first;
        // an unknown table or view throws instead of reaching the query.
        SQLiteDatabase database = db.getReadableDatabase();

        if (!tableExists(database, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        Cursor cursor;

        // With count=true in the URI query, the cursor has a single count(*) column, the
        // projection is ignored and no notification URI is set.
        if (uri.getBooleanQueryParameter("count", false)) {
            cursor = database.query(table, new String[] {"count(*)"}, selection, selectionArgs, null, null, sortOrder);

        } else {
            cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);

            try {
                // Registering the URI lets cursors be told of changes by the notifyChange calls in
                // insert, update and delete; failures are ignored.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            } catch (Throwable ignored) {
                // fail silently
            }
        }

        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final List<String> path = uri.getPathSegments();
        final SQLiteOpenHelper db = databaseForPath(path);

        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }

        final String table = tableForPath(path);

        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        SQLiteDatabase database = db.getWritableDatabase();

        if (!tableExists(database, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        long rowId = database.insert(table, null, values);

        // SQLite returns -1 on a failed insert, and that becomes an SQLException; on success the
        // row id is appended, so /users/t becomes /users/t/42.
        if (rowId == -1) {
            throw new SQLException("Failed to insert row");
        }

        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable ignored) {
            // fail silently
        }

        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final List<String> path = uri.getPathSegments();
        final SQLiteOpenHelper db = databaseForPath(path);

        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }

        final String table = tableForPath(path);

        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        SQLiteDatabase database = db.getWritableDatabase();

        if (!tableExists(database, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        final int count = database.update(table, values, selection, selectionArgs);

        try {
            // Observers are notified even when zero rows changed.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable ignored) {
            // fail silently
        }

        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final List<String> path = uri.getPathSegments();
        final SQLiteOpenHelper db = databaseForPath(path);

        if (db == null) {
            throw new RuntimeException("invalid uri (missing or invalid database)");
        }

        final String table = tableForPath(path);

        if (table == null) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        SQLiteDatabase database = db.getWritableDatabase();

        if (!tableExists(database, table)) {
            throw new RuntimeException("invalid uri (missing table)");
        }

        final int count = database.delete(table, selection, selectionArgs);

        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Throwable ignored) {
            // fail silently
        }

        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    public SQLiteOpenHelper databaseForPath(List<String> path) {
        // Returns null for a null or empty path or an unknown first segment; callers turn that
        // into an exception.
        if (path != null && path.size() > 0) {
            switch (path.get(0)) {
                case "users":
                    return this.userDatabase;

                case "chats":
                    return this.chatDatabase;

                default:
                    // do nothing
            }
        }

        return null;
    }

    public String tableForPath(List<String> path) {
        // Only the second segment is used; any further segments are ignored.
        return path != null && path.size() > 1 ? path.get(1) : null;
    }

    private static boolean tableExists(SQLiteDatabase database, String table) {
        // A parameterized lookup where tables and views both count; the cursor is closed whatever
        // happens.
        Cursor c = database.query("sqlite_master", new String[] {"name"},
                "type IN ('table', 'view') AND name = ?", new String[] {table}, null, null, null);

        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
