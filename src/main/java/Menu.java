import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The widget every screen uses: a title and a column of items, drawn with plain Graphics calls.
 * <p>
 * configure(flags, count, lineFlags) empties the menu to count item slots (an item set at a higher
 * index adds slots). flags bit 0 (1): the items can be selected (up/down move a highlight bar);
 * 0: display only, getSelectedIndex() is -1. lineFlags bit 0 (1): items are centred, across and,
 * when they fit, down the space under the title; bit 1 (2): the menu draws its own white box with
 * a black frame. Style, fonts, spacing and bounds survive configure.
 * <p>
 * Title: addItem(text, image, id) (ItemList's title setter) and setTitleMesh(text, mesh, flags);
 * each replaces the title; image or mesh are drawn centred above the text; id and flags are not
 * interpreted. Items, one per slot index; an empty slot takes no space:
 * <ul>
 * <li>insertItem(index, id, text, icons, flags), setItemMesh(index, id, text, mesh, flags): a text
 * row, icons (or mesh) left of the (wrapped) text; flags is not interpreted.</li>
 * <li>setDetailItem(index, label, leftIcons, rightLabels, rightImages, id) and the Mesh form
 * (leftIcon, rightIcon): label on the left, then on the right, right-aligned, the right mesh and
 * for each i rightImages[i] followed by rightLabels[i].</li>
 * <li>setStatItem(index, label, icons, id, width, value) and the Mesh form: a value 0..width, drawn
 * as width boxes with value of them filled; LEFT/RIGHT change it by one, clamped.</li>
 * <li>setPairItem(index, id, leftLabel, rightLabel, icons, value, flags) and the Mesh form: a
 * two-choice value, 0 shows leftLabel and 1 rightLabel between arrows; LEFT sets 0, RIGHT 1;
 * flags is not interpreted.</li>
 * </ul>
 * Per item: id, state (1 locked: greyed, never selected; other values normal) and value
 * (setItemValue/getValue; clamped to the range of stat and pair rows). ItemList.getValues(index)
 * is {id, state, value} (null for an empty slot); setValue(index, key, value) sets entry key of
 * that array (0 id, 1 state, 2 value).
 * <p>
 * Keys: handleKey(keyCode, type) acts on type 0 (press) and 2 (repeat): UP/DOWN (50/56 after
 * Engine.getKeyAction) select the previous/next unlocked item, wrapping (in a selected item taller
 * than the view they first scroll through it a line at a time); LEFT/RIGHT (52/54) change
 * the selected item's value. FIRE is left to the caller (getSelectedIndex). selectItem(index,
 * flags) selects (flags not interpreted); an absent or locked choice moves on to the next
 * selectable item. The item area scrolls to keep the selection visible; a bar on the right shows
 * the scroll position. The highlight bar is drawn when more than one item can be selected.
 * <p>
 * Styles (setStyle): 0 plain, nothing behind the text; 2 over 3D screens: also no background, the
 * highlight is a frame instead of a filled bar; 4 and 5: full-screen dialogs (WallScreen sizes
 * them with getPreferredWidth/Height and centres them), drawn as a white box with a black frame.
 * clear() only resets the selection and scroll (MenuManager clears its menu after building it);
 * dispose() drops the content.
 */
public class Menu implements Presenter, ItemList {
    private static final int TEXT = 0, DETAIL = 1, STAT = 2, PAIR = 3;
    private static final int MARGIN = 4, PAD = 2, GAP = 4, BAR = 3;
    private static final int GREY = 0x808080, LIGHT = 0xC0C0C0, HIGHLIGHT = 0xC8D8F0;

    private static class Item {
        int type, id, state, value, range;
        String text, right;
        Image[] icons, rightImages;
        String[] rightLabels;
        MeshData mesh, rightMesh;
        // layout: wrapped text, top within the item area, height
        String[] lines;
        int y, h;
    }

    private int flags, lineFlags;
    private String titleText;
    private Image titleImage;
    private MeshData titleMesh;
    private String[] titleLines;
    private Item[] items = new Item[0];
    private int selected = -1;
    private int scroll;
    private int style;
    private int spacing = 2;
    private int x, y, width, height;
    private FontPainter titleFont, itemFont, selectedFont;
    private boolean dirty = true;
    // layout results
    private int areaY, areaH, contentH, selectable;
    private boolean scrolling;

