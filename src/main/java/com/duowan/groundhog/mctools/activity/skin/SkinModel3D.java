/*
 * Builds a figure out of Box nodes in a pre3d Scene from a skin bitmap, and advances its animation
 * one step per animate call. buildModel must run before animate; until it does, torsoGroup is null
 * and animate returns at once. Both methods lock on the instance, so a frame never sees a
 * half-built rig. The torso is the only node added to the scene; every other box is its child, so
 * its spin and scale carry the whole figure. Bitmaps taller than 32 pixels also get the jacket,
 * sleeve and pant overlay boxes.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.graphics.Bitmap;

import com.duowan.groundhog.mctools.activity.skin.lib.ArmorArmLeftPart;
import com.duowan.groundhog.mctools.activity.skin.lib.ArmorArmRightPart;
import com.duowan.groundhog.mctools.activity.skin.lib.HatPart;
import com.duowan.groundhog.mctools.activity.skin.lib.HeadPart;
import com.duowan.groundhog.mctools.activity.skin.lib.HeadwearPart;
import com.duowan.groundhog.mctools.activity.skin.lib.LeftArmModel;
import com.duowan.groundhog.mctools.activity.skin.lib.LeftLegModel;
import com.duowan.groundhog.mctools.activity.skin.lib.PantsLayer;
import com.duowan.groundhog.mctools.activity.skin.lib.RightArmModel;
import com.duowan.groundhog.mctools.activity.skin.lib.RightLegPart;
import com.duowan.groundhog.mctools.activity.skin.lib.SleeveLayer;
import com.duowan.groundhog.mctools.activity.skin.lib.TorsoPart;
import com.duowan.groundhog.mctools.activity.skin.pre3d.ModelManager;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.Scene;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneNode;
import com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.Box;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.TextureInfo;

/**
 * Creates the rig and animates it
 */

public class SkinModel3D {

	Scene scene;

	public SceneNode headGroup;
	public SceneNode torsoGroup;
	public SceneNode rightArmGroup;
	public SceneNode leftArmGroup;
	public SceneNode rightLegGroup;
	public SceneNode leftLegGroup;
	public SceneNode hatGroup;
	public SceneNode jacketGroup;
	public SceneNode leftSleeveGroup;
	public SceneNode rightSleeveGroup;
	public SceneNode leftPantGroup;
	public SceneNode rightPantGroup;

	boolean legacySkin = true;
	
	/**
	 * Multiplies every box size and position. The image-size constructor can change it before
	 * buildModel runs.
	 */
	float scale = 0.5f; 
	
	/**
	 * Added to the torso height before scaling: (0.1 + 0.25) * 0.5 = 0.175.
	 */
	float offset = 0.1f;

	/**
	 * Ramps between 0 and 30 in steps of 0.7. swingFlip changes sign each time the angle drops
	 * below 0, so one cycle swings the limbs one way and the next cycle swings them the other way.
	 */
	float swingAngle = 0;
	
	int swingDirection = 1;
	
	int swingFlip = 1;
	
	/**
	 * Drives the head tilt, ranging from 0 to 10 in steps of 0.2 with armFlip alternating per
	 * cycle.
	 */
	float armAngle = 0;

	int armDirection = 1;
	
	int armFlip = 1;

	/**
	 * Drives the head turn, ranging from 0 to 10 in steps of 0.1. headFlip starts at -1, so the
	 * first turn goes negative.
	 */
	float headAngle = 0;

	int headDirection = 1;
	
	int headFlip = -1;

	/**
	 * Grows by 0.3 per frame with no wrap, giving a continuous spin around y.
	 */
	float bodyAngle = 0;
	
	/**
	 * When false, animate skips the body spin but still swings the limbs.
	 */
	boolean animated = true;
	
	public SkinModel3D() {
	}
	
	/**
	 * Compares width with the default scale times height. For 64x32, 64 > 16, so scale becomes
	 * 32/64 = 0.5 (unchanged). For 64x64, 64 > 32, so scale becomes 1.0.
	 */
	public SkinModel3D(int imageWidth, int imageHeight) {
		if (imageWidth > scale*imageHeight) {
			scale = 1f * imageHeight / imageWidth;
		}
	}

