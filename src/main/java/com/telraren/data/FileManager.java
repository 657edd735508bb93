/*
 * Keeps camera pictures in sync with the server, and opens documents held on the server on the
 * device. Pictures live in per-sortie subfolders of the app's external Pictures directory. After a
 * successful upload, an empty marker file named after the picture (extension replaced by
 * ".synced") is created beside it, and that marker's existence is the only record of upload state.
 * syncCameraFile and syncCameraFiles lock on the same interned marker name, so one process does
 * not upload a picture twice. Document listing goes through a SOAP callback into showFiles, which
 * shows a chooser and then downloads and opens the chosen file on a worker thread.
 */
package com.telraren.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.BinaryFileHelper;
import com.telraren.core.Settings;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.core.XSoapEngine;
import com.telraren.remote.stubs.NVP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

public class FileManager {
	static final String THUMB_PREFIX = "thumb_";
	static final String SYNCED_SUFFIX = ".synced";
	
	public enum FileKind {
		Regular,
		MaterialDocument
	};
	
	/**
	 * Drops the thumbnail prefix and the last four characters, so "thumb_a.jpg" and "a.jpg" both
	 * map to "a.synced"; a name shorter than four characters after the replace throws.
	 */
	public static String getSyncedFileName(String fileName) {
		String tmp = fileName.replace(THUMB_PREFIX, "");
		return tmp.substring(0, tmp.length() - 4) + SYNCED_SUFFIX;
	}
	
	public static String getSyncedFileName(File file) {
		return getSyncedFileName(file.getName());
	}

	/**
	 * Replaces both slash kinds and the platform separator with underscores so server-supplied
	 * text stays one path segment, e.g. "a/b.pdf" becomes "a_b.pdf".
	 */
	private static String toFileName(String name) {
		return name.replace(File.separatorChar, '_').replace('/', '_').replace('\\', '_');
	}

	public static boolean isSynced(File file) {
		String fileName = getSyncedFileName(file);
		return new File(file.getParentFile(), fileName).exists();
	}
	
	/**
	 * Reads line by line with the platform default charset and rejoins with "\n", so "\r\n"
	 * endings become "\n"; the final trim drops leading and trailing whitespace, and an empty
	 * stream yields "".
	 */
	static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = null;
	    StringBuilder sb = new StringBuilder();
	    reader = new BufferedReader(new InputStreamReader(is));
	    String line = null;

