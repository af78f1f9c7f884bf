/*
 * Holds one immutable reminder for a recipient: the text, a trigger time, a recurrence flag with
 * an optional interval, its creator and an active flag. Both short constructors pass through to
 * the full one with id -1 and isActive true, and the one-time constructor also sets isRecurring
 * false and the interval to null. shouldTrigger reads the clock on each call.
 */
package com.syrolia.models;

public class Reminder {
    private final int id;
    private final String recipient;
    private final String message;
    private final long triggerTime;
    private final boolean isRecurring;
    private final Long intervalSeconds; // null for one-time reminders
    private final String createdBy;
    private final boolean isActive;
    
    // Constructor for one-time reminder
    public Reminder(String recipient, String message, long triggerTime, String createdBy) {
        this(-1, recipient, message, triggerTime, false, null, createdBy, true);
    }
    
    // Constructor for recurring reminder
    public Reminder(String recipient, String message, long triggerTime, boolean isRecurring, 
                   Long intervalSeconds, String createdBy) {
        // Stores isRecurring and intervalSeconds exactly as passed, without checking them against
        // each other.
        this(-1, recipient, message, triggerTime, isRecurring, intervalSeconds, createdBy, true);
    }
    
    // Full constructor
    public Reminder(int id, String recipient, String message, long triggerTime, 
                   boolean isRecurring, Long intervalSeconds, String createdBy, boolean isActive) {
        this.id = id;
        this.recipient = recipient;
        this.message = message;
        this.triggerTime = triggerTime;
        this.isRecurring = isRecurring;
        this.intervalSeconds = intervalSeconds;
        this.createdBy = createdBy;
        this.isActive = isActive;
    }
    
    // Getters
    public int getId() { return id; }
    public String getRecipient() { return recipient; }
    public String getMessage() { return message; }
    public long getTriggerTime() { return triggerTime; }
    public boolean isRecurring() { return isRecurring; }
    public Long getIntervalSeconds() { return intervalSeconds; }
    public String getCreatedBy() { return createdBy; }
    public boolean isActive() { return isActive; }
    
    // Utility method to check if reminder should trigger
    public boolean shouldTrigger() {
        // Uses >=, so the reminder is due at exactly triggerTime, while Message.isExpired uses
        // strict >; an inactive reminder never triggers. Because every field is final, this
        // returns true on every later call, and turning the reminder off needs a new Reminder
        // built through the full constructor with isActive false.
        return isActive && System.currentTimeMillis() >= triggerTime;
    }
}
