/*
 * Supplies list rows for portfolio child entries, each showing a name and an icon chosen by
 * whether the entry is a directory, the ".." back entry, or a file whose icon comes from its name.
 * Entries arrive through addAll. getView inflates the row layout only when no recycled view is
 * given, and keeps its two child views in a holder stored as the view's tag, so reused rows skip
 * the lookups.
 */
package com.adobe.reader.attachments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.reader.filebrowser.ARFileBrowserUtils;

import com.adobe.reader.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ARChildEntryAdapter extends ArrayAdapter<ARChildEntry> {
   /**
    * Fetched lazily on the first getView call and then reused for every row.
    */
   private LayoutInflater mInflater = null;

   public ARChildEntryAdapter(Context context, int id) {
      // Starts with an empty list so that add and addAll can fill it.
      super(context, id, new ArrayList());
   }

   /**
    * A null list is ignored, and null items inside it are skipped rather than added.
    */
   public void addAll(List<ARChildEntry> data) {
      if (data != null) {
         Iterator<ARChildEntry> it = data.iterator();

         while(it.hasNext()) {
            ARChildEntry entry = it.next();
            if (entry != null) {
               this.add(entry);
            }
         }

      }
   }

   /**
    * Returning false makes the list ask isEnabled for each position instead of assuming all rows
    * are enabled.
    */
   public boolean areAllItemsEnabled() {
      return false;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      if (this.mInflater == null) {
         this.mInflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
      }

      ARChildEntryAdapter.ARChildEntryWrapper wrapper;
      if (convertView == null) {
         convertView = this.mInflater.inflate(R.layout.child_entries, parent, false);
         wrapper = new ARChildEntryAdapter.ARChildEntryWrapper();
         wrapper.mFileNameView = (TextView)convertView.findViewById(R.id.childName);
         wrapper.mFileIconView = (ImageView)convertView.findViewById(R.id.childIcon);
         convertView.setTag(wrapper);
      } else {
         // A recycled row already carries the holder created when it was first inflated.
         wrapper = (ARChildEntryAdapter.ARChildEntryWrapper)convertView.getTag();
      }

      ARChildEntry file = this.getItem(position);
      String name = file.getFileName();
      wrapper.mFileNameView.setText(name);
      // Cleared on every bind because a recycled row may still hold the back label from an earlier
      // ".." entry.
      wrapper.mFileIconView.setContentDescription(null);
      if (file.isDirectory()) {
         if (name.equals("..")) {
            wrapper.mFileIconView.setImageResource(R.drawable.a12_folder_back);
            wrapper.mFileIconView.setContentDescription(this.getContext().getResources().getString(R.string.IDS_BACK_ACCESSIBILITY_LABEL));
            // The back entry shows only its icon, and the accessibility label stands in for the
            // name.
            wrapper.mFileNameView.setText("");
         } else {
            wrapper.mFileIconView.setImageResource(R.drawable.h_folder_small);
         }
      } else {
         wrapper.mFileIconView.setImageResource(ARFileBrowserUtils.getFileBrowserDrawableIconForFile(name));
      }

      return convertView;
   }

   private class ARChildEntryWrapper {
      public ImageView mFileIconView;
      public TextView mFileNameView;
   }
}
