/*
 * Checks which WebVTT cues a timeline returns at a given time and how it steps through its event
 * times, using three cues whose times overlap.
 */
package cues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.media3.common.text.Cue;
import androidx.media3.extractor.text.webvtt.WebvttCueInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CueTimelineTest {
    @Test
    public void activeCuesWithoutLineStackFromTheBottomByStartTime() {
        // Only this cue sets a line, as a fraction, so it must come back as the same object, while
        // the two cues without a line are the ones restacked.
        Cue placed = new Cue.Builder().setText("placed").setLine(0.5f, Cue.LINE_TYPE_FRACTION).build();
        CueTimeline timeline = new CueTimeline(Arrays.asList(
                new WebvttCueInfo(placed, 0, 10),
                new WebvttCueInfo(new Cue.Builder().setText("late").build(), 3, 8),
                new WebvttCueInfo(new Cue.Builder().setText("early").build(), 2, 5)));

        // At time 4 all three cues are active (0–10, 2–5, 3–8); ordered by start time, "early" (2)
        // gets line -1 at the bottom and "late" (3) gets line -2 above it.
        List<Cue> cues = timeline.getCues(4);
        assertEquals(3, cues.size());
        assertSame(placed, cues.get(0));
        assertEquals("early", String.valueOf(cues.get(1).text));
        assertEquals(-1f, cues.get(1).line, 0f);
        assertEquals("late", String.valueOf(cues.get(2).text));
        assertEquals(-2f, cues.get(2).line, 0f);
        // At 5 the cue that ends at 5 is no longer returned, so an end time is exclusive.
        assertEquals(2, timeline.getCues(5).size());

        // After time 2 the next event is time 3, at index 2, which fits the sorted start and end
        // times 0, 2, 3, 5, 8, 10; past 10, the last end, there is no next event.
        assertEquals(2, timeline.getNextEventTimeIndex(2));
        assertEquals(3L, timeline.getEventTime(2));
        assertEquals(-1, timeline.getNextEventTimeIndex(10));
    }
}
