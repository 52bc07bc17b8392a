/*
 * Keeps a logical camera center in world units, separate from the libGDX OrthographicCamera, which
 * holds the scaled position and zoom. Each frame, update eases the zoom, the vertical follow
 * offset and the side margin toward their targets. It then moves the center, either by player
 * panning (in zoom-out) or by deadzone following, and clamps it to the board. apply writes the
 * center, scaled and offset, into the camera. resize must run before the conversion helpers or
 * update use screen size, and apply must run after update so rendering and unproject see the new
 * view.
 */
package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Owns runtime camera state, projection helpers, and follow/zoom behavior.
 */
public class CameraController {
    /**
     * The first constant is extra upward room, in world units, added to the maximum Y only while
     * zoomed out. The second is the rate for easing the follow offset and side margin.
     */
    private static final float EXTRA_UPWARD_PAN_ROOM = 1.5f;
    private static final float OFFSET_TRANSITION_SPEED = 5f;

    private final OrthographicCamera camera = new OrthographicCamera();
    private final Vector2 cameraPos = new Vector2();

    private float screenWidth;
    private float screenHeight;

    /**
     * The zoom-out target is max(baseZoom, zoomOutMax), so zoom-out mode never zooms in past the
     * base.
     */
    private float baseZoom = 0.65f;
    private float cameraLerp;
    private float deadzoneX;
    private float deadzoneY;
    private float clampWallX;
    private float clampWallY;
    private float targetAspect;
    private float zoomOutMax;
    private float zoomOutSpeed;
    private float zoomReturnSpeed;
    private float followOffsetY;
    private float panSpeed;
    /**
     * The eased, current value of followOffsetY. apply adds it to the rendered center without
     * changing cameraPos.
     */
    private float activeFollowOffsetY;
    /**
     * The bottom UI safe area combines a fraction of the viewport height and a pixel amount, which
     * update converts to world units.
     */
    private float uiSafeAreaBottomRatio;
    private float uiSafeAreaBottomPixels;
    private float zoomOutSideMarginRatio;
    private float zoomOutSideMarginPixels;
    /**
     * Extra horizontal clamp slack, used only when zoomed out on a board wider than the view.
     */
    private float activeZoomOutSideMargin;

    public CameraController() {
        camera.zoom = baseZoom;
        cameraLerp = 0.08f;
        deadzoneX = 2f;
        deadzoneY = 1f;
        clampWallX = 0.5f;
        clampWallY = 1f;
        targetAspect = 16f / 9f;
        zoomOutMax = 1f;
        zoomOutSpeed = 3f;
        zoomReturnSpeed = 2f;
        followOffsetY = -0.75f;
        panSpeed = 8f;
        activeFollowOffsetY = followOffsetY;
        uiSafeAreaBottomRatio = 0f;
        uiSafeAreaBottomPixels = 0f;
        zoomOutSideMarginRatio = 0f;
        zoomOutSideMarginPixels = 0f;
        activeZoomOutSideMargin = 0f;
    }

    /**
     * Applies camera tuning constants for the active controller instance.
     */
    public void applyCameraSettings(JsonValue cameraSettings) {
        if (cameraSettings == null) {
            return;
        }

        baseZoom = cameraSettings.getFloat("zoom", baseZoom);
        // The zoom is reset immediately, dropping any zoom-out easing that was in progress.
        camera.zoom = baseZoom;
        cameraLerp = cameraSettings.getFloat("lerp", cameraLerp);
        targetAspect = cameraSettings.getFloat("target_aspect", targetAspect);
        zoomOutMax = cameraSettings.getFloat("zoom_out_max", zoomOutMax);
        zoomOutSpeed = cameraSettings.getFloat("zoom_out_speed", zoomOutSpeed);
        zoomReturnSpeed = cameraSettings.getFloat("zoom_return_speed", zoomReturnSpeed);
        followOffsetY = cameraSettings.getFloat("follow_offset_y", followOffsetY);
        panSpeed = cameraSettings.getFloat("pan_speed", panSpeed);
        uiSafeAreaBottomRatio = cameraSettings.getFloat("ui_safe_area_bottom_ratio", uiSafeAreaBottomRatio);
        uiSafeAreaBottomPixels = cameraSettings.getFloat("ui_safe_area_bottom_pixels", uiSafeAreaBottomPixels);
        // The offset is snapped straight to the new value instead of easing from the old one.
        activeFollowOffsetY = followOffsetY;
        zoomOutSideMarginRatio = cameraSettings.getFloat("zoom_out_side_margin_ratio", zoomOutSideMarginRatio);
        zoomOutSideMarginPixels = cameraSettings.getFloat("zoom_out_side_margin_pixels", zoomOutSideMarginPixels);

        JsonValue deadzone = cameraSettings.get("deadzone");
        deadzoneX = deadzone != null ? deadzone.getFloat("x", deadzoneX) : deadzoneX;
        deadzoneY = deadzone != null ? deadzone.getFloat("y", deadzoneY) : deadzoneY;

        JsonValue clampWall = cameraSettings.get("clamp_wall");
        clampWallX = clampWall != null ? clampWall.getFloat("x", clampWallX) : clampWallX;
        clampWallY = clampWall != null ? clampWall.getFloat("y", clampWallY) : clampWallY;
    }

