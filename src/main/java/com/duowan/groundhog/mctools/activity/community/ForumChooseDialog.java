/*
 * Shows a list of forums in a panel on the right side of the screen, marks the selected forum with
 * a check icon, and reports a tap through ForumChooseListener. The constructor sizes the window,
 * attaches ForumAdapter and wires the item and close clicks. The adapter reads the dialog's forums
 * list and selectedForumId field, and the click handler updates that same field. A tap reports
 * either a refusal or the chosen forum, and the dialog is dismissed after every tap. The listener
 * must be set before a tap for anything to be reported.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.util.DensityUtil;

import java.util.List;

public class ForumChooseDialog extends Dialog {
    private Context context;

    private List<Forum> forums;
    private long selectedForumId;

    private ForumChooseListener listener;
    private PostCanComment postCanComment;

    public ForumChooseDialog(Context context, int theme, List<Forum> forums, long selectedForumId,
            PostCanComment postCanComment) {
        super(context, theme);
        // Kept in a final local so the anonymous click handlers can update selectedForumId and
        // dismiss this dialog.
        final ForumChooseDialog dialog = this;
        setContentView(R.layout.dialog_check_right);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.context = context;
        this.forums = forums;
        this.selectedForumId = selectedForumId;
        this.postCanComment = postCanComment;
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // Panel takes 60% of the screen width and is shifted to the right edge
        wl.gravity = Gravity.LEFT;
        int screenWidth = DensityUtil.getScreenWidth(this.context);

        wl.width = (int) (screenWidth * 0.6);
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Because gravity is LEFT, x is an offset from the left edge: on a 1080-pixel screen the
        // width is 648 and x is 432, so the panel's right side meets the screen's right edge.
        wl.x = screenWidth - wl.width;
        wl.windowAnimations = R.style.right_dialog_admin;
        getWindow().setAttributes(wl);
        ListView listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(new ForumAdapter(context));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // A null postCanComment allows the change; otherwise any canChangeTieba value
                    // other than 1 refuses it and passes the server's message to the listener.
                    if (postCanComment != null && postCanComment.canChangeTieba != 1) {
                        listener.onNotAllowed(postCanComment.canChangeTiebaMsg);
                    } else {
                        // List positions map straight onto the forums list, as they do in the
                        // adapter.
                        Forum forum = forums.get(position);
                        if (forum != null) {
                            // Stored before the callback so the adapter's check mark follows the
                            // new choice if this dialog is shown again.
                            dialog.selectedForumId = forum.id;
                            listener.onForumChosen(position, forum);
                        }
                    }
                }
                // Runs on every tap, even with no listener set, so a tap always closes the panel.
                dialog.dismiss();
            }
        });
        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public void setOnForumChooseListener(ForumChooseListener listener) {
        this.listener = listener;
    }

    /**
     * Binds each forum to a row with its name and a check icon, reusing recycled rows through a
     * ViewHolder stored in the row's tag.
     */
    class ForumAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ForumAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return forums.size();
        }

        @Override
        public Object getItem(int position) {
            return forums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Forum forum = forums.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_version_choose, null);
                holder = new ViewHolder((TextView) convertView.findViewById(R.id.version_name),
                        (ImageView) convertView.findViewById(R.id.check_iv));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.versionName.setText(forum.name);
            // INVISIBLE rather than GONE keeps space for the icon, so unselected names stay
            // aligned with the selected one.
            if (forum.id == selectedForumId) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.checkIcon.setSelected(true);
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
                holder.checkIcon.setSelected(false);
            }

            return convertView;
        }

        class ViewHolder {
            protected TextView versionName;
            protected ImageView checkIcon;

            public ViewHolder(TextView versionName, ImageView checkIcon) {
                this.versionName = versionName;
                this.checkIcon = checkIcon;
            }
        }
    }

    /**
     * onNotAllowed receives the refusal text; onForumChosen receives the tapped position and its
     * forum.
     */
    public static interface ForumChooseListener {
         void onForumChosen(int position, Forum forum);

         void onNotAllowed(String msg);
    }
}
