/*
 * Exposes shared building state to scripts as static getters and setters on the Build object. The
 * state covers whether building is open, whether a revoke is pending, a structure index and a
 * structure list string. The fields are static, so every script sees the same values, and the
 * setters store their input without any checks.
 */
package com.selbezo.pesdkb.mcpelauncher.jsapi;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class NativeBuildApi extends ScriptableObject{
    private static final long serialVersionUID = 1L;
    private static  boolean isOpenBuilding = false;
    private static  boolean revokeBuilding = false;
    /**
     * Holds -1 until setStructureIndex is first called.
     */
    private static  int structureIndex = -1;
    /**
     * Holds null until setStructureList is first called.
     */
    private static  String structureList;
    
    @JSStaticFunction
    public static boolean getBuildingState(){
        return isOpenBuilding;
    }
    
    @JSStaticFunction
    public static void setBuildingState(boolean isBuilding){
        isOpenBuilding = isBuilding;
    }
    
    @JSStaticFunction
    public static boolean getRevokeBuildingState(){
        return revokeBuilding;
    }
    
    @JSStaticFunction
    public static void setRevokeBuildingState(boolean isBuilding){
        revokeBuilding = isBuilding;
    }
    
    @JSStaticFunction
    public static int getStructureIndex(){
        return structureIndex;
    }
    
    @JSStaticFunction
    public static void setStructureIndex(int index){
        structureIndex = index;
    }
    
    @JSStaticFunction
    public static String getStructureList(){
        return structureList;
    }
    
    @JSStaticFunction
    public static void setStructureList(String strureStr){
        structureList = strureStr;
    }
    
    @Override
    public String getClassName() {
        // Scripts see this object under the name Build.
        return "Build";
    }

}
