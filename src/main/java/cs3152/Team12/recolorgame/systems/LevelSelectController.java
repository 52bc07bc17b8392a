package cs3152.Team12.recolorgame.systems;

import com.badlogic.gdx.utils.JsonValue;

import edu.cornell.gdiac.assets.AssetDirectory;

import java.util.ArrayList;

/**
 * manages progression, completion, and level-data lookup.
 */
public class LevelSelectController {

    /** Current level number */
    private int currentLevelNumber;

    /**
     * The largest level number in the game
     */
    private final int maxLevel;

    /** Source of all level JSON value entries */
    private final AssetDirectory directory;

    /** Tracks completed levels (success states) */
    private final ArrayList<Integer> completedLevels;

    /** Key prefix used to resolve level entries from the directory (e.g. "level" for entries like level1). */
    private final String levelPrefix;

    /**
     * Creates a level-select controller bound to a prefixed level set and configured max-level key.
     *
     * @param directory asset directory containing constants and level JSON entries
     * @param levelPrefix prefix used to resolve level entries (e.g. "level" or "tut_level")
     * @param maxLevelKey key in constants.json containing the max level (usually int)
     */
    public LevelSelectController(AssetDirectory directory, String levelPrefix, String maxLevelKey) {
        // Level numbers start at 1.
        this.currentLevelNumber = 1;
        this.directory = directory;
        this.levelPrefix = levelPrefix;
        JsonValue constants = directory.getEntry("constants", JsonValue.class);
        // If constants is missing or lacks the key, maxLevel falls back to 1, which allows a
        // single level.
        this.maxLevel = constants != null && constants.has(maxLevelKey) ? constants.getInt(maxLevelKey) : 1;
        this.completedLevels = new ArrayList<>();
    }

    /**
     * Returns configured max level number from constants.
     *
     * @return the max levels
     */
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Advances to the next level and marks completion for the level.
     *
     * @param gameModeLevelNumber level number reported by current game-mode state
     * @return true when advancement is allowed; false when max level is exceeded
     */
    public boolean goToNextLevel(int gameModeLevelNumber) {
        // Leaving the last level returns false, and that level is not recorded as completed here.
        // If the game-mode number differs from the tracked one, this returns true without
        // advancing or recording anything.
        if (checkMaxLevel(currentLevelNumber + 1)) {
            return false;
        } else {
            if (gameModeLevelNumber == currentLevelNumber) {
                // The contains check prevents duplicate entries when a level is finished again.
                if (!completedLevels.contains(currentLevelNumber)) {
                    completedLevels.add(currentLevelNumber);
                }
                currentLevelNumber++;
            }
            return true;
        }
    }

    /**
     * Returns the list of completed level numbers.
     * 
     * @return the levelsCompleted
     */
    public ArrayList<Integer> getCompletedLevels() {
        // This returns the live list, so any changes the caller makes affect this controller.
        return completedLevels;
    }

    /**
     * Moves to previous level if possible.
     *
     * @param gameModeLevelNumber level number reported by current game-mode state
     * @return true when navigation succeeds; false when already at first level
     */
    public boolean goToPrevLevel(int gameModeLevelNumber) {
        if (currentLevelNumber <= 1) {
            return false;
        } else {
            // As in goToNextLevel, a mismatched number leaves the level unchanged but still
            // returns true.
            if (gameModeLevelNumber == currentLevelNumber) {
                currentLevelNumber--;
            }
            return true;
        }
    }

    /**
     * Returns whether a target level number exceeds configured max level.
     *
     * @param levelToCheck candidate level number
     * @return true when levelToCheck > maxLevel
     */
    private boolean checkMaxLevel(int levelToCheck) {
        return maxLevel < levelToCheck;
    }

    // GETTERS FOR LEVEL DATA

    /**
     * Retrieves the current level number
     *
     * @return the current level #
     */
    public int getCurrentLevelNumber() {
        return currentLevelNumber;
    }

    // SETTERS FOR LOAD DATA

    /**
     * Sets the current level number
     *
     * @param currentLevelNumber the new level number
     */
    public void setCurrentLevelNumber(int currentLevelNumber) {
        // No range check is done, so values outside 1 to maxLevel are stored as given.
        this.currentLevelNumber = currentLevelNumber;
    }

    /** Returns the JSON value for current level number */
    public JsonValue getCurrentLevelData() {
        // For example, prefix "level" with level 3 gives the entry name "level3".
        String levelName = levelPrefix + currentLevelNumber;
        return directory.getEntry(levelName, JsonValue.class);
    }

}
