/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It hands the layout on to libGDX's GlyphLayout.
 */
package edu.cornell.gdiac.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.Align;

/** A line of text in a font, aligned about the point it is drawn at (libGDX Align bits). */
public class TextLayout {
    final GlyphLayout glyphs = new GlyphLayout();
    BitmapFont font;
    private String text = "";
    private int alignment = Align.left | Align.top;
    private final Color color = new Color(Color.WHITE);

    public void setFont(BitmapFont font) { this.font = font; }
    public void setAlignment(int alignment) { this.alignment = alignment; }
    public void setColor(Color color) { this.color.set(color); }
    public void setText(String text) { this.text = text; }

    public void layout() {
        glyphs.setText(font, text, color, 0, Align.left, false);
    }

    /** The offset from the drawing point to the top left of the text. */
    float offsetX() {
        if (Align.isLeft(alignment)) return 0;
        return Align.isRight(alignment) ? -glyphs.width : -glyphs.width / 2;
    }

    float offsetY() {
        if (Align.isTop(alignment)) return 0;
        return Align.isBottom(alignment) ? glyphs.height : glyphs.height / 2;
    }
}
