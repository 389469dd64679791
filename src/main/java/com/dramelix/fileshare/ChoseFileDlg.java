/*
 * Fragment that lets the user browse local storage and pick a file or, in folder-only mode, a
 * folder, reporting the choice through MainActivity.onFileChosed. Browsing starts at a fixed root
 * list of storage shortcuts. Tapping a folder pushes the current folder onto mPathNodes and lists
 * the new one, and the up button pops that stack or returns to the root. Each folder listing
 * starts a ThumbAsyncTask that classifies every entry and, for pictures, loads a MediaStore
 * thumbnail into the node and asks the list to redraw that row. LoadFolderContent, the file tap,
 * the action button and cancel all call StopAsyncTask first, so a running task is ended before the
 * list is rebuilt or the dialog is left.
 */
package com.dramelix.fileshare;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

public class ChoseFileDlg extends Fragment {
	public ListView mList;
	public TextView mTitleText;
	public TextView mEmptyText;
	ArrayAdapter<FileNode> listAdapter = null; 
	Button mDownloadToBtn=null;
	Button mGoup;
	/**
	 * Stack of folders above CurrentNode, pushed on entering a subfolder and popped by the up
	 * button; CurrentNode is null while the root list is shown, and that null root is never
	 * pushed.
	 */
	ArrayList<FileNode> mPathNodes=new ArrayList<FileNode>();
	FileNode CurrentNode=null;
	public ChoseFileCallBack mCallback;
	/**
	 * Read from MainActivity when the fragment object is built, so MainActivity.mThisActivity must
	 * already be set; callers may overwrite it before onCreateView copies it onto the button.
	 */
	public String FolderChoseText = MainActivity.mThisActivity.getString(R.string.download);
	
	ThumbAsyncTask mThumTask=null;
    /**
     * Cancels the thumbnail task, then blocks the calling thread and polls every 50 ms until the
     * task sets mDone, which doInBackground does once its loop stops at an isCancelled check. Any
     * exception, including an interrupted sleep, is only logged, and the reference is still
     * cleared afterward.
     */
    void StopAsyncTask() {
        try {
        	if(mThumTask == null) {
        		return;
        	}
        	
    		mThumTask.cancel(true);
    		while (!mThumTask.mDone) {
    			Thread.sleep(50);
    		}		    			
    	}catch(Exception ex) {
			Log.e("GladProvider", "ChooseFileDlg, StopAsyncTask: "+ex.getMessage());
    	}
        
        mThumTask = null;
    }
    
    
	/**
	 * Background pass over a FileArrayAdapter that works out each entry's file class and fills in
	 * thumbnails for pictures, refreshing each picture's row on the UI thread once its thumbnail
	 * is ready.
	 */
	public class ThumbAsyncTask extends AdvancedAsyncTask<FileArrayAdapter, Integer,FileArrayAdapter>{
		public boolean mDone=false;

		ListView mList=null;
		public ThumbAsyncTask(ListView list) {
			mList=list;
		}
		
