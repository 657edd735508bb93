/*
 * Shows a dialog that lists Bluetooth printers from a PrintFactory and, when the print button is
 * pressed, asks the registered OnPrintListener for bytes and sends them to the chosen device. The
 * caller sets the listener and the caption through the setters. The listener returns a PrintEvent,
 * which can carry text, raw bytes or a cancel flag. After a print starts, a background thread
 * polls the factory and re-enables the button on the UI thread when printing ends, and onDestroy
 * cancels the factory.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Spinner;
import com.telraren.print.PrintFactory;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("unused")
public class PrintAny extends DialogFragment implements View.OnClickListener {

    private OnPrintListener onPrintListener;

    private Spinner printers;
    private Button printButton;
    /**
     * Created and initiated with the current activity in onCreateDialog; its list adapter supplies
     * the BluetoothDevice entries shown in printers.
     */
    private PrintFactory printFactory;
    /**
     * Read only in onCreateDialog, so setPrintWhat must be called before the dialog is created for
     * the text to appear in print_what.
     */
    private String printWhat;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_print_any, null);

        printers = (Spinner) view.findViewById(R.id.printers);
        printButton = (Button) view.findViewById(R.id.action_prints);
        printButton.setOnClickListener(this);

        printFactory = new PrintFactory();
        printFactory.initiate(ActivityBroker.getInstance().current());

        this.printers.setOnRenderListener(new Spinner.OnRenderListener() {
            @Override
            public String onRender(Object value) {
                BluetoothDevice device = (BluetoothDevice) value;
                return device.getName() + '\n' + device.getAddress();
            }
        });

        this.printers.setAdapter(printFactory.getListAdapter());
        // Preselects the first listed device, so the user can print without touching the spinner
        // when devices are listed.
        this.printers.setSelection(0);

        builder.setView(view).setMessage(R.string.menu_print)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        TextView printWhatTextView=view.findViewById(R.id.print_what);
        printWhatTextView.setText(this.printWhat);

        return builder.create();
    }

    public void setOnPrintListener(OnPrintListener listener) {
        onPrintListener = listener;
    }

    public void setPrintWhat(String printWhat)
    {
        this.printWhat=printWhat;
    }

    /**
     * With no listener registered, outgoingData stays null and the click does nothing; a cancelled
     * event also ends the click before any printer is touched.
     */
    @Override
    public void onClick(View view) {
        PrintEvent event = null;
        byte[] outgoingData = null;

        if (onPrintListener != null) {
            event = onPrintListener.getPrintData();

            if (event.isCancel())
                return;

            outgoingData = event.getData();
        }

        if (outgoingData != null) {
            Object device = this.printers.getSelected();

            if (device == null) {
                MessageFactory.showError(R.string.select_printer);

                return;
            }

            printFactory.connect((BluetoothDevice) device);

            printFactory.print(outgoingData);
            // Disabled so a second press cannot start another job while the factory reports it is
            // still printing.
            printButton.setEnabled(false);

            // Re-enable the print button once the printer is idle again
            Thread monitor =
                    new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Polls every 500 ms; an interrupt only logs, and the loop
                                    // keeps waiting until isPrinting returns false.
                                    while (printFactory.isPrinting()) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // setEnabled must run on the UI thread, so the monitor thread
                                    // posts it back through ActivityBroker.
                                    ActivityBroker.runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    printButton.setEnabled(true);
                                                }
                                            });
                                }
                            });

            monitor.start();
        }
    }

    @Override
    public void onDestroy() {
        if (printFactory != null)
            printFactory.cancel();

        super.onDestroy();
    }

    public interface OnPrintListener {
        public PrintEvent getPrintData();
    }

    /**
     * An inner, non-static class, so instances are created through a PrintAny instance, for
     * example dialog.new PrintEvent(text).
     */
    public class PrintEvent {
        private boolean _isCancel = false;
        private byte[] _data = null;

        public PrintEvent(String content) {
            try {
                // Text is encoded with the Cp1254 charset; if that encoding is not supported,
                // _data stays null.
                _data = content.getBytes("Cp1254");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        public PrintEvent(byte[] bytes) {
            _data = bytes;
        }

        /**
         * Concatenates into a new array: 3 existing bytes plus 2 appended give a 5-byte array with
         * the old bytes first. With no data yet, the given array is kept as is.
         */
        public void appendData(byte[] additionalBytes) {
            if (_data != null) {
                byte[] bytes = new byte[_data.length + additionalBytes.length];

                System.arraycopy(_data, 0, bytes, 0, _data.length);
                System.arraycopy(additionalBytes, 0, bytes, _data.length, additionalBytes.length);

                _data = bytes;
            } else
                _data = additionalBytes;
        }

        public byte[] getData() {
            return _data;
        }

        public boolean isCancel() {
            return _isCancel;
        }

        public void cancel() {
            _isCancel = true;
        }
    }
}
