package cs3152.Team12.recolorgame.world;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import cs3152.Team12.recolorgame.actors.characters.Enemy;
import cs3152.Team12.recolorgame.actors.characters.Player;
import cs3152.Team12.recolorgame.actors.projectiles.SplatterAnimation;
import cs3152.Team12.recolorgame.actors.props.Checkpoint;
import cs3152.Team12.recolorgame.actors.props.Door;
import cs3152.Team12.recolorgame.actors.props.Portal;
import cs3152.Team12.recolorgame.actors.props.TutorialSign;
import cs3152.Team12.recolorgame.base.PaintColor;
import cs3152.Team12.recolorgame.core.RecolorRoot;

import edu.cornell.gdiac.assets.AssetDirectory;
import edu.cornell.gdiac.physics2.ObstacleSprite;
import edu.cornell.gdiac.util.PooledList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for all levels in the game.
 * Holds shared state (player reference, thresholds, portals, etc.).
 */
public class Level {

  /** Vertical look height for wall-match scan (multiplied by standing body vertical span). */
  private static final float WALL_MATCH_SCAN_HEIGHT_SCALE = 1.3f;

  /** Reference to Box2d world  */
  protected World world;

  /** All objects in the world. */
  protected PooledList<ObstacleSprite> sprites;

  /** All portal objects in the world. */
  private final List<Portal> portals;

  /** Checkpoints available to spawn from in this level. */
  private final List<Checkpoint> checkpoints;

  /** Splatter animations to render. */
  private final List<SplatterAnimation> splatters;

  /** Tutorial signs available in this level. */
  private final List<TutorialSign> tutorialSigns;

  /** All tiles that can be painted. */
  protected PooledList<Tile> tiles;

  /** Decorative background/foreground image layers */
  private final List<LevelImage> imageLayers;

  /** The door that goes to next level */
  protected Door goalDoor;

  /** Counts how many tile sides are paint-able. */
  protected int totalColorable;

  /** The player character */
  protected Player player;

  /** Snapshot captured at the currently active checkpoint. */
  private CheckpointSnapshot activeCheckpoint;

  /** Identifier for the currently active checkpoint. */
  private String activeCheckpointId;

  /** Snapshots for every activated checkpoint in this level instance. */
  private final Map<String, CheckpointSnapshot> checkpointSnapshots;

  /** Tracks how many contact points touch the door. */
  private final DoorContactTracker doorContactTracker;

  /** Set when a player defeat has been requested and not yet consumed. */
  private boolean playerDefeatRequested;

  /** A boolean indicating whether the player is currently in contact with the door. */
  public boolean isPlayerAtDoor = false;

  /** Amount of time that the player has been at the door. */
  public float timeAtDoor = 0;

  /** Boolean that determines if the level has been beaten or not. */
  private boolean levelBeaten = false;

  /** Constructor that loads level metadata from a JSON file. */
  public Level(JsonValue levelFormat) {
    // The no-arg constructor runs first so that every collection exists before the loader fills
    // this level.
    this();
    LevelLoader.loadLevelMetadata(this, levelFormat);
  }

  /** Constructor to initialize level metadata. */
  public Level() {
    // The asset directory is taken once at construction and is final for the life of this level.
    directory = RecolorRoot.Directory.getDirectory();
    portals = new ArrayList<Portal>();
    checkpoints = new ArrayList<>();
    splatters = new ArrayList<>();
    tutorialSigns = new ArrayList<>();
    tiles = new PooledList<Tile>();
    imageLayers = new ArrayList<>();
    sprites = new PooledList<ObstacleSprite>();
    checkpointSnapshots = new HashMap<>();
    doorContactTracker = new DoorContactTracker();
    playerDefeatRequested = false;
    totalColorable = 0;
  }


  /** Assets loaded for this level */
  protected final AssetDirectory directory;



  // ==== Goal thresholds ====
  /** Fraction of RED-colorable tiles needed to beat the level. */
  protected float[] redThreshold = { 0f, 1f };

  /** Fraction of BLUE-colorable tiles needed to beat the level. */
  protected float[] blueThreshold = { 0f, 1f };

  /** Fraction of GREEN-colorable tiles needed to beat the level. */
  protected float[] greenThreshold = { 0f, 1f };

