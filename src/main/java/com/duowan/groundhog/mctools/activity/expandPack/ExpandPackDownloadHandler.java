package com.duowan.groundhog.mctools.activity.expandPack;

import android.content.Context;
import android.os.Message;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.common.DownloadResultHandler;
import com.duowan.groundhog.mctools.activity.plug.PluginVersionManager;
import com.selbezo.app.task.ResourceDownloadTask;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

/**
 * Download callback for the pack page. It decodes the result message and refreshes the matching
 * list in parentFragment.
 */
class ExpandPackDownloadHandler extends DownloadResultHandler {


    final ExpandPackDetailFragment parentFragment;
    ExpandPackDownloadHandler(ExpandPackDetailFragment fragment, Context context) {
        super(context);
        parentFragment = fragment;
    }

    @Override
    public void onResult(int resourceType,int which) {
        parentFragment.refreshAdapter(resourceType);
    }

    // message obj is "id;name;path"
    @Override
    public void onSuccess(int resourceType,Message msg) {
        ToastUtil.showShort(parentFragment.activity.getApplicationContext(), R.string.toast_download_success);
        // Type codes are the same as in ExpandPackDetailFragment.refreshAdapter.
        switch (resourceType) {
            case 1:
                String resourceInfo = "";
                if (msg.obj != null) {
                    resourceInfo = msg.obj.toString();
                }
                // A null msg.obj is treated as an empty string.
                String[] tmp = resourceInfo.split(";");
                Long id = null;
                if (tmp != null && tmp.length > 0) {
                    id = StringUtil.parseLongOrDefault(tmp[0],(Long) null);
                }
                // Appends in the same ";id;" form that loadSelectedIds builds, e.g. ";5;" plus id
                // 12 becomes ";5;12;".
                if (id != null) {
                    parentFragment.selectedIds = parentFragment.selectedIds + id +";";
                }
                if(parentFragment.mapAdapter != null){
                    parentFragment.mapAdapter.setSeparator(parentFragment.selectedIds);
                }
                break;
            case 4:
                // Textures and plugins are applied only while the page is visible to the user.
                if(parentFragment.isVisibleToUser) {
                    String resourceInfo1 = "";
                    if (msg.obj != null) {
                        resourceInfo1 = msg.obj.toString();
                    }
                    String[] tmp1 = resourceInfo1.split(";");
                    Long id1 = null;
                    String name1 = null;
                    String path1 = null;
                    if (tmp1 != null && tmp1.length > 0) {
                        id1 = StringUtil.parseLongOrDefault(tmp1[0],(Long) null);
                        if (tmp1.length > 1) {
                            name1 = tmp1[1];
                        }
                        if (tmp1.length > 2) {
                            path1 = tmp1[2];
                        }
                    }
                    // Applying needs the path and naming needs the name; each step runs on its own
                    // when its part is present.
                    if (id1 != null && path1 != null) {
                        parentFragment.texturePackManager.applyIfCompatible(id1, path1);
                    }
                    if (id1 != null && name1 != null) {
                        parentFragment.textureNames.put(id1, name1);
                    }
                }
                break;
            case 6:
                if(parentFragment.isVisibleToUser) {
                    String resourceInfoJ = "";
                    if (msg.obj != null) {
                        resourceInfoJ = msg.obj.toString();
                    }
                    String[] tmpJ = resourceInfoJ.split(";");
                    Long id3 = null;
                    String name3 = null;
                    String path3 = null;
                    if (tmpJ != null && tmpJ.length > 0) {
                        id3 = StringUtil.parseLongOrDefault(tmpJ[0],(Long) null);
                        if (tmpJ.length > 1) {
                            name3 = tmpJ[1];
                        }
                        if (tmpJ.length > 2) {
                            path3 = tmpJ[2];
                        }
                    }
                    // Plugins need id, name and path all present.
                    if (id3 != null && name3 != null && path3 != null) {
                        PluginVersionManager pluginManager = PluginVersionManager.getInstance();
                        pluginManager.addIfSupported(parentFragment.activity,id3, name3,parentFragment.js_opened,path3);
                    }
                }
                break;
            case 2:
                String resourceInfoSkin1 = "";
                if (msg.obj != null) {
                    resourceInfoSkin1 = msg.obj.toString();
                }
                String[] tmp2 = resourceInfoSkin1.split(";");
                Long id2 = null;
                String name2 = null;
                String path2 = null;
                if (tmp2 != null && tmp2.length > 0) {
                    id2 = StringUtil.parseLongOrDefault(tmp2[0],(Long) null);
                    if (tmp2.length > 1) {
                        name2 = tmp2[1];
                    }
                    if (tmp2.length > 2) {
                        path2 = tmp2[2];
                    }
                }
                if (id2 != null && path2 != null) {
                    parentFragment.skinManager.applyVersionSkin(id2, path2);
                }
                if (id2 != null && name2 != null) {
                    parentFragment.skinNames.put(id2, name2);
                }
                break;
            case 77:
                String resourceInfoA = "";
                if (msg.obj != null) {
                    resourceInfoA = msg.obj.toString();
                }
                String[] tmp3 = resourceInfoA.split(";");
                Long id4 = null;
                String name4 = null;
                String path4 = null;
                if (tmp3 != null && tmp3.length > 0) {
                    id4 = StringUtil.parseLongOrDefault(tmp3[0],(Long) null);
                    if (tmp3.length > 1) {
                        name4 = tmp3[1];
                    }
                    if (tmp3.length > 2) {
                        path4 = tmp3[2];
                    }
                }
                // The stored name can be null here.
                if (id4 != null) {
                    parentFragment.addonNames.put(id4, name4);
                }
                break;
            default:
                break;
        }
        parentFragment.refreshAdapter(resourceType);
    }


    @Override
    public void onFailure(int resourceType,int status) {
        // A known result name is shown as is. Otherwise only a negative status gives the generic
        // failure toast.
        String message = ResourceDownloadTask.DownloadResultType.getName(status);
        if (!StringUtil.isBlank(message)) {
            ToastUtil.show(parentFragment.activity.getApplicationContext(), message);
        }else if(status <0){
            ToastUtil.showShort(parentFragment.activity.getApplicationContext(), R.string.toast_download_faild);
        }
        parentFragment.refreshAdapter(resourceType);
    }
}
