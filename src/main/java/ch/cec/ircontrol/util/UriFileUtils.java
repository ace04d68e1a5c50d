/*
 * Copies content from an Android content Uri into a local file, either a given one or a new temp
 * file, and reads a Uri's display name through DocumentFile. The copy methods return the file on
 * success, and on any failure they log and return null.
 */
package ch.cec.ircontrol.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UriFileUtils {
	
	public static File copyUriToFile(Uri uri, File destination) {
		try {
			ContentResolver resolver = IRControlApplication.getInstance().getContentResolver();
			InputStream input = resolver.openInputStream(uri);
	        FileOutputStream output = new FileOutputStream(destination) ;
	        
	        byte[] buffer = new byte[4096];
	        int read ;
	        // read returns -1 at end of stream and may return 0, so only positive counts are
	        // written and the loop runs until a negative count.
	        do {
	        	read = input.read(buffer);
	        	if (read > 0) {
	        		output.write(buffer, 0, read);
	        	}
	        } while (read >= 0);
	        output.close();
	        return destination;
		} catch (Exception e) {
			Log.logThrowable("Error while transform uri to temp file ", LogCategory.FILESYSTEM, e);
		}
		return null;
	}
	
	public static String getFileName(Uri uri) {
		Context context = IRControlApplication.getInstance();
		return DocumentFile.fromSingleUri(context, uri).getName() ;
		
	}
	
	public static File copyUriToTempFile(Uri uri) {
		try {
			ContentResolver resolver = IRControlApplication.getInstance().getContentResolver();
			InputStream input = resolver.openInputStream(uri);
	        // Created in the default temp directory with the prefix IRControlData and the suffix
	        // zip; it is not deleted here.
	        File tempFile = File.createTempFile("IRControlData", "zip");
	        FileOutputStream output = new FileOutputStream(tempFile) ;
	        
	        byte[] buffer = new byte[4096];
	        int read ;
	        do {
	        	read = input.read(buffer);
	        	if (read > 0) {
	        		output.write(buffer, 0, read);
	        	}
	        } while (read >= 0);
	        output.close();
	        return tempFile;
		} catch (Exception e) {
			Log.logThrowable("Error while transform uri to temp file ", LogCategory.FILESYSTEM, e);
		}
		return null;
	}

}
