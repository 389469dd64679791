/*
 * Shows the files of one folder as swipeable pages and opens at the file passed in. onCreate
 * splits the "currentDir" argument into file and size, finds the parent folder, and lists it on a
 * background thread, keeping only files sorted in FileNode's order. The result is posted to the
 * main thread, where the pager adapter is built and the current page is set. The posted block uses
 * viewPager, which onCreateView assigns, so that view has to exist by the time the listing
 * finishes.
 */
package com.dramelix.fileshare;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class FileFragments extends Fragment {
	private static final String TAG = "FileFragments";
	private ViewPager viewPager;
	
    private PagerAdapter pagerAdapter;
    private String currentFile;
    private String currentFileWithSize;
    private String currentFileSize;
    private String dir;
    private String commandDir;
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Log.d(TAG, "onSaveInstanceState: " + commandDir);
        outState.putString("commandDir", commandDir);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (getArguments() != null) {
    		commandDir = getArguments().getString("currentDir");
    		currentFileWithSize =  commandDir;
    		setFileAndSize(commandDir);
    		dir = GladFileMgr.getParentFolder(currentFileWithSize);
    	}
    	Log.d(TAG, "currentFile " + currentFile);
    	Log.d(TAG, "dir " + dir);
    	
    	Runnable r = () -> {
			DirResult res = GladFileMgr.GFMListDir(dir, false);
			ArrayList<FileNode> files = new ArrayList<FileNode>();
			for (FileNode f:  res.getContents()) {
				// Folders are dropped so that every page is a file.
				if (!f.isIsFolder()) {
					files.add(f);
				}
			}
			Collections.sort(files);
			final ArrayList<String> filesForAdapter = new ArrayList<String>();
			for (FileNode f: files) {
				Log.d(TAG, "sorted: "+ f.cloudFullPath);
				filesForAdapter.add(f.cloudFullPath);
			}
			
			new Handler(Looper.getMainLooper()).post(() -> {
				Log.d(TAG, "I am the UI thread");
				pagerAdapter = new FileFragmentsPagerAdapter(getChildFragmentManager(), filesForAdapter, currentFile);
				Log.d(TAG, "current item " + currentFile);
				Log.d(TAG, "current pos " + filesForAdapter.indexOf("/"+currentFile));
				viewPager.setAdapter(pagerAdapter);
				// Each entry is compared with "/" plus currentFile, so the page opened is that
				// path's position in the sorted list.
				viewPager.setCurrentItem(filesForAdapter.indexOf("/"+currentFile));
			});

		};

		new Thread(r).start();
    	
    }
    
    
    private void setFileAndSize(String file) {
    	Log.d(TAG, "setFileAndSize: " + file);
    	// The regex matches the literal separator "_***". For example, "Docs/a.txt_***2048" gives
    	// currentFile "Docs/a.txt" and currentFileSize "2048".
    	final String[] fileAndSize = file.split("_\\*\\*\\*");
		currentFile = fileAndSize[0];
		currentFileSize = fileAndSize[1];
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View  rootView = inflater.inflate(R.layout.file_fragments, container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.file_fragments_viewpager);
		return rootView;
	}
	
	private class FileFragmentsPagerAdapter extends FragmentStatePagerAdapterAdvanced {
		private ArrayList<String> files;
		private String dir;


        public FileFragmentsPagerAdapter(@NonNull FragmentManager fm, ArrayList<String> files, String currentFile) {
        	super(fm);
        	boolean isLeftNav = false;
        	// a file prefixed with this GUID is shown on its own
        	if(currentFile.startsWith("4A1ADDAD-93CF-4F43-A7F3-D1036A522665")) {
        		currentFile = currentFile.replaceFirst(Pattern.quote("4A1ADDAD-93CF-4F43-A7F3-D1036A522665"), "");
        		files = new ArrayList<String>();
        		files.add(currentFile);
        		isLeftNav = true;
        	}
        	
        	if (isLeftNav) {
        		// In the GUID case setPageTitle receives the GUID itself; otherwise it receives
        		// the parent folder of currentFile.
        		dir = "4A1ADDAD-93CF-4F43-A7F3-D1036A522665";
        	} else {
        		dir = GladFileMgr.getParentFolder(currentFile);
        	}
        	
        	// In the GUID case this is the one-entry list built above, not the folder listing that
        	// was passed in.
        	this.files = files;
        	MainActivity.mThisActivity.setPageTitle(dir);
        	Log.d(TAG, "amount of files: " + files.size());
        }

		@NonNull
		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "get Item position: " + position);
			FileFragment fileFragment = new FileFragment();
			// Appends the "_***" separator with an empty size, matching the format that onCreate
			// splits.
			String file = this.files.get(position) + "_***";
			Log.d(TAG, "file: " + file);
			Bundle args = new Bundle();
			args.putString("currentDir", file);
			fileFragment.setArguments(args);
			fileFragment.SetFile(file);
			return fileFragment;
		}

		@Override
		public int getCount() {
			return this.files.size();
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
			Log.d(TAG, "getPageTitle: " + position);

			// Titles show only the file-name part of the stored path.
			return GladFileMgr.getFileNameFromFullPath(this.files.get(position));
        }
		
	}
	
	
}
