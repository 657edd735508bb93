/*
 * Builds an inventory order from item codes the user enters. Each code is checked remotely by
 * ensureInventoryItemNotExistInKit, and an accepted item becomes a row in data shown through
 * TransferItemAdapter with quantity 1. A long press removes a row after confirmation. The order
 * button sends every row's code and quantity to createInventoryOrder. data and itemCodes are
 * created in onActivityCreated, after prepare has run in onCreateView, and the order handler reads
 * data when clicked. itemCodes mirrors data so duplicates can be rejected by either the typed code
 * or the stock code.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telraren.adapters.TransferItemAdapter;
import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.HorizontalNumberPicker;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.StockItem;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;

public class InventoryOrder extends Fragment {
	/**
	 * One map per order row, keyed by view ids: barcode is the stock code, inventory_item the
	 * name, quantity a decimal string, and code2add the code as typed. The adapter is given this
	 * same list, so row positions match list positions.
	 */
	private ArrayList<SparseArray<String>> data;
	private ListView itemsList;
	/**
	 * Holds the typed code of every row and, when it differs, the stock code. It is used only for
	 * duplicate checks and must be kept in step with data.
	 */
	private ArrayList<String> itemCodes;
	private TransferItemAdapter adapter;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.frg_inv_order, container, false);
		prepare(layout);
		return layout;
	}

	protected void prepare(final View v) {
		itemsList = (ListView) v.findViewById(R.id.order_item_list);

		((Button) v.findViewById(R.id.action_order))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Gather data:
						final String[] itemCodes = new String[data.size()];
						// Parallel arrays, where index i of each describes row i of data.
						// Quantities are stored with Integer.toString, so parseInt reads them
						// back.
						final int[] quantities = new int[data.size()];
						int i = 0;
						for (final SparseArray<String> o : data) {
							itemCodes[i] = o.get(R.id.barcode);
							quantities[i] = Integer.parseInt(o
									.get(R.id.quantity));
							i++;
						}
						// The server's result is shown whatever it says, and the list is left as
						// it is.
						final XSoap xSoap = new XSoap();
						MessageFactory.showProgress(R.string.progress_processing);
						xSoap.createInventoryOrder(itemCodes, quantities,
								new XSoap.XSoapFeed() {
									@Override
									public void Succeeded(
											final WebMethodResult result) {
										MessageFactory.show(result);
									}
								});
					}
				});
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		if (activity != null) {
			// Both lists are created before bindItems so the adapter receives this data instance.
			data = new ArrayList<SparseArray<String>>();
			itemCodes = new ArrayList<String>();
			final Button addButton = (Button) getView()
					.findViewById(R.id.action_add);
			// The code field is looked up through the activity, not this fragment's view.
			final EditText itemCodeText = (EditText) activity
					.findViewById(R.id.code2add);
			addButton.setOnClickListener(new View.OnClickListener() {
				// Add the item into the inventory order:
				@Override
				public void onClick(final View v) {
					final String itemCode = itemCodeText.getText().toString();
					// Every added item starts at quantity 1.
					final int quantity = 1;
					addItem(itemCode, quantity);
					// The field is cleared at once, before the remote check answers.
					itemCodeText.setText("");
				}
			});
			bindItems();
		}

	}

	/**
	 * Copies each ListView child's picker value into data, pairing child i with data row i.
	 */
	private void updateDataFormUI() {
		final int itemCount = itemsList.getChildCount();
		for (int i = 0; i < itemCount; i++) {
			final HorizontalNumberPicker quantity = (HorizontalNumberPicker) itemsList
					.getChildAt(i).findViewById(R.id.quantity);
			final int num = quantity.getNumber();
			data.get(i).put(R.id.quantity, Integer.toString(num));
		}
	}

	/**
	 * A code already typed, or already returned as a stock code, is rejected locally with a toast
	 * and no remote call. Otherwise the server validates it and supplies the stock item.
	 */
	private void addItem(final String itemCode, final int quantity) {
		if (isItemInList(itemCode)) {
			MessageFactory.showToast(R.string.already_in_list, 2000);
			return;
		}
		final XSoap xSoap = new XSoap();
		MessageFactory.showProgress(R.string.progress_processing);
		xSoap.ensureInventoryItemNotExistInKit(itemCode,
				new XSoap.XSoapFeed() {
					public void Succeeded(final WebMethodResult result) {
						// On errors the result is shown and no row is added.
						if (result.HasErrors) {
							MessageFactory.show(result);
						} else {
							MessageFactory.hideProgress();
							if (result.hasMessage()) {
								MessageFactory.show(result);
							}
							final StockItem item = (StockItem) result.ReturnValue;

							final SparseArray<String> map = new SparseArray<String>();
							map.put(R.id.barcode, item.Code);
							map.put(R.id.inventory_item, item.Name);
							map.put(R.id.quantity, Integer.toString(quantity));
							// The typed code is kept in the row so removal can take it back out of
							// itemCodes.
							map.put(R.id.code2add, itemCode);
							data.add(map);
							itemCodes.add(itemCode);
							// Typing "A1" for stock code "B7" stores both, so entering either
							// later counts as a duplicate. When they are equal the code is stored
							// once.
							if (!itemCode.equals(item.Code)) {
								itemCodes.add(item.Code);
							}
							// The refresh goes through ActivityBroker.runOnUiThread so the adapter
							// is notified on the UI thread.
							ActivityBroker.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
					};
				});
	}

	private boolean isItemInList(final String barcodeNumber) {
		// contains compares with String.equals, so only an exact, case-sensitive match counts.
		return itemCodes.size() > 0 && itemCodes.contains(barcodeNumber);
	}

	/**
	 * Empties both lists and then drops data. A new list is created only in onActivityCreated.
	 */
	public void clear() {
		itemCodes.clear();
		data.clear();
		data = null;
	}

	private void bindItems() {
		final FragmentActivity activity = getActivity();
		// The adapter holds the data list object itself, so adding or removing rows and then
		// calling notifyDataSetChanged updates the display.
		adapter = new TransferItemAdapter(activity, data);
		itemsList.setAdapter(adapter);
		itemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> av, View v,
					final int pos, long id) {
				final Context ctx = v.getContext();
				final Resources res = ctx.getResources();
				new AlertDialog.Builder(ctx)
						.setTitle(res.getText(R.string.action_remove))
						.setMessage(res.getText(R.string.confirm_remove))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int whichButton) {
										// Undoes addItem for the row at the long-pressed position:
										// it removes the row, its typed code and, if different,
										// its stock code. Each remove(Object) call drops only the
										// first equal entry.
										final SparseArray<String> row = data.remove(pos);
										itemCodes.remove(row.get(R.id.code2add));
										if (!row.get(R.id.code2add).equals(row.get(R.id.barcode))) {
											itemCodes.remove(row.get(R.id.barcode));
										}
										adapter.notifyDataSetChanged();
										Toast.makeText(ctx,
												res.getText(R.string.info_removed), Toast.LENGTH_SHORT)
												.show();
									}
								}).setNegativeButton(android.R.string.no, null)
						.show();
				// Returning true consumes the long press, so no ordinary click follows.
				return true;
			}
		});
	}
}
