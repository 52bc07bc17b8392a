package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import cs3152.Team12.recolorgame.actors.projectiles.Bullet;
import cs3152.Team12.recolorgame.actors.projectiles.BulletController;
import cs3152.Team12.recolorgame.actors.projectiles.BulletStain;
import cs3152.Team12.recolorgame.actors.projectiles.SplatterAnimation;
import cs3152.Team12.recolorgame.actors.props.Portal;
import cs3152.Team12.recolorgame.systems.CameraController;
import cs3152.Team12.recolorgame.systems.tutorial.TutorialController;
import cs3152.Team12.recolorgame.world.camera.PaperSceneRenderer;

import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Renders the "game world" portion of the scene.
 * <p>
 * Applies the camera and physics scaling, draws backgrounds, tiles, objects,
 * bullets and debug overlays into the shared sprite batch.
 */
public class WorldRenderer {
    /**
     * Shared sprite batch used for all world rendering in this frame.
     */
    private final SpriteBatch batch;

    /**
     * Camera controller that owns the world camera transforms.
     */
    private final CameraController cameraController;

    /**
     * Reusable shape renderer for tile grid and debug primitives.
     */
    private final ShapeRenderer shapeRenderer;

    /**
     * Paper-scene renderer used for paper masking and outline passes.
     */
    private final PaperSceneRenderer paperSceneRenderer;

    /**
     * Physics units used to scale world drawing.
     */
    private float units;

    /**
     * Size of one tile in world units.
     */
    private float tileSize;

    /**
     * Number of tiles across the current board.
     */
    private int boardWidth;

    /**
     * Number of tiles tall in the current board.
     */
    private int boardHeight;

    /**
     * Shared tutorial renderer/controller.
     */
    private TutorialController tutorialController;

    /**
     * Creates a world renderer that draws into the provided shared sprite batch.
     * CameraController determines the world view.
     *
     * @param batch            shared sprite batch
     * @param cameraController camera controller owning world transforms
     */
    public WorldRenderer(SpriteBatch batch,
                         CameraController cameraController) {
        this.batch = batch;
        this.cameraController = cameraController;
        this.shapeRenderer = new ShapeRenderer();
        this.paperSceneRenderer = new PaperSceneRenderer();
    }

    /**
     * Sets the physics-unit scale used for world rendering.
     *
     * @param units physics units per world meter
     */
    public void setUnits(float units) {
        this.units = units;
    }

    /**
     * Sets tile size used when drawing debug grid lines.
     *
     * @param tileSize tile size in world units
     */
    public void setTileSize(float tileSize) {
        this.tileSize = tileSize;
    }

    /**
     * Sets level/board dimensions for optional grid debug rendering.
     *
     * @param width board width in tiles
     * @param height board height in tiles
     */
    public void setBoardDimensions(int width, int height) {
        this.boardWidth = width;
        this.boardHeight = height;
    }

    /**
     * Assigns tutorial controller used to render tutorial overlays.
     *
     * @param tutorialController shared tutorial controller (null disables tutorial overlay)
     */
    public void setTutorialController(TutorialController tutorialController) {
        this.tutorialController = tutorialController;
    }

    /**
     * Renders the full world scene for the current level.
     * <p>
     * The rendering order is:
     * 1) Background images
     * 2) Tiles
     * 3) GameObjects (walls, enemies, etc.)
     * 4) Bullets
     * 5) Debug grid
     * </p>
     *
     * @param level           current level to render
     * @param bulletController controller managing active bullets
     * @param scale           physics scale vector
     * @param debug           whether debug mode is enabled
     */
    public void render(Level level,
                       BulletController bulletController,
                       Vector2 scale,
                       boolean debug) {

        // Apply the camera + physics scaling
        cameraController.apply(scale);

        // Without a level there is no paper mask, so the scene pass runs unmasked. Only bullets
        // and the debug grid can then draw.
        if (level == null) {
            renderScene(level, bulletController, scale, debug);
            return;
        }

        // Order is backdrop, then the scene clipped to the paper mask, then the outline, so the
        // outline is drawn over the masked scene.
        paperSceneRenderer.renderBackdrop(level, scale, cameraController.getCamera());
        renderStencilMaskedScene(level, bulletController, scale, debug);
        paperSceneRenderer.renderTopOutline(level, scale, cameraController.getCamera());
    }

