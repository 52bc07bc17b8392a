/*
 * Holds the content of a tutorial popup tied to a rectangle in the world. It stores the title,
 * body, image paths, image labels and display hints. The constructor fills in defaults for missing
 * text and anchor, copies the bounds and wraps the lists as read-only. The sign draws nothing
 * itself, so other code has to read these fields to show the popup.
 */
package cs3152.Team12.recolorgame.actors.props;

import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Rectangle;

import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.physics2.ObstacleSprite;

import java.util.Collections;
import java.util.List;

/**
 * Marker object capturing the tutorial popup instructions and optional image hints for a region of the level.
 */
public class TutorialSign extends ObstacleSprite {
    private final Rectangle worldBounds;
    private final String title;
    private final String body;
    private final String imagePath;
    private final String imageAnchor;
    private final String accentColor;
    private final List<String> imagePaths;
    private final List<String> imageLabels;

    public TutorialSign(Rectangle worldBounds, String title, String body, String imagePath, String imageAnchor,
                        String accentColor, List<String> imagePaths, List<String> imageLabels) {
        // The bounds are copied, so the caller's Rectangle can be reused without moving the sign.
        this.worldBounds = new Rectangle(worldBounds);
        this.title = title == null ? "" : title;
        this.body = body == null ? "" : body;
        this.imagePath = imagePath;
        // A null anchor defaults to "right", and null title or body become empty strings, so the
        // getters never return null for these three.
        this.imageAnchor = imageAnchor == null ? "right" : imageAnchor;
        this.accentColor = accentColor;
        // Null lists become empty lists. Otherwise the lists are read-only views, so callers
        // cannot change them through this sign, but later edits to the original lists still show
        // through.
        this.imagePaths = imagePaths == null ? Collections.emptyList() : Collections.unmodifiableList(imagePaths);
        this.imageLabels = imageLabels == null ? Collections.emptyList() : Collections.unmodifiableList(imageLabels);
    }

    /**
     * Returns the internal rectangle itself, not a copy.
     */
    public Rectangle getWorldBounds() {
        return worldBounds;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageAnchor() {
        return imageAnchor;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public List<String> getImagePaths() {
        return imagePaths;
    }

    public List<String> getImageLabels() {
        return imageLabels;
    }

    @Override
    public void draw(SpriteBatch batch, Affine2 global) {
        // Tutorial signs do not render directly.
    }
}
