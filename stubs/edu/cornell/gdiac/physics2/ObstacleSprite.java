/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone.
 */
package edu.cornell.gdiac.physics2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;

import edu.cornell.gdiac.graphics.SpriteBatch;

/**
 * An obstacle with a picture: the texture is drawn over the mesh, a rectangle centred on the
 * body in drawing units (physics units times the obstacle's physics units), turned with the body.
 */
public class ObstacleSprite {
    private static final float DEBUG_LINE_WIDTH = 0.04f;
    private static final int CIRCLE_SEGMENTS = 16;
    private static Texture pixel;

    protected Obstacle obstacle;
    protected Rectangle mesh = new Rectangle();
    protected Color debug = Color.YELLOW;
    private TextureRegion region;

    public ObstacleSprite() {
    }

    public Obstacle getObstacle() { return obstacle; }
    public void setObstacle(Obstacle obstacle) { this.obstacle = obstacle; }
    public Rectangle getMesh() { return mesh; }
    public void setDebugColor(Color color) { debug = color; }

    /** The picture drawn over the mesh, or null where none is set. */
    public TextureRegion getSpriteSheet() { return region; }

    public void setTexture(Texture texture) {
        region = texture == null ? null : new TextureRegion(texture);
    }

    public void setTextureRegion(TextureRegion region) {
        this.region = region;
    }

    /** The obstacle's name. */
    public String getName() {
        return obstacle == null ? "" : obstacle.getName();
    }

    /** Runs once a frame; subclasses animate here. */
    public void update(float dt) {
    }

    /** Draws the picture over the mesh at the body's position and angle. */
    public void draw(SpriteBatch batch) {
        if (obstacle == null || region == null) {
            return;
        }
        float units = obstacle.getPhysicsUnits();
        float x = obstacle.getX() * units;
        float y = obstacle.getY() * units;
        batch.draw(region, x + mesh.x, y + mesh.y, x, y, mesh.width, mesh.height, 1, 1,
                   obstacle.getAngle() * MathUtils.radiansToDegrees);
    }

    /** Draws through {@link #draw(SpriteBatch)} with the transform applied after the batch's own. */
    public void draw(SpriteBatch batch, Affine2 transform) {
        if (transform.isIdt()) {
            draw(batch);
            return;
        }
        Matrix4 previous = batch.getTransformMatrix().cpy();
        batch.setTransformMatrix(previous.cpy().mul(new Matrix4().set(transform)));
        draw(batch);
        batch.setTransformMatrix(previous);
    }

    /** Outlines each fixture of the body in the debug colour. */
    public void drawDebug(SpriteBatch batch, Affine2 transform) {
        if (obstacle == null || obstacle.getBody() == null) {
            return;
        }
        Matrix4 previous = batch.getTransformMatrix().cpy();
        if (!transform.isIdt()) {
            batch.setTransformMatrix(previous.cpy().mul(new Matrix4().set(transform)));
        }
        Color color = batch.getColor().cpy();
        batch.setColor(debug);
        float units = obstacle.getPhysicsUnits();
        for (Fixture fixture : obstacle.getBody().getFixtureList()) {
            Vector2[] outline = outline(fixture.getShape());
            for (int i = 0; i < outline.length; i++) {
                Vector2 a = obstacle.getBody().getWorldPoint(outline[i]).cpy().scl(units);
                Vector2 b = obstacle.getBody().getWorldPoint(outline[(i + 1) % outline.length]).cpy().scl(units);
                drawLine(batch, a, b, DEBUG_LINE_WIDTH * units);
            }
        }
        batch.setColor(color);
        if (!transform.isIdt()) {
            batch.setTransformMatrix(previous);
        }
    }

    /** The corners of a shape, in body coordinates. */
    private static Vector2[] outline(Shape shape) {
        if (shape instanceof PolygonShape polygon) {
            Vector2[] corners = new Vector2[polygon.getVertexCount()];
            for (int i = 0; i < corners.length; i++) {
                polygon.getVertex(i, corners[i] = new Vector2());
            }
            return corners;
        }
        if (shape instanceof ChainShape chain) {
            Vector2[] corners = new Vector2[chain.getVertexCount()];
            for (int i = 0; i < corners.length; i++) {
                chain.getVertex(i, corners[i] = new Vector2());
            }
            return corners;
        }
        CircleShape circle = (CircleShape) shape;
        Vector2[] corners = new Vector2[CIRCLE_SEGMENTS];
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            float angle = MathUtils.PI2 * i / CIRCLE_SEGMENTS;
            corners[i] = new Vector2(MathUtils.cos(angle), MathUtils.sin(angle))
                .scl(circle.getRadius()).add(circle.getPosition());
        }
        return corners;
    }

    private static void drawLine(SpriteBatch batch, Vector2 a, Vector2 b, float width) {
        if (pixel == null) {
            Pixmap white = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            white.setColor(Color.WHITE);
            white.fill();
            pixel = new Texture(white);
            white.dispose();
        }
        float length = a.dst(b);
        float angle = MathUtils.atan2(b.y - a.y, b.x - a.x) * MathUtils.radiansToDegrees;
        batch.draw(new TextureRegion(pixel), a.x, a.y - width / 2, a.x, a.y, length, width, 1, 1, angle);
    }
}