    public void configure(int flags, int count, int lineFlags) {
        this.flags = flags;
        this.lineFlags = lineFlags;
        titleText = null;
        titleImage = null;
        titleMesh = null;
        items = new Item[count];
        selected = -1;
        scroll = 0;
        dirty = true;
    }

    public void setValue(int index, int key, int value) {
        Item it = get(index);
        if (it == null) return;
        if (key == 0) it.id = value;
        else if (key == 1) setItemState(index, value);
        else if (key == 2) setItemValue(index, value);
    }

    public void moveItem(int from, int to) {
        Item it = get(from);
        if (it == null || to < 0) return;
        slot(to);
        int step = to > from ? 1 : -1;
        for (int i = from; i != to; i += step) {
            items[i] = items[i + step];
        }
        items[to] = it;
        if (selected == from) selected = to;
        dirty = true;
    }

    public void clear() {
        selected = -1;
        scroll = 0;
        dirty = true;
    }

    public void selectItem(int index, int flags) {
        selected = index;
        dirty = true;
    }

    public void addItem(String text, Image icon, int id) {
        titleText = text;
        titleImage = icon;
        titleMesh = null;
        dirty = true;
    }

    public void insertItem(int index, int id, String text, Image icons[], int flags) {
        Item it = put(index, TEXT, id, text);
        it.icons = icons;
    }