    /**
     * Handles window resize by storing the screen dimensions and resetting the projection.
     */
    public void resize(int width, int height) {
        // The conversion helpers divide by these values, so they need a prior resize with a
        // nonzero size.
        screenWidth = width;
        screenHeight = height;
        camera.setToOrtho(false, width, height);
    }

    /**
     * Sets the logical camera center.
     */
    public void setPosition(Vector2 pos) {
        // The value is copied into the held vector. getPosition returns that same live vector, so
        // changes made through it move the camera.
        cameraPos.set(pos);
    }

    /**
     * Returns the logical camera center in world units.
     */
    public Vector2 getPosition() {
        return cameraPos;
    }

    /**
     * Returns the underlying orthographic camera.
     */
    public OrthographicCamera getCamera() {
        return camera;
    }

    /**
     * Returns the current camera scale relative to the configured base zoom.
     */
    public float getZoomScaleRelativeToBase() {
        // Non-positive zooms return 1 to avoid dividing by zero. With a base of 0.65 and a current
        // zoom of 1, the result is 0.65.
        if (baseZoom <= 0f || camera.zoom <= 0f) {
            return 1f;
        }
        return baseZoom / camera.zoom;
    }

    /**
     * Converts a screen-space x coordinate into world units using the bounds width.
     */
    public float screenToWorldX(float screenX, float boundsWidth) {
        // A plain linear scale that ignores camera position, zoom and aspect. On a 1920-wide
        // screen with bounds width 32, screenX 960 maps to 16.
        return screenX * (boundsWidth / screenWidth);
    }

    /**
     * Converts a screen-space y coordinate into world units using the bounds height.
     */
    public float screenToWorldY(float screenY, float boundsHeight) {
        return screenY * (boundsHeight / screenHeight);
    }

    /**
     * Converts a world-space x coordinate into screen space using the current view.
     */
    public float worldToScreenX(float worldX, float boundsWidth) {
        // When the window is wider than the target aspect, the X scale is shrunk by the ratio of
        // the two aspects. At 2560×1080 the aspect is about 2.37 against 1.78, so scaleX is
        // divided by about 1.33.
        float currentAspect = screenWidth / screenHeight;
        float scaleX = screenWidth / boundsWidth;
        if (currentAspect > targetAspect) {
            float scaleFactor = currentAspect / targetAspect;
            return worldX * (scaleX / scaleFactor);
        }
        return worldX * scaleX;
    }

    /**
     * Converts a world-space y coordinate into screen space using the current view.
     */
    public float worldToScreenY(float worldY, float boundsHeight) {
        float currentAspect = screenWidth / screenHeight;
        float scaleY = screenHeight / boundsHeight;
        // When the window is narrower than the target aspect, the Y scale is multiplied by a ratio
        // below 1. A 4:3 window gives 1.333/1.778 = 0.75.
        if (currentAspect < targetAspect) {
            float scaleFactor = currentAspect / targetAspect;
            return worldY * (scaleY * scaleFactor);
        }
        return worldY * scaleY;
    }

