/*
 * Lets the user browse the subfolders of external storage and pick one as the backup folder.
 * display() rescans mFolder into mFolderList, which the adapter shows. Tapping a row stores that
 * path in mTmpFolder and opens a dialog that either opens the folder or saves it through Settings,
 * moving .apk files out of the previous folder. A receiver registered in onCreate and removed in
 * onDestroy closes the screen on card eject and refreshes the list on mount.
 */
package com.quasavio.FileBrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavio.appManager.R;
import com.quasavio.appManager.Settings;

import java.io.File;
import java.util.ArrayList;

public class FileBrowser extends Activity implements View.OnClickListener {
	Settings mSettings;
	private ArrayList<String> mFolderList;
	private FolderListAdapter mFolderAdapter;
	private BroadcastReceiver mSDCardMountEventReceiver = null;

	private EditText edtCreateFolder;
	private ImageButton btnCreateFolder;
	private TextView txtFolderListStatus;
	/**
	 * Folder currently listed; onResume resets it to the external storage root.
	 */
	private String mFolder;
	/**
	 * Path of the row last tapped, kept until a dialog button copies it into mFolder.
	 */
	private String mTmpFolder;
	private ImageButton imgBtnUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		setTitle(R.string.SelectBackupFolder);
		txtFolderListStatus = (TextView) findViewById(R.id.textView1);
		edtCreateFolder = (EditText) findViewById(R.id.editText1);
		btnCreateFolder = (ImageButton) findViewById(R.id.button1);
		imgBtnUp = (ImageButton) findViewById(R.id.imageButton1);
		imgBtnUp.setOnClickListener(this);
		btnCreateFolder.setOnClickListener(this);
		mSettings = new Settings(this);
		// Sets only the in-memory flag of this Settings instance; nothing is saved to preferences.
		mSettings.setHasSdCard(true);

