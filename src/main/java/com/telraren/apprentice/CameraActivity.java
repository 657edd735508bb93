/*
 * Lets a user take a photo, record a video of up to 30 seconds, or pick gallery media for the
 * subject named by the launching intent. Each item is stored in a folder of the app's external
 * pictures directory named subjectType plus subjectId. After a result arrives, run() builds a
 * 185x185 JPEG thumbnail on a worker thread, shrinks taken photos, then refreshes the grid and
 * offers an upload. requestCode, fileKind, currentFileFullPath and currentFileName describe only
 * the latest item, and run() reads them. UploadAsyncTask posts an item as multipart form data and
 * creates a marker file on success.
 */
package com.telraren.apprentice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.apprentice.util.MyHttpEntity;
import com.telraren.core.ActivityBase;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Settings;
import com.telraren.core.Utility;
import com.telraren.core.XSoapEngine;
import com.telraren.data.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the Runnable for the thumbnail worker thread started in onActivityResult.
 */
public class CameraActivity extends ActivityBase implements Runnable {
	/**
	 * Marks thumbnail files; stripping it gives the item it stands for, as in thumb_x.jpg to
	 * x.jpg, and String.replace removes every occurrence anywhere in the full path.
	 */
	static final String THUMBNAIL_PREFIX = "thumb_";
	GridView gridView;
	/**
	 * Read from the launching intent; concatenated with subjectId it names the storage subfolder,
	 * e.g. ReturnItemReview and 42 give ReturnItemReview42.
	 */
	String subjectType;
	String subjectId;
	/**
	 * Optional bundle from the intent; every entry is added as an extra form field on each upload.
	 */
	Bundle extraData;
	/**
	 * Thumbnail files in listing order; ImageAdapter and the grid click handler both index it by
	 * grid position, so it is replaced together with the adapter.
	 */
	File[] thumbnails = null;

