/*
 * Left and right click callbacks for a list position; both bodies are empty.
 */
package com.example.android.dataterminalcollection;

public class SwipeControllerActions {
    public void onLeftClicked(int position)
    {

    }

    public void onRightClicked(int position)
    {

    }
}
