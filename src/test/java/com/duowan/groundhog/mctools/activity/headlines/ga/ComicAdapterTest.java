package com.duowan.groundhog.mctools.activity.headlines.ga;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.HeadlineEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The comics tab's rows: three comics a row, each with its title and its label beside the week's views. */
@RunWith(RobolectricTestRunner.class)
public class ComicAdapterTest {
    @Test
    public void aRowShowsTheComicAndHidesTheEmptyCells() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeadlineEntity comic = new HeadlineEntity();
        comic.setTitle("Steve's Day");
        ComicAdapter adapter = new ComicAdapter(activity);
        adapter.setData(Collections.singletonList(comic));

        View row = adapter.getView(0, null, new FrameLayout(activity));
        View first = row.findViewById(R.id.plate_item1);
        assertEquals("Steve's Day", ((TextView) first.findViewById(R.id.name_txt)).getText().toString());
        TextView stat = (TextView) first.findViewById(R.id.week_stat_txt);
        assertEquals("人气 0", ((TextView) ((android.view.ViewGroup) stat.getParent()).getChildAt(0)).getText() + stat.getText().toString());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.plate_item2).getVisibility());
    }
}
