/*
 * Checks small reusable view and preference classes under Robolectric, on a configured 480x320 dp
 * screen. attach gives a RecyclerView the full width of a fresh activity and a fixed 100 px
 * height, then idles the main looper so layout runs before the asserts. The grid tests read the
 * span count the layout manager chose, with the default settings and with the adaptive grid turned
 * off. The other tests check that a detached recycler drops its adapter, that a checkbox
 * preference title wraps once bound, and that Glide's decode format is the one configured for the
 * app.
 */
package com.valterio.djnofinasia.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The parts made for other code, each used as the README's example shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp")
public class PartsTest {

    private RecyclerView attach(RecyclerView recyclerView) {
        // setup() takes the plain activity through create, start and resume, so views added to it
        // are attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // MATCH_PARENT takes the activity's width, which the first test expects to be 480 px.
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(root);
        // Runs the pending layout pass, which sets the width and lets the manager choose its span
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void columnGridFollowsTheWidthWhenAdaptive() {
        // Reference width 320 px and preferred 2 give a target column of 160 px; 480 px fit 3.
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        // The second argument is the preferred column count that the adaptive rule starts from.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(manager);
        attach(recyclerView);
        assertEquals(480, recyclerView.getWidth());
        assertEquals(3, manager.getSpanCount());
        // Attached again, it still starts from the preferred count.
        ViewGroup root = (ViewGroup) recyclerView.getParent();
        root.removeView(recyclerView);
        // Adding the view back attaches it again, and idling runs the new layout.
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void columnGridKeepsThePreferredCountOtherwise() {
        // commit() writes at once, so the manager sees adaptive_grid off when it is attached.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adaptive_grid", false).commit();
        RecyclerView recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 2);
        recyclerView.setLayoutManager(manager);
        attach(recyclerView);
        // Stays at the preferred 2, even though 480 px would fit 3 columns of 160 px.
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(RuntimeEnvironment.getApplication());
        // An empty adapter, only so there is a non-null adapter to drop.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        attach(recyclerView);
        assertNotNull(recyclerView.getAdapter());
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The app theme is needed so the preference layout's theme attributes resolve when it is
        // inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Forced to one line first, so the assert shows that binding changed the line limit.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideAppliesTheConfigurationFromTheManifest() throws Exception {
        // The first Glide.get builds the singleton from the app's configuration; the private
        // decodeFormat field is then read by reflection.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
