/*
 * Lists downloaded and in-progress videos from the local database and lets the user play, pause,
 * resume or delete them. The list is loaded once when the activity is created. After that, a
 * broadcast receiver patches progress and status on the matching item by URL and refreshes the
 * adapter. Pause, resume and deletion of unfinished downloads go to VideoDownloadService through a
 * bound connection, and each such call is skipped until the binding is established. Deletion goes
 * through two dialogs: the row menu stores the chosen item in pendingDeleteItem, and the confirm
 * dialog acts on it and clears it when dismissed.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.persistence.VideoDownloadDao;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoListFragment extends BaseLoadingFragment implements AdapterView.OnItemClickListener {

    private Activity activity;
    private ListView listView;
    private TextView emptyText;
    private RelativeLayout emptyLayout;
    private VideoListAdapter adapter;
    private VideoDownloadDao videoDb;
    private VideoDownloadService downloadService;
    private ServiceConnection serviceConnection;
    private Dialog deleteDialog;
    private VideoDownLoadItem pendingDeleteItem;
    /**
     * Replaced by the database list in onActivityCreated. The adapter and receiver always read
     * this field, so they see the new list.
     */
    private List<VideoDownLoadItem> items = new CopyOnWriteArrayList<VideoDownLoadItem>();
    /**
     * Registered in onActivityCreated and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("duowan_video_download_update_ui")) {
                // The defaults of 0 for status and -1 for percent mean "leave unchanged", so a
                // broadcast may carry only one of the two values.
                int status = intent.getIntExtra("status", 0);
                int percent = intent.getIntExtra("percent", -1);   //百分比
                String url = intent.getStringExtra("url");
                if (items != null && items.size() > 0) {
                    // Only the first item whose URL matches is updated, and the list is refreshed
                    // even when none matches.
                    for (VideoDownLoadItem item : items) {
                        if (item.getUrl().equals(url)) {
                            if (percent >= 0) {
                                item.setProgress(percent);
                            }
                            if (status != 0) {
                                item.setStatus(status);
                            }
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Converts bytes to megabytes with two decimals; for example, 1572864 bytes is 1.5 MB and
     * prints as "1.50 MB".
     */
    private String formatSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        float s = size / 1024f / 1024f;
        return df.format(s) + " MB";
    }

    private void deleteItem() {
        if (pendingDeleteItem != null) {
            // A finished download only needs its file removed. An unfinished one is handed to the
            // service, and that step is skipped if the service is not bound yet.
            if (pendingDeleteItem.getProgress() == 100 && pendingDeleteItem.getAddress() != null) {
                File f = new File(pendingDeleteItem.getAddress());
                if (f.exists()) {
                    f.delete();
                }
            } else {
                if (downloadService != null) {
                    downloadService.deleteDownload(pendingDeleteItem.getUrl());
                }
            }
            // The database row and list entry are removed in every case, even when the file or
            // service step did nothing.
            videoDb.deleteById(pendingDeleteItem.getId().intValue());
            items.remove(pendingDeleteItem);
            adapter.notifyDataSetChanged();
        }
    }

    private void showDeleteDialog() {
        // The dialog object is reused, but its content view and button listeners are rebuilt on
        // each call.
        if (deleteDialog == null) {
            deleteDialog = new Dialog(activity, R.style.loading_dialog);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_delete_video, null);
        Button ok = (Button) view.findViewById(R.id.ok);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // deleteItem must run before dismiss, because the dismiss listener clears
                // pendingDeleteItem.
                deleteItem();
                deleteDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        Display display = activity.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog takes 83% of the screen width, so a 1080-pixel-wide screen gives 896.
        layoutParams.width = (int) (display.getWidth() * 0.83);                                        //设置宽度
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setCancelable(true);
        deleteDialog.setContentView(view, layoutParams);
        deleteDialog.show();
        // Although set after show, it still fires on the later dismissal, whether from a button, a
        // touch outside or the back key.
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                pendingDeleteItem = null;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads the fragment's items field directly, and row ids are simply list positions.
     */
    class VideoListAdapter extends BaseAdapter {
        public VideoDownLoadItem getVideoItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getVideoItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled and the holder caches the child lookups, so every field bound
            // below must be set again for each row or it keeps the previous row's value.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_video_manager_list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.del_bt);
                holder.spreadAction = convertView.findViewById(R.id.sprend_action);
                holder.definitionIcon = (ImageView) convertView.findViewById(R.id.definition_type);
                holder.menuButton = (RelativeLayout) convertView.findViewById(R.id.iv_menue_btn);
                holder.playButton = (ImageView) convertView.findViewById(R.id.iv_play_btn);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.iv_play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Any exception while binding is printed and the row is returned as it stands, so one
            // bad item does not break the list.
            try {
                final VideoDownLoadItem item = getVideoItem(position);
                if (item == null) {
                    return convertView;
                }
                if (item.getImageUrl() != null) {
                    ImageLoader.loadImage(activity, item.getImageUrl(), holder.icon, DensityUtil.dpToPx(activity, 86f),
                            DensityUtil.dpToPx(activity, 65f), -1f);
                } else {
                    holder.icon.setImageResource(R.drawable.wifi_map);
                }
                holder.title.setText(item.getName());
                final int progressInt = item.getProgress();
                // A negative progress leaves the bar as it was.
                if (progressInt >= 0) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setProgress(progressInt);
                }
                // Values 0 to 3 pick a quality icon; any other value leaves the icon unchanged.
                switch (item.definitionType) {
                    case 0:
                        holder.definitionIcon.setImageResource(R.drawable.quality_flow);
                        break;
                    case 1:
                        holder.definitionIcon.setImageResource(R.drawable.quality_standard);
                        break;
                    case 2:
                        holder.definitionIcon.setImageResource(R.drawable.quality_high);
                        break;
                    case 3:
                        holder.definitionIcon.setImageResource(R.drawable.quality_original);
                        break;
                }
                long size = item.getSize();
                if (size > 0) {
                    holder.size.setText(formatSize(size));
                    // Downloaded bytes are estimated from the percentage. For example, 40% of
                    // 10485760 bytes gives 4194304, shown as "4.00 MB / 40%". The multiply comes
                    // before the divide so integer division does not drop the fraction.
                    long cur = progressInt * size / 100;
                    holder.desc.setText(formatSize(cur) + " / " + progressInt + "%");
                }
                final int status = item.getStatus();
                // Reset to the defaults first; each status branch below then overrides only what
                // differs.
                holder.status.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.playButton.setVisibility(View.VISIBLE);
                holder.menuButton.setVisibility(View.VISIBLE);
                // status: 1 complete, 2 paused, 3 waiting, 4 downloading
                if (status == 4) {
                    holder.playButton.setBackgroundResource(R.drawable.play_pause_big_img);
                    holder.progress.setVisibility(View.VISIBLE);
                } else if (status == 1) {
                    holder.progress.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.GONE);
                } else if (status == 2) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.playButton.setBackgroundResource(R.drawable.play_big_img);
                    holder.desc.setText(activity.getResources().getString(R.string.video_download_pause_desc));
                } else if (status == 3) {
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.desc.setText(activity.getResources().getString(R.string.video_download_waiting));
                    holder.playButton.setBackgroundResource(R.drawable.play_big_img);
                }
                // Listeners are reattached on every bind so they capture this row's item.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                     showMenu(item);
                    }
                });
                final ViewHolder clickedHolder = holder;
                // The click acts on the status read when the row was bound, not on the item's
                // current status.
                holder.playButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (status) {
                            case 1:
                                if (new File(item.getAddress()).exists()) {
                                    VideoPlayingActivity.launch(activity, item.getVid(), item.getAddress(), item.getName(), item.definitionType, null);
                                } else {
                                    ToastUtil.showToast(activity, "未找到视频文件");
                                }
                                break;
                            // On resume the status is set to downloading locally right away,
                            // before the service reports back through the broadcast.
                            case 2:
                                clickedHolder.playButton.setBackgroundResource(R.drawable.play_pause_big_img);
                                item.setStatus(4);
                                if (downloadService != null) {
                                    downloadService.startDownloadByUrl(item.getUrl());
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            case 3:
                                ToastUtil.showToast(activity, activity.getResources().getString(R.string.video_download_waiting_tips));
                                break;
                            case 4:
                                item.setStatus(2);
                                if (downloadService != null) {
                                    downloadService.pauseDownload(item.getUrl(), false);
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {

            ImageView icon;
            TextView title;
            TextView size;
            TextView status;
            ProgressBar progress;
            TextView desc;
            ImageView deleteButton;
            View spreadAction;
            ImageView definitionIcon;
            RelativeLayout menuButton;
            ImageView playButton;
            ImageView playIcon;
        }
    }


    /**
     * Only completed items play, and only if the file still exists; tapping any other row does
     * nothing.
     */
    private void playItem(VideoDownLoadItem videoItem) {
        if (videoItem.getStatus() == 1) {
            if (new File(videoItem.getAddress()).exists()) {
                VideoPlayingActivity.launch(activity, videoItem.getVid(),
                        videoItem.getAddress(), videoItem.getName(), videoItem.definitionType, null);
            } else {
                ToastUtil.showToast(activity, "未找到视频文件");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        IntentFilter filter = new IntentFilter();
        filter.addAction("duowan_video_download_update_ui");
        // Registered before the service is bound, so broadcasts can arrive while downloadService
        // is still null.
        activity.registerReceiver(receiver, filter);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Until this runs, downloadService is null and the null checks elsewhere skip the
                // service calls.
                downloadService = ((VideoDownloadService.LocalBinder) service).getService();
            }
        };
        listView = (ListView) getView().findViewById(R.id.video_list);
        emptyText=(TextView)getView().findViewById(R.id.tv_video_none);
        emptyLayout=(RelativeLayout)getView().findViewById(R.id.rl_tip);
        adapter = new VideoListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        videoDb = new VideoDownloadDao(activity);
        // The adapter was attached above and reads this field, so it shows the loaded list when it
        // next draws.
        items=videoDb.listByCreateTime();
        Intent service = new Intent(activity, VideoDownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the connection callback fills in
        // downloadService asynchronously.
        activity.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mine_video_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // activity is cleared only if unbinding does not throw.
        activity.unregisterReceiver(receiver);
        try {
            activity.unbindService(serviceConnection);
            activity = null;
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoDownLoadItem videoItem = adapter.getVideoItem(position);
        playItem(videoItem);
    }

    /**
     * Created on first use and reused; its listener is replaced on each showMenu call.
     */
    VideoMenuDialog menuDialog =null;

    public void showMenu(final VideoDownLoadItem item) {
        if(menuDialog==null) {
            menuDialog = new VideoMenuDialog(activity);
        }
        // A new listener is set on each call so the delete choice refers to the item just tapped.
        menuDialog.setMenuListener(new VideoMenuDialog.OnMenuClickListener() {
            @Override
            public void onMenuItemClick(int viewId) {
                if (viewId == R.id.btn_delt) {
                    pendingDeleteItem = item;
                    showDeleteDialog();
                }
                menuDialog.dismiss();
            }
        });
        // The empty definition makes the menu show only the delete button.
        menuDialog.setInfoWithBytes(item.getName(), item.getSize(), "");
        menuDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty-state view is updated only here, so it shows the list as it was at the last
        // resume.
        if(items==null||items.size()==0){
            emptyText.setText(R.string.video_none);
            emptyLayout.setVisibility(View.VISIBLE);
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
    }
}