	/**
	 * Scales a taken photo down to at most 816x612, applies its EXIF
	 * rotation and writes it back as JPEG.
	 */
	public class ImageReducer {
		/**
		 * Overwrites the file at imageUri in place and returns that same string. First reads only
		 * the bounds, then fits them into 612 wide by 816 high keeping the aspect ratio. Next it
		 * decodes a subsampled bitmap and draws it scaled onto a canvas of the target size. Last
		 * it rotates by the EXIF orientation and writes JPEG at quality 80.
		 */
		public String compressImage(String imageUri) {
			String filePath = getRealPathFromURI(imageUri);
			Bitmap scaledBitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// by setting this field as true, the actual bitmap pixels are not
			// loaded in the memory. Just the bounds are loaded. If
			// you try the use the bitmap here, you will get null.
			options.inJustDecodeBounds = true;
			Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
			int actualHeight = options.outHeight;
			int actualWidth = options.outWidth;
			// max Height and width values of the compressed image is taken as
			// 816x612
			float maxHeight = 816.0f;
			float maxWidth = 612.0f;
			// Width over height; maxRatio is 612/816 = 0.75, so a portrait source gives a value at
			// or below it.
			float imgRatio = (float) actualWidth / actualHeight;
			float maxRatio = maxWidth / maxHeight;
			// width and height values are set maintaining the aspect ratio of
			// the image
			if (actualHeight > maxHeight || actualWidth > maxWidth) {
				// For a 3264x2448 landscape photo imgRatio is 1.33, above 0.75, so the next branch
				// scales by 612/3264 = 0.1875 and yields 612x459; images within both limits keep
				// their size.
				if (imgRatio < maxRatio) {
					imgRatio = maxHeight / actualHeight;
					actualWidth = (int) (imgRatio * actualWidth);
					actualHeight = (int) maxHeight;
				} else if (imgRatio > maxRatio) {
					imgRatio = maxWidth / actualWidth;
					actualHeight = (int) (imgRatio * actualHeight);
					actualWidth = (int) maxWidth;
				} else {
					// Reached only when the source is exactly 3:4 portrait, e.g. 2448x3264, which
					// maps straight to 612x816.
					actualHeight = (int) maxHeight;
					actualWidth = (int) maxWidth;

				}
			}
			// setting inSampleSize value allows to load a scaled down version
			// of the original image
			options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
			// inJustDecodeBounds set to false to load the actual bitmap
			options.inJustDecodeBounds = false;
			// this options allow android to claim the bitmap memory if it runs
			// low on memory
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[16 * 1024];
			try {
				// load the bitmap from its path
				bmp = BitmapFactory.decodeFile(filePath, options);
			} catch (OutOfMemoryError exception) {
				exception.printStackTrace();

			}
			try {
				scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError exception) {
				exception.printStackTrace();
			}
			// After the full decode outWidth and outHeight hold the decoded size, so these are the
			// factors from the subsampled bitmap to the target, e.g. 612/816 = 0.75 in both
			// directions.
			float ratioX = actualWidth / (float) options.outWidth;
			float ratioY = actualHeight / (float) options.outHeight;
			float middleX = actualWidth / 2.0f;
			float middleY = actualHeight / 2.0f;
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
			Canvas canvas = new Canvas(scaledBitmap);
			canvas.setMatrix(scaleMatrix);
			// The bitmap is placed centred on the canvas centre and the matrix scales it about
			// that point, so it covers the target canvas exactly.
			canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2,
					new Paint(Paint.FILTER_BITMAP_FLAG));
			// check the rotation of the image and display it properly
			ExifInterface exif;
			try {
				exif = new ExifInterface(filePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				Log.d("EXIF", "Exif: " + orientation);
				Matrix matrix = new Matrix();
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);
					Log.d("EXIF", "Exif: " + orientation);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);
					Log.d("EXIF", "Exif: " + orientation);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.postRotate(270);
					Log.d("EXIF", "Exif: " + orientation);
				}
				// Makes a rotated copy; for any orientation other than 90, 180 or 270 the matrix
				// is identity, and if EXIF cannot be read the unrotated bitmap is kept.
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
						matrix, true);
			} catch (IOException e) {
				Log.e("++exif++", "exception occured");
				e.printStackTrace();
			}
			FileOutputStream out = null;
			// The output goes to the input string itself, so the caller must pass a plain file
			// path for the original file to be replaced.
			String filename = imageUri;
			try {
				out = new FileOutputStream(filename);
				// write the compressed bitmap at the destination specified by
				// filename.
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				Log.e("++writing to file++", "exception occured");
				e.printStackTrace();
			}
			return filename;
		}

		/**
		 * Resolves a content URI through the MediaStore DATA column; when the resolver returns no
		 * cursor, the parsed URI's path is used, which for a plain file path is that path
		 * unchanged.
		 */
		private String getRealPathFromURI(String contentURI) {
			Uri contentUri = Uri.parse(contentURI);
			Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
			if (cursor == null) {
				return contentUri.getPath();
			} else {
				cursor.moveToFirst();
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				return cursor.getString(index);
			}
		}

		/**
		 * Starts from the smaller of the two rounded source-to-target ratios, then raises it until
		 * the subsampled pixel count is at most twice the requested count. Example: 3264x2448 to
		 * 612x459 gives ratios of 5.33 each, rounding to 5; 7,990,272 / 25 = 319,611 is below the
		 * cap of 561,816, so 5 is returned.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
				int halfHeight = Math.round((float) height / (float) reqHeight);
				int halfWidth = Math.round((float) width / (float) reqWidth);
				inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
			}
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}

			return inSampleSize;
		}
	}

	/**
	 * Sends one file with form fields in the background behind a horizontal progress dialog. When
	 * the server reports success it creates the empty file named by the syncedFileName entry.
	 * setPostData must be called before execute, since doInBackground reads toUpload and
	 * extraData.
	 */
	private class UploadAsyncTask extends AsyncTask<Void, Integer, String> {
		private ProgressDialog progressDialog;
		private OnUploadCompleteListener onUploadCompleteListener;

		HttpClient httpClient = new DefaultHttpClient();

		private File toUpload;
		private HashMap<String, Object> extraData;
		private Context context;

		private UploadAsyncTask(Context activityContext) {
			this.context = activityContext;
		}

		public void setOnUplodCompleteListener(OnUploadCompleteListener onUplodCompleteListener) {
			this.onUploadCompleteListener = onUplodCompleteListener;
		}

		public void setPostData(File toUpload, HashMap<String, Object> extraData) {
			this.toUpload = toUpload;
			this.extraData = extraData;
		}

		/**
		 * Returns the body for HTTP 200, a plain error text for other statuses, or null when
		 * anything throws; only a 200 body is expected to be JSON.
		 */
		protected String doInBackground(Void... args) {
			String result = null;
			try {
				HttpPost httpPost = new HttpPost(Settings.FILE_UPLOAD_URL);
				MultipartEntityBuilder mpEntity = MultipartEntityBuilder.create();
				mpEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Parts go in this order: the file, then the session token from XSoapEngine, then
				// each extra entry as text via toString.
				mpEntity.addPart("file", new FileBody(toUpload));

				mpEntity.addPart("token", new StringBody(XSoapEngine.instance().getToken(), ContentType.TEXT_PLAIN));
				if (extraData != null) {
					for (String key : extraData.keySet()) {
						mpEntity.addPart(key, new StringBody(extraData.get(key).toString(), ContentType.TEXT_PLAIN));
					}
				}

				// MyHttpEntity reports a percentage; the cast truncates, e.g. 42.7 becomes 42,
				// which fits the dialog's default range of 0 to 100.
				MyHttpEntity.ProgressListener progressHandler = new MyHttpEntity.ProgressListener() {
					@Override
					public void transferred(float progressPercent) {
						publishProgress((int) progressPercent);
					}
				};
				HttpEntity entity = new MyHttpEntity(mpEntity.build(), progressHandler);
				httpPost.setEntity(entity);

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entityResponse = response.getEntity();
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(entityResponse);
				} else {
					// Error, display message
					result = "Error occurred! Http Status Code: " + statusCode;
				}
			} catch (Exception e) {
				MessageFactory.showException(e);
				result = null;
			}
			return result;
		}

		/** Here in preExecute, progress is being displayed in UI Thread ****/
		@Override
		protected void onPreExecute() {
			// The dialog is built inside a Runnable handed to ActivityBroker.runOnUiThread;
			// onProgressUpdate and onPostExecute use the field it assigns.
			ActivityBroker.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog = new ProgressDialog(context);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setCancelable(false);
						progressDialog.show();
					} catch (Exception e) {
						MessageFactory.showException(e);
					}
				}
			});
		}

		/**
		 * After Completing background task Dismiss the progress dialog & Show
		 * the uploaded message.
		 **/
		@Override
		protected void onPostExecute(String result) {
			// A result that is not JSON, such as the error text for a non-200 status, fails
			// parsing and is only logged, so hasError stays true and no marker is written; the
			// result still reaches the listener, or a Toast when no listener is set.
			progressDialog.dismiss();
			boolean hasError = true;
			try {
				JSONObject transactionResult = new JSONObject(result);
				hasError = transactionResult.getBoolean("hasError");
				if (!hasError) {
					// The marker path was chosen in uploadFileToServer; it is written only when
					// the server answers hasError false.
					String fileName = extraData.get("syncedFileName").toString();
					File syncedFileName = new File(fileName);
					syncedFileName.createNewFile();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				Log.e("?kdroit:FileManager:syncCameraFile", ex.getMessage());
			}
			if (onUploadCompleteListener != null) {
				onUploadCompleteListener.onComplete(result);
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * This bounded progress dialog is being updated in this callback method
		 * which is called on the UI thread ***
		 **/
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
	}

	/**
	 * Request codes for startActivityForResult; createFile also maps each one to a file extension.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;
	static final int REQUEST_TAKE_VIDEO = 2;
	static final int REQUEST_PICK_MEDIA = 3;

	/**
	 * Code of the latest activity result, kept so run() can tell picked media from taken photos.
	 */
	int requestCode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		gridView = (GridView) findViewById(R.id.gridView);
		Button btnTakePhoto = (Button) findViewById(R.id.takePhoto);
		Button btnTakeVideo = (Button) findViewById(R.id.takeVideo);
		Button btnPickMedia = (Button) findViewById(R.id.pickFromGallery);
		ImageButton showUploadedFiles = (ImageButton) findViewById(R.id.showUploadedFiles);

		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activateCamera(REQUEST_TAKE_PHOTO);
			}
		});

		btnTakeVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activateCamera(REQUEST_TAKE_VIDEO);
			}
		});

		btnPickMedia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/* video/*");
				startActivityForResult(intent, REQUEST_PICK_MEDIA);
			}
		});

		Intent intent = getIntent();
		// The intent must carry subjectType, since equals is called on it below; with subjectId it
		// also names the storage folder.
		subjectType = intent.getStringExtra("subjectType");
		subjectId = intent.getStringExtra("subjectId");
		if (intent.hasExtra("extraData"))
			extraData = intent.getBundleExtra("extraData");

		if (subjectType.equals("ReturnItemReview"))
			showUploadedFiles.setVisibility(View.VISIBLE);

		// Fills the grid from items already saved for this subject.
		showThumbnails();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void showUploadedFiles(View view) {
		FileManager.showUploadedFiles(subjectId);
	}

	/**
	 * Kind of the current item, set from the request in activateCamera or from the picked URI;
	 * run() reads it to choose between decoding the image and using the film-strip icon.
	 */
	static final int FILE_IMAGE = 1;
	static final int FILE_VIDEO = 2;
	int fileKind = 0;

	/**
	 * Absolute path and bare name of the file made by the latest createFile call; run() swaps the
	 * name for thumb_ plus the name to place the thumbnail beside it.
	 */
	String currentFileFullPath;
	String currentFileName;

	/**
	 * Does nothing when no app handles the capture action or the target file cannot be created.
	 * The camera app writes straight into the pre-created file passed as EXTRA_OUTPUT; video is
	 * limited to low quality and 30 seconds.
	 */
	void activateCamera(int requestCode) {
		String intentAction = null;
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			fileKind = FILE_IMAGE;
			intentAction = MediaStore.ACTION_IMAGE_CAPTURE;
			break;
		case REQUEST_TAKE_VIDEO:
			fileKind = FILE_VIDEO;
			intentAction = MediaStore.ACTION_VIDEO_CAPTURE;
			break;
		}

		Intent intent = new Intent(intentAction);
		if (intent.resolveActivity(getPackageManager()) != null) {
			File newFile = null;
			try {
				// Create the File where the photo should go
				newFile = createFile(requestCode);
			} catch (IOException ex) {
				// Error occurred while creating the File
			}
			if (newFile != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Utility.getFileUri(newFile, this));
				if (requestCode == REQUEST_TAKE_VIDEO) {
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
				}
				startActivityForResult(intent, requestCode);
			}
		}
	}

	/**
	 * Creates an empty file named from the current timestamp, an underscore, random digits added
	 * by createTempFile, and the extension for the request. Picked media get .lnk, a text file
	 * that will hold the gallery item's path. Records the file's path and name in the current-file
	 * fields.
	 */
	private File createFile(int requestCode) throws IOException {
		String extension = null;
		switch (requestCode) {
		case REQUEST_TAKE_PHOTO:
			extension = "jpg";
			break;
		case REQUEST_TAKE_VIDEO:
			extension = "mp4";
			break;
		case REQUEST_PICK_MEDIA:
			extension = "lnk";
			break;
		}

		// Create an file name

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String prefix = timeStamp + "_";

		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File subDir = new File(dir, subjectType + subjectId);
		if (!subDir.exists())
			subDir.mkdirs();
		File file = File.createTempFile(prefix, "." + extension, subDir);
		currentFileFullPath = file.getAbsolutePath();
		currentFileName = file.getName();
		return file;
	}

	/**
	 * Rebuilds the grid from the thumb_ files with a fresh adapter, so no cached views survive; if
	 * the folder does not exist yet, nothing changes. Each click handler captures the tapped File,
	 * so a later refresh does not change a dialog that is already open.
	 */
	void showThumbnails() {
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File subDir = new File(dir, subjectType + subjectId);
		if (subDir.exists()) {
			thumbnails = subDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith(THUMBNAIL_PREFIX);
				}
			});

			imageAdapter = new ImageAdapter(this);
			gridView.setAdapter(imageAdapter);
			final Context self = this;
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
					final File thumbnail = thumbnails[position];
					// The item behind the thumbnail: the media file itself, or a .lnk file for
					// picked media.
					final String fileFullPath = thumbnail.getAbsolutePath().replace(THUMBNAIL_PREFIX, "");
					AlertDialog dialog = new AlertDialog.Builder(self).create();
					dialog.setTitle(getResources().getText(R.string.file_dialog));
					dialog.setMessage(getResources().getText(R.string.file_dialog_text));

					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getText(R.string.open),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A .lnk item resolves to the stored gallery path; only .jpg
									// and .mp4 targets are opened, and any other name is ignored.
									String fileName = extractFileNameFromThumbnail(thumbnail);
									if (fileName.endsWith(".jpg")) {
										Intent browseImage = new Intent();
										browseImage.setAction(Intent.ACTION_VIEW);
										browseImage.setDataAndType(Uri.parse("file://" + fileName), "image/*");
										startActivity(browseImage);
									} else if (fileName.endsWith(".mp4")) {
										Intent browseVideo = new Intent();
										browseVideo.setAction(Intent.ACTION_VIEW);
										browseVideo.setDataAndType(Uri.parse("file://" + fileName), "video/mp4");
										startActivity(browseVideo);

									}
								}
							});
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.delete),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MessageFactory.confirm(R.string.delete, R.string.confirm_delete,
											new MessageFactory.OnConfirmListener() {
												@Override
												public void onConfirm() {
													// thumbnail-path
													// /Path/thumb_sample.jpg or
													// sample.lnk
													File fileToRemove = new File(fileFullPath);
													// Deletes the thumbnail, then the item file; if that
													// file is gone, a .lnk with the same base name is
													// tried, e.g. /dir/x.jpg leads to /dir/x.lnk. A
													// gallery original named inside a .lnk file is never
													// deleted.
													if (thumbnail.exists())
														thumbnail.delete();
													if (fileToRemove.exists())
														fileToRemove.delete();
													else {
														int lastDotIndex = fileFullPath.lastIndexOf(".");
														String syncedFileName = fileFullPath.substring(0, lastDotIndex)
																.concat(".lnk");
														File syncedFile = new File(syncedFileName);
														if (syncedFile.exists()) {
															syncedFile.delete();
														}
													}

													showThumbnails();
												}
											});
								}
							});
					// Upload is offered only for items FileManager does not report as synced; the
					// marker path comes from FileManager.getSyncedFileName in the thumbnail's
					// folder, and UploadAsyncTask creates that file after a successful upload.
					if (!FileManager.isSynced(new File(fileFullPath))) {
						dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getText(R.string.upload),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String mainFileName = extractFileNameFromThumbnail(thumbnail);
										String syncedFileName = new File(thumbnail.getParentFile(),
												FileManager.getSyncedFileName(thumbnail)).getAbsolutePath();
										uploadFileToServer(mainFileName, syncedFileName);
									}
								});
					}
					dialog.show();
				}
			});
		}
	}

	/**
	 * Maps a thumbnail to the file to open or upload by stripping thumb_; if the result is a .lnk
	 * file, its contents are returned, which is the gallery path written by onActivityResult. If
	 * reading fails, the .lnk path itself is returned.
	 */
	String extractFileNameFromThumbnail(File thumbnailFile) {
		/**
		 * thumbnail-path /Path/thumb_sample.jpg or sample.lnk
		 * 
		 * full-path /Path/sample.jpg or file-contents-path
		 */
		String completePath = thumbnailFile.getAbsolutePath();
		String fullPath = completePath.replace(THUMBNAIL_PREFIX, "");

		String mediaFilePath = fullPath;
		if (fullPath.endsWith(".lnk")) {
			// .lnk file contents file-paths so read the first line to get the
			// path to the synced file
			try {
				mediaFilePath = FileManager.getStringFromFile(fullPath);
			} catch (Exception ex) {
				Log.e("CameraActivity.this.getFileStreamPath", ex.getMessage());
				ex.printStackTrace();
			}
		}
		return mediaFilePath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stored before the result check so run() sees the request that produced this item.
		this.requestCode = requestCode;
		if (resultCode == RESULT_OK) {

			// picked media
			if (requestCode == REQUEST_PICK_MEDIA) {
				Uri selectedMediaUri = data.getData();
				// The kind is judged only by whether the URI text contains image or video; if it
				// contains neither, fileKind keeps its previous value.
				if (selectedMediaUri.toString().contains("image")) {
					fileKind = FILE_IMAGE;
				} else if (selectedMediaUri.toString().contains("video")) {
					fileKind = FILE_VIDEO;
				}
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedMediaUri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);

				cursor.close();
				try {
					// The new .lnk file also becomes the current file for run(); any failure here
					// returns before the thumbnail thread starts.
					File mediaReferenceFile = createFile(requestCode);
					FileOutputStream fileOutput = new FileOutputStream(mediaReferenceFile);
					try {
						// put the selected track's original path (in the
						// android library) to this text file.
						fileOutput.write(filePath.getBytes());

					} finally {
						fileOutput.close();
					}

				} catch (Exception ex) {
					MessageFactory.showException(ex);
					return;
				}
			}

			// build the thumbnail in the background
			MessageFactory.showProgress(R.string.progress_processing);
			Thread thread = new Thread(this);
			thread.start();
		} else {
			// delete the current taken pictures if they are canceled from the
			// image capture intent
			if (requestCode != REQUEST_PICK_MEDIA && currentFileFullPath != null && currentFileFullPath.length() > 0) {
				File file = new File(currentFileFullPath);
				if (file.exists())
					file.delete();
			}
		}

	}

	interface OnUploadCompleteListener {
		public void onComplete(String result);
	}

	/**
	 * Sets the form fields subjectType, subjectId and syncedFileName, then copies the intent
	 * bundle over them, so a bundle key with the same name replaces the fixed value. On a JSON
	 * reply with hasError false it shows the message and then either finishes with RESULT_OK for
	 * SortiePrintedReceipts or refreshes the grid. Any other reply is shown as an error.
	 */
	void uploadFileToServer(String fileFullPath, String syncedFileName) {
		UploadAsyncTask uploadAsyncTask = new UploadAsyncTask(this);
		HashMap<String, Object> extraData = new HashMap<>();
		extraData.put("subjectType", subjectType);
		extraData.put("subjectId", subjectId);
		extraData.put("syncedFileName", syncedFileName);
		if (this.extraData != null) {
			for (String key : this.extraData.keySet()) {
				extraData.put(key, this.extraData.get(key));
			}
		}

		uploadAsyncTask.setPostData(new File(fileFullPath), extraData);
		uploadAsyncTask.setOnUplodCompleteListener(new OnUploadCompleteListener() {
			@Override
			public void onComplete(String result) {
				if (result == null)
					return; // the failure is shown by the upload task
				try {
					JSONObject response = new JSONObject(result);
					if (response.has("hasError")) {
						if (!response.getBoolean("hasError")) {
							Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_LONG)
									.show();
							if (subjectType.equals("SortiePrintedReceipts")) {
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							} else
								showThumbnails();
						} else
							MessageFactory.showError(response.getString("message"));
					} else
						MessageFactory.showError(result);
				} catch (JSONException e) {
					MessageFactory.showException(e);
					e.printStackTrace();
				}
			}
		});
		uploadAsyncTask.execute();
	}

	@Override
	public void run() {
		// Runs on the worker thread. Images are decoded at full size, from the path stored in the
		// .lnk file for picked media, while videos use the bundled film-strip drawable.
		// extractThumbnail centre-crops to 185x185 and recycles its input.
		File thumbnail = null;
		try {
			Log.d("thumbnail", "creating");
			BitmapFactory.Options bmFactoryOptions = new BitmapFactory.Options();

			Bitmap bitmap = null;
			if (fileKind == FILE_IMAGE) {
				// fix for media library Picked Media Reference Files (converting
				// to normal picked media file for scaling and converting to
				// thumbnail)
				String mainFilePath = currentFileFullPath;
				if (requestCode == REQUEST_PICK_MEDIA) {
					mainFilePath = FileManager.getStringFromFile(currentFileFullPath);
				}
				bitmap = BitmapFactory.decodeFile(mainFilePath, bmFactoryOptions);
			} else if (fileKind == FILE_VIDEO)
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.film_strip);

			Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, 185, 185, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			Log.d("thumbnail: bitmap.getRowBytes()", Integer.toBinaryString(thumbnailBitmap.getRowBytes()));
			// E.g. /dir/name.jpg becomes /dir/thumb_name.jpg; for picked media the thumbnail keeps
			// the .lnk extension even though it holds JPEG data.
			String thumbnailPath = currentFileFullPath.replace(currentFileName, THUMBNAIL_PREFIX + currentFileName);
			thumbnail = new File(thumbnailPath);
			try {
				FileOutputStream fout = new FileOutputStream(thumbnail);
				BufferedOutputStream bos = new BufferedOutputStream(fout);
				thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			thumbnailBitmap.recycle();

			// only taken photos are resized
			if (requestCode == REQUEST_TAKE_PHOTO) {
				// Runs after the thumbnail is written, so the thumbnail is taken from the
				// full-size original.
				new ImageReducer().compressImage(currentFileFullPath);
			}

		} catch (Exception ex) {
			Log.d("thumbnail: exception", ex.getMessage());
			ex.printStackTrace();
		}
		// thumbnail stays null only if an Exception is thrown before it is assigned, for example
		// when no kind was set and the bitmap is null; then no upload prompt is shown.
		final File createdThumbnail = thumbnail;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageFactory.hideProgress();
				showThumbnails();
				if (createdThumbnail != null)
					MessageFactory.confirm(R.string.upload2server, R.string.upload2server_warning,
						new MessageFactory.OnConfirmListener() {
							@Override
							public void onConfirm() {
								String mainFileName = extractFileNameFromThumbnail(createdThumbnail);
								String syncedFileName = new File(createdThumbnail.getParentFile(),
										FileManager.getSyncedFileName(createdThumbnail)).getAbsolutePath();
								uploadFileToServer(mainFileName, syncedFileName);
							}
						});
			}
		});
	}

	ImageAdapter imageAdapter = null;

	@Override
	public void onBackPressed() {
		// Tells ActivityBroker before the default back handling finishes the activity.
		ActivityBroker.getInstance().destroyed(this);
		super.onBackPressed();
	}

	/**
	 * Builds one ImageView per position on first request and keeps it in images, so each thumbnail
	 * is decoded once per adapter. A recycled convertView is reused only if it is the very view
	 * cached for that position.
	 */
	public class ImageAdapter extends BaseAdapter {
		SparseArray<ImageView> images = new SparseArray<ImageView>();
		private Context context;

		public ImageAdapter(Context c) {
			context = c;
		}

		public int getCount() {
			// Relies on thumbnails being set, which showThumbnails does before it creates the
			// adapter.
			return thumbnails.length;
		}

		public Object getItem(int position) {
			// Returns null for positions that have not been shown yet.
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			if (convertView == null || convertView != images.get(position)) {
				if (images.indexOfKey(position) < 0) {
					imageView = new ImageView(context);
					imageView.setLayoutParams(new AbsListView.LayoutParams(185, 185));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setPadding(6, 6, 6, 6);

					File file = thumbnails[position];

					BitmapFactory.Options options = new BitmapFactory.Options();
					imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));

					// Green marks items FileManager.isSynced reports as synced and yellow the
					// rest; the colour is fixed when the view is built, so an update needs a new
					// adapter.
					imageView.setBackgroundColor(FileManager.isSynced(file) ? Color.GREEN : Color.YELLOW);
					images.put(position, imageView);
				} else
					imageView = images.get(position);
			} else
				imageView = (ImageView) convertView;
			return imageView;
		}
	}
}
