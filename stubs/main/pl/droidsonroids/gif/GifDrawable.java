/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable), whose native decoder can't
 * load on this host. It has only the members BedMemoryFragment calls, and shows the GIF
 * resource's first frame, decoded by Android's BitmapFactory, instead of animating it.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

	public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
		super(res, decode(res, id));
	}

	private static Bitmap decode(Resources res, int id) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		if (null == bitmap) {
			throw new IOException("Not a GIF resource: " + id);
		}
		return bitmap;
	}

	/** Frees the decoded frame. */
	public void recycle() {
		getBitmap().recycle();
	}
}
