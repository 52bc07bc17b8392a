/*
 * Computes where a tutorial panel's title and body text are drawn, and how large the panel is.
 * Text scales are tried from 1 downward in fixed steps. At each scale, the text is wrapped to the
 * column width and the panel height is grown or shrunk from its authored top-left, repeating until
 * the size settles. Two injected TextMetrics measure title and body text. The first scale whose
 * Layout fits is returned; otherwise the smallest-scale attempt is returned. Coordinates treat y
 * as growing upward, so a rectangle's top is y + height.
 */
package cs3152.Team12.recolorgame.systems.tutorial;

import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Layout solver for tutorial panel text.
 *
 * <p>The panel is resized from its authored top-left while keeping its aspect ratio, fonts are
 * only scaled down, and a gap is kept between title and body.</p>
 */
final class TutorialTextLayoutEngine {

    /**
     * Logical scales visited are 1.00, 0.95, … 0.65, which is eight attempts; a few thousandths of
     * float drift are absorbed by the loop bound and the clamp in layout.
     */
    static final float MIN_TEXT_SCALE = 0.65f;

    private static final float TEXT_SCALE_STEP = 0.05f;
    /**
     * Padding is a fraction of panel width (left, right) and height (top, bottom); a 200-wide
     * panel leaves 200 × (1 − 0.22 − 0.10) = 136 for content.
     */
    static final float PAD_LEFT_PCT = 0.22f;
    static final float PAD_RIGHT_PCT = 0.10f;
    static final float PAD_TOP_PCT = 0.08f;
    static final float PAD_BOTTOM_PCT = 0.16f;
    /**
     * Pixel gaps at visualScale 1; layoutAtScale multiplies both by the request's visualScale.
     */
    static final float TITLE_BODY_GAP = 16f;
    /**
     * Image width and gap are fractions of the whole panel width, reserved from the text column
     * only when the request has an image.
     */
    private static final float IMAGE_WIDTH_PCT = 0.28f;
    private static final float IMAGE_GAP_PCT = 0.04f;
    /**
     * Fraction of the content height kept for the image strip at the bottom of the content area.
     */
    static final float IMAGE_STRIP_HEIGHT_PCT = 0.40f;
    static final float IMAGE_STRIP_GAP = 10f;
    /**
     * Equals 0.76, the share of panel height left after top and bottom padding;
     * requiredPanelHeight divides by it to turn content height back into panel height.
     */
    private static final float CONTENT_HEIGHT_PCT = 1f - PAD_TOP_PCT - PAD_BOTTOM_PCT;
    /**
     * Height floors for a resized panel; targetPanelHeight caps them at the authored height, so
     * the floors never force growth past the authored size.
     */
    private static final float MIN_DYNAMIC_PANEL_HEIGHT = 96f;
    private static final float MIN_DYNAMIC_PANEL_HEIGHT_WIDTH_PCT = 0.22f;
    private static final float MIN_IMAGE_STRIP_PANEL_HEIGHT = 150f;
    /**
     * Upper bound on resize iterations; a pass ends the loop early once two successive panels
     * agree within 0.01.
     */
    private static final int RESIZE_PASSES = 8;

    private final TextMetrics titleMetrics;
    private final TextMetrics bodyMetrics;

    TutorialTextLayoutEngine(TextMetrics titleMetrics, TextMetrics bodyMetrics) {
        this.titleMetrics = titleMetrics;
        this.bodyMetrics = bodyMetrics;
    }

    /**
     * Each method takes the draw scale; topOffset and bottomOffset are added to a line's draw y to
     * get its visual top and bottom.
     */
    interface TextMetrics {
        float width(String text, float scale);

        float lineHeight(float scale);

        float topOffset(String sample, float scale);

        float bottomOffset(String sample, float scale);
    }

