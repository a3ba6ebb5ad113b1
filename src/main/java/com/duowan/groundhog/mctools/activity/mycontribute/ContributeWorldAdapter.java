/*
 * Lists world saves as checkable rows with a name, a size and a rename button, and lets the user
 * rename a world in place. Selection lives in a position-keyed map that callers fill, and getView
 * only reads it: selected rows get a checked box and a visible rename button. A rename starts in
 * the naming dialog, goes through LevelManager.renameLevel and then a folder move on disk. It ends
 * by swapping a new WorldItem into the shared list at the same position and refreshing the list.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.core.world.LevelManager;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.Callback;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContributeWorldAdapter extends BaseAdapter {

    private Context context = null;
    private List<WorldItem> worldItems = null;
    /**
     * Keys are row positions, and the presence of a key means the row is selected. The String
     * values are never read in this class. getCheckedPositions returns this same map, so callers
     * change selection through it and then refresh the adapter.
     */
    private Map<Integer, String> checkedPositions = new HashMap<Integer, String>();
    private Activity activity;

    /**
     * The list is held as passed, so a rename edits the caller's list directly.
     */
    public ContributeWorldAdapter(Activity activity, Context context, List<WorldItem> items) {
        this.worldItems = items;
        this.context = context;
        this.activity = activity;
    }

    public WorldItem getWorldItem(int position) {
        return worldItems.get(position);
    }

    public Map<Integer, String> getCheckedPositions() {
        return checkedPositions;
    }

    @Override
    public int getCount() {
        return worldItems == null ? 0 : worldItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getWorldItem(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_contribute_choose_map, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cbCheckBox);
            holder.sizeView = (TextView) view.findViewById(R.id.softSize);
            holder.renameButton = (Button) view.findViewById(R.id.rename);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final WorldItem item = worldItems.get(i);
        holder.titleView.setText(item.getShowName());
        holder.sizeView.setText(item.getSize());

        // Both branches set the checkbox and the button, because a recycled row may still show the
        // state of the row it last displayed.
        if (checkedPositions.containsKey(i)) {
            holder.checkBox.setChecked(true);
            holder.renameButton.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setChecked(false);
            holder.renameButton.setVisibility(View.GONE);
        }
        holder.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog callback is expected to deliver the entered name and the dialog
                // itself. Any other argument count is ignored and the dialog stays open.
                DialogHelper.showNamingDialog(context, item.getShowName(), new Callback() {
                    @Override
                    public void invoke(Object... objects) {
                        if (objects != null && objects.length == 2) {
                            String newName = objects[0].toString();
                            Dialog delDialog = (Dialog) objects[1];
                            delDialog.dismiss();
                            // An unchanged name stops here, so no rename call and no toast happen.
                            if(newName.equals(item.getShowName())){
                                return;
                            }
                            try {
								// Exceptions from the rename are printed and a failure toast is
								// shown.
								LevelManager.renameLevel(activity,item,newName,new Callback(){
									@Override
									public void invoke(Object... objects) {
										// A non-null argument is taken as success of the level
										// rename. Null shows the failure toast and leaves the list
										// untouched.
										if(objects!=null){
											File fromfile=item.getFolder();
											// The renamed folder stays next to the original one
											String fromfilepath=fromfile.getAbsolutePath();
											// Example: a folder at /x/worlds/old with the new name
											// New becomes /x/worlds/New.
											String toFile=fromfilepath.substring(0,fromfilepath.lastIndexOf("/"))+"/"+newName;
											// If the source folder is missing, the move is skipped
											// but the new entry is still built from the target
											// path.
											if (fromfile.exists()) {
												if (!fromfile.renameTo(new File(toFile))) {
													ToastUtil.showToast(context.getApplicationContext(),R.string.toast_change_faild);
													return;
												}
											}
											try {
												// The new entry copies id and size from the old one
												// and replaces it at index i, which was captured
												// when this row was bound.
												WorldItem worldItem = new WorldItem(new File(toFile));
												worldItem.setId(item.getId());
												worldItem.setSize(item.getSize());
												worldItems.remove(item);
												worldItems.add(i, worldItem);
												notifyDataSetChanged();
											}catch (Exception e){
											    e.printStackTrace();
											}
											// This toast shows even if building the new entry
											// threw, since that exception is only printed.
											ToastUtil.showToast(context.getApplicationContext(),R.string.toast_change_success);
										}else{
											ToastUtil.showToast(context.getApplicationContext(),R.string.toast_change_faild);
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								ToastUtil.showToast(context.getApplicationContext(),R.string.toast_change_faild);
							}



                        }
                    }
                });
            }
        });
        return view;
    }


    public static class ViewHolder {
        public TextView titleView = null;
        public CheckBox checkBox = null;
        public TextView sizeView;
        public Button renameButton;

    }


}
