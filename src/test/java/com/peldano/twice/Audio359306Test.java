package com.peldano.twice;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio359306Test {

    @Test
    public void opensWithTheTracksOfItsArrays() {
        final Audio359306 screen = Robolectric.setupActivity(Audio359306.class);
        final RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        final PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        final String[] titles = screen.getResources().getStringArray(R.array.Audio359306_track_titles);
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem)adapter.getItem(i)).title);
        }
    }
}
