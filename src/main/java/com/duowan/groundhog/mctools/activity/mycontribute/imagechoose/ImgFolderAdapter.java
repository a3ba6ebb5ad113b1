/*
 * Feeds the folder list view. Each row shows an ImageFolder's cover thumbnail, name and "(count)".
 * A folder whose image path is null is drawn as the "all images" row, with a fixed drawable and
 * the allCount passed to the constructor. Rows are recycled through a ViewHolder stored in the
 * view's tag.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 图片文件夹Adapter <br>
 * 用于显示所有包含图片的文件夹 <br>
 */
public class ImgFolderAdapter extends BaseAdapter {

    /**
     * Holds the list reference given by the activity, so the placeholder it inserted at index 0 is
     * row 0 here.
     */
    private List<ImageFolder> folders;
    private Context context;
    /**
     * Shown as the count of the null-path row, which has no count of its own.
     */
    private int allCount;

    public ImgFolderAdapter(Context context,
                            List<ImageFolder> folders, int allCount) {
        this.context = context;
        this.folders = folders;
        this.allCount = allCount;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return folders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, since rows have no other key.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only freshly inflated rows look up their children; recycled rows get them back from the
        // tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.a_imgfileadapter, null);
            holder = new ViewHolder((ImageView) view
                    .findViewById(R.id.filephoto_imgview),
                    (TextView) view.findViewById(R.id.filename_textview),
                    (TextView) view.findViewById(R.id.filecount_textview));

            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        // A null image path marks the "all images" placeholder; every other folder shows its own
        // cover, name and count.
        if (folders.get(i).getImagePath() != null) {
            holder.photoView.setVisibility(View.VISIBLE);
            // Covers are loaded at 200x200, enough for a list thumbnail.
            ImageLoader.loadImage(context, new File(folders.get(i).getImagePath()), holder.photoView, 200, 200, null);
            holder.nameView.setText(folders.get(i).getName());
            holder.countView.setText("(" + folders.get(i).getImageCount() + ")");
        } else {
            // 第一项为"全部图片"
            ImageLoader.loadImage(context, Integer.valueOf(R.drawable.home_myres_nor), holder.photoView, 200, 200, null);
            holder.nameView.setText(context.getResources().getString(R.string.contribute_all_image));
            holder.countView.setText("(" + allCount + ")");
        }
        return view;
    }

    /**
     * Caches the three child views of one row so that findViewById runs once per inflated view,
     * not once per bind.
     */
    class ViewHolder {
        protected ImageView photoView;
        protected TextView nameView;
        protected TextView countView;

        public ViewHolder(ImageView photoView, TextView nameView,
                          TextView countView) {
            this.photoView = photoView;
            this.nameView = nameView;
            this.countView = countView;
        }
    }
}
