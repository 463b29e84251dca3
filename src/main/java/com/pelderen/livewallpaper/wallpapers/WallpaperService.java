/*
 * Runs an OpenGL ES 2 live wallpaper and feeds the current clock time to native code through a
 * service-wide ticker. Each engine builds a renderer, becomes its listener, and passes every
 * surface, update, draw-phase and touch callback on to a set of optional GL overlay systems that
 * share one global variable pool. A shared-preferences listener drives two things: the
 * first-time-customize notification, which is built while "max_step" is below 1 and removed once
 * it reaches 1, and analytics tags, which are resent once preferences have stayed unchanged for
 * five minutes. Engine setup builds the pool before any overlay, and teardown unregisters the
 * listener before releasing the renderer.
 */
package com.pelderen.livewallpaper.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelderen.fancylivewallpaper.R;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifFirstTimeCustomize;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifReEngage;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSlideshow;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.livewallpaper.widgets.TheTick;
import com.pelderen.livewallpaper.widgets.TheTickCallback;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class WallpaperService extends GLWallpaperService
{
    private static final String TAG = WallpaperService.class.getSimpleName();

    /**
     * Threshold compared against the stored "max_step" value; a step of 1 or more means the
     * first-time-customize notification is finished and gets removed.
     */
    private static final int STEP_NOTIF_FIRST_TIME_CUSTOMIZE = 1;

    /**
     * Belongs to the service rather than to an engine, so every engine shares one time feed; it is
     * created in onCreate and torn down in onDestroy.
     */
    private TheTick theTick;

    @Override
    public void onCreate()
    {
        super.onCreate();

        //only once
        ConfigUtils.initializeOnce(getApplicationContext());

        // Field initializers run before onCreate, so mTheTickCallback is already set when it is
        // handed to the ticker here.
        theTick = new TheTick(getApplicationContext(), mTheTickCallback);
    }

    @Override
    public Engine onCreateEngine()
    {
        // Each call returns an independent engine, for example one for the home screen and one for
        // a preview, each with its own renderer, overlays and preference listener.
        return new MyEngine();
    }

    @Override
    public void onDestroy()
    {
        // The ticker is torn down with the same application context it was created with, before
        // the superclass finishes destruction.
        theTick.teardown(getApplicationContext());
        super.onDestroy();
    }

    /**
     * One wallpaper instance: it owns the renderer, listens for renderer callbacks, and passes
     * each one on to whichever overlay fields are non-null.
     */
    public class MyEngine extends GLWallpaperService.GLEngine
                    implements SharedPreferences.OnSharedPreferenceChangeListener, TMERenderer.Listener
    {

        /**
         * Built only outside preview, so preview engines never show the re-engage notification.
         */
        protected GLSystem mNotifReEngage;
        protected GLNotifFirstTimeCustomize mNotifFirstTimeCustomize;
        protected GL2GlobalVarPool mGlobalVarPool;
        protected GLSystem mDashboard;
        protected GLSystem mSlideShow;
        /**
         * Engine id copied from the renderer in onCreate and used to address native calls; it
         * stays -1 until then.
         */
        int id = -1;
        TMERenderer renderer = null;
        /**
         * Non-null only outside preview, so the analytics debounce in onSharedPreferenceChanged
         * never runs for a preview engine.
         */
        private Handler mHandler;
        private Runnable mSetAnalyticsTagRunnable;
        /**
         * Last preferences reported to analytics; null until the first tag is sent, which forces
         * that first send.
         */
        private Utils.WallpaperPreferences mCurrentPreferences;

        public TMERenderer getRenderer()
        {
            return renderer;
        }

        protected void updateNotifFirstTimeCustomize(
                        SharedPreferences sharedPreferences)
        {
            // A missing key reads as 0, which is below the threshold, so a fresh install gets the
            // notification.
            int currentStep = sharedPreferences.getInt(
                            "max_step",
                            0);
            boolean finished = currentStep >= STEP_NOTIF_FIRST_TIME_CUSTOMIZE;
            if (finished)
            {
                if (mNotifFirstTimeCustomize != null)
                {
                    mNotifFirstTimeCustomize.setEmpty();
                    mNotifFirstTimeCustomize = null;
                }
            }
            else if (renderer != null && mNotifFirstTimeCustomize == null)
            {
                mNotifFirstTimeCustomize = new GLNotifFirstTimeCustomize(
                                renderer.getEngineId(), mGlobalVarPool,
                                getBaseContext());
                mNotifFirstTimeCustomize.setConfig(getBaseContext(),
                                R.drawable.notif_customize,
                                R.string.notif_customize_me);
                // The scale range follows screen density; at density 2.0 it runs from 1.5 to 2.0.
                float density = getBaseContext().getResources()
                                .getDisplayMetrics().density;
                mNotifFirstTimeCustomize.setScaleMinMax(0.75f * density,
                                1.0f * density);
            }
        }

        @Override
        public void onDestroy()
        {
            SharedPreferences pref = Utils
                            .getSharedPrefs(getApplicationContext());
            // Unregistering first stops preference callbacks from building overlays against a
            // renderer that is about to be released.
            pref.unregisterOnSharedPreferenceChangeListener(this);
            if (mHandler != null)
                mHandler.removeCallbacks(mSetAnalyticsTagRunnable);
            Utils.destroyRenderer(renderer);
            if (renderer != null)
            {
                renderer.release();
                // Nulling the field makes getRenderer return null and keeps the null check in
                // updateNotifFirstTimeCustomize from building a notification after teardown.
                renderer = null;
            }
            setTouchEventsEnabled(false);
            super.onDestroy();
        }

        @Override
        public void onTouchEvent(MotionEvent event)
        {
            super.onTouchEvent(event);
            renderer.onTouchEvent(event);
            if (mNotifReEngage != null)
                mNotifReEngage.onTouch(event);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onTouch(event);
            if (mDashboard != null)
                mDashboard.onTouch(event);
            if (mSlideShow != null)
                mSlideShow.onTouch(event);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);

            // Must exist before any overlay is built, because every overlay constructor takes this
            // pool.
            mGlobalVarPool = new GL2GlobalVarPool(getBaseContext());

            setEGLContextClientVersion(2);
            // Asks for 8 bits each of red, green, blue and alpha, no depth buffer and an 8-bit
            // stencil buffer.
            setEGLConfigChooser(8,
                            8,
                            8,
                            8,
                            0, 8);
            setPreserveEGLContextOnPause(true);

            renderer = Utils.createRenderer(getBaseContext(), this);
            // Cached so onVisibilityChanged can address native code without going through the
            // renderer.
            id = renderer.getEngineId();
            setRenderer(renderer);
            setTouchEventsEnabled(true);

            if (!isPreview())
            {
                mNotifReEngage = new GLNotifReEngage(renderer.getEngineId(),
                                mGlobalVarPool, getBaseContext());
                mHandler = new Handler();
                mSetAnalyticsTagRunnable = new Runnable()
                {
                    public void run()
                    {
                        setAnalyticsTags();
                    }
                };
                // Sends the tags at once rather than waiting for the first preference change.
                setAnalyticsTags(); // initial setup
                // Analytics tags are reset if values changes
            }
            final SharedPreferences sharedPref = Utils
                            .getSharedPrefs(getApplicationContext());
            sharedPref.registerOnSharedPreferenceChangeListener(this);

            // Runs after registration, so the notification matches the stored step even if no
            // preference ever changes.
            updateNotifFirstTimeCustomize(sharedPref);
            
            mSlideShow = new GLSlideshow(renderer.getEngineId(),
                            mGlobalVarPool, getBaseContext());

            // Set after the overlays exist, so the first renderer callbacks find them built.
            renderer.setListener(this);
            setOffsetNotificationsEnabled(true);
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight)
        {
            super.onDesiredSizeChanged(desiredWidth, desiredHeight);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                        int xPixelOffset, int yPixelOffset)
        {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            // Native state is keyed by engine id, so each engine's visibility is tracked on its
            // own.
            Native.onVisibilityChanged(id, visible);
        }

        @Override
        public void onSurfaceCreated(GL10 gl)
        {
            // Each overlay gets its GL setup on the renderer's thread; mDashboard is checked for
            // null like the others because it may be unset.
            if (mNotifReEngage != null)
                mNotifReEngage.onSurfaceCreated(gl);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onSurfaceCreated(gl);
            if (mDashboard != null)
                mDashboard.onSurfaceCreated(gl);
            if (mSlideShow != null)
                mSlideShow.onSurfaceCreated(gl);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            if (mNotifReEngage != null)
                mNotifReEngage.onSurfaceChanged(gl, width, height);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onSurfaceChanged(gl, width, height);
            if (mDashboard != null)
                mDashboard.onSurfaceChanged(gl, width, height);
            if (mSlideShow != null)
                mSlideShow.onSurfaceChanged(gl, width, height);
        }

        @Override
        public void update(GL10 gl, float fInterval)
        {
            // The shared pool advances first, so every overlay reads this frame's values in its
            // own update.
            mGlobalVarPool.update(fInterval);

            if (mNotifReEngage != null)
                mNotifReEngage.update(gl, fInterval);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.update(gl, fInterval);
            if (mDashboard != null)
                mDashboard.update(gl, fInterval);
            if (mSlideShow != null)
                mSlideShow.update(gl, fInterval);
        }

        @Override
        public void onAfterDraw(GL10 gl)
        {
            // Unlike the other phases, the re-engage notification comes last here, after the
            // dashboard, the first-time notification and the slideshow.
            if (mDashboard != null)
                mDashboard.onAfterDraw(gl);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onAfterDraw(gl);
            if (mSlideShow != null)
                mSlideShow.onAfterDraw(gl);
            if (mNotifReEngage != null)
                mNotifReEngage.onAfterDraw(gl);
        }

        @Override
        public void onAfterBkgDraw(GL10 gl)
        {
            // Called once the background has been drawn, in the same overlay order as the surface
            // callbacks.
            if (mNotifReEngage != null)
                mNotifReEngage.onAfterBkgDraw(gl);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onAfterBkgDraw(gl);
            if (mDashboard != null)
                mDashboard.onAfterBkgDraw(gl);
            if (mSlideShow != null)
                mSlideShow.onAfterBkgDraw(gl);
        }

        @Override
        public void onBeforeWaterDraw(GL10 gl)
        {
            // Called around the water pass, once before it and once after it in onAfterWaterDraw,
            // in the same overlay order.
            if (mNotifReEngage != null)
                mNotifReEngage.onBeforeWaterDraw(gl);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onBeforeWaterDraw(gl);
            if (mDashboard != null)
                mDashboard.onBeforeWaterDraw(gl);
            if (mSlideShow != null)
                mSlideShow.onBeforeWaterDraw(gl);
        }

        @Override
        public void onAfterWaterDraw(GL10 gl)
        {
            if (mNotifReEngage != null)
                mNotifReEngage.onAfterWaterDraw(gl);
            if (mNotifFirstTimeCustomize != null)
                mNotifFirstTimeCustomize.onAfterWaterDraw(gl);
            if (mDashboard != null)
                mDashboard.onAfterWaterDraw(gl);
            if (mSlideShow != null)
                mSlideShow.onAfterWaterDraw(gl);
        }

        private void setAnalyticsTags()
        {
            Context context = getApplicationContext();
            SharedPreferences sharedPref = Utils.getSharedPrefs(context);
            // Snapshot of the current choices, compared by equals with the last one sent so that
            // unchanged settings send no duplicate event.
            Utils.WallpaperPreferences newPreferences = Utils
                            .getCurrentWallpaperPreferences(sharedPref, context);
            // if preferences haven't changed, no need to resend the
            // events.
            if (mCurrentPreferences == null
                            || !mCurrentPreferences.equals(newPreferences))
            {
                mCurrentPreferences = newPreferences;
                // One event carries every choice; booleans and the hue preset are sent as strings.
                Analytics.tagEvent(
                                Analytics.Event.APPLY_WALLPAPER,
                                new Analytics.ParamValue(Analytics.Param.BACKGROUND,
                                                mCurrentPreferences.backgroundName),
                                new Analytics.ParamValue(Analytics.Param.CLOCK_HANDS,
                                                mCurrentPreferences.clockHandsName),
                                new Analytics.ParamValue(Analytics.Param.PARTICLES_ENABLED,
                                                Boolean.toString(mCurrentPreferences.particlesEnabled)),
                                new Analytics.ParamValue(Analytics.Param.RAIN_ENABLED,
                                                Boolean.toString(mCurrentPreferences.rainEnabled)),
                                new Analytics.ParamValue(Analytics.Param.WATER_ENABLED,
                                                Boolean.toString(mCurrentPreferences.waterEnabled)),
                                new Analytics.ParamValue(Analytics.Param.HPOTTER_ENABLED,
                                                Boolean.toString(mCurrentPreferences.HPotterEnabled)),
                                new Analytics.ParamValue(Analytics.Param.HUE,
                                                Integer.toString(mCurrentPreferences.huePreset)));
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPref,
                        String key)
        {
            // Debounce: a change at 0 minutes posts a send for 5 minutes; another change at 3
            // minutes removes that post and posts one for 8 minutes, so only the settled state is
            // tagged.
            if (mHandler != null)
            {
                mHandler.removeCallbacks(mSetAnalyticsTagRunnable);
                mHandler.postDelayed(mSetAnalyticsTagRunnable,
                                TimeUnit.MINUTES.toMillis(5));
                // The analytics tags are re-sent only once the preferences
                // have stayed unchanged for 5 minutes.
            }

            // Runs for every key, in preview as well, so a change to "max_step" removes or
            // rebuilds the notification at once.
            updateNotifFirstTimeCustomize(sharedPref);
        }
    }

    /**
     * Passes hour, minute and second on to native code with no engine id, so the time is global
     * across engines.
     */
    private TheTickCallback mTheTickCallback = new TheTickCallback()
    {
        public void onTick(int h, int m, int s)
        {
            Native.setCurrentTime(h, m, s);
        }
    };
}
