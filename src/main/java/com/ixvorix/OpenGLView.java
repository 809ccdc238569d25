/*
 * Hosts the native game in a GLSurfaceView. The constructor hands the asset manager to native code
 * and installs a renderer whose GL thread drives nativeResize and nativeRender, while touch and
 * lifecycle events from the UI thread are sent to native code. The background color passed in
 * covers the surface until the first frame is drawn; the renderer then posts to the main thread,
 * where the listener clears the background to transparent.
 */
package com.ixvorix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLView extends GLSurfaceView {
    GameRenderer mRenderer;
    private AssetManager assetManager;

    public OpenGLView(Context ctx, int iBackgroundColor) {
        super(ctx);
        setBackgroundColor(iBackgroundColor);

        assetManager = getContext().getAssets();
        NativeNDKLibrary.nativeInitAssetManager(assetManager);

        mRenderer = new GameRenderer();
        // The listener is attached before setRenderer starts the render thread, so the first frame
        // cannot find it null.
        mRenderer.eventListener = new EventsListener() {
            @Override
            public void noBlackScreenAnyMore() {
                setBackgroundColor(Color.TRANSPARENT);
            }
        };

        setRenderer(mRenderer);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // For down and up actions the action index picks the pointer that changed; ACTION_MOVE
        // ignores it, since a move event carries every pointer.
        final int actionIndex = event.getActionIndex();
        final int id = event.getPointerId(actionIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                NativeNDKLibrary.nativeTouch(id, event.getX(actionIndex), event.getY(actionIndex), true, false, false);
                break;
            }

            case MotionEvent.ACTION_UP:
            // A cancelled gesture is reported as an ordinary release, so native code sees the
            // finger lifted.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                NativeNDKLibrary.nativeTouch(id, event.getX(actionIndex), event.getY(actionIndex), false, false, true);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; ++i) {
                    NativeNDKLibrary.nativeTouch(event.getPointerId(i), event.getX(i), event.getY(i), false, true, false);
                }
                break;
            }
        }

        // Returning true claims the gesture, so later move and up events keep arriving here.
        return true;
    }

    @Override
    public void onPause() {
        // Pausing after the render thread stops, and unpausing before it restarts, keeps native
        // code flagged paused for the whole time no frames are drawn.
        super.onPause();
        NativeNDKLibrary.nativeSetPauseGame(true);
    }

    @Override
    public void onResume() {
        NativeNDKLibrary.nativeSetPauseGame(false);
        super.onResume();
    }

    class GameRenderer implements Renderer {
        private boolean isFirstLoad = true;

        void PrintResources(String path){
            try{
                // Logs asset paths depth-first under the tag folders; a plain file lists as empty,
                // which ends the recursion, and any failure is dropped silently. Example: path ""
                // logs "textures", then "textures/a.png".
                String[] names = getContext().getAssets().list(path);
                for(int i=0; i<names.length; i++){
                    String folderPath = path;
                    // The separator is skipped for the root "" and for paths already ending in
                    // "/".
                    if(path.length() > 0 && !(path.endsWith("/")))
                        folderPath += "/";
                    folderPath += names[i];
                    Log.i("folders", folderPath);
                    PrintResources(folderPath);
                }
            }catch (Throwable t){

            }
        }

        public EventsListener eventListener = null;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, final int w, final int h) {
            NativeNDKLibrary.nativeResize(w, h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            NativeNDKLibrary.nativeRender();

            if(isFirstLoad) {
                isFirstLoad = false;

                // View methods must run on the UI thread, so the background change is posted
                // rather than made on the render thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.noBlackScreenAnyMore();
                    }
                });
            }
        }
    }

    public interface EventsListener {
        void noBlackScreenAnyMore();
    }
}