  /** Fraction of RED-colorable tiles needed to beat the level as displayed in hud */
  protected float[] redThresholdDisplay = { 0f, 1f };

  /** Fraction of BLUE-colorable tiles needed to beat the level as displayed in hud */
  protected float[] blueThresholdDisplay = { 0f, 1f };

  /** Fraction of GREEN-colorable tiles needed to beat the level as displayed in hud */
  protected float[] greenThresholdDisplay = { 0f, 1f };

  // ==== Board dimensions ====
  /** number of tiles tall */
  protected int boardHeight;

  /** number of tiles wide */
  protected int boardWidth;

  /** level boundaries */
  protected Rectangle bounds;

  //paint percentage for each color of paint

  /** current fraction of colorable tile sides painted RED */
  private float currentRedPct = 0;

  /** current fraction of colorable tile sides painted BLUE */
  private float currentBluePct = 0;

  /** current fraction of colorable tile sides painted GREEN */
  private float currentGreenPct = 0;

  // Getters for current paint percentages
  public float getCurrentRedPct()   { return currentRedPct; }

  /**
   * Cached value, updated only by checkThreshold or checkBlueThreshold.
   */
  public float getCurrentBluePct()  { return currentBluePct; }

  public float getCurrentGreenPct() { return currentGreenPct; }

  // Getters for thresholds

  /**
   * Gets the red threshold requirement.
   *
   * @return array containing minimum and maximum red percentage requirements [min, max]
   */
  public float[] getRedThreshold() { return redThreshold; }

  /**
   * Gets the blue threshold requirement.
   *
   * @return array containing minimum and maximum blue percentage requirements [min, max]
   */
  public float[] getBlueThreshold() { return blueThreshold; }

  /**
   * Gets the green threshold requirement.
   *
   * @return array containing minimum and maximum green percentage requirements [min, max]
   */
  public float[] getGreenThreshold() { return greenThreshold; }

  /**
   * Gets the red threshold display values for the HUD.
   *
   * @return array containing minimum and maximum red percentage requirements as displayed in HUD
   */
  public float[] getRedThresholdDisplay() { return redThresholdDisplay; }

  /**
   * Gets the blue threshold display values for the HUD.
   *
   * @return array containing minimum and maximum blue percentage requirements as displayed in HUD
   */
  public float[] getBlueThresholdDisplay() { return blueThresholdDisplay; }

  /**
   * Gets the green threshold display values for the HUD.
   *
   * @return array containing minimum and maximum green percentage requirements as displayed in HUD
   */
  public float[] getGreenThresholdDisplay() { return greenThresholdDisplay; }

  /**
   * Returns a reference to the Box2D world
   *
   * @return a reference to the Box2D world
   */
  public World getWorld() {
    return world;
  }

  /**
   * Returns a reference to the asset directory for this level.
   *
   * @return a reference to load assets needed by this level
   */
  public AssetDirectory getDirectory() {
    return directory;
  }

  /**
   * Returns the level board height, in tiles.
   *
   * @return the level board height, in tiles.
   */
  public int getBoardHeight() {
    return boardHeight;
  }

  /**
   * Returns the level board width, in tiles.
   *
   * @return the level board width, in tiles.
   */
  public int getBoardWidth() {
    return boardWidth;
  }

  /**
   * Returns the bounds for this level
   *
   * @return the bounds for this level
   */
  public Rectangle getBounds() {
    return bounds;
  }

  /**
   * Returns the collection of tiles
   *
   * @return the collection of tiles
   */
  public PooledList<Tile> getTiles() {
    return tiles;
  }

  /**
   * Returns the collection of all non-tile objects in the world.
   *
   * @return collection of all non-tile objects in the world.
   */
  public PooledList<ObstacleSprite> getSprites() {
    return sprites;
  }

  /**
   * Returns a reference to the player object
   *
   * @return  a reference to the player object
   */
  public Player getPlayer() {
    return player;
  }

  public void setPlayer(Player player) {
    this.player = player;
  }

  /**
   * Returns a reference to the door object
   *
   * @return a reference to the door object
   */
  public Door getGoalDoor() {
    return goalDoor;
  }

  public void setGoalDoor(Door goalDoor) {
    this.goalDoor = goalDoor;
  }

