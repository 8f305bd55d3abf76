/*
 * Processes the result of a purchase query for a BillingHelper. On success it rebuilds the
 * helper's token sets from the returned purchases, derives the application's unlock flag from its
 * usage monitor, and stores that flag with the check time. When checkUnlock is set, it then starts
 * a details query for the unlock product, with the helper as callback. connectionState moves to 2
 * on entry, to 3 after a successful result and to 4 before the query.
 */
package app.ui;

import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.welralio.simplepad.BillingHelper;
import com.welralio.simplepad.StrApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the result of a purchase query: records the purchases, updates the unlock state of the
 * application and optionally queries the details of the unlock product.
 */
public final class PurchaseRestoreTask implements e1.j_2
{
	public final boolean checkUnlock;
	public final BillingHelper host;

	public PurchaseRestoreTask( BillingHelper host, boolean checkUnlock )
	{
		this.checkUnlock = checkUnlock;
		this.host = host;
	}

	@Override
	public void a(e1.e_2 billResult,
		List<Purchase> list )
	{
		BillingHelper helper = this.host;

		helper.connectionState = 2;

		// Result code 0 is the success case; any other code leaves the token sets, deviceUnlocked
		// and the stored status unchanged.
		if( billResult.a == 0 )
		{
			// A null or empty list keeps the tokens recorded earlier instead of clearing them.
			if( list != null && list.size() > 0 )
			{
				helper.purchaseTokens.clear();
				helper.pendingTokens.clear();

				for( Purchase p : list )
				{
					// purchases that are not acknowledged yet are handled separately
					boolean ackLeft = !p.c.optBoolean( "acknowledged", true );

					// A purchase without an "acknowledged" field counts as acknowledged, because
					// optBoolean defaults to true here.
					if( ackLeft )
					{
						helper.consumePurchase( p );
					}
					else
					{
						helper.markPurchased( p );
					}
				}
			}

			if( helper.listener != null )
			{
				StrApplication sa = (StrApplication) helper.listener;

				if( sa.usageMonitor != null )
				{
					boolean unlocked = false;
					Iterator<String> it = sa.usageMonitor.purchaseTokens.iterator();

					while( it.hasNext() )
					{
						String product = it.next();
						if( product != null && product.equals( "unlock_key" ) )
						{
							unlocked = true;
							break;
						}
					}

					// True only when some token in the usage monitor's set equals "unlock_key".
					sa.deviceUnlocked = unlocked;

					SharedPreferences prefs =
						sa.getSharedPreferences( "appstatus", 0 );

					if( prefs != null )
					{
						prefs.edit().putBoolean( "lastunlocked", sa.deviceUnlocked )
							.putLong( "lastchecked", System.currentTimeMillis() ).apply();
					}

					// once unlocked, the application's billing helper is released
					if( !sa.ready && sa.deviceUnlocked )
					{
						sa.usageMonitor.endConnection();
						sa.usageMonitor = null;
					}
				}
			}

			helper.connectionState = 3;
		}

		// Without checkUnlock, ready is cleared whatever the result code was.
		if( !checkUnlock )
		{
			if( helper.listener != null )
			{
				StrApplication sa = (StrApplication) helper.listener;

				sa.ready = false;
			}
		}

		boolean answer = false;

		if( checkUnlock )
		{
			ArrayList<e1.h_2.b_2> productList = new ArrayList<>();

			e1.h_2.b_2.a_2 pB = new e1.h_2.b_2.a_2();
			pB.a = "unlock_key";
			pB.b = "inapp";
			productList.add( new e1.h_2.b_2( pB ) );

			e1.h_2.a_2 sB = new e1.h_2.a_2();

			if( productList.isEmpty() )
				throw new IllegalArgumentException( "Product list cannot be empty." );

			HashSet<String> productTypes = new HashSet<>();

			for( e1.h_2.b_2 p : productList )
			{
				if( !"play_pass_subs".equals( p.b ) )
					productTypes.add( p.b );
			}

			if( productTypes.size() > 1 )
				throw new IllegalArgumentException( "All products should be of the same product type." );

			sB.a = h2.h_2.p( productList );

			e1.h_2 paramsScheisse = new e1.h_2( sB );

			// State 4 is set before the query; if the call throws, it stays 4 and ready is cleared
			// below.
			helper.connectionState = 4;

			try
			{
				// The helper itself receives the product details response.
				helper.billingClient.p( paramsScheisse, helper );
				answer = true;
			}
			catch( Exception e )
			{
				answer = false;
			}

			if( !answer )
			{
				if( helper.listener != null )
				{
					StrApplication sa = (StrApplication) helper.listener;

					sa.ready = false;
				}
			}
		}
	}
}