		// One builder serves every row tap; the item listener resets title and message before each
		// show().
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setPositiveButton(getString(R.string.Select),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mFolder = mTmpFolder; 
						String oldBackupFolder = 
							mSettings.getBackupFolder();
						// Saved before any move, so the new folder is stored even when some files
						// are not moved.
						mSettings.setBackupFolder(mFolder);
						// When no backup folder was ever saved, or the same one is chosen again, there
						// is nothing to move.
						if (oldBackupFolder != null && !oldBackupFolder.equalsIgnoreCase(mFolder)) 
							movingFiles(oldBackupFolder, mFolder);
						if (oldBackupFolder != null && oldBackupFolder.equalsIgnoreCase(mFolder)) {
							Toast.makeText(FileBrowser.this,
									getString(R.string.NewBackupFolder) + " " + mFolder,
									Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						Toast.makeText(FileBrowser.this,
								getString(R.string.NewBackupFolder) + " " + mFolder,
								Toast.LENGTH_SHORT).show();
						finish();
					}
					// Renames each readable .apk entry into the new folder and deletes the old
					// folder only when every listed entry was moved: n starts at the entry count
					// and drops once per successful rename, so 3 entries holding 2 .apk files
					// leave n at 1 and the folder stays.
					private void movingFiles(String oldBackupFolder, String newBackupFolder) {
						File oldDir = new File(oldBackupFolder);
						File[] files = oldDir.listFiles();
						if (files != null) {
							int n = files.length;
							for (File file : oldDir.listFiles()) {
								if (!file.canRead()) continue;						
								String fileName = file.getName();
								File file1 = new File(oldBackupFolder + "/" + fileName); 
								if (!file1.exists()) continue;
								if (fileName.toLowerCase().contains(".apk")) {
									boolean success = file1.renameTo(new File(newBackupFolder, fileName));
									if (success) {
										n--;
									}
								}								
							}
							if (n == 0) {
								oldDir.delete();
							}
						}
					}
				});
		alert.setNeutralButton(getString(R.string.Open),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mFolder = mTmpFolder;
						display();
					}
				});
		alert.setNegativeButton(getString(R.string.Cancel), null);

		ListView lstFolder = (ListView) findViewById(R.id.listView1);
		mFolderList = new ArrayList<String>();
		mFolderAdapter = new FolderListAdapter(this,
				R.layout.row_file_browser, mFolderList);
		lstFolder.setAdapter(mFolderAdapter);

		lstFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Example: mFolder "/mnt/sdcard" and row "Backup" give the candidate
				// "/mnt/sdcard/Backup".
				mTmpFolder = mFolder + "/" + mFolderList.get(position);

				alert.setTitle(getString(R.string.SelectFolder));
				alert.setMessage(mTmpFolder);
				alert.show();
			}
		});
		// TYPE_NULL keeps the soft keyboard away until the field is touched; the listener then
		// switches to text input, forwards the touch and returns true to mark it handled.
		edtCreateFolder.setInputType(InputType.TYPE_NULL);
		edtCreateFolder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				edtCreateFolder.setInputType(InputType.TYPE_CLASS_TEXT);
				edtCreateFolder.onTouchEvent(event);
				return true;
			}
		});
		registerExternalStorageListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts browsing at the storage root, so a folder opened earlier is not
		// kept.
		mFolder = Environment.getExternalStorageDirectory().toString();
		display();
	} 

	@Override
	protected void onDestroy() {
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			// Cleared so the null check in registerExternalStorageListener would register a fresh
			// receiver.
			mSDCardMountEventReceiver = null;
		}
		super.onDestroy();
	}

	private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Eject closes the browser because the listed paths are on the card; a mount
					// refreshes the list.
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						Toast.makeText(FileBrowser.this, R.string.insert_sd_card, Toast.LENGTH_SHORT).show();
						finish();
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						display();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: URI, so a filter without this scheme would match none
			// of them.
			iFilter.addDataScheme("file");
			registerReceiver(mSDCardMountEventReceiver, iFilter);
		}		
	}

	/**
	 * Lists only subdirectories whose names do not start with '.'; when listFiles() returns null,
	 * for a missing or unreadable folder, the list stays empty.
	 */
	private void display() {
		File folder = new File(mFolder);
		File[] listOfFiles = folder.listFiles();
		mFolderList.clear();
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isDirectory()) {
					if (listOfFiles[i].getName().indexOf('.') != 0)
						mFolderList.add(listOfFiles[i].getName());
				}
			}
		}
		mFolderAdapter.notifyDataSetChanged();

		// Up is disabled only for a path without '/'; onClick separately stops at the storage
		// root.
		if (getParrentFolder(mFolder) == null)
			imgBtnUp.setEnabled(false);
		else
			imgBtnUp.setEnabled(true);
	}

	/**
	 * Cuts at the last '/': "/mnt/sdcard/Backup" gives "/mnt/sdcard", "/mnt" gives "", and null or
	 * a path without '/' gives null.
	 */
	private String getParrentFolder(String folder) {
		String parrentFolder = null;
		if (folder != null) {
			int position = folder.lastIndexOf('/');
			if (position != -1) {
				parrentFolder = folder.substring(0, position);
			}
		}
		return parrentFolder;
	}

	public void onClick(View v) {
		if (v == imgBtnUp) {
			// Going up stops at the external storage root, so browsing never climbs above it.
			if (!mFolder.equals(Environment.getExternalStorageDirectory()
					.toString())) {
				mFolder = getParrentFolder(mFolder);
				display();
			}
		} else if (v == btnCreateFolder) {
			String folderName = edtCreateFolder.getText().toString();
			if (folderName.length() > 0) {
				File createFile = new File(mFolder + "/" + folderName);
				// mkdir() returns false when the folder exists or cannot be made; on success the
				// name is appended directly instead of rescanning.
				boolean result = createFile.mkdir();
				if (result == false) {
					Toast.makeText(this, R.string.str_new_folder,
							Toast.LENGTH_SHORT).show();
				} else {
					mFolderList.add(folderName);
					mFolderAdapter.notifyDataSetChanged();
				}
				edtCreateFolder.setText("");
			} else {
				Toast.makeText(this, R.string.str_name_folder,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows each name in the toptext view of row_file_browser; items is the activity's
	 * mFolderList, so changes there appear after notifyDataSetChanged().
	 */
	private class FolderListAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;

		public FolderListAdapter(Context context, int textViewResourceId,
				ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Inflates a row only when no recycled view is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_file_browser, null);
			}
			String o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				tt.setText(o);
			}
			return v;
		}
	}
}
