/*
 * Holds one file-manager row: the drawable resource ID of the folder or file icon, and the name
 * shown next to it.
 */
package com.example.android.dataterminalcollection;

public class FileManagerLineView {

    int image;
    String namesFile;

    public FileManagerLineView(int image, String namesFile)
    {
        this.image=image;
        this.namesFile=namesFile;
    }

    public int getImage() {
        return image;
    }
    public void setImage(int image) {
        this.image = image;
    }

    public String getNamesFile() {
        return namesFile;
    }
    public void setNamesFile(String namesFile) {
        this.namesFile = namesFile;
    }
}