    /**
     * panelBounds is the authored rectangle, and visualScale multiplies both the text scale and
     * the pixel gaps.
     */
    record Request(Rectangle panelBounds,
                   float viewportWidth,
                   float viewportHeight,
                   String title,
                   String body,
                   boolean hasImage,
                   String imageAnchor,
                   boolean hasImageStrip,
                   float visualScale) {

        /**
         * Shorter constructors fill defaults: no image strip, anchor "right", visualScale 1.
         */
        Request(Rectangle panelBounds,
                float viewportWidth,
                float viewportHeight,
                String title,
                String body,
                boolean hasImage,
                String imageAnchor,
                boolean hasImageStrip) {
            this(panelBounds, viewportWidth, viewportHeight, title, body, hasImage, imageAnchor,
                    hasImageStrip, 1f);
        }

        Request(Rectangle panelBounds,
                float viewportWidth,
                float viewportHeight,
                String title,
                String body,
                boolean hasImage,
                String imageAnchor) {
            this(panelBounds, viewportWidth, viewportHeight, title, body, hasImage, imageAnchor, false, 1f);
        }

        Request(Rectangle panelBounds,
                float viewportWidth,
                float viewportHeight,
                String title,
                String body,
                boolean hasImage) {
            this(panelBounds, viewportWidth, viewportHeight, title, body, hasImage, "right", false, 1f);
        }

        Request {
            title = title == null ? "" : title;
            body = body == null ? "" : body;
            imageAnchor = imageAnchor == null ? "right" : imageAnchor;
            // A NaN or non-positive scale also fails the test and becomes 1.
            visualScale = visualScale > 0f ? visualScale : 1f;
        }
    }

    /**
     * textScale is the draw scale (logical × visual); the firstY values are where the first line
     * is drawn, the visual values are the block's actual extents, and the width arrays run
     * parallel to the line lists.
     */
    record Layout(Rectangle panelBounds,
                  Rectangle contentBounds,
                  List<String> titleLines,
                  List<String> bodyLines,
                  float[] titleLineWidths,
                  float[] bodyLineWidths,
                  float textScale,
                  float titleX,
                  float bodyX,
                  float titleFirstY,
                  float bodyFirstY,
                  float titleVisualTop,
                  float titleVisualBottom,
                  float bodyVisualTop,
                  float bodyVisualBottom,
                  float bodyColumnWidth,
                  boolean fitsContent) {}

    /** Resolves the output panel and text placement for the current text/media combination. */
    Layout layout(Request request) {
        // The copy keeps the caller's rectangle untouched and ensures width and height are at
        // least 1, so the aspect ratio and maxHeight never divide by zero.
        Rectangle authoredPanel = copyAuthoredPanel(request.panelBounds());
        Layout best = null;
        // The clamp keeps the last attempt at exactly MIN_TEXT_SCALE; best holds the latest
        // candidate, so a fully failing request returns the smallest-scale layout.
        for (float logicalScale = 1f; logicalScale >= MIN_TEXT_SCALE - 0.001f; logicalScale -= TEXT_SCALE_STEP) {
            Layout candidate = layoutAtScale(request, authoredPanel, Math.max(MIN_TEXT_SCALE, logicalScale));
            best = candidate;
            if (candidate.fitsContent()) {
                return candidate;
            }
        }
        return best;
    }

