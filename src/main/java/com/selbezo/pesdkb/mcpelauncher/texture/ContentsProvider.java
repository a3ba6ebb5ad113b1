/*
 * Acts as a texture pack that serves a patched copy of one JSON asset. init reads the asset
 * through the launcher runtime and appends a {"path": ...} object to its "content" array for each
 * override file under "images/". From then on, getInputStream returns the re-serialized JSON for
 * that exact path. Any other path, or the state before init succeeds or after close, yields null.
 * listFiles is empty, so this pack adds no files of its own when others scan the override packs.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 索引文件的提供者
 */
public class ContentsProvider implements TexturePack {
    private JSONObject dataJsonObject;
    /**
     * True only after init has loaded the asset and appended at least one path; close resets it.
     */
    private boolean hasChanges = false;

    private Set<String> fileNameSet = new HashSet<String>();
    private List<String> filePathList = new ArrayList<String>();
    private String jsonFilePath;

    public ContentsProvider(String jsonFile){
        this.jsonFilePath = jsonFile;
        this.dataJsonObject = null;
    }

    @Override
    public InputStream getInputStream(String s) throws IOException {
        // Serializes the current JSON on every call, so each read reflects the latest content.
        return hasChanges && s.equals(jsonFilePath) ? new ByteArrayInputStream(dataJsonObject.toString().getBytes("UTF-8")) : null;
    }

    private void dumpAtlas() throws IOException {
        FileOutputStream fos = new FileOutputStream(new File("/sdcard/mcpe_dump_contents.json"));
        fos.write(dataJsonObject.toString().getBytes("UTF-8"));
        fos.close();
    }

    @Override
    public List<String> listFiles() throws IOException {
        return new ArrayList<String>();
    }

    /**
     * The flag is cleared first so a failed load or append leaves getInputStream returning null;
     * exceptions from either step propagate.
     */
    public void init() throws Exception{
        this.hasChanges = false;
        loadData();
        hasChanges = addExtraTextures();
    }

    private void loadData() throws Exception{
        InputStream dataSteam = LauncherManager.getInstance().getLauncherRuntime().getInputStreamForAsset(jsonFilePath);
        // A missing asset leaves dataJsonObject null, which makes addExtraTextures report no
        // changes.
        if (dataSteam == null) {
            return ;
        }

        // read file
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            int bytesRead = dataSteam.read(buffer);
            if (bytesRead == -1)
                break;
            bos.write(buffer, 0, bytesRead);
        }

        dataSteam.close();
        // The whole asset is buffered and decoded as UTF-8 before parsing; malformed JSON throws
        // out of init.
        this.dataJsonObject = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
    }

    private boolean addExtraTextures() throws Exception{
        boolean created = false;
        if(dataJsonObject==null){
            return created;
        }

        List<String> pathsForMeta = AtlasMeta.getAllFilesFilter(LauncherManager.getInstance().getLauncherRuntime().getTextureOverrides(),"images/");
        if(pathsForMeta.size()==0){
            return created;
        }

        // Iterating backwards appends the paths in reverse of the list order that
        // getAllFilesFilter produced.
        for (int i=pathsForMeta.size()-1;i>=0;i--){
            String filePath = pathsForMeta.get(i);
            // 将纹理创建并加入索引对象中
            addFileIntoObj(filePath);
        }

        created = true;

        return created;
    }

    private void addFileIntoObj(String filePath) throws JSONException{
        JSONObject newObject = new JSONObject();
        newObject.put("path", filePath);
        // getJSONArray throws if the asset has no "content" array, and that failure propagates out
        // of init.
        JSONArray contentArray = dataJsonObject.getJSONArray("content");
        contentArray.put(newObject);
    }

    public boolean containsFile(String s) {
        return fileNameSet.contains(s.substring(s.lastIndexOf("/")+1));
    }

    public Set<String> listDir(String s) {
        s = s + "/";
        Set<String> outList = new HashSet<String>();
        for(String path : filePathList) {
            if(path.startsWith(s) && path.indexOf("/", s.length()) == -1)
                outList.add(path.substring(path.lastIndexOf("/")));
        }
        return outList;
    }

    @Override
    public void close() throws IOException {
        hasChanges = false;
    }

    @Override
    public long getSize(String s) {
        return 0;
    }
}
