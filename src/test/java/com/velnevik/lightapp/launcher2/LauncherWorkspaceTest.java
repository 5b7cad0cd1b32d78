/*
 * Robolectric tests for the launcher workspace that sits over the first page. A layout XML element
 * lists the tiles and the right-hand buttons, and the tests check paging, scripts, edit mode,
 * deleting, dragging and adding. openHome builds that XML, writes it as init.xml and opens the
 * page; removeInitXml deletes the file after every test. Touches are built as MotionEvents in
 * window coordinates, and the main looper is idled or moved forward after each one, so delayed
 * press and drag handling runs at the held times. State is read back as strings: tiles for the
 * titles and marks of a page, dots for the indicators.
 */
package com.velnevik.lightapp.launcher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnevik.lightapp.FilePath;
import com.velnevik.lightapp.MainActivity;
import com.velnevik.lightapp.R;
import com.velnevik.stubs.Host;
import com.velnevik.ui.launcher.LauncherPageGridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The home launcher over the page: tiles and right-hand buttons from the layout XML, pages, edit mode. */
@RunWith(RobolectricTestRunner.class)
public class LauncherWorkspaceTest {

    private static final String SETTING = "<rightBtn><normal_icon>img/navigate_btn_setting_normal.png</normal_icon>"
            + "<press_icon>img/navigate_btn_setting_pressed.png</press_icon><jsString>openSettings()</jsString></rightBtn>";
    private static final String EXIT = "<rightBtn><normal_icon>img/navigate_btn_exit_normal.png</normal_icon>"
            + "<press_icon>img/navigate_btn_exit_pressed.png</press_icon><jsString>quit()</jsString></rightBtn>";

    /**
     * Start time of the gesture in progress. It is set on ACTION_DOWN and reused for every later
     * event of the same gesture.
     */
    private long downTime;