    /**
     * Updates camera zoom and follow position based on zoom-out mode and level size.
     */
    public void update(Vector2 target, float boardWidth, float boardHeight, float boundsWidth, float boundsHeight, float dt, boolean zoomOutEnabled, float panX, float panY) {
        float targetZoom = zoomOutEnabled ? Math.max(baseZoom, zoomOutMax) : baseZoom;
        float zoomSpeed = zoomOutEnabled ? zoomOutSpeed : zoomReturnSpeed;
        // Exponential smoothing with alpha = 1 − e^(−speed·dt) makes the easing frame-rate
        // independent. A speed of 3 at 60 fps gives alpha ≈ 0.049.
        camera.zoom = MathUtils.lerp(camera.zoom, targetZoom, 1f - (float) Math.exp(-zoomSpeed * dt));
        float viewportWidthMeters = boundsWidth * camera.zoom;
        float viewportHeightMeters = boundsHeight * camera.zoom;
        // The bottom safe area is converted to world units so it can be compared with the board
        // height.
        float uiSafeAreaBottomWorld = (viewportHeightMeters * uiSafeAreaBottomRatio);
        if (screenHeight > 0f) {
            uiSafeAreaBottomWorld += viewportHeightMeters * (uiSafeAreaBottomPixels / screenHeight);
        }
        float usableWorldHeight = Math.max(0f, viewportHeightMeters - uiSafeAreaBottomWorld);
        boolean levelFitsWithinSafeArea = boardHeight <= usableWorldHeight;
        // A board that fits above the safe area needs no follow offset, so the offset eases to 0;
        // otherwise it eases toward followOffsetY.
        float targetFollowOffsetY = levelFitsWithinSafeArea ? 0f : followOffsetY;
        float offsetAlpha = 1f - (float) Math.exp(-OFFSET_TRANSITION_SPEED * dt);
        activeFollowOffsetY = MathUtils.lerp(activeFollowOffsetY, targetFollowOffsetY, offsetAlpha);

        float targetZoomOutSideMargin = 0f;
        // The side margin applies only when zoomed out on a board wider than the view; otherwise
        // it eases back to 0.
        if (zoomOutEnabled && boardWidth > viewportWidthMeters) {
            targetZoomOutSideMargin = viewportWidthMeters * zoomOutSideMarginRatio;
            if (screenWidth > 0f) {
                targetZoomOutSideMargin += viewportWidthMeters * (zoomOutSideMarginPixels / screenWidth);
            }
        }
        activeZoomOutSideMargin = MathUtils.lerp(activeZoomOutSideMargin, targetZoomOutSideMargin, offsetAlpha);

        if (zoomOutEnabled) {
            // Panning ignores the follow target, with panX and panY scaled by panSpeed per second.
            cameraPos.x += (panX * panSpeed) * dt;
            cameraPos.y += (panY * panSpeed) * dt;
        } else {

            float dx = target.x - cameraPos.x;
            float dy = target.y - cameraPos.y;

            float targetX = cameraPos.x;
            float targetY = cameraPos.y;

            // Each axis moves only when the target leaves the deadzone, aiming for the point that
            // puts the target exactly on the deadzone's edge. With deadzoneX 2, camera x 10 and
            // target x 13, targetX becomes 11. The following lerp is a fixed fraction per frame,
            // not scaled by dt.
            if (Math.abs(dy) > deadzoneY) {
                targetY = target.y - Math.signum(dy) * deadzoneY;
            }
            if (Math.abs(dx) > deadzoneX) {
                targetX = target.x - Math.signum(dx) * deadzoneX;
            }

            cameraPos.x += (targetX - cameraPos.x) * cameraLerp;
            cameraPos.y += (targetY - cameraPos.y) * cameraLerp;
        }
        float extraUpwardRoom = zoomOutEnabled ? EXTRA_UPWARD_PAN_ROOM : 0f;
        // The clamp keeps the view inside the board, widened by the side margin. The Y maximum
        // subtracts the follow offset that apply will add, and adds the zoom-out room.
        float minX = (viewportWidthMeters / 2f) - activeZoomOutSideMargin;
        float maxX = boardWidth - (viewportWidthMeters / 2f) + activeZoomOutSideMargin;
        // If the margin makes the bounds cross, they are recomputed without it. If they still
        // cross because the board is smaller than the view, the axis is centered on the board.
        if (minX > maxX) {
            minX = (viewportWidthMeters / 2f);
            maxX = boardWidth - (viewportWidthMeters / 2f);
        }
        float minY = (viewportHeightMeters / 2f);
        float maxY = boardHeight - (viewportHeightMeters / 2f) - activeFollowOffsetY + extraUpwardRoom;
        if (minY > maxY) {
            minY = (viewportHeightMeters / 2f);
            maxY = boardHeight - (viewportHeightMeters / 2f);
        }

        if (minX > maxX) {
            cameraPos.x = boardWidth / 2f;
        } else {
            cameraPos.x = MathUtils.clamp(cameraPos.x, minX, maxX);
        }
        if (minY > maxY) {
            cameraPos.y = boardHeight / 2f;
        } else {
            cameraPos.y = MathUtils.clamp(cameraPos.y, minY, maxY);
        }
    }

    /**
     * Applies the current logical camera position to the orthographic camera.
     */
    public void apply(Vector2 scale) {
        // Scale converts world units into camera units, and the follow offset is applied only
        // here, at render time.
        camera.position.set(cameraPos.x * scale.x, (cameraPos.y + activeFollowOffsetY) * scale.y, 0f);
        camera.update();
    }

    /**
     * Converts a screen-space point into world units using the current camera view.
     */
    public Vector2 unproject(float screenX, float screenY, Vector2 scale) {
        // camera.unproject reverses the current view, including zoom and position; dividing by
        // scale returns world units. A new vector is allocated on each call.
        Vector3 mousePos = new Vector3(screenX, screenY, 0f);
        camera.unproject(mousePos);
        return new Vector2(mousePos.x / scale.x, mousePos.y / scale.y);
    }
}
