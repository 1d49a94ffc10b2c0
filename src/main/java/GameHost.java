/** The host of the screens: switches the language table. */
public interface GameHost {
    void setLanguage(int slot);
}