  /**
   * Returns the live internal list, so callers' changes affect the level directly.
   */
  public List<Portal> getPortals() {
    return portals;
  }

  public List<LevelImage> getImageLayers() {
    return imageLayers;
  }

  /**
   * Adds a splatter animation to this level.
   * @param splatter the splatter animation
   */
  public void addSplatters(SplatterAnimation splatter) {
    // Null splatters are dropped. The list is not cleared here, only by resetForReload.
    if (splatter != null) splatters.add(splatter);
  }

  /**
   * Returns the stored splatter animations in this level.
   * @return active splatter animations
   */
  public List<SplatterAnimation> getSplatters() {
    return splatters;
  }

  /**
   * Marks that a player defeat should be processed.
   */
  public void requestPlayerDefeat() {
    playerDefeatRequested = true;
  }

  /**
   * Returns a reference to all registered checkpoints
   *
   * @return a reference to all registered checkpoints
   */
  public List<Checkpoint> getCheckpoints() {
    return checkpoints;
  }

  /**
   * Returns tutorial signs registered for this level.
   *
   * @return tutorial sign objects
   */
  public List<TutorialSign> getTutorialSigns() {
    return tutorialSigns;
  }

  /**
   * Registers a checkpoint to be used during gameplay
   *
   * @param checkpoint the checkpoint to register for this level.
   */
  public void registerCheckpoint(Checkpoint checkpoint) {
    // Null checkpoints are skipped, and duplicates are not filtered out.
    if (checkpoint != null) {
      this.checkpoints.add(checkpoint);
    }
  }

  /**
   * Registers a tutorial sign to be drawn and interacted with in this level.
   *
   * @param sign tutorial sign to register
   */
  public void registerTutorialSign(TutorialSign sign) {
    if (sign != null) {
      tutorialSigns.add(sign);
    }
  }

  /**
   * Activates the provided checkpoint as the player's current respawn destination
   *
   * @param checkpoint checkpoint the player just reached
   */
  public void activateCheckpoint(Checkpoint checkpoint) {
    if (checkpoint == null) return;
    // A checkpoint of lower priority than the active one is ignored. Equal or higher priority
    // replaces it, so touching the same checkpoint again takes a new snapshot and overwrites the
    // stored one under the same id.
    if (activeCheckpoint != null && checkpoint.getPriority() < activeCheckpoint.priority) {
      return;
    }

    activeCheckpoint = snapshotAtCheckpoint(checkpoint);
    checkpoint.beActivated();
    activeCheckpointId = activeCheckpoint.checkpointId;
    checkpointSnapshots.put(activeCheckpoint.checkpointId, activeCheckpoint);
  }

  /**
   * Restores board state and player state from the checkpoint
   *
   * @return true if a valid checkpoint was present and applied.
   */
  public boolean respawnFromActiveCheckpoint() {
    return restoreFromSnapshot(activeCheckpoint);
  }

  /**
   * Restores a specific checkpoint snapshot by checkpoint id.
   *
   * @param checkpointId identifier of target checkpoint
   * @return true if snapshot exists and restore succeeded
   */
  public boolean loadCheckpointById(String checkpointId) {
    if (checkpointId == null || checkpointId.isBlank()) {
      return false;
    }

    // Stored ids are trimmed, and the lookup id is not, so an id with surrounding spaces finds no
    // snapshot.
    CheckpointSnapshot snapshot = checkpointSnapshots.get(checkpointId);
    if (snapshot == null) {
      return false;
    }

    // The chosen snapshot becomes active before the restore, so it stays active even when restore
    // returns false.
    activeCheckpoint = snapshot;
    activeCheckpointId = checkpointId;
    return restoreFromSnapshot(snapshot);
  }

