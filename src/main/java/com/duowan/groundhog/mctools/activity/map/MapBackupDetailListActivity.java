/*
 * Shows the backups of one map folder that the previous screen passes in, and lets the user
 * restore or delete each one. onCreate wires the list and adapter, then loadBackups copies the
 * received list into backups. getView builds each row's icon, size and time from files under the
 * map backup directory. A row tap stores that row in selectedBackup and calls openBackup, which
 * either drops a record whose zip is gone or opens the shared menu dialog. selectedBackup, zipFile
 * and backups are shared by the list, the dialog listener and the delete callback, so a selection
 * must be stored before the dialog acts on it.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.mcfloat.MapRestorer;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.MapMenuDialog;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.persistence.MapBackupDao;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Lists the backups of one map folder, received as "dataList". Tapping a row opens a menu to
 * restore or delete that backup.
 */
public class MapBackupDetailListActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener
{
    private ListView listView;
    private DetailBackupAdapter adapter;
    private Activity activity;
    /**
     * Created in loadBackups during onCreate, so it is set before any row can be tapped and used
     * by openBackup or the delete callback.
     */
    private MapBackupDao backupDao;
    private List<MapBackup> backups = new ArrayList<MapBackup>();
    /**
     * Row icons decoded in getView, keyed by backup id; onDestroy recycles whichever are still
     * held. A row with the same id replaces the earlier entry.
     */
    private WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();
    /**
     * Set by onItemClick just before openBackup. The dialog listener and the delete callback read
     * it when clicked, not when they were created.
     */
    private MapBackup selectedBackup;
    /**
     * The zip resolved by openBackup for selectedBackup. Both restore and delete act on this
     * value.
     */
    private File zipFile;
    /**
     * Created on the first open that finds a zip, then kept for the rest of the activity's life.
     */
    private MapMenuDialog actionDialog;

