package cs3152.Team12.recolorgame.systems.tutorial;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.actors.props.TutorialSign;
import cs3152.Team12.recolorgame.world.Level;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the tutorial sign that the player stands in, as a panel with its title, body and images
 * above the sign. The interact key hides the sign the player stands in, or shows it again.
 */
public class TutorialController {
    /** Panel width as a fraction of the screen width, before the zoom scale */
    private static final float PANEL_WIDTH_PCT = 0.36f;
    /** Panel height as a fraction of its width, before the text grows it */
    private static final float PANEL_ASPECT = 0.34f;
    /** Gap between the sign's top and the panel, in screen pixels */
    private static final float PANEL_GAP = 16f;
    private static final float BORDER = 4f;
    private static final Color PAPER = new Color(0.96f, 0.94f, 0.88f, 0.94f);
    private static final Color INK = new Color(0.12f, 0.11f, 0.10f, 1f);

    private final BitmapFont titleFont;
    private final BitmapFont bodyFont;
    private final TutorialTextLayoutEngine layoutEngine;
    private final AssetDirectory directory;
    private final Texture pixel;
    /** Images read from files rather than the directory, disposed with this controller */
    private final Map<String, Texture> loadedImages = new HashMap<>();
    private final Set<TutorialSign> hiddenSigns = new HashSet<>();
    private final GlyphLayout glyphs = new GlyphLayout();
    private TutorialSign activeSign;

    public TutorialController(AssetDirectory directory) {
        this.directory = directory;
        titleFont = directory.getEntry("conformity", BitmapFont.class);
        BitmapFont body = directory.getEntry("shared-retro", BitmapFont.class);
        bodyFont = body != null ? body : titleFont;
        layoutEngine = new TutorialTextLayoutEngine(metricsOf(titleFont), metricsOf(bodyFont));
        Pixmap white = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        white.setColor(Color.WHITE);
        white.fill();
        pixel = new Texture(white);
        white.dispose();
    }

    /** Measures text in a font; sizes are those of the font scaled by the given scale. */
    private TutorialTextLayoutEngine.TextMetrics metricsOf(BitmapFont font) {
        return new TutorialTextLayoutEngine.TextMetrics() {
            @Override
            public float width(String text, float scale) {
                glyphs.setText(font, text);
                return glyphs.width * scale / font.getData().scaleX;
            }

            @Override
            public float lineHeight(float scale) {
                return font.getLineHeight() * scale / font.getData().scaleY;
            }

            @Override
            public float topOffset(String sample, float scale) {
                return font.getCapHeight() * scale / font.getData().scaleY;
            }

            @Override
            public float bottomOffset(String sample, float scale) {
                return font.getDescent() * scale / font.getData().scaleY;
            }
        };
    }

    /** Forgets the signs of the previous level. */
    public void resetForLevel() {
        activeSign = null;
        hiddenSigns.clear();
    }

    /** Finds the sign whose bounds hold the player. */
    public void update(Level level) {
        activeSign = null;
        Player player = level == null ? null : level.getPlayer();
        if (player == null || player.getObstacle() == null) {
            return;
        }
        Vector2 position = player.getObstacle().getPosition();
        for (TutorialSign sign : level.getTutorialSigns()) {
            if (sign.getWorldBounds().contains(position)) {
                activeSign = sign;
                return;
            }
        }
    }

    /** Hides the sign the player stands in, or shows it again. */
    public void handleInteract(Level level) {
        update(level);
        if (activeSign != null && !hiddenSigns.remove(activeSign)) {
            hiddenSigns.add(activeSign);
        }
    }

