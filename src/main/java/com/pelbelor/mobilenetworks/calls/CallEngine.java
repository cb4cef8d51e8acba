/*
 * Runs a phone-call state machine keyed by player UUID. dial, answer, reject, hangup, mute and
 * disconnect move a Session between states, and tick re-reads player status, bills both parties
 * and turns expired deadlines into the next state. Player facts come from the Port, and state
 * changes go back through Port.emit as a View for the caller and, once the call is delivered, the
 * callee. The occupied map binds each busy player to one session until releaseRecipient or close
 * frees it. publish turns ACTIVE calls into voice routes for Port.routes, throttled unless a
 * change marked them dirty.
 */
package com.pelbelor.mobilenetworks.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CallEngine {
    public enum State {
        OUTGOING,
        INCOMING,
        ACTIVE,
        NO_SIGNAL,
        NO_SERVICE,
        NO_QUOTA,
        VOICEMAIL,
        VOICEMAIL_END,
        ENDED,
        CLOSED
    }

    /**
     * Snapshot of a player's phone status; a negative remainingMillis is treated as unlimited by
     * minimumRemaining, tick and publish, while zero means no time left.
     */
    public record Person(
            String name,
            String number,
            boolean online,
            boolean phone,
            boolean service,
            long remainingMillis
    ) {
        /**
         * Any nonzero value counts, so an unlimited negative balance also has time.
         */
        public boolean hasTime() {
            return remainingMillis != 0L;
        }
    }

    /**
     * Host callbacks; person is queried at dial, at answer and on every tick for ACTIVE or
     * OUTGOING sessions.
     */
    public interface Port {
        Person person(UUID player);

        void emit(UUID player, View view);

        void missed(UUID callee, String caller);

        void charge(UUID player, long millis);

        void routes(Map<UUID, Route> routes);
    }

    public record View(
            UUID callId,
            UUID peer,
            String name,
            String number,
            State state,
            long elapsedMillis,
            boolean muted
    ) {
    }

    /**
     * Audio from the player keyed to this route goes to receiver on callId until expiresAt.
     */
    public record Route(UUID receiver, UUID callId, long expiresAt) {
    }

    public static final long START_MS = 700L;
    public static final long END_MS = 650L;
    public static final long ANSWERING_MS = 7_132L;
    public static final long NO_SIGNAL_MS = 2_400L;
    public static final long OUTGOING_MS = 26_503L;
    public static final long RING_TIMEOUT_MS = 30_000L;
    public static final long ROUTE_REFRESH_MS = 500L;
    public static final long ROUTE_LEASE_MS = 1_500L;
    private final Port port;
    /**
     * Insertion order makes tick visit older calls first.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Player to the session holding them; the callee is entered only when the call reaches them,
     * and two-argument removes keep a newer session's entry.
     */
    private final Map<UUID, Session> occupied = new HashMap<>();
    private final Map<UUID, Long> lastAttempts = new HashMap<>();
    private long lastRoutePublish = Long.MIN_VALUE;
    /**
     * Starts true so the first publish sends routes regardless of the clock.
     */
    private boolean routesDirty = true;

    public CallEngine(Port port) {
        this.port = port;
    }

    public void dial(UUID caller, UUID callee, long now) {
        // Self-calls and callers already in a session are ignored.
        if (caller.equals(callee) || occupied.containsKey(caller)) {
            return;
        }
        Person from = port.person(caller);
        Person to = port.person(callee);
        if (!from.online || !from.phone) {
            return;
        }
        // At most one dial attempt per second per caller
        if (now - lastAttempts.getOrDefault(caller, -10_000L) < 1_000L) {
            return;
        }
        // The -10_000 default means a first attempt always passes the throttle above.
        lastAttempts.put(caller, now);
        Session s = new Session(caller, callee, from, to, now);
        sessions.put(s.id, s);
        occupied.put(caller, s);

        // Order matters: quota beats service, which beats callee availability, so a caller with
        // remainingMillis 0 hears NO_QUOTA for 3.7 s even if the callee is free.
        if (!from.hasTime()) {
            transition(s, State.NO_QUOTA, now, 3_700L);
        } else if (!from.service) {
            transition(s, State.NO_SERVICE, now, 9_900L);
        } else if (to.online && to.service && to.hasTime() && !occupied.containsKey(callee)) {
            s.delivered = to.phone;
            occupied.put(callee, s);
            transition(s, State.OUTGOING, now, to.phone ? RING_TIMEOUT_MS : OUTGOING_MS);
            if (s.delivered) {
                emit(s, callee, State.INCOMING);
            }
        } else {
            transition(s, State.VOICEMAIL, now, ANSWERING_MS);
        }
        publish(now);
    }

    /**
     * Only the ringing callee of a delivered OUTGOING call with a matching id can answer.
     */
    public void answer(UUID player, UUID callId, long now) {
        Session s = occupied.get(player);
        if (s == null || !s.id.equals(callId) || !s.callee.equals(player) || s.state != State.OUTGOING || !s.delivered) {
            return;
        }
        Person a = port.person(s.caller);
        Person b = port.person(s.callee);
        // An offline party ends the call outright; a missing phone, service or balance is treated
        // as a rejection, sending the caller to voicemail.
        if (!a.online || !b.online) {
            end(s, now);
        } else if (!a.phone || !b.phone || !a.service || !b.service || !a.hasTime() || !b.hasTime()) {
            reject(player, callId, now);
        } else {
            s.state = State.ACTIVE;
            routesDirty = true;
            s.lastTick = now;
            s.lastSync = now;
            s.elapsed = 0L;
            // The smaller balance limits the call; it is negative only when both are unlimited.
            s.remaining = minimumRemaining(a, b);
            emitBoth(s, State.ACTIVE);
            publish(now);
        }
    }

    /**
     * Frees the callee and sends the caller to voicemail without recording a missed call.
     */
    public void reject(UUID player, UUID callId, long now) {
        Session s = occupied.get(player);
        if (s == null || !s.id.equals(callId) || !s.callee.equals(player) || s.state != State.OUTGOING) {
            return;
        }
        releaseRecipient(s, true);
        transition(s, State.VOICEMAIL, now, ANSWERING_MS);
        publish(now);
    }

    public void hangup(UUID player, UUID callId, long now) {
        Session s = occupied.get(player);
        if (s == null || !s.id.equals(callId)) {
            return;
        }
        // A ringing callee hanging up counts as a rejection; a caller hanging up while ringing
        // records a missed call and closes the callee's ringing view before ending.
        if (s.state == State.OUTGOING && s.callee.equals(player)) {
            reject(player, callId, now);
        } else {
            if (s.state == State.OUTGOING) {
                noteMissed(s);
                releaseRecipient(s, true);
            }
            end(s, now);
        }
    }

    /**
     * Only the player's own side is flagged; routes are rebuilt because a muted side gets no
     * route.
     */
    public void mute(UUID player, UUID callId, boolean muted, long now) {
        Session s = occupied.get(player);
        if (s == null || !s.id.equals(callId) || s.state != State.ACTIVE) {
            return;
        }
        if (s.caller.equals(player)) {
            s.callerMuted = muted;
        } else {
            s.calleeMuted = muted;
        }
        routesDirty = true;
        emit(s, player, State.ACTIVE);
        publish(now);
    }

    /**
     * Also clears the dial throttle so a reconnecting player can dial at once; a ringing call
     * counts as missed.
     */
    public void disconnect(UUID player, long now) {
        lastAttempts.remove(player);
        Session s = occupied.get(player);
        if (s != null) {
            if (s.state == State.OUTGOING) {
                noteMissed(s);
            }
            end(s, now);
        }
        publish(now);
    }

    public void tick(long now) {
        if (sessions.isEmpty()) {
            return;
        }
        // Iterates a copy because close removes sessions from the map mid-loop.
        for (Session s : new ArrayList<>(sessions.values())) {
            // Only live states re-query the Port; finished ones use dial-time snapshots, so the
            // callee going offline no longer matters.
            boolean needsWorld = s.state == State.ACTIVE || s.state == State.OUTGOING;
            Person a = needsWorld ? port.person(s.caller) : s.callerInfo;
            Person b = needsWorld ? port.person(s.callee) : s.calleeInfo;
            // After end the state is ENDED, so the branches below are skipped and only the
            // deadline switch applies.
            if (!a.online || needsWorld && !b.online) {
                end(s, now);
            }
            if (s.state == State.ACTIVE) {
                if (!a.phone || !b.phone || !a.service || !b.service) {
                    transition(s, State.NO_SIGNAL, now, 9_200L);
                } else if (!a.hasTime() || !b.hasTime()) {
                    end(s, now);
                } else {
                    // Billing is capped by each finite balance: lastTick 1000, now 1600, caller
                    // has 400 left, callee unlimited (-1) gives millis 400 charged to both.
                    long millis = Math.max(0L, now - s.lastTick);
                    if (a.remainingMillis >= 0L) {
                        millis = Math.min(millis, a.remainingMillis);
                    }
                    if (b.remainingMillis >= 0L) {
                        millis = Math.min(millis, b.remainingMillis);
                    }
                    port.charge(s.caller, millis);
                    port.charge(s.callee, millis);
                    s.elapsed += millis;
                    s.lastTick = now;
                    // Remaining is taken from the balances read before charging, then reduced by
                    // millis; in the example min is 400, minus 400 gives 0, which ends the call.
                    s.remaining = minimumRemaining(a, b);
                    if (s.remaining >= 0L) {
                        s.remaining = Math.max(0L, s.remaining - millis);
                    }
                    if (s.remaining == 0L) {
                        end(s, now);
                    } else if (now - s.lastSync >= 1_000L) {
                        emitBoth(s, State.ACTIVE);
                        s.lastSync = now;
                    }
                }
            } else if (s.state == State.OUTGOING) {
                if (!a.service || !a.phone) {
                    releaseRecipient(s, true);
                    transition(s, State.NO_SIGNAL, now, 9_200L);
                } else if (!a.hasTime()) {
                    releaseRecipient(s, true);
                    end(s, now);
                } else if (!b.service || !b.hasTime() || (s.delivered && !b.phone)) {
                    releaseRecipient(s, true);
                    transition(s, State.VOICEMAIL, now, ANSWERING_MS);
                }
            }
            // ACTIVE has no deadline; each other state times out into the next, e.g. VOICEMAIL
            // lasts 7,132 ms, then VOICEMAIL_END 2,650 ms, then close.
            if (s.state != State.ACTIVE && now >= s.deadline) {
                switch (s.state) {
                    case OUTGOING -> {
                        noteMissed(s);
                        releaseRecipient(s, true);
                        transition(s, State.VOICEMAIL, now, ANSWERING_MS);
                    }
                    // NO_* states go to ENDED, which closes END_MS later, so NO_QUOTA lasts 3,700
                    // + 650 ms in total.
                    case NO_SIGNAL, NO_SERVICE, NO_QUOTA -> end(s, now);
                    case VOICEMAIL -> transition(s, State.VOICEMAIL_END, now, 2_650L);
                    case VOICEMAIL_END, ENDED -> close(s);
                    default -> {
                    }
                }
            }
        }
        publish(now);
    }

    /**
     * Leaving ACTIVE dirties routes; NO_SIGNAL reaches both sides when delivered, and every other
     * state only the caller.
     */
    private void transition(Session s, State state, long now, long duration) {
        if (s.state == State.ACTIVE) {
            routesDirty = true;
        }
        s.state = state;
        s.deadline = now + duration;
        if (state == State.NO_SIGNAL && s.delivered) {
            emitBoth(s, state);
        } else {
            emit(s, s.caller, state);
        }
    }

    private void end(Session s, long now) {
        // Idempotent, and VOICEMAIL_END is skipped so the voicemail tail still plays out.
        if (s.state == State.ENDED || s.state == State.CLOSED || s.state == State.VOICEMAIL_END) {
            return;
        }
        s.state = State.ENDED;
        routesDirty = true;
        s.deadline = now + END_MS;
        emitBoth(s, State.ENDED);
        publish(now);
    }

    /**
     * Removes occupied entries only when they still point at this session.
     */
    private void close(Session s) {
        emitBoth(s, State.CLOSED);
        occupied.remove(s.caller, s);
        occupied.remove(s.callee, s);
        sessions.remove(s.id);
        s.state = State.CLOSED;
    }

    private void releaseRecipient(Session s, boolean clearClient) {
        if (s.delivered && clearClient) {
            emit(s, s.callee, State.CLOSED);
        }
        occupied.remove(s.callee, s);
        s.delivered = false;
    }

    /**
     * Records at most one missed call per session, using the caller's dial-time name and number.
     */
    private void noteMissed(Session s) {
        if (!s.missed) {
            port.missed(s.callee, s.callerInfo.name + " (" + s.callerInfo.number + ")");
            s.missed = true;
        }
    }

    private void emitBoth(Session s, State state) {
        emit(s, s.caller, state);
        if (s.delivered) {
            emit(s, s.callee, state);
        }
    }

    /**
     * Peer details and the mute flag are taken from the player's side; elapsed is shared.
     */
    private void emit(Session s, UUID player, State state) {
        boolean caller = player.equals(s.caller);
        Person peer = caller ? s.calleeInfo : s.callerInfo;
        port.emit(player, new View(
                s.id,
                caller ? s.callee : s.caller,
                peer.name,
                peer.number,
                state,
                s.elapsed,
                caller ? s.callerMuted : s.calleeMuted
        ));
    }

    private void publish(long now) {
        if (!routesDirty && now - lastRoutePublish < ROUTE_REFRESH_MS) {
            return;
        }
        routesDirty = false;
        lastRoutePublish = now;
        Map<UUID, Route> routes = new HashMap<>();
        for (Session s : sessions.values()) {
            if (s.state != State.ACTIVE) {
                continue;
            }
            // Routes expire no later than the remaining call time allows
            long remaining = s.remaining < 0L ? -1L : Math.max(0L, s.remaining - Math.max(0L, now - s.lastTick));
            long lease = remaining < 0L ? ROUTE_LEASE_MS : Math.min(ROUTE_LEASE_MS, remaining);
            // A muted side gets no route, so their audio is not forwarded.
            if (!s.callerMuted) {
                routes.put(s.caller, new Route(s.callee, s.id, now + lease));
            }
            if (!s.calleeMuted) {
                routes.put(s.callee, new Route(s.caller, s.id, now + lease));
            }
        }
        port.routes(Map.copyOf(routes));
    }

    /**
     * Drops every session without emitting views and pushes an empty route map.
     */
    public void clear() {
        sessions.clear();
        occupied.clear();
        lastAttempts.clear();
        routesDirty = true;
        port.routes(Map.of());
    }

    /**
     * remaining stays -1 until answered and is only read for ACTIVE sessions.
     */
    private static final class Session {
        final UUID id = UUID.randomUUID();
        final UUID caller;
        final UUID callee;
        final Person callerInfo;
        final Person calleeInfo;
        State state;
        boolean delivered;
        boolean callerMuted;
        boolean calleeMuted;
        boolean missed;
        long deadline;
        long elapsed;
        long lastTick;
        long lastSync;
        long remaining = -1L;

        Session(UUID caller, UUID callee, Person callerInfo, Person calleeInfo, long now) {
            this.caller = caller;
            this.callee = callee;
            this.callerInfo = callerInfo;
            this.calleeInfo = calleeInfo;
            this.lastTick = now;
        }
    }

    private static long minimumRemaining(Person a, Person b) {
        if (a.remainingMillis < 0L) {
            return b.remainingMillis;
        }
        if (b.remainingMillis < 0L) {
            return a.remainingMillis;
        }
        return Math.min(a.remainingMillis, b.remainingMillis);
    }
}
