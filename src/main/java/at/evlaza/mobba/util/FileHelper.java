package at.evlaza.mobba.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.models.BefundFile;

import java.io.File;

public class FileHelper {

	/**
	 * Get real filesize of an BefundFile
	 * @param bf the file
	 * @return filesize in byte
	 */
	public static double getFileSize(BefundFile bf)
	{
		double dSize = 0;
		Uri baseUri = null;
		Activity activity = Adam.GetInstance().GetStartActivity();
		Cursor cursor = activity.getContentResolver().query(bf.getUri(), null, null, null, null);

		// Fallback when the Uri itself cannot be queried. A type other than IMAGE, MOVIE or VOICE
		// skips the lookup and yields 0.
		if (cursor == null)
		{
			File file;
						
			if (bf.getTyp() == BefundFile.MOVIE)
			{
				baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			else if (bf.getTyp() == BefundFile.VOICE)
			{
				baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			else if (bf.getTyp() == BefundFile.IMAGE)
			{
				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			
			file = new File(bf.getUri().getPath());
			String sFile = file.getName();
						
			if (baseUri != null)
			{
				// The MediaStore is searched by file name only: "%name" matches any stored path
				// ending in that name, so a same-named file in another folder can be found
				// instead.
				cursor = activity.getContentResolver().query(baseUri, null, MediaStore.Files.FileColumns.DATA + " like ?", new String[] { "%" + sFile }, null);
			}
		}
		
		if (cursor != null)
		{
			int iCVIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
			
			// The size is the on-disk length of the first row's DATA path; no matching row gives
			// 0.
			if (cursor.getCount() > 0)
			{        
				File f;
				cursor.moveToFirst();
				f = new File(cursor.getString(iCVIndex));
			
				dSize = f.length();
			}
			cursor.close();
		}
	      
		return dSize;
	}
}
