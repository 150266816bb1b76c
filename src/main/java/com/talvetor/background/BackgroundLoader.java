/*
 * Reads PNG images from the app's assets/backgrounds folder through one shared instance, created
 * on first use. listImages scans the folder once and caches the .png names. loadThumbnail decodes
 * a name into a bitmap scaled by MediaUtils for grid cells, and loadBitmap decodes it at full
 * size. All names are paths relative to backgrounds/.
 */
package com.talvetor.background;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.talvetor.utils.MediaUtils;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class BackgroundLoader {

	private Context context;

	private static BackgroundLoader instance;
	
	/**
	 * Filled by the first listing that finds PNGs. If the listing fails or finds none, the list
	 * stays empty and the folder is scanned again on the next call.
	 */
	private List<String> names = new LinkedList<String>();
	
	private BackgroundLoader(Context context) {
		this.context = context;
	}

	public static BackgroundLoader getInstance(Context context) {
		if (instance == null) {
			instance = new BackgroundLoader(context);
		}
		return instance;
	}

	/**
	 * Any exception, such as a missing asset, is logged and the method returns null.
	 */
	public Bitmap loadThumbnail(String name) {
		Bitmap bitmap = null;
		try (InputStream stream = context.getResources().getAssets().open("backgrounds/" + name)) {
			TypedValue value = new TypedValue();
			bitmap = MediaUtils
					.scaleBitmap(
							(BitmapDrawable) Drawable.createFromResourceStream(
									context.getResources(), value, stream, null),
							200, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public Bitmap loadBitmap(String name) {
		AssetManager assetManager = context.getAssets();
		try (InputStream stream = assetManager.open("backgrounds/" + name)) {
			return BitmapFactory.decodeStream(stream);
		} catch (OutOfMemoryError e) {
			System.gc();
			try (InputStream stream = assetManager.open("backgrounds/" + name)) {
				return BitmapFactory.decodeStream(stream);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return null;
	}

	public List<String> listImages() {
		if (names.isEmpty()) {
			try {
				String files[] = context.getAssets().list("backgrounds");
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].endsWith(".png")) {
							names.add(files[i]);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return names;
	}
}
