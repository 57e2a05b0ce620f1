/*
 * RecyclerView adapter that shows ProductLineView items with the same six fields as the list
 * adapter. onCreateViewHolder inflates a row, and ProductViewHolder looks up its TextViews once.
 * onBindViewHolder fills them for one position and sets a click listener that passes the item and
 * its position to the OnStateClickListener given at construction. getItemCount reads the shared
 * list, so the caller must notify the adapter after changing that list.
 */
package com.example.android.dataterminalcollection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ProductDataAdapter extends RecyclerView.Adapter<ProductDataAdapter.ProductViewHolder> {

    private List<ProductLineView> productLineViews;
    private final LayoutInflater inflater;
    private final OnStateClickListener onClickListener;

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_for_recycler_view, parent, false);
        return new ProductViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position)
    {
        final ProductLineView productLineView=productLineViews.get(position);

        String codeCount = String.valueOf(productLineView.getCode());
        holder.codeView.setText(codeCount);
        holder.productView.setText(productLineView.getProduct());
        holder.priceView.setText((productLineView.getPrice()));
        holder.barcodeView.setText((productLineView.getBarcode()));
        holder.quantityView.setText((productLineView.getQuantity()));
        holder.unitView.setText((productLineView.getUnit()));

        // Each bind replaces the row's previous listener. The position passed is the one bound
        // here, so if items move without a rebind, the callback receives the earlier index.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onClickListener.onStateClick(productLineView, position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return productLineViews.size();
    }

    public ProductDataAdapter(Context context, List<ProductLineView> productLineViews, OnStateClickListener onClickListener) {
        this.onClickListener = onClickListener;
        this.productLineViews=productLineViews;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the row's TextView references so that binding needs no repeated findViewById calls.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder
    {
        TextView codeView;
        TextView productView;
        TextView priceView;
        TextView barcodeView;
        TextView quantityView;
        TextView unitView;

        public ProductViewHolder(View view)
        {
            super(view);
            codeView = view.findViewById(R.id.code_recycler_view);
            productView = view.findViewById(R.id.product_recycler_view);
            priceView = view.findViewById(R.id.price_recycler_view);
            barcodeView = view.findViewById(R.id.barcode_recycler_view);
            quantityView = view.findViewById(R.id.quantity_recycler_view);
            unitView = view.findViewById(R.id.unit_recycler_view);
        }
    }

    /**
     * Implemented by the caller to react when a row is tapped.
     */
    interface OnStateClickListener {
        void onStateClick(ProductLineView productLineView, int position);
    }
}
