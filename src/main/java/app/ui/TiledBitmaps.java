/*
 * Builds a drawable that repeats one bitmap resource in both directions. A null Resources or an id
 * of 0 returns null.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class TiledBitmaps
{
    public static BitmapDrawable createTiledDrawable(final Resources res,
                                                     int id)
    {
        if (res != null && id != 0) {
            final BitmapFactory.Options options
                = new BitmapFactory.Options();
            // Disabling density scaling decodes the bitmap at its stored pixel size, so each tile
            // keeps its exact dimensions.
            options.inScaled = false;
            final Bitmap tiledBitmap
                = BitmapFactory.decodeResource(res, id, options);
            final BitmapDrawable tiledDrawable
                = new BitmapDrawable(res, tiledBitmap);
            tiledDrawable.setTileModeXY(Shader.TileMode.REPEAT,
                                         Shader.TileMode.REPEAT);
            return tiledDrawable;
        }
        return null;
    }
}
