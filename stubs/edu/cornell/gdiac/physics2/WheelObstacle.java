/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.physics2;

import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;

/** A circle of the given radius, centred on (x, y). */
public class WheelObstacle extends Obstacle {
    private final float radius;

    public WheelObstacle(float x, float y, float radius) {
        super(x, y);
        this.radius = radius;
    }

    @Override
    protected Array<Shape> createShapes() {
        CircleShape circle = new CircleShape();
        circle.setRadius(radius);
        return Array.<Shape>with(circle);
    }
}
