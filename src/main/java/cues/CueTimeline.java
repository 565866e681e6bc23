package cues;

import androidx.media3.common.text.Cue;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.webvtt.WebvttCueInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A Subtitle that determines the Cues given a list of WebvttCueInfo entries
 */
public final class CueTimeline implements Subtitle {

    public final List<WebvttCueInfo> cues;

    /**
     * Start and end times of all cues concatenated into a single array. The start time of the cue
     * at index {@code i} is at position {@code 2 * i} and its end time is at position {@code 2 * i +
     * 1} in the array.
     */
    public final long[] bounds;
    public final long[] sortedBounds;

    /**
     * Copies the list so later changes to the caller's list do not alter the timeline; the stored
     * view is read-only.
     */
    public CueTimeline(List<WebvttCueInfo> cues) {
        this.cues = Collections.unmodifiableList(new ArrayList<>(cues));
        // Two slots per cue, so the array length is always twice the cue count.
        bounds = new long[2 * cues.size()];
        for (int i = 0; i < cues.size(); i++) {
            WebvttCueInfo cueAtRegionIndex = cues.get(i);
            int offset = i * 2;
            bounds[offset] = cueAtRegionIndex.startTimeUs;
            bounds[offset + 1] = cueAtRegionIndex.endTimeUs;
        }
        // Sorted copy with duplicates kept, so the event count stays 2 * cue count. For cues [0,5)
        // and [2,8), bounds is {0,5,2,8} and sortedBounds is {0,2,5,8}.
        sortedBounds = Arrays.copyOf(bounds, bounds.length);
        Arrays.sort(sortedBounds);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        int index =
                Util.binarySearchCeil(sortedBounds, timeUs, /* inclusive= */ false, /* stayInBounds= */ false);
        // An index at or past the end means no event lies after timeUs, reported as -1.
        return index < sortedBounds.length ? index : -1;
    }

    @Override
    public long getEventTime(int i) {
        // Event indexes must be in [0, getEventTimeCount()).
        Assertions.checkArgument(i >= 0);
        Assertions.checkArgument(i < sortedBounds.length);
        return sortedBounds[i];
    }

    @Override
    public int getEventTimeCount() {
        return sortedBounds.length;
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        List<Cue> currentCues = new ArrayList<>();
        List<WebvttCueInfo> bottomCues = new ArrayList<>();
        for (int i = 0; i < cues.size(); i++) {
            // Half-open interval: a cue is shown from its start time up to but not including its
            // end time. At time 5, [0,5) is excluded while [2,8) is included.
            if (bounds[i * 2] <= timeUs && timeUs < bounds[i * 2 + 1]) {
                WebvttCueInfo cueAtRegionIndex = cues.get(i);
                // Cues whose line equals this value are collected for bottom stacking instead of
                // being returned unchanged.
                if (cueAtRegionIndex.cue.line == Cue.DIMEN_UNSET) {
                    bottomCues.add(cueAtRegionIndex);
                } else {
                    currentCues.add(cueAtRegionIndex.cue);
                }
            }
        }
        // Cues without a line are stacked upward from the bottom, ordered by start time.
        Collections.sort(bottomCues, (a, b) -> Long.compare(a.startTimeUs, b.startTimeUs));
        // The earliest-starting bottom cue gets line -1, the next -2, and so on upward.
        for (int i = 0; i < bottomCues.size(); i++) {
            currentCues.add(
                            bottomCues
                                    .get(i)
                                    .cue
                                    .buildUpon()
                                    .setLine(-i - 1, Cue.LINE_TYPE_NUMBER)
                                    .build());
        }
        return currentCues;
    }
}