    /**
     * Releases graphics resources owned by this renderer.
     */
    public void dispose() {
        shapeRenderer.dispose();
        paperSceneRenderer.dispose();
    }

    private void renderScene(Level level,
                             BulletController bulletController,
                             Vector2 scale,
                             boolean debug) {

        // sprite batch initialization
        batch.setProjectionMatrix(cameraController.getCamera().combined);
        // Backgrounds use an identity transform, so they are placed in plain camera coordinates,
        // before the physics scaling is set.
        batch.setTransformMatrix(new Matrix4());

        // Background painting
        batch.begin();
        drawBackgrounds(level, scale);
        batch.end();

        // Apply physics scaling matrix
        Matrix4 physicsScale = new Matrix4();
        // x and y use the physics scale; z uses units.
        physicsScale.setToScaling(scale.x, scale.y, units);
        batch.setTransformMatrix(physicsScale);

        batch.begin();

        // Identity affine used for sprite drawing
        Affine2 offset = new Affine2();
        offset.idt();

        ArrayList<Paint> paints = new ArrayList<>();
        ArrayList<Paint> fadedPaints = new ArrayList<>();

        ArrayList<Vector3> portalTraj = new ArrayList<>();
        List<Vector3> bulletTraj = new ArrayList<>();

        boolean drawnTile = false;
        Tile tile;

        // Trail/Bullet Drawing
        if (level != null) {
            Affine2 trans = new Affine2();

            if (bulletController != null) {
                float parallaxF;

                // bullet trail parallax
                parallaxF = 0.97f;

                // bullet stain drawing
                float camX = cameraController.getCamera().position.x;
                float camY = cameraController.getCamera().position.y;

                if (level.getPlayer().getTotalHealth() > 1) {
                    List<BulletStain> positions = bulletController.getPlayerBulletPositions();
                    for (BulletStain data : positions) {
                        // Stains with a negative dt are not shown yet.
                        if (data.age >= 0) {
                            // A stain drifts with the camera at 97% of the camera's movement since
                            // the stain was made. For example, if the camera moved 10 units right,
                            // the stain is shifted 9.7 / scale.x to the right.
                            float decrementX = -((camX - data.camX) * parallaxF);
                            float decrementY = -((camY - data.camY) * parallaxF);

                            // Stains are tinted at 30% alpha. The color is reset after each draw
                            // so later sprites are not tinted.
                            batch.setColor(data.r, data.g, data.b, 0.3f);
                            trans.idt();
                            trans.translate(data.x - (decrementX / scale.x),
                                    data.y - (decrementY / scale.y));
                            trans.rotate(data.angle);
                            trans.scale(data.units, data.units);
                            trans.translate(-data.units / 2, -data.units / 2);
                            TextureRegion frame = data.stainAnimation.getKeyFrame(data.age, false);
                            batch.draw(frame, data.units, data.units, trans);
                            batch.setColor(Color.WHITE);
                        }
                    }
                }
            }

            // trajectory drawing
            int k = 0;
            if (level.getPlayer().canDrawTrajectory()) {
                assert bulletController != null;
                bulletTraj = bulletController.getPlayerBulletTrajectory();
                k = 0;
                for (Vector3 pos : bulletTraj) {
                    trans.idt();
                    trans.translate(pos.x, pos.y);
                    trans.rotate(pos.z);
                    trans.scale(units, units);
                    trans.translate(-units / 2, -units / 2);
                    // The state time cycles 0, 1, 2 along the trajectory, so neighbouring markers
                    // show different key frames.
                    TextureRegion frame = bulletController.trajectoryTextures.getKeyFrame(k % 3, false);
                    batch.draw(frame, units, units, trans);
                    k++;
                }
            }


            // Draw Image Layers
            for (LevelImage imageLayer : level.getImageLayers()) {
                imageLayer.draw(batch);
            }

            // Main drawing loop
            for (ObstacleSprite obj : level.getSprites()) {

                if (obj.getName().contains("portal")) {
                    Portal p = (Portal) obj;
                    portalTraj = p.destinationTrajectory;
                    k = 0;
                    for (Vector3 pos : portalTraj) {
                        trans.idt();
                        trans.translate(pos.x, pos.y);
                        trans.rotate(pos.z);
                        trans.scale(units, units);
                        trans.translate(-units / 2, -units / 2);
                        TextureRegion frame = bulletController.trajectoryTextures.getKeyFrame(k % 3, false);
                        batch.draw(frame, units, units, trans);
                        k++;
                    }
                }

                if (obj.getName().equals("tile")) {
                    tile = (Tile) obj;
                    paints.add(tile.getVisualPaint());
                    drawnTile = true;
                } else if (drawnTile) {
                    // Draw faded paint first
                    for (Paint paint : paints) {
                        paint.drawFadedPaint(batch);
                    }

                    // Then draw paint on top
                    for (Paint paint : paints) {
                        paint.drawPaint(batch);
                    }
                    // Each run of tiles draws only its own paint.
                    paints.clear();
                    drawnTile = false;
                    drawTutorialOverlay(level, scale, physicsScale);
                }
                obj.draw(batch, offset);
            }
        }

        // Splatter Animation Logic
        if (level != null) {
            // Finished splatters are removed through the iterator while drawing. Removing them
            // from the list inside a for-each loop would throw.
            Iterator<SplatterAnimation> iterator = level.getSplatters().iterator();
            while (iterator.hasNext()) {
                SplatterAnimation splatter = iterator.next();
                if (splatter.isFinished()) {
                    iterator.remove();
                } else {
                    splatter.draw(batch);
                }
            }
        }

        // Bullet rendering
        if (bulletController != null) {
            for (Bullet bullet : bulletController.getBullets()) {
                if (bullet.isActive()) {
                    bullet.draw(batch, offset);
                }
            }
        }

        // Drawing debug mode
        if (debug && level != null) {
            for (ObstacleSprite obj : level.getSprites()) {
                obj.setDebugColor(Color.RED);
                obj.drawDebug(batch, offset);
            }
        }

        // ---- Flush + reset transform ----
        batch.flush();
        batch.setTransformMatrix(new Matrix4());
        batch.end();

        // --- Debug: Grid View ---
        if (debug) {
            // The grid is drawn after batch.end, because ShapeRenderer cannot draw while the
            // sprite batch is begun.
            drawGrid(physicsScale);
        }
    }

