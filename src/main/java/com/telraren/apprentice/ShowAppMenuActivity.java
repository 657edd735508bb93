/*
 * Main menu screen that shows the technician's launch tiles and keeps two count badges current.
 * onCreate registers a change listener for receivings, starts a parameter sync and sets the tile
 * icons. onResume greets the technician, shows delayed messages, reveals supervisor-only controls
 * and refreshes both badges. Most of the View-taking handlers open another activity or a dialog;
 * showLastSortie serves a cached sortie or fetches one over SOAP first. Printing starts in
 * onPrinting, which checks the printable sortie and then fetches its receipt on a worker thread
 * before opening the print dialog on the UI thread.
 */
package com.telraren.apprentice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telraren.adapters.CustomArrayAdapter;
import com.telraren.apprentice.dialogs.BonusInfo;
import com.telraren.apprentice.dialogs.CreateInvoice;
import com.telraren.apprentice.dialogs.QueryMaterialPrice;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.util.BadgeView;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Utility;
import com.telraren.core.ViewPopulator;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.data.AppData;
import com.telraren.data.DataChangeNotifier;
import com.telraren.data.MessageListener;
import com.telraren.data.ParameterManager;
import com.telraren.data.ParameterManager2;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Sortie;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShowAppMenuActivity extends FragmentActivityBase {

	private BadgeView receivingsBadge;
	private BadgeView pendingReplacedPartsBadge;
	private View serviceDispatchingView = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_app_menu_intern);
		// The listener is registered under this activity's class, and its callback is posted to
		// the UI thread through ActivityBroker before the badge views are touched.
		DataChangeNotifier.receivingNotifier().addListener(ShowAppMenuActivity.class, new DataChangeNotifier.OnChangeListener() {
			@Override
			public void OnChanged() {
				ActivityBroker.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showReceivingsBadge();
					}
				});
			}
		});

		// When the reclamations parameter file does not exist yet, every parameter is synced;
		// otherwise only the app settings are refreshed.
		if (!XMLHelper.existsXML(ParameterManager.getFileName(ParameterManager.PReclamations)))
			new ParameterManager2().syncAllParams();
		else
			new ParameterManager2().syncAppSettings();

		Utility.setSvgTo(R.drawable.svg_service, R.id.act_services);
		Utility.setSvgTo(R.drawable.svg_unlocated, R.id.act_unknown_services);
		Utility.setSvgTo(R.drawable.svg_last_service, R.id.act_last_service);
		Utility.setSvgTo(R.drawable.svg_message, R.id.act_messages);
		Utility.setSvgTo(R.drawable.svg_spares_catalog, R.id.act_spares_catalogue);
		Utility.setSvgTo(R.drawable.svg_vehicle, R.id.act_vehicle_activities);
		Utility.setSvgTo(R.drawable.svg_inventory, R.id.act_inventory);
		Utility.setSvgTo(R.drawable.svg_call_me, R.id.act_call_me);
		Utility.setSvgTo(R.drawable.svg_zreport, R.id.act_z_report);
		Utility.setSvgTo(R.drawable.svg_call_customer, R.id.act_call_customer);
		Utility.setSvgTo(R.drawable.svg_bolts, R.id.act_replaced_parts);
		Utility.setSvgTo(R.drawable.svg_bonus, R.id.act_bonus);
		// The bonus tile's background is set to white after its icon is applied.
		View view = findViewById(R.id.act_bonus);
		view.setBackgroundColor(Color.WHITE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		final String name = SharedData.getCurrent().getTechName();
		// The salutation format takes the technician's name, and the general home text follows on
		// a new line.
		final String s = String.format(getString(R.string.salutaion_text), name);
		TextView homeText = (TextView) findViewById(R.id.home_text);
		homeText.setText(s + "\n" + getString(R.string.home_text));
		// Posting to the main looper with a 500 delay runs the delayed messages after this
		// onResume has returned, not during it.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				MessageFactory.showDelayed();
			}
		}, 500);

		serviceDispatchingView = findViewById(R.id.dispatch_services_button);
		// Only supervisors get the dispatch button and the third menu separator made visible; for
		// anyone else the layout's own visibility stands.
		if (SharedData.getCurrent().isSupervisor()) {
			serviceDispatchingView.setVisibility(View.VISIBLE);
			View separator = findViewById(R.id.third_menu_line);
			separator.setVisibility(View.VISIBLE);
		}

		// Both badges are recomputed on every resume, so counts changed while another screen was
		// in front appear on return.
		showReceivingsBadge();
		showPendingReplacedPartsBadge();
	}

	/**
	 * The count of pending receivings comes from the receiving notifier. On the first nonzero
	 * count a badge is created on the inventory button at position 2 and kept in the field for
	 * reuse. A count of 3 shows "3". A zero count hides an existing badge and does nothing if none
	 * was ever created.
	 */
	private void showReceivingsBadge() {
		int cnt = DataChangeNotifier.receivingNotifier().getAll().size();
		if (cnt > 0) {
			if (receivingsBadge == null) {
				Button button = (Button) findViewById(R.id.act_inventory);

				receivingsBadge = new BadgeView(this, button);
				receivingsBadge.setBadgePosition(2);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			receivingsBadge.setText(Integer.toString(cnt));
			receivingsBadge.show();
		} else {
			if (receivingsBadge != null)
				receivingsBadge.hide();
		}
	}
	
	/**
	 * Same scheme as showReceivingsBadge, driven by the replaced-part notifier and attached to the
	 * replaced-parts button.
	 */
	private void showPendingReplacedPartsBadge() {
		int cnt = DataChangeNotifier.replacedPartNotifier().getAll().size();
		if (cnt > 0) {
			if (pendingReplacedPartsBadge == null) {
				Button button = (Button) findViewById(R.id.act_replaced_parts);

				pendingReplacedPartsBadge = new BadgeView(this, button);
				pendingReplacedPartsBadge.setBadgePosition(2);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			pendingReplacedPartsBadge.setText(Integer.toString(cnt));
			pendingReplacedPartsBadge.show();
		} else {
			if (pendingReplacedPartsBadge != null)
				pendingReplacedPartsBadge.hide();
		}
	}

	/**
	 * Both service entry points open ShowServicesActivity in enter-service mode and differ only in
	 * the appliance type extra: known here, unknown in showManualServices.
	 */
	public void showServices(View v) {
		Intent intent = new Intent(this, ShowServicesActivity.class);
		intent.putExtra(ShowServicesActivity.ACTION_TYPE, ShowServicesActivity.ENTER_SERVICE);
		intent.putExtra(ShowServicesActivity.SERVICE_TYPE_MESSAGE, ShowServicesActivity.KNOWN_APPLIANCE);
		startActivity(intent);
	}

	public void showInventoryActivity(View v) {
		Intent intent = new Intent(this, InventoryActivity.class);
		startActivity(intent);
	}

	public void showManualServices(View v) {
		Intent intent = new Intent(this, ShowServicesActivity.class);
		intent.putExtra(ShowServicesActivity.ACTION_TYPE, ShowServicesActivity.ENTER_SERVICE);
		intent.putExtra(ShowServicesActivity.SERVICE_TYPE_MESSAGE, ShowServicesActivity.UNKNOWN_APPLIANCE);
		startActivity(intent);
	}

	public void showSpeedActivity(View v) {
	}

	/**
	 * The invoice dialog opens only while a pending invoice exists; otherwise a toast with
	 * duration 2000 reports that there is none.
	 */
	public void showInvoiceActivity(View v) {
		if (AppData.getPendingInvoice() != null)
			new CreateInvoice().show(getSupportFragmentManager(), "CREATE_INVOCE");
		else
			MessageFactory.showToast(R.string.no_pending_invoice, 2000);
	}

	public void showVehicleActivities(View v) {
		Intent intent = new Intent(this, VanMovesActivity.class);
		startActivity(intent);
	}

	/**
	 * A cached last completed sortie opens the screen at once. Otherwise a progress indicator is
	 * shown and the sortie is fetched over SOAP, and showRecentSortie later hides the indicator.
	 */
	public void showLastSortie(View v) {
		if (SharedData.getCurrent().getLastCompletedSortie() != null) {
			showRecentSortie();
			return;
		}
		MessageFactory.showProgress(R.string.progress_processing);
		XSoap.XSoapFeedRaw callback = new XSoap.XSoapFeedRaw() {
			@Override
			public void Succeeded(SoapObject response) {
				MessageFactory.hideProgress();
				// A null response leaves any cached sortie untouched, so the check below decides
				// between the error and opening the screen.
				if (response != null) {
					Sortie lastSortie = new Sortie(response);
					SharedData.getCurrent().setLastCompletedSortie(lastSortie);
				}
				if (SharedData.getCurrent().getLastCompletedSortie() == null) {
					MessageFactory.showError("No completed sortie");
					return;
				}
				showRecentSortie();
			}
		};
		new XSoap().getLastCompletedSortie(callback);
	}

	public void callMe(View v) {
		callMe();
	}

	public void callCustomer(View v) {
		Intent intent = new Intent(this, ShowCustomersActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns without any feedback when Messages.xml is absent. Otherwise it reads the Sender,
	 * Body and Date attributes of each Message element into a TextMessage, and all of them are
	 * listed in one dialog.
	 */
	public void showMessages(View v) {

		if (XMLHelper.existsXML("Messages.xml") == false)
			return;

		NodeList messages = XMLHelper.getRootNodeOf("Messages.xml").getElementsByTagName("Message");
		List<MessageListener.TextMessage> all_messages = new ArrayList<MessageListener.TextMessage>();
		for (int j = 0; j < messages.getLength(); j++) {

			Node message = messages.item(j);
			// TextMessage is an inner class, so each instance is created through the
			// MessageListener instance.
			MessageListener.TextMessage message_to_show = MessageListener.instance().new TextMessage();
			message_to_show.Sender = message.getAttributes().getNamedItem("Sender").getNodeValue();
			message_to_show.Body = message.getAttributes().getNamedItem("Body").getNodeValue();
			message_to_show.Date = message.getAttributes().getNamedItem("Date").getNodeValue();

			all_messages.add(message_to_show);
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.op_messages);

		// Adapter rendering each message as a row of the dialog list
		CustomArrayAdapter<MessageListener.TextMessage> msp_adapter = new CustomArrayAdapter<MessageListener.TextMessage>(getApplicationContext(),
				android.R.layout.simple_spinner_item, R.layout.list_row_of_message, new ViewPopulator<MessageListener.TextMessage>() {

					@Override
					public void populateView(int position, View row_view, ViewGroup go, MessageListener.TextMessage t) {
						TextView sender_tv = (TextView) row_view.findViewById(R.id.sender);
						TextView body_tv = (TextView) row_view.findViewById(R.id.body);
						TextView date_tv = (TextView) row_view.findViewById(R.id.date);

						sender_tv.setText(t.Sender);
						body_tv.setText(t.Body);
						date_tv.setText(t.Date);

					}

				}, all_messages);

		// The item click handler is empty, so tapping a row only closes the dialog, as AlertDialog
		// does by default for adapter items.
		dialogBuilder.setAdapter(msp_adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {

			}
		});

		dialogBuilder.show();
	}

	/**
	 * Hides the progress indicator because this is also reached from the SOAP callback in
	 * showLastSortie; on the cached path there is nothing to hide.
	 */
	private void showRecentSortie() {
		MessageFactory.hideProgress();
		Intent intent = new Intent(this, LastServiceActivity.class);
		startActivity(intent);
	}

	/**
	 * Dispatch mode passes no service type extra, unlike the two enter-service handlers.
	 */
	public void showServiceDispatching(View view) {
		Intent intent = new Intent(this, ShowServicesActivity.class);
		intent.putExtra(ShowServicesActivity.ACTION_TYPE, ShowServicesActivity.DISPATCH_SERVICES);
		startActivity(intent);
	}

	public void showQueryMaterialPrice(View v) {
		new QueryMaterialPrice().show(getSupportFragmentManager(), "QUERY_MATERIAL_PRICE");
	}

	public void showReplacedParts(View view) {
		MessageFactory.hideProgress();
		Intent intent = new Intent(this, ReplacedPartsActivity.class);
		startActivity(intent);
	}

	public void showSparesCatalogue(View v) {
		Intent intent = new Intent(this, SparesCatalogueActivity.class);
		startActivity(intent);
	}

	/**
	 * Both dialog callbacks are empty, so the bonus dialog only displays information.
	 */
	public void showBonus(View v) {
		Utility.showDialog(new BonusInfo(), new DialogListener() {

			@Override
			public void onPositive(Object data) {

			}

			@Override
			public void onNegative() {
			}
		});
	}

	/**
	 * Printing is refused with a toast when no sortie is printable or when its cost has not been
	 * saved. Only after both checks pass does the receipt request start on a new thread.
	 */
	@Override
	public void onPrinting() {
		final Sortie sortie = SortieManager.getPrintable();
		if (sortie == null) {
			Toast.makeText(this, "No sortie printable", Toast.LENGTH_SHORT).show();
			return;
		}
		if (sortie.IsCostSaved == false) {
			Toast.makeText(this, "Cost must be saved before printing", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				printSortie(sortie);
			}
		}.start();
	}

	/**
	 * Requests the receipt for the sortie code with 1 as the second argument. A failure is
	 * reported through showException. On success the print dialog is opened on the UI thread,
	 * titled with the customer's full name, a space and the sortie code, and given the response
	 * text.
	 */
	void printSortie(final Sortie sortie) {
		XSoap soap = new XSoap();
		soap.getSortieReceipt(sortie.Code, 1, new XSoap.XSoapFeedPrimitive() {
			@Override
			public void Failed(Exception ex) {
				MessageFactory.showException(ex);
			}

			@Override
			public void Succeeded(final Object response) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openPrintDialog(sortie.Customer.FullName + " " + sortie.Code, response.toString());
					}
				});
			}
		});
	}

	/**
	 * Print and call-me are hidden on this screen while the Z report and last return report items
	 * are shown; returning true lets the menu display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setMenuItemVisibility(menu, R.id.mac_print, false);
		setMenuItemVisibility(menu, R.id.mac_call_me, false);
		setMenuItemVisibility(menu, R.id.mac_z_report, true);
		setMenuItemVisibility(menu, R.id.mac_last_return_report, true);

		return true;
	}

	/**
	 * The empty override means the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

}
