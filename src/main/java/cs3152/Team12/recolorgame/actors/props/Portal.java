/*
 * Models one end of a linked portal pair and keeps its sprite in step with its paint colour. A
 * portal is STATIC or DYNAMIC, and only dynamic ones can be recoloured. Each colour change runs
 * refreshTexture. That method first tries a copy of the region from the palette supplied through
 * setVisualPalette. If none fits, it falls back to a texture looked up by colour in the entity's
 * asset directory. setDestinationTrajectory separately samples evenly spaced points with a heading
 * from a source to a destination, for drawing a path toward the linked portal.
 */
package cs3152.Team12.recolorgame.actors.props;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Animations;
import cs3152.Team12.recolorgame.base.Entity;
import cs3152.Team12.recolorgame.base.PaintColor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * One portal endpoint of a dynamic/static portal pair.
 */
public class Portal extends Entity {

    public enum PortalType { STATIC, DYNAMIC }
    private PortalType portalType = PortalType.STATIC;
    private Portal destinationPortal;

    /**
     * Each Vector3 holds x and y in world units and, in z, the heading in degrees.
     */
    public ArrayList<Vector3> destinationTrajectory = new ArrayList<>(); // sampled points (x, y, angle) toward the destination
    private final Map<PaintColor, TextureRegion> colorRegions = new EnumMap<>(PaintColor.class);
    private TextureRegion neutralRegion;

    public Animation<TextureRegion> trajectoryTextures;

    public PortalType getPortalType() { return portalType; }
    /**
     * A null argument is ignored, so the portal keeps its current type.
     */
    public void setPortalType(PortalType type){
        if(type != null){
            portalType = type;
        }
    }

    @Override
    public PaintColor getColor() { return super.getColor(); }

    @Override
    public void setColor(PaintColor color) {
        // The texture has to be refreshed after every colour change so the sprite matches the new
        // colour.
        super.setColor(color);
        refreshTexture();
    }

    /**
     * Copies each usable entry, skipping null keys or values, so later changes to the caller's
     * regions do not affect this portal. A null neutral texture means no neutral region. Passing
     * null for the palette empties it, which leaves the directory fallback in charge.
     */
    public void setVisualPalette(Map<PaintColor, TextureRegion> palette, TextureRegion neutralTexture) {
        colorRegions.clear();
        if (palette != null) {
            for (Map.Entry<PaintColor, TextureRegion> entry : palette.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                colorRegions.put(entry.getKey(), new TextureRegion(entry.getValue()));
            }
        }
        this.neutralRegion = neutralTexture == null ? null : new TextureRegion(neutralTexture);
        refreshTexture();
    }
    public Portal getDestinationPortal() { return destinationPortal; }
    public void setDestinationPortal(Portal destinationPortal) { this.destinationPortal = destinationPortal; }

    public boolean isStaticPortal() { return portalType == PortalType.STATIC; }
    public boolean isDynamicPortal() { return portalType == PortalType.DYNAMIC; }

    /**
     * Recolor only affects dynamic portals. Static portals ignore this call.
     */
    public void recolor(PaintColor newColor) {
        if (!isDynamicPortal()) {
            return;
        }
        setColor(newColor);
    }

    /**
     * Samples a point every 0.5 units from src toward dest. The start point is left out, and the
     * end point is included only if it falls exactly on a step. Sampling stops after numSteps
     * points. For example, src (0,0) to dest (2,0) with numSteps 10 gives four points, at x = 0.5,
     * 1.0, 1.5 and 2.0, each with angle 0. If src equals dest, the length is 0 and the list stays
     * empty.
     */
    public void setDestinationTrajectory(Vector2 src, Vector2 dest, float numSteps){
        destinationTrajectory.clear();
        Vector2 dir = new Vector2(dest).sub(src);
        float angle  = (float) Math.toDegrees(Math.atan2(dir.y, dir.x));

        float stepLength = 0.5f;
        float length = dir.len();

        dir.nor();
        float traveled = 0f;
        while (traveled + stepLength <= length && destinationTrajectory.size() < numSteps) {
            traveled += stepLength;
            Vector2 xy = new Vector2(src).mulAdd(dir, traveled);
            destinationTrajectory.add(new Vector3(xy.x, xy.y, angle));
        }
    }


    @Override
    public void draw() {
        super.draw();
    }

    /**
     * Case and surrounding spaces are ignored, so " dynamic " parses as DYNAMIC. Null input or an
     * unknown name gives STATIC.
     */
    private static PortalType parsePortalType(String value) {
        if (value == null) {
            return PortalType.STATIC;
        }
        try {
            return PortalType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return PortalType.STATIC;
        }
    }

    /**
     * Returns null when no asset directory is available. Each call also rebuilds
     * trajectoryTextures from the "bullet-line" entry. An "asset" path in the node wins over
     * colour. Otherwise a null colour maps to "colorlessPortal", and RED, GREEN and BLUE map to
     * their own portal keys.
     */
    private Texture resolveTexture(JsonValue node) {
        if (directory == null) {
            return null;
        }
        trajectoryTextures = Animations.initAnimations(directory, "bullet-line", 3, 1, 1.0f);

        if (node.has("asset")) {
            String assetKey = normalizeAssetKey(node.getString("asset"));
            if (assetKey != null) {
                return directory.getEntry(assetKey, Texture.class);
            }
        }
        if (getColor() == null){
            return directory.getEntry("colorlessPortal", Texture.class);
        }
        String key = switch (this.getColor()) {
            case RED -> "redPortal";
            case GREEN -> "greenPortal";
            case BLUE -> "bluePortal";

        };
        return directory.getEntry(key, Texture.class);
    }

    /**
     * The order of checks is palette region for the current colour, then the neutral region when
     * the colour is null, then the directory texture. The last case runs when the colour has no
     * palette entry, or when there is no colour and no neutral region.
     */
    private void refreshTexture() {
        if (getColor() != null) {
            TextureRegion region = colorRegions.get(getColor());
            if (region != null) {
                setTextureRegion(new TextureRegion(region));
                return;
            }
        } else if (neutralRegion != null) {
            setTextureRegion(new TextureRegion(neutralRegion));
            return;
        }

        if (directory == null) {
            return;
        }
        // An empty JSON object has no "asset" key, so the texture is chosen by colour alone.
        Texture fallback = resolveTexture(new JsonValue(JsonValue.ValueType.object));
        if (fallback != null) {
            setTexture(fallback);
        }
    }

    /**
     * Turns a file path into a directory key by keeping the text after the last slash and removing
     * a trailing ".png". For example, "textures/portal.png" becomes "portal". Null or blank input
     * gives null.
     */
    private String normalizeAssetKey(String assetPath) {
        if (assetPath == null || assetPath.isBlank()) {
            return null;
        }
        String trimmed = assetPath.trim();
        int slash = trimmed.lastIndexOf('/');
        if (slash >= 0) {
            trimmed = trimmed.substring(slash + 1);
        }
        if (trimmed.endsWith(".png")) {
            trimmed = trimmed.substring(0, trimmed.length() - 4);
        }
        return trimmed;
    }
}
