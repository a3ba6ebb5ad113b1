/*
 * Lists the image folders found by MediaImageReader, with a placeholder "all images" row added at
 * the top, and relays the selection between the caller and AImgFileListActivity. The selection
 * arrives as the "filelist" bundle, is forwarded with "pickNum" and "dirname" when a row is
 * tapped, and is replaced by whatever the folder screen returns. When the folder screen reports
 * code 1, this one finishes at once and hands the list back to its own caller.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.imagechoose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片文件夹列表Activity <br>
 * 用于显示所有包含图片的文件夹 <br>
 * 点击文件夹列表中的某一项会跳转到该文件夹中图片列表的内容页面 <br>
 * 功能： <br>
 * 1.显示所有文件夹列表 <br>
 * 2.从上个页面接收（包含已选图片的bundle：filelist）（许可的图片个数：int ：pickNum） <br>
 * 3.从本页面跳转文件夹内容页面时，封装文件夹名（dirname）和已选图片list（filelist） <br>
 * 4.当从文件夹内容页面返回时，获取已选图片的list并存储 <br>
 */
public class ImgFileListActivity extends BaseActionBarActivity {
    private ListView listView;
    /**
     * 文件夹列表adapter
     */
    private ImgFolderAdapter adapter;
    /**
     * 已选图片列表容器
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private Context context;
    private MediaImageReader scanner;
    /**
     * 文件夹列表，第一项为"全部图片"
     */
    private List<ImageFolder> folders = new ArrayList<>();


    /**
     * Keeping the returned list means the next folder opened starts from the latest selection.
     * Code 1 from the folder screen makes this screen finish too, and it reports result code 0
     * together with the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //保存文件夹内容页面返回的已选列表
        if (data != null) {
            Bundle b = data.getBundleExtra("filelist");
            selectedPaths.clear();
            selectedPaths.addAll(b.getStringArrayList("filelist"));
        }
        if (resultCode == 1) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putStringArrayList("filelist", selectedPaths);
            intent.putExtra("filelist", b);
            setResult(0, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_imagefilelist);
        Bundle b = getIntent().getBundleExtra("filelist");
        selectedPaths.clear();
        // The launch intent must carry the nested "filelist" bundle, as in the other screens of
        // this flow.
        selectedPaths.addAll(b.getStringArrayList("filelist"));
        setTitleText(getResources().getString(R.string.contribute_choose_image_title));
        context = this;
        listView = (ListView) findViewById(R.id.listview);
        scanner = new MediaImageReader(this);
        folders = scanner.getImageAlbums();
        // The all-null folder is the "all images" row: ImgFolderAdapter draws it specially because
        // its image path is null, and its null name makes AImgFileListActivity load every image.
        folders.add(0, new ImageFolder(null, null, null));
        // The total for the "all images" row is counted once, here, and handed to the adapter
        // because the placeholder folder carries no count.
        adapter = new ImgFolderAdapter(this.context, this.folders, scanner.getAllImagePaths().size());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent i = new Intent(context,
                        AImgFileListActivity.class);
                // The adapter shows this same list, so the row position indexes folders directly,
                // with the placeholder at 0.
                i.putExtra("dirname", folders.get(position).getName());
                Bundle b = new Bundle();
                b.putStringArrayList("filelist", selectedPaths);
                i.putExtra("filelist", b);
                // Forwards this screen's own "pickNum", -1 if absent, so the cap reaches the
                // folder and preview screens.
                i.putExtra("pickNum", getIntent().getIntExtra("pickNum", -1));
                startActivityForResult(i, 0);
            }
        });
    }
}