    /**
     * Resolves the zip of selectedBackup: <createTime>.zip for type 1, autoSave.zip for type 0. If
     * the zip is missing, the record is dropped from the DAO and the list, a toast is shown, and
     * no menu opens.
     */
    public void openBackup()
    {
        // The type decides the zip name. Example: type 1 with createTime 1500 in folder W gives
        // the backup dir, then W, then 1500.zip.
        if (selectedBackup.type == 1)
        {
            zipFile = new File(ResourceCache.getMapBackupDir() + File.separator + selectedBackup.mapFolder + File.separator + selectedBackup.createTime
                    + ".zip");
        }
        else if (selectedBackup.type == 0)
        {
            zipFile = new File(ResourceCache.getMapBackupDir() + File.separator + selectedBackup.mapFolder + File.separator + "autoSave" + ".zip");
        }

        if (!zipFile.exists())
        {
            backupDao.deleteById(selectedBackup.id);
            // Removing by object works because selectedBackup came from getBackup, so it is the
            // same element held in backups.
            backups.remove(selectedBackup);
            adapter.notifyDataSetChanged();
            ToastUtil.showToast(activity.getApplicationContext(), R.string.mcfloat_no_mapbackup);
            return;
        }
        // The dialog is built once and reused. Its listener reads selectedBackup and zipFile at
        // click time, so it always acts on the latest selection.
        if(actionDialog == null){

        	actionDialog = new MapMenuDialog(activity,2,new MapMenuDialog.MenuItemClickListener() {

        		
        		@Override
        		public void onMenuItemClick(int id) {
        			switch (id) {
        			case R.id.btn_recover:
        				// Restores from the zip's absolute path into the backup's own mapFolder;
        				// the record and its files stay in place.
        				MapRestorer.restoreMap(activity, zipFile.getAbsolutePath(), selectedBackup.mapFolder, false);
        				break;
        			case R.id.btn_delt2:
        				// Shows the backup's name inside the confirm message. Nothing is deleted
        				// until the callback below runs with a confirming value.
        				DialogHelper.showSimpleConfirmDialog(activity,String.format(activity.getResources().getString(R.string.mcfloat_mapbackup_delt),selectedBackup.name),  new Callback() {
        					
        					@Override
        					public void invoke(Object... params) {
        						// Deletion goes ahead only when the confirm callback passes
        						// exactly one param whose string form is "1".
        						if(params != null && params.length == 1 && params[0].toString().equals("1")){
        							// Uses the same icon naming rule as getView: timestamped .jpg
        							// or .png for type 1, autoImg.jpg otherwise.
        							File iconFile = null;
        							if (selectedBackup.type == 1)
        							{
        								iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + selectedBackup.mapFolder + File.separator + selectedBackup.createTime
        										+ ".jpg");
        								if(!iconFile.exists()){
        									iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + selectedBackup.mapFolder + File.separator + selectedBackup.createTime
        											+ ".png");
        								}
        							}
        							else
        							{
        								iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + selectedBackup.mapFolder + File.separator + "autoImg.jpg");
        							}
        							// Removes the database row first, then the zip and the icon,
        							// then the local list entry. The previous screen reloads from
        							// the DAO on resume.
        							backupDao.deleteById(selectedBackup.id);
        							FileUtil.deleteFile(zipFile);
        							FileUtil.deleteFile(iconFile);
        							backups.remove(selectedBackup);
        							adapter.notifyDataSetChanged();	
        						}


        					}
        				});
        				break;
        			default:
        				break;
        			}

        			// Runs after every menu item. The delete confirmation is its own dialog and
        			// outlives this one.
        			actionDialog.dismiss();

        		}
        	});
        	
        }
        // Refreshed on every open so the reused dialog shows the current backup's name, zip size
        // and time.
        actionDialog.setMapInfo(selectedBackup.name,null,zipFile.length(), selectedBackup.createTime);
        actionDialog.show();
    }

    /**
     * Must run after the adapter exists, because it ends with notifyDataSetChanged. A missing or
     * empty dataList leaves the list empty.
     */
    public void loadBackups()
    {
        backupDao = new MapBackupDao(activity);
        backups.clear();
        // The received list is copied into backups, so removals here change only this screen's
        // list.
        List<MapBackup> allBackups = (List<MapBackup>) getIntent().getSerializableExtra("dataList");
        if (allBackups != null && allBackups.size() > 0)
        {
            backups.addAll(allBackups);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapbackup_activity_layout);
        activity = this;
        // The title is the "title" extra followed by a fixed suffix.
        setTitleText(getIntent().getStringExtra("title") + "的备份");
        listView = (ListView) findViewById(R.id.listview);
        adapter = new DetailBackupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Runs last in onCreate, once activity and adapter are set, since loadBackups needs both.
        loadBackups();
    }

    class DetailBackupAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return backups == null ? 0 : backups.size();
        }

        /**
         * Passes the position straight to List.get, so it only works for positions the list view
         * supplies from getCount.
         */
        public MapBackup getBackup(int position)
        {
            return backups == null ? null : backups.get(position);
        }

        @Override
        public Object getItem(int position)
        {
            return getBackup(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; onItemClick uses the position to find the backup.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DetailBackupHolder holder;
            // Recycled rows reuse the holder stored in the tag, so every branch below sets each
            // view it touches, such as typeView visibility and the icon, to avoid showing values
            // from an earlier row.
            if (convertView == null)
            {
                holder = new DetailBackupHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.mapbackup_list_item_layout, null);

                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.descView = (TextView) convertView.findViewById(R.id.desc);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.timeView = (TextView) convertView.findViewById(R.id.last_time);
                holder.typeView = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            }
            else
            {
                holder = (DetailBackupHolder) convertView.getTag();
            }
            MapBackup backup = getBackup(position);
            if (backup != null)
            {
                File iconFile = null;
                File zipFile = null;
                // Same naming rule as openBackup and the delete callback: createTime-named .jpg,
                // then .png, with createTime.zip for type 1; autoImg.jpg and autoSave.zip
                // otherwise.
                if (backup.type == 1)
                {
                    iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + backup.createTime
                            + ".jpg");
                    if(!iconFile.exists()){
                    	iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + backup.createTime
                                + ".png");
                    }
                    zipFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + backup.createTime
                            + ".zip");
                    // The type label is hidden for type 1 backups and shown for all others.
                    holder.typeView.setVisibility(View.GONE);
                }
                else
                {
                    iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + "autoImg.jpg");
                    zipFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + "autoSave" + ".zip");
                    holder.typeView.setVisibility(View.VISIBLE);
                }
                if (iconFile.exists())
                {
                    Bitmap bm = BitmapUtil.decodeFileIfExists(iconFile);
                    if (bm != null && !bm.isRecycled())
                    {
                        holder.iconView.setImageBitmap(bm);
                        bitmapCache.put(backup.id, bm);
                    }
                    else
                    {
                        holder.iconView.setImageResource(R.drawable.float_go_default);
                    }

                }
                else
                {
                    holder.iconView.setImageResource(R.drawable.float_go_default);
                }
                holder.titleView.setText(backup.name);
                // A blank stored size or "0.00 B" counts as unknown. The size is then taken from
                // the zip's length, or shown as "0" when the zip is missing.
                if (StringUtil.isBlank(backup.size) || backup.size.equals("0.00 B"))
                {
                    String size = null;
                    if (zipFile.exists())
                    {
                        // The zip length is passed as a string for formatting. Example: a
                        // 2048-byte zip is passed as "2048".
                        size = LauncherMiscUtil.getFileSizeWithByte(activity, String.valueOf(zipFile.length()));
                    }
                    else
                    {
                        size = "0";
                    }
                    holder.descView.setText(String.format(activity.getString(R.string.mcfloat_save_map_size), size));
                }
                else
                {
                    holder.descView.setText(String.format(activity.getString(R.string.mcfloat_save_map_size), backup.size));
                }
                // createTime is formatted with the slash date-time pattern and inserted into the
                // last-time string.
                holder.timeView.setText(String.format(activity.getString(R.string.mcfloat_save_map_last_time), DateUtil.slashDateTime
                        .format(backup.createTime)));
            }
            return convertView;
        }

        class DetailBackupHolder
        {
            TextView titleView;
            TextView descView;
            TextView timeView;
            TextView typeView;
            ImageView iconView;
        }

    }

    /**
     * Recycles each held icon that is not null and not yet recycled, after the base teardown has
     * run.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (bitmapCache != null && bitmapCache.size() > 0)
        {
            for (Integer key : bitmapCache.keySet())
            {
                Bitmap bm = bitmapCache.get(key);
                if (bm != null && !bm.isRecycled())
                {
                    bm.recycle();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row must be stored first, because openBackup reads selectedBackup directly rather
        // than taking a parameter.
        selectedBackup = adapter.getBackup(position);
        openBackup();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so the float window is restored each time this screen comes back
        // to the front.
        GameUtils.restoreFloatWindow(activity);
    }
}
