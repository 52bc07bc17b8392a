/*
 * Applies a colour-blind correction as a full-screen post-process. renderScreen draws the given
 * Screen into an offscreen frame buffer, then draws that buffer's texture over the whole back
 * buffer through a shader. The shader simulates the selected deficiency, takes the difference from
 * the original, and adds back a weighted correction of it. The mode and matrices are read from
 * ColorblindSettings and ColorblindDaltonizer on every call, so a settings change shows on the
 * next frame. resize lazily builds the buffer at back-buffer size and renderScreen calls it
 * itself. When the mode is off, the F8 bypass is on or no profile matches, the screen renders
 * straight to the back buffer.
 */
package cs3152.Team12.recolorgame.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Renders the current {@link Screen} to an FBO, then composites it to the back buffer through a
 * daltonization shader driven by {@link ColorblindDaltonizer} profiles.
 */
public final class ColorblindCompositor {

    /**
     * Pass-through vertex stage: forwards texture coordinates and the batch colour, and projects
     * positions with u_projTrans, which renderScreen sets from fboCam.
     */
    private static final String VERT =
            "attribute vec4 a_position;\n" +
                    "attribute vec4 a_color;\n" +
                    "attribute vec2 a_texCoord0;\n" +
                    "uniform mat4 u_projTrans;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "varying vec4 v_color;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    v_texCoord = a_texCoord0;\n" +
                    "    v_color = a_color;\n" +
                    "    gl_Position = u_projTrans * a_position;\n" +
                    "}\n";

    /**
     * Per pixel, with gamma 2.2 to linear: sim is the u_sim rows times the colour, err is the
     * colour minus sim, corr is the u_corr rows times err, and the output is colour plus corr
     * times u_strength, clamped and converted back with alpha kept. Example with the deuteranopia
     * profile on linear (1,0,0): sim (0.625,0.7,0), err (0.375,-0.7,0), corr (-0.7,0,-0.7),
     * strength 0.7, result (0.51,0,0).
     */
    private static final String FRAG =
            "#ifdef GL_ES\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "\n" +
                    "varying vec2 v_texCoord;\n" +
                    "varying vec4 v_color;\n" +
                    "uniform sampler2D u_texture;\n" +
                    "uniform vec3 u_simRow0;\n" +
                    "uniform vec3 u_simRow1;\n" +
                    "uniform vec3 u_simRow2;\n" +
                    "uniform vec3 u_corrRow0;\n" +
                    "uniform vec3 u_corrRow1;\n" +
                    "uniform vec3 u_corrRow2;\n" +
                    "uniform float u_strength;\n" +
                    "\n" +
                    "vec3 toLinear(vec3 c) {\n" +
                    "    return pow(clamp(c, 0.0, 1.0), vec3(2.2));\n" +
                    "}\n" +
                    "\n" +
                    "vec3 toSRGB(vec3 c) {\n" +
                    "    return pow(clamp(c, 0.0, 1.0), vec3(1.0 / 2.2));\n" +
                    "}\n" +
                    "\n" +
                    "vec3 daltonizeWithUniforms(vec3 original) {\n" +
                    "    vec3 sim = vec3(\n" +
                    "        dot(original, u_simRow0),\n" +
                    "        dot(original, u_simRow1),\n" +
                    "        dot(original, u_simRow2)\n" +
                    "    );\n" +
                    "    vec3 err = original - sim;\n" +
                    "    vec3 corr = vec3(\n" +
                    "        dot(err, u_corrRow0),\n" +
                    "        dot(err, u_corrRow1),\n" +
                    "        dot(err, u_corrRow2)\n" +
                    "    );\n" +
                    "    return clamp(original + corr * u_strength, 0.0, 1.0);\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec4 tex = texture2D(u_texture, v_texCoord) * v_color;\n" +
                    "    vec3 rgbLinear = toLinear(tex.rgb);\n" +
                    "    vec3 outLinear = daltonizeWithUniforms(rgbLinear);\n" +
                    "    gl_FragColor = vec4(toSRGB(outLinear), tex.a);\n" +
                    "}\n";

    /**
     * Used only for the composite pass; renderScreen changes its shader, blending and transform
     * freely.
     */
    private final SpriteBatch composeBatch = new SpriteBatch();
    /**
     * Set in resize to a y-up projection of exactly lastW by lastH pixels, so a quad at (0,0,w,h)
     * fills the viewport.
     */
    private final OrthographicCamera fboCam = new OrthographicCamera();

    private ShaderProgram shader;
    private FrameBuffer fbo;
    /**
     * Size the current fbo was built for; resize compares against it so the buffer is not rebuilt
     * every frame.
     */
    private int lastW;
    private int lastH;
    /**
     * While true, renderScreen skips the filter even when a mode is selected.
     */
    private boolean devBypass;