  /**
   * Returns menu entries for all registered checkpoints.
   *
   * @return menu entries sorted by checkpoint priority then id
   */
  public List<CheckpointMenuEntry> getCheckpointMenuEntries() {
    List<CheckpointMenuEntry> entries = new ArrayList<>();
    for (Checkpoint checkpoint : checkpoints) {
      if (checkpoint == null) continue;
      // The id is normalized the same way as at snapshot time, so the containsKey and equals
      // checks match the stored keys.
      String id = normalizeCheckpointId(checkpoint.getCheckpointId(), checkpoint.getPriority());
      boolean activated = checkpointSnapshots.containsKey(id);
      boolean active = id.equals(activeCheckpointId);
      entries.add(new CheckpointMenuEntry(id, checkpoint.getPriority(), activated, active));
    }

    // Entries are sorted by priority first, and checkpoint ids only break ties.
    entries.sort(Comparator.comparingInt(CheckpointMenuEntry::priority).thenComparing(CheckpointMenuEntry::checkpointId));
    return entries;
  }

  /**
   * Restores checkpoint state for player, tiles, enemies, and portals.
   *
   * @param snapshot checkpoint snapshot to apply
   * @return true when restore was applied
   */
  private boolean restoreFromSnapshot(CheckpointSnapshot snapshot) {
    // Nothing is changed unless the player has a live body, so a failed restore leaves tiles,
    // enemies and portals as they were.
    if (snapshot == null || player == null || player.getObstacle() == null || player.getObstacle().getBody() == null) {
      return false;
    }

    Body playerBody = player.getObstacle().getBody();
    // World state is restored before the player is placed.
    restoreTileState(snapshot);
    restoreEnemyState(snapshot);
    restorePortalState(snapshot);

    player.setPosition(snapshot.playerPosition);
    playerBody.setTransform(snapshot.playerPosition, 0f);
    playerBody.setLinearVelocity(snapshot.playerVelocity != null ? snapshot.playerVelocity : Vector2.Zero);
    playerBody.setAngularVelocity(0f);
    playerBody.setAwake(true);
    // The body ends this step at rest with zero linear velocity, whatever velocity was applied a
    // few lines above.
    player.getObstacle().getBody().setTransform(snapshot.playerPosition,0);
    player.getObstacle().getBody().setLinearVelocity(0,0);

    // Restore player color

    player  .setColor(activeCheckpoint.playerColor);
    player.setRedHealth(activeCheckpoint.playerRedPaint);
    player.setGreenHealth(activeCheckpoint.playerGreenPaint);
    player.setBlueHealth(activeCheckpoint.playerBluePaint);
    player.setFacingRight(activeCheckpoint.playerFacingRight);

    player.setColor(snapshot.playerColor);
    player.setRedHealth(snapshot.playerRedPaint);
    player.setGreenHealth(snapshot.playerGreenPaint);
    player.setBlueHealth(snapshot.playerBluePaint);
    player.setFacingRight(snapshot.playerFacingRight);
    // Contact and grounded flags are reset because the teleport does not produce the contact-end
    // events that would otherwise clear them.
    player.clearContactState();
    player.restoreFromDeathAnimation();
    player.setGrounded(true);
    // Door contact is restored from the snapshot instead of waiting for contact events at the new
    // position.
    restorePlayerDoorContactState(snapshot.playerAtDoor);
    return true;
  }

  /**
   * Returns true once after a player defeat has been requested.
   *
   * @return true when a defeat should be processed
   */
  public boolean consumePlayerDefeatRequest() {
    // Read-and-clear: several requests made before one consume are reported as a single defeat.
    boolean requested = playerDefeatRequested;
    playerDefeatRequested = false;
    return requested;
  }

  /**
   * Add a new game object to the level.
   * Ensures that its physics object is active in the world.
   *
   * @param  sprite ObstacleSprite to add
   */
  public void addSprite(ObstacleSprite sprite) {
    sprites.add(sprite);
    // The world must already be set. The sprite's physics joins whatever world is current at this
    // call.
    sprite.getObstacle().activatePhysics(world);
  }

  /**
   * Clears level state for a fresh level instantiation.
   */
  public void resetForReload() {
    if (world != null) {
      // Sprite physics is deactivated first. Then every body still in the world (tiles included)
      // is destroyed, so none survive into the next load.
      for (ObstacleSprite sprite : sprites) {
        sprite.getObstacle().deactivatePhysics(world);
      }

      // Remove all remaining bodies from the world before clearing collections
      Array<Body> bodies = new Array<>();
      world.getBodies(bodies);
      for (Body body : bodies) {
        world.destroyBody(body);
      }
    }

    timeAtDoor = 0F;
    sprites.clear();
    portals.clear();
    checkpoints.clear();
    tutorialSigns.clear();
    tiles.clear();
    splatters.clear();
    goalDoor = null;
    player = null;
    totalColorable = 0;
    // Also clears isPlayerAtDoor, so a reloaded level never starts with the player already at the
    // door.
    resetPlayerDoorContacts();
    levelBeaten = false;
    playerDefeatRequested = false;
    activeCheckpoint = null;
    activeCheckpointId = null;
    checkpointSnapshots.clear();
  }