    /**
     * Sizes the panel for one logical scale, then places the title and body inside it and checks
     * the result against the text area.
     */
    private Layout layoutAtScale(Request request, Rectangle authoredPanel, float logicalScale) {
        float visualScale = request.visualScale();
        float drawScale = logicalScale * visualScale;
        float titleBodyGap = TITLE_BODY_GAP * visualScale;
        float imageStripGap = IMAGE_STRIP_GAP * visualScale;

        Rectangle panel = new Rectangle(authoredPanel);
        MeasuredBlocks measured = null;
        // resizeHeight starts at 1 and is only ever raised, so the panel never shrinks between
        // passes; it can end below the authored height when the text needs less.
        float resizeHeight = 1f;
        // Growing from the authored top-left, the panel stops at the viewport's bottom and right
        // edges, so text that still does not fit is scaled down instead.
        float maxHeight = Math.max(authoredPanel.height, Math.min(authoredPanel.y + authoredPanel.height,
                (request.viewportWidth() - authoredPanel.x) * authoredPanel.height / authoredPanel.width));
        // Example: authored x=100, y=50, 200×100 in a 900-wide viewport gives a width limit of 800
        // × 100 / 200 = 400 and a top limit of 150, so maxHeight is 150.
        for (int pass = 0; pass < RESIZE_PASSES; pass++) {
            // Rewrapping happens on every pass because the panel width follows its height through
            // the aspect ratio, which changes the column width and so the line breaks.
            measured = measureBlocks(request, panel, drawScale, titleBodyGap);
            float requiredTextHeight = requiredPanelHeight(measured.contentHeight(),
                    request.hasImageStrip(), imageStripGap);
            float targetHeight = targetPanelHeight(panel.width, authoredPanel.height,
                    requiredTextHeight, request.hasImageStrip(), visualScale);
            resizeHeight = Math.min(maxHeight, Math.max(resizeHeight, targetHeight));
            Rectangle next = resizeFromAuthoredTopLeft(authoredPanel, resizeHeight);
            // Stops once the resized panel matches the one just measured; if the passes run out,
            // the last resize is kept unmeasured.
            if (nearlySame(panel, next)) {
                panel = next;
                break;
            }
            panel = next;
        }

        // Measured again because, when the loop runs out of passes, the last measurement belongs
        // to the previous panel.
        measured = measureBlocks(request, panel, drawScale, titleBodyGap);
        Rectangle content = computeContent(panel);
        Rectangle textContent = computeTextContent(content, request.hasImageStrip(), imageStripGap);
        Column column = computeColumn(panel, request.hasImage(), request.imageAnchor());

        float titleX = column.x;
        // The body is centred horizontally only when there is no title; see computeBodyX.
        float bodyX = measured.bodyLines().isEmpty()
                ? column.x
                : computeBodyX(column, measured.bodyBlock(), measured.titleLines().isEmpty());

        float titleFirstY = 0f;
        float bodyFirstY = 0f;
        float titleVisualTop = 0f;
        float titleVisualBottom = 0f;
        float bodyVisualTop = 0f;
        float bodyVisualBottom = 0f;

        float contentTop = textContent.y + textContent.height;

        if (!measured.titleLines().isEmpty()) {
            // The first title line is placed so its visual top sits exactly on the top of the text
            // area.
            titleFirstY = contentTop - measured.titleBlock().topOffset();
            titleVisualTop = titleFirstY + measured.titleBlock().topOffset();
            titleVisualBottom = titleFirstY + measured.titleBlock().bottomOffset();
        }
        if (!measured.bodyLines().isEmpty()) {
            if (measured.titleLines().isEmpty()) {
                // With no title, the body is centred vertically. Example: text area y=40, height
                // 60 gives centre 70; offsets 12 and −30 give −9, so bodyFirstY is 79, with visual
                // top 91 and bottom 49 around 70.
                float blockCenter = textContent.y + textContent.height * 0.5f;
                float bodyCenterOffset = (measured.bodyBlock().topOffset()
                        + measured.bodyBlock().bottomOffset()) * 0.5f;
                bodyFirstY = blockCenter - bodyCenterOffset;
            } else {
                // With a title, the body's visual top sits one gap below the title's visual
                // bottom.
                float bodyVisualTopTarget = titleVisualBottom - titleBodyGap;
                bodyFirstY = bodyVisualTopTarget - measured.bodyBlock().topOffset();
            }
            bodyVisualTop = bodyFirstY + measured.bodyBlock().topOffset();
            bodyVisualBottom = bodyFirstY + measured.bodyBlock().bottomOffset();
        }

        // The result decides whether layout accepts this scale or tries a smaller one.
        boolean fits = fits(textContent, measured.titleLines(), measured.bodyLines(),
                titleVisualTop, titleVisualBottom, bodyVisualTop, bodyVisualBottom,
                column.width, measured.titleBlock().maxWidth(), measured.bodyBlock().maxWidth(),
                titleBodyGap);

        return new Layout(panel, content, measured.titleLines(), measured.bodyLines(),
                measured.titleBlock().lineWidths(), measured.bodyBlock().lineWidths(), drawScale,
                titleX, bodyX, titleFirstY, bodyFirstY, titleVisualTop, titleVisualBottom,
                bodyVisualTop, bodyVisualBottom, column.width, fits);
    }

