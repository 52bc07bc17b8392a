/*
 * A UI element that also carries an integer image id.
 */
package cs3152.Team12.recolorgame.ui.loading;

public class UIImage extends UIElement {
    public int imageID;

    public UIImage() {}

}
