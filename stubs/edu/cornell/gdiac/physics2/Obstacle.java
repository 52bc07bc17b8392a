/*
 * Stand-in for the edu.cornell.gdiac course library, which no registry serves,
 * written from this project's calls alone. It hands the simulation to Box2D.
 */
package edu.cornell.gdiac.physics2;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

/**
 * A body's settings, kept before and after its Box2D body exists. While the body exists, the
 * settings are read from and written to it.
 */
public abstract class Obstacle {
    protected final BodyDef bodyDef = new BodyDef();
    protected final FixtureDef fixtureDef = new FixtureDef();
    protected Body body;
    /** The fixtures of this obstacle's own shape; other fixtures on the body are left alone. */
    private final Array<Fixture> fixtures = new Array<>();
    private String name = "";
    private Object userData;
    private float physicsUnits = 1f;
    private boolean removed;

    protected Obstacle(float x, float y) {
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(x, y);
        fixtureDef.density = 1f;
    }

    /** The shapes of this obstacle, centred on the body; the caller disposes them. */
    protected abstract Array<Shape> createShapes();

    /** Creates the body and its fixtures in the world. */
    public boolean activatePhysics(World world) {
        if (body != null) {
            return true;
        }
        body = world.createBody(bodyDef);
        body.setUserData(userData);
        createFixtures();
        return true;
    }

    /** Destroys the body, keeping its last state in the settings. */
    public void deactivatePhysics(World world) {
        if (body == null) {
            return;
        }
        bodyDef.position.set(body.getPosition());
        bodyDef.angle = body.getAngle();
        bodyDef.linearVelocity.set(body.getLinearVelocity());
        bodyDef.angularVelocity = body.getAngularVelocity();
        world.destroyBody(body);
        body = null;
        fixtures.clear();
    }

    /** Replaces this obstacle's own fixtures on a live body, after a change of shape. */
    protected void createFixtures() {
        if (body == null) {
            return;
        }
        for (Fixture fixture : fixtures) {
            body.destroyFixture(fixture);
        }
        fixtures.clear();
        for (Shape shape : createShapes()) {
            fixtureDef.shape = shape;
            fixtures.add(body.createFixture(fixtureDef));
            shape.dispose();
        }
        fixtureDef.shape = null;
    }

    /** Runs once a step; the body already moves itself. */
    public void update(float dt) {
    }

    public Body getBody() { return body; }

    public Vector2 getPosition() { return body != null ? body.getPosition() : bodyDef.position; }
    public float getX() { return getPosition().x; }
    public float getY() { return getPosition().y; }

    public void setPosition(float x, float y) {
        bodyDef.position.set(x, y);
        if (body != null) {
            body.setTransform(x, y, body.getAngle());
        }
    }

    public float getAngle() { return body != null ? body.getAngle() : bodyDef.angle; }

    public void setAngle(float angle) {
        bodyDef.angle = angle;
        if (body != null) {
            body.setTransform(body.getPosition(), angle);
        }
    }

    public Vector2 getLinearVelocity() { return body != null ? body.getLinearVelocity() : bodyDef.linearVelocity; }

    public void setVX(float vx) {
        bodyDef.linearVelocity.x = vx;
        if (body != null) {
            body.setLinearVelocity(vx, body.getLinearVelocity().y);
        }
    }

    public void setVY(float vy) {
        bodyDef.linearVelocity.y = vy;
        if (body != null) {
            body.setLinearVelocity(body.getLinearVelocity().x, vy);
        }
    }

    public void setBodyType(BodyDef.BodyType type) {
        bodyDef.type = type;
        if (body != null) {
            body.setType(type);
        }
    }

    public void setBullet(boolean bullet) {
        bodyDef.bullet = bullet;
        if (body != null) {
            body.setBullet(bullet);
        }
    }

    public void setGravityScale(float scale) {
        bodyDef.gravityScale = scale;
        if (body != null) {
            body.setGravityScale(scale);
        }
    }

    public void setLinearDamping(float damping) {
        bodyDef.linearDamping = damping;
        if (body != null) {
            body.setLinearDamping(damping);
        }
    }

    public void setDensity(float density) {
        fixtureDef.density = density;
        for (Fixture fixture : fixtures) {
            fixture.setDensity(density);
        }
        if (body != null) {
            body.resetMassData();
        }
    }

    public void setFriction(float friction) {
        fixtureDef.friction = friction;
        for (Fixture fixture : fixtures) {
            fixture.setFriction(friction);
        }
    }

    public void setRestitution(float restitution) {
        fixtureDef.restitution = restitution;
        for (Fixture fixture : fixtures) {
            fixture.setRestitution(restitution);
        }
    }

    public void setSensor(boolean sensor) {
        fixtureDef.isSensor = sensor;
        for (Fixture fixture : fixtures) {
            fixture.setSensor(sensor);
        }
    }

    /** The object that Body.getUserData() gives back: the sprite that owns this obstacle. */
    public void setUserData(Object userData) {
        this.userData = userData;
        if (body != null) {
            body.setUserData(userData);
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** Drawing units (pixels) per physics unit. */
    public float getPhysicsUnits() { return physicsUnits; }
    public void setPhysicsUnits(float units) { this.physicsUnits = units; }

    public boolean isRemoved() { return removed; }
    public void markRemoved(boolean removed) { this.removed = removed; }
}
