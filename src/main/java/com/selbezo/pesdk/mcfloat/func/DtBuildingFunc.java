/*
 * Places, clears and records blocks in the game world, using shape settings read from static
 * fields on DtBuilding. buildLine, buildCuboid and buildMusicBox first move the clicked coordinate
 * one cell out from the clicked face. buildLine, buildCuboid and buildBall each register a fresh
 * point list with DtBuilding.addHistory. They then write tiles through ScriptManager.nativeSetTile
 * and append every written cell to that list. revokeBuilding reads the latest list back and sets
 * those cells to tile 0, while note block positions pass through a queue that buildMusicBox fills
 * and buildMusicBoxTick drains.
 */
package com.selbezo.pesdk.mcfloat.func;

import android.util.Log;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

import java.util.ArrayList;
import java.util.List;

public class DtBuildingFunc {

    /**
     * Returns true for any id below 256, negative ids included.
     */
    public static boolean isAllowedItem(int itemId){
        return itemId < 256;

    }

    /**
     * Callers pass the list already handed to DtBuilding.addHistory, so each appended point lands
     * in that history entry.
     */
    private static void recordPoint(List<DtBuilding.BuildPoint> list,int x, int y, int z){
        DtBuilding.BuildPoint bp = new DtBuilding.BuildPoint();
        bp.x = x; bp.y = y; bp.z = z;
        list.add(bp);
    }

