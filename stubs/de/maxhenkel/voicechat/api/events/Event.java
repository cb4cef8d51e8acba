// Stand-in for Simple Voice Chat's Event: the base of all plugin events, with cancellation.
package de.maxhenkel.voicechat.api.events;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancellable() { return true; }
    public boolean isCancelled() { return cancelled; }

    /** Cancels the event if it is cancellable; returns whether it did. */
    public boolean cancel() {
        if (isCancellable()) cancelled = true;
        return cancelled;
    }
}
