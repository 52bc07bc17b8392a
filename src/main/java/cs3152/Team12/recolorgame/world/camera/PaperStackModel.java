package cs3152.Team12.recolorgame.world.camera;

import com.badlogic.gdx.math.Rectangle;

import java.util.List;

/**
 * A generated paper stack layout used to render paper behind the gameplay silhouettes.
 *
 * @param levelBounds the level rectangle that the procedural layers are rotated around
 * @param topLayer the main visible paper sheet
 * @param contentLayer the paper layer under the level content
 * @param underLayers hidden paper sheets peeking out around the main sheet
 */
public record PaperStackModel(
    Rectangle levelBounds,
    Layer topLayer,
    Layer contentLayer,
    List<Layer> underLayers
) {
    /**
     * One generated paper polygon in local, unrotated level-space.
     *
     * @param localVertices polygon vertices relative to the level bounds origin
     * @param offsetX world-space x offset applied after rotation
     * @param offsetY world-space y offset applied after rotation
     * @param rotationDegrees paper rotation in degrees
     */
    public record Layer(
        float[] localVertices,
        float offsetX,
        float offsetY,
        float rotationDegrees
    ) {}

    /**
     * Creates a paper stack model and defensively copies mutable inputs.
     *
     * @param levelBounds the level rectangle underneath the paper
     * @param topLayer the main visible paper sheet
     * @param contentLayer the paper layer under the level content
     * @param underLayers the hidden paper sheets peeking out around the main sheet
     */
    public PaperStackModel {
        // A copy, so a later change to the caller's Rectangle does not move the generated layers.
        // The Layer records and their vertex arrays are kept as given.
        levelBounds = new Rectangle(levelBounds);
        // Unmodifiable copy. List.copyOf throws NullPointerException for a null list or a null
        // element.
        underLayers = List.copyOf(underLayers);
    }
}