    /**
     * Renders world layers with a stencil mask so only the top-paper mask region is visible.
     */
    private void renderStencilMaskedScene(Level level,
                                          BulletController bulletController,
                                          Vector2 scale,
                                          boolean debug) {
        GL20 gl = Gdx.gl20;
        // The stencil is cleared to 0, then set to 1 wherever the top paper mask is drawn. Color
        // writes are off during this, so the mask itself never appears on screen.
        gl.glEnable(GL20.GL_STENCIL_TEST);
        gl.glClearStencil(0);
        gl.glClear(GL20.GL_STENCIL_BUFFER_BIT);

        // Write mask: set stencil = 1 where the top paper mask is drawn.
        gl.glStencilMask(0xFF);
        gl.glStencilFunc(GL20.GL_ALWAYS, 1, 0xFF);
        gl.glStencilOp(GL20.GL_KEEP, GL20.GL_KEEP, GL20.GL_REPLACE);
        gl.glColorMask(false, false, false, false);
        paperSceneRenderer.renderTopMask(level, scale, cameraController.getCamera());
        gl.glColorMask(true, true, true, true);

        // Read mask: only draw the scene where stencil = 1.
        gl.glStencilMask(0x00);
        gl.glStencilFunc(GL20.GL_EQUAL, 1, 0xFF);
        gl.glStencilOp(GL20.GL_KEEP, GL20.GL_KEEP, GL20.GL_KEEP);
        renderScene(level, bulletController, scale, debug);

        // The write mask is restored to 0xFF. glClear on the stencil buffer respects the write
        // mask, so the next frame's clear would otherwise leave the old mask in place.
        gl.glStencilMask(0xFF);
        gl.glDisable(GL20.GL_STENCIL_TEST);
    }