	/**
	 * The texture is registered with ModelManager only when the id "SKIN_COMPONENT_3D_ID" is
	 * absent, so the bitmap first stored under that id stays the one the id refers to. One
	 * TextureInfo with repeat turned off is shared by every box. The overlay boxes receive it only
	 * when they exist, which is when the skin is not legacy.
	 */
	private void applySkinTexture(Bitmap txt) {
		if (!ModelManager.getInstance().hasTexture("SKIN_COMPONENT_3D_ID")) {
			ModelManager.getInstance().addTexture(txt, "SKIN_COMPONENT_3D_ID", false);
		}
		TextureInfo mp = new TextureInfo("SKIN_COMPONENT_3D_ID");
		mp.repeatU = false;
		mp.repeatV = false;
		headGroup.textures().add(mp);
		torsoGroup.textures().add(mp);
		leftArmGroup.textures().add(mp);
		rightArmGroup.textures().add(mp);
		leftLegGroup.textures().add(mp);
		rightLegGroup.textures().add(mp);
		hatGroup.textures().add(mp);

		if (!legacySkin) {
			jacketGroup.textures().add(mp);
			leftPantGroup.textures().add(mp);
			rightPantGroup.textures().add(mp);
			leftSleeveGroup.textures().add(mp);
			rightSleeveGroup.textures().add(mp);
		}
	}

	private void spinBody() {
		bodyAngle += 0.3f;
		torsoGroup.rotation().y = bodyAngle;
	}

	/**
	 * Each block steps its angle and, on overshoot, reverses and steps back once. For example,
	 * 29.8 + 0.7 = 30.5 exceeds 30, so the direction becomes -1 and the angle returns to 29.8.
	 * Likewise 0.3 - 0.7 = -0.4 turns back to 0.3 and flips the sign.
	 */
	private void swingLimbs() {
		// Swing arm and leg angle simultaneously
		swingAngle += swingDirection*0.7f;
		if (swingAngle > 30) {
			swingDirection = -1;
			swingAngle += swingDirection*0.7f;
		} else if (swingAngle < 0) {
			swingDirection = 1;
			swingAngle += swingDirection*0.7f;
			swingFlip *= -1;
		}

		// Moves each limb along z by angle * 0.01 * scale, which is 30 * 0.01 * 0.5 = 0.15 at the
		// peak. The left arm and left leg share a sign, and the right pair uses the opposite sign.
		leftArmGroup.position().z = -(swingAngle * 0.010000001f) * scale * swingFlip;
		leftArmGroup.rotation().x = swingAngle * swingFlip;

		rightArmGroup.position().z = swingAngle * 0.010000001f * scale * swingFlip;
		rightArmGroup.rotation().x = -swingAngle * swingFlip;

		rightLegGroup.position().z = swingAngle * 0.010000001f * scale * swingFlip;
		rightLegGroup.rotation().x = -swingAngle * swingFlip;

		leftLegGroup.position().z = -(swingAngle * 0.010000001f) * scale * swingFlip;
		leftLegGroup.rotation().x = swingAngle * swingFlip;

		if (!legacySkin) {
			leftSleeveGroup.position().z = -(swingAngle * 0.010000001f) * scale * swingFlip;
			leftSleeveGroup.rotation().x = swingAngle * swingFlip;

			rightSleeveGroup.position().z = swingAngle * 0.010000001f * scale * swingFlip;
			rightSleeveGroup.rotation().x = -swingAngle * swingFlip;

			// leftPantGroup sits at x 0.25 like rightLegGroup and copies its motion.
			// rightPantGroup sits at -0.25 and follows leftLegGroup. Sleeves follow the arm on
			// their own side.
			leftPantGroup.position().z = swingAngle * 0.010000001f * scale * swingFlip;
			leftPantGroup.rotation().x = -swingAngle * swingFlip;

			rightPantGroup.position().z = -(swingAngle * 0.010000001f) * scale * swingFlip;
			rightPantGroup.rotation().x = swingAngle * swingFlip;
		}
		
		// Tilt head and hat on the x axis
		armAngle += armDirection*0.2f;
		if (armAngle > 10) {
			armDirection = -1;
			armAngle += armDirection*0.2f;
		} else if (armAngle < 0) {
			armDirection = 1;
			armAngle += armDirection*0.2f;
			armFlip *= -1;
		}
		
		headGroup.rotation().x = armAngle * armFlip;
		hatGroup.rotation().x = armAngle * armFlip;
		
		// Turn head and hat on the y axis
		headAngle += headDirection*0.1f;
		if (headAngle > 10) {
			headDirection = -1;
			headAngle += headDirection*0.1f;
		} else if (headAngle < 0) {
			headDirection = 1;
			headAngle += headDirection*0.1f;
			headFlip *= -1;
		}
		
		headGroup.rotation().y = headAngle * headFlip;
		hatGroup.rotation().y = headAngle * headFlip;
	}

	public void animate() {
		synchronized (SkinModel3D.this) {
			if (torsoGroup == null) {
				return;
			}
			// The body spin runs only while animated is true. The limb and head motion runs on
			// every frame.
			if (animated&&torsoGroup!=null) {
				spinBody();
			}
			swingLimbs();
		}
	}

