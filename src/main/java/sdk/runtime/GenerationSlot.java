/*
 * Guards one runtime instance's shared state behind a generation number: a published manager, a
 * current owner, three stored jobs and a query. Every state-changing method runs under the
 * object's monitor. Calls name the generation they belong to and are refused with false, null or
 * an unaccepted result when it differs from the current one. detach moves to a higher generation
 * and clears everything. Writes follow a reserve-then-set pattern: a reserve method bumps a
 * per-field counter and hands back a token, and the matching set method succeeds only if no later
 * reservation, take or detach has moved that counter.
 */
package sdk.runtime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GenerationSlot<M, R, J, Q> {
    /**
     * Current generation; only detach changes it, and only upward.
     */
    public long generation;
    public M manager;
    /**
     * Set by register while no manager is published and by setManagerReady, cleared by detach;
     * reserveJob requires it.
     */
    public boolean managerReady;
    public R owner;
    /**
     * Highest lease sequence accepted by acquireOwner or leave. Starting at Long.MIN_VALUE lets
     * any larger first sequence through, while MIN_VALUE itself is never accepted.
     */
    public long leaseSequence = Long.MIN_VALUE;
    public J homeJob;
    public J roomJob;
    public J tokenJob;
    public Q homeQuery;
    /**
     * jobTokens, roomTokens, joinEpoch, queryTokens and publishTokens are the counters behind
     * reserveJob/setHomeJob, reserveRoom/setRoomJob, reserveToken/setTokenJob,
     * reserveQuery/setHomeQuery and reservePublication/publishManager; a set call succeeds only
     * while its reservation's token still equals the counter.
     */
    public long jobTokens;
    public long roomTokens;
    /**
     * Bumped on every owner change (acquireOwner, leave, compareAndSetOwner, releaseOwner,
     * detach), so a RoomCommitLease taken before the change fails in commitLease.
     */
    public long ownerEpoch;
    public long joinEpoch;
    public long queryTokens;
    public long publishTokens;
    public boolean joinable;

    // Default-argument constructor: bit 0 of the mask selects generation 0.
    public GenerationSlot(long generation, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0L : generation);
    }

    public GenerationSlot(long generation) {
        this.generation = generation;
    }

    /**
     * True only for the current generation with managerReady set; a stale generation reads as not
     * ready rather than failing.
     */
    public synchronized boolean isManagerReady(long generation) {
        return generation == this.generation && managerReady;
    }

    /**
     * Returns null for a stale generation, so callers cannot tell that apart from a slot with
     * nothing published.
     */
    public synchronized M getManager(long generation) {
        return generation == this.generation ? manager : null;
    }

    // The names the runtime reads these under; isCurrent compares the published manager by identity.
    public boolean isActive(long generation) { return isManagerReady(generation); }
    public M runtime(long generation) { return getManager(generation); }
    /**
     * For a stale generation getManager yields null, so a null manager argument then compares
     * equal and returns true.
     */
    public synchronized boolean isCurrent(long generation, M manager) { return getManager(generation) == manager; }

    /**
     * Accepted only when the reservation came from reservePublication in this generation, no later
     * reservePublication or detach has bumped publishTokens, and no manager is published yet. Of
     * two publishers holding tokens 1 and 2, only the holder of 2 can win, and only once. On
     * success it reports whether register had already marked the slot ready and the owner recorded
     * at that moment, read under the same lock.
     */
    public synchronized PublishResult<R> publishManager(PublicationReservation reservation, M manager) {
        Intrinsics.checkNotNullParameter(reservation, "reservation");
        Intrinsics.checkNotNullParameter(manager, "value");
        if (reservation.getGeneration() != generation
            || reservation.getToken() != publishTokens
            || this.manager != null) {
            return new PublishResult<>(false, false, null);
        }
        this.manager = manager;
        return new PublishResult<>(true, managerReady, owner);
    }

    /**
     * For the current generation, marks the slot ready only while no manager is published, and
     * returns the published manager, which may be null. Example: register before publishManager
     * sets managerReady, so the later publishManager reports homePending true.
     */
    public synchronized RegistrationResult<M> register(long generation) {
        if (generation != this.generation) {
            return new RegistrationResult<>(false, null);
        }
        if (manager == null) {
            managerReady = true;
        }
        return new RegistrationResult<>(true, manager);
    }

    /**
     * Accepted only with a lease sequence strictly larger than any accepted so far: after
     * acquireOwner(g, 5, r), leave(g, 5) is refused and leave(g, 6) succeeds. On success it clears
     * the owner and bumps roomTokens and ownerEpoch so pending room reservations and commit leases
     * fail, then returns the manager and the detached room job.
     */
    public synchronized LeaveResult<M, J> leave(long generation, long leaseSequence) {
        if (generation != this.generation || leaseSequence <= this.leaseSequence) {
            return new LeaveResult<>(false, null, null);
        }
        this.leaseSequence = leaseSequence;
        owner = null;
        roomTokens++;
        ownerEpoch++;
        // Taken and cleared inside the lock, so only this caller receives the room job.
        J cancel = roomJob;
        roomJob = null;
        return new LeaveResult<>(true, manager, cancel);
    }

    /**
     * Shares leaseSequence with leave, so an acquire carrying an older sequence than an accepted
     * leave is refused. Replaces any existing owner without checking it and bumps roomTokens and
     * ownerEpoch, invalidating the previous owner's reservations and leases; roomJob is left in
     * place.
     */
    public synchronized RegistrationResult<M> acquireOwner(long generation, long leaseSequence, R request) {
        Intrinsics.checkNotNullParameter(request, "request");
        if (generation != this.generation || leaseSequence <= this.leaseSequence) {
            return new RegistrationResult<>(false, null);
        }
        this.leaseSequence = leaseSequence;
        owner = request;
        roomTokens++;
        ownerEpoch++;
        return new RegistrationResult<>(true, manager);
    }

    public RegistrationResult<M> enter(long generation, long leaseSequence, R request) { return acquireOwner(generation, leaseSequence, request); }

    /**
     * Swaps only if the current owner is the same object as expected, compared by reference, not
     * equals. roomTokens and leaseSequence are untouched, so room reservations survive, but commit
     * leases fail because ownerEpoch moves.
     */
    public synchronized boolean compareAndSetOwner(long generation, R expected, R update) {
        Intrinsics.checkNotNullParameter(expected, "expected");
        Intrinsics.checkNotNullParameter(update, "updated");
        if (generation != this.generation || owner != expected) {
            return false;
        }
        owner = update;
        ownerEpoch++;
        return true;
    }

    /**
     * A null owner argument clears whatever owner is set; a non-null one must be the identical
     * object. Unlike leave, this leaves roomTokens, roomJob and leaseSequence alone.
     */
    public synchronized boolean releaseOwner(long generation, R owner) {
        if (generation != this.generation || owner != null && this.owner != owner) {
            return false;
        }
        this.owner = null;
        ownerEpoch++;
        return true;
    }

    /**
     * Null both for a stale generation and when no owner is held.
     */
    public synchronized R getOwner(long generation) {
        return generation == this.generation ? owner : null;
    }

    public R roomRecovery(long generation) { return getOwner(generation); }

    /**
     * Requires the caller's manager to be the very instance published here, and the slot to be
     * ready. The reservation carries the home job present at reservation time, so the caller sees
     * which job setHomeJob would replace.
     */
    public synchronized Reservation<J> reserveJob(long generation, M owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        if (generation != this.generation || manager != owner || !managerReady) {
            return null;
        }
        // Pre-increment: the first reservation after construction gets token 1, and any earlier
        // holder's token falls behind immediately.
        long token = ++jobTokens;
        return new Reservation<>(this.generation, token, homeJob);
    }

    /**
     * Only the current owner, compared by identity, may reserve. Each call invalidates every
     * earlier room reservation and any commit lease, since both check roomTokens.
     */
    public synchronized Reservation<J> reserveRoom(long generation, R owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        if (generation != this.generation || this.owner != owner) {
            return null;
        }
        long token = ++roomTokens;
        return new Reservation<>(this.generation, token, roomJob);
    }

    /**
     * Uses joinEpoch as its counter and needs both the identical published manager and the
     * joinable flag.
     */
    public synchronized Reservation<J> reserveToken(long generation, M owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        if (generation != this.generation || manager != owner || !joinable) {
            return null;
        }
        long token = ++joinEpoch;
        return new Reservation<>(this.generation, token, tokenJob);
    }

    /**
     * When a query is already stored, returns the current token without bumping it, so the earlier
     * reservation stays valid; only an empty slot bumps queryTokens. Example: with queryTokens at
     * 3 and no query, the call returns token 4; once a query is stored, repeated calls keep
     * returning 4.
     */
    public synchronized QueryReservation<Q> reserveQuery(long generation) {
        if (generation != this.generation) {
            return null;
        }
        if (homeQuery != null) {
            return new QueryReservation<>(this.generation, queryTokens, homeQuery);
        }
        long token = ++queryTokens;
        return new QueryReservation<>(this.generation, token, homeQuery);
    }

    /**
     * Snapshots ownerEpoch and roomTokens for the current owner; commitLease honours the lease
     * only while neither has moved and the owner is unchanged.
     */
    public synchronized RoomCommitLease<R> leaseRoomCommit(long generation, R owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        if (generation != this.generation || this.owner != owner) {
            return null;
        }
        return new RoomCommitLease<>(this.generation, ownerEpoch, roomTokens, owner);
    }

    /**
     * Runs the action while holding this object's monitor, so no owner change or room reservation
     * from another thread can interleave with it. If the action waits on another thread that needs
     * this slot, both stall. A rejected lease returns null, the same value an action that returns
     * null would yield.
     */
    public synchronized <T> T commitLease(RoomCommitLease<R> lease, Function0<? extends T> action) {
        Intrinsics.checkNotNullParameter(lease, "lease");
        Intrinsics.checkNotNullParameter(action, "commit");
        if (lease.getGeneration() != generation
            || lease.getOwnerToken() != ownerEpoch
            || lease.getWorkToken() != roomTokens
            || owner != lease.getOwner()) {
            return null;
        }
        return action.invoke();
    }

    /**
     * Refused once a manager is published in this generation; each call supersedes earlier
     * publication reservations.
     */
    public synchronized PublicationReservation reservePublication(long generation) {
        if (generation != this.generation || manager != null) {
            return null;
        }
        long token = ++publishTokens;
        return new PublicationReservation(this.generation, token);
    }

    /**
     * Succeeds only if no reserveJob, takeHomeJob or detach has run since the reservation. Manager
     * and readiness are not rechecked here.
     */
    public synchronized boolean setHomeJob(Reservation<J> reservation, J job) {
        Intrinsics.checkNotNullParameter(reservation, "reservation");
        Intrinsics.checkNotNullParameter(job, "job");
        if (reservation.getGeneration() != generation || reservation.getToken() != jobTokens) {
            return false;
        }
        homeJob = job;
        return true;
    }

    /**
     * roomTokens also moves on acquireOwner, leave and takeRoomJob, so an owner change between
     * reserveRoom and this call makes it fail.
     */
    public synchronized boolean setRoomJob(Reservation<J> reservation, J job) {
        Intrinsics.checkNotNullParameter(reservation, "reservation");
        Intrinsics.checkNotNullParameter(job, "job");
        if (reservation.getGeneration() != generation || reservation.getToken() != roomTokens) {
            return false;
        }
        roomJob = job;
        return true;
    }

    /**
     * Only reserveToken and detach move joinEpoch, so the latest token reservation stays usable
     * until the next one.
     */
    public synchronized boolean setTokenJob(Reservation<J> reservation, J job) {
        Intrinsics.checkNotNullParameter(reservation, "reservation");
        Intrinsics.checkNotNullParameter(job, "job");
        if (reservation.getGeneration() != generation || reservation.getToken() != joinEpoch) {
            return false;
        }
        tokenJob = job;
        return true;
    }

    /**
     * Can overwrite a stored query when the reservation came from reserveQuery while that query
     * was present, since its token still matches.
     */
    public synchronized boolean setHomeQuery(QueryReservation<Q> reservation, Q query) {
        Intrinsics.checkNotNullParameter(reservation, "reservation");
        Intrinsics.checkNotNullParameter(query, "query");
        if (reservation.getGeneration() != generation || reservation.getToken() != queryTokens) {
            return false;
        }
        homeQuery = query;
        return true;
    }

    /**
     * Unlike register, sets readiness whether or not a manager is published.
     */
    public synchronized boolean setManagerReady(long generation, boolean ready) {
        if (generation != this.generation) {
            return false;
        }
        managerReady = ready;
        return true;
    }

    /**
     * The flag gates reserveToken; detach resets it to false.
     */
    public synchronized boolean setJoinable(long generation, boolean joinable) {
        if (generation != this.generation) {
            return false;
        }
        this.joinable = joinable;
        return true;
    }

    /**
     * Bumps jobTokens before detaching, so a reserveJob issued earlier can no longer install a job
     * into the emptied slot.
     */
    public synchronized J takeHomeJob(long generation) {
        if (generation != this.generation) {
            return null;
        }
        jobTokens++;
        J job = homeJob;
        homeJob = null;
        return job;
    }

    /**
     * Bumping roomTokens here also voids any outstanding RoomCommitLease.
     */
    public synchronized J takeRoomJob(long generation) {
        if (generation != this.generation) {
            return null;
        }
        roomTokens++;
        J job = roomJob;
        roomJob = null;
        return job;
    }

    public synchronized boolean isJoinable(long generation) {
        return generation == this.generation && joinable;
    }

    public boolean hasPendingRecovery(long generation) { return isJoinable(generation); }

    /**
     * Clears the query only if the caller passes the identical stored instance, and bumps
     * queryTokens so reservations taken while it was present can no longer set one.
     */
    public synchronized boolean releaseHomeQuery(long generation, Q query) {
        Intrinsics.checkNotNullParameter(query, "expected");
        if (generation != this.generation || homeQuery != query) {
            return false;
        }
        queryTokens++;
        homeQuery = null;
        return true;
    }

    public J detachHomeJob(long generation) { return takeHomeJob(generation); }
    public J detachRoomJob(long generation) { return takeRoomJob(generation); }
    public DetachSnapshot<M, J, Q> reset(long nextGeneration) { return detach(nextGeneration); }

    /**
     * Throws IllegalArgumentException unless nextGeneration is strictly greater; from generation
     * 3, detach(3) fails and detach(4) succeeds. The snapshot is built before clearing, so the
     * caller receives the manager, jobs and query the slot held; the owner is cleared but not
     * returned.
     */
    public synchronized DetachSnapshot<M, J, Q> detach(long nextGeneration) {
        if (nextGeneration <= generation) {
            throw new IllegalArgumentException("generation must increase");
        }
        DetachSnapshot<M, J, Q> snapshot = new DetachSnapshot<>(manager, homeJob, roomJob, tokenJob, homeQuery);
        generation = nextGeneration;
        manager = null;
        managerReady = false;
        owner = null;
        // Reset so the new generation accepts lease sequences afresh, including values already
        // used in the old one.
        leaseSequence = Long.MIN_VALUE;
        homeJob = null;
        roomJob = null;
        tokenJob = null;
        homeQuery = null;
        joinable = false;
        // Bumping every counter as well means tokens held from before detach fail the token
        // comparison too, not only the generation check.
        jobTokens++;
        roomTokens++;
        ownerEpoch++;
        joinEpoch++;
        queryTokens++;
        publishTokens++;
        return snapshot;
    }

    /**
     * Immutable ticket from reserveJob, reserveRoom or reserveToken. generation and token are
     * checked by the matching set method, and previous is the job stored when it was issued.
     * Equality and hashing cover all three fields.
     */
    public static final class Reservation<J> {
        public final long generation;
        public final long token;
        public final J previous;

        public Reservation(long generation, long token, J previous) {
            this.generation = generation;
            this.token = token;
            this.previous = previous;
        }

        public final long getGeneration() {
            return generation;
        }

        public final long getToken() {
            return token;
        }

        public final J getPrevious() {
            return previous;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Reservation)) return false;
            var that = (Reservation<?>) other;
            if (this.generation != that.generation) return false;
            if (this.token != that.token) return false;
            if (!Intrinsics.areEqual(this.previous, that.previous)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.generation);
            result = result * 31 + Long.hashCode(this.token);
            result = result * 31 + (this.previous == null ? 0 : this.previous.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "Reservation(" +
              "generation=" + this.generation + ", " +
              "token=" + this.token + ", " +
              "previous=" + this.previous + ")";
        }
    }

    /**
     * existing is non-null only when reserveQuery found a stored query, in which case the token
     * was not advanced.
     */
    public static final class QueryReservation<Q> {
        public final long generation;
        public final long token;
        public final Q existing;

        public QueryReservation(long generation, long token, Q existing) {
            this.generation = generation;
            this.token = token;
            this.existing = existing;
        }

        public final long getGeneration() {
            return generation;
        }

        public final long getToken() {
            return token;
        }

        public final Q getExisting() {
            return existing;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof QueryReservation)) return false;
            var that = (QueryReservation<?>) other;
            if (this.generation != that.generation) return false;
            if (this.token != that.token) return false;
            if (!Intrinsics.areEqual(this.existing, that.existing)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.generation);
            result = result * 31 + Long.hashCode(this.token);
            result = result * 31 + (this.existing == null ? 0 : this.existing.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "QueryReservation(" +
              "generation=" + this.generation + ", " +
              "token=" + this.token + ", " +
              "existing=" + this.existing + ")";
        }
    }

    /**
     * Holds what the slot contained just before detach cleared it; any field may be null.
     */
    public static final class DetachSnapshot<M, J, Q> {
        public final M manager;
        public final J homeJob;
        public final J roomJob;
        public final J tokenJob;
        public final Q homeQuery;

        public DetachSnapshot(
            M manager,
            J homeJob,
            J roomJob,
            J tokenJob,
            Q homeQuery
        ) {
            this.manager = manager;
            this.homeJob = homeJob;
            this.roomJob = roomJob;
            this.tokenJob = tokenJob;
            this.homeQuery = homeQuery;
        }

        public final M getManager() {
            return manager;
        }

        public final J getHomeJob() {
            return homeJob;
        }

        public final J getRoomJob() {
            return roomJob;
        }

        public final J getTokenJob() {
            return tokenJob;
        }

        public final Q getHomeQuery() {
            return homeQuery;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DetachSnapshot)) return false;
            var that = (DetachSnapshot<?, ?, ?>) other;
            if (!Intrinsics.areEqual(this.manager, that.manager)) return false;
            if (!Intrinsics.areEqual(this.homeJob, that.homeJob)) return false;
            if (!Intrinsics.areEqual(this.roomJob, that.roomJob)) return false;
            if (!Intrinsics.areEqual(this.tokenJob, that.tokenJob)) return false;
            if (!Intrinsics.areEqual(this.homeQuery, that.homeQuery)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = this.manager == null ? 0 : this.manager.hashCode();
            result = result * 31 + (this.homeJob == null ? 0 : this.homeJob.hashCode());
            result = result * 31 + (this.roomJob == null ? 0 : this.roomJob.hashCode());
            result = result * 31 + (this.tokenJob == null ? 0 : this.tokenJob.hashCode());
            result = result * 31 + (this.homeQuery == null ? 0 : this.homeQuery.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "Detach(" +
              "manager=" + this.manager + ", " +
              "homeJob=" + this.homeJob + ", " +
              "roomJob=" + this.roomJob + ", " +
              "tokenJob=" + this.tokenJob + ", " +
              "homeQuery=" + this.homeQuery + ")";
        }
    }

    /**
     * Ticket for one publishManager attempt; it carries no previous value because
     * reservePublication requires the slot to hold no manager.
     */
    public static final class PublicationReservation {
        public final long generation;
        public final long token;

        public PublicationReservation(long generation, long token) {
            this.generation = generation;
            this.token = token;
        }

        public final long getGeneration() {
            return generation;
        }

        public final long getToken() {
            return token;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PublicationReservation)) return false;
            var that = (PublicationReservation) other;
            if (this.generation != that.generation) return false;
            if (this.token != that.token) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.generation);
            result = result * 31 + Long.hashCode(this.token);
            return result;
        }

        @Override
        public final String toString() {
            return "PublicationReservation(" +
              "generation=" + this.generation + ", " +
              "token=" + this.token + ")";
        }
    }

    /**
     * Returned by register and acquireOwner; manager is null when refused or when nothing is
     * published yet.
     */
    public static final class RegistrationResult<M> {
        public final boolean accepted;
        public final M manager;

        public RegistrationResult(boolean accepted, M manager) {
            this.accepted = accepted;
            this.manager = manager;
        }

        public final boolean getAccepted() {
            return accepted;
        }

        public final boolean isAccepted() { return accepted; }

        public final M getManager() {
            return manager;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RegistrationResult)) return false;
            var that = (RegistrationResult<?>) other;
            if (this.accepted != that.accepted) return false;
            if (!Intrinsics.areEqual(this.manager, that.manager)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Boolean.hashCode(this.accepted);
            result = result * 31 + (this.manager == null ? 0 : this.manager.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "Registration(" +
              "accepted=" + this.accepted + ", " +
              "manager=" + this.manager + ")";
        }
    }

    /**
     * homePending carries managerReady and roomRequest the owner at the moment publishManager
     * succeeded; on refusal they are false and null.
     */
    public static final class PublishResult<R> {
        public final boolean accepted;
        public final boolean homePending;
        public final R roomRequest;

        public PublishResult(boolean accepted, boolean homePending, R roomRequest) {
            this.accepted = accepted;
            this.homePending = homePending;
            this.roomRequest = roomRequest;
        }

        public final boolean getAccepted() {
            return accepted;
        }

        public final boolean getHomePending() {
            return homePending;
        }

        public final boolean isAccepted() { return accepted; }
        public final boolean isHomePending() { return homePending; }

        public final R getRoomRequest() {
            return roomRequest;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PublishResult)) return false;
            var that = (PublishResult<?>) other;
            if (this.accepted != that.accepted) return false;
            if (this.homePending != that.homePending) return false;
            if (!Intrinsics.areEqual(this.roomRequest, that.roomRequest)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Boolean.hashCode(this.accepted);
            result = result * 31 + Boolean.hashCode(this.homePending);
            result = result * 31 + (this.roomRequest == null ? 0 : this.roomRequest.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "Publication(" +
              "accepted=" + this.accepted + ", " +
              "homePending=" + this.homePending + ", " +
              "roomRequest=" + this.roomRequest + ")";
        }
    }

    /**
     * roomJob is the job leave removed from the slot; on refusal every field is false or null.
     */
    public static final class LeaveResult<M, J> {
        public final boolean accepted;
        public final M manager;
        public final J roomJob;

        public LeaveResult(boolean accepted, M manager, J roomJob) {
            this.accepted = accepted;
            this.manager = manager;
            this.roomJob = roomJob;
        }

        public final boolean getAccepted() {
            return accepted;
        }

        public final boolean isAccepted() { return accepted; }

        public final M getManager() {
            return manager;
        }

        public final J getRoomJob() {
            return roomJob;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LeaveResult)) return false;
            var that = (LeaveResult<?, ?>) other;
            if (this.accepted != that.accepted) return false;
            if (!Intrinsics.areEqual(this.manager, that.manager)) return false;
            if (!Intrinsics.areEqual(this.roomJob, that.roomJob)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Boolean.hashCode(this.accepted);
            result = result * 31 + (this.manager == null ? 0 : this.manager.hashCode());
            result = result * 31 + (this.roomJob == null ? 0 : this.roomJob.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "LeaveRegistration(" +
              "accepted=" + this.accepted + ", " +
              "manager=" + this.manager + ", " +
              "roomJob=" + this.roomJob + ")";
        }
    }

    /**
     * ownerToken holds ownerEpoch and workToken holds roomTokens as read by leaseRoomCommit.
     * commitLease compares both and checks the owner by identity, while equals here uses equals on
     * the owner.
     */
    public static final class RoomCommitLease<R> {
        public final long generation;
        public final long ownerToken;
        public final long workToken;
        public final R owner;

        public RoomCommitLease(long generation, long ownerToken, long workToken, R owner) {
            this.generation = generation;
            this.ownerToken = ownerToken;
            this.workToken = workToken;
            this.owner = owner;
        }

        public final long getGeneration() {
            return generation;
        }

        public final long getOwnerToken() {
            return ownerToken;
        }

        public final long getWorkToken() {
            return workToken;
        }

        public final R getOwner() {
            return owner;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RoomCommitLease)) return false;
            var that = (RoomCommitLease<?>) other;
            if (this.generation != that.generation) return false;
            if (this.ownerToken != that.ownerToken) return false;
            if (this.workToken != that.workToken) return false;
            if (!Intrinsics.areEqual(this.owner, that.owner)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            int result = Long.hashCode(this.generation);
            result = result * 31 + Long.hashCode(this.ownerToken);
            result = result * 31 + Long.hashCode(this.workToken);
            result = result * 31 + (this.owner == null ? 0 : this.owner.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "RoomCommitLease(" +
              "generation=" + this.generation + ", " +
              "ownerToken=" + this.ownerToken + ", " +
              "workToken=" + this.workToken + ", " +
              "owner=" + this.owner + ")";
        }
    }
}
