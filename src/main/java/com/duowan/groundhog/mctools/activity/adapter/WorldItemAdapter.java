/*
 * Backs a list of worlds in which each row shows a name, the folder's modification time and a
 * size, plus a delete icon and a check icon. Besides the list, it keeps an edit-mode flag and a
 * selection map from world name to file path. toggleSelection adds or removes entries, getView
 * marks selected rows in edit mode, and deleteSelectedFiles removes the selected paths from disk.
 * The check icon marks the row whose folder path equals the location read by loadCurrentWorldPath,
 * which must be called first for any row to be marked. Callers must refresh the list themselves
 * after any change.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorldItemAdapter extends BaseAdapter {

    /**
     * Shared by every adapter instance; times are shown to the minute.
     */
    public static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private Context context = null;
    private List<WorldItem> worlds = null;
    /**
     * Keyed by world name, so two worlds with the same name share one entry; the value is the path
     * that deleteSelectedFiles removes.
     */
    private Map<String,String> selectedFiles=new HashMap<>();
    private boolean editMode;
    private String currentWorldPath;

    public WorldItemAdapter(Context context, List<WorldItem> worlds) {
        this.worlds = worlds;
        this.context = context;
    }

    public void loadCurrentWorldPath(Context context){
        this.currentWorldPath = SettingsStore.getWorldLocation(context);
    }

    /**
     * A second call with the same name removes the entry, whatever path is passed then.
     */
    public void toggleSelection(String name,String filePath){
        if(selectedFiles.containsKey(name)){
            selectedFiles.remove(name);
        }else{
            selectedFiles.put(name, filePath);
        }
    }

    /**
     * A null or empty list is ignored and the rows already shown stay. An old list that is not the
     * new one is cleared in place, so anyone else holding it sees it emptied. Nothing here refreshes the view; the
     * caller must notify the adapter.
     */
    public void setWorlds(List<WorldItem> worlds) {
        if(worlds!=null&&worlds.size()>0){
            if(this.worlds!=null&&this.worlds!=worlds){
                this.worlds.clear();
                this.worlds=null;
            }
            this.worlds = worlds;
        }
    }

    public void setEditMode(boolean editMode){
        this.editMode=editMode;
    }

    public boolean isEditMode(){
        return this.editMode;
    }

    public boolean isSelected(String name){
        return selectedFiles.containsKey(name);
    }

    public List<WorldItem> getWorlds() {
        return worlds;
    }

    public int getSelectedCount(){
        return selectedFiles.size();
    }

    public void clearSelection(){
        selectedFiles.clear();
    }

    public void deleteSelectedFiles(){
        // Each selected path that still exists is deleted. A failure is printed and the loop goes
        // on, and the selection is emptied even if some deletes failed. The worlds list itself is
        // not changed.
        for(String s:selectedFiles.keySet()){
            File f = new File(selectedFiles.get(s));
            if(f.exists()){
                try {
                    FileUtil.deleteFile(f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        selectedFiles.clear();
    }

    @Override
    public int getCount() {
        // A null list shows zero rows.
        return worlds == null ? 0 : worlds.size();
    }

    @Override
    public Object getItem(int position) {
        return worlds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Inflates a row only when none is recycled; a recycled row reuses the holder in its tag.
        // For this reason each icon's visibility and background is set on every branch below, so
        // state from a previous row does not remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.world_map_dialog_item_new, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.world_map_name);
            holder.savedTimeView = (TextView) convertView.findViewById(R.id.world_map_saved_time);
            holder.sizeView = (TextView) convertView.findViewById(R.id.world_map_size);
            holder.deleteIcon=(ImageView)convertView.findViewById(R.id.delt_img);
            holder.choiceIcon=(ImageView)convertView.findViewById(R.id.choice_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WorldItem worldItem = worlds.get(position);

        if (worldItem != null) {
            if (isEditMode()) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                if(selectedFiles.containsKey(worldItem.getName())){
                    holder.deleteIcon.setBackgroundResource(R.drawable.close_select);
                }else{
                    holder.deleteIcon.setBackgroundResource(R.drawable.close_normal);
                }
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
            // Compares absolute paths as exact strings; with no stored location, every check icon
            // is hidden.
            if(currentWorldPath!=null&&worldItem.getFolder().getAbsolutePath().equals(currentWorldPath)){
                holder.choiceIcon.setVisibility(View.VISIBLE);
            }else{
                holder.choiceIcon.setVisibility(View.GONE);
            }

            holder.savedTimeView.setText("时间:"
                    + timeFormat.format(worldItem.folder.lastModified()));
            // A blank display name falls back to the world's plain name.
            holder.nameView.setText(!StringUtil.isBlank(worldItem.getShowName()) ? worldItem.getShowName() : worldItem.getName());
            holder.sizeView.setText("大小:" + worldItem.getSize());
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView deleteIcon;
        private TextView nameView;
        private TextView savedTimeView;
        private TextView sizeView;
        private ImageView choiceIcon;
    }
}
