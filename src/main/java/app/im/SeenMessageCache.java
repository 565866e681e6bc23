package app.im;

import R4.g_2;
import R4.l_2;

import X4.e_2;

import a5.s_2;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class SeenMessageCache {
    public final int capacity;
    public final LinkedHashSet<String> seenKeys;

    public SeenMessageCache(int capacity, int mask, g_2 marker) {
        // When bit 1 of mask is set, the capacity argument is ignored and 512 is used.
        this((mask & 1) != 0 ? 512 : capacity);
    }

    public SeenMessageCache(int capacity) {
        this.capacity = capacity;
        this.seenKeys = new LinkedHashSet<>();
    }

    // Returns false when the message was already seen; evicts the oldest keys beyond capacity.
    public final synchronized boolean markSeen(String roomId, String messageId) {
        l_2.f(roomId, "roomId");
        l_2.f(messageId, "messageId");
        if (s_2.r(messageId)) {
            return true;
        }
        // Room r1 and message m7 give key r1|m7, so the same message id counts separately per
        // room.
        String key = roomId + "|" + messageId;
        if (!this.seenKeys.add(key)) {
            return false;
        }
        while (this.seenKeys.size() > e_2.c(this.capacity, 1)) {
            // LinkedHashSet iterates in insertion order, so the first element is the oldest key.
            Iterator<String> it = this.seenKeys.iterator();
            l_2.e(it, "iterator(...)");
            it.next();
            it.remove();
        }
        return true;
    }
}
