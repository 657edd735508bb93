package com.telraren.core;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.interfaces.DialogListener;

/**
 * Dialog that reports its outcome to a DialogListener; the listener decides when to dismiss.
 */
public abstract class DialogFragmentBase extends DialogFragment
{
    private DialogListener dialogListener;

    public void setDialogListener(DialogListener listener)
    {
        dialogListener = listener;
    }

    public DialogListener getDialogListener()
    {
        return dialogListener;
    }

    /**
     * Without a listener the outcome is dropped and the dialog stays open, since only the listener
     * dismisses.
     */
    public void onPositive(Object data)
    {
        if (dialogListener != null)
            dialogListener.onPositive(data);
    }

    public void onNegative()
    {
        if (dialogListener != null)
            dialogListener.onNegative();
    }

    /** Closes a dialog that the system re-created (rotation, process restore) without the data its caller had set. */
    public static void closeIfRecreated(DialogFragment dialog, Object data)
    {
        if (data == null)
        {
            // With showsDialog off, no dialog is built from the missing data. AllowingStateLoss is
            // used because this runs in onCreate, possibly after the state was saved.
            dialog.setShowsDialog(false);
            dialog.dismissAllowingStateLoss();
        }
    }
}
