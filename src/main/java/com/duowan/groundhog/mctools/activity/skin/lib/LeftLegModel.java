/*
 * Defines the left leg's six faces, choosing between two fixed sets of addFace offsets by the
 * slimArms flag; this part has no alternateLayout variant.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

public class LeftLegModel extends BodyPart {

	
	@Override
	public void defineFaces() {
		
		// slimArms true (a bitmap at most 32 tall in SkinModel) uses offsets in the 0–12 and 16–20
		// range; false uses the 16–28 and 48–52 range.
		if(this.slimArms==true){
			this.addFace(FaceType.FRONT,	4,20,4,12);
			this.addFace(FaceType.RIGHT,	0,20,4,12);
			this.addFace(FaceType.BACK,		12,20,4,12);
			this.addFace(FaceType.LEFT,		8,20,4,12);
			this.addFace(FaceType.TOP,		4,16,4,4);
			this.addFace(FaceType.BOTTOM,	8,16,4,4);
		}else{
			this.addFace(FaceType.FRONT,	20,	52,	4,12);
			this.addFace(FaceType.RIGHT,	24,	52,	4,12);
			this.addFace(FaceType.BACK,		28,	52,	4,12);
			this.addFace(FaceType.LEFT,		16,	52,	4,12);
			this.addFace(FaceType.TOP,		20,	48,	4,4);
			this.addFace(FaceType.BOTTOM,	24,	48,	4,4);
		}

	}
	
	public LeftLegModel(){
		super(BodyPartType.LEG_LEFT);
	}
	
	public LeftLegModel(boolean slimArms){
		super(BodyPartType.LEG_LEFT,slimArms);
	}
	
}
