package cs3152.Team12.recolorgame.ui.loading.factories;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.ui.loading.UILabel;
import cs3152.Team12.recolorgame.ui.loading.UILoadContext;
import cs3152.Team12.recolorgame.world.loading.TiledJsonUtils;

/**
 * Factory for creating UILabel instances.
 * Processes text alignment, color, and font properties.
 *
 * The object's name is used as the label id; if missing, "label_<index>" is used.
 */
public class UILabelFactory implements UIObjectFactory {

    @Override
    public String key() {
        return "label";
    }

    @Override
    public void create(UILoadContext context, JsonValue object, int index) {
        UILabel label = new UILabel();
        label.id = object.getString("name", "label_" + index);
        context.normalizeBounds(object, label);

        // Parse text content
        String text = TiledJsonUtils.readObjectFieldOrProperty(object.get("text"), "text");
        // A missing text keeps the UILabel default rather than clearing it.
        if (text != null) {
            label.text = text;
        }

        // Parse horizontal alignment
        String horizontalAlign = TiledJsonUtils.readObjectFieldOrProperty(object.get("text"), "halign");
        if (horizontalAlign != null) {
            // Matching ignores case; unknown values such as "justify" fall back to left, and a
            // missing halign keeps the default.
            switch (horizontalAlign.toLowerCase()) {
                case "left":
                    label.hAlign = Align.left;
                    break;
                case "center":
                    label.hAlign = Align.center;
                    break;
                case "right":
                    label.hAlign = Align.right;
                    break;
                default:
                    label.hAlign = Align.left;
            }
        }

        // Load font asset
        label.fontAsset = TiledJsonUtils.readObjectFieldOrProperty(object.get("text"), "fontfamily");
        // An empty fontfamily is treated as no font, so no lookup or warning happens.
        if (label.fontAsset != null && !label.fontAsset.isEmpty()) {
            label.font = context.directory().getEntry(label.fontAsset, BitmapFont.class);
            if (label.font == null) {
                System.err.println("WARNING: Could not find font asset '" + label.fontAsset +
                                 "' for label '" + label.id + "'");
            }
        }

        // Parse color (custom property "color" in #AARRGGBB format)
        String colorStr = TiledJsonUtils.readObjectProperty(object, "color");
        if (colorStr != null && !colorStr.isEmpty()) {
            // Only a 9-character "#..." string is reordered from Tiled's AARRGGBB; anything else,
            // such as "#RRGGBB", goes straight to Color.valueOf.
            try {
                // Parse hex color in #AARRGGBB format
                if (colorStr.length() == 9 && colorStr.startsWith("#")) {
                    // Split into alpha and RGB components
                    String alpha = colorStr.substring(1, 3);  // AA
                    // "#80FF0000" splits into alpha "80" and rgb "FF0000", giving "FF000080",
                    // half-transparent red.
                    String rgb = colorStr.substring(3);       // RRGGBB
                    // Convert to libGDX RRGGBBAA format
                    label.color = Color.valueOf(rgb + alpha);
                } else {
                    // Try standard libGDX format
                    label.color = Color.valueOf(colorStr);
                }
            } catch (Exception e) {
                // An unparsable color leaves label.color unchanged.
                System.err.println("WARNING: Failed to parse color '" + colorStr +
                                 "' for label '" + label.id + "'");
            }
        }

        // The label is added even if its font or color failed to load.
        context.elements().add(label);
    }
}
