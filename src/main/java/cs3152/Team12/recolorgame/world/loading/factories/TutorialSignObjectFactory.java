/*
 * Turns a sized Tiled object into a TutorialSign covering the object's world bounds and registers
 * it with the level. The title, body text, images and accent color come from the object's custom
 * properties. Null objects and objects with a non-positive width or height are skipped with a
 * warning.
 */
package cs3152.Team12.recolorgame.world.loading.factories;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.props.TutorialSign;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;
import cs3152.Team12.recolorgame.world.loading.TiledLoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Spawns tutorial sign prop.
 */
public class TutorialSignObjectFactory implements TiledObjectFactory {

    @Override
    public String key() {
        return "tutorial_sign";
    }

    @Override
    public void create(TiledLoadContext ctx, JsonValue layer, JsonValue object, int gid, int index) {
        if (object == null) {
            ctx.report().warn("TutorialSign factory received null object.");
            return;
        }

        float objectW = object.getFloat("width", 0f);
        float objectH = object.getFloat("height", 0f);
        if (objectW <= 0f || objectH <= 0f) {
            ctx.report().warn("TutorialSign object id=" + object.getInt("id", -1) + " has invalid size.");
            return;
        }

        // The title is the "title" property, then the object's name, then empty.
        String title = TiledJsonUtils.firstNonBlank(
                TiledJsonUtils.readObjectProperty(object, "title"),
                object.getString("name", null),
            "");
        String body = TiledJsonUtils.firstNonBlank(
            TiledJsonUtils.readObjectProperty(object, "body"),
            "");
        if (body == null) body = "";
        // Literal backslash-n sequences in the property text become real newlines, so "Jump\nRun"
        // shows on two lines.
        body = body.replace("\\n", "\n");
        String imagePath = TiledJsonUtils.readObjectProperty(object, "image_path");
        // The image anchor defaults to "right".
        String imageAnchor = TiledJsonUtils.firstNonBlank(
            TiledJsonUtils.readObjectProperty(object, "image_anchor"),
            "right");
        String accentColor = TiledJsonUtils.readObjectProperty(object, "accent_color");

        // Both lists come from comma-separated properties and are null when absent.
        List<String> imagePaths = parseCsv(TiledJsonUtils.readObjectProperty(object, "image_paths"));
        List<String> imageLabels = parseCsv(TiledJsonUtils.readObjectProperty(object, "image_labels"));

        Rectangle worldBounds = ctx.objectToWorldBounds(object);
        TutorialSign sign = new TutorialSign(worldBounds, title, body, imagePath, imageAnchor, accentColor, imagePaths, imageLabels);
        ctx.level().registerTutorialSign(sign);
    }

    /**
     * Splits on commas, trims each part and drops empty ones; " a, ,b " gives [a, b]. Blank input,
     * or input that leaves no values, returns null rather than an empty list.
     */
    private static List<String> parseCsv(String csv) {
        if (csv == null || csv.isBlank()) {
            return null;
        }

        List<String> values = new ArrayList<>();
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values.isEmpty() ? null : values;
    }
}
