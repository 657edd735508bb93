package com.telraren.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Selection field (not an android.widget.Spinner): shows the selected item, or the prompt
 * when nothing is selected (-1), and opens a single-choice dialog when tapped.
 * Items are shown through the render listener, otherwise through toString().
 */
public class Spinner extends TextView
{
    public interface OnRenderListener
    {
        String onRender(Object item);
    }

    public interface OnChangedListener
    {
        void onChange(Object item);
    }

    private List<?> list = Collections.emptyList();

    private ListAdapter adapter;

    private int selection;

    private String prompt;

    private OnRenderListener renderListener;

    private OnChangedListener changedListener;

    public Spinner(Context context)
    {
        this(context, null);
    }

    public Spinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClickable(true);

        // look like a platform spinner
        TypedArray a = context.obtainStyledAttributes(null, new int[] { android.R.attr.background },
                                                      android.R.attr.spinnerStyle, 0);
        setBackground(a.getDrawable(0));
        a.recycle();
    }

    public void setList(List<?> items)
    {
        list = (items == null) ? Collections.emptyList() : items;
        adapter = null;
        showSelection();
    }

    /**
     * the adapter supplies the items and the rows of the choice dialog
     */
    public void setAdapter(ListAdapter adapter)
    {
        this.adapter = adapter;
        list = Collections.emptyList();
        showSelection();
    }

    public int getCount()
    {
        return (adapter != null) ? adapter.getCount() : list.size();
    }

    public Object getItemAtPosition(int position)
    {
        return (adapter != null) ? adapter.getItem(position) : list.get(position);
    }

    /**
     * @return the selected item, null when nothing is selected
     */
    public Object getSelected()
    {
        return (selection >= 0 && selection < getCount()) ? getItemAtPosition(selection) : null;
    }

    public int getSelection()
    {
        return selection;
    }

    /**
     * @param position index of the item, -1 for none (shows the prompt)
     */
    public void setSelection(int position)
    {
        selection = position;
        showSelection();
    }

    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
        setHint(prompt);
    }

    public void setOnRenderListener(OnRenderListener listener)
    {
        renderListener = listener;
        showSelection();
    }

    /**
     * the listener hears of the choices the user makes in the dialog
     */
    public void setOnChangedListener(OnChangedListener listener)
    {
        changedListener = listener;
    }

    /**
     * Like android.widget.Spinner: an OnClickListener set by the caller takes the place of the dialog.
     */
    @Override
    public boolean performClick()
    {
        if (!super.performClick())
            showChoices();

        return true;
    }

    private void showChoices()
    {
        DialogInterface.OnClickListener onChoice = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                if (which == selection)
                    return;

                setSelection(which);

                if (changedListener != null)
                    changedListener.onChange(getSelected());
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(prompt);

        if (adapter != null)
            builder.setSingleChoiceItems(adapter, selection, onChoice);
        else
        {
            CharSequence[] items = new CharSequence[list.size()];

            for (int i = 0; i < items.length; i++)
                items[i] = render(list.get(i));

            builder.setSingleChoiceItems(items, selection, onChoice);
        }

        builder.show();
    }

    private void showSelection()
    {
        Object item = getSelected();
        setText((item == null) ? null : render(item));
    }

    private String render(Object item)
    {
        return (renderListener != null) ? renderListener.onRender(item) : String.valueOf(item);
    }
}