  /**
   * Captures the current player, tile, enemy, and portal state for a checkpoint.
   *
   * @param checkpoint activated checkpoint
   * @return checkpoint snapshot payload
   */
  private CheckpointSnapshot snapshotAtCheckpoint(Checkpoint checkpoint) {
    CheckpointSnapshot snapshot = new CheckpointSnapshot();
    snapshot.checkpointId = normalizeCheckpointId(checkpoint.getCheckpointId(), checkpoint.getPriority());
    snapshot.priority = checkpoint.getPriority();
    snapshot.playerAtDoor = isPlayerAtDoor;
    // With no player, the player fields keep their defaults (null position and color, zero paint).
    if (player != null && player.getObstacle() != null) {
      Body playerBody = player.getObstacle().getBody();
      // Box2D reuses the vectors returned by getPosition and getLinearVelocity, so they are copied
      // below rather than stored directly.
      Vector2 playerPos = playerBody != null ? playerBody.getPosition() : player.getObstacle().getPosition();
      Vector2 playerVel = playerBody != null ? playerBody.getLinearVelocity() : Vector2.Zero;
      snapshot.playerPosition = new Vector2(playerPos);
      snapshot.playerVelocity = new Vector2(playerVel);
      snapshot.playerColor = player.getColor();
      snapshot.playerRedPaint = player.getRedHealth();
      snapshot.playerGreenPaint = player.getGreenHealth();
      snapshot.playerBluePaint = player.getBlueHealth();
      snapshot.playerFacingRight = player.isFacingRight();
    }

    for (Tile tile : tiles) {
      PaintSnapshot left = new PaintSnapshot(tile.getEdgeL(), tile.getVisualPaint().getTexturePos("L"));
      PaintSnapshot right = new PaintSnapshot(tile.getEdgeR(), tile.getVisualPaint().getTexturePos("R"));
      PaintSnapshot up = new PaintSnapshot(tile.getEdgeU(), tile.getVisualPaint().getTexturePos("U"));
      PaintSnapshot down = new PaintSnapshot(tile.getEdgeD(), tile.getVisualPaint().getTexturePos("D"));
      snapshot.tiles.add(new TileSnapshot(left, right, up, down));
    }

    for (ObstacleSprite sprite : sprites) {
      if (!(sprite instanceof Enemy enemy)) continue;
      if (enemy.getObstacle() == null || enemy.getObstacle().getBody() == null) continue;
      String key = enemy.getObstacle().getName();
      snapshot.enemies.put(key, EnemySnapshot.capture(enemy));
    }

    for (int index = 0; index < portals.size(); index++) {
      Portal portal = portals.get(index);
      snapshot.portalColors.put(index, portal == null ? null : portal.getColor());
    }

    return snapshot;
  }

  /**
   * A blank or null id falls back to the priority: an unnamed checkpoint of priority 3 becomes
   * "checkpoint_3". Two unnamed checkpoints with the same priority therefore share one id and one
   * stored snapshot.
   */
  private String normalizeCheckpointId(String rawId, int priority) {
    if (rawId != null && !rawId.isBlank()) {
      return rawId.trim();
    }
    return "checkpoint_" + priority;
  }

