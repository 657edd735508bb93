/*
 * Lists paired Bluetooth devices, prepares an RFCOMM socket to the chosen one with the serial port
 * profile UUID, and writes byte data to it. initiate must run first, since it stores the activity
 * used by the list adapter and the Bluetooth adapter. connect only creates the socket; the first
 * print opens it on a worker thread. One socket is held at a time, and connect and cancel close
 * the previous one.
 */
package com.telraren.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telraren.apprentice.BuildConfig;
import com.telraren.apprentice.util.MessageFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Prints on a paired Bluetooth (serial port profile) printer.
 */
public class PrintFactory
{
    /**
     * The well-known Serial Port Profile UUID, under which serial printers offer their channel.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Activity activity;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothSocket socket;

    /**
     * Written by the worker thread and read from other threads, hence volatile.
     */
    private volatile boolean printing;

    public void initiate(Activity activity)
    {
        this.activity = activity;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @return the paired devices, each shown as name and address
     */
    public ArrayAdapter<BluetoothDevice> getListAdapter()
    {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

        try
        {
            // getDefaultAdapter returns null on devices without Bluetooth, which leaves the list
            // empty.
            if (bluetoothAdapter != null)
                devices.addAll(bluetoothAdapter.getBondedDevices());
        }
        catch (SecurityException e)
        {
            MessageFactory.showException(e);
        }

        // The root of simple_spinner_dropdown_item is a TextView, which the cast in getView relies
        // on.
        return new ArrayAdapter<BluetoothDevice>(activity, android.R.layout.simple_spinner_dropdown_item, devices)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView row = (TextView) super.getView(position, convertView, parent);
                BluetoothDevice device = getItem(position);
                // Two lines per row; a null name is appended as the text "null".
                row.setText(device.getName() + '\n' + device.getAddress());
                return row;
            }
        };
    }

    /**
     * prepares the connection to the device; it is opened by the first print
     */
    public void connect(BluetoothDevice device)
    {
        // Closes any earlier socket before replacing it.
        cancel();

        try
        {
            // The build flag chooses between the authenticated and the unauthenticated RFCOMM
            // socket call.
            socket = BuildConfig.secure_bt_print
                    ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        }
        catch (IOException e)
        {
            MessageFactory.showException(e);
        }
    }

    /**
     * sends the data to the connected printer in the background; isPrinting() is true meanwhile
     */
    public void print(final byte[] data)
    {
        // Copies the field so that a connect or cancel during the print does not swap the socket
        // the worker uses.
        final BluetoothSocket target = socket;

        // Without an earlier connect, nothing is sent and isPrinting stays false.
        if (target == null)
            return;

        printing = true;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The blocking connect runs on the worker only while the socket is not yet
                    // connected.
                    if (!target.isConnected())
                        target.connect();

                    OutputStream out = target.getOutputStream();
                    out.write(data);
                    out.flush();
                }
                catch (IOException e)
                {
                    MessageFactory.showException(e);
                    // A failed connect or write closes the socket this worker used.
                    close(target);
                }
                finally
                {
                    // Cleared after success and failure alike.
                    printing = false;
                }
            }
        }).start();
    }

    public boolean isPrinting()
    {
        return printing;
    }

    /**
     * closes the connection
     */
    public void cancel()
    {
        if (socket != null)
            close(socket);

        socket = null;
    }

    private static void close(BluetoothSocket socket)
    {
        try
        {
            // Close errors are ignored; the socket is dropped either way.
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
