/*
 * Names the six faces of a box part, each with a fixed code, and steps around the four side faces
 * in either direction; next returns FRONT for TOP, BOTTOM, null and the last side face.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

public enum  FaceType {
	FRONT(0),LEFT(1),RIGHT(2),TOP(3),BOTTOM(4),BACK(5);
	private Integer code=0;
	private FaceType(Integer code) {
		this.code=code;
	}
	public static FaceType next(FaceType faceType,boolean clockwise){
		if(clockwise){
			if(faceType==FRONT){
				return RIGHT;
			}else if(faceType==RIGHT){
				return BACK;
			}else if(faceType==BACK){
				return LEFT;
			}else{
				return FRONT;
			}
		}else{
			if(faceType==FRONT){
				return LEFT;
			}else if(faceType==LEFT){
				return BACK;
			}else if(faceType==BACK){
				return RIGHT;
			}else{
				return FRONT;
			}
		}
	}
}
