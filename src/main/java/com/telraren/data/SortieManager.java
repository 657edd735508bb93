/*
 * Keeps static, process-wide sorties lists, drafts keyed by sortie code, one printable sortie and
 * the code of the sortie in progress. Drafts are Java-serialized into the app's private files as
 * code plus ".draft" and read back into the map and list. This happens only while
 * WORK_OFFLINE_ALSO is true. Adding or removing operations replaces a sortie's Operations array
 * rather than changing it in place.
 */
package com.telraren.data;

import android.content.Context;
import android.util.Log;

import com.telraren.core.ActivityBroker;
import com.telraren.core.BinaryFileHelper;
import com.telraren.remote.stubs.ManualSortie;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.Sortie;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class SortieManager {
	public static ArrayList<Sortie> sorties = new ArrayList<Sortie>();
	public static ArrayList<ManualSortie> manualSorties = new ArrayList<ManualSortie>();
	public static ArrayList<Sortie> unassignedSorties = new ArrayList<Sortie>();
	
	private static HashMap<String, Sortie> drafts = new HashMap<String, Sortie>();
	private static Queue<Sortie> printables = new LinkedList<Sortie>();
	
	/**
	 * -1 until set; this class only stores it.
	 */
	private static int allowedBackwardHours = -1;
	public static void setAllowedBackwardHours(int value) { allowedBackwardHours = value; }
	public static int  getAllowedBackwardHours() { return allowedBackwardHours; }
	
	public static Sortie getDraft(String sortieCode) {
		if (drafts.containsKey(sortieCode)) return drafts.get(sortieCode);
		return null;
	}
	public static boolean hasDraft(String sortieCode) { return drafts.containsKey(sortieCode); }
	/**
	 * The printable is set before the offline check, so it happens even when nothing is written.
	 * The map gains the entry only after a successful write.
	 */
	public static void saveAsDraft(Sortie sortie) {
		if (sortie.IsCostSaved) addToPrintables(sortie);
		if (!WORK_OFFLINE_ALSO) return;
		try {
			FileOutputStream fos = ActivityBroker.getInstance().current()
					.openFileOutput(sortie.Code + ".draft", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
		    os.writeObject(sortie);
		    os.close();
		    fos.close();
		    
		    drafts.put(sortie.Code, sortie);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes the file and the map entry but leaves the sortie in sorties.
	 */
	public static void deleteDraft(Sortie sortie) {
		String rawDraftFile = sortie.Code + ".draft";
		if (BinaryFileHelper.exists(rawDraftFile))
			BinaryFileHelper.delete(rawDraftFile);
		if (drafts.containsKey(sortie.Code))
			drafts.remove(sortie.Code);
	}
	public static void reviveDrafts() {
		if (!WORK_OFFLINE_ALSO) return;
		try {			
			File[] rawDraftFiles = ActivityBroker.getInstance().current().getFilesDir().listFiles(new FileFilter() {
				@Override public boolean accept(File pathname) {
					return pathname.isFile() && pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".draft");
				}
			});

			for (final File file : rawDraftFiles) {
				Log.d(file.getName(), new Date(file.lastModified()).toString());
				// A draft that fails to load comes back null. Reading its Code then throws, which
				// is caught below and ends the scan.
				Sortie sortie = reviveFromDraft(file.getName());
				// Skips codes already in the map, so reviving twice adds no duplicates.
				if (!hasDraft(sortie.Code)) {
					drafts.put(sortie.Code, sortie);
					sorties.add(sortie);
				}
			}
			
		} catch (Exception exx) {
			Log.e("?apprentice:reviveDrafts", String.valueOf(exx.getMessage()));
		}
	}
	/**
	 * Each missing draft is inserted at index 0, so drafts end up first, in reverse of the
	 * HashMap's unspecified iteration order.
	 */
	public static void prependDrafts() {
		for (String code: drafts.keySet()) {
			boolean available = true;
			for (Sortie s: sorties)
				if (s.Code.equals(code)) {
					available = false;
					break;
				}
			if (available)
				sorties.add(0, drafts.get(code));
		}
	}
	/**
	 * Returns null on any read or class error.
	 */
	private static Sortie reviveFromDraft(String rawDraftFile) {
		Sortie sortie = null;
		try {
			FileInputStream fis = ActivityBroker.getInstance().current().openFileInput(rawDraftFile);
		    ObjectInputStream ois = new ObjectInputStream(fis);
		    sortie = (Sortie) ois.readObject();
		    ois.close();
		    fis.close();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return sortie;
	}
	/**
	 * Clearing first keeps at most one sortie queued: the most recently saved.
	 */
	private static void addToPrintables(Sortie sortie) {
		printables.clear();
		printables.add(sortie);
	}
	public static Sortie getPrintable() {
		return printables.peek();
	}
	
	public static int getLastGaugeValue() {
		Sortie s = SharedData.getCurrent().getLastCompletedSortie();
		if (s == null) return 0;
		return s.DriveEndGaugeValue;
	}
	
	/**
	 * Example: two operations give a three-slot array with op at index 2. A null array counts as
	 * empty, and Immutable sorties are left unchanged.
	 */
	public static void addOperation(Sortie sortie, Operation op) {
		if (sortie.Immutable) return;
		int existing = sortie.Operations == null ? 0 : sortie.Operations.length;
		Operation[] operations = new Operation[existing + 1];
		for (int index = 0; index < existing; index++)
			operations[index] = sortie.Operations[index];
		operations[existing] = op;
		sortie.Operations = operations;
	}
	
	/**
	 * Example: [a, b, c] with index 1 becomes [a, c]. An out-of-range index copies all, and a null
	 * array becomes empty. Immutable is not checked here.
	 */
	public static void removeOperation(Sortie sortie, int removeIndex) {
		ArrayList<Operation> operations = new ArrayList<Operation>();
		if (sortie == null) return;
		if (sortie.Operations == null) {
			sortie.Operations = operations
					.toArray(new Operation[operations.size()]);
			return;
		}
		for (int i = 0; i < sortie.Operations.length; i++)
			if (i != removeIndex)
				operations.add(sortie.Operations[i]);
		sortie.Operations = operations
				.toArray(new Operation[operations.size()]);
	}
	
	/**
	 * Also marks the last completed sortie when its code matches, since it may be a separate
	 * object from the list entry.
	 */
	public static void makeImmutable(String sortieCode) {
		for (Sortie s: sorties)
			if (s.Code.equals(sortieCode)) {
				s.Immutable = true;
				break;
			}
		Sortie lastCompleted = SharedData.getCurrent().getLastCompletedSortie();
		if (null != lastCompleted && sortieCode.equals(lastCompleted.Code))
			lastCompleted.Immutable = true;
	}
	
	/**
	 * Only one code is tracked, and each call replaces the previous one.
	 */
	public static void startOff(String sortieCode) {
		ongoingSortieCode = sortieCode;
	}
	
	public static boolean isOngoingSortie(String sortieCode) {
		return null != ongoingSortieCode && ongoingSortieCode.equals(sortieCode);
	}
	private static String ongoingSortieCode = null;
	
	private static boolean WORK_OFFLINE_ALSO = false;
}
