import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A versatile menu/list widget supporting multiple types (0 list, 1 checkbox
 * list, 2 scrolling page, 3 text input, 5 selector showing the chosen item
 * between two sprite frames). Drawing and input handling go through this object.
 */
class MenuWidget {

    // --- Instance fields ---
    int lastKey;
    long lastTapTime;
    long blinkStart;

    Font font;
    Image background;
    Resource extra;

    int x, y, width, height;
    int type;
    int flags;

    int selected;
    int firstVisible;

    String title;
    String[] items;
    boolean[] checked;
    String[] tapLabels;

    int itemCount;
    int visibleRows;

    int fillColor;
    int textColor;
    int borderColor;
    int highlightColor;

    byte tapIndex;
    boolean upperCase;
    long scrollStart;

    CommandListener listener;

    /**
     * Constructs a menu widget.
     *
     * @param type           widget type (0, 1, 2, 3 or 5)
     * @param itemCount      pre-allocated item capacity
     * @param title          title text, or {@code ""} for none
     * @param flags          bit-field of layout and style flags
     * @param font           drawing font
     * @param fillColor      background fill color (0xRRGGBB)
     * @param textColor      text color (0xRRGGBB)
     * @param borderColor    border/divider color
     * @param highlightColor selected-item highlight color
     */
    MenuWidget(int type, int itemCount, String title, int flags,
               Font font, int fillColor, int textColor, int borderColor, int highlightColor) {
        this.type = type;
        setItemCount(itemCount);
        this.title = title;
        this.flags = flags;
        this.font = font;
        this.fillColor = fillColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.highlightColor = highlightColor;
    }

    /**
     * Adds the next item. Silently ignored once the item array is full.
     *
     * @param item item text to append
     */
    void addItem(String item) {
        if (itemCount == items.length) return;
        items[itemCount++] = item;
    }

    /**
     * Recomputes widget width/height from current item count and font metrics.
     * Type 5 uses a single-row height based on the resource frame.
     */
    void measure() {
        width = 0;
        // Each row is the font height plus 2, less the 2-pixel gap after the last row, plus 1
        // pixel of padding at the top and bottom.
        height = (font.getHeight() + 2) * itemCount - 2 + 1 + 1;
        // Flag 512 (rounded row boxes) adds 2 pixels per row, to match itemH in draw.
        if ((flags & 512) != 0) {
            height += 2 * itemCount;
        }
        // The title takes a row and the 2-pixel divider, as draw subtracts them.
        if (title.length() > 0) {
            height += font.getHeight() + 4 + ((flags & 512) != 0 ? 2 : 0);
            width = font.stringWidth(title);
        }
        for (int i = 0; i < itemCount; i++) {
            if (font.stringWidth(items[i]) > width) {
                width = font.stringWidth(items[i]);
            }
        }
        // visibleRows stays unbounded until draw works out how many rows fit.
        visibleRows = Integer.MAX_VALUE;
        switch (type) {
            // Type 1 deliberately falls through, getting 14 pixels for the checkbox and then the
            // common 8.
            case 1:
                // room for the checkboxes, then the common padding
                width += 14;
            default:
                width += 8;
                break;
            // Type 5 needs extra set before this runs; its frame is drawn on both sides, hence
            // twice its width.
            case 5:
                height = font.getHeight();
                height = (extra.height > height) ? extra.height : height;
                width += (extra.width << 1) + 10;
        }
    }

    /** Releases all array/reference fields. */
    void dispose() {
        Game.clearRefs(items, 0);
        Game.clearRefs(tapLabels, 0);
        tapLabels = null;
        items = null;
        checked = null;
        title = null;
        background = null;
        extra = null;
        listener = null;
        font = null;
    }