    /**
     * Draws tutorial hints/images over the world scene when tutorial content is enabled.
     * This is called inside the world pass so gameplay remains rendered behind UI hints.
     */
    private void drawTutorialOverlay(Level level, Vector2 scale, Matrix4 physicsScale) {
        if (tutorialController == null) {
            return;
        }

        float screenW = Gdx.graphics.getWidth();
        float screenH = Gdx.graphics.getHeight();

        // The batch must be begun on entry. It is ended here so the hints can be drawn in screen
        // pixels with the stencil off, so the paper mask does not clip them. The camera projection
        // and physics transform are then restored and the batch is begun again, so the caller's
        // loop continues in the same state.
        batch.end();

        boolean wasStencilEnabled = Gdx.gl.glIsEnabled(GL20.GL_STENCIL_TEST);
        if (wasStencilEnabled) {
            Gdx.gl.glDisable(GL20.GL_STENCIL_TEST);
        }

        Matrix4 uiProj = new Matrix4().setToOrtho2D(0, 0, screenW, screenH);
        batch.setProjectionMatrix(uiProj);
        batch.setTransformMatrix(new Matrix4());
        batch.begin();

        // Hints are scaled with the camera zoom so they keep their size relative to the world.
        float tutorialVisualScale = cameraController.getZoomScaleRelativeToBase();

        tutorialController.draw(
            batch,
                screenW,
                screenH,
                level,
                cameraController.getCamera(),
                scale,
                tutorialVisualScale
        );

        batch.end();

        if (wasStencilEnabled) {
            Gdx.gl.glEnable(GL20.GL_STENCIL_TEST);
        }

        batch.setProjectionMatrix(cameraController.getCamera().combined);
        batch.setTransformMatrix(physicsScale);
        batch.begin();
    }

    /**
     * Draws all map-defined parallax background layers behind gameplay content.
     */
    private void drawBackgrounds(Level level, Vector2 scale) {
        if (level == null) return;
        // Get level dimensions
        Rectangle bounds = paperSceneRenderer.getTopPaperBounds(level);
        // Uses the top paper's bounds when available, and the level bounds otherwise. With
        // neither, no background is drawn.
        if (bounds == null) {
            bounds = level.getBounds();
        }
        if (bounds == null) return;

        float x = bounds.x * scale.x;
        float y = bounds.y * scale.y;
        float w = bounds.width * scale.x;
        float h = bounds.height * scale.y;

        // Calculate parallax offsets
        float camX = cameraController.getCamera().position.x;
        float camY = cameraController.getCamera().position.y;

        // Farther layers shift less. For example, with camX = 100 the shifts are -2 (back), -5
        // (mid) and -10 (fore), which gives depth as the camera moves.
        float parallaxFFixed = 0.02f;
        float parallaxFMid = 0.05f;
        float parallaxFFore = 0.1f;
        float paperParallaxF = 0.15f;

        float shiftXBack = -1 * (camX * parallaxFFixed);
        float shiftYBack = -1 * (camY * parallaxFFixed);

        float shiftXMid = -1 * (camX * parallaxFMid);
        float shiftYMid = -1 * (camY * parallaxFMid);

        float shiftXFore = -1 * (camX * parallaxFFore);
        float shiftYFore = -1 * (camY * parallaxFFore);

        float shiftXPaper = -1 * (camX * paperParallaxF);
        float shiftYPaper = -1 * (camY * paperParallaxF);

        level.checkThreshold();

        // Back background layer (blue)
        if (level.checkBlueThreshold()) {
            Texture bgBackground = level.directory.getEntry("bgBackground", Texture.class);
            if (bgBackground != null)
                drawCoveredTextureParallax(bgBackground, x, y, w, h, shiftXBack, 0);
        }
        Texture bgBackgroundLine = level.directory.getEntry("bgBackgroundLine", Texture.class);
        if (bgBackgroundLine != null)
            drawCoveredTextureParallax(bgBackgroundLine, x, y, w, h, shiftXBack, 0);

        // Middle background layer (red)
        if (level.checkRedThreshold()) {
            Texture bgMidground = level.directory.getEntry("bgMidground", Texture.class);
            if (bgMidground != null)
                drawCoveredTextureParallax(bgMidground, x, y, w, h, shiftXMid, 0);
        }
        Texture bgMidgroundLine = level.directory.getEntry("bgMidgroundLine", Texture.class);
        if (bgMidgroundLine != null)
            drawCoveredTextureParallax(bgMidgroundLine, x, y, w, h, shiftXMid, 0);

        // Foreground background layer (green)
        if (level.checkGreenThreshold()) {
            Texture bgForeground = level.directory.getEntry("bgForeground", Texture.class);
            if (bgForeground != null)
                drawCoveredTextureParallax(bgForeground, x, y, w, h, shiftXFore, 0);
        }
        Texture bgForegroundLine = level.directory.getEntry("bgForegroundLine", Texture.class);
        if (bgForegroundLine != null)
            drawCoveredTextureParallax(bgForegroundLine, x, y, w, h, shiftXFore, 0);

        // Drawing paper
        Texture bgDrawingPaper = level.directory.getEntry("bgDrawingPaper", Texture.class);
        if (bgDrawingPaper != null)
            drawCoveredTexture(bgDrawingPaper, x, y, w, h);
    }

