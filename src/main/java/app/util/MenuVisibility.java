/*
 * Decides which action-bar items a screen shows. showMenuFor stores the given menu in a shared
 * static field and then calls setVisibleItems, which first hides every item of that menu and then
 * shows only the ids in the array picked for the screen, so items left visible by an earlier
 * screen never carry over.
 */
package app.util;

import android.view.Menu;

/**
 * <p>
 * All Menu Selection is done here rather than in each individual Activity.
 * <br/>Hides every item of the menu, then shows the items listed for the given screen.
 * </p>
 *
 **/
public abstract class MenuVisibility {

    public enum MenuScreen {
        MAIN, FAV, ADD_EDIT, ABOUT, FAVORITE_MAP, ADVANCE, HELP, ANNOUNCEMENTS
    }

    private static Menu menu;
    private static final int[] mainMenuIds = {R.id.action_favs, R.id.action_refresh, R.id.action_add, R.id.action_nfc};
    private static final int[] favMenuIds = {R.id.action_search_bar, R.id.action_favorites_map, R.id.action_settings, R.id.action_refresh, R.id.action_add_favorite};
    private static final int[] addEditMenuIds = {R.id.menu_details, R.id.menu_refresh};
    private static final int[] aboutMenuIds = {R.id.menu_share};
    private static final int[] helpMenuIds = {R.id.action_share};
    private static final int[] noMenuIds = {};


    /**
     * Each listed id must be present in the stored menu, because the findItem result is used
     * without a check; a null or empty array leaves every item hidden.
     */
    private static void setVisibleItems(int[] itemIds) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if (itemIds != null && itemIds.length != 0) {
            for (int i = 0; i < itemIds.length; i++) {
                menu.findItem(itemIds[i]).setVisible(true);
            }
        }
    }



    /**
     * ADVANCE passes an empty array and the default branch passes null; both hide all items, so
     * FAVORITE_MAP and ANNOUNCEMENTS end with nothing shown.
     */
    public static void showMenuFor(MenuScreen menuScreen, Menu screenMenu) {
        menu = screenMenu;
        switch (menuScreen) {
            case MAIN:
                setVisibleItems(mainMenuIds);
                break;
            case FAV:
                setVisibleItems(favMenuIds);
                break;
            case ADD_EDIT:
                setVisibleItems(addEditMenuIds);
                break;
            case ABOUT:
                setVisibleItems(aboutMenuIds);
                break;
            case HELP:
                setVisibleItems(helpMenuIds);
                break;
            case ADVANCE:
                setVisibleItems(noMenuIds);
                break;
            default:
                setVisibleItems(null);
                break;
        }
    }
}
