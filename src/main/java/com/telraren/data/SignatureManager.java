/*
 * Shows a signature capture dialog for the technician or for a sortie's customer, unless a file
 * named by the sign tag already exists. The captured bitmap is stored as bytes through
 * BinaryFileHelper. Each method returns true when the tag file exists and false after showing the
 * dialog. A false result therefore means the capture is still pending and arrives later in the
 * listener.
 */
package com.telraren.data;

import android.graphics.Bitmap;

import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.CaptureSignature;
import com.telraren.apprentice.interfaces.OnSignatureCapturedListener;
import com.telraren.core.BinaryFileHelper;
import com.telraren.core.FragmentActivityBase;
import com.telraren.remote.stubs.Sortie;

public class SignatureManager {

	public static boolean captureTechnicianSignature(final FragmentActivityBase context) {
		// The tag is built from the user name, while the listener writes techName plus ".tsign", a
		// different name from the tag checked here.
		final String techName = SharedData.getCurrent().getUserName();
		final String signTag = "_ts" + techName;
		if (!BinaryFileHelper.exists(signTag)) {
			CaptureSignature dlg = new CaptureSignature(new OnSignatureCapturedListener() {
				@Override public void onCapture(Bitmap bmp) {
										
					// Compress the signature a bit
					if (bmp.getWidth() > 112 || bmp.getHeight() > 96) {
						bmp = BinaryFileHelper.getResizedBitmap(bmp, 96, 112);
					}
					
					// An existing technician signature file is kept, and the new capture is
					// dropped.
					if (BinaryFileHelper.exists(techName + ".tsign")) return;
					BinaryFileHelper.writeToFile(techName + ".tsign" , BinaryFileHelper.getBytes(bmp));
				}
			});
			dlg.setInformation(SharedData.getCurrent().getTechName(), R.string.get_technician_signature, signTag);
			
			dlg.show(context.getSupportFragmentManager(), "com.telraren.kdroit.dialogs.CaptureSignature");
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean captureCustomerSignature(final FragmentActivityBase context, final Sortie activeSortie) {
		final String sortieCode = activeSortie.Code;
		final String signTag = "_cs" + sortieCode;
		if (!BinaryFileHelper.exists(signTag)) {
			CaptureSignature dlg = new CaptureSignature(new OnSignatureCapturedListener() {
				@Override public void onCapture(Bitmap bmp) {
										
					// Compress the signature a bit
					if (bmp.getWidth() > 112 || bmp.getHeight() > 96) {
						bmp = BinaryFileHelper.getResizedBitmap(bmp, 96, 112);
					}
					
					// Removes ".csignok" before writing, so it does not remain beside a newly
					// written signature.
					if (BinaryFileHelper.exists(sortieCode + ".csignok"))  
						BinaryFileHelper.delete(sortieCode + ".csignok");
					BinaryFileHelper.writeToFile(sortieCode + ".csign" , BinaryFileHelper.getBytes(bmp));
				}
			});
			dlg.setInformation(activeSortie.Customer.FullName, R.string.get_customer_signature, signTag);
			dlg.show(context.getSupportFragmentManager(), "com.telraren.kdroit.dialogs.CaptureSignature");
			return false;
		} else {
			return true;
		}
	}
}