		/**
		 * Looks up the image's MediaStore _ID by its file path and returns the MINI_KIND
		 * thumbnail; it returns null when the path is not indexed, when the id is null or when
		 * loading the thumbnail throws. If several rows match, only the first is used.
		 */
		public Bitmap getBitmap(ContentResolver cr, String fullPath) {
	        BitmapFactory.Options options=new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    String uriSelector = MediaStore.Images.Media.DATA + " = ?";
		    Cursor cursor = cr.query(
		            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		            new String[] { MediaStore.Images.Media._ID },
		            uriSelector,
		            new String[] { fullPath }, null);
		    // When no row matches a path under /sdcard, retries once with that prefix replaced, so
		    // /sdcard/DCIM/a.jpg becomes /storage/sdcard0/DCIM/a.jpg, because substring(7) drops
		    // the seven characters of "/sdcard".
		    if (cursor == null || cursor.getCount() == 0) {
		    	if(fullPath.startsWith("/sdcard")) {
		    		fullPath = "/storage/sdcard0"+fullPath.substring(7);
		    		if (cursor != null)
		    			cursor.close();
			        uriSelector= MediaStore.Images.Media.DATA + " = ?";
				    cursor = cr.query(
				            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				            new String[] { MediaStore.Images.Media._ID },
				            uriSelector,
				            new String[] { fullPath }, null);
		    	}
		    }
		        
	        if (cursor == null || cursor.getCount() == 0) {
	        	if(cursor !=null)
	        		cursor.close();
	        	return null;
	        }
		    cursor.moveToFirst();
		    String imgId= cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
		        
		    cursor.close();
		    if (imgId==null)
		    	return null;
		    long imgIdLong=Long.parseLong(imgId);
		    Bitmap retVal=null; 
			try {
			    retVal= MediaStore.Images.Thumbnails.getThumbnail(cr, imgIdLong, 
			    	MediaStore.Images.Thumbnails.MINI_KIND, null);
			}catch(Exception ex){
				Log.e("GladProvider", "ChooseFileDlg, getBitmap: "+ex.getMessage());
			}		    
		    return retVal;
		}
		
		@Override
		protected void onPreExecute() {		
		}
		
