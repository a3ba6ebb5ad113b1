/*
 * Lists the user's manual (non-automatic) map backups, one row per map folder, and opens the
 * folder's full backup list when a row is tapped. onResume calls refreshBackups, which reloads all
 * backups from MapBackupDao and groups them by folder: backups keeps the first backup met for each
 * folder for display, and backupsByFolder keeps every backup per folder for the row counts and the
 * detail screen. The inner adapter reads both collections, decodes each row's thumbnail from the
 * backup directory and records the bitmaps so onDestroy can recycle them.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.Constant;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.persistence.MapBackupDao;
import com.selbezo.util.BitmapUtil;
import com.selbezo.util.DateUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MapBackupActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener
{
    private ListView listView;
    private Button introduceButton;
    private MapBackupAdapter adapter;
    private Activity activity;
    private MapBackupDao backupDao;
    /**
     * Holds one representative backup per map folder, in the order the DAO returned them; this is
     * what the list rows show.
     */
    private List<MapBackup> backups = new ArrayList<MapBackup>();
    /**
     * Decoded row thumbnails keyed by backup id, kept so onDestroy can recycle them; a reused row
     * overwrites the entry for the same id.
     */
    private WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();
    /**
     * Every backup of each map folder, used for the row's count text and passed whole to the
     * detail screen.
     */
    private Map<String, List<MapBackup>> backupsByFolder = new HashMap<String, List<MapBackup>>();

    /**
     * Rebuilds both collections from scratch on each call, so backups deleted elsewhere disappear
     * on return; needs adapter to exist, which onCreate sets up before onResume runs.
     */
    public void refreshBackups()
    {
        backupsByFolder.clear();
        backups.clear();
        backupDao = new MapBackupDao(activity);
        // Example: the DAO returns A1, B1, A2 (A and B being folders); the loop yields backups
        // [A1, B1] and backupsByFolder A to [A1, A2], B to [B1], so two rows show and row A reads
        // a count of 2.
        List<MapBackup> allBackups = backupDao.findNotAutoBackups();
        if (allBackups != null && allBackups.size() > 0)
        {
            for (MapBackup mapBackup : allBackups)
            {
                List<MapBackup> folderBackups;
                if (backupsByFolder.containsKey(mapBackup.mapFolder))
                {
                    folderBackups = backupsByFolder.get(mapBackup.mapFolder);
                }
                else
                {
                    // The first backup seen for a new folder becomes that folder's row; later ones
                    // only join its group.
                    folderBackups = new ArrayList<MapBackup>();
                    backups.add(mapBackup);
                }
                folderBackups.add(mapBackup);
                backupsByFolder.put(mapBackup.mapFolder, folderBackups);
            }
            findViewById(R.id.no_data_ly).setVisibility(View.GONE);
        }
        else
        {
            // An empty or null result shows the no-data layout while the cleared list renders no
            // rows.
            findViewById(R.id.no_data_ly).setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapbackup_activity_layout);
        setTitleText(getResources().getString(R.string.myresource_mapbackup));
        // Stored so the adapter and click listener, which are inner classes, can use the activity
        // as their Context.
        activity = this;
        listView = (ListView) findViewById(R.id.listview);
        introduceButton = (Button) findViewById(R.id.introduce_btn);
        adapter = new MapBackupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        introduceButton.setOnClickListener(introduceClickListener);
    }

    /**
     * Opens the backup introduction page in WebNormalActivity, passing its title and
     * Constant.MAP_BACKUP_URL as extras.
     */
    View.OnClickListener introduceClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (v.equals(introduceButton))
            {
                Intent intent = new Intent(activity, WebNormalActivity.class);
                intent.putExtra("title", activity.getResources().getString(R.string.mcfloat_mapsave_introduce));
                intent.putExtra("url", Constant.MAP_BACKUP_URL);
                startActivity(intent);
            }

        }
    };

    class MapBackupAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return backups == null ? 0 : backups.size();
        }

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
            // Row ids are not used; clicks are resolved by position through getBackup.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MapBackupHolder holder;
            // New rows are inflated once and their child views cached in a holder stored as the
            // view tag, so recycled rows skip the findViewById lookups.
            if (convertView == null)
            {
                holder = new MapBackupHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.mapbackup_list_item_layout, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.descView = (TextView) convertView.findViewById(R.id.desc);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.timeView = (TextView) convertView.findViewById(R.id.last_time);
                ImageView ml_btn = (ImageView) convertView.findViewById(R.id.my_res_map_menue_btn);
                ml_btn.setImageResource(R.drawable.arrow);
                convertView.setTag(holder);
            }else{
            	holder = (MapBackupHolder) convertView.getTag();
            }
            MapBackup backup = getBackup(position);
            if (backup != null)
            {
                File iconFile = null;

                // Type 1 backups have a thumbnail named after their createTime, tried as .jpg then
                // .png; any other type uses the folder's autoImg.jpg.
                if (backup.type == 1)
                {
                    iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + backup.createTime
                            + ".jpg");
                    if(!iconFile.exists()){
                    	iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + backup.createTime
                                + ".png");
                    }
                }
                else
                {
                    iconFile = new File(ResourceCache.getMapBackupDir() + File.separator + backup.mapFolder + File.separator + "autoImg.jpg");
                }
                // A missing file or a bitmap that fails to decode or is already recycled falls
                // back to the default icon.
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
                // The count is the size of the folder's group, so a folder with three backups
                // shows 3.
                if (backupsByFolder.containsKey(backup.mapFolder))
                {
                    holder.descView.setText(String
                            .format(activity.getString(R.string.mcfloat_save_map_count), backupsByFolder.get(backup.mapFolder).size()));
                }
                else
                {
                    holder.descView.setText(String.format(activity.getString(R.string.mcfloat_save_map_count), 0));
                }
                holder.titleView.setText(backup.mapName);
            }
            // The last-time text is the representative backup's createTime formatted with
            // DateUtil.slashDateTime.
            holder.timeView.setText(String.format(activity.getString(R.string.mcfloat_save_map_last_time), DateUtil.slashDateTime
                    .format(backup.createTime)));
            return convertView;
        }

        /**
         * View holder for one list row, attached to the row view as its tag.
         */
        class MapBackupHolder
        {
            TextView titleView;
            TextView descView;
            TextView timeView;
            ImageView iconView;
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Recycles the thumbnails still present in the cache so their pixel memory is released
        // when the screen closes.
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
        MapBackup backup = adapter.getBackup(position);

        // Sends the folder's complete group, an ArrayList and so Serializable, to
        // MapBackupDetailListActivity under the map name as title.
        if (backupsByFolder.containsKey(backup.mapFolder))
        {
            Intent intent = new Intent(activity, MapBackupDetailListActivity.class);
            intent.putExtra("title", backup.mapName);
            intent.putExtra("dataList", (Serializable) backupsByFolder.get(backup.mapFolder));
            startActivity(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshBackups();
    }
}
