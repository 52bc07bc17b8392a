package cs3152.Team12.recolorgame.navigation;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;

import cs3152.Team12.recolorgame.core.RecolorRoot;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.graphics.SpriteBatch;
import edu.cornell.gdiac.util.ScreenListener;

/**
 * Base of every screen of the game, holding the services they share: the game's asset
 * directory, the sprite batch and the listener that receives the screen's exits.
 */
public abstract class AbstractMode implements Screen {
    /** The game's asset directory, set here so that subclass constructors can use it at once */
    protected AssetDirectory directory = RecolorRoot.Directory.getDirectory();
    /** The sprite batch shared by all screens */
    protected SpriteBatch batch;
    /** Receives this screen's exits */
    protected ScreenListener listener;
    /** Whether this screen is the one shown */
    protected boolean active;
    /** The screen's background picture */
    protected Texture background;

    public void setScreenListener(ScreenListener listener) {
        this.listener = listener;
    }

    public void setSpriteBatch(SpriteBatch batch) {
        this.batch = batch;
    }
}
