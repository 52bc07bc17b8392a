package cs3152.Team12.recolorgame.world;

/**
 * Counts active door contacts; active while at least one contact remains.
 */
final class DoorContactTracker {
    private int activeContacts;
    
    void beginContact() {
        activeContacts++;
    }
    
    void endContact() {
        // Clamping at zero keeps an unmatched end from pushing the count negative and hiding a
        // later begin.
        activeContacts = Math.max(0, activeContacts - 1);
    }
    
    void reset() {
        activeContacts = 0;
    }
    
    void restore(boolean active) {
        // Only active or inactive survives a restore, so one endContact afterwards always
        // deactivates.
        activeContacts = active ? 1 : 0;
    }
    
    boolean isActive() {
        return activeContacts > 0;
    }
}
