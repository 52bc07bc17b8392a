/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.physics2;

import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;

/** A box of the given size, centred on (x, y). */
public class BoxObstacle extends Obstacle {
    private final float width;
    private final float height;

    public BoxObstacle(float x, float y, float width, float height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override
    protected Array<Shape> createShapes() {
        PolygonShape box = new PolygonShape();
        box.setAsBox(width / 2, height / 2);
        return Array.<Shape>with(box);
    }
}
