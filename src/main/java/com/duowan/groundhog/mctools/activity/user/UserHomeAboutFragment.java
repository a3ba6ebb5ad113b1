/*
 * Lists the actions on a user's home page: downloads, favorites and, when the host's settings
 * allow, a message board. Each opens its activity with the shown userId and nickname. The host
 * UserHomePageActivity is passed to the constructor or, after recreation, taken from
 * getActivity(); its isSelf() picks first-person or third-person titles. onActivityCreated builds
 * menuItems and attaches the adapter, and setUserVisibleHint later appends the message entry once
 * the page is both visible and resumed.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.myfavorite.MyFavoriteActivity;
import com.duowan.groundhog.mctools.activity.user.download.UserDownloadActivity;
import com.duowan.groundhog.mctools.activity.user.message.UserMessageActivity;

import java.util.ArrayList;

public class UserHomeAboutFragment extends BaseLoadingFragment
{
    UserHomePageActivity userHomeActivity;
    private ListView listView;

    /**
     * Cached child views of one menu row.
     */
    class MenuViewHolder
    {
        public ImageView icon;
        public TextView titleText;
        public View rowLayout;
    }

    /**
     * Only a drawable id and a string id; the action a row runs comes from its position, not from
     * this object.
     */
    class MenuItem2
    {
        public int iconRes;
        public int titleRes;

        public MenuItem2(int iconRes, int titleRes)
        {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    ArrayList<MenuItem2> menuItems;
    boolean isSelf;

    BaseAdapter adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // menuItems is created in onActivityCreated before the adapter is attached, so it
            // exists whenever the list asks for rows.
            return menuItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            MenuViewHolder holder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(userHomeActivity).inflate(R.layout.user_homepage_about_user_item, null);
                holder = new MenuViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.title);
                holder.rowLayout = convertView.findViewById(R.id.layout);
                convertView.setTag(holder);
            }
            else
            {
                holder = (MenuViewHolder) convertView.getTag();
            }
            MenuItem2 item = (MenuItem2) getItem(position);
            holder.icon.setImageResource(item.iconRes);
            holder.titleText.setText(item.titleRes);
            holder.rowLayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Positions follow the order of insertion: 0 opens downloads, 1 opens
                    // favorites, and 2 opens the message entry, which is appended last.
                    switch (position)
                    {
                    case 0:
                    {
                        Intent intent = new Intent(userHomeActivity, UserDownloadActivity.class);
                        intent.putExtra("userId", userId);
                        // userName is null when the host has not loaded userInfo yet.
                        intent.putExtra("userName", userHomeActivity.userInfo == null ? null : userHomeActivity.userInfo.getNickName());
                        startActivity(intent);
                    }
                    break;
                    case 1:
                    {
                        Intent intent = new Intent(userHomeActivity, MyFavoriteActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("userName", userHomeActivity.userInfo == null ? null : userHomeActivity.userInfo.getNickName());
                        startActivity(intent);
                    }
                    break;
                    case 2:
                    {
                        Intent intent = new Intent(userHomeActivity, UserMessageActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("userName", userHomeActivity.userInfo == null ? null : userHomeActivity.userInfo.getNickName());
                        startActivity(intent);
                    }
                    break;
                    default:
                        break;
                    }
                }
            });
            return convertView;
        }

    };

    long userId;

    /**
     * This is used when the system recreates the fragment. The host is then taken from
     * getActivity() in onActivityCreated, and userId from the saved state.
     */
    public UserHomeAboutFragment()
    {

    }

    /**
     * The userId given here is also written to the saved state, so after recreation through the
     * no-argument constructor it is read back in onActivityCreated.
     */
    public UserHomeAboutFragment(UserHomePageActivity userHomeActivity, long userId)
    {
        this.userHomeActivity = userHomeActivity;
        this.userId = userId;
    }

    /**
     * Null until onActivityCreated has run.
     */
    public ListView getListView()
    {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.user_homepage_about_user, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
        {
            userId = savedInstanceState.getLong("userId");
        }
        if (userHomeActivity == null)
        {
            // The fallback cast assumes the hosting activity is always a UserHomePageActivity.
            userHomeActivity = (UserHomePageActivity) getActivity();
        }
        if (userHomeActivity != null)
        {
            // With no host, isSelf stays false and the third-person titles are used.
            isSelf = userHomeActivity.isSelf();
        }
        listView = (ListView) getView().findViewById(R.id.listview);
        // Only the first two entries are added here; the message entry depends on host settings
        // that are checked in setUserVisibleHint.
        menuItems = new ArrayList<MenuItem2>();
        messageAdded = false;
        menuItems.add(new MenuItem2(R.drawable.download, isSelf ? R.string.userhome_download_my : R.string.userhome_download));
        menuItems.add(new MenuItem2(R.drawable.mine_collect_icon, isSelf ? R.string.my_fav : R.string.userhome_fav));
        listView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // userId is stored before super so it is in the bundle the system keeps.
        outState.putLong("userId", userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sends the current visibility through setUserVisibleHint again; its check needs
        // isResumed(), which is true only from here on.
        if (getUserVisibleHint())
        {
            setUserVisibleHint(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The message entry is added only once the page is visible and the host's settings have
        // msgBoard equal to 1. A page shown before it has resumed adds it from onResume.
        if (isVisibleToUser && isResumed() && userHomeActivity != null && userHomeActivity.userSettings != null && userHomeActivity.userSettings.msgBoard == 1)
        {
            // messageAdded stops repeated visibility changes from adding the entry again; a new
            // list from onActivityCreated clears it. It always lands third, which matches case 2
            // in the click switch.
            if (!messageAdded)
            {
                messageAdded = true;
                menuItems.add(new MenuItem2(R.drawable.mine_message_icon, isSelf ? R.string.userhome_message_my : R.string.userhome_message));
                // Needed so the list shows the appended third row.
                adapter.notifyDataSetChanged();
            }
        }
    }

    boolean messageAdded;
}