    /**
     * Keyboard input. For text input: key 1 confirms, key 2 deletes the last
     * character, other keys go to multi-tap typing. For the other types: keys
     * 1, 7 and '5' confirm (toggling the checkbox in type 1), key 2 goes back,
     * keys 3, 5, '2' and '4' move up, keys 4, 6, '6' and '8' move down.
     *
     * @param key normalized key constant
     */
    void handleKey(int key) {
        switch (type) {
        case 3:
            switch (key) {
            case 1:
                listener.commandAction(new Command("", Command.OK, 1), (Displayable) listener);
                break;
            case 2:
                // Deleting from an empty field does nothing.
                if (items[0].length() > 0) {
                    items[0] = items[0].substring(0, items[0].length() - 1);
                    break;
                }
                break;
            default:
                this.items[0] = typeKey(this.items[0], key);
            }
            break;
        default:
            switch (key) {
            case 1:
            case 7:
            case Canvas.KEY_NUM5:
                // The checkbox toggles before the listener is told, so the listener sees the new
                // state.
                if (type == 1) {
                    checked[selected] = !checked[selected];
                }
                listener.commandAction(new Command("", Command.OK, 1), (Displayable) listener);
                break;
            case 2:
                listener.commandAction(new Command("", Command.BACK, 1), (Displayable) listener);
                break;
            case 3:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                --selected;
                if (selected < 0) {
                    if (type == 2) {
                        selected = 0;
                    } else {
                        // Moving up from the top wraps to the last item and scrolls so that it is
                        // the bottom visible row.
                        selected = itemCount - 1;
                        firstVisible = itemCount - visibleRows;
                    }
                }
                // Resetting scrollStart restarts the 2-second pause before an overlong selected
                // item starts to scroll.
                scrollStart = AudioCanvas.lastTick;
                if (firstVisible <= selected && type != 2) {
                    break;
                }
                firstVisible = selected;
                break;
            case 4:
            case 6:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                ++selected;
                if (type == 2) {
                    // Type 2 scrolls the page, so it is clamped to the last full page rather than
                    // wrapping.
                    if (selected > itemCount - visibleRows) {
                        selected = itemCount - visibleRows;
                    }
                    firstVisible = selected;
                } else if (selected >= itemCount) {
                    firstVisible = 0;
                    selected = 0;
                }
                scrollStart = AudioCanvas.lastTick;
                // When itemCount is 0, firstVisible is left unchanged.
                if (firstVisible > selected - visibleRows || itemCount == 0) {
                    break;
                }
                // This keeps the selection on the bottom row: selected 7 with 5 visible rows gives
                // firstVisible 3.
                firstVisible = selected - visibleRows + 1;
            }
        }
    }

