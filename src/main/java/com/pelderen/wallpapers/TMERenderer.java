/*
 * Runs one native engine per frame, measuring the interval with System.nanoTime(). The listener's
 * update comes first, then native background, water and scene, with listener hooks between them.
 * Surface creation builds the native engine through Utils.createNative and resets the frame clock.
 * Touches and release go straight to Native by engine id. The listener is optional, and every hook
 * is skipped while it is null.
 */
package com.pelderen.wallpapers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders one native engine, addressed by its engine id, and calls its listener around each
 * native draw step.
 */
public class TMERenderer implements GLSurfaceView.Renderer {

    /**
     * Gets the renderer's surface callbacks and each frame's phases, in the order they are listed.
     */
    public interface Listener {
        void onSurfaceCreated(GL10 gl);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void update(GL10 gl, float fInterval);

        void onAfterBkgDraw(GL10 gl);

        void onBeforeWaterDraw(GL10 gl);

        void onAfterWaterDraw(GL10 gl);

        void onAfterDraw(GL10 gl);
    }

    private final Context mContext;
    private final int mEngineId;
    private Listener mListener;
    private long mLastFrameNanos;

    public TMERenderer(Context ctx, int engineId) {
        mContext = ctx;
        mEngineId = engineId;
    }

    public int getEngineId() {
        return mEngineId;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Utils.createNative(mContext, this, mEngineId);
        // This resets the clock so the first frame's interval is counted from surface creation.
        // Otherwise it would be counted from 0 or from a previous GL context, giving one huge time
        // step.
        mLastFrameNanos = System.nanoTime();
        if (mListener != null) {
            mListener.onSurfaceCreated(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Native.onSurfaceChanged(mEngineId, width, height);
        if (mListener != null) {
            mListener.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.nanoTime();
        // For example, 16,666,667 ns between frames gives an interval of about 0.0167 s. The same
        // value goes to the listener's update and to the native background.
        float interval = (now - mLastFrameNanos) / 1e9f;
        mLastFrameNanos = now;
        if (mListener != null) {
            mListener.update(gl, interval);
        }
        Native.drawBackground(mEngineId, interval);
        if (mListener != null) {
            mListener.onAfterBkgDraw(gl);
            // No native drawing happens between these two hooks, so both see the frame with only
            // the background drawn.
            mListener.onBeforeWaterDraw(gl);
        }
        Native.drawWater(mEngineId);
        if (mListener != null) {
            mListener.onAfterWaterDraw(gl);
        }
        Native.drawScene(mEngineId);
        if (mListener != null) {
            mListener.onAfterDraw(gl);
        }
    }

    /**
     * Passes the touch on to the native engine of this renderer.
     * @param event
     */
    public void onTouchEvent(MotionEvent event) {
        // Only the masked action and the first pointer's coordinates are passed on.
        Native.onTouch(mEngineId, event.getActionMasked(), event.getX(), event.getY());
    }

    /**
     * Ends the native engine of this renderer.
     */
    public void release() {
        Native.destroyEngine(mEngineId);
    }
}
