/*
 * Builds an AlertDialog that shows the product_card layout with a single "Добавить" button. The
 * button's click handler is empty, so pressing it only closes the dialog, which is AlertDialog's
 * default behavior.
 */
package com.example.android.dataterminalcollection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatDialogFragment;

public class MyDialogFragment extends AppCompatDialogFragment {

    private LayoutInflater inflater;
    private int layout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent, so layout parameters on the XML root are ignored and the
        // dialog sets the view's size.
        builder.setView(inflater.inflate(R.layout.product_card, null))
                .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                   });
        return builder.create();
    }

    private Intent getIntent()
    {
        return null;
    }
}
