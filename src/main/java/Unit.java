/**
 * A brick on the board. Positions are fine units (GameState.CELL per cell); the footprint follows
 * the tile sizes the renderer draws: type 1 is 1 x 1.5 cells, type 2 is 2 x 1.5 and type 3 is
 * 2 x 3. States as SceneRenderer.buildSprites draws them: 1 bonus brick, 2 shell (the first hit
 * bares its colour), 3 plain brick of colour variant, 4 steel (level 1 once cracked), 5 brick that
 * takes level + 1 more hits, 6 ring brick. An armed brick turns its back (unbreakable) part of the
 * time.
 */
public class Unit {
    public boolean armed;
    int gridX, gridY, cellX, cellY, type, state, level, variant, width, depth;
    boolean active;
    // the state and level the layout gives, restored when the board is set up again
    int startState, startLevel;
    // offset into the turning cycle of an armed brick
    int phase;

    public int getGridX() { return gridX; }
    public int getGridY() { return gridY; }
    public int getOffsetX() { return cellX; }
    public int getOffsetY() { return cellY; }
    public int getType() { return type; }
    public int getState() { return state; }
    public int getLevel() { return level; }
    public int getVariant() { return variant; }
    public boolean isActive() { return active; }

    /** Steel does not have to go for the board to be cleared. */
    boolean counts() { return state != 4; }

    void reset() {
        state = startState;
        level = startLevel;
        active = true;
    }
}
