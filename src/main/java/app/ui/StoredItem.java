package app.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * A single item of a list that is stored in shared preferences.
 * Each item is saved as "id,code,label&lt;tab&gt;text" under the list key followed by its position,
 * the number of items is saved under the list key itself.
 */
public
class StoredItem
{
	public static final int ITEM_APP = 0x0001;
	public static final int ITEM_SHORTCUT = 0x0002;

	public int id = 0;
	public int code = 0;

	public String label = "";   // optional, null if the item has no label
	public String text = "";

	public Drawable icon = null;
	public CharSequence title = null;

	/**
	 * An empty item has a null label and empty text, so it is saved as "id,0,".
	 */
	public static StoredItem createEmpty( int idNum )
	{
		return new StoredItem( idNum, 0, null, "" );
	}

	public static StoredItem create( int idNum, boolean isShortcut, String lbl, String txt )
	{
		// Items without text are not created, and the caller gets null.
		if( txt == null || txt.length() <= 0 ) return null;
		return new StoredItem( idNum, isShortcut ? ITEM_SHORTCUT : ITEM_APP, lbl, txt );
	}

	public
	StoredItem( int idNum, int codeInt, String lbl, String tex )
	{
		this.id = idNum;
		this.code = codeInt;
		this.label = lbl;
		this.text = tex;

		this.icon = null;
		this.title = null;
	}

	/**
	 * Category is bits 20 to 27 and stays unshifted. Subtype is bits 16 to 19, and value is the
	 * low 16 bits. For example, code 0x30005 gives subtype 3 and value 5.
	 */
	public int getCategory()
	{
		return this.code & 0xFF00000;
	}

	public int getSubtype()
	{
		return ( this.code & 0xF0000 ) >> 16;
	}

	public int getValue()
	{
		return this.code & 0xFFFF;
	}

	@Override
	public boolean equals( Object o )
	{
		if( this == o ) return true;
		if( o == null || StoredItem.class != o.getClass() ) return false;

		StoredItem item = (StoredItem) o;

		if( id != item.id ) return false;
		if( code != item.code ) return false;
		if( label != null ? !label.equals( item.label ) : item.label != null ) return false;

		return text != null ? text.equals( item.text ) : item.text == null;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}


	/**
	 * The count under listType bounds the keys to remove, so keys past it are left alone. A
	 * missing count does nothing.
	 */
	public static void removeList( SharedPreferences prefs, String listType )
	{
		if( listType.length() > 0 )
		{
			int len = prefs.getInt( listType, -1 );
			if( len == -1 ) // don't continue if list was missing
			{
				return;
			}

			SharedPreferences.Editor edit = prefs.edit();
			edit.remove( listType );

			for( int pos = 0; pos < len; pos++ )
			{
				String key = listType + pos;
				edit.remove( key );
			}

			edit.apply();
		}

	}

	/**
	 * Items are appended to target without clearing it. Returns the number added, or -1 if the key
	 * is empty or no count is stored.
	 */
	public static int loadList( SharedPreferences prefs, String listType, List<StoredItem> target )
	{
		int numNewItems = 0;

		if( listType.length() <= 0 ) return -1;

		int numGot = prefs.getInt( listType, -1 );
		if( numGot < 0 ) return -1;

		for( int i = 0; i < numGot; i++ )
		{
			StoredItem item = null;

			String key = listType + i;
			String packed = prefs.getString( key, null );
			if( packed != null )
			{
				// The limit of 3 keeps commas inside the label or text. For example, "5,2,Home\tcd
				// /" gives id 5, code 2, label "Home" and text "cd /".
				String[] codes = packed.split( ",", 3 );

				// Entries with fewer than two fields are skipped. An unparsable id or code becomes
				// -1.
				if( codes != null && codes.length >= 2 )
				{
					int id = -1, code = -1;

					if( codes[ 0 ] != null && codes[ 0 ].length() > 0 )
					{
						try
						{
							id = Integer.parseInt( codes[ 0 ] );
						}
						catch( NumberFormatException e )
						{
							id = -1;
						}
					}

					if( codes[ 1 ] != null && codes[ 1 ].length() > 0 )
					{
						try
						{
							code = Integer.parseInt( codes[ 1 ] );
						}
						catch( NumberFormatException e )
						{
							code = -1;
						}
					}

					String texts = codes.length == 2 ? "" : codes[ 2 ];
					String[] text = null;

					// our item holds label\ttext
					if( texts != null && texts.indexOf( '\t' ) >= 0 )
					{
						// Only the first tab separates the label, so the text may itself contain
						// tabs. An empty label is read as none.
						text = texts.split( "\t", 2 );
						if( text != null )
						{
							item = new StoredItem( id, code, text[ 0 ].length() > 0 ? text[ 0 ] : null, text[ 1 ] );
						}
					}
					else
					{
						item = new StoredItem( id, code, null, texts );
					}

					if( item != null )
					{
						numNewItems++;
						target.add( item );
					}
				}
			}
		}

		return numNewItems;
	}

	public static void saveList( SharedPreferences prefs, String listType, List<StoredItem> source )
	{
		// null items are skipped, so the stored list may be shorter
		if( listType.length() > 0 )
		{
			SharedPreferences.Editor edit = prefs.edit();

			int numItems = 0;

			if( source != null )
			{
				for( int i = 0; i < source.size(); i++ )
				{
					StoredItem itm = source.get( i );
					if( itm != null )
					{
						StringBuilder packed = new StringBuilder();
						packed.append( itm.id );
						packed.append( ',' );
						packed.append( itm.code );
						packed.append( ',' );
						// A text with a tab gets the separator even without a label, so loadList
						// does not take its first part for one.
						if( itm.label != null || itm.text.indexOf( '\t' ) >= 0 )
						{
							if( itm.label != null ) packed.append( itm.label );
							packed.append( '\t' );
						}
						packed.append( itm.text );

						if( packed != null )
						{
							// Keys use the running count, not i, so positions stay contiguous
							// after skipped items.
							String key = listType + numItems;
							edit.putString( key, packed.toString() );

							numItems++;
						}
					}
				}
			}

			// The count is written even for a null source (0), and loadList reads only that many
			// keys.
			edit.putInt( listType, numItems );
			edit.apply();
		}
	}

}
