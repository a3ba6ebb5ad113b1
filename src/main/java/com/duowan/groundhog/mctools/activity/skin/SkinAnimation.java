/*
 * Loads a skin's PNG texture and JSON geometry and builds a box model of it under one root node in
 * a 3D scene. On each tick it turns the model about Y and swings the limbs and head back and
 * forth. load() must run first, because buildModel() returns at once without both texture and
 * skinData. tick() and animate() do nothing until buildModel() has set root. buildModel() also
 * fills partIndexes, the root child indexes of the parts that animate() later turns, and picks the
 * model's scale and height from the head and body positions.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.content.Context;
import android.graphics.Bitmap;

import com.duowan.groundhog.mctools.activity.skin.model.PartInfo;
import com.duowan.groundhog.mctools.activity.skin.model.SkinData;
import com.duowan.groundhog.mctools.activity.skin.model.SkinInfo;
import com.duowan.groundhog.mctools.activity.skin.pre3d.ImageLoader;
import com.duowan.groundhog.mctools.activity.skin.pre3d.ModelManager;
import com.duowan.groundhog.mctools.activity.skin.pre3d.PartFactory;
import com.duowan.groundhog.mctools.activity.skin.pre3d.SkinArchive;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.Scene;
import com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.PrimitiveBox;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Light;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.TextureInfo;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SkinAnimation {

	private PrimitiveBox root;

	private Context context;
	private int width;
	private int height;
	private float offset = 0.0F;
	private Bitmap texture;

	private SkinData skinData = null;

	private com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.ModelPart part;

	private boolean useDefaultSkin;

	float angleX = 0.0F;

	boolean animating = true;
	float armSwing = 0f;
	int armDirection = 1;
	int legDirection = 1;
	float bodySwing = 0f;
	int bodyDirection = 1;
	int bodySign = 1;
	float bodyLimit = 10;
	float bodyStep = .2f;
	float headSwing = 0f;
	int headDirection = 1;
	int headSign = -1;
	float headLimit = 10;
	float headStep = .1f;
	float swingSpeed = .3f;
	float swingLimit = 30;
	float swingStep = swingSpeed / swingLimit;
	float legStep = .7f;

	private float scale = 0.8f;

	private Scene scene;

	private String skinName;

	private int textureId;

	private List<Integer> partIndexes = new ArrayList<Integer>();

	private float modelScale = .1f;
	private float modelY=-1.5f;
	
	

	public SkinAnimation(int w, int h,Scene sc, String skinName, int textureId, Context context) {
		this.scene = sc;
		this.skinName = skinName;
		this.textureId = textureId;
		this.context = context;
		// Shrinks scale to the height/width ratio when the view is wider than h * scale; e.g.
		// w=1200, h=800 gives 1200 > 640, so scale becomes 0.667.
		if (w > h * scale) {
			scale = (float) h * 1.0f / w;
		}
	
	}

	private float addOffset(float p) {
		return p + offset;
	}

	/**
	 * Grows a size by h on both sides; a side of 8 with inflate 0.5 becomes 9.
	 */
	private float addTwice(float p, float h) {
		return p + h * 2.0F;
	}

	private float addScaledInt(int p, float h) {
		return addTwice((float) p, h);
	}

	/**
	 * Used as origin + size / 2 to find a part's centre along one axis.
	 */
	private float addHalf(float p, float h) {
		return p + h / 2.0F;
	}

	private void advanceAngle() {
		// The angle grows by 0.3 per tick with no wrap, so the model keeps spinning while
		// animating is true.
		this.angleX += 0.3f;
		this.root.rotation().y = angleX;
	}

	public void load() {
		SkinArchive.clearCache();
		this.texture = ImageLoader.loadBitmap(SkinArchive.openPngStream(skinName), textureId);
		if (texture != null) {
			this.width = texture.getWidth();
			// If the bitmap fails to load, width and height stay 0, and those are the values
			// passed to geometry parsing and UV building.
			this.height = texture.getHeight();
		}

		String json = SkinArchive.readSkinJson(SkinArchive.openSkinStream(skinName, context), context);
		if (json != null) {
			skinData = SkinArchive.parseSkinGeometry(json,this.height,useDefaultSkin);
		}
	}

	public void buildModel() {
		if(texture == null || skinData == null){
			return;
		}
		// The texture is recycled below once it is registered, so a second buildModel() call has
		// to decode it again.
		if(texture.isRecycled()){
			texture = ImageLoader.loadBitmap(SkinArchive.openPngStream(skinName),textureId);
		}
		partIndexes.clear();
		root = new PrimitiveBox(0, 0, 0);
		scene.addChild(this.root);
		Light light = new Light();
		light.position.setAll(0f, 80f, 60f);
		light.ambient.setAll(255, 255, 255, 255);
		light.diffuse.setAll(0, 0, 0, 0);
		light.specular.setAll(0, 0, 0, 0);
		light.emissive.setAll(0, 0, 0, 0);
		scene.lights().add(light);
		ModelManager.getInstance().addTexture(texture, "human", false);
		TextureInfo model = new TextureInfo("human");
		// The bitmap is recycled right after it is handed to the model manager, so nothing here
		// reads it later.
		texture.recycle();
		model.envs.get(0).mode = 8448;
		model.repeatU = false;
		model.repeatV = false;
		for (int i = 0; i < skinData.bones.size(); i++) {

			SkinInfo skinInfo = skinData.bones.get(i);
			String name = skinInfo.name;
			boolean isHd = skinInfo.isHd;
			boolean isCustom = skinInfo.isCustom;
			boolean isSlim = skinInfo.isSlim;
			String resourceId = skinInfo.previewPath;
			String storgePath = skinInfo.skinFile;
			// Slim bones are skipped entirely, so none of their parts reach the model.
			if (isSlim) {
				// NOT SUPPORT SLIM
				continue;
			}

			List<PartInfo> partInfos = skinInfo.parts;
			if (partInfos != null) {

				for (int y = 0; y < partInfos.size(); y++) {
					PartInfo positionAndSize = partInfos.get(y);
					List<Float> p = positionAndSize.origin;
					List<Integer> s = positionAndSize.size;
					List<Integer> ot = positionAndSize.uv;
					List<Float> r = skinInfo.uvCoords;
					float hd = positionAndSize.inflate;

					int x = s.get(0);
					float vx = p.get(0);

					String t = name;
					// Box sizes include the inflate on both sides, but the centre below uses the
					// plain size.
					List<Float> sv = Arrays.asList(addScaledInt(x, hd), addScaledInt(s.get(1), hd),
							addScaledInt(s.get(2), hd));
					part = new com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.ModelPart(
							sv.get(0), sv.get(1), sv.get(2),        				
							PartFactory.buildUvs(ot.get(0), ot.get(1), s, this.width, this.height, isCustom),
							t,
							storgePath);

					// center of the part, without inflation
					List<Float> offset = Arrays.asList(addHalf(addTwice(vx, 0), addScaledInt(x, 0)),
							addOffset(addHalf(addTwice(p.get(1), 0), addScaledInt(s.get(1), 0))),
							-addHalf(addTwice(p.get(2), 0), addScaledInt(s.get(2), 0)));

					// The bone's first two uvCoords values serve as the pivot for limbs and head.
					float ry = r.get(0);
					float rx = r.get(1);
					boolean skip = false;
					// A head or body set high in the skin picks a smaller scale and lower
					// position. Each later match overwrites the earlier one, and unmatched builds
					// keep the values left by the last build.
					if(t.equals("head")){
						if(offset.get(1)>=32){
							modelY = -1.5f;
							modelScale = 0.08f;
						}
					}else if(t.equals("body")){
						if(offset.get(1) >=40){
							modelY = -2f;
							modelScale = 0.05f;
						}else if(offset.get(1)>=32){
							modelY = -1.7f;
							modelScale = 0.07f;
						}
						
					}
					
					Vector3 point;
					// Bones match by name or by skinFile. Left and right limbs get mirrored X
					// pivots, and every matched part is flagged for animation.
					if (t.equals("leftArm") || storgePath.equals("leftArm")) {
						point = new Vector3(ry, rx, 0);
						skip = true;
					} else if (t.equals("rightArm") || storgePath.equals("rightArm")) {
						point = new Vector3(-ry, rx, 0);
						skip = true;
					} else if (t.equals("leftLeg") || storgePath.equals("leftLeg")) {
						point = new Vector3(ry, rx, 0);
						skip = true;
					} else if (t.equals("rightLeg") || storgePath.equals("rightLeg")) {
						point = new Vector3(-ry, rx, 0);
						skip = true;
					} else if (t.equals("head") || storgePath.equals("head")) {
						point = new Vector3(0, rx, 1);
						skip = true;
					} else {
						// Any other part pivots half its height above its centre; s.get(1) / 2 is
						// integer division, so a height of 5 adds 2.
						point = new Vector3(offset.get(0), offset.get(1)+s.get(1)/2, offset.get(2));
					}
					part.setPivot(point);
					part.position().setAll(offset.get(0), offset.get(1), offset.get(2));

					part.textures().add(model);
					root.addChild(this.part);
					// animated parts are remembered by their child index
					if (skip) {
						// The part was just added, so its index is childCount - 1; animate()
						// fetches it again by this index.
						this.partIndexes.add(root.getChildCount() - 1);
					}
				}
			}

		}
		// Scale and height are applied after the loop because any bone may change modelScale and
		// modelY.
		root.scale().setAll(modelScale, modelScale, modelScale);

		root.position().y = modelY;

		this.root.rotation().x = 0.0F;
		this.root.rotation().y = 0.0F;
	}

	public void tick() {
		// Locks on this so that turning and swinging don't interleave with another synchronized
		// tick.
		synchronized (this) {
			if (root == null) {
				return;
			}
			if (animating && root != null) {
				advanceAngle();
			}
			animate();
		};
	}

	public void animate() {
		try {
			if (root == null) {
				return;
			}
			// The body oscillator steps 0.2 towards 10. Past the limit it turns back and undoes
			// the overshoot, e.g. 10.2 back to about 10.0. Below 0 it turns and flips bodySign, so
			// each full cycle leans the other way.
			this.bodySwing += bodyDirection * this.bodyStep;
			if (this.bodySwing > bodyLimit) {
				bodyDirection = -1;
				this.bodySwing += bodyDirection * this.bodyStep;
			} else if (this.bodySwing < 0) {
				bodyDirection = 1;
				this.bodySwing += bodyDirection * this.bodyStep;
				bodySign *= -1;
			}
			// The head oscillator works the same way with steps of 0.1, starting from headSign =
			// -1.
			this.headSwing += headDirection * this.headStep;
			if (this.headSwing > headLimit) {
				headDirection = -1;
				this.headSwing += headDirection * this.headStep;
			} else if (this.headSwing < 0) {
				headDirection = 1;
				this.headSwing += headDirection * this.headStep;
				headSign *= -1;
			}
			// The limb oscillator steps 0.7 up to 30. Each return through 0 flips legDirection, so
			// the limbs swing to one side and then the other.
			this.armSwing += armDirection * this.legStep;
			if (this.armSwing > swingLimit) {
				armDirection = -1;
				this.armSwing += armDirection * this.legStep;
			} else if (this.armSwing < 0) {
				armDirection = 1;
				this.armSwing += armDirection * this.legStep;
				legDirection *= -1;
			}
			try {
				int length = this.partIndexes.size();
				for (int i = 0; i < length; i++) {
					com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.ModelPart part = null;
					if (this.partIndexes.get(i) != null) {
						part = (com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.ModelPart) this.root.getChildAt(this.partIndexes.get(i));
					}
					if (part != null) {
						// Parts with no name or skinFile are left unrotated.
						if(part.getName() == null || part.skinFile == null){
							continue;
						}
						// Here skinFile is matched as a substring rather than exactly. Left arm
						// and right leg share a positive angle while the opposite pair gets its
						// negative, so diagonal limbs move together.
						if (part.getName().equals("leftArm") || part.getName().equals("rightLeg") || part.skinFile.indexOf("leftArm") > -1
								|| part.skinFile.indexOf("rightLeg") > -1) {
							part.rotation().x = this.armSwing * this.legDirection;
						} else if (part.getName().equals("rightArm") || part.getName().equals("leftLeg")
								|| part.skinFile.indexOf("rightArm") > -1 || part.skinFile.indexOf("leftLeg") > -1) {
							part.rotation().x = -this.armSwing * this.legDirection;
						} else if (part.getName().equals("head") || part.skinFile.equals("head")) {
							// The head nods with the body oscillator on X and turns with the head
							// oscillator on Y.
							part.rotation().x = this.bodySwing * this.bodySign;
							part.rotation().y = this.headSwing * this.headSign;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