    /**
     * Draws the panel of the sign the player stands in, in screen pixels with the batch begun,
     * above the sign as the camera sees it and sized with the camera zoom.
     */
    public void draw(SpriteBatch batch, float screenWidth, float screenHeight, Level level,
                     OrthographicCamera camera, Vector2 scale, float visualScale) {
        TutorialSign sign = activeSign;
        if (sign == null || hiddenSigns.contains(sign) || titleFont == null) {
            return;
        }
        Rectangle bounds = sign.getWorldBounds();
        Vector3 anchor = camera.project(new Vector3((bounds.x + bounds.width / 2f) * scale.x,
                (bounds.y + bounds.height) * scale.y, 0f), 0, 0, screenWidth, screenHeight);

        float panelW = Math.min(screenWidth * 0.9f, screenWidth * PANEL_WIDTH_PCT * visualScale);
        float panelH = panelW * PANEL_ASPECT;
        float panelX = MathUtils.clamp(anchor.x - panelW / 2f, 0f, Math.max(0f, screenWidth - panelW));
        float panelY = MathUtils.clamp(anchor.y + PANEL_GAP, 0f, Math.max(0f, screenHeight - panelH));

        Texture image = imageOf(sign.getImagePath());
        List<String> stripPaths = sign.getImagePaths();
        TutorialTextLayoutEngine.Layout layout = layoutEngine.layout(new TutorialTextLayoutEngine.Request(
                new Rectangle(panelX, panelY, panelW, panelH), screenWidth, screenHeight,
                sign.getTitle(), sign.getBody(), image != null, sign.getImageAnchor(),
                !stripPaths.isEmpty(), visualScale));
        Rectangle panel = layout.panelBounds();

        Color accent = accentOf(sign.getAccentColor());
        batch.setColor(accent);
        batch.draw(pixel, panel.x - BORDER, panel.y - BORDER, panel.width + 2 * BORDER, panel.height + 2 * BORDER);
        batch.setColor(PAPER);
        batch.draw(pixel, panel.x, panel.y, panel.width, panel.height);
        batch.setColor(Color.WHITE);

        drawLines(batch, titleFont, layout.titleLines(), layout.titleX(), layout.titleFirstY(), layout.textScale());
        drawLines(batch, bodyFont, layout.bodyLines(), layout.bodyX(), layout.bodyFirstY(), layout.textScale());

        Rectangle content = layout.contentBounds();
        if (image != null) {
            float size = Math.min(panel.width * 0.28f, content.height);
            float x = "left".equalsIgnoreCase(sign.getImageAnchor())
                    ? content.x : content.x + content.width - size;
            batch.draw(image, x, content.y + content.height - size, size, size);
        }
        drawStrip(batch, sign, content, layout.textScale());
    }

    /** Draws the row of images at the bottom of the content, each with its label beneath. */
    private void drawStrip(SpriteBatch batch, TutorialSign sign, Rectangle content, float textScale) {
        List<String> paths = sign.getImagePaths();
        if (paths.isEmpty()) {
            return;
        }
        float stripH = content.height * TutorialTextLayoutEngine.IMAGE_STRIP_HEIGHT_PCT;
        float cellW = content.width / paths.size();
        float labelH = bodyFont.getLineHeight() * textScale;
        float size = Math.max(1f, Math.min(cellW - TutorialTextLayoutEngine.IMAGE_STRIP_GAP, stripH - labelH));
        for (int i = 0; i < paths.size(); i++) {
            float cellX = content.x + i * cellW;
            Texture image = imageOf(paths.get(i));
            if (image != null) {
                batch.draw(image, cellX + (cellW - size) / 2f, content.y + labelH, size, size);
            }
            if (i < sign.getImageLabels().size()) {
                String label = sign.getImageLabels().get(i);
                bodyFont.getData().setScale(textScale);
                glyphs.setText(bodyFont, label);
                bodyFont.setColor(INK);
                bodyFont.draw(batch, label, cellX + (cellW - glyphs.width) / 2f, content.y + labelH);
                bodyFont.setColor(Color.WHITE);
                bodyFont.getData().setScale(1f);
            }
        }
    }

    /** Draws lines from the first baseline down, one line height apart. */
    private void drawLines(SpriteBatch batch, BitmapFont font, List<String> lines, float x, float firstBaseline, float textScale) {
        font.getData().setScale(textScale);
        font.setColor(INK);
        float y = firstBaseline + font.getCapHeight();
        for (String line : lines) {
            font.draw(batch, line, x, y);
            y -= font.getLineHeight();
        }
        font.setColor(Color.WHITE);
        font.getData().setScale(1f);
    }

    private static Color accentOf(String hex) {
        if (hex == null || hex.isBlank()) {
            return INK;
        }
        try {
            return Color.valueOf(hex.trim());
        } catch (RuntimeException badColor) {
            return INK;
        }
    }

    /** The image of a path: a directory key, else a file read once; null where there is none. */
    private Texture imageOf(String path) {
        if (path == null || path.isBlank()) {
            return null;
        }
        Texture texture = directory.getEntry(path, Texture.class);
        if (texture != null) {
            return texture;
        }
        if (!loadedImages.containsKey(path)) {
            FileHandle file = Gdx.files.internal(path);
            loadedImages.put(path, file.exists() ? new Texture(file) : null);
        }
        return loadedImages.get(path);
    }

    public void dispose() {
        for (Texture texture : loadedImages.values()) {
            if (texture != null) {
                texture.dispose();
            }
        }
        loadedImages.clear();
        pixel.dispose();
    }
}