    /**
     * A null panel becomes a 1×1 rectangle at the origin.
     */
    private static Rectangle copyAuthoredPanel(Rectangle authoredPanel) {
        Rectangle out = new Rectangle(authoredPanel == null ? new Rectangle(0f, 0f, 1f, 1f) : authoredPanel);
        out.width = Math.max(1f, out.width);
        out.height = Math.max(1f, out.height);
        return out;
    }

    /**
     * Wraps both texts to the column of the given panel and returns their total height; the gap
     * counts only when both title and body have lines.
     */
    private MeasuredBlocks measureBlocks(Request request, Rectangle panel, float scale,
                                         float titleBodyGap) {
        Column column = computeColumn(panel, request.hasImage(), request.imageAnchor());
        List<String> titleLines = wrapText(request.title(), titleMetrics, column.width, scale);
        List<String> bodyLines = wrapText(request.body(), bodyMetrics, column.width, scale);
        Block titleBlock = measureBlock(titleLines, titleMetrics, scale);
        Block bodyBlock = measureBlock(bodyLines, bodyMetrics, scale);

        float contentHeight = titleBlock.height();
        if (!titleLines.isEmpty() && !bodyLines.isEmpty()) {
            contentHeight += titleBodyGap;
        }
        contentHeight += bodyBlock.height();
        return new MeasuredBlocks(titleLines, bodyLines, titleBlock, bodyBlock, contentHeight);
    }

    /**
     * Inverts computeContent and computeTextContent. Example: text 76 with no strip needs 76 /
     * 0.76 = 100; with a strip and a gap of 10 it needs (86 / 0.6) / 0.76 ≈ 188.6.
     */
    private static float requiredPanelHeight(float textHeight, boolean hasImageStrip, float imageStripGap) {
        if (textHeight <= 0f) return 0f;
        float requiredContentHeight = textHeight;
        if (hasImageStrip) {
            requiredContentHeight = (textHeight + imageStripGap)
                    / (1f - IMAGE_STRIP_HEIGHT_PCT);
        }
        return requiredContentHeight / CONTENT_HEIGHT_PCT;
    }

    /**
     * Example: width 200 at scale 1 gives a floor of max(96, 44) = 96, or 150 with a strip; an
     * authored height of 120 caps that floor at 120. The result is the larger of the required
     * height and the floor, and at least 1.
     */
    private static float targetPanelHeight(float panelWidth, float authoredHeight, float requiredHeight,
                                           boolean hasImageStrip, float visualScale) {
        float floorHeight = Math.max(MIN_DYNAMIC_PANEL_HEIGHT * visualScale,
                panelWidth * MIN_DYNAMIC_PANEL_HEIGHT_WIDTH_PCT);
        if (hasImageStrip) {
            floorHeight = Math.max(floorHeight, MIN_IMAGE_STRIP_PANEL_HEIGHT * visualScale);
        }
        floorHeight = Math.min(authoredHeight, floorHeight);
        return Math.max(1f, Math.max(requiredHeight, floorHeight));
    }

    /**
     * Keeps the authored left and top edges and the aspect ratio; a 200×100 panel resized to
     * height 150 becomes 300 wide, with y lowered by the full new height.
     */
    private static Rectangle resizeFromAuthoredTopLeft(Rectangle authoredPanel, float targetHeight) {
        float height = Math.max(1f, targetHeight);
        float aspect = authoredPanel.height <= 0f ? 1f : authoredPanel.width / authoredPanel.height;
        float width = Math.max(1f, height * aspect);
        float topY = authoredPanel.y + authoredPanel.height;
        return new Rectangle(authoredPanel.x, topY - height, width, height);
    }

