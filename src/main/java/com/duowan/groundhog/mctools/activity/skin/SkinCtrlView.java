/*
 * Hosts a GLSurfaceView that renders a 3D skin preview through Scene and SceneRenderer, and serves
 * as the SceneCallback that Scene is built with. loadSkin stores the skin path and encryption
 * flag, sets up ModelManager, the scene and the renderer, and adds the GL view; updateScene
 * dereferences scene, so loadSkin has to run first. updateScene builds a SkinAnimation for paths
 * ending in .zip, and otherwise a SkinModel3D from a decoded bitmap. refresh advances whichever
 * model exists while the view is resumed, and both model fields are only touched inside
 * synchronized(this).
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.duowan.groundhog.mctools.activity.skin.pre3d.ModelManager;
import com.duowan.groundhog.mctools.activity.skin.pre3d.callback.SceneCallback;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.Scene;
import com.duowan.groundhog.mctools.activity.skin.pre3d.core.SceneRenderer;
import com.duowan.groundhog.mctools.activity.skin.pre3d.vos.RenderConfig;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkinCtrlView extends RelativeLayout implements SceneCallback {

    /**
     * Skin file path from loadSkin; a blank value makes updateScene do nothing.
     */
    String path;

    public Scene scene;

    /**
     * This handler and updateSceneHandler bind to the looper of the thread that constructs the
     * view, and are handed out through the getters below.
     */
    protected Handler initSceneHandler = new Handler();

    protected Handler updateSceneHandler = new Handler();

    protected GLSurfaceView glSurfaceView;

    final Runnable initSceneRunnable = new Runnable() {
        public void run() {
            SkinCtrlView.this.onInitScene();
        }
    };
    /**
     * Empty hook run by initSceneRunnable; subclasses override it to act when the scene is set up.
     */
    public void onInitScene(){

    }

    @Override
    public Handler getInitSceneHandler() {
        return initSceneHandler;
    }

    @Override
    public Runnable getInitSceneRunnable() {
        return initSceneRunnable;
    }

    final Runnable updateSceneRunnable = new Runnable() {
        public void run() {
            SkinCtrlView.this.onUpdateScene();
        }
    };

    @Override
    public Handler getUpdateSceneHandler() {
        return updateSceneHandler;
    }

    @Override
    public Runnable getUpdateSceneRunnable() {
        return updateSceneRunnable;
    }

    /**
     * Empty hook run by updateSceneRunnable, for subclasses to override.
     */
    public void onUpdateScene(){

    }

    /**
     * Volatile so that a change made in resume or pause is seen by whichever thread calls refresh.
     */
    volatile boolean resumed =true;

    public SkinCtrlView(Context context) {
        super(context);
    }

    public SkinCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinCtrlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SkinCtrlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Any value above 0 sends the file through EncryptUtil.decodeImage before decoding; 0 or less
     * reads it as a plain image file.
     */
    protected int  encryption;

    /**
     * Returns null when the file cannot be read or decoded, since every exception is caught and
     * only printed.
     */
    public Bitmap loadBitmap(String path) {
        Bitmap bitmap =null;
        InputStream in = null;
        try{
            if(encryption>0) {
                in = new FileInputStream(path);
                in = EncryptUtil.decodeImage(null, in, null, true);
                bitmap = BitmapFactory.decodeStream(in);
            }else {
                // Plain decode from the path, so no stream is opened and the finally block has
                // nothing to close.
                bitmap = BitmapFactory.decodeFile(path);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(in != null){
                try{
                    in.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    protected void setupGlView(){
        // Keeps the GL surface beneath the window instead of drawing over other views.
        glSurfaceView.setZOrderOnTop(false);
        //使用EGL配置变量赋值
        //参数依次为红、绿、蓝、透明通道的位数，以及深度缓冲和模板缓冲的大小
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        //如果需要透明背景这里就必须加上下面这段代码
        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public void loadSkin(String p,int encryption){
        this.path = p;
        this.encryption = encryption;
        // ModelManager is set up before the scene and renderer that rely on it are created.
        ModelManager.init(getContext());
        scene = new Scene(this);

        SceneRenderer sceneRenderer = new SceneRenderer(scene);
        ModelManager.setRenderer(sceneRenderer);

        glSurfaceView = new GLSurfaceView(getContext());
        // The EGL config has to be set before setRenderer below, which GLSurfaceView requires.
        setupGlView();
        glSurfaceView.setRenderer(sceneRenderer);

        // The renderer draws every frame without waiting for requestRender.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        glSurfaceView.setLayoutParams(layoutParams);
        addView(glSurfaceView);
    }

    /**
     * The flag is set before the GL view resumes, so refresh works again from the first new frame.
     */
    public void resume(){
        resumed =true;
        if(glSurfaceView!=null){
            glSurfaceView.onResume();
        }
    }

    public void pause(){
        resumed =false;
        if(glSurfaceView!=null){
            glSurfaceView.onPause();
        }
    }

    /**
     * Only the field matching the path type is created, each on the first updateScene call for
     * that type.
     */
    SkinModel3D imageScene;
    SkinAnimation zipScene;

    @Override
    public void updateScene(){
        if(StringUtil.isBlank(path)){
            return;
        }
        Bitmap bitmap = null;
        // A zip path builds the animation once with load, then rebuilds its model on every call.
        if(path.endsWith(".zip")) {
            synchronized (this) {
                if (zipScene == null) {
                    zipScene = new SkinAnimation(getWidth(), getHeight(), scene, path, encryption, ToastUtil.appContext);
                    zipScene.load();
                }
                zipScene.buildModel();
            }
        }else{
            // Decoded outside the lock, so refresh is not blocked while the file is read.
            bitmap = loadBitmap(path);
            synchronized (this) {
                if (imageScene == null) {
                    imageScene = new SkinModel3D(getWidth(),getHeight());
                }
                // The model is rebuilt from the new bitmap on every call, reusing the same
                // SkinModel3D.
                imageScene.buildModel(scene,bitmap);
            }
        }
        RenderConfig config = new RenderConfig();
        // Every updateScene call gives the scene a fresh RenderConfig.
        scene.getConfig().setRenderConfig(config);
        // A fixed background color, set again on each update.
        scene.getBackground().setColor(-1057346L);
        // Null for zip paths or a failed decode; otherwise the bitmap is recycled once buildModel
        // has used it.
        if(bitmap!= null) {
            bitmap.recycle();
        }
    }

    @Override
    public void refresh() {
        // Skips animation while paused, so the model does not advance with the GL view stopped.
        if(!resumed){
            return;
        }
        synchronized (this) {
            // If both models exist, only the image model is animated.
            if (imageScene != null) {
                imageScene.animate();
            } else if (zipScene != null) {
                zipScene.tick();
            }
        }
    }

    /**
     * Only ModelManager is released; the GL view stays attached to this layout.
     */
    public  void release(){
        ModelManager.release();
    }
}
