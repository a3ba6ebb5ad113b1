/*
 * Turns download results for the pack detail page into updates of ExpandPackDetailFragment's
 * shared state. onSuccess splits the message text on ';' into id, name and path, then acts by
 * type: map ids go onto selectedIds, textures and skins are applied and named, plugins are
 * registered, and add-on names are recorded. onResult, onSuccess and onFailure all end with
 * refreshAdapter for the same type code, so the matching list redraws. The fragment's
 * texturePackManager and skinManager are used without null checks, so they must exist before a
 * texture or skin success arrives.
 */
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


    /**
     * Every method here reads or writes fields of this fragment directly.
     */
    final ExpandPackDetailFragment parentFragment;
    ExpandPackDownloadHandler(ExpandPackDetailFragment fragment, Context context) {
        super(context);
        parentFragment = fragment;
    }

    @Override
    public void onResult(int resourceType,int which) {
        // Changes no state; it only redraws, and refreshAdapter ignores type codes it does not
        // know.
        parentFragment.refreshAdapter(resourceType);
    }

    // message obj is "id;name;path"
    @Override
    public void onSuccess(int resourceType,Message msg) {
        // The success toast shows for every type, including codes that reach the default branch.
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
                // String.split never returns null, and on an empty string it gives one empty
                // element, so tmp[0] can always be read; e.g. "12;Castle;p" gives ["12", "Castle",
                // "p"].
                if (tmp != null && tmp.length > 0) {
                    id = StringUtil.parseLongOrDefault(tmp[0],(Long) null);
                }
                // Appends in the same ";id;" form that loadSelectedIds builds, e.g. ";5;" plus id
                // 12 becomes ";5;12;".
                if (id != null) {
                    // Nothing checks for duplicates, so downloading the same map twice appends its
                    // id twice.
                    parentFragment.selectedIds = parentFragment.selectedIds + id +";";
                }
                // The separator is passed even when no id was added; no redraw happens here,
                // because refreshAdapter(1) below does it.
                if(parentFragment.mapAdapter != null){
                    parentFragment.mapAdapter.setSeparator(parentFragment.selectedIds);
                }
                break;
            case 4:
                // Textures and plugins are applied only while the page is visible to the user.
                if(parentFragment.isVisibleToUser) {
                    String textureInfo = "";
                    if (msg.obj != null) {
                        textureInfo = msg.obj.toString();
                    }
                    String[] textureParts = textureInfo.split(";");
                    Long textureId = null;
                    String textureName = null;
                    String texturePath = null;
                    if (textureParts != null && textureParts.length > 0) {
                        textureId = StringUtil.parseLongOrDefault(textureParts[0],(Long) null);
                        // The length checks cover short messages; e.g. "7;Stone" sets a name but
                        // no path, so only the name is stored below and nothing is applied.
                        if (textureParts.length > 1) {
                            textureName = textureParts[1];
                        }
                        if (textureParts.length > 2) {
                            texturePath = textureParts[2];
                        }
                    }
                    // Applying needs the path and naming needs the name; each step runs on its own
                    // when its part is present.
                    if (textureId != null && texturePath != null) {
                        parentFragment.texturePackManager.applyIfCompatible(textureId, texturePath);
                    }
                    if (textureId != null && textureName != null) {
                        // onResume clears and rebuilds textureNames from the local store, so this
                        // entry is kept only until the next resume.
                        parentFragment.textureNames.put(textureId, textureName);
                    }
                }
                break;
            case 6:
                if(parentFragment.isVisibleToUser) {
                    String jsInfo = "";
                    if (msg.obj != null) {
                        jsInfo = msg.obj.toString();
                    }
                    String[] jsParts = jsInfo.split(";");
                    Long jsId = null;
                    String jsName = null;
                    String jsPath = null;
                    if (jsParts != null && jsParts.length > 0) {
                        jsId = StringUtil.parseLongOrDefault(jsParts[0],(Long) null);
                        if (jsParts.length > 1) {
                            jsName = jsParts[1];
                        }
                        if (jsParts.length > 2) {
                            jsPath = jsParts[2];
                        }
                    }
                    // Plugins need id, name and path all present.
                    if (jsId != null && jsName != null && jsPath != null) {
                        PluginVersionManager pluginManager = PluginVersionManager.getInstance();
                        // js_opened is the fragment's own list, the same one onResume refills from
                        // the "js_opened" preference and the plugin adapter was built with.
                        pluginManager.addIfSupported(parentFragment.activity,jsId, jsName,parentFragment.js_opened,jsPath);
                    }
                }
                break;
            case 2:
                // Unlike textures and plugins, skins are applied and named whether or not the page
                // is visible to the user.
                String skinInfo = "";
                if (msg.obj != null) {
                    skinInfo = msg.obj.toString();
                }
                String[] skinParts = skinInfo.split(";");
                Long skinId = null;
                String skinName = null;
                String skinPath = null;
                if (skinParts != null && skinParts.length > 0) {
                    skinId = StringUtil.parseLongOrDefault(skinParts[0],(Long) null);
                    if (skinParts.length > 1) {
                        skinName = skinParts[1];
                    }
                    if (skinParts.length > 2) {
                        skinPath = skinParts[2];
                    }
                }
                if (skinId != null && skinPath != null) {
                    parentFragment.skinManager.applyVersionSkin(skinId, skinPath);
                }
                if (skinId != null && skinName != null) {
                    parentFragment.skinNames.put(skinId, skinName);
                }
                break;
            case 77:
                // Only the name map changes here, with no apply step; onResume hands addonNames to
                // the add-on adapter through setDescriptions.
                String addonInfo = "";
                if (msg.obj != null) {
                    addonInfo = msg.obj.toString();
                }
                String[] addonParts = addonInfo.split(";");
                Long addonId = null;
                String addonName = null;
                String addonPath = null;
                if (addonParts != null && addonParts.length > 0) {
                    addonId = StringUtil.parseLongOrDefault(addonParts[0],(Long) null);
                    if (addonParts.length > 1) {
                        addonName = addonParts[1];
                    }
                    if (addonParts.length > 2) {
                        addonPath = addonParts[2];
                    }
                }
                // The stored name can be null here.
                if (addonId != null) {
                    parentFragment.addonNames.put(addonId, addonName);
                }
                break;
            default:
                break;
        }
        // Runs after every branch, default included, so the list picks up the ids and names
        // changed above.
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
        // Redraws even when no toast was shown, so a row can leave its in-progress state.
        parentFragment.refreshAdapter(resourceType);
    }
}
