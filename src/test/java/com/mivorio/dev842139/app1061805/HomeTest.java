/*
 * Launches Home000 under Robolectric, checks through its list's adapter that four screens are
 * listed by label, then taps the last row and reads the next started intent to see which screen
 * class it opens.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void listsTheScreensByLabelAndOpensTheOneTapped() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);

        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Podcast Player", list.getAdapter().getItem(0));
        assertEquals("Website", list.getAdapter().getItem(3));

        // No row view is passed here; position 3 and id 3 select the fourth label, "Website".
        list.performItemClick(null, 3, 3);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev842139.app1061805.Website796585", started.getComponent().getClassName());
    }
}
