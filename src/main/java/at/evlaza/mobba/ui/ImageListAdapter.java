/*
 * Shows the activity's Files as a grid of 200 by 200 pixel thumbnails. The adapter holds the
 * activity's own list, so changes to it appear after the next refresh. Each bind builds its
 * thumbnail in getThumb: images are decoded in full and cropped to size, while videos are first
 * resolved to a file path through getRealPathFromURI.
 */
package at.evlaza.mobba.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import at.evlaza.mobba.activities.ListBefundFiles;
import at.evlaza.mobba.models.BefundFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {
	
	private ArrayList<BefundFile> Files = null;

	private ListBefundFiles activity;

	public ImageListAdapter(ListBefundFiles activity) {

		this.activity = activity;
		// Same list object as the activity's, not a copy.
		this.Files = activity.Files;
	}

	@Override
	public int getCount() {
		return this.Files.size();
	}

	@Override
	public Object getItem(int index) {
		return this.Files.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewgroup) {
		ImageView imageView = null;
		BefundFile f = Files.get(index);
		
		if(f != null){
			// The tag is set only when a view is created, so a recycled view keeps the file it was
			// first made for.
			if(view == null){
				imageView = new ImageView(this.activity);
				imageView.setLayoutParams(new AbsListView.LayoutParams(200,200));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag(f);
			} else {
				imageView = (ImageView) view;
			}
			Bitmap bmp = getThumb(f);
			if (bmp != null)
				imageView.setImageBitmap(bmp);
			else {
				// Clearing the bitmap keeps a recycled view from showing the previous file's
				// thumbnail.
				imageView.setImageBitmap(null);
				imageView.setBackgroundColor(Color.LTGRAY);
			}
		}
		return imageView;
	}
	
	/**
	 * Only IMAGE or MOVIE produces a thumbnail. Other types, and failures, which are logged, return
	 * null and are shown as a light grey placeholder.
	 */
	private Bitmap getThumb(BefundFile f){
		Bitmap bmp = null;
		
		try {
			if(f.getTyp() == BefundFile.IMAGE){
				// Decodes the full-size image before cutting a centred 200 by 200 thumbnail from
				// it.
				Bitmap b = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), f.getUri());
				if (b != null)
					bmp = ThumbnailUtils.extractThumbnail(b, 200, 200);
			} else if(f.getTyp() == BefundFile.MOVIE){
				// createVideoThumbnail needs a file-system path rather than a content URI; it
				// returns null when no frame can be read.
				bmp = ThumbnailUtils.createVideoThumbnail(getRealPathFromURI(f.getUri()),MediaStore.Images.Thumbnails.MINI_KIND);
			}
		} catch (FileNotFoundException e) {
			Log.e("ImageThumb", "Datei konnte nicht gefunden werden.",e);
		} catch(IOException e){
			Log.e("ImageThumb", "Fehler beim Thumbnail erzeugen.",e);
		}
		return bmp;
	}
	
	/**
	 * Reads the MediaStore data column for the URI. Any failure, such as a null cursor, no row or
	 * no such column, falls back to the URI's own path.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
	    String path = null;

	    String [] proj={MediaStore.Images.Media.DATA};
	    Cursor cursor = null;
	    try {
	        cursor = activity.getContentResolver().query( contentUri,
	                                        proj, // Which columns to return
	                                        null,       // WHERE clause; which rows to return (all rows)
	                                        null,       // WHERE clause selection arguments (none)
	                                        null); // Order-by clause (default order)
	        cursor.moveToFirst();
	        int column_index = cursor.getColumnIndex(proj[0]);

	        path = cursor.getString(column_index);
	        cursor.close();
	        return path;
	    } catch (Exception e) {
	    	if (cursor != null)
	    		cursor.close();
	    	path = contentUri.getPath();
	    	return path;
	    }

	    
	}

}