    /**
     * The destination is widened by |shift| on each side so the shifted image still covers the
     * whole bounds. For example, x 0, width 20, shift -2 draws from 0 with width 24; shift +2
     * draws from -4 with width 24.
     */
    private void drawCoveredTextureParallax(Texture texture, float x, float y, float width, float height, float shiftX, float shiftY) {
        float offsetX = Math.abs(shiftX);
        float offsetY = Math.abs(shiftY);
        drawCoveredTexture(texture, x - shiftX - offsetX, y - shiftY - offsetY, width + offsetX * 2, height + offsetY * 2);
    }

    /**
     * Crops the source evenly from the centre to match the destination aspect, then stretches it
     * to fill the destination exactly. For example, a 2000x1000 texture (aspect 2) into 30x20
     * (aspect 1.5) uses srcWidth 1500 with srcX 250. Equal aspects use the whole texture.
     */
    private void drawCoveredTexture(Texture texture, float x, float y, float width, float height) {
        // Calculate the scaling needed to cover the width OR height
        float deviceAspect = width / height;
        float imageAspect = (float) texture.getWidth() / (float) texture.getHeight();
        
        int srcX = 0;
        int srcY = 0;
        int srcWidth = texture.getWidth();
        int srcHeight = texture.getHeight();
        
        if (imageAspect > deviceAspect) {
            // Image is relatively too wide, we will clip the source width
            srcWidth = Math.round(texture.getHeight() * deviceAspect);
            srcX = (texture.getWidth() - srcWidth) / 2;
        } else if (imageAspect < deviceAspect) {
            // Image is relatively too tall, we will clip the source height
            srcHeight = Math.round(texture.getWidth() / deviceAspect);
            srcY = (texture.getHeight() - srcHeight) / 2;
        }

        // Draw the clipped region directly to fill the dest width/height exactly
        batch.draw(texture, x, y, width, height, srcX, srcY, srcWidth, srcHeight, false, false);
    }

    /**
     * Draws the optional tile-grid overlay used when debug mode is enabled.
     */
    private void drawGrid(Matrix4 physicsScale) {
        shapeRenderer.setProjectionMatrix(cameraController.getCamera().combined);
        shapeRenderer.setTransformMatrix(physicsScale);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        shapeRenderer.setColor(Color.LIGHT_GRAY);

        // The bound is <= so the closing line on the far edge is also drawn, giving boardWidth + 1
        // vertical lines.
        for (int x = 0; x <= boardWidth; x++) {
            float wx = x * tileSize;
            shapeRenderer.line(wx, 0, wx, boardHeight * tileSize);
        }

        for (int y = 0; y <= boardHeight; y++) {
            float wy = y * tileSize;
            shapeRenderer.line(0, wy, boardWidth * tileSize, wy);
        }

        shapeRenderer.end();
    }
}
