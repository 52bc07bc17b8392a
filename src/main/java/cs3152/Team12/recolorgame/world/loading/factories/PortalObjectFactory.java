/*
 * Spawns portal props from Tiled objects as static sensor bodies and adds them to the level's
 * sprites and its portal list. Portal visuals come from a palette of per-color and neutral texture
 * regions. The palette is built from the tileset's tile properties and cached against the
 * level-format object, so it is rebuilt only when that object changes. Each call to create first
 * refreshes the palette. It then reads the type and color settings, sizes the portal from the
 * object-size settings, and chooses the textures.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.props.Portal;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import edu.cornell.gdiac.physics2.BoxObstacle;

import java.util.EnumMap;
import java.util.Map;

public class PortalObjectFactory implements TiledObjectFactory {

    /**
     * First tile region found for each paint color among the tiles typed "static" or "dynamic".
     */
    private final Map<PaintColor, TextureRegion> colorRegions = new EnumMap<>(PaintColor.class);
    /**
     * First palette tile typed "dynamic" or carrying no parseable color; stays null if there is
     * none.
     */
    private TextureRegion neutralRegion;
    /**
     * The level-format object the palette was built from, compared by reference.
     */
    private JsonValue cachedPaletteSource;

    @Override
    public String key() {
        return "portal";
    }

    @Override
    public void create(TiledLoadContext ctx, JsonValue layer, JsonValue object, int gid, int index) {
        ensurePalette(ctx);

        // Only "dynamic" (ignoring case) selects a dynamic portal; any other value, including the
        // "static" default, makes it static.
        String typeValue = TiledJsonUtils.firstNonBlank(ctx.readSetting(object, layer, gid, "type"), "static");
        String colorValue = TiledJsonUtils.firstNonBlank(ctx.readSetting(object, layer, gid, "color"), "NONE");

        Vector2 portalPos = ctx.objectToWorldCenter(object);
        JsonValue sizeSettings = ctx.objectSizeSettings();
        JsonValue portalSizeSettings = sizeSettings == null ? null : sizeSettings.get("portal");

        // Each side defaults to 512 px and is clamped to at least 0.5 world units after
        // conversion.
        float portalW = Math.max(0.5f, ctx.pixelsToWorldWidth(
            portalSizeSettings == null ? 512f : portalSizeSettings.getFloat("width_pixels", 512f)));
        float portalH = Math.max(0.5f, ctx.pixelsToWorldHeight(
            portalSizeSettings == null ? 512f : portalSizeSettings.getFloat("height_pixels", 512f)));

        float collisionW = portalW;
        float collisionH = portalH;

        Portal portal = new Portal();
        portal.setPortalType("dynamic".equalsIgnoreCase(typeValue) ? Portal.PortalType.DYNAMIC : Portal.PortalType.STATIC);

        TextureRegion objectRegion = ctx.tileTextureMap().get(gid);
        // A dynamic portal whose object has its own tile image uses a copy of it as the neutral
        // look; every other portal shares the palette's neutral region, which may be null.
        TextureRegion neutralForPortal = (portal.isDynamicPortal() && objectRegion != null) ? new TextureRegion(objectRegion) : neutralRegion;
        PaintColor portalColor = TiledJsonUtils.parsePaintColor(colorValue);
        portal.setVisualPalette(colorRegions, neutralForPortal);
        // Only static portals get a fixed color, and an unparseable color gives null; dynamic
        // portals start uncolored.
        if (portal.isStaticPortal()) {
            portal.setColor(portalColor);
        } else {
            portal.setColor(null);
        }

        // The object's tile image serves as a plain texture only when the palette setup left the
        // portal without a sprite sheet.
        if (portal.getSpriteSheet() == null && objectRegion != null) {
            portal.setTextureRegion(new TextureRegion(objectRegion));
        }

        BoxObstacle obstacle = new BoxObstacle(portalPos.x, portalPos.y, collisionW, collisionH);
        obstacle.setBodyType(BodyDef.BodyType.StaticBody);
        // As a sensor on a static body, the portal reports overlaps without pushing anything; its
        // box matches the visual size.
        obstacle.setSensor(true);
        obstacle.setPhysicsUnits(ctx.units());
        obstacle.setUserData(portal);
        obstacle.setName("portal_" + index);

        portal.setObstacle(obstacle);
        // The mesh is centered on the obstacle's origin.
        portal.getMesh().set(-portalW / 2f, -portalH / 2f, portalW, portalH);

        ctx.level().addSprite(portal);
        ctx.level().getPortals().add(portal);
    }

    private void ensurePalette(TiledLoadContext ctx) {
        // The palette is reused while the same level-format object is loaded.
        if (cachedPaletteSource == ctx.levelFormat()) {
            return;
        }

        colorRegions.clear();
        neutralRegion = null;

        for (Map.Entry<Integer, Map<String, String>> entry : ctx.tilePropsByGid().entrySet()) {
            TextureRegion region = ctx.tileTextureMap().get(entry.getKey());
            if (region == null) {
                continue;
            }

            Map<String, String> props = entry.getValue();
            String type = props.getOrDefault("type", "");
            if (!isPortalPaletteType(type)) {
                continue;
            }

            PaintColor color = TiledJsonUtils.parsePaintColor(props.get("color"));
            if (color != null) {
                // putIfAbsent keeps the first region met for a color, so map iteration order
                // decides which tile wins among duplicates.
                colorRegions.putIfAbsent(color, new TextureRegion(region));
            }
            if (neutralRegion == null && ("dynamic".equalsIgnoreCase(type) || color == null)) {
                neutralRegion = new TextureRegion(region);
            }
        }

        cachedPaletteSource = ctx.levelFormat();
    }

    private boolean isPortalPaletteType(String type) {
        return "dynamic".equalsIgnoreCase(type) || "static".equalsIgnoreCase(type);
    }
}
