package com.dramelix.fileshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * The task manager page (@taskman): lists the queued GladTasks of TaskManager (name and
 * parameters), read again whenever DropFolderService has run the queue (tasksChanged).
 */
public class TaskManagerUI extends Fragment {
	static TaskManagerUI sShown = null;
	ArrayAdapter<String> mAdapter;
	View mEmpty;

	/** Opens the page. */
	public void manage(FragmentManager fragmentManager, MainActivity activity) {
		activity.setCurrentDir("@taskman");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.taskman, container, false);
		mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
		((ListView) v.findViewById(R.id.taskman_list)).setAdapter(mAdapter);
		mEmpty = v.findViewById(R.id.taskman_empty);
		sShown = this;
		refresh();
		return v;
	}

	@Override
	public void onDestroyView() {
		if (sShown == this)
			sShown = null;
		super.onDestroyView();
	}

	/** Reads the queue again into the list. */
	void refresh() {
		TaskManager tm = new TaskManager(getActivity());
		tm.Open();
		ArrayList<GladTask> tasks = tm.GetTasks();
		tm.Close();
		mAdapter.clear();
		for (GladTask t : tasks) {
			StringBuilder row = new StringBuilder(t.mTaskName);
			for (String para : new String[]{t.mTaskPara1, t.mTaskPara2, t.mTaskPara3}) {
				if (para != null)
					row.append('\n').append(para);
			}
			mAdapter.add(row.toString());
		}
		mEmpty.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Called on the main thread when the queue changed: the shown page lists it again. */
	static void tasksChanged() {
		if (sShown != null && sShown.getActivity() != null)
			sShown.refresh();
	}
}
