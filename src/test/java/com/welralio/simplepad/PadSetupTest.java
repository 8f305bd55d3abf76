/*
 * Robolectric tests for the pad set-up page that MainActivity opens as a fragment from its start
 * link. The tests drive it with real clicks, touch streams and popup picks, then check what lands
 * in shared preferences, in the page's public fields and in broadcasts. Static pad settings, the
 * menu popup and the test purchases are reset before each test, along with the overlay and
 * accessibility grants. A page opens fresh, or already customized when an earlier pad is seeded in
 * the "accserv" prefs. Most tests need openSetupPage or openCustomizedPage to run first, because
 * every helper reads act and page.
 */
package com.welralio.simplepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import app.ui.StoredItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The pad set-up page, opened from the tips page's start link as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PadSetupTest {

    /**
     * Kept so the rotation tests can call configurationChange on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity act;
    /**
     * The fragment under test; its mode, dialogs, bitmaps and padState are read directly by the
     * assertions.
     */
    private OverlayDialog page;

    @Before
    public void grantOverlayAndService() {
        // Pad settings and the popup are static and would carry over from an earlier test.
        PrefsHelper.PadSettings.currentPad = new PadConfig();
        MenuPopups.popup = null;
        // Called with no purchases so that none carry over from an earlier test.
        e1.b_2.setTestPurchases();
        // Every test starts with overlay drawing allowed and AccService listed as an enabled
        // accessibility service. The service is written in the package/class form that the secure
        // setting holds.
        ShadowSettings.setCanDrawOverlays(true);
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccService.class.getName());
    }

    private void openSetupPage() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the start link is clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        act.findViewById(R.id.tv_start).performClick();
        // The fragment transaction from the click is posted, so the looper must run before the
        // fragment can be looked up.
        idle();
        // The page is tagged with the nav id turned into a string, so the lookup has to build the
        // same string.
        page = (OverlayDialog) act.getSupportFragmentManager().findFragmentByTag("" + R.id.nav_padcalib);
        assertNotNull(page);
    }

    /** A pad finished earlier: the page opens on its menu. */
    private void openCustomizedPage(boolean purchased) throws Exception {
        if (purchased) {
            // The Play Store's billing service is there, and the billing stand-in finds the unlock.
            ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            // The service plus a filter for the BIND action lets an explicit bind to that
            // component resolve. Without both, nothing answers the bind.
            packages.addServiceIfNotPresent(billing);
            packages.addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
            e1.b_2.setTestPurchases(new Purchase("{\"productId\":\"unlock_key\"}", ""));
        }
        // A nonzero padlastconfig and a 200 by 200 pad at (10, 10) for rotation 0 make the page
        // open in mode 2, not in the first-run size step.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("accserv", Context.MODE_PRIVATE);
        prefs.edit().putLong("padlastconfig", 1000L).putInt("padpos_x0", 10).putInt("padpos_y0", 10)
                .putInt("padwidth", 200).putInt("padheight", 200).commit();
        openSetupPage();
        assertEquals(2, page.mode);
        // activityReady follows the purchase, so every test that needs the custom command list
        // passes true.
        assertEquals(purchased, page.activityReady);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including posted clicks and popup changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with meta state 0. Each call is a separate event,
        // so a gesture is built from several calls.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once the view has handled it.
        event.recycle();
    }

    private View pageView(int id) {
        return page.getView().findViewById(id);
    }

    /** Taps the entry with this id in the popup menu on screen. */
    private static void pickMenu(int id) {
        assertNotNull("no popup", MenuPopups.popup);
        // Only StrMenuItemView rows of the popup's ll_menu are matched by their menu id. Other
        // children are skipped.
        LinearLayout menu = MenuPopups.popup.findViewById(R.id.ll_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (row instanceof StrMenuItemView && ((StrMenuItemView) row).getMenuId() == id) {
                row.performClick();
                // A pick may open the next popup through posted work, so the looper is idled
                // before the next pick looks at MenuPopups.popup.
                idle();
                return;
            }
        }
        fail("no menu entry " + id);
    }

    /** Taps a control of the page, then the entries of the menus it opens in turn. */
    private void choose(int viewId, int... entries) {
        pageView(viewId).performClick();
        // Each entry is picked in the popup that the previous tap opened, in the order given.
        for (int id : entries) pickMenu(id);
    }

    private SharedPreferences prefs() {
        return act.getPrefs();
    }

    /** The custom command list editor, opened from the flick step. */
    private DVCustomList openCommandList() {
        pageView(R.id.tv_menuflick).performClick();
        // The flick step puts the page in mode 7.
        assertEquals(7, page.mode);
        pageView(R.id.tv_flicktype).performClick();
        // Entry 255 on the flick type menu opens the command editor. Without a purchase, the
        // dialog stays null.
        pickMenu(255);
        assertTrue(page.commandDialog.isShowing());
        return page.commandList;
    }

    /** Opens the row menu of the list row at this adapter position. */
    private static void openRowMenu(DVCustomList list, int position) {
        // Children of the list appear in adapter order, with the add button last, so a position is
        // also a child index.
        StrListItemView row = (StrListItemView) list.list.getChildAt(position);
        // Tapping the content area, not the delete or add-edit buttons, opens the row menu.
        row.contentLayout.performClick();
    }

    private static String rowText(DVCustomList list, int position) {
        return ((StrListItemView) list.list.getChildAt(position)).summaryText.getText().toString();
    }

    private static List<StoredItem> loadList(SharedPreferences prefs, String key) {
        List<StoredItem> items = new ArrayList<>();
        // loadList fills a list that the caller supplies, so a new one is passed and returned.
        StoredItem.loadList(prefs, key, items);
        return items;
    }

    @Test
    public void drawnSizeIsSavedForEveryRotationAndSignalled() {
        openSetupPage();
        assertEquals(3, page.mode);
        View preview = pageView(R.id.iv_preview);
        // A drag from (20, 30) to (150, 200) is saved as 131 by 171. That is 150 - 20 + 1 by 200 -
        // 30 + 1, counting both end pixels.
        touch(preview, MotionEvent.ACTION_DOWN, 20, 30);
        touch(preview, MotionEvent.ACTION_MOVE, 150, 200);
        touch(preview, MotionEvent.ACTION_UP, 150, 200);
        pageView(R.id.tv_donesize).performClick();

        SharedPreferences prefs = prefs();
        assertEquals(131, prefs.getInt("padwidth", 0));
        assertEquals(171, prefs.getInt("padheight", 0));
        // A drawn size is written for all four rotations, 0 to 3, not only the current one.
        for (int rotation = 0; rotation < 4; rotation++) {
            assertTrue(prefs.contains("padpos_x" + rotation));
            assertTrue(prefs.contains("padpos_y" + rotation));
        }
        // A timestamp under updateoverlayc greater than 0 shows that a change was signalled.
        assertTrue(prefs.getLong("updateoverlayc", 0) > 0);
        // A first run goes on to the buttons step.
        assertEquals(4, page.mode);
    }

    @Test
    public void tooSmallAreaIsNotSaved() {
        openSetupPage();
        View preview = pageView(R.id.iv_preview);
        touch(preview, MotionEvent.ACTION_DOWN, 20, 30);
        // By the same count as above, (20, 30) to (40, 50) is 21 by 21. That is too small, so
        // nothing is written and the page stays in mode 3.
        touch(preview, MotionEvent.ACTION_UP, 40, 50);
        pageView(R.id.tv_donesize).performClick();

        assertEquals(3, page.mode);
        assertFalse(prefs().contains("padwidth"));
    }

    @Test
    public void opacitySliderStepIsSavedThroughSavePad() throws Exception {
        openCustomizedPage(false);
        pageView(R.id.tv_menuappearance).performClick();
        pageView(R.id.tv_bgpad).performClick();
        // Entry 256 on the background menu opens the opacity slider in the popup.
        pickMenu(256);
        View plus = MenuPopups.popup.findViewById(R.id.iv_plus);
        // Down then up on the plus button is one step. The saved value and padState then both read
        // 97, and updateoverlay is stamped.
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        touch(plus, MotionEvent.ACTION_UP, 5, 5);

        assertEquals(97, prefs().getInt("padalpha", 0));
        assertEquals(97, page.padState.padAlpha);
        assertTrue(prefs().getLong("updateoverlay", 0) > 0);
    }

    @Test
    public void customListStaysLockedWithoutPurchase() throws Exception {
        openCustomizedPage(false);
        pageView(R.id.tv_menuflick).performClick();
        pageView(R.id.tv_flicktype).performClick();
        pickMenu(255);

        // Without the purchase no editor opens, and padf is never written.
        assertNull(page.commandDialog);
        assertFalse(prefs().contains("padf"));
    }

    @Test
    public void commandListAddDeleteApplySavesLists() throws Exception {
        openCustomizedPage(true);
        DVCustomList list = openCommandList();
        // The six default commands, then the add button.
        assertEquals(7, list.list.getChildCount());

        list.list.getChildAt(6).performClick();
        // The add button opens a menu that leads to the command menu. Command 3 is then appended
        // after the six defaults.
        pickMenu(R.id.menu_command);
        pickMenu(3);
        StrListItemView second = (StrListItemView) list.list.getChildAt(1);
        // Deleting the second row leaves the defaults minus their second entry, followed by 3.
        // That gives the six expected ids.
        second.deleteButton.performClick();
        list.findViewById(R.id.apply).performClick();

        int[] expected = {0, 2, -1, -2, 17, 3};
        // Apply writes the edited list twice: to editcom in the "local" prefs and to padf in the
        // main prefs. Both must hold the same ids in order.
        List<StoredItem> edited = loadList(act.getSharedPreferences("local", Context.MODE_PRIVATE), "editcom");
        List<StoredItem> live = loadList(prefs(), "padf");
        assertEquals(expected.length, edited.size());
        assertEquals(expected.length, live.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], edited.get(i).id);
            assertEquals(expected[i], live.get(i).id);
        }
        assertNull(page.commandDialog);
        assertEquals(act.getString(R.string.padcalib_flick_typecustom),
                ((TextView) pageView(R.id.tv_flicktype)).getText().toString());

        // A list set on a shown editor shows at once; an empty one shows just the add button.
        list.setCommands(new ArrayList<>(edited.subList(0, 2)));
        assertEquals(3, list.list.getChildCount());
        list.setCommands(new ArrayList<>());
        assertEquals(1, list.list.getChildCount());
        assertTrue(list.list.getChildAt(0) instanceof ImageButton);
    }

    @Test
    public void pickedAppsBecomeLaunchRowsWithTheirOwnIds() throws Exception {
        openCustomizedPage(true);
        DVCustomList list = openCommandList();

        for (int position = 1; position <= 2; position++) {
            // Positions 1 and 2 each get the first app of the grid. The idle lets the pick close
            // the list dialog before the next row menu opens.
            openRowMenu(list, position);
            pickMenu(R.id.menu_app);
            AdapterView<?> grid = page.listDialog.findViewById(R.id.gv_apps);
            grid.performItemClick(null, 0, 0);
            idle();
        }

        List<StoredItem> rows = list.getCommands();
        StoredItem first = rows.get(1), second = rows.get(2);
        // Value 1 marks an app launch row. The first app row gets id 0x1000, and the second must
        // get a different id.
        assertEquals(1, first.getValue());
        assertEquals(1, second.getValue());
        assertEquals(0x1000, first.id);
        assertNotEquals(first.id, second.id);
        // The row text is an intent URI. Here it resolves to MainActivity.
        Intent launch = Intent.parseUri(first.text, 0);
        assertEquals(new ComponentName(act, MainActivity.class), launch.getComponent());
        assertNull(page.listDialog);
    }

    @Test
    public void storedAppRowShowsTheLabelTheLoaderReads() throws Exception {
        String launch = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()).toUri(0);
        // A seeded editcom list: a default row, then an app row with no label whose URI launches
        // MainActivity.
        StoredItem.saveList(RuntimeEnvironment.getApplication().getSharedPreferences("local", Context.MODE_PRIVATE),
                "editcom", List.of(StoredItem.createEmpty(0), new StoredItem(0x1000, 1, null, launch)));
        openCustomizedPage(true);
        DVCustomList list = openCommandList();

        String appName = act.getString(R.string.app_name);
        // The label shows up later, so the loop sleeps and drains the looper until it matches. It
        // gives up after 300 rounds of 10 ms, about 3 s, and leaves the assertion to report the
        // failure.
        for (int i = 0; i < 300 && !appName.equals(rowText(list, 1)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(appName, rowText(list, 1));
    }

    @Test
    public void shortcutResultBecomesLaunchRow() throws Exception {
        ComponentName maker = new ComponentName("com.example.maker", "com.example.maker.MakeShortcut");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A registered, exported, enabled activity with a CREATE_SHORTCUT filter makes one entry
        // in the shortcut list.
        ActivityInfo info = packages.addActivityIfNotPresent(maker);
        info.exported = true;
        info.enabled = true;
        packages.addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        openCustomizedPage(true);
        DVCustomList list = openCommandList();

        openRowMenu(list, 1);
        pickMenu(R.id.menu_shortcut);
        AdapterView<?> shortcuts = page.listDialog.findViewById(android.R.id.list);
        shortcuts.performItemClick(null, 0, 0);
        // Picking the entry starts that activity for a result with request code 512.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(512, request.requestCode);
        assertEquals(maker, request.intent.getComponent());

        Intent data = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call home")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL));
        // The result is handed back to the activity with that request. The idle lets the page turn
        // it into a row.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, data);
        idle();

        StoredItem row = list.getCommands().get(1);
        // Value 2 marks a shortcut row. Its label comes from EXTRA_SHORTCUT_NAME and its text is
        // the URI of EXTRA_SHORTCUT_INTENT.
        assertEquals(2, row.getValue());
        assertEquals("Call home", row.label);
        assertEquals(Intent.ACTION_DIAL, Intent.parseUri(row.text, 0).getAction());
        assertEquals("Call home", rowText(list, 1));
    }

    @Test
    public void showAgainSendsTheToggleBroadcast() throws Exception {
        openCustomizedPage(false);
        pageView(R.id.tv_menubutton).performClick();
        View showAgain = pageView(R.id.fl_showagain);
        // The show-again control must be visible in the button step before it is tapped.
        assertEquals(View.VISIBLE, showAgain.getVisibility());
        showAgain.performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the toggle. It is limited to this app's own package.
        Intent toggle = sent.get(sent.size() - 1);
        assertEquals("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE", toggle.getAction());
        assertEquals(act.getPackageName(), toggle.getPackage());
    }

    @Test
    public void buttonAppearanceAndFlickChoicesAreSaved() throws Exception {
        openCustomizedPage(true);
        pageView(R.id.tv_menubutton).performClick();
        choose(R.id.tv_speed, 4);
        choose(R.id.tv_buttonlayout, 1);                // right edge: slots 3, 6, 9
        choose(R.id.tv_buttonlayout, 255, 257);         // order 3-2-1
        // Edge menu 257, then 0x1000 | 0x09, stores 0x09 under padedges. Menu 258, entry 2, sets
        // padedgedp, checked as 24 below.
        choose(R.id.tv_edgeaxis, 257, 0x1000 | 0x09);
        choose(R.id.tv_edgeaxis, 258, 2);
        pageView(R.id.tv_donebutton).performClick();
        pageView(R.id.tv_menuappearance).performClick();
        choose(R.id.tv_bgpad, 4);
        choose(R.id.tv_bgbutton, 10);
        choose(R.id.tv_cursor, 3);
        choose(R.id.tv_bgpad, 255);                     // hue slider, one step up, closed
        // Only the plus tap changes the hue. The popup's tv_start then closes the slider with the
        // step kept, and padcolor reads 12.
        View plus = MenuPopups.popup.findViewById(R.id.iv_plus);
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        touch(plus, MotionEvent.ACTION_UP, 5, 5);
        MenuPopups.popup.findViewById(R.id.tv_start).performClick();
        pageView(R.id.tv_doneappearance).performClick();
        pageView(R.id.tv_menuflick).performClick();
        choose(R.id.tv_flicksens, 3);
        choose(R.id.tv_flicklist, 2);

        String[] keys = {"padaccel", "padbtnmenu", "padbtninfo", "padbtnclose", "padedges", "padedgedp",
                "padskin", "padskinbutton", "padcursor", "padcolor", "padflickdp", "padoshinagaki"};
        // values pairs with keys index by index. With slots 3, 6, 9 in order 3-2-1, the menu, info
        // and close buttons get 9, 6 and 3.
        int[] values = {4, 9, 6, 3, 0x09, 24, 4, 10, 3, 12, 32, 2};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], prefs().getInt(keys[i], -1));
        }
    }

    @Test
    public void commandListReplaceInsertFlickOptionsAndDragAreApplied() throws Exception {
        String launch = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()).toUri(0);
        // Rows start as default 0, the app row 0x1000, then defaults 1, 2 and 3. The add button is
        // at position 5.
        StoredItem.saveList(RuntimeEnvironment.getApplication().getSharedPreferences("local", Context.MODE_PRIVATE), "editcom",
                List.of(StoredItem.createEmpty(0), new StoredItem(0x1000, 1, null, launch),
                        StoredItem.createEmpty(1), StoredItem.createEmpty(2), StoredItem.createEmpty(3)));
        openCustomizedPage(true);
        DVCustomList list = openCommandList();

        // A row takes no second tap within 300 ms, so each step taps another row.
        openRowMenu(list, 2);                           // command 1 replaced by 5
        pickMenu(R.id.menu_command);
        pickMenu(5);
        ((StrListItemView) list.list.getChildAt(3)).addEditButton.performClick();
        pickMenu(R.id.menu_history);                    // history 3 inserted before command 2
        pickMenu(242);
        // The new-launch option sets the app row's code to 0x100001.
        openRowMenu(list, 1);                           // the app always starts anew
        pickMenu(R.id.menu_launchoptions);
        pickMenu(R.id.menu_setnewlaunch);
        // Row 5 now holds command 3. An upward flick gives it code 0x20000.
        openRowMenu(list, 5);                           // command 3 on an upward flick
        pickMenu(R.id.menu_setflick);
        pickMenu(R.id.menu_flickup);
        // A long press picks the app row up; it is dropped on the next row, inside the scrolling list.
        View app = list.list.getChildAt(1), next = list.list.getChildAt(2), scroll = (View) list.list.getParent();
        // The drop point is 2 px past the next row's centre, so the app row lands after row 5. The
        // order becomes 0, 5, app, history, 2, 3, which matches ids below.
        float from = (app.getTop() + app.getBottom()) / 2f, to = (next.getTop() + next.getBottom()) / 2f + 2;
        touch(scroll, MotionEvent.ACTION_DOWN, 10, from);
        // Holding still for a second makes the long press fire before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A small move first starts the drag. Only then does the finger travel to the drop point.
        touch(scroll, MotionEvent.ACTION_MOVE, 10, from + 5);
        touch(scroll, MotionEvent.ACTION_MOVE, 10, to);
        touch(scroll, MotionEvent.ACTION_UP, 10, to);
        list.findViewById(R.id.apply).performClick();

        // The history pick shows as id -3. Only the app row and command 3 carry nonzero codes.
        int[] ids = {0, 5, 0x1000, -3, 2, 3}, codes = {0, 0, 0x100001, 0, 0, 0x20000};
        List<StoredItem> live = loadList(prefs(), "padf");
        assertEquals(ids.length, live.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], live.get(i).id);
            assertEquals(codes[i], live.get(i).code);
        }
    }
    /** Whether a view is wholly on screen, as tall as its row. */
    private boolean onPage(int id) {
        View view = pageView(id);
        android.graphics.Rect shown = new android.graphics.Rect();
        // True only when the view is visible, has a nonzero height and its visible part is as tall
        // as the view, so a partly clipped row fails.
        return view.getGlobalVisibleRect(shown) && view.getHeight() > 0 && shown.height() == view.getHeight();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void stepRowsTakeTheMenusPlaceAndTheLowerHalfStillDraws() throws Exception {
        openCustomizedPage(false);
        int[][] steps = {{R.id.tv_menusize, R.id.tv_donesize}, {R.id.tv_menubutton, R.id.tv_donebutton},
                {R.id.tv_menuappearance, R.id.tv_doneappearance}, {R.id.tv_menuflick, R.id.tv_doneflick}};
        for (int[] step : steps) {
            // On a 360 by 640 dp screen, the menu's close row and each step's done row must fit
            // wholly on screen.
            assertTrue(onPage(R.id.tv_close));
            pageView(step[0]).performClick();
            idle();
            assertTrue(onPage(step[1]));
            if (step[0] == R.id.tv_menusize) {
                View root = page.getView();
                // A stroke from 40 px to 10 px above the bottom of the page must still draw an
                // area in the lower half. The reset then undoes it before the step is closed.
                touch(root, MotionEvent.ACTION_DOWN, 100, root.getHeight() - 40);
                touch(root, MotionEvent.ACTION_UP, 300, root.getHeight() - 10);
                assertNotNull(page.touchArea);
                pageView(R.id.tv_resetsize).performClick();
            }
            pageView(step[1]).performClick();
            idle();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void skipKeepsThePadWhereItIsAndItsOutlineOnIt() throws Exception {
        openCustomizedPage(false);
        pageView(R.id.tv_menusize).performClick();
        idle();
        int[] at = new int[2];
        // The preview starts below the top of the screen, so the saved screen y of 10 becomes 10 -
        // at[1] in the outline's coordinates. If the preview were at 80, the top would be -70.
        pageView(R.id.iv_preview).getLocationOnScreen(at);
        assertTrue(at[1] > 0);
        assertEquals(10 - at[1], page.dashedGlassDrawable.getBounds().top);
        pageView(R.id.tv_donesize).performClick();

        // Skip leaves the seeded pad exactly as it was and goes back to the menu, mode 2.
        int[] saved = {prefs().getInt("padpos_x0", 0), prefs().getInt("padpos_y0", 0),
                prefs().getInt("padwidth", 0), prefs().getInt("padheight", 0)};
        assertArrayEquals(new int[] {10, 10, 200, 200}, saved);
        assertEquals(2, page.mode);
    }

    @Test
    public void longCommandListScrollsToItsLastRowAndAdd() throws Exception {
        List<StoredItem> rows = new ArrayList<>();
        // Fourteen rows cycle through defaults 0 to 5, which pushes the add button, child 14,
        // below the visible part of the scroll view.
        for (int i = 0; i < 14; i++) rows.add(StoredItem.createEmpty(i % 6));
        StoredItem.saveList(RuntimeEnvironment.getApplication().getSharedPreferences("local", Context.MODE_PRIVATE), "editcom", rows);
        openCustomizedPage(true);
        DVCustomList list = openCommandList();
        ScrollView scroll = (ScrollView) list.list.getParent();
        View add = list.list.getChildAt(14);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertFalse(add.getGlobalVisibleRect(shown));

        // Scrolling by the list's full height is enough to reach the end. The add button then
        // shows at full height and row 13 shows as well.
        scroll.scrollTo(0, list.list.getHeight());
        assertTrue(add.getGlobalVisibleRect(shown));
        assertEquals(add.getHeight(), shown.height());
        assertTrue(list.list.getChildAt(13).getGlobalVisibleRect(shown));
    }

    /** A finger on the activity's window: down at (x0, y0), moved to (x1, y1) and lifted, in window pixels. */
    private void stroke(float x0, float y0, float x1, float y1) {
        // Events go to the decor view, so they pass through the window's whole touch handling, not
        // just to one page view.
        View window = act.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x0, y0);
        touch(window, MotionEvent.ACTION_MOVE, x1, y1);
        touch(window, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    /** A tap on the window where this control of the page shows. */
    private void tapOnWindow(int id) {
        int[] at = new int[2];
        View view = pageView(id);
        view.getLocationInWindow(at);
        // Down, move and up at one point, the centre of the control in window coordinates, count
        // as a tap.
        stroke(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void inPortraitAStrokeBelowTheStepsLastRowDrawsTheArea() {
        openSetupPage();
        View window = act.getWindow().getDecorView();
        int[] skip = new int[2];
        pageView(R.id.tv_donesize).getLocationInWindow(skip);
        // Four pixels under the Skip row, the first point below the step's controls.
        float below = skip[1] + pageView(R.id.tv_donesize).getHeight() + 4;   // just under Skip

        // The stroke runs from a quarter of the width to three quarters, and ends 10 px above the
        // bottom.
        stroke(window.getWidth() / 4f, below, window.getWidth() * 3 / 4f, window.getHeight() - 10);
        assertNotNull(page.touchArea);
        tapOnWindow(R.id.tv_donesize);
        assertTrue(prefs().contains("padwidth"));
        // A first run goes on to mode 4 once the drawn area is saved.
        assertEquals(4, page.mode);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void afterTurningThePhoneWithThePageOpenAStrokeOnTheRightHalfDraws() {
        openSetupPage();
        // Both the resource qualifiers and the display rotation change, then the activity handles
        // the configuration change while the page stays open.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(act.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.configurationChange();
        idle();
        View window = act.getWindow().getDecorView();
        float x0 = window.getWidth() * 0.6f, y0 = window.getHeight() * 0.3f;   // the right half

        stroke(x0, y0, window.getWidth() * 0.9f, window.getHeight() * 0.9f);
        assertNotNull(page.touchArea);
        pageView(R.id.tv_donesize).performClick();
        // Surface.ROTATION_90 is rotation 1, so the start point is saved under padpos_x1 and
        // padpos_y1. A margin of 1.5 px allows for rounding.
        assertEquals(x0, prefs().getInt("padpos_x1", -1), 1.5f);   // saved for this rotation where it was drawn
        assertEquals(y0, prefs().getInt("padpos_y1", -1), 1.5f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void turningThePhoneWithTheSizeStepOpenRebuildsItForTheNewRotation() throws Exception {
        openCustomizedPage(false);
        pageView(R.id.tv_menusize).performClick();
        pageView(R.id.tv_donesize).performClick();   // Skip in portrait saves the pad for all four rotations
        idle();
        int[] before = savedPad();
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(act.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.configurationChange();
        idle();
        pageView(R.id.tv_menusize).performClick();
        idle();
        View preview = pageView(R.id.iv_preview);
        // After the turn, the touch and preview bitmaps must match the new preview size, not the
        // portrait one.
        assertEquals(preview.getWidth(), page.touchBitmap.getWidth());   // the drawing layers have the turned size
        assertEquals(preview.getHeight(), page.touchBitmap.getHeight());
        assertEquals(preview.getWidth(), page.previewBitmap.getWidth());
        pageView(R.id.tv_donesize).performClick();
        idle();

        int[] after = savedPad();
        // A margin of 1 per value allows for rounding when positions are turned between rotations.
        for (int i = 0; i < before.length; i++) assertEquals(before[i], after[i], 1);   // Skip keeps the pad as it was
    }

    /** Saved size, then positions for the four rotations. */
    private int[] savedPad() {
        // Layout: width, height, then x and y for rotation r at 2 + 2r and 3 + 2r. A missing key
        // reads as -9.
        int[] pad = new int[10];
        pad[0] = prefs().getInt("padwidth", -9);
        pad[1] = prefs().getInt("padheight", -9);
        for (int r = 0; r < 4; r++) {
            pad[2 + 2 * r] = prefs().getInt("padpos_x" + r, -9);
            pad[3 + 2 * r] = prefs().getInt("padpos_y" + r, -9);
        }
        return pad;
    }
}