  /**
   * Restores all tile paint states to checkpoint snapshot values.
   *
   * @param snapshot checkpoint snapshot to apply
   */
  private void restoreTileState(CheckpointSnapshot snapshot) {
    int index = 0;
    for (Tile tile : tiles) {
      // Tiles are matched to snapshot entries by position in the list, so restore relies on tiles
      // keeping the order they had at capture. If the list is now longer, the extra tiles keep
      // their current paint.
      if (index >= snapshot.tiles.size()) break;
      TileSnapshot state = snapshot.tiles.get(index++);
      if (tile == null || state == null) {
        continue;
      }

      // All four edges are cleared first so that an edge unpainted at capture time ends up
      // unpainted, not left with paint added later.
      tile.clearPaintEdge("L");
      tile.clearPaintEdge("R");
      tile.clearPaintEdge("U");
      tile.clearPaintEdge("D");

      if (state.left.color != null) {
        tile.paintEdge(state.left.pos, "L", state.left.color);
      }
      if (state.right.color != null) {
        tile.paintEdge(state.right.pos, "R", state.right.color);
      }
      if (state.up.color != null) {
        tile.paintEdge(state.up.pos, "U", state.up.color);
      }
      if (state.down.color != null) {
        tile.paintEdge(state.down.pos, "D", state.down.color);
      }
    }
  }

  /**
   * Restores enemy spawn/state data matching checkpoint snapshot.
   *
   * @param snapshot checkpoint snapshot to apply
   */
  private void restoreEnemyState(CheckpointSnapshot snapshot) {
    for (ObstacleSprite sprite : sprites) {
      if (!(sprite instanceof Enemy enemy)) continue;
      if (enemy.getObstacle() == null || enemy.getObstacle().getBody() == null) continue;
      // Enemies are matched by obstacle name. If two enemies share a name, the one captured last
      // overwrites the other, and both are restored from that one entry. Enemies with no entry
      // keep their current state.
      EnemySnapshot state = snapshot.enemies.get(enemy.getObstacle().getName());
      if (state == null) {
        continue;
      }

      state.apply(enemy);
    }
  }

  /**
   * Restores dynamic portal colors to the state captured at the checkpoint.
   *
   * @param snapshot checkpoint snapshot to apply
   */
  private void restorePortalState(CheckpointSnapshot snapshot) {
    for (int index = 0; index < portals.size(); index++) {
      Portal portal = portals.get(index);
      if (portal == null || portal.isStaticPortal()) {
        continue;
      }

      // Portals are matched by list index. Static portals are never changed. A dynamic portal
      // whose index was not captured receives null from the map.
      portal.setColor(snapshot.portalColors.get(index));
    }
  }

  /**
   * Capture state for one checkpoint. Tiles are stored by tile-list index, enemies by obstacle
   * name, and portal colors by portal-list index.
   */
  private static final class CheckpointSnapshot {
    private String checkpointId;
    private int priority;
    private Vector2 playerPosition;
    private Vector2 playerVelocity;
    private PaintColor playerColor;
    private int playerRedPaint;
    private int playerGreenPaint;
    private int playerBluePaint;
    private boolean playerFacingRight;
    private boolean playerAtDoor;
    private final List<TileSnapshot> tiles = new ArrayList<>();
    private final Map<String, EnemySnapshot> enemies = new HashMap<>();
    private final Map<Integer, PaintColor> portalColors = new HashMap<>();
  }

  public record CheckpointMenuEntry(String checkpointId, int priority, boolean activated, boolean active) {}

  private record TileSnapshot(PaintSnapshot left, PaintSnapshot right, PaintSnapshot up, PaintSnapshot down) {}

  /**
   * pos is the texture position read from the tile's visual paint for that edge, and it is passed
   * back to paintEdge on restore.
   */
  private record PaintSnapshot(PaintColor color, Vector2 pos) {}

