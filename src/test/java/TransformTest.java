import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TransformTest {
    @Test
    public void smoke() {
        Support.init();
        Image img = Image.createImage(4, 4);
        assertEquals(4, img.getWidth());
    }
}
