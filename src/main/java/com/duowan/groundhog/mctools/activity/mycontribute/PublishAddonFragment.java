/*
 * Form for publishing an add-on: the user picks a file, a version type, five screenshots, a name
 * and a description. The form is either restored from a local draft or, with loadFromServer set,
 * filled from the server details of an earlier submission. Screenshots live in imagePaths, padded
 * to five entries with "-1" (the slot that opens the image picker) and "-2" (an inert
 * placeholder); entry 0 is the cover. Publishing is a chain of callbacks (validateAddon,
 * uploadImages, uploadCover when real images exist, uploadFile, submitAddon), and each step starts
 * the next only on success. submitEnabled blocks repeat taps while the chain runs and is set back
 * to true on each failure and on final success.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.ImgFileListActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.imagechoose.PreviewImageContributeActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.apiutil.MD5;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.ContributeFileItem;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeTheme;
import com.selbezo.model.entity.ContributeThemeResource;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.DataImages;
import com.selbezo.model.entity.DataResource;
import com.selbezo.model.entity.ModVersionDataItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.result.ContributeCheckAuthResult;
import com.selbezo.model.result.ContributeDetailsResult;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.model.result.ContributeThemeDetailsResult;
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishAddonFragment extends BaseLoadingFragment implements View.OnClickListener, ApiCallback2<ContributeDetailsResult> {

    /**
     * Shows either the chosen version's name in a dark colour or the choose-type prompt in a light
     * colour, through setMapTypeText.
     */
    private TextView mapTypeText;
    private EditText nameEdit;
    private EditText descEdit;
    private TextView descLengthTips;
    private TextView nameLengthTips;
    private TextView coverNumTips;
    private RecyclerView imageRecycler;
    private ImageAdapter imageAdapter;
    private View detailsTipsLayout;
    private TextView detailsTips;
    private Dialog dialog;
    private ImageView copyrightIv;
    private boolean copyrightChecked = true;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    /**
     * Version choices for the type dialog. The theme constructor fills this list, and checkAuth
     * fills it only while it is still empty. The checked flag on each item marks the current
     * selection.
     */
    private ArrayList<ModVersionDataItem> versionItems = new ArrayList<>();
    /**
     * Vertical scroll offset saved in onPause and restored in onResume.
     */
    private int scrollPosition;
    /**
     * Set from the validateTheme result, or set to null when that result is null. submitAddon
     * passes it through XorCipher.encrypt before sending.
     */
    private String selbezoToken;
    
    /**
     * Horizontal screenshot strip over imagePaths. A null list shows no items.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        @Override
        public int getItemCount() {
            return imagePaths == null ? 0 : imagePaths.size();
        }

        @Override
        public void onBindViewHolder(ImageViewHolder imageViewHolder, int position) {
            bindHolder(imageViewHolder, position);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return createHolder(viewGroup, position);
        }

        public ImageViewHolder createHolder(
                ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_contribute_recycleview, viewGroup,
                    false);
            return new ImageViewHolder(v);
        }

        /**
         * The entry's value picks the display. "-2" is a fixed placeholder with no click action,
         * and "-1" is the add slot that opens chooseImages. A value starting with "http" is loaded
         * from the network, and anything else is treated as a local file path.
         */
        public void bindHolder(ImageViewHolder holder, final int position) {
            final String path = imagePaths.get(position);
            final ImageView flag = holder.coverFlag;
            // The flag marks position 0 because uploadCover sends imagePaths entry 0 as the cover.
            if (position == 0) {
                flag.setVisibility(View.VISIBLE);
            } else {
                flag.setVisibility(View.GONE);
            }
            if (path.equals("-2")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line_tmp);
                holder.image.setOnClickListener(null);
            } else if (path.equals("-1")) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.image.setImageResource(R.drawable.contribute_cover_line);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseImages();
                    }
                });
                holder.removeButton.setVisibility(View.GONE);
                return;
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (path.startsWith("http")) {
                    ImageLoader.loadImage(getActivity(), path, holder.image);
                    return;
                } else {
                    // A bounds-only decode reads the image size without loading pixels. The target
                    // height is 100dp and the width follows the aspect ratio. For example, a
                    // 1600x900 file at 3 px per dp gives baseH 300 and ratio 1.777, so baseW is
                    // 533.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    // A file that cannot be decoded reports no positive size, so it gets no image
                    // and no preview click, but it still gets the remove button.
                    if (width > 0 && height > 0) {
                        float aspectRatio = (float) width / height;
                        int baseH = DensityUtil.dpToPx(activityContext, 100);
                        int baseW = (int)(baseH * aspectRatio);
                        ImageLoader.loadScaledImage(getActivity(), new File(path), holder.image,
                                baseW, baseH, true, null);
                        holder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previewImage(position);
                            }
                        });
                    }
                    holder.removeButton.setVisibility(View.VISIBLE);
                    holder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The list shrinks by one and padImageSlots refills it. For example,
                            // removing a from [a, b, -1, -2, -2] gives [b, -1, -2, -2], and
                            // padding adds one more "-2" because "-1" is already present.
                            imagePaths.remove(position);
                            padImageSlots();
                            imageAdapter.notifyDataSetChanged();
                            updateImageCount();
                        }
                    });
                    return;
                }
            }
            holder.removeButton.setVisibility(View.GONE);

        }
    }

    /**
     * Holds the image, remove button and cover flag of one strip item. A null itemView leaves all
     * three null.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageButton removeButton;
        public ImageView coverFlag;

        public ImageViewHolder(View itemView) {
            super(itemView);
            if (itemView != null) {
                image = (ImageView) itemView
                        .findViewById(R.id.image);
                removeButton = (ImageButton) itemView
                        .findViewById(R.id.btn_remove);
                coverFlag = (ImageView) itemView
                        .findViewById(R.id.cover_image_flag);
            }
        }

    }

    /**
     * Package-visible so that FocusKeyboardListener can read it. It is set in onActivityCreated
     * and set to null in onDestroy, and the upload steps and uploadHandler stop when it is null.
     */
    Context activityContext;
    /**
     * Path of the chosen add-on file. It is null when nothing is chosen, and it becomes "" when
     * showFileName rejects the file name; validateForm refuses both.
     */
    private String filePath;

    private TextView uploadProgress;
    private TextView fileNameText;
    private TextView fileTipsText;
    /**
     * Version attribute id of the chosen type. -1 means none is chosen, which shows the prompt
     * text and fails validateForm.
     */
    private int versionId = -1;

    private ArrayList<String> imagePaths = new ArrayList<String>();

    /**
     * Results of the upload steps, read by submitAddon. resetUploadState clears them to null.
     */
    private List<ContributeImageItem> uploadedImages;
    private ContributeImageItem coverImageItem;
    private ContributeFileItem fileItem;

    private PublishCallback callback;
    /**
     * True when no publish chain is running. A publish tap sets it to false, and each failure
     * callback or a successful submit sets it back to true.
     */
    private boolean submitEnabled = true;
    /**
     * True when the fragment shows an earlier submission from the server. In that case the draft
     * is neither loaded on start nor saved on destroy.
     */
    private boolean loadFromServer;
    /**
     * When true, loading uses loadThemeDetails instead of loadResourceState and checkAuth, and the
     * queue-position text stays hidden.
     */
    private boolean hideWaiting;
    /**
     * Queue position, rounded by FileSizeUtil.roundUpBucket before it goes into the waiting
     * message.
     */
    private int queueIndex;

    private ScrollView scrollView;
    private TextView resourceIdText;
    private TextView resourceOpinionText;
    private ImageView resourceStateImage;
    private View feedbackLayout;
    private String resourceId;

    /**
     * Set only by the theme constructor. The publish tap and the final submit both run only when
     * it is non-null, and submitAddon sends theme.id.
     */
    private ContributeTheme theme;
    /**
     * The first visible-to-user call only clears this flag; later visible calls reload the draft
     * in draft mode.
     */
    private boolean firstVisibleHint = true;

    /**
     * Leaves every field at its default: draft mode, no theme and no callback.
     */
    public PublishAddonFragment() {
    }

    /**
     * Server-mode constructor; resourceId picks which submission to load.
     */
    public PublishAddonFragment(PublishCallback callback, String resourceId, int queueIndex, boolean loadFromServer, boolean hideWaiting) {
        this.callback = callback;
        this.resourceId = resourceId;
        this.loadFromServer = loadFromServer;
        this.queueIndex = queueIndex;
        this.hideWaiting = hideWaiting;
    }

    /**
     * The version list is copied into versionItems, so checkAuth will not replace it later.
     */
    public PublishAddonFragment(ContributeTheme theme, List<ModVersionDataItem> list) {
        this.theme = theme;
        if (list != null) {
            setVersions(list);
        }
    }

    /**
     * Linear search by attribute id. It returns null when no item matches, and setMapTypeText then
     * shows the choose prompt.
     */
    private String findAttributeName(int attrId) {
        for (ModVersionDataItem item : versionItems) {
            if (item.attributeId.intValue() == attrId) {
                return item.attributeName;
            }
        }

        return null;
    }

    /**
     * Asks a crop activity for a 430:242 image written to a fixed file on external storage, with
     * no bitmap returned in the intent. The request uses code 2 and goes through the parent
     * fragment when there is one.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 430);
        intent.putExtra("aspectY", 242);
        intent.putExtra("outputX", 430);
        intent.putExtra("outputY", 242);

        File file = new File(
                android.os.Environment.getExternalStorageDirectory(),
                "mctools/user");
        // The output directory is created first so that the crop activity has somewhere to write
        // the file.
        if (!file.exists()) {
            file.mkdirs();
        }
        File imageFile = new File(
                Environment.getExternalStorageDirectory(),
                "mctools/user/contribute_map_cover.jpg");
        Uri imgUri = Uri.fromFile(imageFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        intent.putExtra("return-data", false);

        try {
            if (getParentFragment() != null) {
                getParentFragment().startActivityForResult(intent, 2);
            } else {
                startActivityForResult(intent, 2);
            }
        } catch (ActivityNotFoundException e) {
            // no crop app available
        }
    }

    /**
     * Fills the form from a theme resource. The verify status picks the status icon and the prefix
     * used for relative image URLs. A status not listed keeps the preview icon and leaves the
     * images and file name untouched.
     */
    private void showThemeResource(ContributeThemeResource resource) {
        scrollView.scrollTo(0, 0);
        feedbackLayout.setVisibility(View.VISIBLE);
        String opinion = resource.verifyOpinion;
        if (opinion == null || opinion.trim().equals("")) {
            opinion = getResources().getString(R.string.contribute_auth_state_tips);
        }

        resourceOpinionText.setText(opinion);
        resourceIdText.setText(getResources().getString(R.string.contribute_id) + resource.id);
        resourceId = String.valueOf(resource.id);

        // The queue-position line and its divider are always hidden for theme resources.
        View waitingView = getView().findViewById(R.id.waiting_pos);
        waitingView.setVisibility(View.GONE);
        getView().findViewById(R.id.last_line).setVisibility(View.GONE);

        int verifyStatus = resource.verifyStatus;
        int iconId = R.drawable.contribute_preview;
        switch (verifyStatus) {
            case -1:
                iconId = R.drawable.contribute_result_nopass;
                applyResourceImages(resource, "http://uploads.example/temp");
                break;
            case 1:
                applyResourceImages(resource, "http://uploads.example/temp");
                break;
            case 8:
                iconId = R.drawable.contribute_result_pass;
                applyResourceImages(resource, "http://images.example");
                break;
            case 9:
                iconId = R.drawable.contribute_result_lock;
                applyResourceImages(resource, "http://uploads.example/temp");
                break;
            case 10:
                iconId = R.drawable.contribute_review;
                applyResourceImages(resource, "http://uploads.example/temp");
                break;
        }
        resourceStateImage.setImageResource(iconId);
        resourceStateImage.setVisibility(View.GONE);
        nameEdit.setText(resource.title);


        // The first entry of the resource's version list becomes the selected type.
        if (resource.versions != null && resource.versions.size() > 0) {
            versionId = resource.versions.get(0).attributeId;
            setMapTypeText(resource.versions.get(0).attributeName);
            selectVersion(resource.versions.get(0).attributeId);
        }

        descEdit.setText(resource.description);
        updateImageCount();
    }

    /**
     * Puts absolute image URLs in the list as they are, adds the prefix to relative ones, and
     * inserts a non-blank cover at index 0. The list is not padded here, so no add slot appears.
     * The file name is the text after the last slash: "a/b/pack.zip" gives "pack.zip", and a value
     * without a slash is shown whole.
     */
    private void applyResourceImages(ContributeThemeResource resource, String imagePrefix) {
        detailsTips.setText(R.string.contribute_theme_can_not_edit_tips);
        detailsTipsLayout.setEnabled(true);
        detailsTipsLayout.setVisibility(View.VISIBLE);
        imagePaths.clear();
        List<DataImages> imageList = resource.resourcesImages;
        if (imageList != null) {
            for (DataImages image : imageList) {
                if (image.getSmallImageUrl() != null && image.getSmallImageUrl().startsWith("http")) {
                    imagePaths.add(image.getSmallImageUrl());
                } else {
                    imagePaths.add(imagePrefix + image.getSmallImageUrl());
                }
            }
        }
        String coverImage = resource.coverImage;
        if (!StringUtil.isBlank(coverImage)) {
            imagePaths.add(0, coverImage);
        }
        imageAdapter.notifyDataSetChanged();
        fileTipsText.setVisibility(View.GONE);
        String url = resource.address;
        if (url != null && !url.trim().equals("")) {
            int pos = url.lastIndexOf("/");
            url = url.substring(pos + 1);
            fileNameText.setText(url);
        }
        fileNameText.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the form from a data resource. Status -1 resets the images and file to empty slots.
     * Status 1 reports the submit count to the callback and shows the queue position, and status
     * 10 shows the queue position too. Other listed statuses load the stored images read-only.
     */
    private void showDataResource(DataResource resource) {
        scrollView.scrollTo(0, 0);
        feedbackLayout.setVisibility(View.VISIBLE);
        String opinion = resource.getVerifyOpinion();
        if (opinion == null || opinion.trim().equals("")) {
            opinion = getResources().getString(R.string.contribute_auth_state_tips);
        }

        resourceOpinionText.setText(opinion);
        resourceIdText.setText(getResources().getString(R.string.contribute_id) + resource.getId());
        resourceId = String.valueOf(resource.getId());

        int auditCount = resource.submitCount;

        int verifyStatus = resource.getVerifyStatus();
        int iconId = R.drawable.contribute_preview;
        switch (verifyStatus) {
            case -1:
                iconId = R.drawable.contribute_result_nopass;
                applyDataImages(resource, true, "http://resources.example/temp");
                break;
            case 1:
                if (callback != null) {
                    callback.onSubmitCount(auditCount);
                }
                applyDataImages(resource, false, "http://resources.example/temp");
                TextView waitingView = (TextView) getView().findViewById(R.id.waiting_pos);
                // The waiting text combines the rounded queue index with the plugin label.
                String msg = activityContext.getResources().getString(R.string.contribute_waiting_pos, FileSizeUtil.roundUpBucket(queueIndex), getResources().getString(R.string.label_plugin));
                waitingView.setText(msg);
                waitingView.setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.last_line).setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                break;
            case 8:
                iconId = R.drawable.contribute_result_pass;
                applyDataImages(resource, false, "http://images.example");
                break;
            case 9:
                iconId = R.drawable.contribute_result_lock;
                applyDataImages(resource, false, "http://resources.example/temp");
                break;
            case 10:
                iconId = R.drawable.contribute_review;
                applyDataImages(resource, false, "http://resources.example/temp");
                TextView reviewWaitingView = (TextView) getView().findViewById(R.id.waiting_pos);
                String reviewWaitingText = activityContext.getResources().getString(R.string.contribute_waiting_pos, FileSizeUtil.roundUpBucket(queueIndex), getResources().getString(R.string.label_plugin));
                reviewWaitingView.setText(reviewWaitingText);
                reviewWaitingView.setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.last_line).setVisibility(hideWaiting ? View.GONE : View.VISIBLE);
                break;
        }
        resourceStateImage.setImageResource(iconId);
        resourceStateImage.setVisibility(View.GONE);
        nameEdit.setText(resource.getTitle());


        if (resource.versions != null && resource.versions.size() > 0) {
            versionId = resource.versions.get(0).attributeId;
            setMapTypeText(resource.versions.get(0).attributeName);
            selectVersion(resource.versions.get(0).attributeId);
        }
        descEdit.setText(resource.getDescription());
        updateImageCount();
    }

    /**
     * With clearImages set, the form returns to five empty slots with no file, so a new file and
     * new images must be chosen. Otherwise it shows the can-not-edit tip and loads the stored
     * images as applyResourceImages does.
     */
    private void applyDataImages(DataResource resource, boolean clearImages, String imagePrefix) {
        if (clearImages) {
            detailsTipsLayout.setVisibility(View.GONE);
            imagePaths.clear();
            fileNameText.setVisibility(View.GONE);
            fileTipsText.setVisibility(View.VISIBLE);
            filePath = null;
            fillEmptyImageSlots();
            imageAdapter.notifyDataSetChanged();
        } else {
            detailsTips.setText(R.string.contribute_can_not_edit_tips);
            detailsTipsLayout.setEnabled(true);
            detailsTipsLayout.setVisibility(View.VISIBLE);
            imagePaths.clear();
            List<DataImages> imageList = resource.getDataItems();
            if (imageList != null) {
                for (DataImages image : imageList) {
                    if (image.getSmallImageUrl() != null && image.getSmallImageUrl().startsWith("http")) {
                        imagePaths.add(image.getSmallImageUrl());
                    } else {
                        imagePaths.add(imagePrefix + image.getSmallImageUrl());
                    }
                }
            }
            String coverImage = resource.getCoverImage();
            if (!StringUtil.isBlank(coverImage)) {
                imagePaths.add(0, coverImage);
            }
            imageAdapter.notifyDataSetChanged();
            fileTipsText.setVisibility(View.GONE);
            String url = resource.getAddress();
            if (url != null && !url.trim().equals("")) {
                int pos = url.lastIndexOf("/");
                url = url.substring(pos + 1);
                fileNameText.setText(url);
            }
            fileNameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the file name and the file's MD5 (an empty MD5 when filePath is blank) for validation.
     * On success it keeps the returned token, shows the progress text and starts the upload chain.
     */
    private void validateAddon(final String fileName) {

        String md5 = "";
        if (!StringUtil.isBlank(filePath)) {
            MD5 md5Helper = new MD5();
            md5 = md5Helper.getMD5(new File(filePath));
        }
        ApiClient.getInstance().validateTheme(fileName, md5, McResourceBaseTypeEnums.Addon.getCode(), new ApiCallback2<ContributeThemeValidateResult>() {

            @Override
            public void onApiSuccess(ContributeThemeValidateResult result) {
                if (!isAdded()) {
                    return;
                }
                if (result != null) {
                    selbezoToken = result.selbezoToken;
                } else {
                    selbezoToken = null;
                }
                uploadProgress.setVisibility(View.VISIBLE);
                uploadImages("http://uploads.example");
                // Clears the upload results left over from any earlier attempt.
                resetUploadState();
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                // A failed validation re-enables the publish button, so the user can tap again.
                ToastUtil.show(activityContext, message);
                submitEnabled = true;
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    private void setVersions(List<ModVersionDataItem> versions) {
        versionItems.clear();
        versionItems.addAll(versions);
    }

    /**
     * Sends imagePaths entries 1 to 4 in one request, together with the common parameters, session
     * token and user id. Entry 0 is sent later by uploadCover. validateForm's check for five real
     * images ensures that these indices exist.
     */
    private void uploadImages(final String prefix) {
        if (activityContext == null) {
            return;
        }
        Map<String, String> commParams = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getSessionToken();
        long uid = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().uploadImages(prefix, commParams, token, uid, "2", "2", imagePaths.get(1), imagePaths.get(2), imagePaths.get(3), imagePaths.get(4), uploadHandler, new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public void onApiSuccess(ContributeUploadImagesResult result) {
                if (!isAdded()) {
                    return;
                }
                uploadedImages = result.getDataItems();
                // There is a cover to send only when the list holds at least one real image;
                // otherwise the chain skips to the file upload.
                if (getSelectedImages().size() > 0) {
                    uploadCover(prefix);
                } else {
                    uploadFile(prefix);
                }
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
                ToastUtil.show(activityContext, message);
                submitEnabled = true;
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    /**
     * Marks only the matching item as checked and clears all the others. An id with no match
     * leaves every item unchecked.
     */
    private void selectVersion(int id) {
        for (ModVersionDataItem item : versionItems) {
            item.checked = item.attributeId.intValue() == id;
        }
    }

    /**
     * Uploads imagePaths entry 0 as a temporary image and keeps the first returned item as the
     * cover for submitAddon before moving on to the file upload.
     */
    private void uploadCover(final String prefix) {
        if (activityContext == null) {
            return;
        }
        Map<String, String> commParams = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getSessionToken();
        long uid = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().uploadTempImage(prefix, commParams, token, uid, "700", "2", imagePaths.get(0), uploadHandler, "/pub/app/uploadImagesTemporary", new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public void onApiSuccess(ContributeUploadImagesResult result) {
                if (!isAdded()) {
                    return;
                }
                coverImageItem = result.getDataItems().get(0);
                uploadFile(prefix);
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
                ToastUtil.show(activityContext, message);
                submitEnabled = true;
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    /**
     * Progress messages with what == 4 carry "name,percent" in obj. For example, "a.png,45" shows
     * the running text for a.png followed by "45%". The null check covers messages that arrive
     * after onDestroy has cleared activityContext.
     */
    private Handler uploadHandler = new Handler() {
        // msg.obj is split before the switch, so every message sent here must carry a String, even
        // when its what value is not handled.
        public void handleMessage(Message msg) {
            if (activityContext == null) {
                return;
            }
            int type = msg.what;
            String title = (String) msg.obj;
            String[] arr = title.split(",");
            switch (type) {
                case 4:
                    uploadProgress.setText(getResources().getString(
                            R.string.contribute_upload_running, arr[0])
                            + arr[1] + "%");
                    break;
            }
        };
    };

    /**
     * Uploads the add-on file with the same progress handler. The first returned item supplies the
     * size and URL that submitAddon sends.
     */
    private void uploadFile(String prefix) {
        if (activityContext == null) {
            return;
        }
        Map<String, String> commParams = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getSessionToken();
        long uid = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        ApiClient.getInstance().uploadFile(prefix, commParams, token, uid, "mc/collect/addOns", filePath, uploadHandler, new ApiCallback2<ContributeUploadFileResult>() {

            @Override
            public void onApiSuccess(ContributeUploadFileResult result) {
                if (!isAdded()) {
                    return;
                }
                fileItem = result.getDataItems().get(0);
                // The final submit happens only when a theme is set, because submitAddon reads
                // theme.id.
                if (theme != null) {
                    submitAddon();
                }
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                uploadProgress.setVisibility(View.GONE);
                ToastUtil.show(activityContext, message);
                submitEnabled = true;
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    /**
     * Shows the loading view and sends the app's version code, or "" when the package lookup
     * throws. On success the returned version list is used only while versionItems is empty. On
     * failure the retry layout shows the server message.
     */
    private void checkAuth() {
        showLoading();
        Map<String, String> commParams = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getSessionToken();
        long uid = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();
        String versionCode = "";
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo pkgInfo = manager.getPackageInfo(getActivity()
                    .getPackageName(), 0);
            versionCode = String.valueOf(pkgInfo.versionCode);
        } catch (Exception e) {
        }
        ApiClient.getInstance().checkAuth(commParams, token, uid,
                McResourceBaseTypeEnums.Addon.getCode(), versionCode, new ApiCallback2<ContributeCheckAuthResult>() {

                    @Override
                    public void onApiSuccess(ContributeCheckAuthResult result) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();
                        if (result.attrBb != null && versionItems.size() == 0) {
                            setVersions(result.attrBb);
                        }
                    }

                    @Override
                    public void onApiFailure(int code, String message) {
                        if (!isAdded()) {
                            return;
                        }
                        hideLoading();
                        ToastUtil.show(activityContext, message);
                        connectLayout.setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                        if (connectDesc != null) {
                            connectDesc.setText(message);
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }
                });
    }

    /**
     * A null name stands for no selection and shows the prompt in the light colour; any other name
     * is shown in the dark colour.
     */
    private void setMapTypeText(String name) {
        if (name == null) {
            mapTypeText.setText(getResources().getString(
                    R.string.contribute_choose_addon_type));
            mapTypeText.setTextColor(Color.parseColor("#ddc4a2"));
        } else {
            mapTypeText.setText(name);
            mapTypeText.setTextColor(Color.parseColor("#724719"));
        }
    }

    /**
     * This fragment itself is the callback, so the result arrives in onApiSuccess, which calls
     * showDataResource.
     */
    private void loadResourceState() {
        Map<String, String> commParams = ((MyApplication) activityContext.getApplicationContext()).getCommonParams();
        String token = ((MyApplication) activityContext.getApplicationContext()).getSessionToken();
        long uid = ((MyApplication) activityContext.getApplicationContext()).getLoginUserId();

        ApiClient.getInstance().getResourceDetails(commParams, token, uid, resourceId, this);
    }

    /**
     * Server-mode load used when hideWaiting is set. A null result hides the loading view and
     * changes nothing else.
     */
    private void loadThemeDetails() {
        ApiClient.getInstance().getThemeDetails(resourceId, new ApiCallback2<ContributeThemeDetailsResult>() {

            @Override
            public void onApiSuccess(ContributeThemeDetailsResult result) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                if (result != null) {
                    showThemeResource(result.resources);
                }
            }

            @Override
            public void onApiFailure(int code, String message) {
                if (!isAdded()) {
                    return;
                }
                hideLoading();
                ToastUtil.show(activityContext, message);
                connectLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }

    /**
     * Binds the views and listeners, restores the draft in draft mode, and then re-applies the
     * version selection. It must run after activityContext is set, because loadDraft reads through
     * it.
     */
    private void initViews() {
        coverNumTips = (TextView) getView().findViewById(R.id.cover_image_num);
        descLengthTips = (TextView) getView().findViewById(R.id.length_tips);
        nameLengthTips = (TextView) getView().findViewById(R.id.name_length_tips);
        imageRecycler = (RecyclerView) getView().findViewById(R.id.selected_pic);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecycler.setLayoutManager(layout);
        imageAdapter = new ImageAdapter();
        imageRecycler.setAdapter(imageAdapter);

        detailsTipsLayout = getView().findViewById(R.id.details_tips_layout);
        detailsTips = (TextView) getView().findViewById(R.id.details_tips);
        copyrightIv = (ImageView) getView().findViewById(R.id.copyright_iv);
        copyrightIv.setOnClickListener(this);
        getView().findViewById(R.id.publish_bt).setOnClickListener(this);
        nameEdit = (EditText) getView().findViewById(R.id.edit_mode_name);
        descEdit = (EditText) getView().findViewById(R.id.edit_map_desc);
        mapTypeText = (TextView) getView().findViewById(R.id.map_type_tv);
        uploadProgress = (TextView) getView().findViewById(R.id.upload_progress);
        mapTypeText.setOnClickListener(this);
        getView().findViewById(R.id.map_type_click_iv).setOnClickListener(this);
        getView().findViewById(R.id.click_look).setOnClickListener(this);
        nameEdit.addTextChangedListener(nameWatcher);
        descEdit.addTextChangedListener(descWatcher);
        nameEdit.setOnFocusChangeListener(focusListener);
        descEdit.setOnFocusChangeListener(focusListener);

        scrollView = (ScrollView) getView().findViewById(R.id.scrollview);
        resourceIdText = (TextView) getView().findViewById(R.id.resource_id);
        resourceOpinionText = (TextView) getView().findViewById(R.id.resource_opinion);
        resourceStateImage = (ImageView) getView().findViewById(R.id.resource_state);
        feedbackLayout = getView().findViewById(R.id.feedback_layout);
        feedbackLayout.setVisibility(View.GONE);

        getView().findViewById(R.id.c_file_add).setOnClickListener(this);
        fileNameText = (TextView) getView().findViewById(R.id.c_file_name);
        fileTipsText = (TextView) getView().findViewById(R.id.c_file_tips);
        if (!loadFromServer) {
            loadDraft();
        }
        refreshVersionSelection();
    }

    /**
     * Restores name, type, description, file and images from the saved draft. Image entries are
     * split on ";". The "-1" and "-2" values are kept, and other entries are kept only if a file
     * exists at that path. For example, "a.png;-1;-2;-2;-2;" with a.png gone leaves four entries,
     * and padding adds one "-2".
     */
    private boolean loadDraft() {
        ContributeDraft contributeDraft = ContributeUtil.loadDraft(activityContext);
        versionId = contributeDraft.getTypeId();
        nameEdit.setText(contributeDraft.getName());
        if (versionId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findAttributeName(versionId));
            selectVersion(versionId);
        }
        descEdit.setText(contributeDraft.getDescription());
        filePath = contributeDraft.getFilePath();
        // showFileName itself returns on a null or empty path, so a draft without a file shows the
        // tip text.
        if (!"".equals(filePath)) {
            showFileName();
        }
        imagePaths.clear();
        String imagePathsStr = contributeDraft.getImages();
        if (!imagePathsStr.equals("")) {
            String[] paths = imagePathsStr.split(";");
            for (String string : paths) {
                if (string.equals("-1") || string.equals("-2")) {
                    imagePaths.add(string);
                } else {
                    try {
                        File file = new File(string);
                        if (file.exists()) {
                            imagePaths.add(string);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            padImageSlots();
        } else {
            fillEmptyImageSlots();
        }
        updateImageCount();
        return true;
    }

    /**
     * Run after a successful publish in draft mode. It clears the fields, the stored draft, the
     * file, the images (back to five empty slots) and the type.
     */
    private void clearForm() {
        scrollView.scrollTo(0, 0);
        nameEdit.setText("");
        descEdit.setText("");
        fileNameText.setVisibility(View.GONE);
        fileTipsText.setVisibility(View.VISIBLE);
        filePath = null;
        ContributeUtil.clearDraft(activityContext);
        resourceId = null;
        imagePaths.clear();
        fillEmptyImageSlots();
        imageAdapter.notifyDataSetChanged();
        versionId = -1;
        setMapTypeText(null);
        updateImageCount();
    }

    /**
     * Reuses the single dialog created in onActivityCreated. Tapping a row leaves only that row
     * checked, stores its id as versionId, updates the type text and closes the dialog. The list
     * is 450dp tall.
     */
    private void showMapTypeDialog() {
        View view = LayoutInflater.from(activityContext).inflate(R.layout.contribute_map_type_list, null);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        MapTypeAdapter adapter = new MapTypeAdapter(activityContext, versionItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                for (ModVersionDataItem item : versionItems) {
                    item.checked = false;
                }
                versionItems.get(position).checked = true;
                dialog.dismiss();
                versionId = versionItems.get(position).attributeId;
                setMapTypeText(versionItems.get(position).attributeName);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(activityContext, 450.0F));
        dialog.setContentView(view, layoutParams);
        dialog.show();
    }

    /**
     * Opens the folder picker with type 77 and the current path. The result comes back under
     * request code 3.
     */
    private void chooseFolder() {
        StatisticsUtil.onEvent(activityContext,
                "publish_addon_from_my_resource", (String) null);
        Intent intent = new Intent(activityContext, FolderSelectActivity.class);
        intent.putExtra("type", 77);
        intent.putExtra("path", filePath);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 3);
        } else {
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Does nothing while there are no versions, so the type text is updated here only once the
     * choices are known.
     */
    private void refreshVersionSelection() {
        if (versionItems == null || versionItems.size() <= 0) {
            return;
        }
        if (versionId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findAttributeName(versionId));
            selectVersion(versionId);
        }
    }

    /**
     * The file name is the text after the last slash, and it must pass StringUtil.fullMatch. A
     * rejected name shows a toast and sets filePath to "", so validateForm then asks for a file
     * again.
     */
    private void showFileName() {
        if (filePath == null || filePath.equals("")) {
            return;
        }
        int pos = filePath.lastIndexOf("/");
        String fileName = filePath.substring(pos + 1);
        if (!StringUtil.fullMatch(fileName)) {
            ToastUtil.show(
                    activityContext,
                    activityContext.getResources().getString(
                            R.string.contribute_filename_contains_other));
            filePath = "";
        } else {
            fileTipsText.setVisibility(View.GONE);
            fileNameText.setText(fileName);
            fileNameText.setVisibility(View.VISIBLE);
        }
    }

    private boolean validateForm() {
        if (filePath == null || "".equals(filePath)) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_no_choose_addon_resource_toast));
            return false;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtil.show(activityContext, getResources().getString(R.string.skin_import_tips_not_exist));
            return false;
        }
        if (file.length() > 50 * 1024 * 1024) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_file_large_toast));
            return false;
        }
        if (versionId == -1) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_no_choose_mode_toast));
            return false;
        }
        if (nameEdit.getText().toString().length() < 2) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_char_less_toast));
            return false;
        }
        if (descEdit.getText().toString().length() < 20) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_addon_desc_less_toast));
            return false;
        }
        if (!copyrightChecked) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_no_check_auth_toast));
            return false;
        }
        if (getSelectedImages().size() < 5) {
            ToastUtil.show(activityContext, getResources().getString(R.string.contribute_no_choose_image_toast));
            return false;
        }

        return true;
    }

    /**
     * Saves only while the feedback layout is hidden, that is, while no server submission is
     * shown. Images are joined with a ";" after each entry, so [a.png, -1] becomes "a.png;-1;". An
     * empty list leaves the draft's images unset.
     */
    private void saveDraft() {
        if (feedbackLayout.getVisibility() == View.GONE) {
            ContributeDraft contributeDraft = new ContributeDraft();
            contributeDraft.setName(nameEdit.getText().toString());
            contributeDraft.setTypeId(versionId);
            contributeDraft.setDescription(descEdit.getText().toString());
            if (imagePaths.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String str : imagePaths) {
                    sb.append(str + ";");
                }
                contributeDraft.setImages(sb.toString());
            }
            contributeDraft.setFilePath(filePath);
            ContributeUtil.saveDraft(activityContext, contributeDraft);
        }
    }

    private void resetUploadState() {
        uploadedImages = null;
        coverImageItem = null;
        fileItem = null;
    }

    /**
     * Sends the final submission. It is reached only from uploadFile's success, so fileItem is set
     * at that point. The cover is the big URL of the uploaded cover, or "" when none was uploaded.
     * The description goes through ContributeUtil.filterText, and the MD5 is recomputed from
     * filePath.
     */
    private void submitAddon() {
        String cover = coverImageItem != null ? coverImageItem.getBigImageUrl() : "";

        String versionCode = "";
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo pkgInfo = manager.getPackageInfo(getActivity()
                    .getPackageName(), 0);
            versionCode = String.valueOf(pkgInfo.versionCode);
        } catch (Exception e) {
        }

        String mcpe = McInstallInfoUtil.getMCVersion(activityContext);
        String desp = descEdit.getText().toString();
        String md5 = "";

        desp = ContributeUtil.filterText(desp);
        if (!StringUtil.isBlank(filePath)) {
            MD5 md5Helper = new MD5();
            md5 = md5Helper.getMD5(new File(filePath));
        }
        long cloudSiteId = -1;
        int wid = -1;
        String cloudSiteToken = "";

        // The token is sent as XorCipher.encrypt of selbezoToken, keyed with the value from
        // CachedValueHolder.
        String key = CachedValueHolder.getCachedValue();
        String openType = "";
        String reservedInt = "";
        String tokenParam = XorCipher.encrypt(selbezoToken, key);

        ApiClient api = ApiClient.getInstance();
        api.submitThemeContribute(cloudSiteId, wid,
                cloudSiteToken,
                tokenParam,
                mcpe == null ? "" : mcpe,
                versionCode, md5, theme.id, openType, String.valueOf(McResourceBaseTypeEnums.Addon.getCode()), String.valueOf(versionId),
                reservedInt,
                nameEdit.getText().toString(), desp, cover, Long.toString(fileItem
                        .getObjectSize()), fileItem.getUrl(), uploadedImages,
                new ApiCallback2<ContributeSubmitResult>() {

                    @Override
                    public void onApiSuccess(ContributeSubmitResult result) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgress.setVisibility(View.GONE);
                        submitEnabled = true;
                        ToastUtil.show(
                                activityContext,
                                getResources().getString(
                                        R.string.contribute_publish_addon_success));
                        // RESULT_OK goes to the host activity whether the form is then closed or
                        // reset.
                        getActivity().setResult(Activity.RESULT_OK);
                        // In server mode this casts activityContext, so the host activity must then be
                        // ActivityDetailsActivity.
                        if (loadFromServer) {
                            ((ActivityDetailsActivity) activityContext).finish();
                        } else {
                            // In draft mode the form is cleared, the draft is dropped, and
                            // ContributeUtil is told about the theme's name.
                            clearForm();
                            ContributeUtil.onThemePublished(activityContext, theme.themeName);
                        }
                    }

                    @Override
                    public void onApiFailure(int code, String message) {
                        if (!isAdded()) {
                            return;
                        }
                        uploadProgress.setVisibility(View.GONE);
                        ToastUtil.show(activityContext, message);
                        submitEnabled = true;
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }
                });
    }

    /**
     * Passes the current real images and a limit of 5 to the picker. The result under request code
     * 0 replaces the whole list.
     */
    private void chooseImages() {
        Intent intent = new Intent(activityContext, ImgFileListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filelist", getSelectedImages());
        intent.putExtra("filelist", bundle);
        intent.putExtra("pickNum", 5);
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, 0);
        } else {
            startActivityForResult(intent, 0);
        }
    }

    /**
     * The position is an index into the real-image list. It matches the adapter position because
     * padding only appends, so real paths come first. An out-of-range position does nothing. The
     * preview result comes back under request code 4.
     */
    private void previewImage(int position) {
        ArrayList<String> list = getSelectedImages();
        if (position >= 0 && position < list.size()) {
            Intent intent = new Intent(activityContext, PreviewImageContributeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("allfilelist", list);
            intent.putExtra("pickNum", list.size());
            intent.putExtra("filelist", bundle);
            intent.putExtra("pos", position);
            if (getParentFragment() != null) {
                getParentFragment().startActivityForResult(intent, 4);
            } else {
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * Returns a new list each call with the "-1" and "-2" slot values left out, in their original
     * order.
     */
    private ArrayList<String> getSelectedImages() {
        ArrayList<String> list = new ArrayList<String>();
        for (String string : imagePaths) {
            if (string.equals("-2") || string.equals("-1")) {
                continue;
            } else {
                list.add(string);
            }
        }
        return list;
    }

    /**
     * Appends until the list has five entries: "-1" first if no add slot exists, then "-2". For
     * example, [a, b] becomes [a, b, -1, -2, -2]. A list that already has five or more entries is
     * left unchanged.
     */
    private void padImageSlots() {
        while (imagePaths.size() < 5) {
            if (imagePaths.contains("-1")) {
                imagePaths.add("-2");
            } else {
                imagePaths.add("-1");
            }
        }
    }

    /**
     * Walks the list backwards so that removals do not shift entries that are still to be checked.
     * Slot values and http URLs are kept; a local path is dropped when no file exists there. The
     * list is then padded and the strip redrawn.
     */
    private void removeMissingFiles() {
        for (int i = imagePaths.size() - 1; i >= 0; i--) {
            String string = imagePaths.get(i);
            if (string.equals("-1") || string.equals("-2") || string.startsWith("http")) {
                // pass
            } else {
                try {
                    File file = new File(string);
                    if (!file.exists()) {
                        imagePaths.remove(string);
                    }
                } catch (Exception e) {
                }
            }
        }
        padImageSlots();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the list to one add slot followed by four placeholders.
     */
    private void fillEmptyImageSlots() {
        imagePaths.clear();
        for (int i = 0; i < 5; ++i) {
            if (i == 0) {
                imagePaths.add("-1");
            } else {
                imagePaths.add("-2");
            }
        }
    }

    /**
     * Result of loadResourceState. A null result only hides the loading view.
     */
    @Override
    public void onApiSuccess(ContributeDetailsResult result) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        if (result != null) {
            showDataResource(result.getResources());
        }
    }

    /**
     * Shows the retry layout so that the user can load again.
     */
    @Override
    public void onApiFailure(int code, String message) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        ToastUtil.show(activityContext, message);
        connectLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isCanceled() {
        return !isAdded();
    }

    /**
     * onTextChanged runs before afterTextChanged, so text already holds the new value when the
     * colour is chosen. The counter turns red at exactly 20 characters and shows "n/20".
     */
    TextWatcher nameWatcher = new TextWatcher() {
        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (text.toString().length() == 20) {
                nameLengthTips.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                nameLengthTips.setTextColor(Color.parseColor("#ddc4a2"));
            }
            nameLengthTips.setText(nameEdit.getText().toString().length() + "/20");
        }
    };
    /**
     * Same scheme as nameWatcher, with the counter turning red at exactly 300 characters.
     */
    TextWatcher descWatcher = new TextWatcher() {
        private CharSequence text;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            text = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (text.toString().length() == 300) {
                descLengthTips.setTextColor(Color.parseColor("#ec4f44"));
            } else {
                descLengthTips.setTextColor(Color.parseColor("#ddc4a2"));
            }
            descLengthTips.setText(descEdit.getText().toString().length() + "/300");
        }
    };

    /**
     * One listener instance is shared by the name and description fields; it reads activityContext
     * when a field gains focus.
     */
    View.OnFocusChangeListener focusListener = new FocusKeyboardListener(this);

    /**
     * Reloads only the name and the type from the draft, not the description, file or images.
     * Every version is unchecked first, so with no draft the items stay unchecked.
     */
    public void reloadDraft() {
        for (ModVersionDataItem item : versionItems) {
            item.checked = false;
        }
        ContributeDraft contributeDraft = ContributeUtil.loadDraft(activityContext);
        if (contributeDraft == null) {
            return;
        }
        versionId = contributeDraft.getTypeId();
        nameEdit.setText(contributeDraft.getName());
        if (versionId == -1) {
            setMapTypeText(null);
        } else {
            setMapTypeText(findAttributeName(versionId));
            selectVersion(versionId);
        }
    }

    /**
     * 刷新 更新 上传 图片的数目
     */
    public void updateImageCount() {
        // For example, three real images give "(3/5)" in the screenshot label.
        coverNumTips.setText(getString(R.string.contribute_map_screenshot, "(" + getSelectedImages().size() + "/5)"));
    }

    /**
     * Sets up the dialog and the retry button, then starts the first load in server mode. With
     * hideWaiting set, the theme details are loaded; otherwise checkAuth and the resource details
     * are requested together. Without a network connection, the retry layout shows the no-network
     * text.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activityContext has to be set before initViews, because loadDraft reads the draft through it.
        activityContext = getActivity();
        initViews();
        dialog = new Dialog(activityContext, R.style.loading_dialog);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry calls checkAuth only when no versions are known yet.
                if (!NetToolUtil.isNetworkAvailable(activityContext)) {
                    showConnectNetToast();
                } else {
                    connectLayout.setVisibility(View.GONE);
                    if (loadFromServer) {
                        showLoading();
                        if (hideWaiting) {
                            loadThemeDetails();
                        } else {
                            loadResourceState();
                            if (versionItems.size() == 0) {
                                checkAuth();
                            }
                        }
                    }
                }
            }
        });
        if (loadFromServer) {
            if (NetToolUtil.isNetworkAvailable(activityContext)) {
                showLoading();
                if (hideWaiting) {
                    loadThemeDetails();
                } else {
                    checkAuth();
                    loadResourceState();
                }
            } else {
                connectLayout.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
                if (connectDesc != null) {
                    connectDesc.setText(activityContext.getResources().getString(
                            R.string.no_wifi_map));
                }
            }
        }
    }

    /**
     * Request codes: 0 is the image picker, 1 is a picked image to crop, 2 is the crop result, 3
     * is the folder picker, and 4 is the preview's choice of cover.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
            case 0:
                if (data != null) {
                    // The picker returns the whole selection, which replaces imagePaths and is
                    // then padded back to five.
                    Bundle extras = data.getBundleExtra("filelist");
                    imagePaths.clear();
                    imagePaths
                            .addAll(extras.getStringArrayList("filelist"));
                    padImageSlots();
                    imageAdapter.notifyDataSetChanged();
                    updateImageCount();
                }
                break;
            case 1:
                if (data != null) {
                    Uri uri = data.getData();
                    startCrop(uri);
                }
                break;
            case 2:
                // A cancelled crop returns early, and a crop that wrote no output file shows a
                // failure toast.
                if (resultCode == Activity.RESULT_CANCELED)
                    return;
                File imageFile = new File(
                        Environment.getExternalStorageDirectory(),
                        "mctools/user/contribute_map_cover.jpg");
                if (!imageFile.exists()) {
                    ToastUtil.showText(activityContext.getApplicationContext(), "图片裁剪失败");
                    return;
                }
                String imgPath = imageFile.getAbsolutePath();
                BitmapFactory.decodeFile(imgPath);
                break;
            case 3:
                if (data != null) {
                    filePath = data.getStringExtra("path");
                    showFileName();
                    // Prefills the name with the file's base name, for example
                    // "/sdcard/x/MyPack.zip" gives "MyPack". If showFileName has just set filePath
                    // to "", the check fails and the name is left as it was.
                    if (filePath.contains("/") && filePath.contains(".")
                            && filePath.lastIndexOf(".") > filePath.lastIndexOf("/")) {
                        nameEdit.setText(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")));
                    }
                }
                break;
            case 4:
                if (data != null) {
                    // Moves the chosen entry to the front so that it becomes the cover. For
                    // example, pos 2 turns [a, b, c, -1, -2] into [c, a, b, -1, -2].
                    int pos = data.getIntExtra("pos", -1);
                    if (pos >= imagePaths.size() || pos < 0) {
                        return;
                    }
                    String image = imagePaths.remove(pos);
                    imagePaths.add(0, image);
                    imageAdapter.notifyDataSetChanged();
                    updateImageCount();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.click_look:
                Intent intent = new Intent(activityContext, WebNormalActivity.class);
                String url = "/box/article/app/72949.html";
                intent.putExtra("contribute_url", ContributeUtil.getFullUrl(url));
                startActivity(intent);
                break;
            case R.id.publish_bt:// 点击投稿
                // The request starts only when the form is valid and no chain is running.
                // submitEnabled is cleared right away, so further taps show the waiting toast.
                if (validateForm()) {
                    if (submitEnabled) {
                        String fileName = fileNameText.getText().toString();
                        if (theme != null) {
                            validateAddon(fileName);
                        }
                        submitEnabled = false;
                    } else {
                        ToastUtil.show(activityContext, activityContext.getResources().getString(R.string.contribute_waiting_server));
                    }
                }
                return;
            case R.id.c_file_add:
                chooseFolder();
                break;
            case R.id.map_type_click_iv:
            case R.id.map_type_tv:
                showMapTypeDialog();
                break;
            case R.id.copyright_iv:
                // Toggles the flag and swaps the checkbox image to match.
                if (copyrightChecked) {
                    copyrightChecked = false;
                    copyrightIv.setImageResource(R.drawable.check_off);
                } else {
                    copyrightChecked = true;
                    copyrightIv.setImageResource(R.drawable.check_on);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout's root layout parameters are not
        // applied.
        return inflater.inflate(R.layout.mycontribute_publish_addon_fragment_include, null);
    }

    @Override
    public void onDestroy() {
        // The draft is saved before activityContext is cleared, because saveDraft needs it.
        if (!loadFromServer) {
            saveDraft();
        }
        // A visible progress text means an upload chain is still running, so the user is told that
        // it was interrupted.
        if (uploadProgress.getVisibility() == View.VISIBLE) {
            ToastUtil.show(activityContext, "上传中断，请重新投稿");
        }
        activityContext = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // scrollView comes from initViews, so this needs onActivityCreated to have run.
        scrollPosition = scrollView.getScrollY();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restores the offset saved in onPause, then drops images whose files were deleted while
        // the fragment was in the background.
        scrollView.scrollTo(0, scrollPosition);
        // 返回后移除不存在的图片
        removeMissingFiles();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first visible call is skipped. Later calls in draft mode refresh the name and type
        // from the stored draft.
        if (isVisibleToUser) {
            if (firstVisibleHint) {
                firstVisibleHint = false;
            } else if (!loadFromServer) {
                reloadDraft();
            }
        }
    }
}
