/*
 * Fills each ListView row from one ProductLineView in the list given at construction. It writes
 * code, name, price, barcode, quantity and unit into six TextViews of the layout resource passed
 * in. The list is shared with ArrayAdapter, so changes to it appear after notifyDataSetChanged is
 * called.
 */
package com.example.android.dataterminalcollection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ProductAdapter extends ArrayAdapter<ProductLineView> {

    private int layout;
    private List<ProductLineView> productLineViews;
    private LayoutInflater inflater;

    public ProductAdapter(Context context, int resource, List<ProductLineView> productLineViews)
    {
        super(context, resource, productLineViews);
        this.productLineViews=productLineViews;
        this.layout=resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is not reused, so every call inflates a fresh row and scrolling creates a
        // new view for each item that comes into sight.
        View view=inflater.inflate(this.layout,parent, false);

        TextView codeView = view.findViewById(R.id.code);
        TextView productView = view.findViewById(R.id.product);
        TextView priceView = view.findViewById(R.id.price);
        TextView barcodeView = view.findViewById(R.id.barcode);
        TextView quantityView = view.findViewById(R.id.quantity);
        TextView unitView = view.findViewById(R.id.unit);

        ProductLineView productLineView = productLineViews.get(position);

        // Converted to a String so that setText shows the value as text. An int passed directly
        // would select setText(int), which looks up a string resource instead.
        String codeCount = String.valueOf(productLineView.getCode());
        codeView.setText(codeCount);
        productView.setText(productLineView.getProduct());
        priceView.setText((productLineView.getPrice()));
        barcodeView.setText((productLineView.getBarcode()));
        quantityView.setText((productLineView.getQuantity()));
        unitView.setText((productLineView.getUnit()));

        return view;
    }
}