  /**
   * Holds copied vectors, so later movement of the enemy does not change the saved state.
   */
  private record EnemySnapshot(Vector2 position, Vector2 velocity, boolean disabled,
                               int absorbablePaintRemaining, boolean sprinklerActive,
                               float patrolDir, int pathIndex, int pathDirection,
                               float prevPhysicsX) {
    private static EnemySnapshot capture(Enemy enemy) {
      return new EnemySnapshot(
        new Vector2(enemy.getObstacle().getBody().getPosition()),
        new Vector2(enemy.getObstacle().getBody().getLinearVelocity()),
        enemy.isDisabled(),
        enemy.getAbsorbablePaintRemaining(),
        enemy.isSprinklerActive(),
        enemy.getPatrolDirX(),
        enemy.getPathIndex(),
        enemy.getPathDirection(),
        enemy.getPrevPhysicsX()
      );
    }

    /**
     * Body transform and velocity are set before the patrol, path and status fields are restored.
     */
    private void apply(Enemy enemy) {
      enemy.getObstacle().getBody().setTransform(position, 0f);
      enemy.getObstacle().getBody().setLinearVelocity(velocity);
      enemy.setPatrolDirX(patrolDir);
      enemy.setPathIndex(pathIndex);
      enemy.setPathDirection(pathDirection);
      enemy.setPrevPhysicsX(prevPhysicsX);
      enemy.restoreDisabledState(disabled);
      enemy.restoreAbsorbablePaintRemaining(absorbablePaintRemaining);
      enemy.restoreSprinklerState(sprinklerActive);
    }
  }
  /**
   * Counts how many tile sides are currently painted with the target color.
   * <p>
   * Each tile has four edges (left/right/up/down). A side counts only if its
   * color equals the target color.
   *
   * @param targetColor the color to test (RED/GREEN/BLUE)
   * @return number of painted tile sides matching targetColor
   */
  private int getPaintedCountByColor(PaintColor targetColor) {
    int count = 0;
    // Count each painted side (L/R/U/D) of every tile.
    for (Tile t : tiles) {
      // The explicit null check means a null target never counts unpainted edges.
      if (t.getEdgeL() != null && t.getEdgeL() == targetColor) {
        count++;
      }
      if (t.getEdgeR() != null && t.getEdgeR() == targetColor) {
        count++;
      }
      if (t.getEdgeU() != null && t.getEdgeU() == targetColor) {
        count++;
      }
      if (t.getEdgeD() != null && t.getEdgeD() == targetColor) {
        count++;
      }
    }
    return count;
  }

  /**
   * Updates currentRedPct and returns whether the RED requirement is met.
   *
   * @return true if RED coverage is within redThreshold, else false
   */
  public boolean checkRedThreshold() {
    // With no colorable sides the level cannot be completed, and this return also avoids dividing
    // by zero.
    if (totalColorable == 0) return false;
    // Coverage is a fraction of all colorable sides, not of one color's sides: 30 red sides out of
    // 120 gives 0.25, which passes for a threshold of {0.2, 0.5}.
    currentRedPct = (float) getPaintedCountByColor(PaintColor.RED) / (float) totalColorable;
    // Accept values equal to the lower/upper bound for an inclusive range check.
    return currentRedPct >= redThreshold[0] && currentRedPct <= redThreshold[1];
  }

  /**
   * Updates currentGreenPct and returns whether the GREEN requirement is met.
   *
   * @return true if GREEN coverage is within greenThreshold, else false
   */
  public boolean checkGreenThreshold() {
    if (totalColorable == 0) return false;
    currentGreenPct = (float) getPaintedCountByColor(PaintColor.GREEN) / (float) totalColorable;
    return currentGreenPct >= greenThreshold[0] && currentGreenPct <= greenThreshold[1];
  }

  /**
   * Updates currentBluePct and returns whether the BLUE requirement is met.
   *
   * @return true if BLUE coverage is within blueThreshold, else false
   */
  public boolean checkBlueThreshold() {
    if (totalColorable == 0) return false;
    currentBluePct = (float) getPaintedCountByColor(PaintColor.BLUE) / (float) totalColorable;
    return currentBluePct >= blueThreshold[0] && currentBluePct <= blueThreshold[1];
  }

  /**
   * Check whether ALL RGB threshold goals are currently satisfied.
   * <p>
   * This is only the goal-completion logic (it does not restart the level or
   * advance levels).
   *
   * @return true if the level goal is met, else false
   */
  public boolean checkThreshold() {
    // Recomputes all three cached percentages. Every color must pass its inclusive range, and the
    // default {0, 1} always passes.
    if (totalColorable == 0) return false;

    currentRedPct = (float) getPaintedCountByColor(PaintColor.RED) / (float) totalColorable;
    currentBluePct = (float) getPaintedCountByColor(PaintColor.BLUE) / (float) totalColorable;
    currentGreenPct = (float) getPaintedCountByColor(PaintColor.GREEN) / (float) totalColorable;

    boolean redOk = currentRedPct >= redThreshold[0] && currentRedPct <= redThreshold[1];
    boolean blueOk = currentBluePct >= blueThreshold[0] && currentBluePct <= blueThreshold[1];
    boolean greenOk = currentGreenPct >= greenThreshold[0] && currentGreenPct <= greenThreshold[1];

    return redOk && blueOk && greenOk;
  }

