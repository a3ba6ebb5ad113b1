/*
 * Defines the right arm's six faces for BodyPart; only alternateLayout picks the set of addFace
 * offsets, and slimArms is handed to the superclass but not read here.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

public class RightArmModel extends BodyPart {

	
	@Override
	public void defineFaces() {
		// The alternate set narrows front, back, top and bottom to 3 and moves right, back and
		// bottom one step lower, e.g. right 47 instead of 48 and back 51 instead of 52.
		if(this.alternateLayout==true){
			this.addFace(FaceType.FRONT,	44,20,	3,12);
			this.addFace(FaceType.RIGHT,	47,20,	4,12);
			this.addFace(FaceType.BACK,		51,20,	3,12);
			this.addFace(FaceType.LEFT,		40,20,	4,12);
			this.addFace(FaceType.TOP,		44,16,	3,4);
			this.addFace(FaceType.BOTTOM,	47,16,	3,4);
		}else{
			this.addFace(FaceType.FRONT,	44,20,	4,12);
			this.addFace(FaceType.RIGHT,	48,20,	4,12);
			this.addFace(FaceType.BACK,		52,20,	4,12);
			this.addFace(FaceType.LEFT,		40,20,	4,12);
			this.addFace(FaceType.TOP,		44,16,	4,4);
			this.addFace(FaceType.BOTTOM,	48,16,	4,4);
		}

	}
	
	public RightArmModel(){
		super(BodyPartType.ARM_RIGHT);
	}
	public RightArmModel(boolean slimArms){
		super(BodyPartType.ARM_RIGHT,slimArms);
	}
	public RightArmModel(boolean slimArms,boolean alternateLayout){
		super(BodyPartType.ARM_RIGHT,slimArms,alternateLayout);
		
	}
	
}
