/*
 * Hosts one page at a time in R.id.container: createFragment builds it and showPage swaps it in
 * with a back-stacked transaction tagged with the navigation id. onBackPressed unwinds pages in a
 * fixed order, ending with the activity itself. One Snackbar is tracked in the snackbar field, and
 * each method that shows a new one dismisses the old one first. onResume registers the activity as
 * a preference listener with both the SharedPreferences and the StrApplication, and onPause
 * removes it from both, so the two must stay paired. onSharedPreferenceChanged passes
 * touch-setting changes to any OverlayDialog page and "lastunlocked" changes to every
 * MainActivityFragment. Helper methods open system settings screens and show a snackbar when no
 * activity can handle the intent.
 */
package com.welralio.simplepad;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import billing.PurchaseClickListener;

import app.ui.ConsentClickListener;
import app.ui.DisagreeClickListener;
import app.ui.MainActivityFragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.List;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /* Member Variables */
    public static final int NONE = 0;

    /**
     * Display rotation, masked to 0..3 by onResume and onConfigurationChanged; when
     * getDefaultDisplay returns null the previous value is kept.
     */
    public int rotation = NONE;

    /**
     * Cached screen size from DisplaySizes, refreshed on resume and on configuration change, and
     * filled lazily by getScreenSize if it is still null.
     */
    public Point screenSize = null;
    /**
     * Set in onCreate from PrefsHelper.loadSettings; onSharedPreferenceChanged compares against
     * this exact object to tell the activity's own file from any other.
     */
    public android.content.SharedPreferences prefs = null;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity.
     */
    public final Handler handler = new Handler();
    /**
     * The one snackbar currently tracked; a method that shows another first calls dispatchDismiss(
     * 3 ) on it.
     */
    public Snackbar snackbar = null;

    /**
     * The last non-null text given to setPageTitle, read back as a decimal navigation id.
     */
    public String navIdText = null;
    public String subtitle = null;

    /* Member Methods */

    public Fragment createFragment( int navigationId ) {

        // Each page gets an int under "num" through setArguments. An id not handled here returns null, and
        // showPage reports that as false.
        if( navigationId == R.id.nav_first )
        {
            TipsFragment fragment = new TipsFragment();
            Bundle data = new Bundle();
            data.putInt( "num", 24 );
            fragment.setArguments( data );
            return fragment;
        }
        else if( navigationId == R.id.nav_padcalib )
        {
            OverlayDialog fragment = new OverlayDialog();
            Bundle data = new Bundle();
            data.putInt( "num", 25 );
            fragment.setArguments( data );
            return fragment;
        }
        else if( navigationId == R.id.nav_options )
        {
            OptionsFragment fragment = new OptionsFragment();
            Bundle data = new Bundle();
            data.putInt( "num", 26 );
            fragment.setArguments( data );
            return fragment;
        }
        else if( navigationId == R.id.nav_status )
        {
            StatusFragment fragment = new StatusFragment();
            Bundle data = new Bundle();
            data.putInt( "num", 32 );
            fragment.setArguments( data );
            return fragment;
        }
        return null;
    }

    /**
     * Tags are always "" + navId; onCreate and resetToFirstPage look up the first page by the same
     * string, so the format must stay in step. An existing page is reused rather than rebuilt, and
     * when its isVisible() is true no transaction is made at all. The result is false only when no page
     * exists for navId.
     */
    public boolean showPage( int navId ) {

        FragmentManager fragmentManager;
        Fragment fragment;

        fragmentManager = getSupportFragmentManager();

        fragment = fragmentManager.findFragmentByTag( "" + navId );
        if( fragment != null ) // If there is already a Fragment with the navId
        {
            // A page that is already showing needs no transaction, so asking for the current page
            // again still reports success.
            if( fragment.isVisible() )
            {
                return true;
            }
        }
        else
        {
            fragment = createFragment( navId );
        }

        if( fragment != null )
        {
            fragmentManager.findFragmentById( R.id.container );
            // The transaction is built as a BackStackRecord so the lines below can set its
            // back-stack fields directly.
            BackStackRecord transaction = new BackStackRecord( getSupportFragmentManager() );
            transaction.replace( R.id.container, fragment, "" + navId );
            // addToBackStack( null )
            if( !transaction.mAllowAddToBackStack )
            {
                // Mirrors the check that addToBackStack makes, so a transaction that forbids the
                // back stack fails here instead of being committed.
                throw new IllegalStateException( "This FragmentTransaction is not allowed to be added to the back stack." );
            }
            transaction.mAddToBackStack = true;
            transaction.mName = null;
            // This commit and the popBackStack below are only queued, and they run in that order,
            // so for the first page the pop also removes the entry just added and returns the
            // container to its state before any back-stacked transaction.
            transaction.commitAllowingStateLoss();
            // Showing the first page makes the same popBackStack( null, 1 ) call that resetToFirstPage makes.
            if( navId == R.id.nav_first ) getSupportFragmentManager().popBackStack( null, 1 );
            return true;
        }

        // Reached only when createFragment returned null for an unknown navId.
        return false;
    }

    public void setPageTitle( String pageText ) {

        // A null argument changes nothing, not even the title.
        if( pageText != null )
        {
            navIdText = pageText;
        }
        else
        {
            return;
        }

        subtitle = null;
        String title = getString( R.string.app_name ) + " ";

        int navId = 0;
        // A non-numeric navIdText leaves navId at 0, which no generated resource id equals, so the
        // title stays as the app name followed by a space.
        try
        {
            navId = Integer.parseInt( navIdText );
        }
        catch( NumberFormatException nfe )
        {
        }

        // nav_first has no branch, so its title is also just the app name and a space. For
        // example, navIdText set to "" + R.id.nav_status gives the app name, a space, and the
        // menu_padstatus text.
        if( navId == R.id.nav_padcalib )
        {
            title += getText( R.string.menu_padconf );
        }
        else if( navId == R.id.nav_options )
        {
            title += getText( R.string.menu_padoptions );
        }
        else if( navId == R.id.nav_status )
        {
            title += getText( R.string.menu_padstatus );
        }

        setTitle( title );
    }

    public void openUri( int stringResId ) {

        // 0 is never a valid resource id, so it is treated as no link.
        if( stringResId == 0 ) return;

        Uri uri = null;
        CharSequence url = getText( stringResId );
        if( url == null ) return;
        // The string resource holds the link text; it is parsed as a Uri and offered to any app
        // that handles ACTION_VIEW.
        uri = Uri.parse( url.toString() );
        Intent intent = new Intent( Intent.ACTION_VIEW, uri );

        try
        {
            startActivity( intent );
        }
        catch( ActivityNotFoundException anfe )
        {
            showSnackbar( R.string.snackbar_failtoopenuri, BaseTransientBottomBar.LENGTH_LONG, 0 );
        }
    }

    public void checkConsent() {
        // With consent already stored, the settings screen opens at once; otherwise the consent
        // dialog must be answered first.
        if( prefs.getBoolean( "consentaccserv", false ) )
        {
            openAccessibilitySettings();
        }
        else
        {
            // 同意画面のレイアウトを取得
            LayoutInflater inflater = LayoutInflater.from( this );
            LinearLayout consentView = (LinearLayout)inflater.inflate( R.layout.dialog_consentaccserv, null );
            // ダイアログを作成
            AlertDialog dialog = new AlertDialog.Builder( this )
                    .setView( consentView )
                    .setCancelable( false )
                    .setPositiveButton( R.string.s_dialog_agreetouse, new ConsentClickListener( this, prefs, true ))
                    .setNegativeButton( R.string.s_dialog_disagree, new DisagreeClickListener( this, prefs ))
                    .create();

            // Together with setCancelable( false ), this leaves the two buttons as the only way to
            // close the dialog.
            dialog.setCanceledOnTouchOutside( false );
            dialog.show();
        }
    }

    public void showPurchaseSnackbar( int stringResId )
    {
        StrApplication app = getStrApplication();
        // Without a StrApplication nothing is shown.
        if( app == null ) return;
        BillingHelper helper = app.usageMonitor;
        // Without a usageMonitor the already-owned message is shown instead of a purchase offer; a
        // duration of 0 equals BaseTransientBottomBar.LENGTH_LONG.
        if( helper == null )
        {
            showSnackbar( R.string.billing_flow_alreadyowned, 0, 0 );
            return;
        }

        boolean pending = false;
        // A pending "unlock_key" token means a purchase is already under way, so the pending
        // message replaces the offer; null tokens are skipped.
        for( String product : helper.pendingTokens )
        {
            if( product != null && product.equals( "unlock_key" ))
            {
                pending = true;
                break;
            }
        }

        if( pending )
        {
            showSnackbar( R.string.billing_flow_pending, 0, 0 );
        }
        else
        {
            // The previous snackbar is passed to dispatchDismiss( 3 ) before the field is overwritten, as
            // everywhere else the field is replaced, so only one is tracked at a time.
            if( snackbar != null ) snackbar.dispatchDismiss( 3 );
            snackbar = Snackbar.make( findViewById( android.R.id.content ), stringResId, BaseTransientBottomBar.LENGTH_LONG );
            // The action button is reached by casting the snackbar view's first child to
            // SnackbarContentLayout, which is then given the confirm color.
            snackbar.setAction( getText( R.string.menu_purchase ), new PurchaseClickListener( this, 2 ));
            ((SnackbarContentLayout)snackbar.view.getChildAt( 0 )).getActionView().setTextColor( getColor( R.color.colorTextConfirm )); // ボタンの色
            snackbar.show();
        }
    }

    public void showOpenSettingSnackbar( int stringResId )
    {
        StrApplication app = getStrApplication();
        if( app == null ) return;

        // The offer appears only while usage access is missing; otherwise nothing happens and any
        // current snackbar stays.
        if( !app.hasUsageAccess() )
        {
            if( snackbar != null ) snackbar.dispatchDismiss( 3 );
            snackbar = Snackbar.make( findViewById( android.R.id.content ), stringResId, BaseTransientBottomBar.LENGTH_LONG );
            snackbar.setAction( getText( R.string.menu_opensetting ), new View.OnClickListener() {

                @Override
                public void onClick( View v )
                {
                    // After settings open, the snackbar is dismissed and the field cleared, so
                    // later calls have nothing stale to dismiss.
                    openUsageAccessSettings();
                    if( snackbar != null )
                    {
                        snackbar.dispatchDismiss( 3 );
                        snackbar = null;
                    }
                }
            } );
            ((SnackbarContentLayout)snackbar.view.getChildAt( 0 )).getActionView().setTextColor( getColor( R.color.colorTextConfirm ));
            snackbar.show();
        }
    }

    public final void openAccessibilitySettings() {
        Intent intent = new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS );
        // The settings screen starts in a new, cleared task that is kept out of recents.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK );

        try
        {
            startActivity( intent );
        }
        catch( android.content.ActivityNotFoundException e )
        {
            showSnackbar( R.string.snackbar_failtoopengeneralsetting, BaseTransientBottomBar.LENGTH_LONG, 0 );
        }
    }

    public void requestOverlayPermission()
    {
        // Nothing starts once overlay permission is granted; the "package:" Uri opens this app's
        // own entry.
        if( !Settings.canDrawOverlays( this ))
        {
            try
            {
                Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse( "package:" + getPackageName() ));

                // setFlags replaces any flags already on the intent instead of adding to them.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK );

                startActivity( intent );
            }
            catch( ActivityNotFoundException anfe )
            {
                showSnackbar( R.string.snackbar_failtoopengeneralsetting, BaseTransientBottomBar.LENGTH_LONG, 0 );
            }
        }
    }

    public void openUsageAccessSettings()
    {
        Intent intent = new Intent( Settings.ACTION_USAGE_ACCESS_SETTINGS );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK );

        try
        {
            startActivity( intent );
        }
        catch( android.content.ActivityNotFoundException e )
        {
            showSnackbar( R.string.snackbar_failtoopengeneralsetting, BaseTransientBottomBar.LENGTH_LONG, 0 );
        }
    }

    /* Override Methods */
    @Override
    public void onBackPressed() {

        // Back is handled in a fixed order, and each step returns early. First, a top-level page
        // that reports handleBackPressed swallows the press. Next, a child back stack is popped once.
        // Then the "SUB" entries are popped. Only after that does the platform default run.
        List<Fragment> mainFragments = getSupportFragmentManager().getFragments();
        for( Fragment fragment : mainFragments )
        {
            if( fragment != null && fragment instanceof MainActivityFragment )
            {
                if( ((MainActivityFragment)fragment).handleBackPressed() )
                {
                    return;
                }
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        mainFragments = fragmentManager.getFragments();
        for( Fragment mainFragment : mainFragments )
        {
            if( mainFragment.isVisible() )
            {
                // PopBackStackState( null, -1, 0 ) has no name, no id and no inclusive flag, so it
                // pops only the top child entry, like popBackStack().
                FragmentManager childFragmentManager = mainFragment.getChildFragmentManager();
                // Only one child entry is popped per press, and only for the first page whose isVisible()
                // is true and whose child getBackStackEntryCount() is above 0.
                if( childFragmentManager.getBackStackEntryCount() > 0 )
                {
                    // SubFragment exists
                    childFragmentManager.enqueueAction( childFragmentManager.new PopBackStackState( null, -1, 0 ), false );
                    return;
                }
            }
        }

        // Pops at once every entry down to and including the newest one named "SUB", because flag
        // 1 is inclusive; when no entry has that name, nothing is popped.
        fragmentManager.popBackStackImmediate( "SUB", -1, 1 );

        // From Android 12 the default back action on a root activity moves the task to the back
        // instead of finishing it. finish() is called here when getBackStackEntryCount() is 0 so the activity still
        // closes.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
        {
            // While entries remain, the default handler pops one of them.
            if( fragmentManager.getBackStackEntryCount() > 0 )
            {
                super.onBackPressed();
            }
            else
            {
                finish();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {

        Display display = getWindowManager().getDefaultDisplay();
        // The & 0x0003 mask keeps rotation in 0..3; with no display the old value is kept.
        int newRotation = ( display != null ? display.getRotation() : rotation ) & 0x0003;
        if( rotation != newRotation ) rotation = newRotation;

        // The screen size is recomputed before the platform handler runs.
        screenSize = DisplaySizes.getScreenSize( this );

        super.onConfigurationChanged( newConfig );
    }
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        // prefs is assigned here, before onResume registers listeners on it through getPrefs.
        prefs = PrefsHelper.loadSettings( this, true );
        PrefsHelper.initDefaults( prefs );

        // On recreation the FragmentManager restores the pages itself, so the first page is added
        // only on a fresh start.
        if( savedInstanceState == null )
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = new BackStackRecord( fragmentManager );

            Fragment firstFragment = createFragment( R.id.nav_first );
            // The first page goes in without a back-stack entry, so it remains when every entry is
            // popped; its tag "" + R.id.nav_first is the one showPage and resetToFirstPage look
            // up.
            fragmentTransaction.replace( R.id.container, firstFragment, "" + R.id.nav_first );
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onPause() {

        // A queued dismissal is dropped so it cannot run while the activity is paused.
        handler.removeCallbacks( dismissRunnable );

        final StrApplication app = getStrApplication();
        if( app != null )
        {
            // The activity leaves both listener lists that onResume joined it to.
            if( app.preferenceListeners != null ) app.preferenceListeners.remove( this );
        }
        getPrefs().unregisterOnSharedPreferenceChangeListener( this );

        Context context = getApplicationContext();
        AppWidgetManager widgetManager = AppWidgetManager.getInstance( context );
        ComponentName provider = new ComponentName( context, TriggerWidget.class );
        // The update broadcast goes out only when at least one TriggerWidget is placed, and it
        // carries every id for that provider.
        int[] appWidgetIds = widgetManager.getAppWidgetIds( provider );
        if( appWidgetIds != null && appWidgetIds.length > 0 )
        {
            Intent intent = new Intent( context, TriggerWidget.class );
            intent.setAction( android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE );
            intent.putExtra( android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds );
            context.sendBroadcast( intent );
        }

        PrefsHelper.PadSettings.sendCalibrationEvent( getPrefs(), false );

        super.onPause();
    }
    @Override
    public void onResume() {

        Display display = getWindowManager().getDefaultDisplay();
        // The same rotation and size refresh as onConfigurationChanged, done on each resume.
        rotation = display != null ? display.getRotation() : rotation;
        rotation &= 0x0003;
        screenSize = DisplaySizes.getScreenSize( this );

        // This registration pairs with the removal in onPause.
        getPrefs().registerOnSharedPreferenceChangeListener( this );
        final StrApplication app = getStrApplication();
        if( app != null )
        {
            app.addPreferenceListener( this );
            // Until the application reports ready, usage access is checked again and the
            // usageMonitor, when present, is asked to connect and query.
            if( !app.ready )
            {
                app.refreshUsageAccess();
                BillingHelper helper = app.usageMonitor;
                if( helper != null )
                {
                    helper.connectAndQuery( false );
                }
            }
        }

        super.onResume();
    }


    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {

        // A null file is ignored.
        if( prefs == null )
        {
            // Do Nothing
        }
        else if( prefs == this.prefs )
        {
            // In the activity's own file only the two touch keys matter; each OverlayDialog page
            // reloads its touch settings before redrawing, so its UI shows the new values.
            if( key != null && ( key.equals( "padtouchmode" ) || key.equals( "buttonoverlay" )))
            {
                List<Fragment> mainFragments;
                mainFragments = getSupportFragmentManager().getFragments();
                for( Fragment fragment : mainFragments )
                {
                    if( fragment != null && fragment instanceof OverlayDialog )
                    {
                        OverlayDialog dialog = (OverlayDialog)fragment;
                        if( key.equals( "buttonoverlay" ) || key.equals( "padtouchmode" ))
                        {
                            dialog.loadTouchPrefs( prefs );
                            dialog.updateUi();
                        }
                    }
                }
            }
        }
        else if( key != null )
        {
            // From any other file only "lastunlocked" matters, and it makes every
            // MainActivityFragment page refresh its ready state.
            if( key.equals( "lastunlocked" ))
            {
                List<Fragment> mainFragments;
                mainFragments = getSupportFragmentManager().getFragments();
                for( Fragment fragment : mainFragments )
                {
                    if( fragment != null && fragment instanceof MainActivityFragment )
                    {
                        ((MainActivityFragment)fragment).refreshReady();
                    }
                }
            }
        }
    } // .onSharedPreferenceChanged

    public boolean isPurchased()
    {
        // The direct cast throws ClassCastException if the application is not a StrApplication,
        // whereas getStrApplication returns null.
        return ((StrApplication)getApplication()).deviceUnlocked;
    }

    public SharedPreferences getPrefs()
    {
        // Falls back to the private "accserv" file when onCreate has not set prefs yet.
        if( prefs == null )
        {
            prefs = getSharedPreferences( "accserv", Context.MODE_PRIVATE );
        }
        return prefs;
    }
    public Point getScreenSize()
    {
        if( screenSize == null )
        {
            screenSize = DisplaySizes.getScreenSize( this );
        }
        return screenSize;
    }
    public final StrApplication getStrApplication()
    {
        StrApplication app = null;
        Application application = getApplication();
        // Returns null, not an exception, when the application is of another type.
        if( application != null && application instanceof StrApplication )
        {
            app = (StrApplication)application;
        }
        return app;
    }
    public final void showSnackbar( int resId, int duration, int colorId )
    {
        if( snackbar != null ) snackbar.dispatchDismiss( 3 );

        snackbar = Snackbar.make( findViewById( android.R.id.content ), resId, duration );
        // A colorId of 0 keeps the default message color; any other value is a color resource for
        // the message text.
        if( colorId != 0 ) ((SnackbarContentLayout)snackbar.view.getChildAt( 0 )).getMessageView().setTextColor( getColor( colorId ));
        snackbar.show();
    }
    public boolean hasUsageAccess()
    {
        // The same direct cast as isPurchased.
        StrApplication app = (StrApplication)getApplication();
        return app.hasUsageAccess();
    }
    public Fragment resetToFirstPage()
    {
        // popBackStack( null, 1 ) clears the whole back stack but is only queued, so the lookup
        // below runs before the pop is applied; it uses the tag that onCreate gave the first page.
        getSupportFragmentManager().popBackStack( null, 1 );
        return getSupportFragmentManager().findFragmentByTag( "" + R.id.nav_first );
    }

    /**
     * Dismisses the current snackbar but leaves the field set; onPause removes this from the
     * handler.
     */
    public final Runnable dismissRunnable = () -> {
        if( snackbar != null ) snackbar.dispatchDismiss( 3 );
    };
}