  /** Records a door contact started by the player sensor. */
  public void beginPlayerDoorContact() {
    doorContactTracker.beginContact();
    // isPlayerAtDoor is recomputed from the tracker after each change, so overlapping door
    // contacts keep it true until the last one ends.
    isPlayerAtDoor = doorContactTracker.isActive();
  }

  /** Records a door contact ended by the player sensor. */
  public void endPlayerDoorContact() {
    doorContactTracker.endContact();
    isPlayerAtDoor = doorContactTracker.isActive();
  }

  /** Clears door contact tracking for a loaded or reloaded level. */
  public void resetPlayerDoorContacts() {
    doorContactTracker.reset();
    isPlayerAtDoor = false;
  }

  /** Restores saved door contact state. */
  private void restorePlayerDoorContactState(boolean playerAtDoor) {
    doorContactTracker.restore(playerAtDoor);
    isPlayerAtDoor = doorContactTracker.isActive();
  }

  /**
   * Checks if level has been beaten.
   * <p>
   * Calculates goal paint coverage and if the goal is satisfied and the player
   * is at the goal door, play a victory animation. The level counts as beaten
   * once the player has stayed at the door long enough.
   * 
   * @return true if the level is complete and the player has touched the goal
   *         door
   */
  public boolean isLevelComplete() {
    // Requires goalDoor to be set, and it is dereferenced unconditionally. Door flags are
    // refreshed every call, even after the level is beaten.
    goalDoor.setThresholdMet(checkThreshold());
    goalDoor.setAtDoor(isPlayerAtDoor);
    // The win animation is triggered on every call while the goal is met and the player is at the
    // door. levelBeaten is only set once timeAtDoor reaches 0.7, and then stays true until
    // resetForReload.
    if (!levelBeaten && checkThreshold() && isPlayerAtDoor) {
      goalDoor.playWinAnimation();
      if (timeAtDoor >= 0.7f) levelBeaten = true;
    }
    return levelBeaten;
  }

  /**
   * True if a tile beside the player has its facing edge painted {@code currentPaintColor}.
   * <p>
   * Only tiles whose vertical distance from the player is within
   * {@link #WALL_MATCH_SCAN_HEIGHT_SCALE} times half the difference of hitbox height and width
   * are considered.
   *
   * @param checkLeft true to test the tile left of the player, false for right
   * @param currentPaintColor color that must appear on the adjacent tile's facing edge
   * @return true if matching paint is present on a nearby wall tile on that side
   */
  public boolean hasMatchingPaintOnWall(boolean checkLeft, PaintColor currentPaintColor) {
    float px = player.getObstacle().getX();
    float py = player.getObstacle().getY();
    // Scan half-height comes from the hitbox: height 2.0 and width 0.6 give (2.0 - 0.6) / 2 * 1.3
    // = 0.91, so only tiles whose center lies within 0.91 vertically of the player's center are
    // checked.
    float scanHalfH = (player.getHitboxHeight() - player.getHitboxWidth()) / 2f * WALL_MATCH_SCAN_HEIGHT_SCALE;// vertical scan half-height
    float dxMin = 0.3f;
    float dxMax = 1.8f;  // this is the max distance the player can be from the wall to be considered on a wall

    for (Tile tile : tiles) {
      float tx = tile.getObstacle().getX();
      float ty = tile.getObstacle().getY();
      if (Math.abs(ty - py) > scanHalfH) {
        continue;
      }
      // dx is how far we are from the wall -> needs to be between dxMin and dxMax for the player to be on the wall
      float dx = checkLeft ? px - tx : tx - px;
      if (dx < dxMin) {
        continue;
      }
      if (dx > dxMax) {
        continue;
      }
      // A wall on the left shows its right edge to the player, and a wall on the right shows its
      // left edge. Equality also holds for null, so a null color matches an unpainted facing edge.
      PaintColor faceEdge = checkLeft ? tile.getEdgeR() : tile.getEdgeL();
      if (faceEdge == currentPaintColor) {
        return true;
      }
    }
    return false;
  }

}