    public static void revokeBuilding(){
        Log.d("Mc/Launcher", "[DtBuildingFunc] enter revokeBuilding...");
        List<DtBuilding.BuildPoint> list = DtBuilding.getLastBuilding();
        // Nothing to undo when no building was recorded or the last one holds no points.
        if (list == null || list.size() == 0) return;
        //删除上次建造的方块
        try{
            for (DtBuilding.BuildPoint bp : list) {
                // Points recorded more than once, as the cuboid builder does for edges, just clear
                // the same cell again.
                ScriptManager.nativeSetTile(bp.x, bp.y, bp.z, 0, 0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d("Mc/Launcher", "[DtBuildingFunc] finish revokeBuilding...");
    }

    /**
     * Starts at the clicked block itself with no face offset, and each step advances before
     * setting, so the clicked block is never cleared.
     */
    public static void destroyLine(int x,int y,int z,int side){
        float yaw = 0;
        // A zero length or a zero destroy switch turns the feature off.
        if(DtBuilding.lineLength == 0 || DtBuilding.lineDestroy == 0){
            return;
        }
        long entity = ScriptManager.nativeGetPlayerEnt();
        // Java's % keeps the sign, so a yaw of -30 gives -30, then 330 after adding 360, and the
        // outer %360 brings results into [0,360); 725 becomes 5.
        yaw = (ScriptManager.nativeGetYaw(entity)%360+360)%360;
        //根据玩家朝向确定水平方向
        int drx = 1, drz = 1;

        // Eight 45-degree sectors: yaw near 0 steps +Z, near 90 steps -X, near 180 steps -Z, near
        // 270 steps +X, and the sectors between give diagonals such as (-1,+1) near 45.
        if(yaw > 337.5 || yaw <= 22.5){
            drx = 0; drz = 1;
        }else if(yaw > 22.5 && yaw <= 67.5){
            drx = -1; drz = 1;
        }else if(yaw > 67.5 && yaw <= 112.5){
            drx = -1; drz = 0;
        }else if(yaw > 112.5 && yaw <= 157.5){
            drx = -1; drz = -1;
        }
        else if(yaw > 157.5 && yaw <= 202.5){
            drx = 0; drz = -1;
        }
        else if(yaw > 202.5 && yaw <= 247.5) {
            drx = 1; drz = -1;
        }
        else if(yaw > 247.5 && yaw <= 292.5) {
            drx = 1; drz = 0;
        }
        else if(yaw > 292.5 && yaw <= 337.5) {
            drx = 1; drz = 1;
        }
        int itemId = 0,damage = 0;

        // tot is the spacing between set cells, interval plus one, kept at least 1 so a negative
        // interval cannot give a zero or backward step.
        int x1=x,y1=y,z1=z,tot=Math.max(1,DtBuilding.lineInterval+1),num;
        num = DtBuilding.lineLength/tot;
        // One is dropped when the length divides evenly: length 10 with interval 1 gives tot 2,
        // num 5, remainder 0, so 4 cells; length 10 with interval 2 gives tot 3, num 3, remainder
        // 1, so 3 cells.
        if(DtBuilding.lineLength%tot <= 0)  num--;
        Log.d("Mc/Launcher", "[DtBuildingFunc] inc=" + tot + ", itemId=" + itemId + ", count="+num);

        //开始清除直线
        if (DtBuilding.lineVertical > 0) {
            // lineVertical 1 steps up and any other positive value steps down; zero or less takes
            // the horizontal branch.
            int fac = DtBuilding.lineVertical == 1 ? 1 : -1;
            for (int i = 0; i < num; i++) {
                y1 += fac * tot;
                ScriptManager.nativeSetTile(x, y1, z, itemId, damage);
            }

        } else {
            for (int i = 0; i < num; i++) {
                // Both axes advance by tot, so a diagonal step with tot 2 moves (2,2) horizontally
                // while y stays at the clicked height.
                x1 += (drx * tot);
                z1 += (drz * tot);
                ScriptManager.nativeSetTile(x1, y1, z1, itemId, damage);
            }
        }
        Log.d("Mc/Launcher", "finish to destroy line!");
    }


    /**
     * Uses the same direction and spacing rules as destroyLine, but measures from the cell beside
     * the clicked face.
     */
    public static void buildLine(int x,int y,int z,int itemId,int blockId,int side,int itemDamage){
        float yaw = 0;
        if(itemId == 0 || DtBuilding.lineLength == 0){
            return;
        }
        List<DtBuilding.BuildPoint> hisList = new ArrayList<>();
        // The list goes to history before any point exists and is only filled afterwards through
        // recordPoint.
        DtBuilding.addHistory(hisList);
        // Sides 0 to 5 move one cell along -Y, +Y, -Z, +Z, -X, +X; any other value leaves the
        // coordinate as is.
        switch(side){
            case 0:
                y -= 1;
                break;
            case 1:
                y += 1;
                break;
            case 2:
                z -= 1;
                break;
            case 3:
                z += 1;
                break;
            case 4:
                x -= 1;
                break;
            case 5:
                x += 1;
                break;
        }

        // The start cell is recorded but not set here, so undo clears it as well; the first set
        // cell lies one tot step beyond it.
        recordPoint(hisList,x,y,z);

        long entity = ScriptManager.nativeGetPlayerEnt();
        yaw = (ScriptManager.nativeGetYaw(entity)%360+360)%360;
        //根据玩家朝向确定水平方向
        int drx = 1, drz = 1;

        if(yaw > 337.5 || yaw <= 22.5){
            drx = 0; drz = 1;
        }else if(yaw > 22.5 && yaw <= 67.5){
            drx = -1; drz = 1;
        }else if(yaw > 67.5 && yaw <= 112.5){
            drx = -1; drz = 0;
        }else if(yaw > 112.5 && yaw <= 157.5){
            drx = -1; drz = -1;
        }
        else if(yaw > 157.5 && yaw <= 202.5){
            drx = 0; drz = -1;
        }
        else if(yaw > 202.5 && yaw <= 247.5) {
            drx = 1; drz = -1;
        }
        else if(yaw > 247.5 && yaw <= 292.5) {
            drx = 1; drz = 0;
        }
        else if(yaw > 292.5 && yaw <= 337.5) {
            drx = 1; drz = 1;
        }

        int x1=x,y1=y,z1=z,tot=Math.max(1,DtBuilding.lineInterval+1),num;
        num = DtBuilding.lineLength/tot;
        if(DtBuilding.lineLength%tot <= 0)  num--;
        Log.d("Mc/Launcher", "[DtBuildingFunc] inc=" + tot + ", itemId=" + itemId + ", count="+num);

        //开始建造直线
        if (DtBuilding.lineVertical > 0) {
            int fac = DtBuilding.lineVertical == 1 ? 1 : -1;
            for (int i = 0; i < num; i++) {
                y1 += fac * tot;
                ScriptManager.nativeSetTile(x, y1, z, itemId, itemDamage);
                recordPoint(hisList,x,y1,z);
            }

        } else {
            for (int i = 0; i < num; i++) {
                x1 += (drx * tot);
                z1 += (drz * tot);
                ScriptManager.nativeSetTile(x1, y1, z1, itemId, itemDamage);
                recordPoint(hisList,x1,y1,z1);
            }
        }
        Log.d("Mc/Launcher", "finish to build line!");
    }

    /**
     * The box's minimum corner is the cell beside the clicked face, and it extends lenX along +X,
     * lenY along +Y and lenZ along +Z.
     */
    public static void buildCuboid(int x,int y,int z,int itemId,int blockId,int side,int itemDamage){
        if(itemId == 0){
            return;
        }
        int lenX = DtBuilding.cuboidLength;
        int lenY = DtBuilding.cuboidHeight;
        int lenZ = DtBuilding.cuboidWidth;
        // A non-positive dimension, or type 0 below, returns before a history entry is made; types
        // above 3 leave an entry holding only the reference point.
        if(lenX <= 0 || lenZ <= 0 || lenY <= 0){
            return;
        }
        int type = DtBuilding.cuboidType;
        if(type == 0){
            return;
        }
        Log.d("Mc/Launcher", "[DtBuildingFunc] type=" + type + ", xLen=" + lenX + ", yLen=" + lenY + ", zLen="+lenZ);
        List<DtBuilding.BuildPoint> hisList = new ArrayList<>();
        DtBuilding.addHistory(hisList);
        if(itemId != 0) {
            switch (side) {
                case 0://Y-
                    y -= 1;
                    break;
                case 1://Y+
                    y += 1;
                    break;
                case 2://Z-
                    z -= 1;
                    break;
                case 3://Z+
                    z += 1;
                    break;
                case 4://X-
                    x -= 1;
                    break;
                case 5://X+
                    x += 1;
                    break;
            }
        }

        recordPoint(hisList, x,y,z);//记录参考点
        //对角的最大坐标
        int maxX = x+(lenX-1);
        // From (10,64,5) with length 3, height 2 and width 4, the far corner is (12,65,8).
        int maxY = y+(lenY-1);
        int maxZ = z+(lenZ-1);
        if(type == 1){//实心
            // Solid fill sets and records lenX*lenY*lenZ cells, 3*2*4 = 24 in that example.
            for(int i = 0; i < lenY; i++){
                for(int j = 0; j < lenZ; j++){
                    for(int k = 0; k < lenX; k++){
                        ScriptManager.nativeSetTile(x+k, y+i, z+j, itemId, itemDamage);
                        recordPoint(hisList, x+k,y+i,z+j);
                    }
                }
            }
        }else if(type == 2){//空心
            // The three loop pairs draw the two X faces, two Y faces and two Z faces; edge and
            // corner cells lie on several faces, so they are set and recorded more than once. A
            // dimension of 1 makes min and max coincide, so the pair writes the same cell twice.
            for(int i = 0; i < lenY; i++){//Y轴
                for(int j = 0; j < lenZ; j++){
                    ScriptManager.nativeSetTile(x, y+i, z+j, itemId, itemDamage);
                    recordPoint(hisList, x,y+i,z+j);
                    ScriptManager.nativeSetTile(maxX, y+i, z+j, itemId, itemDamage);
                    recordPoint(hisList, maxX,y+i,z+j);

                }
            }
            for(int i = 0; i < lenX; i++){//X轴
                for(int j = 0; j < lenZ; j++){
                    ScriptManager.nativeSetTile(x+i, y, z+j, itemId, itemDamage);
                    recordPoint(hisList, x+i,y,z+j);
                    ScriptManager.nativeSetTile(x+i, maxY, z+j, itemId, itemDamage);
                    recordPoint(hisList, x+i,maxY,z+j);
                }
            }
            for(int i = 0; i < lenX; i++){//X轴
                for(int j = 0; j < lenY; j++){
                    ScriptManager.nativeSetTile(x+i, y+j, z, itemId, itemDamage);
                    recordPoint(hisList, x+i,y+j,z);
                    ScriptManager.nativeSetTile(x+i, y+j, maxZ, itemId, itemDamage);
                    recordPoint(hisList, x+i,y+j,maxZ);

                }
            }
        }else if(type == 3){//框架
            // Draws the four vertical edges, then the four edges along Z, then the four along X;
            // corners repeat across these groups.
            for(int i = 0; i < lenY; i++) {
                ScriptManager.nativeSetTile(x, y+i, z, itemId, itemDamage);
                recordPoint(hisList, x,y+i,z);
                ScriptManager.nativeSetTile(maxX, y+i, z, itemId, itemDamage);
                recordPoint(hisList, maxX,y+i,z);
                ScriptManager.nativeSetTile(x, y+i, maxZ, itemId, itemDamage);
                recordPoint(hisList, x,y+i,maxZ);
                ScriptManager.nativeSetTile(maxX, y+i, maxZ, itemId, itemDamage);
                recordPoint(hisList, maxX,y+i,maxZ);

            }

            for(int i = 0; i < lenZ; i++){//Z轴
                ScriptManager.nativeSetTile(x, y, z+i, itemId, itemDamage);
                recordPoint(hisList, x,y,z+i);
                ScriptManager.nativeSetTile(maxX, y, z+i, itemId, itemDamage);
                recordPoint(hisList, maxX,y,z+i);
                ScriptManager.nativeSetTile(x, maxY, z+i, itemId, itemDamage);
                recordPoint(hisList, x,maxY,z+i);
                ScriptManager.nativeSetTile(maxX, maxY, z+i, itemId, itemDamage);
                recordPoint(hisList, maxX,maxY,z+i);
            }

            for(int i = 0; i < lenX; i++){//X轴
                ScriptManager.nativeSetTile(x+i, y, z, itemId, itemDamage);
                recordPoint(hisList, x+i,y,z);
                ScriptManager.nativeSetTile(x+i, maxY, z, itemId, itemDamage);
                recordPoint(hisList, x+i,maxY,z);
                ScriptManager.nativeSetTile(x+i, y, maxZ, itemId, itemDamage);
                recordPoint(hisList, x+i,y,maxZ);
                ScriptManager.nativeSetTile(x+i, maxY, maxZ, itemId, itemDamage);
                recordPoint(hisList, x+i,maxY,maxZ);
            }

        }
        Log.d("Mc/Launcher", "[DtBuildingFunc] finish to build cuboid!");
    }



    /**
     * The sphere's lowest row sits at the clicked y, and there is no face offset here.
     */
    public static void buildBall(int x,int y,int z,int itemId,int blockId,int side,int itemDamage){
        if(itemId == 0)return;
        int r = DtBuilding.ballRadius;
        int type = DtBuilding.ballType;
        Log.d("Mc/Launcher", "[DtBuildingFunc] buildBall , radius="+ r +", type="+type);
        // A radius or type at or below zero returns with no history entry; types above 2 leave an
        // empty entry.
        if(r <= 0 || type <= 0)
            return;
        List<DtBuilding.BuildPoint> hisList = new ArrayList<>();
        DtBuilding.addHistory(hisList);

        //球心坐标
        float cx=x+0.5f, cy=y+r+0.5f,cz=z+0.5f;
        // Each side of the scanned cube is 2r+1 cells, so r=3 tests 7*7*7 = 343 cells.
        float len = r*2+1;
        // Squared outer and inner radii are compared against squared distances, which avoids
        // square roots; r=3 gives 9 and 4.
        int bv = r*r,sv = (r-1)*(r-1);

        float tt;

        //计算左下角的起点坐标
        x = x-r;
        //y不改变
        z = z-r;
        int xx, yy, zz;
        float lx, ly, lz;//偏移坐标
        if(type == 1){
            for(int i = 0; i < len; i++) {//Y
                for (int j = 0; j < len; j++) {//Z
                    for (int k = 0; k < len; k++) {//X
                        xx = x+k;
                        yy = y+i;
                        zz = z+j;
                        // Integer cell coordinates are measured against a centre at .5, so each
                        // offset is a half-integer running from -r-0.5 to r-0.5.
                        lx = xx-cx;lz = zz-cz;ly = yy-cy;
                        tt = (lx)*(lx) + (ly)*(ly) + (lz)*(lz);
                        // With r=1 the offsets per axis are -1.5, -0.5 and 0.5, and only cells
                        // with all three at ±0.5 reach 0.75 <= 1, giving the 2x2x2 block at
                        // x..x+1, y+1..y+2, z..z+1.
                        if(tt <= bv){
                            ScriptManager.nativeSetTile(xx, yy, zz, itemId, itemDamage);
                            recordPoint(hisList, xx,yy,zz);
                        }

                    }
                }
            }
        }else if(type == 2){
            for(int i = 0; i < len; i++) {//Y
                for (int j = 0; j < len; j++) {//Z
                    for (int k = 0; k < len; k++) {//X
                        xx = x+k;
                        yy = y+i;
                        zz = z+j;
                        lx = xx-cx;lz = zz-cz;ly = yy-cy;
                        tt = (lx)*(lx) + (ly)*(ly) + (lz)*(lz);
                        // The shell keeps squared distances in (sv, bv]; with r=1 sv is 0, so
                        // shell and solid come out the same.
                        if(tt <= bv && tt > sv){
                            ScriptManager.nativeSetTile(xx, yy, zz, itemId, itemDamage);
                            recordPoint(hisList, xx,yy,zz);
                        }
                    }
                }
            }
        }
        Log.d("Mc/Launcher", "[DtBuildingFunc] finish to build cuboid!");
    }

    /**
     * Only queues the cell beside the clicked face; nothing is placed until buildMusicBoxTick
     * runs.
     */
    public static void buildMusicBox(int x,int y,int z,int itemId,int blockId,int side){
        if(!DtBuilding.allowMusic) return;
        switch(side){
            case 0://Y-
                y -= 1;
                break;
            case 1://Y+
                y += 1;
                break;
            case 2://Z-
                z -= 1;
                break;
            case 3://Z+
                z += 1;
                break;
            case 4://X-
                x -= 1;
                break;
            case 5://X+
                x += 1;
                break;
        }
        Log.d("Mc/Launcher", "[DtBuildingFunc.buildMusicBox] record music box position x="+x+", y="+y+", z="+z);
        DtBuilding.addMusicBoxPos(x, y, z);
    }

    public static void buildMusicBoxTick(){
        if(!DtBuilding.allowMusic) return;
        int md = DtBuilding.musicData;
        // Negative note data is clamped to 0.
        md = Math.max(0, md);
        int retcode = 0;
        DtBuilding.BuildPoint bp;

        // Takes queued positions one at a time until the queue returns null.
        while((bp = DtBuilding.getMusicBoxPos())!=null){
            try {
                Log.d("Mc/Launcher", "[DtBuildingFunc.buildMusicBoxTick] set music box  x="+bp.x+", y="+bp.y+", z="+bp.z+", musicData="+md);
                retcode = ScriptManagerD.nativeSetNoteBlock(bp.x,bp.y,bp.z,md);
                // A -1 result stops draining, so later positions stay queued for the next tick.
                if(retcode == -1){
                    break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        //设置失败时把位置放回队列，下次再试
        if(retcode == -1){
            DtBuilding.addMusicBoxPos(bp.x, bp.y, bp.z);
        }
    }


}
