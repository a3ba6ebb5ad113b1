/*
 * Wraps a zipped skin pack as a TexturePack. The constructor opens the zip and takes the first
 * listed entry ending in ".json" as the skin definition. It then reads that entry and keeps the
 * first key of its top-level object as the skin name. If opening or listing the zip fails, both
 * names stay empty, but JSON parse errors propagate from the constructor.
 */
package com.selbezo.pesdkb.mcpelauncher.texture;

import com.selbezo.pesdkb.mcpelauncher.TexturePack;
import com.selbezo.pesdkb.mcpelauncher.ZipTexturePack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import org.json.JSONObject;

public class SkinPack implements TexturePack {

	private ZipTexturePack zipPack = null;
	private String subJsonFileName = "";
	private String validSkinName = "";
    public SkinPack(String path) throws Exception {
		try {
			zipPack = new ZipTexturePack(new File(path));
		} catch (ZipException e) {
			e.printStackTrace();
			zipPack = null;
		} catch (IOException e) {
			e.printStackTrace();
			zipPack = null;
		}
		List<String> filelist = null;
		if (zipPack != null)
		{
			try {
				filelist = zipPack.listFiles();
			} catch (IOException e) {
				filelist = null;
				e.printStackTrace();
			}
		}
		if(filelist != null)
		{
			for (int i = 0; i < filelist.size(); ++i) {
				String file = filelist.get(i);
				if (file.endsWith(".json")) {
					this.subJsonFileName =  file;
					break;
				}
			}
		}
		if (!this.subJsonFileName.isEmpty()) {
			InputStream is = getInputStream(subJsonFileName);
			if (is != null) {
				StringBuilder stringBuilder = new StringBuilder();  
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));  
				String content;  
				while ((content = bufferedReader.readLine()) != null) {  
					// A separator is added before every line, so the text starts with one; JSON
					// parsing ignores this whitespace.
					stringBuilder.append(System.getProperty("line.separator")).append(content);
				}    
				String total = stringBuilder.toString();
				JSONObject obj = new JSONObject(total);
				Iterator it = obj.keys();
				// The skin name is the first key returned by keys() of the top-level object.
				String name = it.next().toString();
				this.validSkinName = name;
				is.close();
			}
		}
    }

	public String getJsonName()
	{
		return this.subJsonFileName;
	}

	public String getValidSkinName()
	{
	    return this.validSkinName;
	}
    @Override
    public InputStream getInputStream(String fileName) throws IOException {
	// Only the last path segment is used, so lookups go by bare file name within the zip.
	fileName = fileName.substring(fileName.lastIndexOf("/")+1);
        return zipPack.getInputStream(fileName);
    }

    @Override
    public long getSize(String fileName) throws IOException {
        // Always reports an unknown size.
        return -1;
    }

    @Override
    public void close() throws IOException {
		zipPack.close();
    }

    @Override
    public List<String> listFiles() throws IOException {
		// Always returns an empty list, so callers cannot enumerate this pack's entries.
		return new ArrayList<String>();
    }
}
