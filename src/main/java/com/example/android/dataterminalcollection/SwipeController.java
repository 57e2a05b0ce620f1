package com.example.android.dataterminalcollection;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe handling of the product list. A left swipe calls onLeftClicked and a right swipe
 * onRightClicked with the row's position; the row comes back into place, since the dialogs decide
 * what happens to it. onDraw paints the edit icon under a row swiped left and the delete icon
 * under a row swiped right.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    public Drawable drawableDelete;
    public Drawable drawableEdit;
    public int widthScreenSize;

    private static final int ICON_MARGIN = 32;

    private final SwipeControllerActions buttonsActions;
    private RecyclerView.ViewHolder currentItemViewHolder = null;
    private float currentDx = 0;

    public SwipeController(SwipeControllerActions buttonsActions) {
        this.buttonsActions = buttonsActions;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions, so rows swipe left or right only.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read before the rebind, and the callbacks get it unchanged, because
        // notifyItemChanged does not move rows.
        int position = viewHolder.getBindingAdapterPosition();
        // Rebinding the row brings it back from its swiped-out place.
        viewHolder.getBindingAdapter().notifyItemChanged(position);
        // Only LEFT and RIGHT are enabled, so any other direction is treated as right.
        if (direction == ItemTouchHelper.LEFT) {
            buttonsActions.onLeftClicked(position);
        } else {
            buttonsActions.onRightClicked(position);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // The row being drawn and its offset are kept for onDraw.
        currentItemViewHolder = viewHolder;
        currentDx = dX;
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Cleared so onDraw paints nothing once the row has settled.
        currentItemViewHolder = null;
        currentDx = 0;
    }

    /**
     * Paints the icon in the space the swiped row uncovers: edit on the right for a left swipe,
     * delete on the left for a right swipe.
     */
    public void onDraw(Canvas c) {
        // dX of 0 means the row is at rest and nothing is uncovered.
        if (currentItemViewHolder == null || currentDx == 0) {
            return;
        }
        View itemView = currentItemViewHolder.itemView;
        Drawable icon = currentDx < 0 ? drawableEdit : drawableDelete;
        // The icon is capped at the row height. A 96 px icon in a 72 px row is drawn at 72 px,
        // flush with the row top.
        int size = Math.min(icon.getIntrinsicHeight(), itemView.getHeight());
        int top = itemView.getTop() + (itemView.getHeight() - size) / 2;
        // widthScreenSize and both drawables must be set before a swipe. With width 1080 and size
        // 72, the edit icon starts at 1080 - 72 - 32 = 976.
        int left = currentDx < 0 ? widthScreenSize - size - ICON_MARGIN : ICON_MARGIN;
        icon.setBounds(left, top, left + size, top + size);
        icon.draw(c);
    }
}
