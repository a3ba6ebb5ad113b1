/*
 * Lists locally stored video play records in the order the DAO's listByViewTime returns them, and
 * opens a video's detail page on tap. loadRecords converts each record into a VideoSimpleInfo so
 * the shared VideoSimpleAdapter can show it. It keeps that same list in videos, so click positions
 * index into the data the adapter holds.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.model.entity.video.VideoPvInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.persistence.VideoPlayRecord;
import com.selbezo.persistence.VideoPlayRecordDao;
import com.selbezo.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayRecordsActivity extends BaseActionBarActivity {
    ListView recordsList;
    VideoSimpleAdapter adapter;
    ArrayList<VideoSimpleInfo> videos;

    void loadRecords() {
        List<VideoPlayRecord> items = new VideoPlayRecordDao(VideoPlayRecordsActivity.this).listByViewTime();
        ArrayList<VideoSimpleInfo> simpleItems = new ArrayList<>();

        // A null result from the DAO leaves an empty list instead of failing.
        if (items != null) {
            for (VideoPlayRecord item : items) {
                VideoSimpleInfo simpleItem = new VideoSimpleInfo();
                simpleItem.id = item.id;
                simpleItem.title = item.title;
                simpleItem.coverImage = item.coverImage;
                // The record's view time is stored in publishTime, the date field VideoSimpleInfo
                // offers.
                simpleItem.publishTime = item.viewTime;
                simpleItem.introduction = item.introduction;
                simpleItem.statPv = new VideoPvInfo();
                simpleItem.statPv.totalCount = item.totalCount;

                simpleItems.add(simpleItem);
            }
        }

        videos = simpleItems;
        adapter.setItems(videos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_history);

         // Clear-all empties the play-record cache and the shown list, and sets videos to null
         // along with the adapter's items.
         addIconButtonWithPadding(R.drawable.ic_remove_all, DensityUtil.dip2px(this, 5), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayRecordCache.getInstance().clear();
                videos = null;
                adapter.setItems(null);
            }
        });

        recordsList = (ListView) findViewById(R.id.list_video_records);
        adapter = new VideoSimpleAdapter();
        // Turns off the adapter's read marking for this list.
        adapter.setMarkReadEnabled(false);
        recordsList.setAdapter(adapter);

        recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes videos, which matches the adapter because both were set from
                // the same list in loadRecords.
                VideoDetailActivity.start(VideoPlayRecordsActivity.this, videos.get(position).id);
            }
        });

        // Runs after the adapter is created, since loadRecords calls adapter.setItems.
        loadRecords();

    }
}
