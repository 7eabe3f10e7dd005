/*
 * Creates and upgrades the SQLite schema that holds chats, group members, messages and message
 * markers, in a database file named per environment at schema version 3. onCreate builds the
 * version 3 schema directly. onUpgrade applies each step whose threshold is above the old version,
 * so a version 1 database runs both steps in order. Rows link by id: the chat_id columns of
 * group_chat_members and messages point at chats, and message_markers.message_id points at
 * messages.
 */
package tv.tok.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class ChatDatabase extends SQLiteOpenHelper {
  public ChatDatabase(Context context) {
    super(
        context,
        "toktv_chats_" + TokTvEnvironment.getInstance(context).getEnvironmentName() + ".db",
        null,
        3
    );
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE chats (_id INTEGER PRIMARY KEY,type INTEGER,user_id TEXT,group_id TEXT," +
            "group_subject TEXT,picture_url TEXT,picture_path TEXT,group_password TEXT,group_left INTEGER," +
            "ts INTEGER,messages INTEGER,unread INTEGER,lm_ts INTEGER)"
    );
    db.execSQL("CREATE INDEX chats_user_id_idx ON chats (user_id)");
    db.execSQL("CREATE INDEX chats_group_id_idx ON chats (group_id)");

    db.execSQL(
        "CREATE TABLE group_chat_members (_id INTEGER PRIMARY KEY,chat_id INTEGER,user_id TEXT,role INTEGER)"
    );
    db.execSQL("CREATE INDEX group_chat_members_chat_id_idx ON group_chat_members (chat_id)");
    db.execSQL("CREATE INDEX group_chat_members_chat_id_user_id_idx ON group_chat_members (chat_id, user_id)");

    db.execSQL(
        "CREATE TABLE messages (_id INTEGER PRIMARY KEY,pid TEXT,chat_id INTEGER,direction INTEGER,user_id TEXT," +
            "ts INTEGER,status INTEGER,delivery INTEGER,recipients_c INTEGER,type INTEGER,content TEXT)"
    );
    db.execSQL("CREATE INDEX messages_chat_id_idx ON messages (chat_id)");
    db.execSQL("CREATE INDEX messages_pid_idx ON messages (pid)");

    db.execSQL(
        "CREATE TABLE message_markers (_id INTEGER PRIMARY KEY,message_id INTEGER,type INTEGER," +
            "user_id TEXT,ts INTEGER)");
    db.execSQL("CREATE INDEX message_markers_message_id_idx ON message_markers (message_id)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 2) {
      // migrate group member identifiers to full JIDs
      db.execSQL(
          "UPDATE group_chat_members SET user_id = user_id || '@" +
          TokTvEnvironment.getInstance(TokTvConfig.appContext).getXmppHost() + "'");
    }

    if (oldVersion < 3) {
      // Both columns are added without a declared type, so SQLite gives them no type affinity.
      db.execSQL("ALTER TABLE messages ADD COLUMN delivery");
      db.execSQL("ALTER TABLE messages ADD COLUMN recipients_c");

      // Existing rows get a delivery value based on their direction, direction 2 getting 0 and
      // direction 1 getting 4; rows with any other direction stay null.
      db.execSQL("UPDATE messages SET delivery = 0 WHERE direction = 2");

      db.execSQL("UPDATE messages SET delivery = 4 WHERE direction = 1");

      db.execSQL("UPDATE messages SET recipients_c = 0");

      // This must match the definition in onCreate so that upgraded and freshly created databases
      // end up with the same schema.
      db.execSQL(
          "CREATE TABLE message_markers (_id INTEGER PRIMARY KEY,message_id INTEGER,type INTEGER," +
              "user_id TEXT,ts INTEGER)");
      db.execSQL("CREATE INDEX message_markers_message_id_idx ON message_markers (message_id)");
    }
  }
}
