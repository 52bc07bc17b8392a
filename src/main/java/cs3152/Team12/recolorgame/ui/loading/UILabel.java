/*
 * A UI element holding its text, a font asset key and loaded font, and a color and alignment that
 * default to black and left.
 */
package cs3152.Team12.recolorgame.ui.loading;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.utils.Align;

public class UILabel extends UIElement {

    public String text = "";
    public String fontAsset;

    public BitmapFont font;
    public Color color = Color.BLACK;
    public int hAlign = Align.left;

    public UILabel() {}
}