    /**
     * Renders the menu to the graphics context and manages scrolling state.
     *
     * @param g graphics target
     */
    void draw(Graphics g) {
        g.setFont(font);

        if (type == 5) {
            extra.setFrame(1);
            extra.setPosition(x, y);
            extra.draw(g);
            int textX = x + width / 2, textY = y + ((extra.height - font.getHeight()) / 2);
            // Flag 64 draws the text four times in black, one pixel off each diagonal, to give it
            // an outline.
            if ((flags & 64) != 0) {
                g.setColor(0);
                g.drawString(items[selected], textX - 1, textY + 1, 17);
                g.drawString(items[selected], textX + 1, textY - 1, 17);
                g.drawString(items[selected], textX - 1, textY - 1, 17);
                g.drawString(items[selected], textX + 1, textY + 1, 17);
            }
            g.setColor(textColor);
            g.drawString(items[selected], textX, textY, 17);
            extra.setFrame(0);
            extra.setPosition(x + width - extra.width, y);
            extra.draw(g);
            return;
        }

        // --- type 0 / 1 / 2 / 3 ---
        if (scrollStart == 0L) scrollStart = AudioCanvas.lastTick;
        // Flags 8 and 16 centre the widget on a 132 x 176 screen.
        if ((flags & 8) != 0) x = 132 - width >> 1;
        if ((flags & 16) != 0) y = 176 - height >> 1;
        if ((flags & 128) != 0) {
            if (background == null) {
                g.setColor(fillColor);
                g.fillRect(x, y, width, height);
            } else {
                // The clip is saved and restored so the background image is cut to the widget
                // without affecting later drawing.
                int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
                g.setClip(x, y, width, height);
                g.drawImage(background, x, y, 0);
                g.setClip(cx, cy, cw, ch);
            }
        }
        int space = height - 1 - 1;
        int itemH = font.getHeight() + 2;
        if ((flags & 512) != 0) itemH += 2;
        int contentX = x + 4, contentY = y + 1;
        // --- title ---
        if (title.length() > 0) {
            int tx = x + (width - font.stringWidth(title) >> 1);
            if ((flags & 64) != 0) {
                g.setColor(0);
                g.drawString(title, tx - 1, contentY + 1, 20);
                g.drawString(title, tx + 1, contentY - 1, 20);
                g.drawString(title, tx - 1, contentY - 1, 20);
                g.drawString(title, tx + 1, contentY + 1, 20);
            }
            g.setColor(textColor);
            g.drawString(title, tx, contentY, 20);
            contentY += itemH;
            g.setColor(borderColor);
            g.drawLine(x + 5, contentY, x + width - 6, contentY);
            contentY += 2;
            space -= itemH + 2;
        }
        // The + 2 adds back the gap that the last row does not need.
        int visRows = (space + 2) / itemH;
        if (visRows > itemCount - firstVisible) {
            visRows = itemCount - firstVisible;
        }
        // Scrolling in handleKey uses this count, so it is only correct after the first draw.
        visibleRows = visRows;
        int leftover = space - visRows * itemH;
        // Spare pixels are split evenly above and below the rows.
        int listY = contentY + (leftover >> 1);
        int barY = listY, barH = space - leftover;
        // --- scrollbar width ---
        int scrollW = visRows < itemCount ? 3 : 0;
        int rowY;
        // --- item background ---
        if ((flags & 512) != 0) {
            rowY = listY;
            for (int i = 0; i < visRows; i++) {
                g.setColor(0);
                g.fillRoundRect(x + 3, rowY + 3, width - 3 - scrollW, itemH - 2 - 2, 5, 5);
                g.setColor(firstVisible + i == selected ? highlightColor : fillColor);
                g.fillRoundRect(x + 1, rowY + 1, width - 3 - scrollW, itemH - 2 - 2, 5, 5);
                rowY += itemH;
            }
        }
        // --- highlight selected row ---
        if ((type == 0 || type == 1) && itemCount != 0 && (flags & 512) == 0) {
            g.setColor(highlightColor);
            // The highlight spans the full 132-pixel screen width, not just the widget.
            g.fillRect(0, listY + (selected - firstVisible) * itemH, 132, itemH - 2 + 2);
        }
        // --- checkboxes ---
        if (type == 1) {
            rowY = listY + ((itemH - 9) >> 1);
            for (int i = 0; i < visRows; i++) {
                g.setColor(16777215);
                g.drawRect(contentX, rowY, 8, 8);
                g.setColor(0);
                g.drawRect(contentX - 1, rowY - 1, 10, 10);
                if (checked[firstVisible + i]) {
                    g.fillRect(contentX + 2, rowY + 2, 5, 5);
                }
                rowY += itemH;
            }
            contentX += 14;
        }
        // --- text rows ---
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int avail = width - (contentX - x) - 1 - 2 - scrollW;
        g.setClip(contentX, listY, avail, visRows * itemH);
        int textW = 0;
        int alignOffset = 0;
        for (int i = 0; i < visRows; i++) {
            int scrollOff = 0;
            textW = font.stringWidth(items[firstVisible + i]);
            if (firstVisible + i == selected && (type == 0 || type == 1)) {
                int overflow = textW - avail;
                if (overflow > 0) {
                    // Scrolling waits 2 s and then moves 1 pixel per 100 ms, going back and forth.
                    // For example, overflow 5 at elapsed 7 gives 7 / 5 = 1, which is odd, so the
                    // offset is 5 - 2 = 3.
                    int elapsed = (int)(AudioCanvas.lastTick - scrollStart - 2000L) / 100;
                    if (elapsed > 0) {
                        scrollOff = (elapsed / overflow & 1) == 0 ? elapsed % overflow : overflow - elapsed % overflow;
                        // Flag 4 reverses the scrolling direction.
                        if ((flags & 4) != 0) scrollOff = -scrollOff;
                    } else {
                        scrollOff = 0;
                    }
                }
            }
            // Flag 1 aligns left. Otherwise text aligns right, or with flag 2 it is centred.
            if ((flags & 1) != 0) alignOffset = 0;
            else alignOffset = avail - textW;
            if ((flags & 2) != 0) alignOffset >>= 1;
            int ix = contentX - scrollOff + alignOffset;
            if ((flags & 64) != 0) {
                g.setColor(0);
                g.drawString(items[firstVisible + i], ix - 1, listY + 1, 20);
                g.drawString(items[firstVisible + i], ix + 1, listY - 1, 20);
                g.drawString(items[firstVisible + i], ix - 1, listY - 1, 20);
                g.drawString(items[firstVisible + i], ix + 1, listY + 1, 20);
            }
            g.setColor(textColor);
            g.drawString(items[firstVisible + i], ix, listY, 20);
            listY += itemH;
        }
        g.setClip(cx, cy, cw, ch);
        // --- text cursor blink (type 3) ---
        if (type == 3 && ((AudioCanvas.lastTick - blinkStart) / 500L & 1L) == 0L) {
            g.setColor(highlightColor);
            g.drawLine(contentX + textW + alignOffset - 1,
                       listY - itemH + 1,
                       contentX + textW + alignOffset - 1,
                       listY - 2);
        }
        // --- scrollbar ---
        if (visRows < itemCount) {
            g.setColor(12632304);
            g.fillRect(x + width - 3 - 1, barY, 3, barH);
            // The thumb's size and position are proportional to visRows and firstVisible out of
            // itemCount.
            int thumbH = barH * visRows / itemCount;
            g.setColor(6316128);
            g.fillRect(x + width - 3 - 1, barY + barH * firstVisible / itemCount, 3, thumbH);
        }
        // --- border ---
        if ((flags & 256) != 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, width - 1, height - 1);
        }
        // --- soft key labels ---
        if ((flags & 32) != 0) {
            String leftLabel = "select", rightLabel = "back";
            int btnW = font.stringWidth(leftLabel) + 4;
            int btnH = font.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 176 - btnH, btnW, btnH);
            g.fillRect(132 - btnW, 176 - btnH, btnW, btnH);
            g.setColor(0);
            g.drawString(leftLabel, 2, 176 - btnH, 0);
            g.drawString(rightLabel, 132 - btnW + (btnW - font.stringWidth(rightLabel) >> 1), 176 - btnH, 0);
            g.drawRect(0, 176 - btnH, btnW - 1, btnH - 1);
            g.drawRect(132 - btnW, 176 - btnH, btnW - 1, btnH - 1);
        }
    }

    /** Re-allocates the items (and checked, for type 1) arrays. */
    void setItemCount(int n) {
        // The old items array is cleared and replaced, so existing items are lost and itemCount
        // must be reset by the caller.
        Game.clearRefs(items, 0);
        items = new String[n];
        if (type == 1) {
            checked = new boolean[n];
        }
    }

    /**
     * Multi-tap keypad input for text editing. Digit keys 0-9 map to the
     * character groups in {@code tapLabels}. '#' toggles upper/lower case.
     * Rapid consecutive taps on the same key cycle through its characters
     * (within 1000 ms). The text is limited to 15 characters.
     *
     * @param current the current edit field value
     * @param key     normalized key constant from {@link AudioCanvas#mapKeyCode(int)}
     * @return the new edit field value
     */
    String typeKey(String current, int key) {
        // Both the gap between taps and the last tap time use the animation clock, so they only
        // advance while the animation thread runs.
        long dt = AudioCanvas.lastTick - lastTapTime;
        lastTapTime = AudioCanvas.lastTick;
        if (key == Canvas.KEY_POUND) {
            upperCase = !upperCase;
            // Within 1000 ms, the toggle also changes the case of the character just typed.
            if (current.length() > 0 && dt < 1000L) {
                current = current.substring(0, current.length() - 1) +
                          (upperCase
                           ? Character.toUpperCase(current.charAt(current.length() - 1))
                           : Character.toLowerCase(current.charAt(current.length() - 1)));
            }
            lastKey = key;
        } else {
            String chars = null;
            // Only digit keys type; tapLabels must have ten non-empty entries, indexed by key -
            // KEY_NUM0.
            if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) return current;
            chars = tapLabels[key - Canvas.KEY_NUM0];
            if (upperCase) chars = chars.toUpperCase();
            if (current.length() == 0 || lastKey != key) {
                // At the limit no character is added, so no key is kept for a repeat tap to cycle.
                lastKey = current.length() < 15 ? key : 0;
                tapIndex = 0;
                // A new character is added only below 15 characters. Cycling replaces the last
                // character, so it still works at the limit.
                if (current.length() < 15) {
                    current = current + chars.charAt(0);
                }
            } else if (dt >= 1000L) {
                tapIndex = 0;
                if (current.length() < 15) {
                    current = current + chars.charAt(0);
                }
            } else {
                tapIndex++;
                if (tapIndex >= chars.length()) tapIndex = 0;
                // Repeat taps within 1000 ms replace the last character with the next one in the
                // key's group, wrapping to the first.
                current = current.substring(0, current.length() - 1) + chars.charAt(tapIndex);
            }
        }
        return current;
    }
}