    /**
     * All four fields must agree within 0.01 for the resize loop to treat the panel as settled.
     */
    private static boolean nearlySame(Rectangle a, Rectangle b) {
        return Math.abs(a.x - b.x) < 0.01f
                && Math.abs(a.y - b.y) < 0.01f
                && Math.abs(a.width - b.width) < 0.01f
                && Math.abs(a.height - b.height) < 0.01f;
    }

    /**
     * Bottom padding is added to y because y grows upward; each side is kept at least 1 unit.
     */
    private static Rectangle computeContent(Rectangle panel) {
        float padLeft = panel.width * PAD_LEFT_PCT;
        float padRight = panel.width * PAD_RIGHT_PCT;
        float padTop = panel.height * PAD_TOP_PCT;
        float padBottom = panel.height * PAD_BOTTOM_PCT;
        return new Rectangle(
                panel.x + padLeft,
                panel.y + padBottom,
                Math.max(1f, panel.width - padLeft - padRight),
                Math.max(1f, panel.height - padTop - padBottom));
    }

    /**
     * The strip and its gap are taken from the bottom, leaving at least 1 unit for text. Example:
     * content height 100 with a gap of 10 reserves 50, and text runs from y + 50 with height 50.
     */
    private static Rectangle computeTextContent(Rectangle content, boolean hasImageStrip,
                                                float imageStripGap) {
        if (!hasImageStrip) return content;
        float stripHeight = content.height * IMAGE_STRIP_HEIGHT_PCT;
        float reservedHeight = Math.min(content.height - 1f, stripHeight + imageStripGap);
        float textHeight = Math.max(1f, content.height - reservedHeight);
        return new Rectangle(content.x, content.y + reservedHeight, content.width, textHeight);
    }

    /**
     * Example: a 200-wide panel has content width 136, and an image reserves 56 + 8 = 64, leaving
     * 72. "left", in any letter case, shifts the column right past the image; every other anchor
     * keeps the column at the content's left edge.
     */
    private static Column computeColumn(Rectangle panel, boolean hasImage, String imageAnchor) {
        Rectangle content = computeContent(panel);
        if (!hasImage) {
            return new Column(content.x, content.width);
        }

        float imageW = panel.width * IMAGE_WIDTH_PCT;
        float gap = panel.width * IMAGE_GAP_PCT;
        float reserved = imageW + gap;
        float width = Math.max(1f, content.width - reserved);
        if ("left".equalsIgnoreCase(imageAnchor)) {
            return new Column(content.x + reserved, width);
        }
        return new Column(content.x, width);
    }

    /**
     * The slack is clamped at zero, so a body wider than the column starts at the column's left
     * edge.
     */
    private static float computeBodyX(Column column, Block bodyBlock, boolean centerBody) {
        if (!centerBody) return column.x;
        return column.x + Math.max(0f, (column.width - bodyBlock.maxWidth()) * 0.5f);
    }

    /**
     * Passes only when each non-empty block lies vertically inside the text area, the title-body
     * gap is no smaller than required, and both widest lines fit the column, each check allowing
     * 0.01 of slack.
     */
    private boolean fits(Rectangle content,
                         List<String> titleLines,
                         List<String> bodyLines,
                         float titleVisualTop,
                         float titleVisualBottom,
                         float bodyVisualTop,
                         float bodyVisualBottom,
                         float columnWidth,
                         float titleWidth,
                         float bodyWidth,
                         float titleBodyGap) {
        float contentTop = content.y + content.height;
        if (!titleLines.isEmpty()
                && (titleVisualTop > contentTop + 0.01f || titleVisualBottom < content.y - 0.01f)) {
            return false;
        }
        if (!bodyLines.isEmpty()
                && (bodyVisualTop > contentTop + 0.01f || bodyVisualBottom < content.y - 0.01f)) {
            return false;
        }
        if (!titleLines.isEmpty() && !bodyLines.isEmpty()) {
            float gap = titleVisualBottom - bodyVisualTop;
            if (gap < titleBodyGap - 0.01f) {
                return false;
            }
        }
        return titleWidth <= columnWidth + 0.01f && bodyWidth <= columnWidth + 0.01f;
    }

