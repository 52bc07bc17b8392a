/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.physics2;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;

/** A box of the given size with its shorter ends rounded, centred on (x, y). */
public class CapsuleObstacle extends Obstacle {
    private final float width;
    private float height;

    public CapsuleObstacle(float x, float y, float width, float height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    /** Changes the height, reshaping a live body about its centre. */
    public void setHeight(float height) {
        this.height = height;
        createFixtures();
    }

    @Override
    protected Array<Shape> createShapes() {
        boolean upright = height >= width;
        float radius = Math.min(width, height) / 2;
        float core = Math.abs(height - width) / 2;
        PolygonShape box = new PolygonShape();
        if (upright) {
            box.setAsBox(radius, Math.max(core, 0.001f));
        } else {
            box.setAsBox(Math.max(core, 0.001f), radius);
        }
        Array<Shape> shapes = Array.<Shape>with(box);
        for (int end = -1; end <= 1; end += 2) {
            CircleShape cap = new CircleShape();
            cap.setRadius(radius);
            cap.setPosition(upright ? new Vector2(0, end * core) : new Vector2(end * core, 0));
            shapes.add(cap);
        }
        return shapes;
    }
}
