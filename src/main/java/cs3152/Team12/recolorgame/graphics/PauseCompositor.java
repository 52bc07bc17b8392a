/*
 * Captures one frame into an offscreen buffer, blurs it and draws it to the screen under a
 * darkening overlay. Callers run beginCapture, draw the scene, then endCaptureAndRender; in
 * between, drawing lands in sceneFbo. endCaptureAndRender blurs sceneFbo into blurFbo with one
 * shader pass. It then draws blurFbo to the screen with a second pass of the same shader, topped
 * by a translucent black quad. The buffers, the camera and the texel size all follow lastWidth and
 * lastHeight, which resize keeps matched to the back buffer.
 */
package cs3152.Team12.recolorgame.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Renders a pause-time frozen-scene snapshot with a cheap two-pass blur
 * and a dark overlay on top.
 */
public final class PauseCompositor {
    /**
     * The overlay is drawn black at this alpha, so the batch's default alpha blending keeps 45% of
     * the blurred scene's color.
     */
    private static final float OVERLAY_ALPHA = 0.55f;

    private static final String VERT =
        "attribute vec4 a_position;\n" +
        "attribute vec4 a_color;\n" +
        "attribute vec2 a_texCoord0;\n" +
        "uniform mat4 u_projTrans;\n" +
        "varying vec2 v_texCoord;\n" +
        "varying vec4 v_color;\n\n" +
        "void main() {\n" +
        "    v_texCoord = a_texCoord0;\n" +
        "    v_color = a_color;\n" +
        "    gl_Position = u_projTrans * a_position;\n" +
        "}\n";

    /**
     * Takes five samples along u_dir, spaced in texels; the weights 0.2270 + 2×0.3162 + 2×0.0703
     * sum to 1, so an area of flat color keeps its color.
     */
    private static final String FRAG =
        "#ifdef GL_ES\n" +
        "precision mediump float;\n" +
        "#endif\n\n" +
        "varying vec2 v_texCoord;\n" +
        "varying vec4 v_color;\n" +
        "uniform sampler2D u_texture;\n" +
        "uniform vec2 u_dir;\n" +
        "uniform vec2 u_texelSize;\n\n" +
        "void main() {\n" +
        "    vec2 offset = u_dir * u_texelSize;\n" +
        "    vec4 color = texture2D(u_texture, v_texCoord) * 0.2270270270;\n" +
        "    color += texture2D(u_texture, v_texCoord + offset * 1.3846153846) * 0.3162162162;\n" +
        "    color += texture2D(u_texture, v_texCoord - offset * 1.3846153846) * 0.3162162162;\n" +
        "    color += texture2D(u_texture, v_texCoord + offset * 3.2307692308) * 0.0702702703;\n" +
        "    color += texture2D(u_texture, v_texCoord - offset * 3.2307692308) * 0.0702702703;\n" +
        "    gl_FragColor = color * v_color;\n" +
        "}\n";

    private final SpriteBatch composeBatch;
    private final OrthographicCamera screenCamera;
    private final Texture overlayTexture;

    private ShaderProgram blurShader;
    private FrameBuffer sceneFbo;
    private FrameBuffer blurFbo;
    private TextureRegion sceneRegion;
    private TextureRegion blurRegion;
    private int lastWidth;
    private int lastHeight;

    public PauseCompositor() {
        composeBatch = new SpriteBatch();
        screenCamera = new OrthographicCamera();
        // With this off, setting a uniform the program does not declare is ignored instead of
        // throwing.
        ShaderProgram.pedantic = false;
        blurShader = new ShaderProgram(VERT, FRAG);
        if (!blurShader.isCompiled()) {
            throw new IllegalStateException("Pause blur shader failed: " + blurShader.getLog());
        }
        overlayTexture = createOverlayTexture();
    }

    public void resize(int width, int height) {
        // A zero or negative size, as a minimized window may report, keeps the current buffers.
        if (width <= 0 || height <= 0) return;
        // beginCapture calls this every frame, so buffers are rebuilt only when the size really
        // changes.
        if (sceneFbo != null && blurFbo != null && lastWidth == width && lastHeight == height) {
            return;
        }

        disposeFbos();
        lastWidth = width;
        lastHeight = height;

        // Only the scene buffer gets a stencil attachment, which is why only beginCapture clears
        // the stencil bit; the blur buffer only ever receives one full-screen quad.
        sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false, true);
        blurFbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
        // Framebuffer textures are stored upside down relative to the batch's y-up camera, so both
        // regions are flipped vertically.
        sceneRegion = createFlippedRegion(sceneFbo.getColorBufferTexture());
        blurRegion = createFlippedRegion(blurFbo.getColorBufferTexture());

