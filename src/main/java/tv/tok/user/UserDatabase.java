/*
 * Opens and versions a SQLite database holding one users table. The file name includes the current
 * environment name, so each environment keeps its own file. A fresh file gets the full current
 * schema in onCreate, while onUpgrade brings older files forward. SQLiteOpenHelper calls only one
 * of the two for a given file, so the schema from onCreate must match what the upgrade path
 * produces.
 */
package tv.tok.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.tok.TokTvEnvironment;

/**
 * Database access helper for the user table.
 */
public class UserDatabase extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each raise needs
     * a matching step in onUpgrade and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public UserDatabase(Context context) {
        // With environment name "prod" the file is toktv_users_prod.db; the null factory gives
        // default cursors.
        super(
                context,

                "toktv_users_" + TokTvEnvironment.getInstance(context).getEnvironmentName() + ".db",
                null,
                DATABASE_VERSION
        );
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Create the table with user information.
        database.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY," +
                "jid TEXT," +
                "type TEXT," +
                "profile_ts INTEGER," +
                "profile_firstname TEXT," +
                "profile_lastname TEXT," +
                "profile_nickname TEXT," +
                "profile_displayname_short TEXT," +
                "profile_displayname_long TEXT," +
                "profile_picture_url TEXT," +
                "profile_picture_path TEXT," +
                "friend_status INTEGER," +
                "friend_online INTEGER," +
                "capabilities TEXT)");

        // Create indexes.
        database.execSQL("CREATE INDEX users_jid_idx ON users (jid)");
        database.execSQL("CREATE INDEX users_friend_status_idx ON users (friend_status)");
        database.execSQL("CREATE INDEX users_friend_status_profile_displayname_long_idx ON users (friend_status, profile_displayname_long)");
        database.execSQL("CREATE INDEX users_friend_status_friend_online_profile_displayname_long_idx ON users (friend_status, friend_online, profile_displayname_long)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only version 1 files lack the type column, which onCreate already creates, so the ALTER
        // runs only for them.
        if (oldVersion < 2) {
            // Add the user type column and reset the profile pictures.
            database.execSQL("ALTER TABLE users " +
                    "ADD COLUMN type TEXT");

            // The UPDATE has no WHERE clause, so it applies to every existing row.
            database.execSQL("UPDATE users " +
                    "SET type = 'U', profile_picture_url = NULL, profile_picture_path = NULL");
        }
    }
}
