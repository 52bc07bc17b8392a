/*
 * Lays out a tutorial panel using fixed fake text metrics. The test then checks that the panel
 * stays on a 960 by 540 viewport and that the text shrinks.
 */
package cs3152.Team12.recolorgame.systems.tutorial;

import com.badlogic.gdx.math.Rectangle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The tutorial panel's layout on a viewport too small for its text. */
class TutorialTextLayoutEngineTest {
    /** Glyphs 10 wide and lines 20 high at scale 1. */
    private static final TutorialTextLayoutEngine.TextMetrics METRICS = new TutorialTextLayoutEngine.TextMetrics() {
        @Override
        public float width(String text, float scale) {
            // Each character is 10 wide, so the 1200-character body measures 12000 at scale 1, far
            // beyond the viewport.
            return text.length() * 10f * scale;
        }

        @Override
        public float lineHeight(float scale) {
            return 20f * scale;
        }

        @Override
        public float topOffset(String sample, float scale) {
            return 0f;
        }

        @Override
        public float bottomOffset(String sample, float scale) {
            return -16f * scale;
        }
    };

    @Test
    void aLongBodyOnASmallViewportIsScaledDownInsideIt() {
        TutorialTextLayoutEngine engine = new TutorialTextLayoutEngine(METRICS, METRICS);
        TutorialTextLayoutEngine.Layout layout = engine.layout(new TutorialTextLayoutEngine.Request(
                new Rectangle(100f, 200f, 400f, 200f), 960f, 540f, "Paint", "paint ".repeat(200), false));
        Rectangle panel = layout.panelBounds();
        // Only the bottom and right edges are checked.
        assertTrue(panel.y >= 0f && panel.x + panel.width <= 960f, "the panel stays on screen: " + panel);
        // The test asserts only a scale below 1 and leaves the exact value to the engine.
        assertTrue(layout.textScale() < 1f, "the text is scaled down");
    }
}
