package com.elvalio.itelmobiledialer.data;

/**
 * A push message as it is stored: type 1 has a link, type 0 has none.
 */
public final class PushMessage {
    /**
     * Each field is one column of the messages table in MessageStore.
     */
    public String title;
    public String message;
    public long receivedDate;
    public int seenStatus;
    public int type;
}
