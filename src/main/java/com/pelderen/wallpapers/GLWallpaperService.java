package com.pelderen.wallpapers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with OpenGL ES through a {@link GLSurfaceView} that runs
 * on the engine's own surface.
 */
public abstract class GLWallpaperService extends WallpaperService {

    /**
     * An engine that hands its surface to a {@link GLSurfaceView}; the view's GL thread draws with
     * the renderer set through {@link #setRenderer(GLSurfaceView.Renderer)}.
     */
    public class GLEngine extends Engine {

        private WallpaperGLSurfaceView mGLSurfaceView;

        /**
         * A {@link GLSurfaceView} that is never attached to a window: its holder is the engine's.
         */
        private class WallpaperGLSurfaceView extends GLSurfaceView {

            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /**
             * Stops the GL thread.
             */
            void detach() {
                onDetachedFromWindow();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mGLSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                mGLSurfaceView.onResume();
            } else {
                mGLSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mGLSurfaceView.detach();
        }

        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            mGLSurfaceView.setRenderer(renderer);
        }

        protected void setEGLContextClientVersion(int version) {
            mGLSurfaceView.setEGLContextClientVersion(version);
        }

        protected void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
                int stencilSize) {
            mGLSurfaceView.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
        }

        protected void setPreserveEGLContextOnPause(boolean preserve) {
            mGLSurfaceView.setPreserveEGLContextOnPause(preserve);
        }
    }
}
