/*
 * Turns skin geometry JSON into SkinData models and locates the JSON and PNG that feed it, either
 * inside a zip archive or from app assets and files. parseSkinGeometry reads every model and bone,
 * merges each child model with its parent through resolveParentBones, and returns one model. The
 * open methods and loadZip share static state: the open zipFile, its entries cached by name, and
 * usingZip, which both open methods set and which changes how parseSkinGeometry picks its result.
 * readSkinJson turns a stream from openSkinStream into the text that parseSkinGeometry takes, and
 * clearCache resets the shared state.
 */
package com.duowan.groundhog.mctools.activity.skin.pre3d;

import android.content.Context;

import com.duowan.groundhog.mctools.activity.skin.model.PartInfo;
import com.duowan.groundhog.mctools.activity.skin.model.SkinData;
import com.duowan.groundhog.mctools.activity.skin.model.SkinInfo;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinArchive {

	/**
	 * Opened by loadZip and kept open so entry streams can be read later; only clearCache closes
	 * it.
	 */
	public static ZipFile zipFile;
	/**
	 * Maps entry name to entry for the loaded archive; while the map is non-empty the open methods
	 * skip loadZip, so its emptiness serves as the loaded flag.
	 */
	public static HashMap<String, ZipEntry> zipEntries = new HashMap();
	/**
	 * Set by openSkinStream or openPngStream for a .zip path and cleared by clearCache; in zip
	 * mode parseSkinGeometry returns the last model, otherwise it picks a humanoid model by
	 * skinFlag.
	 */
	public static boolean usingZip = false;
	
	
	
	/**
	 * Returns null on any JSONException, because newSkin is only assigned after every model has
	 * been parsed.
	 */
	public static SkinData parseSkinGeometry(String jsonFile, int skinFlag, boolean isHd) {
		SkinData newSkin = null;
		// Insertion-ordered, so the final loop and the zip-mode result follow the order in which
		// models were first added; a repeated model name replaces the data but keeps its first
		// position.
		Map<String, SkinData> skinDataMap = new LinkedHashMap<String, SkinData>();
		
		try {
			
			JSONObject jsonObj = new JSONObject(jsonFile);
			Iterator<String> skinNameIterator ;
			// Maps model name to parent name, with an empty string for a model declared without a
			// parent.
			Map<String, String> mModelMap = new LinkedHashMap<String,String>();
			
			skinNameIterator = jsonObj.keys();
			
			// Keys have the form "name" or "name:parentName"
			for(String key = null; skinNameIterator.hasNext(); ) {
				key = skinNameIterator.next();
				String modelName;
				// For "geometry.humanoid.custom:geometry.humanoid" the model is
				// geometry.humanoid.custom and its parent is geometry.humanoid; any third segment
				// is ignored.
				if (key.indexOf(":") >= 0) {
					String[] parts = key.split(":");
					mModelMap.put(parts[0], parts[1]);
					modelName = parts[0];
				} else {
					mModelMap.put(key, "");
					modelName = key;
				}
				
				SkinData modelData = new SkinData();
				JSONObject modelObj = (JSONObject) jsonObj.get(key);
				// A model without bones leaves bones and boneMap unset here.
				if (modelObj.has("bones")) {
					JSONArray bonesArray = (JSONArray) modelObj.get("bones");
					List<SkinInfo> boneList = new ArrayList<SkinInfo>();
					Map<String, SkinInfo> boneMap = new LinkedHashMap<String, SkinInfo>();
					for (int i = 0; i < bonesArray.length(); i++) {
						JSONObject boneObj = (JSONObject) bonesArray.get(i);
						String boneName = boneObj.getString("name");
						SkinInfo bone = new SkinInfo();
						// An absent flag defaults to false, and an absent material to an empty
						// string.
						boolean reset = boneObj.has("reset") ? boneObj.getBoolean("reset") : false;
						boolean mirror = boneObj.has("mirror") ? boneObj.getBoolean("mirror") : false;
						boolean neverRender = boneObj.has("neverRender") ? boneObj.getBoolean("neverRender") : false;
						String material = boneObj.has("material") ? boneObj.getString("material") : "";
						if (boneObj.has("pos")) {
							JSONArray pos = boneObj.getJSONArray("pos");
							// Only the first three numbers are used; a shorter array throws
							// JSONException, which ends the whole parse with null.
							bone.extraCoords = Arrays.asList(new Float[]{(float) pos.getDouble(0),
									(float) pos.getDouble(1), (float) pos.getDouble(2)});
						}
						String parent = boneObj.has("parent") ? boneObj.getString("parent") : "";
						// reset is stored in isHd, which resolveParentBones reads to let this bone
						// replace an inherited one instead of taking the parent's cubes.
						bone.isHd = reset;
						// The other bone values go to SkinInfo's fields the same way, where
						// SkinAnimation reads them: mirror in isCustom, neverRender in isSlim,
						// material in previewPath, parent in skinFile, pos in extraCoords and
						// pivot in uvCoords.
						bone.isCustom = mirror;
						bone.name = boneName;
						bone.isSlim = neverRender;
						bone.previewPath = material;
						bone.skinFile = parent;
						if (boneObj.has("pivot")) {
							JSONArray pivot = boneObj.getJSONArray("pivot");
							bone.uvCoords = Arrays.asList(new Float[]{(float) pivot.getDouble(0),
									(float) pivot.getDouble(1), (float) pivot.getDouble(2)});
						}
						List<PartInfo> cubeList = new ArrayList<PartInfo>();
						if (boneObj.has("cubes")) {
							JSONArray cubes = boneObj.getJSONArray("cubes");
							for (int j = 0; j < cubes.length(); j++) {
								JSONObject cubeObj = (JSONObject) cubes.get(j);
								// Every cube requires origin, size and uv; if one is missing,
								// JSONException is thrown and the method returns null.
								JSONArray origin = cubeObj.getJSONArray("origin");
								JSONArray size = cubeObj.getJSONArray("size");
								JSONArray uv = cubeObj.getJSONArray("uv");
								float inflate;
								// A cube without inflate gets 0.
								if (cubeObj.has("inflate")) {
									inflate = (float) cubeObj.getDouble("inflate");
								} else {
									inflate = 0.0F;
								}
								if (!usingZip) {
									bone.name.equals("");
								}
								PartInfo cube = new PartInfo();
								cube.inflate = inflate;
								cube.origin = Arrays.asList(new Float[]{(float) origin.getDouble(0),
										(float) origin.getDouble(1), (float) origin.getDouble(2)});
								// getInt truncates fractional sizes, e.g. 4.5 becomes 4.
								cube.size = Arrays.asList(new Integer[]{size.getInt(0), size.getInt(1),
										size.getInt(2)});
								cube.uv = Arrays.asList(new Integer[]{uv.getInt(0), uv.getInt(1)});
								cubeList.add(cube);
							}
							// bone.parts is set only when the bone has a cubes array, which may be
							// empty.
							bone.parts = cubeList;
						}
						boneList.add(bone);
						// For a repeated bone name, boneList keeps both entries but boneMap keeps
						// only the later one, at the first one's position; bones is rebuilt from
						// boneMap further down, so the duplicate drops out.
						boneMap.put(boneName, bone);
					}
					modelData.bones = boneList;
					modelData.boneMap = boneMap;
				}
				modelData.geometryName = modelName;
				skinDataMap.put(modelData.geometryName, modelData);
			}
			Iterator<String> iterator = mModelMap.keySet().iterator();
			
			// Records models already merged, so a model that was reached first as another model's
			// ancestor is not merged again when its own key comes up.
			Map<String, Integer> tempMap = new LinkedHashMap<String, Integer>();
			
			while(iterator.hasNext()) {
				String parentName = iterator.next();
				
				if (!mModelMap.get(parentName).equalsIgnoreCase("")) {
					resolveParentBones(parentName, mModelMap, skinDataMap, tempMap);	
				}
			}
			
			// Rebuilds each bones list from boneMap so inherited bones appear after merging;
			// newSkin ends as the last model in the map.
			iterator = skinDataMap.keySet().iterator();
			
			while (iterator.hasNext()) { 
				SkinData modelData = skinDataMap.get(iterator.next());
				newSkin = modelData;
				Map<String, SkinInfo> boneMap = modelData.boneMap;
				List<SkinInfo> boneList = new ArrayList<SkinInfo>();
				for (String boneKey : boneMap.keySet()) {
					boneList.add(boneMap.get(boneKey));
				}
				
				modelData.bones = boneList;
			}
			
			// Outside zip mode the model is chosen by name: skinFlag 32 picks geometry.humanoid,
			// any other value picks geometry.humanoid.custom, and a name that is absent gives
			// null.
			if (!usingZip) {
				if (skinFlag == 32) {
					newSkin = skinDataMap.get("geometry.humanoid");
					
				} else {
					newSkin  = skinDataMap.get("geometry.humanoid.custom");
					
				}
				
			} else {
				return newSkin;
				
			}
			
			return newSkin;
			
		} catch (JSONException e) {	
			e.printStackTrace();
			return newSkin;
		}
		
	}
	
	
	/**
	 * Merges a model's bones with its parent's and stores the result as the model's boneMap. It
	 * recurses on the parent first, so in a chain C:B, B:A, A's bones are merged into B before B's
	 * merged bones go into C.
	 */
	private static void resolveParentBones(String modelName, Map<String, String> modelMap, Map<String, SkinData> skinDataMap, Map<String, Integer> resolved) {
		// A model without a parent, or one already in resolved, is left as it is, so each model is
		// merged at most once.
		if (!modelMap.get(modelName).equalsIgnoreCase("") && !resolved.containsKey(modelName)) {
			String parentName = modelMap.get(modelName);
			if (!modelMap.get(parentName).equalsIgnoreCase("") && !resolved.containsKey(parentName)) {
				resolveParentBones(parentName, modelMap, skinDataMap, resolved);
			}
			SkinData parentData = skinDataMap.get(parentName);
			SkinData childData = skinDataMap.get(modelName);
			Map<String, SkinInfo> parentBones = parentData.boneMap;
			Map<String, SkinInfo> childBones = childData.boneMap;
			Map<String, SkinInfo> mergedBones = new LinkedHashMap<String, SkinInfo>();

			// A child bone flagged with reset replaces the parent's; otherwise it inherits the parent's cubes
			for (String boneName : parentBones.keySet()) {
				// A child with no bones of its own is treated as empty and inherits every parent
				// bone.
				if (childBones == null) {
					childBones = new LinkedHashMap<String, SkinInfo>();
				}

				// Example: parent bones body and head, plus child bones head (without reset) and
				// hat, give body (the parent's), head (the child's, carrying the parent's cubes),
				// then hat.
				SkinInfo bone;
				if (!childBones.containsKey(boneName)) {
					// The parent's SkinInfo object itself goes into the child's map, so parent and
					// child share that one instance.
					bone = parentBones.get(boneName);
				} else if (childBones.containsKey(boneName) && childBones.get(boneName).isHd) {
					bone = childBones.get(boneName);
				} else {
					if (!childBones.containsKey(boneName) || childBones.get(boneName).isHd) {
						continue;
					}

					SkinInfo childBone = childBones.get(boneName);
					bone = childBone;
					SkinInfo parentBone = parentBones.get(boneName);
					if (parentBone.parts != null) {
						// The child keeps its other fields, but its cubes are replaced by the
						// parent's whenever the parent has a list, even an empty one.
						childBone.parts = parentBone.parts;
					}
				}
				mergedBones.put(boneName, bone);
			}

			// Bones that only the child has follow the parent's, in the child's order.
			for (String boneName : childBones.keySet()) {
				if (!mergedBones.containsKey(boneName)) {
					mergedBones.put(boneName, childBones.get(boneName));
				}
			}

			// Only boneMap changes here; parseSkinGeometry rebuilds bones from it afterwards.
			childData.boneMap = mergedBones;

			resolved.put(modelName, 1);
		}
	}
	
	/**
	 * Returns a stream for the skin JSON, which the caller must close (readSkinJson does); a path
	 * ending in neither .zip nor .png gives null.
	 */
	@SuppressWarnings("resource")
	public static InputStream openSkinStream(String jsonFile, Context activity) {
		
		InputStream  stream = null;
		if (jsonFile.endsWith(".zip")) {
			usingZip = true;
			
			// The archive is read only when no entries are cached; if loading fails the map stays
			// empty, the loop finds nothing, and null is returned.
			if (zipEntries.isEmpty()) {
				loadZip(jsonFile);
			}
			
			// HashMap iteration order is unspecified, so with several .json entries the chosen one
			// is not fixed; the first entry that opens without IOException wins.
			Iterator<String> iterator = zipEntries.keySet().iterator();
			while (iterator.hasNext()) {
				String path = iterator.next();
				InputStream inp = null;
				
				if (path.endsWith(".json")) {
					try {
						
						// When an entry named exactly .blur exists, the JSON entry and that entry
						// both go to EncryptUtil.decodeSkinJson and its stream is returned;
						// otherwise the raw entry stream is returned.
						if (zipEntries.get(".blur") != null) {
							inp = zipFile.getInputStream(zipEntries.get(path));
							stream = EncryptUtil.decodeSkinJson(inp, zipFile.getInputStream(zipEntries.get(".blur")));
							
						} else {
							stream = zipFile.getInputStream(zipEntries.get(path));
						}
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		} else if (jsonFile.endsWith(".png")) {
			try {
				// For a .png path, the bundled mobs.json asset is opened as the geometry source.
				stream = activity.getAssets().open("mobs.json");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		return stream;
	}
	
	/**
	 * Returns the whole stream as a String decoded with the platform default charset, or null on
	 * any exception; the stream, including the fallback asset, is closed in every case.
	 */
	public static String readSkinJson(InputStream stream, Context context) {
		
		try {

			if (stream == null) {
				stream = context.getResources().getAssets().open("mobs.json");
			}
			
			// The buffer is sized by available(), and the loop keeps reading until that many bytes
			// have been filled.
			int lenght = stream.available();
			byte[] buffer = new byte[lenght];
			
			for (int count = 0; count < lenght; count += stream.read(buffer, count, lenght - count));
			
			return new String(buffer);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return null;
	}
	
	/**
	 * Opens the archive into zipFile and caches each entry whose name does not contain __MACOSX,
	 * keyed by full entry name; an exception is printed, and any entries added before it remain.
	 */
	@SuppressWarnings("resource")
	public static void loadZip(String zipPath) {
		try {
			zipFile = new ZipFile(new File(zipPath));
			
			Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
			
			while (enumeration.hasMoreElements()) {
				
				ZipEntry entry = enumeration.nextElement();
				
				if (!entry.getName().contains("__MACOSX")) {
					zipEntries.put(entry.getName(), entry);
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Call this before opening a different zip, because entries load only while the map is empty.
	 * zipFile is closed and dropped.
	 */
	public static void clearCache() {
		zipEntries.clear();
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		zipFile = null;
		// With usingZip false, parseSkinGeometry goes back to choosing geometry.humanoid or
		// geometry.humanoid.custom by skinFlag.
		usingZip = false;
	}
	/**
	 * Returns a stream for the skin image: the first .png entry met in HashMap order for a .zip
	 * path, the file itself for a .png path, and null otherwise; the caller closes it.
	 */
	@SuppressWarnings("resource")
	public static InputStream openPngStream(String jsonPath) {
		InputStream stream  = null;
		if (jsonPath.endsWith(".zip")) {
			// This also puts parseSkinGeometry into zip mode, even though only the image is read
			// here.
			usingZip = true;
			
			if (zipEntries.isEmpty()) {
				loadZip(jsonPath);
			}
			
			Iterator<String> iterator = zipEntries.keySet().iterator();
			while (iterator.hasNext()) {
				String path = iterator.next();
				
				
				if (path.endsWith(".png")) {
					try {
						stream = zipFile.getInputStream(zipEntries.get(path));
						break;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		} else if (jsonPath.endsWith(".png")) {
			try {
				// A missing file is printed and null is returned.
				stream = new FileInputStream(jsonPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return stream;
	}
	
}
