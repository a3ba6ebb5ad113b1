/*
 * Selects the left arm's six face regions for BodyPart from the slimArms and alternateLayout
 * flags, which give four fixed sets of addFace calls. The constructors pass only the part type and
 * the flags to the superclass, and defineFaces reads those flags.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

public class LeftArmModel extends BodyPart {

	
	@Override
	public void defineFaces() {
		// When slimArms is true (SkinModel sets it for bitmaps at most 32 tall), the offsets match
		// RightArmModel's in the 40–52 and 16–20 range, with the RIGHT and LEFT faces swapped;
		// otherwise they move to the 32–44 and 48–52 range.
		if(this.slimArms==true){
			// In the alternate layout, front, back, top and bottom use 3 instead of 4 as the third
			// number, and the offsets after them shift down by one, e.g. back 51 instead of 52.
			if (this.alternateLayout==true){
				this.addFace(FaceType.FRONT,	44,20,	3,12);
				this.addFace(FaceType.BACK,		51,20,	3,12);
				this.addFace(FaceType.TOP,		44,16,	3,4);
				this.addFace(FaceType.BOTTOM,	47,16,	3,4);
				this.addFace(FaceType.RIGHT,	40,20,	4,12);
				this.addFace(FaceType.LEFT,		47,20,	4,12);
				
			}else{
				this.addFace(FaceType.FRONT,	44,20,	4,12);
				this.addFace(FaceType.RIGHT,	40,20,	4,12);
				this.addFace(FaceType.BACK,		52,20,	4,12);
				this.addFace(FaceType.LEFT,		48,20,	4,12);
				this.addFace(FaceType.TOP,		44,16,	4,4);
				this.addFace(FaceType.BOTTOM,	48,16,	4,4);
			}
		}else{
			// The same narrowing applies in this range, e.g. back starts at 43 instead of 44 and
			// bottom at 39 instead of 40.
			if(this.alternateLayout==true){
				this.addFace(FaceType.FRONT,	36,52,	3,12);
				this.addFace(FaceType.RIGHT,	39,52,	4,12);
				this.addFace(FaceType.BACK,		43,52,	3,12);
				this.addFace(FaceType.LEFT,		32,52,	4,12);
				this.addFace(FaceType.TOP,		36,48,	3,4);
				this.addFace(FaceType.BOTTOM,	39,48,	3,4);
			}else{
				this.addFace(FaceType.FRONT,	36,52,	4,12);
				this.addFace(FaceType.RIGHT,	40,52,	4,12);
				this.addFace(FaceType.BACK,		44,52,	4,12);
				this.addFace(FaceType.LEFT,		32,52,	4,12);
				this.addFace(FaceType.TOP,		36,48,	4,4);
				this.addFace(FaceType.BOTTOM,	40,48,	4,4);
			}
			
		}
		
	}
	
	public LeftArmModel(){
		super(BodyPartType.ARM_LEFT);
	}
	
	public LeftArmModel(boolean slimArms){
		super(BodyPartType.ARM_LEFT,slimArms);
	}
	
	public LeftArmModel(boolean slimArms,boolean alternateLayout){
		super(BodyPartType.ARM_LEFT,slimArms,alternateLayout);
	}
}
