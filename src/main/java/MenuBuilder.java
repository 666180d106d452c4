/*
 * Keeps menu state in static fields and builds it. buildMenu turns each non-null label into its
 * own one-line Menu page and prepares two fixed message pages that share one title. run, meant for
 * a background thread, asks the platform to open pendingUrl.
 */
import javax.microedition.lcdui.Image;

/**
 * Static menu state. The run method opens pendingUrl on a background thread and sets status to -1
 * if the platform refuses it.
 */
public final class MenuBuilder implements Runnable {

    static String[] labels;
    static int labelCount;
    static Image leftIcon;
    static Image rightIcon;
    static int rowHeight;
    public static int cursor;
    static Menu[] items;
    static Menu menu;
    static Menu emptyMenu;
    static Menu failedMenu;
    static int status;
    static String pendingUrl;
    static int selectedIndex;
    static int itemCount;

    public final void run() {
        // A false result sets status to -1; on success status keeps its previous value.
        if (!GameMidlet.platformRequestUrl(pendingUrl)) {
            status = -1;
        }
    }

    /**
     * labels must be non-null, while headers and values may be null or contain nulls. Index i in
     * all three arrays describes the same entry.
     */
    public static void buildMenu(String[] headers, String[] values, String[] labels, int style, int font) {
        MenuBuilder.labels = labels;
        // Count non-null labels
        labelCount = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                labelCount++;
            }
        }
        // Calculate row height and icon positions
        rowHeight = 34;
        int iconsWidth = 0;
        // Icons load only when there is more than one entry, and their widths plus 10 pixels are
        // taken out of each page's layout width.
        if (labelCount > 1) {
            leftIcon = Display2.loadImageResource(0x30001);
            rightIcon = Display2.loadImageResource(0x30002);
            iconsWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }
        // Null labels are dropped and k numbers only the kept entries: labels {a, null, b} become
        // pages 0 and 1.
        MenuBuilder.labels = new String[labelCount];
        MenuBuilder.items = new Menu[labelCount];
        int k = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                MenuBuilder.labels[k] = labels[i];
                String header = null;
                if (headers != null && headers[i] != null) {
                    header = headers[i];
                }
                String value = null;
                if (values != null && values[i] != null) {
                    // The value gets the text with id 2 appended.
                    value = values[i] + Display2.getText(2);
                }
                // Create sub-menu
                Menu item = GameMidlet.instance.createMenu();
                item.setupItems(1, 2, 0);
                item.setHeaderText(header, null, 1);
                item.setItemImages(0, 1, value, null, 0);
                item.setSoftKeyCode(34, 0);
                item.setSoftKeyCode(5, 1);
                item.relayout(Display2.getScreenWidth() - iconsWidth, Display2.getScreenHeight());
                MenuBuilder.items[k] = item;
                k++;
            }
        }
        // Create the pages for no achievement and for a link that failed
        String title = Display2.getText(0x40014);
        emptyMenu = GameMidlet.instance.createMenu();
        emptyMenu.setupItems(1, 1, 0);
        emptyMenu.setHeaderText(title, null, 1);
        emptyMenu.setItemImages(0, 1, Display2.getText(0x50037), null, 0);
        emptyMenu.setSoftKeyCode(1, 0);
        emptyMenu.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
        failedMenu = GameMidlet.instance.createMenu();
        failedMenu.setupItems(1, 1, 0);
        failedMenu.setHeaderText(title, null, 1);
        failedMenu.setItemImages(0, 1, Display2.getText(0x50038), null, 0);
        failedMenu.setSoftKeyCode(1, 0);
        failedMenu.relayout(Display2.getScreenWidth(), Display2.getScreenHeight());
    }
}
