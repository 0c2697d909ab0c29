/*
 * Runs as a test so the launcher screen comes up under Robolectric. It lays out the playlist and
 * prints each row, the current track, the time and the state of four controls to standard output,
 * and asserts nothing.
 */
package com.valterio.djnofinasia.fulloffline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches the launcher activity Audio627813 under Robolectric, lets the services
 * it starts run, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        // The activity is built directly rather than through host.open; the Host is created first
        // and afterwards runs what the activity started.
        Audio627813 activity = Robolectric.buildActivity(Audio627813.class).setup().get();
        host.run();
        System.out.println("== " + activity.getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates its child rows only during layout, so it is measured and laid out
        // at 480 by 4000 pixels; only rows that fit in that height are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Numbers the rows from 1 in the order they were laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(" " + (i + 1) + ". " + text(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println("Play button " + state(activity.findViewById(R.id.play))
                + ", pause button " + state(activity.findViewById(R.id.pause))
                + ", shuffle " + state(activity.findViewById(R.id.indicator_shuffle))
                + ", repeat " + state(activity.findViewById(R.id.indicator_repeat)));
    }

    /**
     * Flattens a row to text. A TextView gives its own text; a group joins its visible, non-empty
     * children depth first with " | "; any other view gives an empty string. For example, a row
     * holding "A", a hidden subtitle and "3:00" becomes "A | 3:00".
     */
    private static String text(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder builder = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = text(group.getChildAt(i));
                if (!part.isEmpty() && group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    builder.append(builder.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Describes a control, for example "shown (disabled) [Play]", or returns "absent" when the
     * layout has no view with that id.
     */
    private static String state(View view) {
        if (view == null) {
            return "absent";
        }
        return (view.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (view.isEnabled() ? "" : " (disabled)")
                + (view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "");
    }
}
