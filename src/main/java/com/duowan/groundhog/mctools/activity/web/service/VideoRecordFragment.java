/*
 * Lists the screen recordings found in the recorder's output directory, newest first, each with a
 * thumbnail, size and duration, and lets the user play, rename, delete or export one. Loading is
 * lazy: setUserVisibleHint calls loadRecords when the page becomes visible while the list is
 * empty. loadRecords scans files on the Engine executor and builds RecordEntity objects into
 * pendingRecords. Now and then it calls refreshList, which runs on the UI thread, moves the
 * pending items into records and notifies the adapter. Row menu actions go through
 * VideoMenuDialog; delete stores selectedRecord and opens a confirmation dialog, and dismissing
 * that dialog clears it.
 */
package com.duowan.groundhog.mctools.activity.web.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.format.Formatter;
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
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.screenrecorder.Recorder;
import com.selbezo.base.Engine;
import com.selbezo.pesdk.archive.entity.RecordEntity;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoRecordFragment extends BaseLoadingFragment
        implements AdapterView.OnItemClickListener
{
    private Activity       activity;
    private ListView       listView;
    private RecordListAdapter adapter;
    private TextView      emptyText;
    private RelativeLayout tipLayout;

    /**
     * Backs the adapter. As a copy-on-write list, an iteration that overlaps an add works on a
     * consistent snapshot.
     */
    private List<RecordEntity> records   = new CopyOnWriteArrayList<RecordEntity>();
    /**
     * Filled by the background loader and drained into records by refreshList on the UI thread.
     */
    private List<RecordEntity> pendingRecords = new ArrayList<RecordEntity>();

    private String          directoryPath;

    /**
     * Created once and reused; its content view is inflated again on every show, so the button
     * listeners always belong to the current call.
     */
    private Dialog deleteDialog;

    /**
     * Set by the delete menu item just before the dialog opens, and reset to null when that dialog
     * is dismissed.
     */
    private RecordEntity selectedRecord;
	
	/**
	 * Created on first use and reused; showItemMenu replaces its listener each time, so the
	 * listener always refers to the row that opened it.
	 */
	VideoMenuDialog actionMenu = null;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // Read once here; loadRecords scans whatever directory this holds.
        directoryPath = Recorder.outputDir;
        listView = (ListView) getView().findViewById(R.id.video_list);
        emptyText = (TextView) getView().findViewById(R.id.tv_video_none);
        tipLayout = (RelativeLayout) getView().findViewById(R.id.rl_tip);
        adapter = new RecordListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.mine_video_fragment, null);
    }

    class RecordListAdapter extends BaseAdapter
    {
        class ViewHolder
        {
            ImageView icon;
            TextView title;
            ProgressBar progress;
            TextView size;
            TextView desc;
            TextView status;
            ImageView deleteButton;
            View spreadAction;
            ImageView definitionType;
            RelativeLayout menuButton;
            ImageView playButton;
        }


        /**
         * List.get throws IndexOutOfBoundsException when id is not below records.size().
         */
        public RecordEntity getRecord(int id)
        {
            return records.get(id);
        }

        @Override
        public int getCount()
        {
            return records.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getRecord(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Views that recordings do not use are hidden once, when the row is first built.
            // Recycled rows keep that state because nothing below changes it.
            if(convertView==null){
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.activity_video_manager_list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.progress =(ProgressBar) convertView.findViewById(R.id.progress);
                holder.size=(TextView) convertView.findViewById(R.id.size);
                holder.desc =(TextView) convertView.findViewById(R.id.desc);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.deleteButton = (ImageView) convertView
                        .findViewById(R.id.del_bt);
                holder.spreadAction =  convertView.findViewById(R.id.sprend_action);
                holder.definitionType = (ImageView) convertView
                        .findViewById(R.id.definition_type);
                holder.menuButton = (RelativeLayout) convertView
                        .findViewById(R.id.iv_menue_btn);
                holder.playButton = (ImageView) convertView.findViewById(R.id.iv_play);
                holder.status.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.definitionType.setVisibility(View.GONE);
                holder.progress.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RecordEntity record = getRecord(position);

            if (record != null)
            {
                holder.icon.setImageBitmap(record.bitmap);
                holder.title.setText(record.title);
                holder.size.setText(record.size);
                holder.desc.setText(record.videoDuration);
                // Listeners are bound again on every call, so a recycled row acts on its current
                // record and on the position captured here.
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playRecord(record);
                    }
                });
                holder.menuButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // position is captured at bind time; the rename path uses it to replace
                        // the list entry in place.
                        showItemMenu(record, position);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Orders files by last-modified time, newest first.
     */
    class FileModifiedComparator implements Comparator
    {
        public int compareByModified(File lhs, File rhs)
        {
            // lhs modified at 2000 and rhs at 1000 gives diff 1000 and a result of -1, which puts
            // the newer lhs first.
            long diff = lhs.lastModified() - rhs.lastModified();

            if (diff > 0)
            {
                return -1;
            }
            else if (diff == 0)
            {
                return 0;
            }
            else
            {
                return 1;
            }

        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareByModified((File) lhs, (File) rhs);
        }

        @Override
        public boolean equals(Object obj)
        {
            return true;
        }
    }

    private void playRecord(RecordEntity record)
    {
        VideoPlayingActivity.launch(activity,"",record.address,record.title,0,null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        playRecord(adapter.getRecord(position));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Records load only while the list is empty. Later visits reuse the loaded list, but a
        // page emptied by deletes loads again.
        if (isVisibleToUser) {
            if (records.size() == 0) {
                loadRecords();
            }
        }
    }

    private void showDeleteDialog() {

        if (deleteDialog == null) {
            deleteDialog = new Dialog(activity, R.style.loading_dialog);
        }
        View contentView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_delete_video, null);
        Button ok = (Button) contentView.findViewById(R.id.ok);
        Button cancel = (Button) contentView.findViewById(R.id.cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedRecord != null) {
                    // The entry leaves the list whether or not the file existed. The tip layout
                    // then reflects whether any records remain.
                    File f = new File(selectedRecord.address);
                    if (f.exists()){
                        f.delete();
                    }
                    records.remove(selectedRecord);
                    adapter.notifyDataSetChanged();
                    if (records.size() == 0) {
                        tipLayout.setVisibility(View.VISIBLE);
                    } else {
                        tipLayout.setVisibility(View.GONE);
                    }
                }
                deleteDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
        // The width is 83% of the display, so a 1080 px screen gives 896 px. The 0.83 product is
        // truncated toward zero.
        int dialogWidth = (int) (currentDisplay.getWidth() * 0.83);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

        int paddingWidth = dialogWidth;
        lp.width = paddingWidth;

        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setCancelable(true);
        deleteDialog.setContentView(contentView,lp);
        deleteDialog.show();
        // Runs on any dismissal (OK, cancel, back key or a touch outside), so selectedRecord never
        // outlives the dialog.
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                selectedRecord = null;
            }
        });
    }

    public void loadRecords() {
        showLoading();
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                File recordDirectory = new File(directoryPath);

                // When the directory is missing, the final refreshList only hides the loader and
                // shows the empty tip.
                if (recordDirectory.exists() && recordDirectory.isDirectory()) {

                    File[] files = null;

                    files = recordDirectory.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (!pathname.isDirectory()
                                    && (pathname.getName().endsWith("") || pathname.getName().endsWith(""))) {
                                return true;
                            }
                            return false;
                        }
                    });
                    // Sorting before the loop means records are appended newest first.
                    Arrays.sort(files, new FileModifiedComparator());
                    long totalVideoSize = 0;
                    int len = files.length;
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        try {

                            // Zero-length files still count toward the size total and toward len,
                            // but they get no entry.
                            long fileLength = file.length();
                            totalVideoSize += fileLength;
                            if (fileLength == 0) {
                                continue;
                            }
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(file.getAbsolutePath());
                            Bitmap map = null;
                            try {
                                // getFrameAtTime takes microseconds, so this asks for the frame at
                                // the three-second mark. If that throws, the retriever's default
                                // frame is used instead.
                                map = retriever.getFrameAtTime(3000000);
                            } catch (Exception e) {
                                e.printStackTrace();
                                map = retriever.getFrameAtTime();
                            }
                            String duration = retriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            String length = LauncherMiscUtil.getFileSizeWithByte(
                                    activity, String.valueOf(fileLength));

                            // Width and height are joined into one string. If either is missing,
                            // its text reads "null" and hd is cleared.
                            String hd = retriever
                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                    + ""
                                    + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            if (hd.indexOf("null") > -1) {
                                hd = "";
                            }
                            RecordEntity recordEntity = new RecordEntity(
                                    file.getName(), file.getAbsolutePath(), map, duration, length, hd);

                            if (!StringUtil.isBlank(duration)) {
                                // The duration is in milliseconds; 125000 gives 125 s, so 2
                                // minutes and 5 seconds are passed to the formatter.
                                int time = Integer.valueOf(duration);
                                recordEntity.videoDuration = String.format("", time / 1000 / 60, time / 1000 % 60);
                            }

                            pendingRecords.add(recordEntity);

                            // Fires at file indices 0, 10, 20 and so on, so the first item appears
                            // at once and later items arrive in batches. Each call also hides the
                            // loading view.
                            if (i % 10 == 0) {
                                refreshList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //我的录制
                    StatisticsUtil.onEvent(activity, "mine_record_count/" + len, null);
                    // The total includes the zero-length files skipped above.
                    StatisticsUtil.onEvent(activity, "mine_record_size/" + Formatter.formatFileSize(activity, totalVideoSize), null);
                }
                // Always runs, even for a missing directory, so the loading view is hidden and the
                // last partial batch is drained.
                refreshList();
            }
        });
    }

    public void refreshList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Moving pendingRecords on the UI thread keeps every change to records on one
                // thread during loading.
                hideLoading();
                records.addAll(pendingRecords);
                pendingRecords.clear();
                if (records.size() == 0) {
                    emptyText.setText(R.string.video_record_none);
                    tipLayout.setVisibility(View.VISIBLE);
                } else {
                    tipLayout.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

	public void showItemMenu(final RecordEntity entity , final int position) {
		if (actionMenu == null) {
			actionMenu = new VideoMenuDialog(activity);
		}
		actionMenu.setMenuListener(new VideoMenuDialog.OnMenuClickListener() {
			@Override
			public void onMenuItemClick(int viewId) {
                if(viewId==R.id.btn_delt){
                    // Must be set before showDeleteDialog, whose OK handler reads it.
                    selectedRecord = entity;
                    showDeleteDialog();

                } else if(viewId==R.id.btn_rename){
                    DialogHelper.showNamedRenameDialog(activity, entity.title, activity.getResources().getString(R.string.myresource_map_rename), new Callback() {
                        @Override
                        public void invoke(Object... args) {
                            // The callback expects args[0] as the new title and args[1] as the
                            // rename dialog to dismiss.
                            if (args == null || args.length != 2) {
                                return;
                            }
                            try {
                                String newTitle = args[0].toString();
                                File file = new File(entity.address);
                                if(file.exists()){
                                    String newName = newTitle+"";
                                    // The new path comes from swapping the file's name inside its
                                    // absolute path.
                                    String address = file.getAbsolutePath().replace(file.getName(),newName);
                                    file.renameTo(new File(address));
                                    RecordEntity recordEntity =   new RecordEntity(
                                            newName, address, entity.bitmap, entity.videoDuration, entity.size, entity.hd);
                                    // The entry is replaced at the captured position, and the
                                    // bitmap, duration, size and hd carry over from the old
                                    // entity.
                                    records.remove(position);
                                    records.add(position,recordEntity);
                                    adapter.notifyDataSetChanged();

                                    ((Dialog)args[1]).dismiss();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if(viewId==R.id.btn_export){
                    // The export screen receives the file path and title as extras.
                    Intent intent = new Intent(activity,VideoExportActivity.class);
                    intent.putExtra("recordPath",entity.address);
                    intent.putExtra("title",entity.title);
                    startActivity(intent);
                }
				// The menu closes after any item, including ids not handled above.
				actionMenu.dismiss();
			}
		});
		// The title, size and hd shown in the menu come from the entity of the row that was
		// tapped.
		actionMenu.setInfo(entity.title, entity.size, entity.hd);
		actionMenu.show();
	}
}
