/*
 * Saves the stack trace of an uncaught exception, prefixed with the app version, and its time into
 * the private "exception" preferences, then passes the exception on. The constructor captures the
 * preferences, the version name and the default handler in place when it runs, and
 * uncaughtException forwards to that handler after storing.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class uses Shared Preferences to log unhandled exceptions in the regular process.
 */
public
class CrashReporter implements Thread.UncaughtExceptionHandler
{
	public SharedPreferences prefs;
	public String versionName;
	public Thread.UncaughtExceptionHandler defaultHandler;

	public static String getVersionName( Context c )
	{
		PackageManager pm = c.getPackageManager();
		String pn = c.getPackageName();
		// Stays "err" if the package lookup fails; the lookup itself may also give null, which
		// uncaughtException checks for.
		String vn = "err";

		// find version name
		try
		{
			PackageInfo info = pm.getPackageInfo( pn, 0 );
			vn = info.versionName;
		}
		catch( PackageManager.NameNotFoundException e )
		{
		}

		return vn;
	}

	public CrashReporter( Context c )
	{
		super();

		this.prefs = c.getSharedPreferences( "exception", Context.MODE_PRIVATE );

		// remember version for exception reporting
		this.versionName = getVersionName( c );

		// obtain the default exception handler
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	@SuppressLint( "ApplySharedPref" )
	public void uncaughtException( Thread t, Throwable e )
	{
		if( this.prefs != null )
		{
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace( new PrintWriter( stackTrace ) );

			String trace = stackTrace.toString();
			if( versionName != null )
			{
				trace = "(" + versionName + ") " + trace;
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong( "exdate", System.currentTimeMillis() );
			editor.putString( "extrace", trace );
			// commit writes synchronously, so the record is stored before the previous handler
			// runs, which usually ends the process.
			editor.commit();
		}

		// With no previous handler, the exception stops here once it is stored.
		if( this.defaultHandler != null )
		{
			this.defaultHandler.uncaughtException( t, e );
		}
	}
}
