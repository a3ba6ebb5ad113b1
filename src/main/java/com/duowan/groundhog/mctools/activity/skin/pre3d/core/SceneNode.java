package com.duowan.groundhog.mctools.activity.skin.pre3d.core;

import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.TextureInfo;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.Vector3;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the scene: its place, turn (degrees about x, y, z) and scale relative to its parent,
 * the textures it wears, its children, and the triangles it draws (none for a plain group).
 * With a pivot set, the turn is about the pivot (in the parent's space) instead of the position.
 */
public class SceneNode {
    private final Vector3 position = new Vector3();
    private final Vector3 rotation = new Vector3();
    private final Vector3 scale = new Vector3(1f, 1f, 1f);
    private Vector3 pivot;
    private final List<TextureInfo> textures = new ArrayList<TextureInfo>();
    private final List<SceneNode> children = new ArrayList<SceneNode>();

    /** x, y, z per vertex. */
    protected FloatBuffer vertices;
    /** u, v per vertex. */
    protected FloatBuffer texCoords;
    /** Three vertex indices per triangle. */
    protected ShortBuffer indices;

    public Vector3 position() {
        return position;
    }

    public Vector3 rotation() {
        return rotation;
    }

    public Vector3 scale() {
        return scale;
    }

    public List<TextureInfo> textures() {
        return textures;
    }

    public void setPivot(Vector3 pivot) {
        this.pivot = pivot;
    }

    public Vector3 getPivot() {
        return pivot;
    }

    public void addChild(SceneNode child) {
        children.add(child);
    }

    public SceneNode getChildAt(int index) {
        return children.get(index);
    }

    void removeChildren() {
        children.clear();
    }

    public int getChildCount() {
        return children.size();
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public FloatBuffer getTexCoords() {
        return texCoords;
    }

    public ShortBuffer getIndices() {
        return indices;
    }
}
