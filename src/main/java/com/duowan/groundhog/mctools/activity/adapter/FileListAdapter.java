/*
 * Backs a file picker list. Each row shows a name, a folder or zip icon, the last-modified time
 * and a checkbox that can be hidden. Row 0, when it is a directory and currentDir lies below the
 * storage root, is drawn as a "back" entry. Checked rows are kept in selectedPaths as row position
 * to absolute path; checkbox listeners update it and callers read it. The caller changes files and
 * currentDir through setters, which do not refresh the list, and the selection keys stay tied to
 * row indexes rather than to files.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListAdapter extends BaseAdapter {
    private List<File> files = null;
    private Context context = null;
    /**
     * External storage root; when currentDir equals it, row 0 is shown as an ordinary folder
     * instead of a "back" entry.
     */
    private File rootDir = Environment.getExternalStorageDirectory();
    private File currentDir = null;
    private boolean showCheckBoxes = false;
    /**
     * Key is the row position and value is that row's absolute file path.
     */
    private Map<Integer, String> selectedPaths = new HashMap<Integer, String>();
    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


    public FileListAdapter(Context ct , List<File> items , boolean showCheckBoxes) {
        this.files = items;
        this.context = ct;
        this.showCheckBoxes = showCheckBoxes;
    }

    /**
     * Returns null when the row at that position is not selected.
     */
    public String getSelectedPath(Integer position) {
        return selectedPaths.get(position);
    }

    public void clearSelection() {
        this.selectedPaths.clear();
    }

    public void setCurrentDir(File file) {
        this.currentDir = file;
    }

    /**
     * Only records the path; a checkbox reflects it the next time its row is bound.
     */
    public void selectPath(Integer position , String path) {
        this.selectedPaths.put(position, path);
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public int getSelectedCount() {
        return this.selectedPaths.size();
    }

    public List<File> getFiles() {
        return this.files;
    }

    /**
     * Returns the live map, so changes made through it affect the adapter's selection.
     */
    public Map<Integer, String> getSelectedPaths() {
        return this.selectedPaths;
    }

    @Override
    public int getCount() {
        if (files == null) {
            return 0;
        }
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        FileViewHolder fileHolder;
        final File file = files.get(i);
        if (file == null) {
            return null;
        }
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.listview_item_layout, parent, false);
            fileHolder = new FileViewHolder();
            fileHolder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
            fileHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cbCheckBox);
            fileHolder.icon = (ImageView) convertView.findViewById(R.id.itemImg);
            fileHolder.dateText = (TextView) convertView.findViewById(R.id.dateTimeInfo);
            fileHolder.background = convertView.findViewById(R.id.bg_layout);
            convertView.setTag(fileHolder);
        } else {
            fileHolder = (FileViewHolder) convertView.getTag();
        }

        boolean backItem = false;
        // Row 0 is an ordinary folder row when there is no current directory, when it no longer
        // exists, or when it is the storage root; below the root it becomes the "back" entry, with
        // no checkbox and a darker background.
        if (i == 0 && file.isDirectory()) {
            if (currentDir == null || !currentDir.exists() || currentDir.equals(rootDir)) {
                fileHolder.background.setBackgroundResource(R.drawable.orange_btn);
                if (!showCheckBoxes) {
                    fileHolder.checkBox.setVisibility(View.GONE);
                } else {
                    fileHolder.checkBox.setVisibility(View.VISIBLE);
                }
            } else {
                fileHolder.titleText.setText(context.getResources().getString(R.string.contribute_choose_file_back));
                fileHolder.checkBox.setVisibility(View.GONE);
                fileHolder.background.setBackgroundResource(R.drawable.orange_dark_btn);
                fileHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder_back));
                fileHolder.icon.setVisibility(View.VISIBLE);
                backItem = true;
            }
        } else {
            // Directories get a checkbox only when showCheckBoxes is set, and files always get
            // one. The row position is stored in the checkbox tag for the change listener.
            fileHolder.background.setBackgroundResource(R.drawable.orange_btn);
            if (file.isDirectory() && !showCheckBoxes) {
                fileHolder.checkBox.setVisibility(View.GONE);
            } else {
                fileHolder.checkBox.setVisibility(View.VISIBLE);
            }
            fileHolder.checkBox.setTag(i + "");
        }

        // The "back" entry keeps its own title and icon
        if (!backItem) {
            fileHolder.titleText.setText(file.getName());
            if (file.isDirectory()) {
                fileHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
            } else {
                fileHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.zipicon));
            }
        }
        // Every row, including the "back" entry, shows the file's last-modified time.
        fileHolder.dateText.setText(dateFormat.format(file.lastModified()));
        // Detach the recycled row's listener so restoring the state does not touch the selection
        fileHolder.checkBox.setOnCheckedChangeListener(null);
        // Restores the check from selectedPaths by row position.
        fileHolder.checkBox.setChecked(this.selectedPaths.containsKey(i));

        // Reads the position from the checkbox tag, then adds the file's absolute path on check
        // and removes the entry on uncheck. A checkbox with no tag does not change the selection.
        fileHolder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getTag() != null) {
                    int i = Integer.valueOf(buttonView.getTag().toString());
                    if (isChecked) {
                        selectedPaths.put(i , file.getAbsolutePath());
                    } else {
                        selectedPaths.remove(Integer.valueOf(i));
                    }
                }
            }
        });
        return convertView;
    }

    public static class FileViewHolder {
        private TextView titleText = null;
        private CheckBox checkBox = null;
        private ImageView icon;
        private TextView dateText;
        private View background;
    }
}
