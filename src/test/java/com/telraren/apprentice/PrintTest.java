/*
 * Tests the sortie screens' options menu using Robolectric shadows for Bluetooth, the content
 * resolver and started activities. pick drives the menu as the framework would. For printing,
 * pairPrinter bonds one fake printer, and printOnPairedPrinter reads, through reflection into the
 * PrintAny fragment, the bytes written to its socket. Camera tests open CameraActivity with
 * camera(), add images with photo or galleryPick, and check the back office's Files row and the
 * grid cells' background colours. Upload and print results arrive asynchronously, so the tests
 * wait on toasts or views before asserting.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Sortie;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A1.21-A1.25: the sortie screens' options menu: receipt, device history, product documents, contract control, photos. */
public class PrintTest extends AppTest
{
    /**
     * Used both as the dialog tag passed to dialog() and as the fragment tag for the reflective
     * lookup.
     */
    static final String PRINT_ANY = "com.telraren.apprentice.dialogs.PrintAny";

    /** Opens the options menu as the screen prepares it and picks the item, which must be shown and enabled. */
    static void pick(FragmentActivity activity, int itemId)
    {
        // A fresh RoboMenu goes through onCreateOptionsMenu and onPrepareOptionsMenu in that
        // order. The visibility and enabled checks therefore see the menu as prepared for the
        // current sortie; an id not in the menu makes item null and fails here.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
    }

