package com.norratia.android.server.model.sdk;

import java.util.List;

/** The feeds the video tabs show. */
public class FeedInfoListModel {
    public List<FeedInfoModel> feed_list;
}
