/*
 * A dialog fragment that collects a handwritten signature. onCreateDialog inflates the layout,
 * puts a SignaturePad into its frame and builds an AlertDialog whose OK and Clear buttons are
 * rewired once it is shown, so neither closes it. OK leads to onCaptured, which refuses an empty
 * pad, writes the pad's bitmap as PNG to the internal file named signTag, hands the bitmap to the
 * listener and dismisses. setInformation has to be called before the dialog is shown, because
 * onCreateDialog reads the message resource and the signer name it stores.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.interfaces.OnSignatureCapturedListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.BinaryFileHelper;
import com.telraren.core.DialogFragmentBase;

/**
 * in-app signature capture: the signer draws on a pad, the signature is
 * saved as the internal file signTag and handed to the listener
 */
public class CaptureSignature extends DialogFragment
{
    /**
     * Receives the captured bitmap; stays null when the framework re-creates the fragment through
     * the no-argument constructor, which onCreate uses to close it.
     */
    private OnSignatureCapturedListener listener;
    private String signerName;
    private int messageResId;
    private String signTag;
    private SignaturePad pad;

    /**
     * Used by the fragment framework on re-creation; the listener is left null.
     */
    public CaptureSignature()
    {
    }

    public CaptureSignature(OnSignatureCapturedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // re-created by the system (rotation, process restore): the listener and the signer are gone, so it closes
        DialogFragmentBase.closeIfRecreated(this, listener);
    }

    /**
     * signTag is the internal file name the PNG is written under; messageResId is shown above the
     * signer name.
     */
    public void setInformation(String signerName, int messageResId, String signTag)
    {
        this.signerName = signerName;
        this.messageResId = messageResId;
        this.signTag = signTag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated without a parent because the AlertDialog's setView takes over the layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_capture_signature, null);

        ((TextView) view.findViewById(R.id.signature_message)).setText(getString(messageResId) + "\n" + signerName);

        // Kept in a field so onCaptured and the Clear handler can reach the drawing.
        pad = new SignaturePad(getActivity());
        ((FrameLayout) view.findViewById(R.id.signature_pad)).addView(pad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The buttons get null listeners here and their real handlers in onShow, because the
        // AlertDialog's own click handling dismisses after any button; Cancel keeps that default
        // and closes without calling the listener.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .setPositiveButton(R.string.action_OK, null)
                .setNeutralButton(R.string.signature_clear, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // A stray touch outside the pad would otherwise discard the drawing.
        dialog.setCanceledOnTouchOutside(false);

        // replace the button handlers so that the dialog stays open until a signature is given
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface d)
            {
                // getButton is used inside onShow, once the dialog's buttons exist; overriding the
                // click listener here replaces the dismissing default.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onCaptured();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        pad.clear();
                    }
                });
            }
        });

        return dialog;
    }

    private void onCaptured()
    {
        // empty stays true until the first finished stroke and becomes true again after clear or a
        // resize.
        if (pad.empty)
        {
            MessageFactory.showMandatory(R.string.signature);
            return;
        }

        // The file is written before the listener is called; writeToFile only logs failures, so
        // the listener runs even when nothing was saved.
        BinaryFileHelper.writeToFile(signTag, BinaryFileHelper.getBytes(pad.bitmap));
        listener.onCapture(pad.bitmap);
        dismiss();
    }

    /**
     * drawing surface: touch strokes are drawn as a path onto a white bitmap
     */
    static class SignaturePad extends View
    {
        /**
         * Holds only the stroke in progress; finished strokes are drawn into bitmap and the path
         * is reset.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Bitmap bitmap;
        private Canvas canvas;
        private boolean empty = true;
        private float lastX;
        private float lastY;

        SignaturePad(Context context)
        {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Three density-independent pixels: at a density of 2.0 the stroke is 6 pixels wide.
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // Each size change starts a fresh white bitmap, so earlier drawing is lost and the pad
            // counts as empty again; zero sizes are skipped because a bitmap needs positive
            // dimensions.
            if (w > 0 && h > 0)
            {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                empty = true;
            }
        }

        @Override
        protected void onDraw(Canvas c)
        {
            // The bitmap is null until the first size change.
            if (bitmap != null)
                c.drawBitmap(bitmap, 0, 0, null);
            // The current stroke is drawn over the committed ones so it is visible while the
            // finger moves.
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The previous point is the control point and the midpoint the end point,
                    // which smooths the line: last (10,10) and now (20,14) end the curve at
                    // (15,12).
                    path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture is committed like a lifted finger, so the part drawn so far
                // is kept.
                case MotionEvent.ACTION_CANCEL:
                    path.lineTo(x, y);
                    // The stroke goes into the bitmap and the path is reset, so onDraw does not
                    // draw it twice.
                    canvas.drawPath(path, paint);
                    path.reset();
                    empty = false;
                    break;
                default:
                    // Other actions are not consumed and leave lastX and lastY unchanged.
                    return false;
            }

            // Stored for the next ACTION_MOVE, which needs the previous point.
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }

        void clear()
        {
            path.reset();
            // Painting the bitmap white erases all committed strokes without reallocating it.
            canvas.drawColor(Color.WHITE);
            empty = true;
            invalidate();
        }
    }
}
