/*
 * Delivers room events through a GenerationalExecutor and checks them against the binding that
 * current supplies when the queued task runs. Events are dropped if the executor was invalidated
 * after posting, or if the room or generation changed after posting. RoomBinding is the value pair
 * of room id and generation used for that comparison.
 */
package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * 把“当前房间”统一抽成一个门禁，只有房间和代数都与当前绑定一致的事件才会分发。
 */
public final class RoomEventGate {
    public final GenerationalExecutor dispatcher;
    public final Function0<RoomBinding> current;

    public RoomEventGate(GenerationalExecutor dispatcher, Function0<RoomBinding> current) {
        this.dispatcher = dispatcher;
        this.current = current;
    }

    public final void dispatchRoomEvent(String roomId, long generation, Function1<? super Map<String, ? extends Object>, Unit> deliver, Map<String, ? extends Object> payload) {
        // deliver is passed as post's message, so a null deliver is dropped before anything is
        // queued. The action receives deliver back as bound.
        dispatcher.post(deliver, new Function1<Function1<? super Map<String, ? extends Object>, Unit>, Unit>() {
            @Override
            public Unit invoke(Function1<? super Map<String, ? extends Object>, Unit> bound) {
                dispatch(bound);
                return Unit.INSTANCE;
            }

            public final void dispatch(Function1<? super Map<String, ? extends Object>, Unit> bound) {
                // The binding is read at run time, not post time, so a room switch between posting
                // and running is noticed here.
                RoomBinding binding = current.invoke();
                // 不属于当前房间或代数的事件直接丢弃。
                if (Intrinsics.areEqual(binding.getRoomId(), roomId) && binding.getGeneration() == generation) {
                    bound.invoke(payload);
                }
            }
        });
    }

    public static final class RoomBinding {
        public final String roomId;

        public final long generation;

        public RoomBinding(String roomId, long generation) {
            this.roomId = roomId;
            this.generation = generation;
        }

        public final long getGeneration() {
            return this.generation;
        }

        public final String getRoomId() {
            return this.roomId;
        }

        /**
         * Two bindings are equal when their room ids match, with two nulls counting as equal, and
         * their generations match.
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof RoomBinding)) {
                return false;
            }
            RoomBinding roomBinding = (RoomBinding)object;
            if (!Intrinsics.areEqual(this.roomId, roomBinding.roomId)) {
                return false;
            }
            if (this.generation != roomBinding.generation) {
                return false;
            }
            return true;
        }

        /**
         * Consistent with equals; a null room id hashes as 0.
         */
        public int hashCode() {
            int roomHash = this.roomId == null ? 0 : this.roomId.hashCode();
            return (31 * roomHash) + Long.hashCode(this.generation);
        }

        public String toString() {
            return "RoomBinding(roomId=" + this.roomId + ", generation=" + this.generation + ")";
        }
    }
}
