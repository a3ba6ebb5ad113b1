package com.norratia.android.server.model.sdk;

import java.util.List;

/** A page of the signed-in account's notifications. */
public class NotificationListModel {
    public List<NotificationModel> notification_list;
    public String next_page;
}
