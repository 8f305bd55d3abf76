/*
 * Drives MainActivity under Robolectric through its pages, popup menus, snackbars, dialogs and
 * billing flow, and checks what each user step writes to the "accserv" preferences or starts as an
 * intent. The helpers launch the activity, click a view or menu entry and then drain the main
 * looper, so that posted work has finished before any assertion. setUp resets static settings
 * holders before each test. The permission helpers set the overlay and accessibility state, and
 * that state decides which page and which links appear. The billing tests install a store service
 * that the client can bind to.
 */
package com.welralio.simplepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.google.android.material.snackbar.SnackbarContentLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StrApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (StrApplication) RuntimeEnvironment.getApplication();
        // The options and consent steps write to this store, so the tests read their results from
        // it.
        prefs = app.getSharedPreferences("accserv", 0);
        // settings holders are static and outlive one test
        MenuPopups.popup = null;
        PrefsHelper.PadSettings.currentPad = new PadConfig();
        PrefsHelper.PadSettings.visApp = 0;
        PrefsHelper.PadSettings.visAppList = null;
        PrefsHelper.SystemSettings.screenType = 0;
    }

    /**
     * Runs every task queued on the paused main looper. Without it, fragment transactions and
     * click handlers posted by the activity would not yet have run when the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() {
        // setup() creates, starts and resumes the activity, and idle() then lets the first page
        // attach before page() looks for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The page whose view is in R.id.container. */
    private static Fragment page(MainActivity activity) {
        // The manager can hold more than one fragment, so the page is matched by the parent of its
        // view rather than by its place in the list. Null means nothing is attached to the
        // container.
        ViewGroup container = activity.findViewById(R.id.container);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() == container) return f;
        }
        return null;
    }

    private static String snackbarText(MainActivity activity) {
        // The snackbar's view holds a SnackbarContentLayout as its first child, and that layout's
        // message view carries the shown text.
        return ((SnackbarContentLayout) activity.snackbar.view.getChildAt(0)).getMessageView().getText().toString();
    }

    private static void clickSnackbarAction(MainActivity activity) {
        ((SnackbarContentLayout) activity.snackbar.view.getChildAt(0)).getActionView().performClick();
        idle();
    }

    private static StrMenuItemView menuItem(int code) {
        // Throws when no popup is shown. A null return means the entry with this code is not
        // offered, which the tests use to check that an option is hidden.
        ViewGroup list = MenuPopups.popup.findViewById(R.id.ll_menu);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item instanceof StrMenuItemView && ((StrMenuItemView) item).getMenuId() == code) return (StrMenuItemView) item;
        }
        return null;
    }

    /** Picks the entry with this code in the shown popup menu. */
    private static void pick(int code) {
        menuItem(code).performClick();
        idle();
    }

    private void grantOverlayAndService() {
        // Allows overlays and lists AccService as the one enabled accessibility service, written
        // in the package/class form that Settings stores.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccService.class.getName());
    }

    private MainActivity launchOptions() {
        // Once padlastconfig is stored, the activity treats the pad as set up, so tv_settings
        // opens the options page instead of the privacy policy.
        prefs.edit().putLong("padlastconfig", 1L).commit();
        MainActivity activity = launch();
        click(activity, R.id.tv_settings);
        return activity;
    }

    private String string(int id, Object... args) {
        return app.getString(id, args);
    }

    @Test
    public void startReadsStoredUnlockAndCreatesBillingHelper() {
        assertFalse(app.deviceUnlocked);
        app.getSharedPreferences("appstatus", 0).edit().putBoolean("lastunlocked", true).commit();
        // onCreate runs again on the application that already exists, so it re-reads "appstatus"
        // after the test has stored the unlock flag.
        app.onCreate();
        assertTrue(app.deviceUnlocked);
        assertTrue(app.usageMonitor != null);
        // no billing service on the device: the start query fails and leaves ready cleared
        assertFalse(app.ready);
    }

    @Test
    public void tipsPageAsksForOverlayUntilSetUpThenShowsTips() {
        MainActivity activity = launch();
        assertTrue(page(activity) instanceof TipsFragment);
        assertEquals(string(R.string.init_require_overlay), ((TextView) activity.findViewById(R.id.tv_require)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_tips).getVisibility());

        grantOverlayAndService();
        // The tips page reads permissions and setup state when it is created, so a second launch
        // is needed to see the change.
        prefs.edit().putLong("padlastconfig", 1L).commit();
        activity = launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_require).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_tips).getVisibility());
    }

    @Test
    public void startNeedsPermissionsBeforePadSetUp() {
        MainActivity activity = launch();
        click(activity, R.id.tv_start);
        assertEquals(string(R.string.snackbar_activatesettingsfirst), snackbarText(activity));

        // No relaunch here: the start button checks the permissions at the moment it is clicked.
        grantOverlayAndService();
        click(activity, R.id.tv_start);
        assertTrue(page(activity) instanceof OverlayDialog);
    }

    @Test
    public void tipsLinksOpenSettingsAndPolicy() {
        MainActivity activity = launch();
        click(activity, R.id.tv_settings);      // pad not set up yet: the privacy policy
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent from the click just before it.
        assertEquals(string(R.string.uri_privacypolicy), shadowOf(app).getNextStartedActivity().getDataString());
        click(activity, R.id.button_whitelist);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        click(activity, R.id.button_usageaccess);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void requireAsksForOverlayPermission() {
        MainActivity activity = launch();
        click(activity, R.id.tv_require);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The package URI points the overlay settings screen at this app.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void consentAgreeOpensAccessibilitySettings() {
        // Only the overlay is granted, so tv_require now shows the accessibility consent dialog
        // instead of opening the overlay settings.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        click(activity, R.id.tv_require);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("consentaccserv", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void consentDisagreeShowsNotice() {
        MainActivity activity = launch();
        click(activity, R.id.button_accserv);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The default of true proves that false was actually written, not just left absent.
        assertFalse(prefs.getBoolean("consentaccserv", true));
        assertFalse(consent.isShowing());
        // Disagreeing closes the consent dialog and shows a second, separate dialog with the
        // notice.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != consent && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Null means no settings screen was opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backReturnsToTipsThenFinishes() {
        MainActivity activity = launch();
        click(activity, R.id.tv_status);
        assertTrue(page(activity) instanceof StatusFragment);
        activity.onBackPressed();
        idle();
        // The first back press pops StatusFragment back to the tips page, and only the press after
        // that finishes the activity.
        assertTrue(page(activity) instanceof TipsFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsSaveTouchAndScreenChoices() {
        MainActivity activity = launchOptions();
        assertTrue(page(activity) instanceof OptionsFragment);

        click(activity, R.id.tv_menutouch);
        click(activity, R.id.tv_recplaycount);
        assertNull(menuItem(1));                // the single slot needs the unlock key
        pick(0);
        // The chosen menu code is saved as a string.
        assertEquals("0", prefs.getString("pad_recplaycount", null));

        click(activity, R.id.tv_back);
        click(activity, R.id.tv_menuscreen);
        click(activity, R.id.tv_screentype);
        pick(1);
        assertEquals("1", prefs.getString("sys_screentype", null));
        // Only the presence of updateoverlay is checked, never its value.
        assertTrue(prefs.contains("updateoverlay"));

        click(activity, R.id.tv_screentype);
        pick(2);                                // custom size dialog; Cancel closes it
        Dialog sizeDialog = ShadowDialog.getLatestDialog();
        sizeDialog.findViewById(R.id.cancel).performClick();
        assertFalse(sizeDialog.isShowing());
    }

    @Test
    public void customScreenSizeIsSavedFromItsDialog() {
        MainActivity activity = launchOptions();
        click(activity, R.id.tv_menuscreen);
        click(activity, R.id.tv_screentype);
        pick(2);
        Dialog sizeDialog = ShadowDialog.getLatestDialog();
        ((TextView) sizeDialog.findViewById(R.id.editText_x)).setText("720");
        ((TextView) sizeDialog.findViewById(R.id.editText_y)).setText("1280");
        // The size dialog has written nothing before Apply, so updateoverlay can come only from
        // the Apply click.
        assertFalse(prefs.contains("updateoverlay"));
        sizeDialog.findViewById(R.id.apply).performClick();
        assertFalse(sizeDialog.isShowing());
        assertEquals("2", prefs.getString("sys_screentype", null));
        // The two fields are joined with a comma: 720 and 1280 give "720,1280". The screen type is
        // saved at the same time.
        assertEquals("720,1280", prefs.getString("sys_screensize", null));
        assertTrue(prefs.contains("updateoverlay"));
    }

    @Test
    public void optionsSaveOrientationFilter() {
        MainActivity activity = launchOptions();
        click(activity, R.id.tv_menushowhide);
        click(activity, R.id.tv_showonlyrotation);
        pick(2);                                // portrait only
        // Menu entry 2 is stored as "5", so the menu code and the stored value differ here. The
        // static PadSettings.visRotation is updated at once as well.
        assertEquals("5", prefs.getString("pad_visrot", null));
        assertEquals(5, PrefsHelper.PadSettings.visRotation);
    }

    /** A Play Store billing service the client can bind to. */
    private void installStore() throws Exception {
        // Registers a service that answers the billing bind action and connects bindService for it
        // to a bare Binder, so the billing client's bind succeeds.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(store, new Binder());
    }

    @Test
    public void targetAppsNeedUnlockAndPurchaseEndsUnpaid() throws Exception {
        installStore();
        MainActivity activity = launchOptions();
        click(activity, R.id.tv_menushowhide);
        click(activity, R.id.tv_targetapps);
        assertEquals(string(R.string.snackbar_getunlocktosetappforpad), snackbarText(activity));
        // While locked, the target-apps entry shows a snackbar offering the purchase and opens no
        // popup.
        assertNull(MenuPopups.popup);

        clickSnackbarAction(activity);          // product not known yet: asked for, not sold
        assertEquals(string(R.string.billing_flow_failed, 4), snackbarText(activity));
        click(activity, R.id.tv_targetapps);
        clickSnackbarAction(activity);          // the flow runs and ends unpaid
        assertEquals(string(R.string.billing_flow_failed, 1), snackbarText(activity));
        // A failed purchase leaves both the in-memory flag and the stored flag cleared.
        assertFalse(app.deviceUnlocked);
        assertFalse(app.getSharedPreferences("appstatus", 0).getBoolean("lastunlocked", false));
    }

    @Test
    public void restoredPurchaseIsAcknowledgedAndUnlocks() throws Exception {
        installStore();
        // The purchase is marked as not acknowledged, and the launch must still end unlocked. The
        // finally block sets the test purchases back to none so that later tests do not start
        // unlocked.
        e1.b_2.setTestPurchases(new Purchase("{\"productId\":\"unlock_key\",\"purchaseToken\":\"t1\",\"acknowledged\":false}", ""));
        try {
            MainActivity activity = launchOptions();
            assertTrue(app.deviceUnlocked);
            assertTrue(app.getSharedPreferences("appstatus", 0).getBoolean("lastunlocked", false));
            click(activity, R.id.tv_menutouch);
            click(activity, R.id.tv_recplaycount);
            assertTrue(menuItem(1) != null);    // the single slot is offered once unlocked
        } finally {
            e1.b_2.setTestPurchases();
        }
    }

    @Test
    public void unlockedShowHideSavesModeAndAppList() {
        // Setting the flag directly skips billing. Usage-stats access is denied, so choosing "show
        // on apps" must ask for it.
        app.deviceUnlocked = true;
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = launchOptions();
        click(activity, R.id.tv_menushowhide);
        click(activity, R.id.tv_targetapps);
        pick(1);                                // show on apps; no usage access: asked for it
        assertEquals(string(R.string.snackbar_setusagestats), snackbarText(activity));
        // The mode is saved even though usage access is still missing.
        assertEquals("1", prefs.getString("pad_visapp", null));
        clickSnackbarAction(activity);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        click(activity, R.id.tv_targetapps);
        pick(256);                              // edit the app list
        OptionsFragment options = (OptionsFragment) page(activity);
        // Cancel drops the dialog reference and saves no list.
        options.dialog.findViewById(R.id.cancel).performClick();
        assertNull(options.dialog);
        assertNull(prefs.getString("pad_visapplist", null));

        click(activity, R.id.tv_targetapps);
        pick(256);
        options.dialog.findViewById(R.id.apply).performClick();
        assertNull(options.dialog);
        // Apply with no apps chosen stores the literal EMPTY marker instead of leaving the key
        // absent.
        assertEquals("EMPTY", prefs.getString("pad_visapplist", null));
    }

    @Test
    public void statusCopiesSupportInfoWithLastCrash() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is cleared so that creating AccService installs its own. The finally
        // block restores the previous handler so the deliberate crash does not reach other tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Robolectric.buildService(AccService.class).create();
            // The installed handler is called directly, which records a crash without throwing it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        MainActivity activity = launch();
        click(activity, R.id.tv_status);
        click(activity, R.id.tv_copyinfo);
        String text = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text begins with the package name and a bracketed prefix, and must carry the
        // recorded crash under LAST ERROR.
        assertTrue(text.startsWith(app.getPackageName() + "(1.0/1) "));
        assertTrue(text.contains("LAST ERROR") && text.contains("IllegalStateException: boom"));
        assertEquals(string(R.string.snackbar_copiedsupportinfo), snackbarText(activity));
    }

    @Test
    public void widgetTogglesPadOrOpensApp() {
        Intent click = new Intent("com.x0.welralio.simplepad.widgetclick");
        new TriggerWidget().onReceive(app, click);
        // Without permissions, the widget click opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once permissions are granted, the same click sends the switch broadcast and opens no
        // activity.
        grantOverlayAndService();
        new TriggerWidget().onReceive(app, click);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE", sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
