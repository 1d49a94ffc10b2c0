/*
 * Checks Menu's selection, value changes, scrolling and text wrapping by feeding it key codes and
 * reading back indices, values or painted pixels. Every menu shares one FontPainter made after
 * Support.init, so widths measured with it in the tests match the ones Menu lays out with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * Codes of keypad keys 2, 4, 6 and 8, the values of Canvas.KEY_NUM2 to KEY_NUM8.
     */
    private static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;
    private FontPainter font;

    @Before
    public void setUp() throws Exception {
        // Font.getDefaultFont needs the emulator device that init installs; after its first call
        // init returns at once.
        Support.init();
        font = new FontPainter(null, null, Font.getDefaultFont(), 0, -1);
    }

    private Menu menu(int count) {
        Menu m = new Menu();
        m.configure(1, count, 0);
        m.setFonts(font, font, font);
        m.setSize(176, 220);
        return m;
    }

    @Test
    public void selectionSkipsLockedItemAndWraps() {
        Menu m = menu(3);
        for (int i = 0; i < 3; i++) {
            m.insertItem(i, 1, "item " + i, (Image[]) null, 0);
        }
        // Item 1 gets state 1, the locked state that the checks below expect selection to skip.
        m.setItemState(1, 1);
        m.refresh();
        assertEquals(0, m.getSelectedIndex());
        // From item 0, DOWN passes locked item 1 and lands on 2; DOWN on the last item wraps to 0,
        // and UP on the first wraps to 2.
        m.handleKey(DOWN, 0);
        assertEquals(2, m.getSelectedIndex());
        m.handleKey(DOWN, 2);
        assertEquals(0, m.getSelectedIndex());
        m.handleKey(UP, 0);
        assertEquals(2, m.getSelectedIndex());
        // a locked item asked for is passed over too
        m.selectItem(1, 0);
        assertEquals(2, m.getSelectedIndex());
    }

    @Test
    public void leftRightChangeValueWithinRange() {
        Menu m = menu(2);
        // Item 0 starts at 4 in a 1..5 range, so RIGHT reaches 5, a second RIGHT stays at the top
        // and LEFT gives 4; the pair item goes from 0 to 1 and stays there on a second RIGHT.
        m.setStatItem(0, "volume", (Image[]) null, 1, 5, 4);
        m.setPairItem(1, 1, "off", "on", (Image[]) null, 0, 0);
        m.handleKey(RIGHT, 0);
        assertEquals(5, m.getValue(0));
        m.handleKey(RIGHT, 2);
        assertEquals(5, m.getValue(0));
        m.handleKey(LEFT, 0);
        assertEquals(4, m.getValue(0));
        m.handleKey(DOWN, 0);
        m.handleKey(RIGHT, 0);
        m.handleKey(RIGHT, 0);
        assertEquals(1, m.getValue(1));
        assertArrayEquals(new int[] {1, 0, 4}, m.getValues(0));
    }

    private static int[] pixels(Menu m) {
        Image image = Image.createImage(176, 60);
        m.paint(image.getGraphics());
        int[] rgb = new int[176 * 60];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 60);
        return rgb;
    }

    @Test
    public void upAndDownScrollThroughAnItemTallerThanTheView() {
        // as Achievements builds its description panel: one selectable item in a fixed height
        Menu m = new Menu();
        m.configure(1, 1, 1);
        m.setFonts(font, font, font);
        // The text holds the two characters backslash and n, which Menu takes as line breaks,
        // giving nine lines in a view 60 pixels high.
        m.insertItem(0, 1, "one\\ntwo\\nthree\\nfour\\nfive\\nsix\\nseven\\neight\\nnine", (Image[]) null, 0);
        m.setStyle(2);
        m.setSize(176, 60);
        int[] top = pixels(m);
        m.handleKey(DOWN, 0);
        assertFalse(Arrays.equals(top, pixels(m)));
        m.handleKey(UP, 0);
        assertArrayEquals(top, pixels(m));
    }

    @Test
    public void wrapBreaksAtWidthAtBackslashNAndInsideLongWords() {
        int w = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, Menu.wrapText("aaa bbb ccc", font, w));
        assertArrayEquals(new String[] {"aaa", "b", "", "c"}, Menu.wrapText("aaa\\nb\\n\\nc", font, w));
        // A word wider than the width is cut into pieces that fit: five m's in a width of two give
        // mm, mm, m.
        assertArrayEquals(new String[] {"mm", "mm", "m"}, Menu.wrapText("mmmmm", font, font.stringWidth("mm")));
        assertArrayEquals(new String[] {""}, Menu.wrapText("", font, w));
    }
}