    /** Presses Print in the PrintAny dialog (the paired printer is preselected); returns what the printer received (Cp1254). */
    static String printOnPairedPrinter(FragmentActivity activity) throws Exception
    {
        AlertDialog dialog = dialog(activity, PRINT_ANY);
        dialog.findViewById(R.id.action_prints).performClick();
        // printFactory and its socket field are read by reflection. ShadowBluetoothSocket's output
        // stream sink then receives whatever the app writes to the socket.
        Object factory = field(activity.getSupportFragmentManager().findFragmentByTag(PRINT_ANY), "printFactory");
        PipedInputStream printer = ((ShadowBluetoothSocket) Shadow.extract((BluetoothSocket) field(factory, "socket"))).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Each poll drains the available bytes and decodes them as Cp1254. It stops once
        // "Technician:" appears, which the receipts checked here contain after the fields they
        // assert. The lambda cannot throw checked exceptions, so they are wrapped.
        waitFor(() -> {
            try
            {
                while (printer.available() > 0)
                    received.write(printer.read());
                return received.toString("Cp1254").contains("Technician:");
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        });
        return received.toString("Cp1254");
    }

    static void pairPrinter()
    {
        // BLUETOOTH_CONNECT is granted because reading bonded devices requires it on newer Android
        // versions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:12:6F:37:00:01");
        shadowOf(printer).setName("MPT-II");
        // The printer is the only bonded device, which is why the PrintAny dialog can preselect
        // it.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    static Object field(Object owner, String name) throws Exception
    {
        // Walks from the object's class up through its superclasses and returns the first declared
        // field with that name. If no class declares it, c becomes null past Object and
        // getDeclaredFields throws NullPointerException.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name))
                {
                    // setAccessible lets the test read private fields such as printFactory and
                    // socket.
                    f.setAccessible(true);
                    return f.get(owner);
                }
    }

    /** The text of the latest list dialog's row. */
    static String row(int index, int textId)
    {
        // Reads from whichever alert dialog was shown last, so the caller must have waited for the
        // list dialog first.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        return text(list.getAdapter().getView(index, null, list), textId);
    }

    /** A1.21: the sortie screen's Print → GetSortieReceipt → PrintAny → the paired printer receives the receipt. */
    @Test
    public void printsTheReceiptOnThePairedPrinter() throws Exception
    {
        pairPrinter();
        CompleteServiceActivity sortie = ServicesTest.openSortie("S37001");
        pick(sortie, R.id.mac_print);
        String receipt = printOnPairedPrinter(sortie);
        assertTrue(receipt, receipt.contains("Sortie: S37001") && receipt.contains("Customer: Gül Çiçekçioğlu")
                && receipt.contains("TOTAL: 480.00 TL"));
        // A Receipts row for the sortie shows the print was also recorded with the back office.
        assertTrue(backOffice.store().find("Receipts", "Sortie", "S37001") != null);
    }

    /** The services list's Print (base onPrinting): the receipt of the active sortie, the one opened from the list last. */
    @Test
    public void servicesListPrintsTheActiveSortie() throws Exception
    {
        pairPrinter();
        ShowServicesActivity services = ServicesTest.services();
        ServicesTest.tap(services, "S37001");
        Sortie paid = SharedData.getCurrent().getActiveSortie();
        assertTrue(paid.IsCostSaved && paid.IsPaymentSaved);
        // S37001 is saved as a draft, as saving the charges would do, before the second tap makes
        // S37002 the active sortie. The print must then name S37002's customer.
        SortieManager.saveAsDraft(paid); // what saving the charges does (Tab5)
        ServicesTest.tap(services, "S37002");
        pick(services, R.id.mac_print);
        assertTrue(printOnPairedPrinter(services).contains("Customer: Şükrü Öğüt"));
    }

    /** A1.22: device history → GetApplianceHistory → the appliance's completed sorties, newest first. */
    @Test
    public void showsTheDeviceHistory()
    {
        CompleteServiceActivity sortie = ServicesTest.openSortie("S37001");
        pick(sortie, R.id.mac_last_sorties);
        // The history arrives asynchronously, so the test waits until the latest dialog has a
        // list.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        // Newest first: row 0 is S37091. Its detail lists the result, action and material, and row
        // 1 shows the technician's name.
        assertEquals("S37091", row(0, R.id.title));
        assertTrue(row(0, R.id.detail).contains("R02 | Part replaced | M1002") && row(1, R.id.technician).equals("Ece Kaya"));
    }

    /** A1.23: product documents → pick one → downloaded from the file URL → viewer; a product without any: the error. */
    @Test
    public void opensAProductDocument() throws Exception
    {
        CompleteServiceActivity sortie = ServicesTest.openSortie("S37001");
        pick(sortie, R.id.mac_product_docs);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // getView is called with a null parent; the cast shows each row is a plain TextView
        // holding the file name.
        assertEquals("P100-user-manual.txt", ((TextView) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter()
                .getView(0, null, null)).getText().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(sortie).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(sortie).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " text/plain", viewer.getAction() + " " + viewer.getType());
        File downloaded = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                viewer.getData().getLastPathSegment());
        // The content is compared as UTF-8 text, including the trailing newline.
        assertEquals("User manual of Valor Combi 24.\n", new String(java.nio.file.Files.readAllBytes(downloaded.toPath()), "UTF-8"));

        CompleteServiceActivity other = ServicesTest.openSortie("S37002");
        pick(other, R.id.mac_product_docs);
        // S37002's product has no uploaded documents, so the menu item shows
        // no_file_uploded_by_backoffice.
        shown(other.getString(R.string.no_file_uploded_by_backoffice));
    }

    /** A1.25: camera → a photo from the capture intent → resized, listed, uploaded (multipart) → thumbnail turns green. */
    @Test
    public void uploadsAPhotoOfTheSortie() throws Exception
    {
        CameraActivity camera = camera("S37001");
        // A 1632x1224 photo is uploaded as 612x459. Both sides are scaled by 0.375 (612/1632), and
        // 1224 × 0.375 = 459, so the aspect ratio is kept.
        photo(camera, 1632, 1224);
        waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("received"));

        Record file = backOffice.store().find("Files", "subjectId", "S37001");
        assertEquals("Sortie T1", file.get("subjectType") + " " + file.get("UploadedBy"));
        // The stored file text is Base64. The MIME decoder tolerates line breaks in it, and the
        // result is read back as an image to check its size.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(file.text)));
        assertEquals("612x459", sent.getWidth() + "x" + sent.getHeight());
        GridView grid = camera.findViewById(R.id.gridView);
        // A green background on the first cell marks the photo as uploaded.
        assertEquals(Color.GREEN, colour(grid.getAdapter().getView(0, null, grid)));
    }

