/*
 * Holds one box-shaped part of a player skin as a list of texture rectangles, one per face, which
 * each subclass registers through addFace from defineFaces while the constructor runs. That list
 * feeds two consumers: drawFace copies a single face from the skin bitmap onto a canvas at a fixed
 * spot in a flat layout, scaled and sometimes mirrored, and getUvMap turns every face into four
 * normalised texture corners. The inflated flag widens drawn faces, slimArms changes the UV
 * texture height and mirroring, and alternateLayout is there for subclasses to read when picking
 * rectangles.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BodyPart implements FaceDefiner {
    /**
     * When true, drawRegionWithFlag adds two layout units to each drawn face's right and bottom
     * edges; subclasses set it from defineFaces through setInflated.
     */
    public boolean inflated;
    public BodyPartType partType;
    /**
     * Parts added through addChild; null arguments are dropped.
     */
    private List<BodyPart> children = new ArrayList<BodyPart>();
    /**
     * Filled in order by addFace; field initializers run before any constructor body, so
     * defineFaces can already add to it. getUvMap writes one row per entry in this order.
     */
    List<FaceRegion> faces = new ArrayList<FaceRegion>();
    public boolean hidden = false;
    /**
     * Makes getUvMap divide v by 32 instead of 64 and mirror the non-bottom faces of LEG_LEFT and
     * ARM_LEFT.
     */
    protected boolean slimArms = false;
    /**
     * Only the three-argument constructor sets this, before defineFaces runs, so subclasses can
     * read it while choosing rectangles.
     */
    protected boolean alternateLayout = false;


    /**
     * Every constructor calls the overridable defineFaces last; subclass fields with their own
     * initializers are not yet assigned at that point, so face choice can rely only on the fields
     * set here.
     */
    public BodyPart(BodyPartType type) {
        partType = type;
        defineFaces();
    }

    public BodyPart(BodyPartType partType, boolean slimArms) {
        this.partType = partType;
        this.slimArms = slimArms;
        defineFaces();
    }

    public BodyPart(BodyPartType partType, boolean slimArms, boolean alternateLayout) {
        this.partType = partType;
        this.slimArms = slimArms;
        this.alternateLayout = alternateLayout;
        defineFaces();
    }

    /**
     * Linear scan that returns the first face of the given type, so a duplicate added later is
     * never found; returns null when the part has no such face.
     */
    public FaceRegion findFace(FaceType faceType) {
        for (FaceRegion face : faces) {
            if (face.getFaceType() == faceType) {
                return face;
            }
        }

        return null;
    }

    public List<FaceRegion> getFaces() {
        return faces;
    }


    /**
     * Always draws with the antialias argument true.
     */
    protected void drawRegion(Bitmap skinSource, Canvas canvas, int uvX, int uvY, int uvWidth, int uvHeight,int posX, int posY, int scale, boolean flip) {
        drawRegionWithFlag(skinSource, canvas, uvX, uvY, uvWidth, uvHeight, posX, posY, scale, flip, true);
    }

    /**
     * Positions are layout units multiplied by scale, and each texel covers two units, so the
     * target is twice the source size. Rect takes right and bottom edges, which is why the end
     * values include posX and posY. Example: a 4x12 face at posX 1, posY 18, scale 3 lands on left
     * 3, top 54, right (1+8)*3=27, bottom (18+24)*3=126; with inflated set, right and bottom grow
     * by 2*3=6.
     */
    protected void drawRegionWithFlag(Bitmap skinSource, Canvas canvas, int uvX, int uvY, int uvWidth, int uvHeight,int posX, int posY, int scale, boolean flip, boolean antialias) {

        int drawX = posX * scale;
        int drawY = posY * scale;
        float inflateOffset = inflated ? 2f : 0f;
        int drawWidth = (int) ((posX + uvWidth * 2f + inflateOffset) * scale);
        int drawHeight = (int) ((posY + uvHeight * 2f + inflateOffset) * scale);

        // Mirroring builds a temporary horizontally flipped, filtered copy of just the source
        // rectangle, draws all of it, then recycles the copy right after the draw.
        if (flip) {
            Matrix flipMatrix = new Matrix();
            flipMatrix.postScale(-1f, 1f);
            Bitmap flippedBitmap = Bitmap.createBitmap(skinSource, uvX, uvY, uvWidth, uvHeight, flipMatrix, true);
            canvas.drawBitmap(flippedBitmap, new Rect(0, 0, uvWidth, uvHeight),new Rect(drawX, drawY, drawWidth, drawHeight), null);
            flippedBitmap.recycle();
        } else {
            // Source bounds are left, top, right, bottom, hence x plus width and y plus height.
            Rect skinSourceBounds = new Rect(uvX, uvY, uvWidth + uvX, uvHeight + uvY);
            Rect canvasBounds = new Rect(drawX, drawY, drawWidth, drawHeight);
            canvas.drawBitmap(skinSource, skinSourceBounds,canvasBounds, null);
        }
    }

    // 绘制部件（脸）
    public void drawFace(Canvas canvas,Bitmap skinSource,int scale, FaceType faceType) {
        // Images no taller than 32 pixels count as the old format, for which the ARM_LEFT and
        // LEG_LEFT cases below draw mirrored.
        boolean isale = skinSource.getHeight() <= 32;// 高度不超过32的旧格式皮肤
        boolean isAleFlip = false; // 是否镜像绘制

        // A part without the requested face is logged at verbose level and nothing is drawn.
        FaceRegion currentFace = findFace(faceType);
        if (currentFace == null) {
            Log.v("BodyPart", "no face for type=" + faceType);
            return;
        }
        int uvRegionWidth = currentFace.width;
        int uvRegionHeight = currentFace.height;
        // -1 in drawStartX marks a face this layout does not draw; any part type or face left
        // unassigned below is skipped at the end.
        int drawStartX = -1;
        int drawStartY = -1;

        // Positions place each part in one flat view, with a texel two units wide. ARM_RIGHT FRONT
        // sits at x 1 and ARM_LEFT FRONT at x 25, while BACK swaps them, so each arm changes sides
        // between the front and back views; side faces share x 13 with the body's.
        switch (getPartType()) {
            case HEAD:
                drawStartX = 9;
                drawStartY = 2;
                if (currentFace.getFaceType() == FaceType.LEFT || currentFace.getFaceType() == FaceType.RIGHT)
                    drawStartY = 2;
                // TOP and BOTTOM are reset to the -1 marker, so only the four side faces of the
                // head are ever drawn; the helmet case below does the same.
                if (currentFace.getFaceType() == FaceType.TOP || currentFace.getFaceType() == FaceType.BOTTOM)
                    drawStartX = -1;

                break;

            case HELMET:
                drawStartX = 8;
                drawStartY = 1;
                if (currentFace.getFaceType() == FaceType.LEFT || currentFace.getFaceType() == FaceType.RIGHT)
                    drawStartY = 1;
                if (currentFace.getFaceType() == FaceType.TOP || currentFace.getFaceType() == FaceType.BOTTOM)
                    drawStartX = -1;
                break;

            // Only the four side faces get a position here; TOP and BOTTOM stay at -1.
            case BODY:
                if (currentFace.getFaceType() == FaceType.FRONT || currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 9;
                    drawStartY = 18;
                } else if (currentFace.getFaceType() == FaceType.LEFT || currentFace.getFaceType() == FaceType.RIGHT) {
                    drawStartX = 13;
                    drawStartY = 18;
                }
                break;

            case ARM_RIGHT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 1;
                    drawStartY = 18;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 25;
                    drawStartY = 18;
                } else if (currentFace.getFaceType() == FaceType.LEFT) {
                    drawStartX = 13;
                    drawStartY = 18;
                }
                break;

            case ARM_LEFT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 25;
                    drawStartY = 18;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 1;
                    drawStartY = 18;
                } else if (currentFace.getFaceType() == FaceType.RIGHT) {
                    drawStartX = 13;
                    drawStartY = 18;
                }

                // 旧格式皮肤的左侧肢体镜像绘制
                if (isale) {
                    isAleFlip = true;
                }
                break;

            case LEG_RIGHT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 9;
                    drawStartY = 42;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 17;
                    drawStartY = 42;
                } else if (currentFace.getFaceType() == FaceType.LEFT) {
                    drawStartX = 13;
                    drawStartY = 42;
                }
                break;

            case LEG_LEFT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 17;
                    drawStartY = 42;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 9;
                    drawStartY = 42;
                } else if (currentFace.getFaceType() == FaceType.RIGHT) {
                    drawStartX = 13;
                    drawStartY = 42;
                }

                // 旧格式皮肤的左侧肢体镜像绘制
                if (isale) {
                    isAleFlip = true;
                }
                break;

            case ARMOR_BODY:
                if (currentFace.getFaceType() == FaceType.FRONT  || currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 8;
                    drawStartY = 17;
                } else if (currentFace.getFaceType() == FaceType.RIGHT || currentFace.getFaceType() == FaceType.LEFT) {
                    drawStartX = 12;
                    drawStartY = 17;
                }
                break;

            // Armor sits one unit left of and above the matching limb position; with the two extra
            // units from inflated, a 4x12 armor arm front spans x 0 to 10 and y 17 to 43, where a
            // 4x12 face drawn at the limb's 1,18 spans 1 to 9 and 18 to 42, one unit beyond on
            // each side.
            case ARMOR_ARM_RIGHT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 0;
                    drawStartY = 17;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 24;
                    drawStartY = 17;
                } else if (currentFace.getFaceType() == FaceType.LEFT) {
                    drawStartX = 12;
                    drawStartY = 17;
                }
                break;

            case ARMOR_ARM_LEFT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 24;
                    drawStartY = 17;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 0;
                    drawStartY = 17;
                } else if (currentFace.getFaceType() == FaceType.RIGHT) {
                    drawStartX = 12;
                    drawStartY = 17;
                }
                break;

            case ARMOR_LEG_RIGHT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 8;
                    drawStartY = 41;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 16;
                    drawStartY = 41;
                } else if (currentFace.getFaceType() == FaceType.LEFT) {
                    drawStartX = 12;
                    drawStartY = 41;
                }
                break;

            case ARMOR_LEG_LEFT:
                if (currentFace.getFaceType() == FaceType.FRONT) {
                    drawStartX = 16;
                    drawStartY = 41;
                } else if (currentFace.getFaceType() == FaceType.BACK) {
                    drawStartX = 8;
                    drawStartY = 41;
                } else if (currentFace.getFaceType() == FaceType.RIGHT) {
                    drawStartX = 12;
                    drawStartY = 41;
                }
                break;

            default:
                break;
        }

        // flip is true only for old-format left limbs; all other faces draw unmirrored.
        if (drawStartX != -1) {
            drawRegion(skinSource, canvas, currentFace.x, currentFace.y, uvRegionWidth, uvRegionHeight, drawStartX, drawStartY, scale, isAleFlip);
        }
    }


    /**
     * Appends without checking for an existing face of the same type.
     */
    public void addFace(FaceType faceDirection, int regionX, int regionY, int regionWidth, int regionHeight) {
        FaceRegion region = new FaceRegion(faceDirection, regionX, regionY, regionWidth, regionHeight);
        faces.add(region);
    }

    public void addChild(BodyPart part) {
        if (part != null) {
            children.add(part);
        }
    }

    public void setInflated(boolean inflated) {
        this.inflated = inflated;
    }

    public BodyPartType getPartType() {
        return partType;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns six rows of eight floats, four (u, v) corners per face in face-list order; rows past
     * the face count stay all zero, and a seventh face would overrun the array. u always divides
     * by a width of 64.
     */
    public float[][] getUvMap() {
        float[][] result = new float[6][8];
        List<FaceRegion> map = getFaces();
        float textureHeight = slimArms ? 32.0f : 64.0f;
        for (int i = 0; i < map.size(); i++) {
            FaceRegion faceRegion = map.get(i);
            BodyPartType partType = getPartType();
            int textureX = faceRegion.getX();
            int textureY = faceRegion.getY();
            int regionWidth = faceRegion.getWidth();
            int regionHeight = faceRegion.getHeight();
            float[] uv = new float[8];
            boolean horizontallyInverted = false;
            boolean verticallyInverted = false;
            // Non-bottom faces of slim LEG_LEFT and ARM_LEFT parts swap their left and right
            // corners.
            if (slimArms && (partType == BodyPartType.LEG_LEFT || partType == BodyPartType.ARM_LEFT)) {
                horizontallyInverted = true;
            }
            // BOTTOM faces are always flipped vertically and are flipped horizontally for every
            // part except a slim LEG_LEFT or ARM_LEFT; the long condition below reduces to exactly
            // that.
            if (faceRegion.getFaceType() == FaceType.BOTTOM) {
                horizontallyInverted = (slimArms && (partType == BodyPartType.LEG_RIGHT || partType == BodyPartType.ARM_RIGHT)) || !slimArms || (partType != BodyPartType.LEG_LEFT && partType != BodyPartType.ARM_LEFT);
                verticallyInverted = true;
            }
            if (horizontallyInverted) {
                if (verticallyInverted) {
                    // Corner order here is bottom-left, bottom-right, top-right, top-left.
                    uv[6] = textureX / 64.0f; //x
                    uv[7] = textureY / textureHeight;//y
                    uv[4] = (textureX + regionWidth) / 64.0f;//x
                    uv[5] = textureY / textureHeight;//y
                    uv[2] = (textureX + regionWidth) / 64.0f;//x
                    uv[3] = (textureY + regionHeight) / textureHeight;//y
                    uv[0] = textureX / 64.0f;//x
                    uv[1] = (textureY + regionHeight) / textureHeight;//y
                } else {
                    // Horizontal flip only: top-right, top-left, bottom-left, bottom-right.
                    uv[2] = textureX / 64.0f;//x
                    uv[3] = textureY / textureHeight;//y
                    uv[0] = (textureX + regionWidth) / 64.0f;//x
                    uv[1] = textureY / textureHeight;//y
                    uv[6] = (textureX + regionWidth) / 64.0f;//x
                    uv[7] = (textureY + regionHeight) / textureHeight;//y
                    uv[4] = textureX / 64.0f;//x
                    uv[5] = (textureY + regionHeight) / textureHeight;//y
                }
            } else {
                if (verticallyInverted) {
                    // Vertical flip only: bottom-right, bottom-left, top-left, top-right.
                    uv[4] = textureX / 64.0f;//x
                    uv[5] = textureY / textureHeight;//y
                    uv[6] = (textureX + regionWidth) / 64.0f;//x
                    uv[7] = textureY / textureHeight;//y
                    uv[0] = (textureX + regionWidth) / 64.0f;//x
                    uv[1] = (textureY + regionHeight) / textureHeight;//y
                    uv[2] = textureX / 64.0f;//x
                    uv[3] = (textureY + regionHeight) / textureHeight;//y
                } else {
                    // Unflipped order is top-left, top-right, bottom-right, bottom-left. Example:
                    // a FRONT face at 52,52 sized 4x12 with slimArms false gives u 0.8125 to 0.875
                    // and v 0.8125 to 1.0.
                    uv[0] = textureX / 64.0f;//x
                    uv[1] = textureY / textureHeight;//y
                    uv[2] = (textureX + regionWidth) / 64.0f;//x
                    uv[3] = textureY / textureHeight;//y
                    uv[4] = (textureX + regionWidth) / 64.0f;//x
                    uv[5] = (textureY + regionHeight) / textureHeight;//y
                    uv[6] = textureX / 64.0f;//x
                    uv[7] = (textureY + regionHeight) / textureHeight;//y
                }
            }
            result[i] = uv;
        }
        return result;
    }


}
