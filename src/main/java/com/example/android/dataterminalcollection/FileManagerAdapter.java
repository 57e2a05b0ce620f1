/*
 * ListView adapter for a file list: getView inflates the row layout given to the constructor and
 * fills its icon and name from the FileManagerLineView at that position. The list kept here is the
 * same one passed to ArrayAdapter, so the item count and getView read the same entries.
 */
package com.example.android.dataterminalcollection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ListView adapter that shows each FileManagerLineView as its icon and its name.
 */
public class FileManagerAdapter extends ArrayAdapter<FileManagerLineView> {

    private int layout;
    private List<FileManagerLineView> fileManagerLineViews;
    private LayoutInflater inflater;

    public FileManagerAdapter(Context context, int resource, List<FileManagerLineView> fileManagerLineViews)
    {
        super(context, resource, fileManagerLineViews);
        this.fileManagerLineViews=fileManagerLineViews;
        this.layout=resource;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on each call; attachToRoot is false because the ListView attaches
        // the returned view itself.
        View view=inflater.inflate(this.layout,parent, false);

        ImageView imageView = view.findViewById(R.id.image_file_manager);
        TextView nameView = view.findViewById(R.id.name_file_manager);

        FileManagerLineView fileManagerLineView = fileManagerLineViews.get(position);

        imageView.setImageResource(fileManagerLineView.getImage());
        nameView.setText(fileManagerLineView.getNamesFile());

        return view;
    }
}
