/*
 * Shows a skin image as a 3D figure made of textured boxes on a translucent GL surface, with touch
 * control and an idle walking animation. onCreate reads the intent extras, creates the scene and
 * its renderer, and attaches a TouchSurfaceView plus an optional close button. onResume loads the
 * skin bitmap and finishes the activity if loading fails. buildModel turns that bitmap into a body
 * node that holds a head, a hat, four limb boxes and, unless slim is set, six slightly larger
 * overlay boxes, all textured from one shared texture. animate moves the limbs and head on each
 * call. The touch handler and animate share bodyModel, panX, panY and autoRotate, and finish
 * clears the nodes so both stop acting on them.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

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
import com.duowan.groundhog.mctools.activity.skin.lib.SkinModel;
import com.duowan.groundhog.mctools.activity.skin.lib.SleeveLayer;
import com.duowan.groundhog.mctools.activity.skin.lib.TorsoPart;
import com.duowan.groundhog.mctools.activity.skin.pre3d.ImageLoader;
import com.duowan.groundhog.mctools.activity.skin.pre3d.ModelManager;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.RendererActivity;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.Scene;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneNode;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneRenderer;
import com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives.Box;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.TextureInfo;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.RenderConfig;
import com.umeng.analytics.MobclickAgent;

public class SkinPreviewActivity extends RendererActivity {


    private float pinchDistance;

    /**
     * Returns the straight-line pixel distance between pointers 0 and 1, for example 5 for points
     * (0,0) and (3,4). The caller must make sure two pointers are present.
     */
    private static float pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        dx = dx < 0 ? -dx : dx;
        float dy = event.getY(0) - event.getY(1);
        dy = dy < 0 ? -dy : dy;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * These hold the last single-finger position. They are updated on every move, so each move is
     * compared only with the event before it.
     */
    private int touchX;
    private int touchY;

    @Override
    protected void configureSurface() {
        // RGBA 8888 with a 16 bit depth buffer and a translucent surface.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * This GL view turns one-finger drags into rotation of bodyModel and two-finger pinches into
     * scaling. A GestureDetector adds double-tap reset, and every other gesture callback is a
     * no-op.
     */
    class TouchSurfaceView extends GLSurfaceView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
        private GestureDetector gd;

        public TouchSurfaceView(final Context context) {
            super(context);
            this.gd = new GestureDetector(context, this);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            // The detector sees every event before the null check, so a double tap is still routed
            // to onDoubleTap, which checks for null itself.
            this.gd.onTouchEvent(event);

            final int pointerCount = event.getPointerCount();

            // Until buildModel has run, touches are not consumed.
            if (SkinPreviewActivity.this.bodyModel == null) {
                return false;
            }

            // Masking removes the pointer-index bits, so a second finger's ACTION_POINTER_DOWN
            // matches its case.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // When a pinch starts, the baseline distance is recorded and lastPinchScale is
                    // reset to 1, so the first move adds only the change since the pinch began.
                    if (2 == pointerCount) {
                        pinchDistance = pointerDistance(event);
                        lastPinchScale = 1;
                    }
                    if (1 == pointerCount) {
                        touchX = (int) event.getX();
                        touchY = (int) event.getY();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:


                    if (1 == pointerCount) {
                        final int x = (int) event.getX();
                        final int y = (int) event.getY();

                        float touchDx = 0;
                        float touchDy = 0;
                        // The drag distance is ignored. Any move of more than 1 pixel rotates by a
                        // fixed 4 in the drag's direction, with horizontal drags turning about Y
                        // and vertical drags about X. For example, x going from 100 to 110 gives
                        // touchDy 4, so rotation.y grows by 4.
                        if (Math.abs(x - touchX) > 1) {
                            touchDy = x - touchX > 0 ? 4f : -4f;
                        }
                        if (Math.abs(y - touchY) > 1) {
                            touchDx = y - touchY > 0 ? 4f : -4f;
                        }
                        touchX = x;
                        touchY = y;
                        panX = touchDx;
                        panY = touchDy;
                        // A drag stops auto-rotation, and nothing in this class sets autoRotate
                        // back to true.
                        autoRotate = false;
                        bodyModel.rotation().x += panX;
                        bodyModel.rotation().y += panY;
                    }

                    if (2 == pointerCount) {
                        float currentPinchDistance = pointerDistance(event);
                        // scale is the current pinch distance divided by the starting one. Each
                        // move adds only scale minus lastPinchScale to every axis, and a result
                        // below 0 becomes 0.1. For example, with a 200px start and a model scale
                        // of 1, spreading to 300px gives 1.5, and then closing to 240px adds -0.3
                        // to give 1.2.
                        float scale = currentPinchDistance / pinchDistance;
                        bodyModel.scale().x = bodyModel.scale().x + scale - lastPinchScale < 0 ? 0.1f : bodyModel.scale().x + scale - lastPinchScale;
                        bodyModel.scale().y = bodyModel.scale().y + scale - lastPinchScale < 0 ? 0.1f : bodyModel.scale().y + scale - lastPinchScale;
                        bodyModel.scale().z = bodyModel.scale().z + scale - lastPinchScale < 0 ? 0.1f : bodyModel.scale().z + scale - lastPinchScale;
                        lastPinchScale = scale;
                    }
                    break;
            }

            // Returning true keeps delivering the rest of the gesture to this view.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (bodyModel == null) {
                return false;
            }
            // A double tap restores identity rotation and unit scale and also stops auto-rotation.
            bodyModel.rotation().x = 0;
            bodyModel.rotation().y = 0;
            bodyModel.rotation().z = 0;
            bodyModel.scale().x = 1;
            bodyModel.scale().y = 1;
            bodyModel.scale().z = 1;
            autoRotate = false;
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * bodyModel is the parent that every other node is added to, so rotating or scaling it moves
     * the whole figure. The six layer nodes are created only when slim is false and stay null
     * otherwise.
     */
    SceneNode headModel, // Node for head
            bodyModel, // Node for body and to hold the group
            rightArmModel,
            leftArmModel,
            rightLegModel,
            leftLegModel,
            headLayerModel, // Node for hat
            bodyLayerModel, // Node for jacket
            rightArmLayerModel,
            leftArmLayerModel,
            rightLegLayerModel,
            leftLegLayerModel;

    /**
     * This multiplies every box size and offset in buildModel. At 0.8 the head is a 0.8 cube
     * placed at y 1.0.
     */
    private float scale = 0.8f;

    /**
     * The bitmap is loaded in onResume, and buildModel reads it and then recycles it.
     */
    private Bitmap skinBitmap = null;

    // Rotation steps about the X and Y axis.
    float panX = 0f;

    /**
     * panX and panY are also applied by buildModel as the starting rotation. animate accumulates
     * panY while auto-rotation is on.
     */
    float panY = 0f;
    private boolean autoRotate = true;

    /**
     * This stays null when the intent carries no flag. A value of "1", compared ignoring case,
     * means narrow arms.
     */
    private String slimFlag = null;

    private String skinPath;

    private Activity activity;

    @Override
    public void buildModel() {

        // Set the background color to semi-transparent black ( argb ).
        scene.getBackground().setColor(0xc0000000);

        // A height of 32 or less sets slim, which drops all six overlay boxes below.
        int height = Integer.valueOf(skinBitmap.getHeight());

        // Skins of 32 pixels height have no overlay layers.
        if (height <= 32) {
            slim = true;
        }

        // Narrow arms: taken from the intent flag, or checked on the skin image.
        boolean isCustomChuanwu = slimFlag == null ? (SkinModel.isRegionEmpty(skinBitmap, 50, 16, 2, 4) && SkinModel.isRegionEmpty(skinBitmap, 54, 20, 2, 12)) : slimFlag.equalsIgnoreCase("1");

        // Create a new {@link RenderConfig} instance and apply it to the scene.
        final RenderConfig renderConfig = new RenderConfig();
        // A fresh RenderConfig is set on the scene before any node is added.
        scene.getConfig().setRenderConfig(renderConfig);

        // Create the body, which holds all other parts.
        bodyModel = new Box(1f * scale, 1.5f * scale, .5f * scale, new HatPart(slim).getUvMap());
        // With scale 0.8 the body is 0.8 by 1.2 by 0.4 and sits at y 0.2.
        bodyModel.position().y = scale * 0.25f;

        // Add the body to the scene.
        scene.addChild(bodyModel);

        // Create the head of the character.
        headModel = new Box(scale, scale, scale, new HeadPart(slim).getUvMap());
        // The head is lifted by 1.25 times scale, which is 1.0 at the default scale.
        headModel.position().y = scale * 1.25f;
        // Add the head as a child of the body.
        bodyModel.addChild(headModel);

        // Create the hat of the character.
        headLayerModel = new Box(scale * 1.125f, scale * 1.125f, scale * 1.125f, new HeadwearPart(slim).getUvMap());
        // The hat is 1.125 times the head in every dimension, 0.9 against 0.8 at the default
        // scale, and shares the head's position so it encloses it.
        headLayerModel.position().y = scale * 1.25f;
        bodyModel.addChild(headLayerModel);

        float rightLegWidth = 0.5f;
        // Without an intent flag, the narrow decision comes from SkinModel.isRegionEmpty on the
        // two regions checked above. Narrow boxes are 0.375 wide instead of 0.5.
        if (isCustomChuanwu) {
            rightLegWidth -= 0.125f;
        }
        // This node, named rightLegModel, takes the LeftArmModel UV map, sits beside the body on
        // +x and is tilted by maxLimbAngle about z. Its x offset is (0.75 + 0.125) * 0.8 = 0.7
        // normally and (0.6875 + 0.125) * 0.8 = 0.65 when narrow.
        rightLegModel = new Box(rightLegWidth * scale, 1.5f * scale, .5f * scale, new LeftArmModel(slim, isCustomChuanwu).getUvMap());
        // Placed beside the body.
        rightLegModel.position().x = (((isCustomChuanwu ? .6875f : .75f) + limbOffset) * scale);
        rightLegModel.position().y = (0f * scale);
        rightLegModel.rotation().z = maxLimbAngle;
        // Added as a child of body so that it rotates with it.
        bodyModel.addChild(rightLegModel);

        float leftLegWidth = 0.5f;
        if (isCustomChuanwu) {
            leftLegWidth -= 0.125f;
        }
        // This is the mirror of the previous node, placed on -x and tilted by -maxLimbAngle.
        leftLegModel = new Box(leftLegWidth * scale, 1.5f * scale, .5f * scale, new RightArmModel(slim, isCustomChuanwu).getUvMap());
        leftLegModel.position().x = (-((isCustomChuanwu ? .6875f : .75f) + limbOffset) * scale);
        leftLegModel.position().y = scale * 0f;
        leftLegModel.rotation().z = -maxLimbAngle;
        bodyModel.addChild(leftLegModel);

        // These two nodes hang below the body at x ±0.2 and y -1.2 at the default scale, with no
        // tilt.
        rightArmModel = new Box(.5f * scale, 1.5f * scale, .5f * scale, new LeftLegModel(slim).getUvMap());
        // Placed below the body.
        rightArmModel.position().x = (.25f * scale);
        rightArmModel.position().y = (-1.5f * scale);
        bodyModel.addChild(rightArmModel);

        leftArmModel = new Box(.5f * scale, 1.5f * scale, .5f * scale, new RightLegPart(slim).getUvMap());
        leftArmModel.position().x = (-.25f * scale);
        leftArmModel.position().y = (-1.5f * scale);
        bodyModel.addChild(leftArmModel);


        // Each overlay box is 0.125 larger than the box it covers in every dimension, for example
        // 1.125 by 1.625 by 0.625 against 1 by 1.5 by 0.5 for the body. Each overlay copies its
        // inner box's position and tilt.
        if (!slim) {


            // Create the jacket of the character.
            bodyLayerModel = new Box(scale * 1.125f, scale * 1.625f, scale * .625f, new TorsoPart().getUvMap());
            bodyModel.addChild(bodyLayerModel);

            float rightArmWidth = isCustomChuanwu ? 0.5f : 0.625f;
            rightLegLayerModel = new Box(rightArmWidth * scale, scale * 1.625f, scale * .625f, new ArmorArmLeftPart(isCustomChuanwu).getUvMap());
            rightLegLayerModel.position().x = (((isCustomChuanwu ? .6875f : .75f) + limbOffset) * scale);
            rightLegLayerModel.position().y = (0f * scale);
            rightLegLayerModel.rotation().z = maxLimbAngle;
            bodyModel.addChild(rightLegLayerModel);

            float leftArmWidth = isCustomChuanwu ? .5f : .625f;
            leftLegLayerModel = new Box(leftArmWidth * scale, scale * 1.625f, scale * .625f, new ArmorArmRightPart(isCustomChuanwu)
                    .getUvMap());
            leftLegLayerModel.position().x = (-((isCustomChuanwu ? .6875f : 0.75f) + limbOffset) * scale);
            leftLegLayerModel.position().y = (0f * scale);
            leftLegLayerModel.rotation().z = -maxLimbAngle;
            bodyModel.addChild(leftLegLayerModel);

            rightArmLayerModel = new Box(.625f * scale, 1.625f * scale, .625f * scale, new SleeveLayer().getUvMap());
            rightArmLayerModel.position().x = (.25f * scale);
            rightArmLayerModel.position().y = (-1.5f * scale);
            bodyModel.addChild(rightArmLayerModel);

            leftArmLayerModel = new Box(.625f * scale, 1.625f * scale, .625f * scale, new PantsLayer().getUvMap());
            leftArmLayerModel.position().x = (-.25f * scale);
            leftArmLayerModel.position().y = (-1.5f * scale);
            bodyModel.addChild(leftArmLayerModel);
        }


        // If the ModelManager instance already holds a texture named skin1, this bitmap is not
        // added, and the boxes use the texture already stored under that name.
        if (!ModelManager.getInstance().hasTexture("skin1")) {
            ModelManager.getInstance().addTexture(skinBitmap, "skin1", false);
        }
        // The bitmap is unusable after this call. buildModel reads its height first, so it needs a
        // freshly loaded bitmap each time.
        skinBitmap.recycle();

        // All boxes share one non-repeating TextureInfo, and each box's UV map selects its own
        // region of the skin.
        TextureInfo part_head = new TextureInfo("skin1");
        part_head.repeatU = false;
        part_head.repeatV = false;

        headModel.textures().add(part_head);
        bodyModel.textures().add(part_head);
        rightArmModel.textures().add(part_head);
        leftArmModel.textures().add(part_head);
        rightLegModel.textures().add(part_head);
        leftLegModel.textures().add(part_head);
        headLayerModel.textures().add(part_head);
        if (!slim) {
            bodyLayerModel.textures().add(part_head);
            rightLegLayerModel.textures().add(part_head);
            leftLegLayerModel.textures().add(part_head);
            rightArmLayerModel.textures().add(part_head);
            leftArmLayerModel.textures().add(part_head);
        }
        bodyModel.rotation().x = panX;
        bodyModel.rotation().y = panY;
    }



    /**
     * This holds the pinch ratio seen on the previous move and is used by the incremental scaling
     * in onTouchEvent.
     */
    float lastPinchScale = 1f;
    /**
     * The walking animation state: angle moves between 0 and 30 in steps of 0.7, angleDir is the
     * direction of that travel, and angleSign flips the whole swing every half cycle. The swing
     * and sway fields work the same way for the head.
     */
    float angle = 0f;
    int angleDir = 1;
    int angleSign = 1;
    float swing = 0f;
    int swingDir = 1;
    int swingSign = 1;
    float sway = 0f;
    int swayDir = 1;
    int swaySign = -1;
    /**
     * maxLimbAngle is the z tilt given to the side boxes, and limbOffset is extra x spacing added
     * to their offset.
     */
    float maxLimbAngle = 10f;
    float limbOffset = 0.125f;

    boolean slim = false;
    @Override
    public void animate() {
        try {
            // A missing scene ends the activity, and the null checks below still guard the rest of
            // this call.
            if (scene == null) {
                finish();
            }
            if (autoRotate && bodyModel != null) {
                // While auto-rotation is on, each call turns the body a further 0.3 about Y.
                panY += 0.3f;
                bodyModel.rotation().y = panY;
            }
            if (bodyModel != null) {

                // Animate the limbs about in a 'walking motion'.
                angle += angleDir * 0.7f;
                // When angle first passes 30, at about 30.1, the direction flips and the step is
                // undone, back to about 29.4. When it drops below 0, it turns upward again and
                // angleSign flips, so the next climb swings the limbs the opposite way.
                if (angle > 30f) {
                    angleDir = -1;
                    angle += (angleDir * 0.7f);
                } else if (angle < 0f) {
                    angleDir = 1;
                    angle += (angleDir * 0.7f);
                    angleSign *= -1;
                }
                if(rightLegModel != null && leftLegModel != null && rightArmModel != null && leftArmModel != null) {
                    // Each node gets a z shift of angle * 0.01 * scale and an x rotation equal to
                    // angle, with signs chosen so paired nodes move against each other. At angle
                    // 30 and scale 0.8 the shift is 0.24.
                    rightLegModel.position().z = ((-angle * 0.010000001f) * scale) * angleSign;
                    rightLegModel.rotation().x = angle * angleSign;

                    leftLegModel.position().z = ((angle * 0.010000001f) * scale) * angleSign;
                    leftLegModel.rotation().x = -angle * angleSign;

                    rightArmModel.position().z = ((angle * 0.010000001f) * scale) * angleSign;
                    rightArmModel.rotation().x = -angle * angleSign;

                    leftArmModel.position().z = ((-angle * 0.010000001f) * scale) * angleSign;
                    leftArmModel.rotation().x = angle * angleSign;
                }
                // Each overlay gets exactly the values of the limb it covers, so the two stay
                // aligned.
                if (!slim && rightLegLayerModel != null && leftLegLayerModel != null && rightArmLayerModel != null && leftArmLayerModel != null) {

                    rightLegLayerModel.position().z = ((-angle * 0.010000001f) * scale) * angleSign;
                    rightLegLayerModel.rotation().x = angle * angleSign;

                    leftLegLayerModel.position().z = ((angle * 0.010000001f) * scale) * angleSign;
                    leftLegLayerModel.rotation().x = -angle * angleSign;

                    rightArmLayerModel.position().z = ((angle * 0.010000001f) * scale) * angleSign;
                    rightArmLayerModel.rotation().x = -angle * angleSign;

                    leftArmLayerModel.position().z = ((-angle * 0.010000001f) * scale) * angleSign;
                    leftArmLayerModel.rotation().x = angle * angleSign;
                }

                if(headModel != null && headLayerModel != null) {
                    // Animate the head by swinging it back and forth a slight
                    // amount.
                    swing += swingDir * 0.2f;
                    // The head nods about X between 0 and 10 in steps of 0.2 and turns about Y
                    // between 0 and 10 in steps of 0.1. Each motion flips its sign on returning
                    // below 0, and sway starts with sign -1.
                    if (swing > 10f) {
                        swingDir = -1;
                        swing += (swingDir * 0.2f);
                    } else if (swing < 0f) {
                        swingDir = 1;
                        swing += (swingDir * 0.2f);
                        swingSign *= -1;
                    }

                    headModel.rotation().x = swing * swingSign;
                    // The hat gets the same rotation as the head, so it stays aligned with it.
                    headLayerModel.rotation().x = swing * swingSign;


                    sway += swayDir * 0.1f;
                    if (sway > 10f) {
                        swayDir = -1;
                        sway += (swayDir * 0.1f);
                    } else if (sway < 0f) {
                        swayDir = 1;
                        sway += (swayDir * 0.1f);
                        swaySign *= -1;
                    }

                    headModel.rotation().y = sway * swaySign;
                    headLayerModel.rotation().y = sway * swaySign;
                }
            }
        }catch (NullPointerException e){
            // A NullPointerException during the frame is printed, and the rest of that frame's
            // updates are skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Clearing the nodes makes the touch handler and animate see a null bodyModel and stop
        // changing the model.
        headModel = null; // Node for head
        bodyModel = null;
        rightArmModel = null;
        leftArmModel = null;
        rightLegModel = null;
        leftLegModel = null;
        headLayerModel = null; // Node for hat
        bodyLayerModel = null; // Node for jacket
        rightArmLayerModel = null;
        leftArmLayerModel = null;
        rightLegLayerModel = null;
        leftLegLayerModel = null;
        if (surfaceView != null) {
            surfaceView = null;
        }
    }

    /**
     * Although this field starts at -1, onCreate overwrites it with the intent value, which
     * defaults to 0.
     */
    private int encryptType = -1;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // The intent extras are the skin image path, the narrow-arm flag, the encryption type
        // passed to ImageLoader, and an optional close-button drawable id.
        skinPath = getIntent().getStringExtra("skin");
        slimFlag = getIntent().getStringExtra("isSlimArmedSkin");
        encryptType = getIntent().getIntExtra("encryptType", 0);
        int closeResId = getIntent().getIntExtra("closeResId", 0);

        // Store local reference to activity.
        activity = this;
        // Create the handlers.
        sceneHandler = new Handler();
        updateHandler = new Handler();

        // ModelManager is initialised before the scene is created, and the renderer is registered
        // with it.
        ModelManager.init(this);
        // Create a new scene and its renderer.
        scene = new Scene(this);
        final SceneRenderer ar = new SceneRenderer(scene);

        ModelManager.setRenderer(ar);

        // Create a new surface view which handles touch input.
        surfaceView = new TouchSurfaceView(this);
        // GLSurfaceView requires the EGL config chooser to be set before setRenderer, so this call
        // must stay ahead of it.
        configureSurface();

        // Tell the surface view what renderer he has.
        surfaceView.setRenderer(ar);
        // Render continuously.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        final FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(surfaceView);
        // The close button is added only for a positive resource id. It sits top-right with 30px
        // padding, and a click finishes the activity.
        if (closeResId > 0) {
            ImageView imgv = new ImageView(this);
            imgv.setImageResource(closeResId);
            imgv.setPadding(30, 30, 30, 30);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            imgv.setLayoutParams(lp);
            imgv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    activity.finish();

                }
            });
            frameLayout.addView(imgv);
        }
        // Set the surface view as the content view.
        setContentView(frameLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These analytics calls are paired with MobclickAgent.onResume in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // The bitmap is reloaded before super.onResume on every resume. A null result finishes the
        // activity, but super.onResume still runs.
        skinBitmap = ImageLoader.loadBitmap(skinPath, encryptType);
        if (skinBitmap == null) {
            finish();
        }
        super.onResume();
        MobclickAgent.onResume(this); // statistics
    }

}