	    while ((line = reader.readLine()) != null) {
	        sb.append(line).append("\n");
	    }
	    reader.close();
	    return sb.toString().trim();
	}
	
	public static String getStringFromFile(String fileName) throws Exception {
		return getStringFromFile(new File(fileName));
	}
	
	public static String getStringFromFile(File file) throws Exception {
	    FileInputStream fin = new FileInputStream(file);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
	
	/**
	 * The parent folder's name is sent as the sortie code together with the file name and its
	 * bytes.
	 */
	public static void syncCameraFile(File file) {
		String syncedName = getSyncedFileName(file);
		File folder = file.getParentFile();
		String sortieCode = folder.getName();
		
		try {
			// Interned strings are one object per value, so this lock is shared with
			// syncCameraFiles for the same picture; the marker check must stay inside it to
			// prevent a double upload.
			synchronized (syncedName.intern()) {
				//Another thread has already synced the file
				if (new File(folder, syncedName).exists())
					return;
				
				XSoap xsoap = new XSoap();
				// The marker is written only when the reply has no errors, so a failed upload is
				// retried on a later pass.
				if (!xsoap.saveFile(sortieCode, file.getName(), BinaryFileHelper.readFromFile(file)).HasErrors) {
					//Mark file as synced
					new File(folder, syncedName).createNewFile();
				}
			}
		} catch (Exception e) {
			Log.e("?kdroit:FileManager:syncCameraFile", String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * One pass over every sortie folder: unsynced pictures are uploaded, and synced ones whose
	 * eight-character yyyyMMdd name prefix is older than three days are deleted with their
	 * thumbnail and marker. Emptied folders are removed. Any exception ends the whole pass and is
	 * only logged.
	 */
	public static void syncCameraFiles() {
		try {
			Calendar threeDaysAgo = Calendar.getInstance();
			threeDaysAgo.add(Calendar.DAY_OF_YEAR, -3);
	
			// Accepts regular files that are neither thumbnails nor markers, comparing lowercased
			// names.
			FileFilter filter = new FileFilter() {
				public boolean accept(File file) {
					String name = file.getName().toLowerCase(Locale.ENGLISH);
					return file.isFile() && 
						   (!name.startsWith(THUMB_PREFIX)) &&
						   (!name.endsWith(SYNCED_SUFFIX));
				}
			};
	
			for (File folder : ActivityBroker.getInstance().current().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
				if (folder.isDirectory() && folder.list().length > 0) {
					String sortieCode = folder.getName();
					for (File file : folder.listFiles(filter)) {
	
						String syncedName = file.getName().substring(0, file.getName().length() - 4) + SYNCED_SUFFIX;
	
						synchronized (syncedName.intern()) {
							//Still not synced
							if (!new File(folder, syncedName).exists()) {
	
								XSoap xsoap = new XSoap();
								if (!xsoap.saveFile(sortieCode, file.getName(), BinaryFileHelper.readFromFile(file)).HasErrors) {
									//Mark file as synced
									new File(folder, syncedName).createNewFile();
								}
								
							} else {
								//Delete synced file
								String day = file.getName().substring(0, 8);
	
								// A name that cannot be parsed this way throws and ends the pass.
								if (new SimpleDateFormat("yyyyMMdd").parse(day).before(threeDaysAgo.getTime())) {
									File tagFile = new File(folder, THUMB_PREFIX + file.getName());
									if (tagFile.exists())
										tagFile.delete();
	
									tagFile = new File(folder, syncedName);
									if (tagFile.exists())
										tagFile.delete();
	
	
									file.delete();
								}
							}
						}
					}
	
					// Checked after cleanup, so a folder whose last picture was just deleted is
					// removed in the same pass.
					if (folder.list().length == 0) {
						folder.delete();
					}
				}
			}
		} catch (Exception e) {
			Log.e("?kdroit:FileManager:syncCameraFiles", String.valueOf(e.getMessage()));
		}
	}
	
	public static void showUploadedFiles(String subjectId) {
		XSoap xsoap = new XSoap();
		xsoap.getFilesUploadedInBackOffice(subjectId, new XSoap.XSoapFeedRaw() {
			public void Succeeded(SoapObject xClass) {
				List<NVP> ids = Utility.getAll(xClass, NVP.class);
				if (ids.size() == 0) {
					MessageFactory.showError(R.string.no_file_uploded_by_backoffice);
					return;
				}

				FileManager.showFiles(ids, FileKind.Regular);
			}
		});
	}

	public static void getProductDocuments(String productCode) {
		XSoap xsoap = new XSoap();
		Utility.showActivityIndicator(ActivityBroker.getInstance().current());
		xsoap.getProductDocuments(productCode, new XSoap.XSoapFeedRaw() {
			public void Succeeded(SoapObject xClass) {
				List<NVP> ids = Utility.getAll(xClass, NVP.class);
				Utility.hideActivityIndicator();

				if (ids.size() == 0) {
					MessageFactory.showError(R.string.no_file_uploded_by_backoffice);
					return;
				}

				FileManager.showFiles(ids, FileKind.MaterialDocument);
			}
		});
	}
	
	

	/**
	 * The dialog must be built on the UI thread, while the download and open run on a new thread
	 * because they do network and file work.
	 */
	static void showFiles(final List<NVP> ids, final FileKind kind) {
		ActivityBroker.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityBroker.getInstance().current());
				alertDialog.setTitle(R.string.files);

				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ActivityBroker.getInstance().current(), android.R.layout.select_dialog_singlechoice);
	    		for (int i = 0; i < ids.size(); i++)
	    			arrayAdapter.add(ids.get(i).Text);

	    		alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final NVP nvp = ids.get(which);
						
						new Thread(new Runnable() {
							public void run() {
								//Clear older than 1 day in download directory
								BinaryFileHelper.deleteOlderThan("^" + kind.toString(), 1, BinaryFileHelper.getPublicDownloadLocation());
								// For kind Regular, Value "17" and Text "report.pdf", the local
								// name is "Regular17report.pdf".
								String publicFileName = toFileName(kind.toString() + nvp.Value + nvp.Text);
								File publicFile = BinaryFileHelper.getPublicFile(publicFileName);
			
								//If required download file
								if (!publicFile.exists()) {
									// The kind name becomes part of the operation, e.g.
									// op=getRegular, followed by the server id and the current
									// session token.
									BinaryFileHelper.downloadFile(Settings.FILE_UPLOAD_URL + "?&op=get" + kind.toString() + "&id=" + nvp.Value + "&token=" + XSoapEngine.instance().getToken(), publicFileName);
								}
			
			
								//Open public file
								if (publicFile.exists()) {
									MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
									// The extension is whatever follows the last dot, "pdf" in the
									// example; the MIME lookup can return null for unknown
									// extensions.
									String fileExt = publicFileName.substring(publicFileName.lastIndexOf(".") + 1);
									String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt);
			
									Utility.openFile(publicFile, mimeType, fileExt);
								}
							}
						}).start();
					}
				});
	    		alertDialog.show();
			}
		});
	}
	
}
