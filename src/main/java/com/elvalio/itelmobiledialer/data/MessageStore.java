package com.elvalio.itelmobiledialer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The push messages, kept in a SQLite table.
 */
public final class MessageStore extends SQLiteOpenHelper {
    /**
     * One instance per process, built on the application context so the static field holds no
     * activity.
     */
    private static MessageStore instance;

    private MessageStore(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number leaves the table as it
        // stands.
        super(context, "messages.db", null, 1);
    }

    public static synchronized MessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new MessageStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, message TEXT,"
                + " received_date INTEGER, seen_status INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addMessage(PushMessage msg) {
        ContentValues values = new ContentValues();
        values.put("title", msg.title);
        values.put("message", msg.message);
        values.put("received_date", msg.receivedDate);
        values.put("seen_status", msg.seenStatus);
        values.put("type", msg.type);
        getWritableDatabase().insert("messages", null, values);
    }

    /** The messages, newest first. */
    public List<PushMessage> getMessages() {
        List<PushMessage> messages = new ArrayList<>();
        // Ties on received_date fall to id, so of two messages with the same date the later insert
        // comes first. The id itself is not read back.
        try (Cursor cursor = getReadableDatabase().query("messages",
                new String[]{"title", "message", "received_date", "seen_status", "type"},
                null, null, null, null, "received_date DESC, id DESC")) {
            while (cursor.moveToNext()) {
                PushMessage msg = new PushMessage();
                msg.title = cursor.getString(0);
                msg.message = cursor.getString(1);
                msg.receivedDate = cursor.getLong(2);
                msg.seenStatus = cursor.getInt(3);
                msg.type = cursor.getInt(4);
                messages.add(msg);
            }
        }
        return messages;
    }
}