    /**
     * Carriage returns are removed and blank paragraphs are dropped, so empty lines between
     * paragraphs are not kept. Words are packed greedily, and any word wider than the line is
     * split by breakWord onto lines of its own.
     */
    private List<String> wrapText(String text, TextMetrics metrics, float maxWidth, float scale) {
        if (text == null || text.isBlank()) return Collections.emptyList();

        List<String> lines = new ArrayList<>();
        String[] paragraphs = text.replace("\r", "").split("\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.isBlank()) continue;
            String[] words = paragraph.trim().split("\\s+");
            String current = "";
            for (String word : words) {
                if (metrics.width(word, scale) > maxWidth) {
                    if (!current.isEmpty()) {
                        lines.add(current);
                        current = "";
                    }
                    lines.addAll(breakWord(word, metrics, maxWidth, scale));
                    continue;
                }

                String candidate = current.isEmpty() ? word : current + " " + word;
                if (metrics.width(candidate, scale) <= maxWidth) {
                    current = candidate;
                } else {
                    if (!current.isEmpty()) {
                        lines.add(current);
                    }
                    current = word;
                }
            }
            if (!current.isEmpty()) {
                lines.add(current);
            }
        }
        return lines;
    }

    /**
     * Each piece gets at least one character even if that character alone is wider than maxWidth,
     * so the loop always advances and never yields an empty piece.
     */
    private List<String> breakWord(String word, TextMetrics metrics, float maxWidth, float scale) {
        List<String> pieces = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            String candidate = current.toString() + word.charAt(i);
            if (!current.isEmpty() && metrics.width(candidate, scale) > maxWidth) {
                pieces.add(current.toString());
                current.setLength(0);
            }
            current.append(word.charAt(i));
        }
        if (!current.isEmpty()) {
            pieces.add(current.toString());
        }
        return pieces;
    }

    /**
     * Offsets are relative to the first line's draw y. Example: 3 lines with spacing 20,
     * first-line top 15 and last-line bottom −5 give a bottom of −45 and a height of 60.
     */
    private Block measureBlock(List<String> lines, TextMetrics metrics, float scale) {
        if (lines.isEmpty()) return Block.empty();

        float spacing = metrics.lineHeight(scale);
        float topOffset = metrics.topOffset(lines.get(0), scale);
        float bottomOffset = -(lines.size() - 1) * spacing
                + metrics.bottomOffset(lines.get(lines.size() - 1), scale);
        float maxWidth = 0f;
        float[] widths = new float[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            widths[i] = metrics.width(lines.get(i), scale);
            maxWidth = Math.max(maxWidth, widths[i]);
        }
        return new Block(topOffset, bottomOffset, topOffset - bottomOffset, maxWidth, widths);
    }

    /**
     * Left edge and width of the text column used for wrapping and horizontal placement.
     */
    private record Column(float x, float width) {}

    /**
     * Wrapped lines and measurements for one panel; contentHeight includes the gap when both
     * blocks have lines.
     */
    private record MeasuredBlocks(List<String> titleLines,
                                  List<String> bodyLines,
                                  Block titleBlock,
                                  Block bodyBlock,
                                  float contentHeight) {}

    /**
     * Vertical extents of a wrapped block relative to its first line's draw y, together with its
     * widest line and per-line widths.
     */
    private record Block(float topOffset,
                         float bottomOffset,
                         float height,
                         float maxWidth,
                         float[] lineWidths) {
        /**
         * Used for an absent block, so it adds nothing to height or width.
         */
        static Block empty() {
            return new Block(0f, 0f, 0f, 0f, new float[0]);
        }
    }
}
