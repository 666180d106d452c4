/*
 * Runs a trial gate before play. The constructor reads a link URL, a timeout in seconds and a
 * launch limit from Display2 texts, and counts launches in the "pc" record. update builds three
 * menus once and shows the one chosen by state, which handleKey switches; the constructor sets
 * state 1 once the count passes the limit. A menu choice either finishes the gate, returning 4 and
 * discarding the menus, or opens the link or exits, after which the midlet is destroyed. Nothing
 * happens unless text 10 is present.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialScreen implements Runnable {
    private Menu menu;
    private Menu[] menus;

    private String linkUrl;

    /**
     * Index into menus, set by the constructor, handleKey and update.
     */
    int state;
    int flags;
    int timeoutMs;
    boolean finished;

    private int launchCount;
    private int maxLaunches;

    private boolean linkEnabled;
    boolean enabled;
    private boolean exited;

    public TrialScreen() {
        linkUrl = Display2.getText(10);
        enabled = (linkUrl != null);

        // A missing link text disables the whole screen; the text "nolink" keeps the screen
        // enabled but hides the link key.
        linkEnabled = !("nolink".equals(linkUrl));

        String temp = Display2.getText(11);
        if (temp != null) {
            timeoutMs = Integer.parseInt(temp) * 1000;
        }

        temp = Display2.getText(12);
        if (temp != null) {
            maxLaunches = Integer.parseInt(temp);

            if (maxLaunches != 0) {
                // launch counter is kept in the "pc" record
                byte[] record = Display2.readRecord("pc");
                if (record != null) {
                    launchCount = record[0];
                } else {
                    record = new byte[1];
                }

                // The count is incremented on every construction, so the first launch counts as 1,
                // and it is stored in a single signed byte; a limit of 0 skips counting
                // altogether.
                launchCount++;
                record[0] = (byte) launchCount;
                Display2.writeRecord("pc", record, 1);

                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!enabled) {
            return false;
        }

        // Key 2 resumes and returns to the first or the expired menu; key 4 opens the link menu.
        // Returning true means the key was handled.
        if (key == 2) {
            Display2.setPaused(false);

            if (launchCount > maxLaunches) {
                state = 1;
            } else {
                state = 0;
            }

            return true;
        }

        if (key == 4) {
            finished = false;
            state = 2;
            return true;
        }

        return false;
    }

    public final int update(int dt) {
        if (!enabled) {
            return 2;
        }

        // Once an exit has happened, every later call returns 0.
        if (exited) {
            return 0;
        }

        int result = 0;

        // Menus are built on first use and rebuilt after a finished gate discards them.
        if (menus == null) {
            String text = Display2.getText(262200);

            String escStr;
            String linkStr;
            if (maxLaunches > 0) {
                // The remaining count is maxLaunches - launchCount + 1, so limit 5 at launch 2
                // shows 4. The separator is a literal backslash followed by n, not a newline
                // character.
                text += "\\n" + Display2.format(Display2.getText(327737), new String[]{"" + ((maxLaunches - launchCount) + 1)});

                if (launchCount > maxLaunches) {
                    escStr = Display2.getText(262202);
                } else {
                    escStr = Display2.getText(262201);
                }
            } else {
                escStr = Display2.getText(262201);
            }

            if (linkEnabled) {
                Display2.setLabel(24, 262181, null, 0);

                escStr = escStr + "\\n" + Display2.getText(327738);
                linkStr = Display2.getText(327739);
            } else {
                linkStr = Display2.getText(327740);
                escStr = escStr + "\\n" + linkStr;
            }

            menus = new Menu[3];

            String title = Display2.getText(327741);

            menus[0] = GameMidlet.instance.createMenu();
            menus[0].setupItems(1, 2, 0);
            menus[0].setHeaderText(title, null, 1);
            menus[0].setItemImages(1, 1, text, null, 0);
            menus[0].setSoftKeyCode(1, 0);
            menus[0].relayout(Display2.getScreenWidth(), Display2.getScreenHeight());

            menus[1] = GameMidlet.instance.createMenu();
            menus[1].setupItems(1, 2, 0);
            menus[1].setHeaderText(title, null, 1);
            menus[1].setItemImages(1, 1, escStr, null, 0);

            if (linkEnabled) {
                menus[1].setSoftKeyCode(24, 0);
            }

            menus[1].setSoftKeyCode(6, 1);
            menus[1].relayout(Display2.getScreenWidth(), Display2.getScreenHeight());

            menus[2] = GameMidlet.instance.createMenu();
            menus[2].setupItems(1, 2, 0);
            menus[2].setHeaderText(title, null, 1);
            menus[2].setItemImages(1, 1, linkStr, null, 0);

            if (linkEnabled) {
                menus[2].setSoftKeyCode(24, 0);
            }

            // Past the limit, the link menu offers exit instead of continue.
            if (launchCount > maxLaunches) {
                menus[2].setSoftKeyCode(6, 1);
            } else {
                menus[2].setSoftKeyCode(5, 1);
            }

            menus[2].relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
        }

        // A menu only updates once it is the current one; on a state change, the first call just
        // swaps in and resets the new menu. Results 1 and 5 finish the gate, 24 opens linkUrl and
        // exits, and 6 exits.
        if ((menu != null) && (menu == menus[state])) {
            int[] res = menu.update(dt);
            if (res != null) {
                if (res[1] == 1) {
                    finished = true;
                    result = 4;
                } else if (res[1] == 24) {
                    GameMidlet.platformRequestUrl(linkUrl);
                    exited = true;
                } else if (res[1] == 5) {
                    finished = true;
                    result = 4;
                } else if (res[1] == 6) {
                    exited = true;
                }
            }
        } else {
            menu = menus[state];
            menu.reset();
        }

        // Finishing resets state and drops the menus, so the next update builds them fresh.
        if (result != 0) {
            state = 0;

            Display2.reset();
            menu = null;
            menus = null;
        }

        // Exceptions from destroyApp are swallowed so update still returns its result.
        if (exited) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception ignored) {}
        }

        return result;
    }

    public final void paint(Graphics graphics) {
        if (!enabled) {
            return;
        }

        if (menu != null) {
            menu.paintAt(graphics, 0, 0);
        }
    }

    /**
     * Forwards pointer coordinates to the current menu, and does nothing once exited.
     */
    public final void pointerEvent(int cx, int cy) {
        if (!enabled || exited) {
            return;
        }

        if (menu != null) {
            menu.handleKey(cx, cy);
        }
    }

    public final void run() {}

    public final String getTitle() {
        if (!enabled) {
            return null;
        } else {
            return Display2.getText(262213);
        }
    }
}