    public void paint(Graphics g, int px, int py) {
        if (dirty) layout();
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (style == 4 || style == 5 || (lineFlags & 2) != 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(px, py, width, height);
            g.setColor(0);
            g.drawRect(px, py, width - 1, height - 1);
        }
        int cx = px + (width >> 1);
        int ty = py + MARGIN;
        if (titleImage != null) {
            g.drawImage(titleImage, cx, ty, Graphics.TOP | Graphics.HCENTER);
            ty += titleImage.getHeight();
        }
        if (titleMesh != null) {
            titleMesh.draw(g, cx - (titleMesh.getWidth() >> 1) + titleMesh.getOffsetX(), ty + titleMesh.getOffsetY());
            ty += titleMesh.getHeight();
        }
        if (titleLines != null) {
            FontPainter tf = titleFont();
            for (int i = 0; i < titleLines.length; i++) {
                tf.drawString(g, titleLines[i], cx, ty, Graphics.TOP | Graphics.HCENTER);
                ty += tf.getHeight();
            }
        }
        int top = py + areaY;
        int rw = width - 2 * MARGIN;
        int oy = top - scroll;
        if (!scrolling && (lineFlags & 1) != 0) oy += (areaH - contentH) >> 1;
        g.clipRect(px, top, width, areaH);
        for (int i = 0; i < items.length; i++) {
            Item it = items[i];
            if (it != null && oy + it.y + it.h > top && oy + it.y < top + areaH) {
                drawRow(g, it, i == selected && selectable > 1, px + MARGIN, oy + it.y, rw);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (scrolling) {
            // in the right margin, inside the frame
            int bx = px + width - MARGIN;
            g.setColor(LIGHT);
            g.fillRect(bx, top, BAR, areaH);
            int th = Math.max(4, areaH * areaH / contentH);
            g.setColor(0);
            g.fillRect(bx, top + scroll * (areaH - th) / (contentH - areaH), BAR, th);
        }
    }

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    public int[] getValues(int index) {
        Item it = get(index);
        return it == null ? null : new int[] {it.id, it.state, it.value};
    }

    public void handleKey(int key, int type) {
        if (type != 0 && type != 2) return;
        if (dirty) layout();
        int action = Engine.getKeyAction(key);
        if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8) {
            if ((flags & 1) == 0 || items.length == 0) return;
            int n = items.length;
            int dir = action == Canvas.KEY_NUM2 ? -1 : 1;
            // within a selected item taller than the view, up/down scroll it a line at a time
            Item it = get(selected);
            if (scrolling && it != null && it.h > areaH) {
                int before = scroll;
                scroll += dir * lineHeight();
                showSelected();
                if (scroll != before) return;
            }
            int from = selected >= 0 ? selected : (dir > 0 ? n - 1 : 0);
            for (int k = 1; k <= n; k++) {
                int j = ((from + dir * k) % n + n) % n;
                if (canSelect(j)) {
                    selected = j;
                    showSelected();
                    return;
                }
            }
        } else if ((action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6) && selected >= 0) {
            Item it = items[selected];
            if (it.range > 0) setItemValue(selected, it.value + (action == Canvas.KEY_NUM4 ? -1 : 1));
        }
    }

    public void setTitleMesh(String title, MeshData icon, int flags) {
        titleText = title;
        titleImage = null;
        titleMesh = icon;
        dirty = true;
    }

    public void setItemMesh(int index, int id, String text, MeshData icon, int flags) {
        Item it = put(index, TEXT, id, text);
        it.mesh = icon;
    }

    public void setDetailItem(int index, String label, Image[] leftIcons, String[] rightLabels, Image[] rightImages, int id) {
        Item it = put(index, DETAIL, id, label);
        it.icons = leftIcons;
        it.rightLabels = rightLabels;
        it.rightImages = rightImages;
    }

    public void setDetailItemMesh(int index, String label, MeshData leftIcon, String[] rightLabels, MeshData rightIcon, int id) {
        Item it = put(index, DETAIL, id, label);
        it.mesh = leftIcon;
        it.rightLabels = rightLabels;
        it.rightMesh = rightIcon;
    }

    public void setStatItem(int index, String label, Image[] icons, int id, int width, int value) {
        Item it = put(index, STAT, id, label);
        it.icons = icons;
        it.range = width;
        setItemValue(index, value);
    }

    public void setStatItemMesh(int index, String label, MeshData icon, int id, int width, int value) {
        Item it = put(index, STAT, id, label);
        it.mesh = icon;
        it.range = width;
        setItemValue(index, value);
    }

    public void setPairItem(int index, int id, String left, String right, Image[] icons, int value, int flags) {
        Item it = put(index, PAIR, id, left);
        it.right = right;
        it.icons = icons;
        it.range = 1;
        setItemValue(index, value);
    }

    public void setPairItemMesh(int index, int id, String left, String right, MeshData icon, int value, int flags) {
        Item it = put(index, PAIR, id, left);
        it.right = right;
        it.mesh = icon;
        it.range = 1;
        setItemValue(index, value);
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        dirty = true;
    }

    public void setSize(int width, int height) {
        setBounds(0, 0, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        dirty = true;
    }

    public int getPreferredWidth(int maxWidth) {
        int avail = maxWidth - 2 * MARGIN;
        int w = 0;
        if (titleImage != null) w = titleImage.getWidth();
        if (titleMesh != null) w = Math.max(w, titleMesh.getWidth());
        if (titleText != null) w = Math.max(w, widest(wrapText(titleText, titleFont(), avail), titleFont()));
        FontPainter f = itemFont();
        for (int i = 0; i < items.length; i++) {
            Item it = items[i];
            if (it == null) continue;
            int fixed = 2 * PAD + iconsWidth(it) + extraWidth(it);
            int text = it.type == PAIR ? 0 : widest(wrapText(it.text, f, avail - fixed), f);
            w = Math.max(w, fixed + text);
        }
        return Math.min(maxWidth, w + 2 * MARGIN);
    }

    public int getPreferredHeight(int width, int maxHeight) {
        int h = titleHeight(width - 2 * MARGIN);
        int c = layoutItems(width - 2 * MARGIN);
        if (h > 0 && c > 0) h += spacing;
        dirty = true;
        return Math.min(maxHeight, 2 * MARGIN + h + c);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setStyle(int style) { this.style = style; }

    public int getStyle() { return style; }

    public void setFonts(FontPainter title, FontPainter item, FontPainter selected) {
        titleFont = title;
        itemFont = item;
        selectedFont = selected;
        dirty = true;
    }

    public void setSoftKey(int id, int slot) {
        Engine.setSoftkey(id, slot);
    }

    public void layout() {
        dirty = false;
        int w = width - 2 * MARGIN;
        int th = titleHeight(w);
        areaY = MARGIN + th + (th > 0 ? spacing : 0);
        areaH = height - MARGIN - areaY;
        // rows hidden under Engine's soft key bar could not be seen
        int under = y + height - (Engine.getHeight() - Engine.getSoftkeyBarHeight());
        if (under > 0) areaH -= under;
        contentH = layoutItems(w);
        scrolling = contentH > areaH && areaH > 0;
        selectable = 0;
        for (int i = 0; i < items.length; i++) {
            if (canSelect(i)) selectable++;
        }
        validateSelection();
        showSelected();
    }

    public void update(int delta) {
        if (titleMesh != null) titleMesh.update(delta);
        for (int i = 0; i < items.length; i++) {
            Item it = items[i];
            if (it == null) continue;
            if (it.mesh != null) it.mesh.update(delta);
            if (it.rightMesh != null) it.rightMesh.update(delta);
        }
    }

    public void dispose() {
        configure(flags, 0, lineFlags);
        titleLines = null;
    }

    public void refresh() {
        layout();
    }

    public void setItemText(int index, String text) {
        Item it = get(index);
        if (it == null) return;
        it.text = text;
        dirty = true;
    }

    public void setItemState(int index, int state) {
        Item it = get(index);
        if (it == null) return;
        it.state = state;
        dirty = true;
    }

    public void setItemValue(int index, int value) {
        Item it = get(index);
        if (it == null) return;
        if (it.range > 0) value = Math.max(0, Math.min(it.range, value));
        it.value = value;
    }

    public int getValue(int index) {
        Item it = get(index);
        return it == null ? 0 : it.value;
    }

    public int getSelectedIndex() {
        validateSelection();
        return selected;
    }

    /**
     * Breaks text into lines no wider than width: at spaces, inside a word wider than width, and at
     * the two-character sequence backslash + 'n'. Returns at least one line.
     */
    public static String[] wrapText(String text, FontPainter font, int width) {
        Vector lines = new Vector();
        if (text == null) text = "";
        int start = 0;
        while (true) {
            int nl = text.indexOf("\\n", start);
            String para = nl < 0 ? text.substring(start) : text.substring(start, nl);
            String line = "";
            int pos = 0;
            while (pos < para.length()) {
                int sp = para.indexOf(' ', pos);
                if (sp < 0) sp = para.length();
                String word = para.substring(pos, sp);
                pos = sp + 1;
                if (word.length() == 0) continue;
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) lines.addElement(line);
                while (word.length() > 1 && font.stringWidth(word) > width) {
                    int k = 1;
                    while (k < word.length() - 1 && font.stringWidth(word.substring(0, k + 1)) <= width) k++;
                    lines.addElement(word.substring(0, k));
                    word = word.substring(k);
                }
                line = word;
            }
            lines.addElement(line);
            if (nl < 0) break;
            start = nl + 2;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private Item get(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    private void slot(int index) {
        if (index >= items.length) {
            Item[] grown = new Item[index + 1];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
    }

    private Item put(int index, int type, int id, String text) {
        slot(index);
        Item it = new Item();
        it.type = type;
        it.id = id;
        it.text = text;
        items[index] = it;
        dirty = true;
        return it;
    }

    private boolean canSelect(int index) {
        Item it = get(index);
        return it != null && it.state != 1;
    }

    private void validateSelection() {
        int n = items.length;
        if ((flags & 1) == 0 || n == 0) {
            selected = -1;
            return;
        }
        int start = selected >= 0 && selected < n ? selected : 0;
        for (int k = 0; k < n; k++) {
            if (canSelect((start + k) % n)) {
                selected = (start + k) % n;
                return;
            }
        }
        selected = -1;
    }

    private void showSelected() {
        Item it = get(selected);
        if (it != null) {
            // the whole item in view, or the view within an item taller than it (its top first)
            int top = Math.min(it.y, it.y + it.h - areaH), bottom = Math.max(it.y, it.y + it.h - areaH);
            scroll = Math.max(top, Math.min(bottom, scroll));
        }
        scroll = scrolling ? Math.max(0, Math.min(contentH - areaH, scroll)) : 0;
    }

    private FontPainter titleFont() {
        return titleFont != null ? titleFont : WallScreen.titleFont;
    }

    private FontPainter itemFont() {
        return itemFont != null ? itemFont : WallScreen.bodyFont;
    }

    private FontPainter selectedFont() {
        return selectedFont != null ? selectedFont : WallScreen.textFont;
    }

    private int lineHeight() {
        return Math.max(itemFont().getHeight(), selectedFont().getHeight());
    }

    private int titleHeight(int w) {
        int h = 0;
        titleLines = null;
        if (titleImage != null) h += titleImage.getHeight();
        if (titleMesh != null) h += titleMesh.getHeight();
        if (titleText != null) {
            titleLines = wrapText(titleText, titleFont(), w);
            h += titleLines.length * titleFont().getHeight();
        }
        return h;
    }

    /** Wraps and places the rows for a content width w; returns the height of all rows. */
    private int layoutItems(int w) {
        FontPainter f = itemFont();
        int fh = lineHeight();
        int yy = 0;
        boolean first = true;
        for (int i = 0; i < items.length; i++) {
            Item it = items[i];
            if (it == null) continue;
            if (!first) yy += spacing;
            first = false;
            int h = Math.max(fh, iconsHeight(it));
            if (it.type == PAIR) {
                it.lines = null;
            } else {
                it.lines = wrapText(it.text, f, w - 2 * PAD - iconsWidth(it) - extraWidth(it));
                h = Math.max(h, it.lines.length * fh);
            }
            if (it.type == DETAIL) h = Math.max(h, rightHeight(it));
            it.y = yy;
            it.h = h + 2 * PAD;
            yy += it.h;
        }
        return yy;
    }

    private static int iconsWidth(Item it) {
        int w = 0;
        if (it.icons != null) {
            for (int i = 0; i < it.icons.length; i++) {
                if (it.icons[i] != null) w += it.icons[i].getWidth() + GAP;
            }
        }
        if (it.mesh != null) w += it.mesh.getWidth() + GAP;
        return w;
    }

    private static int iconsHeight(Item it) {
        int h = it.mesh != null ? it.mesh.getHeight() : 0;
        if (it.icons != null) {
            for (int i = 0; i < it.icons.length; i++) {
                if (it.icons[i] != null) h = Math.max(h, it.icons[i].getHeight());
            }
        }
        return h;
    }

    private int boxSize() {
        return Math.max(4, lineHeight() - 6);
    }

    /** Width right of the text: the detail group, the stat boxes, or the pair's choice. */
    private int extraWidth(Item it) {
        FontPainter f = itemFont();
        switch (it.type) {
            case DETAIL:
                return rightWidth(it, f) + GAP;
            case STAT:
                return it.range * (boxSize() + 2) - 2 + GAP;
            case PAIR:
                return 2 * (lineHeight() / 2 + GAP) + Math.max(width(f, it.text), width(f, it.right));
        }
        return 0;
    }

    private static int rightWidth(Item it, FontPainter f) {
        int w = it.rightMesh != null ? it.rightMesh.getWidth() + GAP : 0;
        int n = Math.max(it.rightLabels != null ? it.rightLabels.length : 0, it.rightImages != null ? it.rightImages.length : 0);
        for (int i = 0; i < n; i++) {
            Image img = it.rightImages != null && i < it.rightImages.length ? it.rightImages[i] : null;
            String s = it.rightLabels != null && i < it.rightLabels.length ? it.rightLabels[i] : null;
            if (img != null) w += img.getWidth() + (s != null ? 1 : 0);
            if (s != null) w += f.stringWidth(s);
            w += GAP;
        }
        return Math.max(0, w - GAP);
    }

    private static int rightHeight(Item it) {
        int h = it.rightMesh != null ? it.rightMesh.getHeight() : 0;
        if (it.rightImages != null) {
            for (int i = 0; i < it.rightImages.length; i++) {
                if (it.rightImages[i] != null) h = Math.max(h, it.rightImages[i].getHeight());
            }
        }
        return h;
    }

    private static int width(FontPainter f, String s) {
        return s == null ? 0 : f.stringWidth(s);
    }

    private static int widest(String[] lines, FontPainter f) {
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, f.stringWidth(lines[i]));
        }
        return w;
    }

    private void text(Graphics g, FontPainter f, String s, int tx, int ty, int anchor, boolean locked) {
        if (locked) f.drawString(g, s, tx, ty, anchor, GREY);
        else f.drawString(g, s, tx, ty, anchor);
    }

    private void drawRow(Graphics g, Item it, boolean sel, int rx, int ry, int rw) {
        boolean locked = it.state == 1;
        FontPainter f = sel ? selectedFont() : itemFont();
        int fh = lineHeight();
        int mid = ry + (it.h >> 1);
        if (sel) {
            g.setColor(style == 2 ? 0 : HIGHLIGHT);
            if (style == 2) g.drawRect(rx, ry, rw - 1, it.h - 1);
            else g.fillRect(rx, ry, rw, it.h);
        }
        int cx = rx + PAD;
        boolean centred = (lineFlags & 1) != 0 && it.type == TEXT;
        int textW = it.lines != null ? widest(it.lines, f) : 0;
        if (centred) cx = rx + ((rw - iconsWidth(it) - textW) >> 1);
        if (it.icons != null) {
            for (int i = 0; i < it.icons.length; i++) {
                if (it.icons[i] == null) continue;
                g.drawImage(it.icons[i], cx, mid, Graphics.LEFT | Graphics.VCENTER);
                cx += it.icons[i].getWidth() + GAP;
            }
        }
        if (it.mesh != null) {
            drawMesh(g, it.mesh, cx, mid);
            cx += it.mesh.getWidth() + GAP;
        }
        int right = rx + rw - PAD;
        if (it.lines != null) {
            int ty = ry + ((it.h - it.lines.length * fh) >> 1);
            for (int i = 0; i < it.lines.length; i++) {
                if (centred) text(g, f, it.lines[i], cx + (textW >> 1), ty, Graphics.TOP | Graphics.HCENTER, locked);
                else text(g, f, it.lines[i], cx, ty, Graphics.TOP | Graphics.LEFT, locked);
                ty += fh;
            }
        }
        int top = mid - (fh >> 1);
        switch (it.type) {
            case DETAIL: {
                int dx = right - rightWidth(it, f);
                if (it.rightMesh != null) {
                    drawMesh(g, it.rightMesh, dx, mid);
                    dx += it.rightMesh.getWidth() + GAP;
                }
                int n = Math.max(it.rightLabels != null ? it.rightLabels.length : 0, it.rightImages != null ? it.rightImages.length : 0);
                for (int i = 0; i < n; i++) {
                    Image img = it.rightImages != null && i < it.rightImages.length ? it.rightImages[i] : null;
                    String s = it.rightLabels != null && i < it.rightLabels.length ? it.rightLabels[i] : null;
                    if (img != null) {
                        g.drawImage(img, dx, mid, Graphics.LEFT | Graphics.VCENTER);
                        dx += img.getWidth() + (s != null ? 1 : 0);
                    }
                    if (s != null) {
                        text(g, f, s, dx, top, Graphics.TOP | Graphics.LEFT, locked);
                        dx += f.stringWidth(s);
                    }
                    dx += GAP;
                }
                break;
            }
            case STAT: {
                int b = boxSize();
                int bx = right - (it.range * (b + 2) - 2);
                for (int i = 0; i < it.range; i++) {
                    g.setColor(locked ? GREY : 0);
                    if (i < it.value) g.fillRect(bx, mid - (b >> 1), b, b);
                    else g.drawRect(bx, mid - (b >> 1), b - 1, b - 1);
                    bx += b + 2;
                }
                break;
            }
            case PAIR: {
                int a = fh >> 1;
                int w = extraWidth(it);
                int px = cx + ((right - cx - w) >> 1);
                g.setColor(it.value == 0 || locked ? LIGHT : 0);
                g.fillTriangle(px, mid, px + a, mid - (a >> 1) - 1, px + a, mid + (a >> 1) + 1);
                g.setColor(it.value == 1 || locked ? LIGHT : 0);
                g.fillTriangle(px + w, mid, px + w - a, mid - (a >> 1) - 1, px + w - a, mid + (a >> 1) + 1);
                String s = it.value == 0 ? it.text : it.right;
                if (s != null) text(g, f, s, px + (w >> 1), top, Graphics.TOP | Graphics.HCENTER, locked);
                break;
            }
        }
    }

    /** Draws a sprite with its box's left edge at x, centred on the row's middle line. */
    private static void drawMesh(Graphics g, MeshData m, int mx, int mid) {
        m.draw(g, mx + m.getOffsetX(), mid - (m.getHeight() >> 1) + m.getOffsetY());
    }
}
