/*
 * Holds one immutable message from a sender to a recipient, with its creation time, an optional
 * expiry, a read flag and a type. The two short constructors pass through to the full one with id
 * -1, the current wall-clock time and an unread flag, and the full constructor sets every field as
 * given. isExpired reads the clock on each call, so the same object can change from live to
 * expired.
 */
package com.syrolia.models;

public class Message {
    public enum MessageType {
        MESSAGE, NOTIFICATION, REMINDER
    }
    
    private final int id;
    private final String recipient;
    private final String sender;
    private final String message;
    private final long timestamp;
    private final Long expiresAt; // null for permanent messages
    private final boolean isRead;
    private final MessageType type;
    
    // Constructor for new messages
    public Message(String recipient, String sender, String message, MessageType type) {
        // expiresAt is null here, so isExpired returns false for this message.
        this(-1, recipient, sender, message, System.currentTimeMillis(), null, false, type);
    }
    
    // Constructor with expiry
    public Message(String recipient, String sender, String message, Long expiresAt, MessageType type) {
        // expiresAt is in epoch milliseconds, as isExpired compares it to
        // System.currentTimeMillis(); for example, now plus 60000 expires one minute later.
        this(-1, recipient, sender, message, System.currentTimeMillis(), expiresAt, false, type);
    }
    
    // Full constructor
    public Message(int id, String recipient, String sender, String message, 
                  long timestamp, Long expiresAt, boolean isRead, MessageType type) {
        this.id = id;
        this.recipient = recipient;
        this.sender = sender;
        this.message = message;
        this.timestamp = timestamp;
        this.expiresAt = expiresAt;
        this.isRead = isRead;
        this.type = type;
    }
    
    // Getters
    public int getId() { return id; }
    public String getRecipient() { return recipient; }
    public String getSender() { return sender; }
    public String getMessage() { return message; }
    public long getTimestamp() { return timestamp; }
    public Long getExpiresAt() { return expiresAt; }
    public boolean isRead() { return isRead; }
    public MessageType getType() { return type; }
    
    // Utility method to check if message is expired
    public boolean isExpired() {
        // Uses a strict >, so a message is still live at exactly expiresAt; the null check comes
        // first so the Long is never unboxed when null.
        return expiresAt != null && System.currentTimeMillis() > expiresAt;
    }
}
