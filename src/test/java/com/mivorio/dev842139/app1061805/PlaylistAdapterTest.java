/*
 * Binds PlaylistAdapter to a two-track playlist in a RecyclerView and checks what each row shows:
 * the title or, when untitled, the uri, a description only when given, and the player-state icon
 * only on the current row. It also checks that a tap reports the row position to the click
 * listener and a long press to the menu listener, and that setPlaylist rebinds the rows, with null
 * leaving no items.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Idling the main looper lets the pending layout run; before it,
     * findViewHolderForAdapterPosition can return null.
     */
    private View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowTheTracksAndReportPositions() {
        // Two files but one title and one description, so the second row falls back to its uri and
        // hides its description.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[] {"tone.mp3", "http://127.0.0.1:9/b.mp3"}, new String[] {"Tone"},
                new String[] {"Test tone"}, null).build();
        // Only the current row (index 0 here) shows this state, and Paused is drawn with the pause
        // icon.
        playlist.playerState = AudioService.PlayerState.Paused;
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        // The click listener gets a position; the menu listener gets the menu and the position,
        // and only the position is recorded.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add, (menu, position) -> menus.add(position),
                playlist, R.layout.audio_list_row_audio616878);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);

        View first = row(list, 0);
        View second = row(list, 1);
        assertEquals("Tone", ((TextView) first.findViewById(R.id.track_row_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(first, R.id.track_row_description));
        assertEquals("http://127.0.0.1:9/b.mp3", ((TextView) second.findViewById(R.id.track_row_title)).getText().toString());
        assertEquals(View.GONE, visibility(second, R.id.track_row_description));
        // The current row shows the player state; with no cache registered nothing else shows.
        assertTrue(first.isActivated());
        ImageView state = (ImageView) first.findViewById(R.id.track_row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        for (int id : new int[] {R.id.track_row_status, R.id.track_row_progress, R.id.track_row_artwork}) {
            assertEquals(View.GONE, visibility(first, id));
        }
        assertEquals(View.GONE, visibility(second, R.id.track_row_state));

        second.performClick();
        first.performLongClick();
        assertEquals(Arrays.asList(1), clicks);
        assertEquals(Arrays.asList(0), menus);
        // A position past the last track gives null rather than throwing.
        assertNull(adapter.getItem(2));

        // With artwork set and the player Stopped, the current row shows the artwork and hides the
        // state icon once rebound.
        playlist.artwork = "http://127.0.0.1:9/art.png";
        playlist.playerState = AudioService.PlayerState.Stopped;
        adapter.setPlaylist(playlist);
        first = row(list, 0);
        assertEquals(View.VISIBLE, visibility(first, R.id.track_row_artwork));
        assertEquals(View.GONE, visibility(first, R.id.track_row_state));
        adapter.setPlaylist(null);
        assertEquals(0, adapter.getItemCount());
    }
}
