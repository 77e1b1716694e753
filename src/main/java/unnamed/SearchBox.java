package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SearchBox implements ViewListener {
    private int count = 0;
    private char[] chars = new char[100];
    private static int barHeight = Resources.lineHeight + 4;
    private static final String[] letters = {
        " 0", ".@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
                "wxyz9"};
    private long lastKeyTime = -1;
    private int lastDigit = -1, tapIndex = 0;
    private String matchLabel = null;
    private static final String searchTitle =
                                  new StringBuffer().append(Localizer.
            getString("Search")).append(": ").toString();
    private int[] bounds = new int[4];

    public SearchBox(String query, boolean searchSupported) {
        if (!StringUtil.isEmpty(query)) {
            for (int i = 0; i < query.length(); i++) {
                chars[count++] = query.charAt(i);
            }
            Config.instance.refresh();
        }
    }

    private static int getWidthLimit() {
        return Viewport.screenWidth - 0;
    }

    public static int getVisibleHeight() {
        if (Config.instance.isSearchVisible()) {
            return barHeight;
        }
        return 0;
    }

    public final boolean handlePointerPress(int x, int y) {
        if (MORANGE.platformBridge != null) {
            return false;
        }
        if (StreamUtil.
                isInRect(x, y, 0,
                Config.screenHeight - SoftKeyBar.getHeight() -
                Config.instance.activeScreen.getFooterHeight() -
                barHeight, getWidthLimit(), barHeight)) {
            showSearchDialog();

            return true;
        }
        return false;
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (MORANGE.platformBridge != null) {
            return false;
        }
        long ts = System.currentTimeMillis();
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            int index;

            if (count >= chars.length) {
                return true;
            }

            if ((index = keyCode - Canvas.KEY_NUM0) == lastDigit && ts - lastKeyTime <= 800) {
                tapIndex = (tapIndex + 1) % letters[index].length();
                replaceLastChar(letters[index].charAt(tapIndex));
            } else {
                tapIndex = 0;
                appendChar(letters[index].charAt(tapIndex));
            }
            lastKeyTime = System.currentTimeMillis();
            lastDigit = index;
            return true;
        }
        if (keyCode > 32 && keyCode != Canvas.KEY_STAR) {
            if (count < chars.length) {
                appendChar((char) keyCode);
            }
            return true;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return true;
        }

        if (gameAction == Canvas.LEFT || keyCode == -8 || keyCode == 8) {
            if (count > 0) {
                deleteLast();
                return true;
            }
            return false;
        }

        return false;
    }

    private void showSearchDialog() {
        new TextEntryBox(Localizer.getString("Search"), getQuery(), chars.length, 0).
                setListener(this);
    }

    private void deleteLast() {
        if (count < 0) {
            return;
        }
        count--;
        lastDigit = -1;
        Config.instance.refresh();
        updateTarget();
    }

    private void appendChar(char c) {
        chars[count++] = c;
        Config.instance.refresh();
        updateTarget();
    }

    private void replaceLastChar(char c) {
        chars[count - 1] = c;
        Config.instance.refresh();
        updateTarget();
    }

    public final void onTextSubmitted(String result, Object userData) {
        count = Math.min(result.length(), chars.length);
        result.getChars(0, count, chars, 0);
        Config.instance.refresh();
        updateTarget();
    }

    private String getQuery() {
        return String.valueOf(chars, 0, count);
    }

    private void setCountLabel(int count) {
        matchLabel = (count < 0) ? null : new StringBuffer().append("[").append(
        String.valueOf(count)).append("]").toString();
    }

    private void updateTarget() {
        Config page;

        if ((page = Config.instance.activeScreen) != null && page.isFilterable()) {
            int oldCount = page.getMatchCount();
            page.applyFilter(getQuery());

            int newCount;
            if ((newCount = page.getMatchCount()) != oldCount || StringUtil.isEmpty(matchLabel)) {
                setCountLabel(newCount);
            }
        }
    }

    public final void paint(Graphics g) {
        Config page;

        if ((page = Config.instance.activeScreen) != null && StringUtil.isEmpty(matchLabel)) {
            setCountLabel(page.getMatchCount());
        }

        int y = Config.screenHeight - SoftKeyBar.getHeight() - (page == null ? 0 : page.getFooterHeight()) - barHeight;
        int width = getWidthLimit();

        GradientImage.drawGradient(g, 0, y, width, barHeight, 16119285, 13553358, true);

        int startX = 2;
        int top = y + 2;
        int x = 2;

        int titleWidth = Resources.font.stringWidth(searchTitle);
        if (Element.rightToLeft) {
            width -= titleWidth + 2;
            x = width;
        } else {
            startX += (titleWidth + 2);
        }

        g.setColor(Colors.searchLabel);
        g.setFont(Resources.font);
        g.drawString(searchTitle, x, top + Resources.textOffset, 0);

        // bg for query
        x = startX - 1;
        int w = width - x - 2;
        int h = barHeight - 4 - 1;

        g.setColor(16777215);
        g.fillRect(x, y + 2, w, h);
        g.setColor(13421772);
        g.drawRect(x, top, w, h);

        // boundaries - pad
        bounds[0] = startX + Config.instance.offsetX;
        bounds[1] = top;
        bounds[2] = width - 2 - (startX - 0);
        bounds[3] = barHeight - 4;

        // query text
        if (count >= 0) {
            g.setColor(Colors.searchText);

            int mw = (width - 4 - (startX - 0)) - 2 - 1;
            int tw, first;
            if ((tw = Resources.font.charsWidth(chars, 0, count)) > mw) {
                first = (count - 1);
                int used = 0;
                for (; first >= 0;) {
                    if ((used += Resources.font.charWidth(chars[first])) > mw) {
                        first++;
                        break;
                    }
                    first--;
                }
                g.drawChars(chars, first, count - first, startX, top + Resources.textOffset, 0);
                startX += mw;
            } else {
                g.drawChars(chars, 0, count, startX, top + Resources.textOffset, 0);
                startX += tw;
            }

        }

        // caret
        g.setColor(Colors.caret);
        g.fillRect(startX, top + 2, 2, Resources.lineHeight - 2 - 2);
    }
}
