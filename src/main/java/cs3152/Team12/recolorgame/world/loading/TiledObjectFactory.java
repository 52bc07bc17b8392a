/*
 * Contract for building level objects from one Tiled object, selected by its key through
 * ObjectFactoryRegistry.
 */
package cs3152.Team12.recolorgame.world.loading;

import com.badlogic.gdx.utils.JsonValue;

public interface TiledObjectFactory {
    String key();
    void create(TiledLoadContext context,
                JsonValue objectLayer,
                JsonValue objectNode,
                int tileGid,
                int objectIndex);
}
