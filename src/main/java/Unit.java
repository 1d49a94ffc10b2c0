/** A brick on the board (skeleton: filled by the GameState work). */
public class Unit {
    public boolean armed;
    public int getGridX() { return 0; }
    public int getGridY() { return 0; }
    public int getOffsetX() { return 0; }
    public int getOffsetY() { return 0; }
    public int getType() { return 0; }
    public int getState() { return 0; }
    public int getLevel() { return 0; }
    public int getVariant() { return 0; }
    public boolean isActive() { return false; }
}