    static CameraActivity camera(String code)
    {
        cameraApp();
        CompleteServiceActivity sortie = ServicesTest.openSortie(code);
        pick(sortie, R.id.mac_camera);
        return next(sortie, CameraActivity.class);
    }

    /** Picks a photo (a 400x300 JPEG written to the file) that the gallery app answers with that uri. */
    static void galleryPick(CameraActivity camera, String uri, File file) throws Exception
    {
        // The pixel content does not matter; only a readable 400x300 JPEG at that path is needed.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", file);
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][] { { file.getPath() } });
        // The cursor has a single DATA column holding the file's path. It is registered for the
        // URI, so a query of that URI resolves to the written file.
        shadowOf(camera.getContentResolver()).setCursor(Uri.parse(uri), row);
        camera.findViewById(R.id.pickFromGallery).performClick();
        // The OK result carrying the URI is delivered to the intent the activity started for the
        // gallery pick.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(uri)));
    }

    static int colour(android.view.View cell)
    {
        // Assumes the cell's background is a ColorDrawable, the kind the grid's cells use for
        // their upload state.
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    /** A1.25: a gallery pick that is cancelled keeps the photo taken before. */
    @Test
    public void aCancelledGalleryPickKeepsTheTakenPhoto() throws Exception
    {
        CameraActivity camera = camera("S37002");
        photo(camera, 816, 612);
        // The taken photo's path is captured before the gallery pick, which is cancelled with no
        // data.
        File taken = new File(camera.currentFileFullPath);
        camera.findViewById(R.id.pickFromGallery).performClick();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(taken.exists());
    }

    /** A1.25: a lost connection while uploading is shown; each grid cell, recycled too, shows its own file's state. */
    @Test
    public void aLostUploadIsShownAndEachCellShowsItsOwnFile() throws Exception
    {
        CameraActivity camera = camera("S25001");
        photo(camera, 816, 612);
        waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("received"));
        // The count is taken after the first upload's toast, so the wait below needs the failure
        // toast of the second upload.
        int toasts = ShadowToast.shownToastCount();
        // The test relies on this setting to drop the upload handler's call; finally removes it
        // whatever happens.
        backOffice.store().settings.put("dropped", "FileUpload.ashx");
        try
        {
            // The second photo is portrait, 612x816, the first one's sides swapped.
            photo(camera, 612, 816);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        finally
        {
            backOffice.store().settings.remove("dropped");
        }
        GridView grid = camera.findViewById(R.id.gridView);
        android.widget.ListAdapter cells = grid.getAdapter();
        assertEquals(2, cells.getCount());
        int second = colour(cells.getView(1, null, grid));
        assertNotEquals(colour(cells.getView(0, null, grid)), second);
        // Passing cell 0's view as convertView for position 1 must still give cell 1's colour, so
        // a recycled view is fully reset for its own file.
        assertEquals(second, colour(cells.getView(1, cells.getView(0, null, grid), grid)));
    }

    /** A1.25: a pick whose uri names no image or video (e.g. a file manager's) makes no thumbnail, so nothing to upload. */
    @Test
    public void aPickOfNoKnownKindOffersNoUpload() throws Exception
    {
        CameraActivity camera = camera("S25002");
        GridView grid = camera.findViewById(R.id.gridView);
        android.widget.ListAdapter before = grid.getAdapter();
        // The URI's authority is not one of the image or video providers, while the cache file
        // itself is a valid JPEG name.
        galleryPick(camera, "content://com.example.files/document/61", new File(camera.getCacheDir(), "scan.jpg"));
        // The grid gets a new adapter after the pick is handled, so the test waits for that before
        // checking.
        waitFor(() -> grid.getAdapter() != before);
        // Since no thumbnail was made, the upload warning is not showing.
        assertNull(showing(camera.getString(R.string.upload2server_warning)));
    }
}
