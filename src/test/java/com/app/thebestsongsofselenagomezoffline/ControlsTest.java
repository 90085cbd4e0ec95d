/*
 * Checks two small UI pieces on a 360dp-wide xxhdpi screen. The column grid manager keeps its
 * starting span count until its RecyclerView is laid out with a width, then derives the count from
 * that width. The custom checkbox preference lifts the single-line limit from its title when
 * bound.
 */
package com.app.thebestsongsofselenagomezoffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ControlsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSpanCountFollowsTheWidthOnceLaidOut() {
        RecyclerView view = new RecyclerView(app);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(app, 2);
        view.setLayoutManager(layoutManager);
        // Attached but not yet measured, the view has no width, so the starting 2 is kept.
        layoutManager.onAttachedToWindow(view);
        assertEquals(2, layoutManager.getSpanCount());

        // Measuring and laying out at 1600 px and then dispatching a global layout moves the count
        // to 3; attaching again afterwards keeps it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1600, 800);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, layoutManager.getSpanCount());
        layoutManager.onAttachedToWindow(view);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void theTitleMayWrapAfterBinding() {
        ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
        View item = LayoutInflater.from(themed).inflate(preference.getLayoutResource(), null);
        TextView title = item.findViewById(android.R.id.title);
        // Forcing a single line first shows that binding itself raises the limit to
        // Integer.MAX_VALUE lines.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