		@Override
		protected FileArrayAdapter doInBackground(FileArrayAdapter... params) {
			final FileArrayAdapter fa = params[0];
			
			try {
				for (int ix=0;ix<fa.getCount();ix++) {
					if (isCancelled()) {
						break;
					}
					final FileNode fn=fa.getItem(ix);
					// Every entry gets its class, and only entries classed as R.drawable.picture
					// go on to the thumbnail steps.
					fn.mFileClass=SuffixMap.staticMap.GetFileClass(fn.Key);
					if (fn.mFileClass==R.drawable.picture) {
						if (isCancelled()) {
							break;
						}						
						// A node that already holds a thumbnail is not decoded again, but its row
						// is still refreshed.
						if (fn.mTB==null) {
							Log.d("ChooseFileDlg","Convert:"+fn.Key+","+fn.getVersion());
							fn.mTB=getBitmap(MainActivity.mThisActivity.getContentResolver(), fn.OrigKey);
							Log.d("ChooseFileDlg","Convert:-done:"+fn.Key); 							
						}
						// wait until the row has been bound to a view
						while(!isCancelled()) {
							// The loop polls every 100 ms and ends only when a position is set or
							// the task is cancelled, so a picture whose row is never bound holds
							// up every entry after it.
							if (fn.mPosition != -1) {
								break;
							}
							Thread.sleep(100);							
						}
						
						// Copied to a final local so the UI-thread runnable can capture the row
						// index.
						final int row=ix;
						MainActivity.mThisActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {                        
								try {
				            		int first=mList.getFirstVisiblePosition();
				            		int last=mList.getLastVisiblePosition();
				                    // Redraws only if the row is on screen and its recycled view
				                    // still holds this node's position. For example, with first=10
				                    // and row=12 the view is child 2, and if that view has since
				                    // been bound to another item the stored position differs and
				                    // nothing happens. Calling getView with the existing view
				                    // rebinds it in place so it can show the loaded thumbnail.
				                    if (row>=first && row<=last) {
				                    	View rowview=mList.getChildAt(row-first);
				                    	int storedpos=FileArrayAdapter.GetPosition(rowview);
				        				if (storedpos!=-1 && storedpos==fn.mPosition) {
				        					mList.getAdapter().getView(row, rowview, mList);
				        				}
				        			}
								}catch(Exception ex) {
									Log.e("GladProvider", "ChooseFileDlg, doInBackground Ex-1: "+ex.getMessage());
								}
							}
			            });
					}
				}
			}catch(Exception ex) {
				Log.e("GladProvider", "ChooseFileDlg, doInBackground Ex: "+ex.getMessage());
			}
			// Set however the loop ends, by finishing, by cancellation or by an exception, and
			// this is what releases the wait in StopAsyncTask.
			mDone=true;
	        return params[0];
		}

		@Override
		protected void onBackgroundError(Exception e) {
		}

		@Override
		protected void onPostExecute(FileArrayAdapter result) {
			mDone=true;
		}
	}
	
	public void setText(String text) {
		mTitleText.setText(text);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chosefile, container, false);
        // Sizes the dialog to at least 90% of the visible window frame, so a 1080x1920 frame gives
        // a minimum of 972x1728.
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int w=rect.width();
        int h=rect.height();

        w=(int)(w*0.9);
        h=(int)(h*0.9);
        v.setMinimumHeight(h);
        v.setMinimumWidth(w);
        mList =(ListView) v.findViewById(android.R.id.list);
        mTitleText = (TextView)v.findViewById(R.id.titleText);
        mEmptyText= (TextView)v.findViewById(R.id.emptyText);
        mEmptyText.setId(16711681);
        mDownloadToBtn= (Button)v.findViewById(R.id.downloadto);
        mGoup = (Button)v.findViewById(R.id.goup);
        FileArrayAdapter FileAdapter = new FileArrayAdapter(getActivity());
	    listAdapter = FileAdapter;
	    mList.setAdapter(FileAdapter);
	    mDownloadToBtn.setText(FolderChoseText);
	    // When attaching a folder the button reads "attach" instead of FolderChoseText.
	    if (MainActivity.mThisActivity.mRequestId == MainActivity.REQUEST_ATTACH_FOLDER) mDownloadToBtn.setText(MainActivity.mThisActivity.getString(R.string.attach));
        
        try {
        	Button cancelbtn = (Button) v.findViewById(R.id.cancel);
        	cancelbtn.setOnClickListener(new Button.OnClickListener(){  
        		@Override  
        		public void onClick(View v){
        			// Stops the thumbnail task before MainActivity restores its own UI.
        			StopAsyncTask();
        			MainActivity.mThisActivity.RestoreUI();
        			}
        		}); 
        }catch(Exception ex) {
			Log.e("GladProvider", "ChooseFileDlg, onCreateView cancelBtn: "+ex.getMessage());
        }
        
	    LoadRootList();
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		FileNode node=listAdapter.getItem(position);
        		// Folders are entered, and the current folder is pushed unless the list is at the
        		// root; any other entry is reported as chosen by its full path.
        		if (node.IsFolder) {
        			if (CurrentNode!=null) mPathNodes.add(CurrentNode);
        			LoadFolderContent(node);
        		}
        		else {
        			StopAsyncTask();
        			MainActivity.mThisActivity.onFileChosed(node.OrigKey);
        		}
        	} //pick file
        });	    
	    
        try {
        mDownloadToBtn.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View view)
    		{
        		StopAsyncTask();
        		// Reports the folder being shown; at the root CurrentNode is null and the tap does
        		// nothing, and LoadRootList hides the button there.
        		if (CurrentNode!=null) {
        			MainActivity.mThisActivity.onFileChosed(CurrentNode.OrigKey);
        		}
    		}
        }); // download to
    	}catch(Exception ex) {
			Log.e("GladProvider", "ChooseFileDlg, onCreateView downloadToBtn: "+ex.getMessage());
        }                	
        
        try {
        	mGoup.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View view)
        		{
        			// Going up from a top-level folder, whose stack is empty, returns to the root
        			// list; otherwise the most recent parent is removed and reloaded without being
        			// pushed again.
        			if (mPathNodes.size()==0) LoadRootList();
        			else LoadFolderContent(mPathNodes.remove(mPathNodes.size()-1));
        		}
        	});
        }catch(Exception ex) {
			Log.e("GladProvider", "ChooseFileDlg, onCreateView goup: "+ex.getMessage());
        }
        
        return v;
	}
	
	/**
	 * Replaces the listing with the contents of node's folder and makes node the CurrentNode; it
	 * does not touch mPathNodes, so callers push or pop the stack themselves.
	 */
	void LoadFolderContent(FileNode node) {
		StopAsyncTask();
		// The choose-folder button shows only when picking a folder outside upload mode, and file
		// picking or uploads hide it.
		if (MainActivity.mThisActivity.mUpload||MainActivity.mThisActivity.mFolderOnly==false) mDownloadToBtn.setVisibility(View.GONE);
		else mDownloadToBtn.setVisibility(View.VISIBLE);
		CurrentNode=node;
		mGoup.setVisibility(View.VISIBLE);
		listAdapter.clear();
		setText(node.getKey());
		File root2 = new File(node.getOrigKey());
		
		String[] list=root2.list();
		// File.list returns null for a missing or unreadable folder; that case and an empty folder
		// both show the empty text and start no thumbnail task.
		if (list==null||list.length==0) {
			mEmptyText.setVisibility(View.VISIBLE);
			return;
		}
		mEmptyText.setVisibility(View.INVISIBLE);
		for (int ix=0;ix<list.length;ix++) {
			File ftmp=new  File(root2, list[ix]);
			FileNode anode=new FileNode();
			anode.setKey(list[ix]);
			anode.setOrigKey(ftmp.getPath());
			// Folders whose name starts with '.' are skipped but such files are not; in
			// folder-only mode all files are skipped, and only files get a size and last-modified
			// string.
			if (ftmp.isDirectory()) {
				anode.setIsFolder(true);			
				if (list[ix].startsWith("."))
					continue; //skip
			}
			else if (MainActivity.mThisActivity.mFolderOnly) continue;
			else {
				anode.setSize(ftmp.length());
				Date lastmod = new Date(ftmp.lastModified());
				anode.setLastModified(lastmod.toLocaleString());
			}
			listAdapter.add(anode);			
		}
		// Starts a fresh task for this listing after StopAsyncTask has ended the previous one at
		// the top of this method.
		mThumTask = new ThumbAsyncTask(mList);
		mThumTask.execute((FileArrayAdapter) listAdapter);
	}

	/**
	 * Shows the fixed starting shortcuts under the external storage path: Camera always, then
	 * Music, Movies and Pictures only if they exist, then the storage path itself and /storage.
	 * CurrentNode is reset to null, which the item and button handlers treat as being at the root.
	 */
	void LoadRootList() {
		mDownloadToBtn.setVisibility(View.GONE);
		setText("");
		mEmptyText.setVisibility(View.INVISIBLE);
		listAdapter.clear();
		CurrentNode=null;
		mGoup.setVisibility(View.GONE);

		String exStor = Common.getExternalStorage(false).getPath();
		FileNode anode =new FileNode();
		anode.setIsFolder(true);
		anode.setKey("Camera");
		anode.setOrigKey(exStor+"/DCIM/Camera");
		listAdapter.add(anode);
		
		File Music=new File(exStor+"/Music");
		if (Music.exists()) {
			anode =new FileNode();
			anode.setIsFolder(true);
			anode.setKey("Music");
			anode.setOrigKey(exStor+"/Music");
			listAdapter.add(anode);
		}
		File Movies=new File(exStor+"/Movies");
		if (Movies.exists()) {
			anode =new FileNode();
			anode.setIsFolder(true);
			anode.setKey("Movies");
			anode.setOrigKey(exStor+"/Movies");
			listAdapter.add(anode);
		}
		File Pictures=new File(exStor+"/Pictures");
		if (Pictures.exists()) {
			anode =new FileNode();
			anode.setIsFolder(true);
			anode.setKey("Pictures");
			anode.setOrigKey(exStor+"/Pictures");
			listAdapter.add(anode);
		}
		
		anode =new FileNode();
		anode.setIsFolder(true);
		anode.setKey("External Storage");
		anode.setOrigKey(exStor);
		listAdapter.add(anode);

		anode =new FileNode();
		anode.setIsFolder(true);
		anode.setKey("Storage");
		anode.setOrigKey("/storage");
		listAdapter.add(anode);
	}
}
