/*
 * Keeps owners and canvases paired one to one through two identity maps, one per direction, so
 * keys match by reference, not equals. bind rewrites both maps and returns a Claim naming the
 * canvas the owner left and the owner that lost the canvas. getCanvas and unbind act on the
 * reverse entry only when it points back to the same owner.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

import java.util.IdentityHashMap;

/**
 * Tracks a one-to-one mapping between owners and render canvases.
 */
public final class OwnerCanvasRegistry<Owner, Canvas> {
    public final IdentityHashMap<Owner, Canvas> ownerToCanvas = new IdentityHashMap<>();
    public final IdentityHashMap<Canvas, Owner> canvasToOwner = new IdentityHashMap<>();

    /**
     * Result of binding an owner to a canvas, including anything that had to be replaced or detached.
     */
    public static final class Claim<Owner, Canvas> {
        public final Canvas previousCanvas;
        public final Owner displacedOwner;

        public Claim(Canvas previousCanvas, Owner displacedOwner) {
            this.previousCanvas = previousCanvas;
            this.displacedOwner = displacedOwner;
        }

        public Owner getDisplacedOwner() {
            return displacedOwner;
        }

        public Canvas getPreviousCanvas() {
            return previousCanvas;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Claim)) {
                return false;
            }
            Claim<?, ?> that = (Claim<?, ?>) other;
            if (!Intrinsics.areEqual(previousCanvas, that.previousCanvas)) {
                return false;
            }
            if (!Intrinsics.areEqual(displacedOwner, that.displacedOwner)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = (previousCanvas == null ? 0 : previousCanvas.hashCode()) * 31;
            return result + (displacedOwner != null ? displacedOwner.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "Claim(previousCanvas=" + previousCanvas + ", displacedOwner=" + displacedOwner + ")";
        }
    }

    public Claim<Owner, Canvas> bind(Owner owner, Canvas canvas) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Canvas existingCanvas = ownerToCanvas.get(owner);
        Owner existingOwner = canvasToOwner.get(canvas);
        // Already paired both ways: nothing changes, and the Claim repeats the current canvas with
        // no displaced owner.
        if (existingCanvas == canvas && existingOwner == owner) {
            return new Claim<>(existingCanvas, null);
        }
        Canvas previousCanvas = existingCanvas;
        // Frees the owner's old canvas only if it still points back to this owner, leaving another
        // owner's claim on it intact.
        if (previousCanvas != null && canvasToOwner.get(previousCanvas) == owner) {
            canvasToOwner.remove(previousCanvas);
        }
        Owner previousOwner = canvasToOwner.put(canvas, owner);
        // Example: with A↔c1 and B↔c2, bind(A, c2) frees c1, put returns B, B loses its forward
        // entry, A maps to c2, and the result is Claim(c1, B).
        if (previousOwner != null && previousOwner != owner) {
            ownerToCanvas.remove(previousOwner);
        }
        ownerToCanvas.put(owner, canvas);
        return new Claim<>(previousCanvas, previousOwner);
    }

    public Canvas getCanvas(Owner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Canvas canvas = ownerToCanvas.get(owner);
        if (canvas == null) {
            return null;
        }
        // A canvas since claimed by another owner yields null here.
        return canvasToOwner.get(canvas) == owner ? canvas : null;
    }

    public Canvas unbind(Owner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Canvas canvas = ownerToCanvas.remove(owner);
        if (canvas == null) {
            return null;
        }
        // The forward entry is removed and its canvas returned regardless, but the reverse entry
        // goes only if it still names this owner.
        if (canvasToOwner.get(canvas) == owner) {
            canvasToOwner.remove(canvas);
        }
        return canvas;
    }
}