    /** Starts the program with a first page whose layout XML holds the home element with n tiles. */
    private static MainActivity openHome(boolean editable, int n, String buttons) throws IOException {
        StringBuilder home = new StringBuilder("<com_velnevik_lightapp_index isEdit=\"" + editable + "\" editCallback=\"\">");
        for (int i = 1; i <= n; i++) {
            // Even-numbered tiles are message tiles with the item_message icon, odd ones common
            // tiles with item_fltdynamic. Tile i has the title Ti, message number i and the script
            // open(i), so tile 3 is a common tile running open(3).
            String type = i % 2 == 0 ? "message" : "common";
            home.append("<item type=\"").append(type).append("\"><icon>item_").append(type.equals("message") ? "message" : "fltdynamic")
                    .append("</icon><title2>T").append(i).append("</title2><messageNum>").append(i).append("</messageNum>")
                    .append("<jsString>open(").append(i).append(")</jsString></item>");
        }
        home.append(buttons).append("</com_velnevik_lightapp_index>");
        Host.start(null);
        String layout = "<layout>" + home + "<jqWebPage name=\"main\" position=\"0,0,100%,100%\" visible=\"true\">"
                + "<source type=\"file\">index.html</source></jqWebPage></layout>";
        FileOutputStream out = new FileOutputStream(new File(FilePath.path, "init.xml"));
        // Escaped so the layout sits as text inside an indexPage of type string.
        out.write(("<init><indexPage type=\"string\">" + layout.replace("<", "&lt;").replace(">", "&gt;")
                + "</indexPage><orientation>1</orientation></init>").getBytes("UTF-8"));
        out.close();
        final MainActivity page = Host.openFirstPage();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // shown is only reached once the pager exists. The condition also needs tiles on
                // the page at the current item.
                return page.findViewById(R.id.ios_viewPager) != null && shown(page).getChildCount() > 0;
            }
        });
        return page;
    }

    private static ViewPager pager(MainActivity page) {
        return (ViewPager) page.findViewById(R.id.ios_viewPager);
    }

    /** The grid of page i of the pager. */
    private static LauncherPageGridView grid(MainActivity page, int i) {
        ViewPager pager = pager(page);
        for (int c = 0; c < pager.getChildCount(); c++) {
            // Page i sits at left i times the pager width, e.g. page 1 at 480 in a pager 480 wide.
            // Child order need not follow page order, hence the search. Before layout the width is
            // 0, so the first child at left 0 is returned.
            if (pager.getChildAt(c).getLeft() == i * pager.getWidth()) {
                return (LauncherPageGridView) pager.getChildAt(c);
            }
        }
        throw new AssertionError("no page " + i);
    }

    private static LauncherWorkspaceExt workspace(MainActivity page) {
        return (LauncherWorkspaceExt) page.findViewById(R.id.home_v_launcher);
    }

    private static LauncherPageGridView shown(MainActivity page) {
        return grid(page, pager(page).getCurrentItem());
    }

    /** The titles of a page's tiles; "x" marks a shown delete mark, "_" a tile lifted by a drag. */
    private static String tiles(LauncherPageGridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // Tiles are joined by single spaces, so a tile with no title shows as a trailing
            // space, as in T11x T12x T1x followed by a space.
            s.append(i == 0 ? "" : " ").append(((TextView) tile.findViewById(R.id.item_txt_ext)).getText());
            s.append(tile.findViewById(R.id.tag_delete_ext).getVisibility() == View.VISIBLE ? "x" : "");
            // The underscore appears when layout_top_ext is not visible. The tests see this for a
            // tile lifted by a drag and, outside edit mode, for the untitled add tile.
            s.append(tile.findViewById(R.id.layout_top_ext).getVisibility() == View.VISIBLE ? "" : "_");
        }
        return s.toString();
    }

    private static String tile(LauncherPageGridView grid, int i, int id) {
        return ((TextView) grid.getChildAt(i).findViewById(id)).getText().toString();
    }

    private static int drawableOf(View view, boolean background) {
        // Gives the resource id a drawable was created from: the background for right buttons, the
        // image for tile icons and dots.
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The page indicators: 1 for lit, 0 for unlit. */
    private static String dots(MainActivity page) {
        ViewGroup tab = (ViewGroup) page.findViewById(R.id.ios_tab);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tab.getChildCount(); i++) {
            // A dot counts as lit only when its image is jq_pager_indicator_on, so 10 means two
            // pages with the first one shown.
            s.append(drawableOf(tab.getChildAt(i), false) == R.drawable.jq_pager_indicator_on ? 1 : 0);
        }
        return s.toString();
    }

    /** A finger at (x, y) of the view, given to the activity in window coordinates. */
    private void touch(MainActivity page, View view, int action, float x, float y) {
        // The view's position in the window turns x and y, given relative to the view, into the
        // coordinates the activity dispatches from.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        page.dispatchTouchEvent(e);
        e.recycle();
        // Runs whatever the event posted to the main looper before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(MainActivity page, View view) {
        touch(page, view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(page, view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private static void hold(int millis) {
        // Moves the main looper's clock forward, which lets delayed long-press and lift handling
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets a page change finish: time passes and the screen is drawn, which moves the pager. */
    private static void settle(MainActivity page) {
        // Three rounds, each letting 400 ms pass and then drawing the window, 1.2 s in all. The
        // bitmap matches the window's size and only gives the canvas something to draw on.
        View root = page.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            hold(400);
            root.draw(new Canvas(bitmap));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on a tile's centre. */
    private void longPress(MainActivity page, View tile) {
        touch(page, tile, MotionEvent.ACTION_DOWN, tile.getWidth() / 2f, tile.getHeight() / 2f);
        // 800 ms with no movement in between, long enough for the long press.
        hold(800);
        touch(page, tile, MotionEvent.ACTION_UP, tile.getWidth() / 2f, tile.getHeight() / 2f);
    }

    /** Presses a tile until it lifts, then moves the finger to (x, y) of the given view. */
    private void drag(MainActivity page, View tile, View to, float x, float y) {
        touch(page, tile, MotionEvent.ACTION_DOWN, tile.getWidth() / 2f, tile.getHeight() / 2f);
        // In edit mode, 150 ms lifts the tile, a shorter hold than a long press. The move goes to
        // coordinates inside the target view, e.g. (60, 60) inside another tile.
        hold(150);
        touch(page, to, MotionEvent.ACTION_MOVE, x, y);
    }

    @After
    public void removeInitXml() {
        new File(FilePath.path, "init.xml").delete();
    }

    @Test
    public void tilesFillPagesOfEightInTwoColumnsWithIndicatorAndSwipingChangesPage() throws Exception {
        // Ten tiles at eight a page make two pages.
        MainActivity page = openHome(false, 10, "");

        LauncherPageGridView first = shown(page);
        assertEquals(2, first.getNumColumns());
        assertEquals("T1 T2 T3 T4 T5 T6 T7 T8", tiles(first));
        assertEquals(R.drawable.item_fltdynamic, drawableOf(first.getChildAt(0).findViewById(R.id.item_img_ext), false));
        assertEquals(R.drawable.item_message, drawableOf(first.getChildAt(1).findViewById(R.id.item_img_ext), false));
        // The fourth tile is message tile 4 and shows its number.
        assertEquals("4", tile(first, 3, R.id.item_messageNum_text));
        // Two columns: tiles 1 and 2 share a row, and tile 3 starts the next one.
        assertEquals(first.getChildAt(0).getTop(), first.getChildAt(1).getTop());
        assertTrue(first.getChildAt(2).getTop() > first.getChildAt(1).getTop());
        assertEquals("10", dots(page));
        // A count of 150 for the second tile of the first page is shown as 99.
        workspace(page).updateBadgeNumber(0, 1, 150);
        settle(page);
        assertEquals("99", tile(first, 1, R.id.item_tv_badge_num));

        // A leftward swipe from x 250 to 20, in six moves of 40 pixels each 10 ms apart, is enough
        // to change the page.
        touch(page, first, MotionEvent.ACTION_DOWN, 250, 100);
        for (int x = 220; x >= 20; x -= 40) {
            hold(10);
            touch(page, first, MotionEvent.ACTION_MOVE, x, 100);
        }
        touch(page, first, MotionEvent.ACTION_UP, 20, 100);
        settle(page);

        assertEquals(1, pager(page).getCurrentItem());
        // The second page holds the last two tiles.
        assertEquals("T9 T10", tiles(shown(page)));
        assertEquals("01", dots(page));
    }

    @Test
    public void tappingATileOrARightButtonRunsItsScriptOnThePage() throws Exception {
        MainActivity page = openHome(false, 4, SETTING + EXIT);
        ViewGroup buttons = (ViewGroup) page.findViewById(R.id.right_menuBtn_group);
        // Each right button takes its background by its own resource id, in XML order: setting
        // first, exit second.
        assertEquals(R.drawable.navigate_btn_setting, drawableOf(buttons.getChildAt(0), true));
        assertEquals(R.drawable.navigate_btn_exit, drawableOf(buttons.getChildAt(1), true));

        // Tapping the third tile runs its jsString as a javascript: URL on the first web view.
        tap(page, shown(page).getChildAt(2));
        assertEquals("javascript:open(3)", Host.lastScript(Host.firstWebView(page)));

        tap(page, buttons.getChildAt(1));
        assertEquals("javascript:quit()", Host.lastScript(Host.firstWebView(page)));
        tap(page, buttons.getChildAt(0));
        assertEquals("javascript:openSettings()", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void longPressEntersEditModeToDeleteDragAndFlipTilesAndBackLeavesIt() throws Exception {
        MainActivity page = openHome(true, 12, "");
        LauncherPageGridView first = shown(page);

        // A long press on any tile puts a delete mark on every tile of the page.
        longPress(page, first.getChildAt(1));
        assertEquals("T1x T2x T3x T4x T5x T6x T7x T8x", tiles(first));

        // Deleting T2 closes the gap, and T9 moves up from the second page.
        tap(page, first.getChildAt(1).findViewById(R.id.tag_delete_ext));
        assertEquals("T1x T3x T4x T5x T6x T7x T8x T9x", tiles(first));

        // Dragging T1 onto the fourth cell moves T3 to T5 forward one place each. T1 lands fourth
        // and is still lifted.
        drag(page, first.getChildAt(0), first.getChildAt(3), 60, 60);
        assertEquals("T3x T4x T5x T1x_ T6x T7x T8x T9x", tiles(first));
        // Moving past the right edge flips to the next page, and the dragged tile is dropped after
        // that page's tiles.
        touch(page, first, MotionEvent.ACTION_MOVE, first.getWidth() + 40, 60);
        settle(page);
        touch(page, first, MotionEvent.ACTION_UP, first.getWidth() + 40, 60);
        assertEquals(1, pager(page).getCurrentItem());
        // The second page ends with T1 and then the add tile; the first page back-fills by pulling
        // T10 forward.
        assertEquals("T11x T12x T1x ", tiles(shown(page)));
        assertEquals("T3x T4x T5x T6x T7x T8x T9x T10x", tiles(first));

        // The first back leaves edit mode without sending any script to the page. The marks go
        // away and the add tile shows as an underscore.
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("T11 T12 T1 _", tiles(shown(page)));
        assertNull(Host.lastScript(Host.firstWebView(page)));
        // Outside edit mode, back goes to the page as jqOnBackKey.
        page.onBackPressed();
        assertEquals("javascript:jqOnBackKey()", Host.lastScript(Host.firstWebView(page)));
    }

    @Test
    public void theAddTileEndsAnEditableWorkspaceOnAPageOfItsOwnWhenTheLastIsFullAndALonePageHasNoIndicator() throws Exception {
        // Eight tiles fill the first page exactly, so in an editable workspace the add tile sits
        // alone on a second page.
        MainActivity page = openHome(true, 8, "");
        assertEquals("T1 T2 T3 T4 T5 T6 T7 T8", tiles(grid(page, 0)));
        assertEquals(1, grid(page, 1).getChildCount());
        assertEquals("", tiles(grid(page, 1)));
        assertEquals("10", dots(page));

        // Without editing, the same eight tiles fit on one page. Its only indicator is GONE, and a
        // long press does not enter edit mode.
        page = openHome(false, 8, "");
        assertEquals(1, pager(page).getAdapter().getCount());
        assertEquals("T1 T2 T3 T4 T5 T6 T7 T8", tiles(shown(page)));
        assertEquals(View.GONE, ((ViewGroup) page.findViewById(R.id.ios_tab)).getChildAt(0).getVisibility());
        longPress(page, shown(page).getChildAt(0));
        assertEquals("T1 T2 T3 T4 T5 T6 T7 T8", tiles(shown(page)));
    }

    @Test
    public void deletingPullsTheFirstTileOfEachLaterPageForwardAndDropsAnEmptiedLastPage() throws Exception {
        // Sixteen tiles fill two pages, and the add tile makes a third, hence three dots.
        MainActivity page = openHome(true, 16, "");
        assertEquals("100", dots(page));
        LauncherPageGridView first = shown(page);
        longPress(page, first.getChildAt(0));

        // Deleting T1 shifts every later tile back one place. T9 joins the first page and the add
        // tile joins the second, which leaves the third page empty, so it is dropped.
        tap(page, first.getChildAt(0).findViewById(R.id.tag_delete_ext));

        assertEquals("T2x T3x T4x T5x T6x T7x T8x T9x", tiles(first));
        assertEquals("T10x T11x T12x T13x T14x T15x T16x ", tiles(grid(page, 1)));
        assertEquals(2, pager(page).getAdapter().getCount());
        assertEquals("10", dots(page));
    }

    @Test
    public void anAddedItemPushesTheLastTileOfAFullPageOntoANewPageAndCanBeDeletedAgain() throws Exception {
        MainActivity page = openHome(true, 8, "");
        LauncherWorkspaceExt workspace = workspace(page);
        longPress(page, shown(page).getChildAt(0));

        // An added item takes the last place on the shown full page, and the tile it displaces
        // goes to a new page at the end. Here T8 ends up alone on page index 2, behind the add
        // tile's page.
        workspace.addItem(new NewLauncherItemData("N1", R.drawable.item_message));
        pager(page).setCurrentItem(2);
        settle(page);
        assertEquals("T8x", tiles(shown(page)));
        assertEquals("8", tile(shown(page), 0, R.id.item_messageNum_text));
        assertEquals("001", dots(page));

        pager(page).setCurrentItem(0);
        settle(page);
        // N2 displaces N1 the same way, onto a fourth page.
        workspace.addItem(new NewLauncherItemData("N2", R.drawable.item_message));
        pager(page).setCurrentItem(3);
        settle(page);
        assertEquals("N1x", tiles(shown(page)));
        tap(page, shown(page).getChildAt(0).findViewById(R.id.tag_delete_ext));
        settle(page);
        // Deleting N1 empties the fourth page, which is dropped, leaving three.
        assertEquals(3, pager(page).getAdapter().getCount());
        assertEquals("001", dots(page));

        pager(page).setCurrentItem(0);
        settle(page);
        workspace.addItem(new NewLauncherItemData("N3", R.drawable.item_message));
        // N3 and N4 each displace the previous last tile, making pages four and five.
        workspace.addItem(new NewLauncherItemData("N4", R.drawable.item_message));
        settle(page);
        assertEquals(5, pager(page).getAdapter().getCount());
        StringBuilder titles = new StringBuilder();
        // The workspace's onBackPressed returns the items in page order. The add tile comes out as
        // an empty title, which gives the double space after N4.
        for (NewLauncherItemData item : workspace.onBackPressed()) {
            titles.append(item.title).append(' ');
        }
        assertEquals("T1 T2 T3 T4 T5 T6 T7 N4  T8 N2 N3 ", titles.toString());
    }

    @Test
    public void loadingTheItemsAgainReplacesThePagesAndTheirIndicators() throws Exception {
        MainActivity page = openHome(true, 16, "");
        ArrayList<NewLauncherItemData> items = new ArrayList<NewLauncherItemData>();
        items.add(new NewLauncherItemData("A", R.drawable.item_message));
        // Loading a list replaces all pages; one item and the add tile fit on a single page, whose
        // lone dot is not lit.
        workspace(page).addItemList(items);
        settle(page);
        assertEquals(1, pager(page).getAdapter().getCount());
        assertEquals("0", dots(page));
        assertEquals("A _", tiles(shown(page)));

        // An empty list still leaves one page, and its tiles string is empty.
        workspace(page).addItemList(new ArrayList<NewLauncherItemData>());
        settle(page);
        assertEquals(1, pager(page).getAdapter().getCount());
        assertEquals("0", dots(page));
        assertEquals("", tiles(shown(page)));
    }

    @Test
    public void aPressLetGoBeforeTheLongPressOrACancelledDragPutsTheTileBack() throws Exception {
        MainActivity page = openHome(true, 4, "");
        LauncherPageGridView first = shown(page);
        longPress(page, first.getChildAt(0));

        // In edit mode, a 150 ms press released in place leaves every tile where it was, marks
        // included.
        touch(page, first.getChildAt(1), MotionEvent.ACTION_DOWN, 60, 60);
        hold(150);
        touch(page, first.getChildAt(1), MotionEvent.ACTION_UP, 60, 60);
        assertEquals("T1x T2x T3x T4x ", tiles(first));

        drag(page, first.getChildAt(0), first.getChildAt(2), 60, 60);
        assertEquals("T2x T3x T1x_ T4x ", tiles(first));
        // A cancel keeps the new order and only shows the lifted tile again.
        touch(page, first.getChildAt(2), MotionEvent.ACTION_CANCEL, 60, 60);
        assertEquals("T2x T3x T1x T4x ", tiles(first));
    }

    @Test
    public void aTileDraggedToTheLeftEdgeTradesPlacesWithTheLastTileOfThePreviousPage() throws Exception {
        MainActivity page = openHome(true, 12, "");
        pager(page).setCurrentItem(1);
        settle(page);
        LauncherPageGridView second = shown(page);
        longPress(page, second.getChildAt(1));

        // Dragging T10 to x 10, near the left edge, flips back to the first page.
        drag(page, second.getChildAt(1), second, 10, 40);
        settle(page);
        touch(page, second, MotionEvent.ACTION_UP, 10, 40);

        assertEquals(0, pager(page).getCurrentItem());
        // T10 is dropped on the first cell and the others shift one place. T8, the first page's
        // last tile, moves to the front of the second page.
        assertEquals("T10x T1x T2x T3x T4x T5x T6x T7x", tiles(grid(page, 0)));
        assertEquals("T8x T9x T11x T12x ", tiles(second));
    }
}
