package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL ES 2 overlay on the wallpaper: one bitmap drawn as a textured quad in the middle of the
 * surface, at a scale. Subclasses choose the bitmap, the scale and the draw phase to draw in, and
 * get the taps that end inside the quad. All GL calls run on the renderer's thread.
 */
public class GLSystem {

    private static final String VERTEX_SHADER = "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    vTexCoord = aTexCoord;\n"
            + "    gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";
    /** Bottom left, bottom right, top left, top right; the bitmap's first row is at the top. */
    private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

    protected final GL2GlobalVarPool mGlobalVarPool;
    protected final Context mContext;
    protected Bitmap mBitmap;
    protected float mScale = 1f;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    /** The bitmap's texture, 0 while there is none. */
    protected int mTexture;
    private boolean mBitmapChanged;
    private int mProgram;
    private final FloatBuffer mVertices = newFloatBuffer(8);
    private final FloatBuffer mTexCoords = newFloatBuffer(8).put(TEX_COORDS);

    /**
     * @param engineId the engine the overlay draws on
     * @param pool the engine's shared variables
     * @param ctx
     */
    public GLSystem(int engineId, GL2GlobalVarPool pool, Context ctx) {
        mGlobalVarPool = pool;
        mContext = ctx;
    }

    private static FloatBuffer newFloatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Shows the given bitmap; its texture is made at the next draw.
     * @param bitmap the bitmap, or {@code null} to show nothing
     */
    protected void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mBitmapChanged = true;
    }

    /**
     * Drops the bitmap; its texture is freed at the next draw, and nothing is drawn any more.
     */
    public void setEmpty() {
        setBitmap(null);
    }

    public void onSurfaceCreated(GL10 gl) {
        // A new GL context: the old program and texture are gone with the old one.
        mProgram = createProgram();
        mTexture = 0;
        mBitmapChanged = true;
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, createShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, createShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int createShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public void update(GL10 gl, float fInterval) {
    }

    public void onAfterBkgDraw(GL10 gl) {
    }

    public void onBeforeWaterDraw(GL10 gl) {
    }

    public void onAfterWaterDraw(GL10 gl) {
    }

    public void onAfterDraw(GL10 gl) {
    }

    /**
     * Draws the bitmap, first making its texture anew if the bitmap changed.
     */
    protected void draw() {
        if (mBitmapChanged) {
            mBitmapChanged = false;
            if (mTexture != 0) {
                GLES20.glDeleteTextures(1, new int[] { mTexture }, 0);
                mTexture = 0;
            }
            if (mBitmap != null) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                mTexture = textures[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            }
        }
        if (mBitmap == null) {
            return;
        }
        // Half the quad's size in normalised device coordinates, which span 2 across the surface.
        float halfWidth = mBitmap.getWidth() * mScale / mSurfaceWidth;
        float halfHeight = mBitmap.getHeight() * mScale / mSurfaceHeight;
        mVertices.put(new float[] { -halfWidth, -halfHeight, halfWidth, -halfHeight, -halfWidth, halfHeight,
                halfWidth, halfHeight }).position(0);
        mTexCoords.position(0);

        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Hands a tap that ends inside the quad to {@link #onTap()}.
     * @param event a touch on the wallpaper, in surface pixels
     */
    public void onTouch(MotionEvent event) {
        if (mBitmap == null || event.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        float halfWidth = mBitmap.getWidth() * mScale / 2f;
        float halfHeight = mBitmap.getHeight() * mScale / 2f;
        if (Math.abs(event.getX() - mSurfaceWidth / 2f) <= halfWidth
                && Math.abs(event.getY() - mSurfaceHeight / 2f) <= halfHeight) {
            onTap();
        }
    }

    /**
     * Called for a tap inside the quad; does nothing here.
     */
    protected void onTap() {
    }
}