        screenCamera.setToOrtho(false, width, height);
        screenCamera.update();
    }

    public boolean isReady() {
        return sceneFbo != null && blurFbo != null && blurShader != null && blurShader.isCompiled();
    }

    public void beginCapture() {
        resize(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
        if (!isReady()) return;

        //set up framebuffer so the game will be drawn to it instead of the screen
        sceneFbo.begin();
        // The viewport is matched to the buffer so the scene fills it whatever viewport was set
        // before.
        Gdx.gl.glViewport(0, 0, lastWidth, lastHeight);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);
    }

    public void endCaptureAndRender() {
        if (!isReady()) return;

        sceneFbo.end();
        // First pass: the captured scene is blurred into blurFbo, sampling along the diagonal
        // (u_dir 1,1).
        renderBlurPass(sceneRegion, blurFbo);

        // Draw the blurred scene to the screen,
        // then darken it with the overlay
        Gdx.gl.glViewport(0, 0, lastWidth, lastHeight);
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        composeBatch.setProjectionMatrix(screenCamera.combined);
        composeBatch.getTransformMatrix().idt();
        // Second pass: this draw samples straight up and down (u_dir 0,1), so the two passes
        // spread color in two directions.
        composeBatch.setShader(blurShader);
        composeBatch.begin();
        // Uniforms are set after begin because begin binds the shader; for a 1920×1080 buffer the
        // texel size is (1/1920, 1/1080).
        blurShader.setUniformf("u_dir", 0f, 1f);
        blurShader.setUniformf("u_texelSize", 1f / lastWidth, 1f / lastHeight);
        composeBatch.setColor(Color.WHITE);
        composeBatch.draw(blurRegion, 0, 0, lastWidth, lastHeight);
        // Changing the shader flushes the blurred quad and restores the default shader, so the
        // overlay is drawn unblurred.
        composeBatch.setShader(null);
        composeBatch.setColor(0f, 0f, 0f, OVERLAY_ALPHA);
        // The 1×1 white texture, stretched over the screen, takes on the black tint set just
        // above.
        composeBatch.draw(overlayTexture, 0, 0, lastWidth, lastHeight);
        composeBatch.setColor(Color.WHITE);
        composeBatch.end();
    }

    /**
     * Once blurShader is null, isReady stays false, so later capture and render calls return
     * early.
     */
    public void dispose() {
        disposeFbos();
        composeBatch.dispose();
        overlayTexture.dispose();
        if (blurShader != null) {
            blurShader.dispose();
            blurShader = null;
        }
    }

    private void renderBlurPass(TextureRegion source, FrameBuffer target) {
        target.begin();
        Gdx.gl.glViewport(0, 0, lastWidth, lastHeight);
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        composeBatch.setProjectionMatrix(screenCamera.combined);
        composeBatch.getTransformMatrix().idt();
        composeBatch.setShader(blurShader);
        composeBatch.begin();
        blurShader.setUniformf("u_dir", 1f, 1f);
        blurShader.setUniformf("u_texelSize", 1f / lastWidth, 1f / lastHeight);
        composeBatch.setColor(Color.WHITE);
        composeBatch.draw(source, 0, 0, lastWidth, lastHeight);
        composeBatch.end();
        // The default shader is restored so composeBatch's next draws are not blurred.
        composeBatch.setShader(null);

        target.end();
    }

    private void disposeFbos() {
        if (sceneFbo != null) {
            sceneFbo.dispose();
            sceneFbo = null;
        }
        if (blurFbo != null) {
            blurFbo.dispose();
            blurFbo = null;
        }
        // The regions point at textures that were just disposed, so they are dropped with them.
        sceneRegion = null;
        blurRegion = null;
    }

    private static Texture createOverlayTexture() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        // The pixmap is only needed to upload the single pixel, so it is freed once the texture
        // exists.
        pixmap.dispose();
        return texture;
    }

    private static TextureRegion createFlippedRegion(Texture texture) {
        TextureRegion region = new TextureRegion(texture);
        region.flip(false, true);
        return region;
    }
}
