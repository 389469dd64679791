/*
 * Binds FileNode items to list rows and reuses each row's views through a holder stored as the
 * view tag. getView picks a folder icon from the node's Attribute, or a file-type icon and
 * thumbnail for files, and shows size and date for files only. It writes the icon view, file class
 * and row position back onto the FileNode, so other code can reach the row through the node.
 */
package com.dramelix.fileshare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FileArrayAdapter extends ArrayAdapter<FileNode> {

	private static class FViewHolder {
		public TextView mfileAttr;
		public ImageView micon;
		public int mPosition;
	}
	
	public FileArrayAdapter(Context context) {
      super(context, R.layout.filerow, R.id.filename);
	}

	public FileArrayAdapter(Context context, int resource, int textViewResourceId) {
      super(context, resource, textViewResourceId);
	}
	
	/**
	 * Returns -1 for a view with no holder tag, otherwise the position last bound to that row.
	 */
	public static int GetPosition(View v)
	{
		FViewHolder tagcache = (FViewHolder)v.getTag();
		if(tagcache == null)
		  return -1;
		
		return tagcache.mPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final View view = super.getView(position, convertView, parent);
	    TextView fileAttr = null;
	    ImageView icon = null;
		FViewHolder tagCache = null;
		FileNode o = getItem(position);
		
	    // A new row gets its holder built and attached once; a recycled row already carries its
	    // holder.
	    if (convertView == null) {

	         fileAttr = (TextView)view.findViewById(R.id.fileattr);
			 icon = (ImageView)view.findViewById(R.id.fileIcon);
	         tagCache = new FViewHolder();
	         tagCache.mfileAttr = fileAttr;
	         tagCache.micon = icon;
	         view.setTag(tagCache);
	     } 
	    else {
	         tagCache = (FViewHolder)convertView.getTag();
	         fileAttr = tagCache.mfileAttr;
 		     icon = tagCache.micon;

	     }
	    	     
	     tagCache.mPosition = position;
	     o.mIcon = icon;
		          

		 if(o.IsFolder )
		   {
		        // The plain folder icon is set first, so a recycled row never keeps another item's
		        // icon when Attribute matches none of the cases below.
		        icon.setImageResource(R.drawable.ic_folder_plain);
				if(o.Attribute == 3)
				 {
					// Personal Shares
					icon.setImageResource(R.drawable.ic_folder_attached);
				  }
				 else if(o.Attribute == 5) 
				  {				
					// Group Shares
					icon.setImageResource(R.drawable.ic_folder_shared);
				  }
				 else if(o.Attribute == 2) 
				  {
					// Team folders for collaboration
					icon.setImageResource(R.drawable.ic_folder_team);
				  }
				 else if(o.Attribute == 4) 
				  {
			          // on cloud drive but shared with other users
					icon.setImageResource(R.drawable.ic_folder_shared);
				  }
				 else if(o.Attribute == 6) 
				  {
				    // Live backup folders
					icon.setImageResource(R.drawable.ic_folder_versioned);
				  }
				 else if(o.Attribute == 7) 
				  {
					 // Attached cloud drive folders
					icon.setImageResource(R.drawable.ic_folder_cloud);
				  }
				
				 // Visibility is set in both branches because a recycled row may have held the
				 // other kind of item.
				 fileAttr.setVisibility(View.GONE);
			  }
			else
			  {
 				int fc = SuffixMap.staticMap.GetFileClass(o.Key);
 				icon.setImageResource(fc);
 				o.mFileClass = fc;
 				// A loaded thumbnail replaces the file-class icon set just above.
 				if (o.mTB != null)
	            {
					icon.setImageBitmap(o.mTB);
				}
		
				fileAttr.setText(FormatBytes(o.Size) + " , "+ o.LastModified);	
				fileAttr.setVisibility(View.VISIBLE);
			  }
		o.mPosition = position;	

        return view;
	}
	
	/**
	 * Divides by the largest power of 1024 the size reaches and formats the result with at most
	 * two decimals. For 1536 the GB and MB steps fail, 1536 >= 1024 gives 1.5, and the result is
	 * "1.5 KB". Sizes below 1, zero and negatives included, keep "0 Bytes".
	 */
	public static String FormatBytes(long aSize)
	{
		String result = "0 Bytes";
		String[] sufixes = { "GB", "MB", "KB", "Bytes" };

		long scaledSize = (long)Math.pow(1024, 3);


		for (int i=0; i<4; i++) { 
			String sufix = sufixes[i];
			if (aSize >= scaledSize) {
				result = String.format("%s %s", new DecimalFormat("##.##").format((double)aSize/ scaledSize), sufix);
				break;
			}
			scaledSize /= 1024;
		}

		return result;
	}
}