    public ColorblindCompositor() {
        // This is a static flag, so it also applies to every ShaderProgram created afterwards;
        // with it off, setting a uniform the compiled shader lacks does not throw.
        ShaderProgram.pedantic = false;
        shader = new ShaderProgram(VERT, FRAG);
        if (!shader.isCompiled()) {
            // The constructor never returns with an unusable shader; the log carries the GLSL
            // compiler message.
            throw new IllegalStateException("ColorBlind shader failed: " + shader.getLog());
        }
    }

    /** Toggles the unfiltered compare bypass when F8 is pressed. */
    public void pollDevBypassInput() {
        // isKeyJustPressed is true for only one frame per press, so calling this once per frame
        // toggles exactly once per press.
        if (Gdx.input.isKeyJustPressed(Input.Keys.F8)) {
            devBypass = !devBypass;
            Gdx.app.log("ColorBlind", "F8 compare bypass: " + (devBypass ? "ON (unfiltered)" : "OFF"));
        }
    }

    public boolean isDevBypass() {
        return devBypass;
    }

    public void resize(int width, int height) {
        // Zero or negative sizes leave the existing buffer, if any, untouched.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Unchanged size reuses the buffer, so the per-frame call from renderScreen costs only
        // this comparison.
        if (fbo != null && lastW == width && lastH == height) {
            return;
        }
        // The old buffer's GL resources are freed before the replacement is made; the false
        // argument means no depth attachment.
        disposeFbo();
        lastW = width;
        lastH = height;
        fbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        fboCam.setToOrtho(false, width, height);
        fboCam.update();
    }

    private void disposeFbo() {
        if (fbo != null) {
            fbo.dispose();
            fbo = null;
        }
    }

    /**
     * Renders {@code screen} to FBO when colour-blind mode is on, then composites to the back buffer.
     */
    public void renderScreen(Screen screen, float delta) {
        if (screen == null) {
            return;
        }
        // Back-buffer pixels rather than logical size, so the offscreen image matches the real
        // framebuffer on high-density displays.
        int w = Gdx.graphics.getBackBufferWidth();
        int h = Gdx.graphics.getBackBufferHeight();
        resize(w, h);

        // All conditions must hold; otherwise the screen draws directly with no extra pass.
        boolean useFbo = ColorblindSettings.isEnabled() && !devBypass && fbo != null && shader != null && shader.isCompiled();
        if (!useFbo) {
            screen.render(delta);
            return;
        }

        int mode = ColorblindSettings.getMode();
        ColorblindDaltonizer.Profile profile = ColorblindDaltonizer.profileForMode(mode);
        // profileForMode gives null for MODE_OFF and any code without matrices, which takes the
        // same direct path.
        if (profile == null) {
            screen.render(delta);
            return;
        }

        fbo.begin();
        // Opaque black gives any pixel the screen does not draw a defined colour instead of stale
        // buffer contents.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        screen.render(delta);
        fbo.end();

        // Resets the viewport to the full back buffer before the composite is drawn.
        Gdx.gl.glViewport(0, 0, w, h);
        composeBatch.setProjectionMatrix(fboCam.combined);
        composeBatch.setShader(shader);
        // The composite replaces the back buffer outright. Blending would let the previous frame
        // show through wherever the screen left the offscreen alpha below one.
        composeBatch.disableBlending();
        composeBatch.getTransformMatrix().idt();
        // begin binds the shader, so the uniforms are set after it; before it they would go to
        // whatever program was bound.
        composeBatch.begin();

        // Each uniform row takes three consecutive floats of the nine-float row-major array.
        shader.setUniformf("u_simRow0", profile.simRows[0], profile.simRows[1], profile.simRows[2]);
        shader.setUniformf("u_simRow1", profile.simRows[3], profile.simRows[4], profile.simRows[5]);
        shader.setUniformf("u_simRow2", profile.simRows[6], profile.simRows[7], profile.simRows[8]);
        shader.setUniformf("u_corrRow0", profile.corrRows[0], profile.corrRows[1], profile.corrRows[2]);
        shader.setUniformf("u_corrRow1", profile.corrRows[3], profile.corrRows[4], profile.corrRows[5]);
        shader.setUniformf("u_corrRow2", profile.corrRows[6], profile.corrRows[7], profile.corrRows[8]);
        shader.setUniformf("u_strength", profile.strength);

        composeBatch.setColor(1f, 1f, 1f, 1f);
        // Drawn without a vertical flip: the FBO texture coordinates already match screen orientation.
        composeBatch.draw(fbo.getColorBufferTexture(), 0f, 0f, w, h, 0, 0, 1, 1);
        composeBatch.end();
        // Restores the default shader and an identity transform for the next use of this batch.
        composeBatch.setShader(null);
        composeBatch.getTransformMatrix().idt();
    }

    public void dispose() {
        disposeFbo();
        composeBatch.dispose();
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
    }
}