	public void buildModel(final Scene scene, final Bitmap texture) {
		
		synchronized (SkinModel3D.this) {
			this.scene = scene;
			// For example, a 64x32 bitmap stays legacy with no overlays, while 64x64 enables them.
			// Nothing here sets legacySkin back to true.
			if (texture.getHeight() > 32) {
				legacySkin = false;
			}

			// The torso is 1.0 wide, 1.5 tall and 0.5 deep, times scale. It is the only node
			// attached to the scene, and all later boxes are positioned relative to it.
			torsoGroup = new Box(1.0f * scale, 1.5f * scale, 0.5f * scale,
					new HatPart(legacySkin).getUvMap());
			torsoGroup.position().y = (offset+0.25f) * scale;
			scene.addChild(torsoGroup);

			headGroup = new Box(1.0f * scale, 1.0f * scale, 1.0f * scale, new HeadPart(
					legacySkin).getUvMap());
			// 1.25 is half the torso height (0.75) plus half the head height (0.5).
			headGroup.position().y = 1.25f * scale;
			torsoGroup.addChild(headGroup);

			// The hat is 0.125 larger than the head on each side, so it wraps the head at the same
			// position.
			hatGroup = new Box(1.125f * scale, 1.125f * scale, 1.125f * scale,
					new HeadwearPart(legacySkin).getUvMap());
			hatGroup.position().y = 1.25f * scale;
			torsoGroup.addChild(hatGroup);

			leftArmGroup = new Box(0.5f * scale, 1.5f * scale, 0.5f * scale,
					new LeftArmModel(legacySkin).getUvMap());
			// 0.75 is half the torso width (0.5) plus half the arm width (0.25).
			leftArmGroup.position().x = 0.75f * scale;
			leftArmGroup.position().y = 0f * scale;
			torsoGroup.addChild(leftArmGroup);

			rightArmGroup = new Box(0.5f * scale, 1.5f * scale, 0.5f * scale,
					new RightArmModel(legacySkin).getUvMap());
			rightArmGroup.position().x = -0.75f * scale;
			rightArmGroup.position().y = 0f * scale;
			torsoGroup.addChild(rightArmGroup);

			rightLegGroup = new Box(0.5f * scale, 1.5f * scale, 0.5f * scale,
					new LeftLegModel(legacySkin).getUvMap());
			rightLegGroup.position().x = 0.25f * scale;
			// -1.5 is half the torso height plus half the leg height, 0.75 + 0.75.
			rightLegGroup.position().y = -1.5f * scale;
			torsoGroup.addChild(rightLegGroup);

			leftLegGroup = new Box(0.5f * scale, 1.5f * scale, 0.5f * scale,
					new RightLegPart(legacySkin).getUvMap());
			leftLegGroup.position().x = -0.25f * scale;
			leftLegGroup.position().y = -1.5f * scale;
			torsoGroup.addChild(leftLegGroup);

			if (!legacySkin) {
				// Each overlay is 0.125 larger than the part it covers, for example 0.625 against
				// a 0.5 arm. The jacket keeps the torso's origin because no position is set.
				jacketGroup = new Box(1.125f * scale, 1.625f * scale, 0.625f * scale,
						new TorsoPart().getUvMap());
				torsoGroup.addChild(jacketGroup);

				leftSleeveGroup = new Box(0.625f * scale, 1.625f * scale, 0.625f * scale,
						new ArmorArmLeftPart().getUvMap());
				leftSleeveGroup.position().x = 0.75f * scale;
				leftSleeveGroup.position().y = 0f*scale;
				torsoGroup.addChild(leftSleeveGroup);

				rightSleeveGroup = new Box(0.625f * scale, 1.625f * scale, 0.625f * scale,
						new ArmorArmRightPart().getUvMap());
				rightSleeveGroup.position().x = -0.75f * scale;
				rightSleeveGroup.position().y = 0f * scale;
				torsoGroup.addChild(rightSleeveGroup);

				leftPantGroup = new Box(0.625f * scale, 1.625f * scale, 0.625f * scale,
						new SleeveLayer().getUvMap());
				leftPantGroup.position().x = 0.25f * scale;
				leftPantGroup.position().y = -1.5f * scale;
				torsoGroup.addChild(leftPantGroup);

				rightPantGroup = new Box(0.625f * scale, 1.625f * scale, 0.625f * scale,
						new PantsLayer().getUvMap());
				rightPantGroup.position().x = -0.25f * scale;
				rightPantGroup.position().y = -1.5f * scale;
				torsoGroup.addChild(rightPantGroup);
			}
			
			torsoGroup.rotation().x = 0f;
			torsoGroup.rotation().y = 0f;
			// Shrinks the root box by 0.9 on every axis. The child boxes hang from this box.
			torsoGroup.scale().x *= 0.9f;
			torsoGroup.scale().y *= 0.9f;
			torsoGroup.scale().z *= 0.9f;

			// Any texture failure is swallowed, leaving the boxes in the scene without a texture.
			try {
				applySkinTexture(texture);
			} catch (final Exception ignored) {
			}
		}

	}
}
