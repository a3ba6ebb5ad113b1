/*
 * Previews a skin inside a SkinCtrlView. updateScene loads the bitmap at path, builds it into the
 * scene with a SkinModel3D that is created on first use, applies a fresh render config and
 * background, and then recycles the bitmap. refresh advances that model's animation, but only
 * while the view is resumed.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.graphics.Bitmap;

import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.RenderConfig;
import com.selbezo.util.StringUtil;

public class SkinPreviewCtrl extends SkinCtrlView {

	SkinModel3D renderer = null;

	protected SkinPreviewCtrl() {
		super(null);
	}

	@Override
	public void updateScene() {
		if (StringUtil.isBlank(path)) {
			return;
		}
		Bitmap skinPic = loadBitmap(path);
		// 构建3D模型
		synchronized (this) {
			// The renderer is created and used only under this object's lock, which updateScene
			// and refresh share.
			if(renderer == null){
				renderer = new SkinModel3D(getWidth(),getHeight());
			}
			renderer.buildModel(scene, skinPic);
		}
		RenderConfig renderConfig = new RenderConfig();
		scene.getConfig().setRenderConfig(renderConfig);
		// Set the background color ( argb ).
		scene.getBackground().setColor(0xFFEFDDBE);
		skinPic.recycle();

	}
	

	
	@Override
	public void refresh() {
		if(!resumed){
			return;
		}
		synchronized (this) {
			if(renderer != null){
				renderer.animate();
			}
		}
	}

}
