/*
 * Shows the device's user-installed apps, the APK files in a backup folder, and the running
 * processes as three tabs over one list, and acts on rows one at a time through a quick-action
 * popup or together through a checked-row batch button. Each tab is filled by a worker thread that
 * posts every row to mHandler twice: once to add it to that tab's cache list, and once as a
 * message that adds a copy to mAppList, which the adapter shows. onResume sets the backup folder,
 * makes fresh caches and posts REFRESHING, so displayTab runs only after the path and lists exist.
 * The click handlers, loaders and observers share hasChange, isLoading and cacheSum to decide when
 * a tab reloads, when clicks are refused, and what the clear-cache button shows.
 */
package com.quasavio.appManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.view.SubMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quasavio.FileBrowser.FileBrowser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppManager extends SherlockActivity implements OnClickListener,
		OnTouchListener {

	/**
	 * One span is reused for every row to colour the part of the app name that matches the search
	 * text.
	 */
	ForegroundColorSpan mColorSpan;
	/**
	 * Total cache size reported by PkgSizeObserver during an installed-app load. It is reset to 0
	 * at the start of each load and again after a cache clear, and only a value above 0 shows the
	 * clear-cache button.
	 */
	long cacheSum;
	private LinearLayout tab01;
	private LinearLayout tab02;
	private LinearLayout tab03;
	private Button btnBatchAction;
	private ListView lstApps;
	private String folderPath;
	/**
	 * Message codes for mHandler. They start at 100 so they never clash with the tab codes 0 to 2,
	 * which are also sent as row message codes.
	 */
	private static final int REFRESHING = 100;
	private static final int CACHESUM_VIEW = 101;
	private static final int LOADED = 102;

	// flag display tab
	private static final int DISPLAY_INSTALL_APP = 0;
	/**
	 * The tab codes double as the "data" value of row messages, so mHandler builds rows for all
	 * three tabs the same way.
	 */
	private static final int DISPLAY_BACKUP_APP = 1;
	private static final int DISPLAY_RUNNING_APP = 2;

	/**
	 * Raw comparator chosen from the sort menu. While it is null, rows keep the order in which the
	 * loader added them.
	 */
	Comparator comparator = null;
	/**
	 * True while a loader thread runs. onClick then refuses every button except the batch button.
	 */
	boolean isLoading = false;

	// Current Tab Display
	private int mTab;
	/**
	 * Backs the adapter and is sorted in place. Search rebuilds it as a filtered copy of the
	 * current tab's cache list.
	 */
	private ArrayList<RowItem> mAppList = null;
	private AppListAdapter mAdapter;
	private EditText searchView;
	private PackageManager mPackageManager;
	private LinearLayout lnlStopThemAll;
	private Button btnStopThemAll;

	/**
	 * Both observers are created once and reused for every package query and cache clear.
	 */
	private PkgSizeObserver mSizeObserver;
	private ClearUserDataObserver mDataObserver;

	Settings mSettings;

	/**
	 * Order matters: setupListeners needs lstApps from initViews, and initElements must create
	 * mSettings before anything reads it. No list is loaded here; loading starts from onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		initElements();

		initViews();

		initActionItems();

		setupListeners();
	}

	/**
	 * Each item is built once and shared by all popups. Its click listener is replaced on every
	 * row tap, so it always acts on the most recently tapped row.
	 */
	ActionItem backupAction;
	ActionItem uninstallAction;
	ActionItem stopAction;
	ActionItem mailAction;
	ActionItem installAction;
	ActionItem infoAction;
	ActionItem playstoreAction;

	/**
	 * Sets the title and icon for the seven items. uninstallAction gets its title later, from the
	 * tab that opens the popup.
	 */
	private void initActionItems() {
		// create & define 1st action button (Backup)
		backupAction = new ActionItem();
		backupAction.setTitle(getString(R.string.str_backup));
		backupAction.setIcon(getResources().getDrawable(
				R.drawable.ic_action_save));

		// create & define 2nd action button (Uninstall / Delete), its title is
		// set per tab
		uninstallAction = new ActionItem();
		uninstallAction.setIcon(getResources().getDrawable(
				R.drawable.ic_action_trash));

		// create & define 3rd action button (STOP)
		stopAction = new ActionItem();
		stopAction.setTitle(getString(R.string.str_stop));
		stopAction.setIcon(getResources()
				.getDrawable(R.drawable.ic_action_stop));

		// create & define 4th action button (Email)
		mailAction = new ActionItem();
		mailAction.setTitle(getString(R.string.str_share));
		mailAction.setIcon(getResources().getDrawable(
				R.drawable.ic_action_share));

		// create & define 5th action button (Install)
		installAction = new ActionItem();
		installAction.setTitle(getString(R.string.str_install));
		installAction.setIcon(getResources().getDrawable(
				R.drawable.ic_action_install));

		// create & define 6th action button (Info)
		infoAction = new ActionItem();
		infoAction.setTitle(getString(R.string.str_info));
		infoAction.setIcon(getResources().getDrawable(
				R.drawable.ic_action_info));

		// create & define 7th action button (Play Store)
		playstoreAction = new ActionItem();
		playstoreAction.setTitle(getString(R.string.str_checkinstore));
		playstoreAction.setIcon(getResources().getDrawable(
				R.drawable.ic_action_playstore));
	}

	/**
	 * Creates mAppList and the adapter around it. Every later change to mAppList reaches the
	 * screen through this adapter's notifyDataSetChanged.
	 */
	private void setupListeners() {
		mAppList = new ArrayList<RowItem>();
		mAdapter = new AppListAdapter(this, R.layout.row_list, mAppList);
		lstApps.setAdapter(mAdapter);

		btnStopThemAll.setOnClickListener(this);

		// Each row tap builds a new popup anchored on the row, rebinds the shared action items to
		// capture this row and its position, and then adds only the items the current tab offers.
		lstApps.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final RowItem ri = mAppList.get(position);
				final QuickAction mQuickAction = new QuickAction(view);

				backupAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// sourceDir is the path of the installed APK. It is copied to
							// folderPath/<appName>.apk, the same name the loaders check to mark a
							// row as backed up.
							String appDir = mPackageManager
									.getApplicationInfo(ri.getPakageName(), 0).sourceDir;
							String copyStatus = Utils.copyfile(appDir,
									folderPath + "/" + ri.getAppName() + ".apk");
							// Utils.copyfile returns "OK" on success; any other string is shown as
							// the error toast.
							if ("OK".equals(copyStatus)) {
								Toast.makeText(
										getBaseContext(),
										ri.getAppName() + " "
												+ getString(R.string.HasBeenBackup),
										Toast.LENGTH_SHORT).show();
								ri.setBackedUp(true);
								ri.setNewVersion(false);
								// The row is updated in place so it shows as backed up without a
								// reload. hasChange then tells displayTab to reload lists on the
								// next tab visit.
								mAppList.set(position, ri);
								mAdapter.notifyDataSetChanged();
								hasChange = true;
							} else {
								Toast.makeText(getBaseContext(), copyStatus,
										Toast.LENGTH_SHORT).show();

							}
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
						mQuickAction.dismiss();
					}

				});

				stopAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.stopPackage(AppManager.this, ri.getPakageName());
						// On the running tab the row is removed from both the shown list and the
						// running cache, so a later search does not bring it back. Other tabs keep
						// the row.
						if (mTab == DISPLAY_RUNNING_APP) {
							mAppList.remove(ri);
							m_RunningProcess.remove(ri);
							mAdapter.notifyDataSetChanged();
						}
						mQuickAction.dismiss();
					}
				});

				installAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Only reached from the backup tab, where appName holds the archive's file
						// name, so this path points at the archive itself.
						intent.setDataAndType(Uri.fromFile(new File(folderPath
								+ "/" + ri.getAppName())),
								"application/vnd.android.package-archive");
						startActivity(intent);
						mQuickAction.dismiss();
					}
				});

				mailAction.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String filePath = null;
						// The backup tab shares the archive file. The installed and running tabs
						// share the installed APK from sourceDir. The subject and text of the
						// share are fixed strings.
						switch (mTab) {
						case DISPLAY_BACKUP_APP:
							filePath = folderPath + "/" + ri.getAppName();
							break;
						case DISPLAY_INSTALL_APP:
						case DISPLAY_RUNNING_APP:
							try {
								ApplicationInfo api = mPackageManager
										.getApplicationInfo(ri.getPakageName(),
												0);
								filePath = api.sourceDir;
							} catch (NameNotFoundException e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
						}

						Uri uri = Uri.fromFile(new File(filePath));
						Intent i = new Intent(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_SUBJECT,
								getString(R.string.app_name));
						i.putExtra(Intent.EXTRA_TEXT, "Get your app");
						i.putExtra(Intent.EXTRA_STREAM, uri);
						i.setType("text/plain");
						startActivity(Intent.createChooser(i, "Send mail"));
						mQuickAction.dismiss();
					}

				});

				uninstallAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the backup tab, delete removes the file and reloads the tab;
						// getBackUpApps clears both the cache and the shown list before reading
						// the folder again.
						if (mTab == DISPLAY_BACKUP_APP) {
							File f = new File(
									AppManager.this.folderPath + "/"
											+ ri.getAppName());
							f.delete();
							hasChange = true;
							try {
								getBackUpApps();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							try {
								String packageName = mPackageManager
										.getApplicationInfo(ri.getPakageName(),
												0).packageName;
								// This app's own package is refused; every other package goes to
								// the system uninstall screen.
								if ("com.quasavio.appManager".equals(packageName)) {
									Toast.makeText(getBaseContext(),
											R.string.str_cannot_uninstall,
											Toast.LENGTH_SHORT).show();
								} else {
									Uri packageURI = Uri.parse("package:"
											+ packageName);
									Intent uninstallIntent = new Intent(
											Intent.ACTION_DELETE, packageURI);
									startActivity(uninstallIntent);
									// displayTab runs as soon as the uninstall screen is started,
									// not after the user answers it.
									displayTab();
								}
							} catch (NameNotFoundException e) {
								e.printStackTrace();
							}
						}
						mQuickAction.dismiss();
					}
				});

				infoAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final String SCHEME = "package";
						final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
						final String APP_PKG_NAME_22 = "pkg";
						final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
						final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
						Intent intent = new Intent();
						final int apiLevel = Build.VERSION.SDK_INT;
						// From API 9 the app details settings screen is opened with a package:
						// URI. Older builds name the settings activity directly, and the extra key
						// differs between API 8 and earlier versions.
						if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
							intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							final Uri uri = Uri.fromParts(SCHEME,
									ri.getPakageName(), null);
							intent.setData(uri);
						} else { // 2.2 or lower
							final String s = apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
									: APP_PKG_NAME_21;
							intent.setAction(Intent.ACTION_VIEW);
							intent.setClassName(APP_DETAILS_PACKAGE_NAME,
									APP_DETAILS_CLASS_NAME);
							intent.putExtra(s, ri.getPakageName());
						}
						startActivity(intent);
						mQuickAction.dismiss();
					}
				});

				playstoreAction.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the store's details page for this package through a market: URI.
						intent.setData(Uri.parse("market://details?id="
								+ ri.getPakageName()));
						startActivity(intent);
						mQuickAction.dismiss();
					}
				});

				// The installed tab offers backup only while an SD card is present, and stop only
				// when isRunning finds a process for the package. uninstallAction is titled
				// Uninstall or Delete depending on the tab.
				switch (mTab) {
				case DISPLAY_INSTALL_APP:
					if (mSettings.hasSdCard())
						mQuickAction.addActionItem(backupAction);
					mQuickAction.addActionItem(uninstallAction);
					uninstallAction.setTitle(getString(R.string.str_uninstall));
					if (isRunning(ri))
						mQuickAction.addActionItem(stopAction);
					mQuickAction.addActionItem(mailAction);
					mQuickAction.addActionItem(infoAction);
					mQuickAction.addActionItem(playstoreAction);
					break;
				case DISPLAY_RUNNING_APP:
					mQuickAction.addActionItem(stopAction);
					mQuickAction.addActionItem(uninstallAction);
					uninstallAction.setTitle(getString(R.string.str_uninstall));
					mQuickAction.addActionItem(mailAction);
					mQuickAction.addActionItem(infoAction);
					break;
				case DISPLAY_BACKUP_APP:
					mQuickAction.addActionItem(installAction);
					mQuickAction.addActionItem(uninstallAction);
					uninstallAction.setTitle(getString(R.string.str_delete));
					mQuickAction.addActionItem(mailAction);
					mQuickAction.addActionItem(playstoreAction);
					break;
				default:
					break;
				}

				mQuickAction.setAnimStyle(4);
				mQuickAction.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});

				mQuickAction.show();
			}

			// A package counts as running only if some process name equals its package name
			// exactly, so a process running under a different name is not matched. An empty
			// process list gives false.
			private boolean isRunning(final RowItem ri) {
				boolean running = false;
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> rs = am.getRunningAppProcesses();
				for (int i = 0; i < rs.size(); i++) {
					RunningAppProcessInfo rai = rs.get(i);
					if (ri.getPakageName().equals(rai.processName)) {
						running = true;
						break;
					}
				}
				return running;
			}

		});
	}

	/**
	 * registerExternalStorageListener and checkSDcard both write to mSettings, so it must be
	 * created first. The last tab is read only after the SD state is known.
	 */
	private void initElements() {
		mPackageManager = getPackageManager();

		mColorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.blue));

		mSettings = new Settings(this);
		registerExternalStorageListener();
		checkSDcard();
		mTab = mSettings.getLastTab();

		mSizeObserver = new PkgSizeObserver();
		mDataObserver = new ClearUserDataObserver();
	}

	/**
	 * Each tab strip and the batch button route to this activity's onClick, which tells them apart
	 * by view id.
	 */
	private void initViews() {
		tab01 = (LinearLayout) findViewById(R.id.fl_allapps);
		tab01.setOnClickListener(this);
		tab02 = (LinearLayout) findViewById(R.id.fl_backup);
		tab02.setOnClickListener(this);
		tab03 = (LinearLayout) findViewById(R.id.fl_running);
		tab03.setOnClickListener(this);
		btnBatchAction = (Button) findViewById(R.id.btn_batch_action);
		btnBatchAction.setOnClickListener(this);
		lstApps = (ListView) findViewById(R.id.ListView01);

		lnlStopThemAll = (LinearLayout) findViewById(R.id.lnlStopAll);
		btnStopThemAll = (Button) findViewById(R.id.btnStopAll);
	}

	/**
	 * Lists only packages without FLAG_SYSTEM and skips this app's own package. For each row,
	 * addToCache and sendMessage post to mHandler in that order, so the cache and the shown list
	 * fill in step.
	 */
	private void getInstalledApps() {
		// The lists are cleared here, on the UI thread, and the loader hands its rows back to it.
		m_InstalledApp.clear();
		mAppList.clear();
		mAdapter.notifyDataSetChanged();
		new Thread() {
			private PackageInfo pi;

			public void run() {
				List<ApplicationInfo> packinfo = mPackageManager
						.getInstalledApplications(0);
				me.setProgressBarIndeterminateVisibility(false);
				isLoading = true;
				// The total is zeroed before any size query is started, so the callbacks from this
				// load add up from nothing.
				cacheSum = 0;
				// Applies only to the row being built and is reset after each row, so only rows
				// whose installed version is newer than their backup go to the top.
				boolean needInsertFromTop = false;

				for (ApplicationInfo api : packinfo) {
					if ((api.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						// Installed non-system app:
						RowItem ri = new RowItem();
						String appName = mPackageManager.getApplicationLabel(
								api).toString();

						// This app's own package gets no row, but the size query below still runs
						// for it, so its cache counts in cacheSum.
						if (!Settings.appPackageName.equals(api.packageName)) {
							ri.setAppName(appName);
							ri.setPakageName(api.packageName);
							File file = new File(api.sourceDir);
							if (file.exists()) {
								Date lastModified = new Date(file.lastModified());
								// The yyyy-MM-dd form makes plain string order match date order,
								// which dateComparator relies on.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								String dateString = df.format(lastModified);
								ri.setDateTime(dateString);
								ri.setFileSize(file.length());
							}

							// Stays -1 when the package info lookup fails. Then -1 >
							// archiveVersion is false for any archive version of 0 or more, so the
							// row is not flagged as newer.
							int versionCode = -1;
							try {
								pi = getPackageManager().getPackageInfo(
										api.packageName, PackageManager.GET_META_DATA);
								versionCode = pi.versionCode;
								ri.setVersionName(pi.versionName);
							} catch (NameNotFoundException e) {
								ri.setVersionName(getString(R.string.unknown));
								e.printStackTrace();
							}

							ri.setVersionCode(versionCode);
							// A backup is found only by the file name <appName>.apk in folderPath;
							// renaming the app or the file breaks the match.
							String filePath = folderPath + "/" + appName + ".apk";
							if ((new File(filePath)).exists()) {
								ri.setBackedUp(true);
								final PackageInfo packageInfo = getPackageManager()
										.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

								if (packageInfo != null) {
									// Example: installed versionCode 12 and archive versionCode 10
									// gives true, so the row is flagged and inserted at the top.
									// With 10 and 10 it is false and goes to the end. An archive
									// that does not parse is never flagged.
									ri.setNewVersion(versionCode > packageInfo.versionCode);

									if (versionCode > packageInfo.versionCode)
										needInsertFromTop = true;
								} else {
									ri.setNewVersion(false);
								}
							}

							addToCache(m_InstalledApp, needInsertFromTop, ri);
							needInsertFromTop = false;

							sendMessage(DISPLAY_INSTALL_APP, ri);
						}

						// get cache size
						try {
							// getPackageSizeInfo is not a public method, so it is looked up by
							// reflection. Its result arrives later in mSizeObserver, and any
							// reflection failure is printed and skipped, so that package adds
							// nothing to cacheSum.
							Method getPackageSizeInfo = mPackageManager.getClass()
									.getMethod("getPackageSizeInfo", String.class,
											IPackageStatsObserver.class);
							getPackageSizeInfo.invoke(mPackageManager,
									api.packageName, mSizeObserver);
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}

				isLoading = false;
				me.setProgressBarIndeterminateVisibility(true);
				// LOADED only refreshes the adapter, which also re-sorts the full list if a
				// comparator is set.
				sendMessage(LOADED);
			}
		}.start();
	}

	/**
	 * Sends a message that carries only its code, under the "data" key that handleMessage reads.
	 */
	private void sendMessage(final int value) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("data", value);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/** Adds a loaded row to a tab cache on the UI thread, in order with the row messages. */
	private void addToCache(final ArrayList<RowItem> cache, final boolean atTop, final RowItem ri) {
		// Posting the change keeps all cache changes on the handler's thread, in the same queue as
		// the row messages sent after it.
		mHandler.post(new Runnable() {
			public void run() {
				if (atTop)
					cache.add(0, ri);
				else
					cache.add(ri);
			}
		});
	}

	/**
	 * Copies the row's shown fields into the Bundle. The handler builds a new RowItem from it, so
	 * mAppList and the cache hold separate objects for the same app, and the version code and
	 * version name are not carried over.
	 */
	private void sendMessage(final int value, final RowItem ri) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("data", value);
		data.putString("appName", ri.getAppName());
		data.putString("packageName", ri.getPakageName());
		data.putString("dateTime", ri.getDateTime());
		data.putBoolean("status", ri.isBackedUp());
		data.putBoolean("newversion", ri.isNewVersion());
		data.putLong("fileSize", ri.getFileSize());
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * Created while the activity is being constructed, so it handles messages on the main thread,
	 * where views and mAppList may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			final Bundle data = msg.getData();
			final int value = data.getInt("data");
			switch (value) {
			case DISPLAY_INSTALL_APP:
			case DISPLAY_BACKUP_APP:
			case DISPLAY_RUNNING_APP:
				final RowItem ri = new RowItem();
				ri.setAppName(data.getString("appName"));
				ri.setPakageName(data.getString("packageName"));
				ri.setDateTime(data.getString("dateTime"));
				ri.setBackedUp(data.getBoolean("status"));
				ri.setNewVersion(data.getBoolean("newversion"));
				ri.setFileSize(data.getLong("fileSize"));
				// Matches addToCache's atTop choice, so rows flagged as a newer version lead both
				// the shown list and the cache.
				if (data.getBoolean("newversion"))
					mAppList.add(0, ri);
				else
					mAppList.add(ri);
				mAdapter.notifyDataSetChanged();
				break;
			case REFRESHING:
				displayTab();
				break;
			case LOADED:
				mAdapter.notifyDataSetChanged();
				break;
			case CACHESUM_VIEW:
				// A total of 0 or less hides the button. A positive total shows it only on the
				// installed tab, labelled with the formatted size; on other tabs the button's
				// visibility is left as it was.
				if (cacheSum <= 0)
					lnlStopThemAll.setVisibility(View.GONE);
				else {
					if (mTab == DISPLAY_INSTALL_APP) {
						lnlStopThemAll.setVisibility(View.VISIBLE);
						btnStopThemAll
								.setText(getString(R.string.clear_cache)
										+ " ("
										+ Utils.sizeView(AppManager.this,
												cacheSum) + ")");
					}
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Per-tab caches that search filters from. They are null until onResume creates them.
	 */
	private ArrayList<RowItem> m_InstalledApp = null;
	private ArrayList<RowItem> m_RunningProcess = null;
	private ArrayList<RowItem> m_BackedUpApp = null;

	/**
	 * Default backup folder on external storage, passed to Settings, which may return another
	 * saved folder instead.
	 */
	private String originalFolderpath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/Tulu App Manager/";

	/**
	 * Makes one row for every readable file in folderPath, with no check on the extension. The
	 * file name becomes the app name, and the package name is set only when the file parses as an
	 * archive.
	 */
	private void getBackUpApps() throws IOException {
		m_BackedUpApp.clear();
		mAppList.clear();
		mAdapter.notifyDataSetChanged();
		new Thread() {
			public void run() {
				me.setProgressBarIndeterminateVisibility(false);
				isLoading = true;
				String filePath = "";
				File directory = new File(folderPath);
				File[] files = directory.listFiles();
				// listFiles returns null when the folder is missing or cannot be listed. The tab
				// then stays empty but still reports LOADED.
				if (files != null) {
					for (File file : directory.listFiles()) {
						if (file.canRead()) {
							RowItem ri = new RowItem();
							String fileName = file.getName();
							ri.setAppName(fileName);
							filePath = folderPath + "/" + fileName;
							File backupFile = new File(filePath);
							if (backupFile.exists()) {
								Date lastModified = new Date(backupFile.lastModified());
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								String dateString = df.format(lastModified);
								ri.setDateTime(dateString);
								ri.setFileSize(backupFile.length());
								PackageInfo packageInfo = getPackageManager()
										.getPackageArchiveInfo(
												folderPath + "/" + fileName, PackageManager.GET_ACTIVITIES);
								if (packageInfo != null)
									ri.setPakageName(packageInfo.packageName);
							}

							addToCache(m_BackedUpApp, false, ri);
							sendMessage(DISPLAY_BACKUP_APP, ri);
						}
					}
				}
				me.setProgressBarIndeterminateVisibility(true);
				isLoading = false;
				sendMessage(LOADED);
			}
		}.start();
	}

	/**
	 * Always rebuilds the running tab from the live process list. A process whose name is not an
	 * installed package name throws NameNotFoundException and gets no row.
	 */
	private void getRunningProcess() {
		m_RunningProcess.clear();
		mAppList.clear();
		mAdapter.notifyDataSetChanged();
		new Thread() {
			public void run() {
				me.setProgressBarIndeterminateVisibility(false);
				isLoading = true;
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> rs = am.getRunningAppProcesses();
				for (int i = 0; i < rs.size(); i++) {
					RunningAppProcessInfo rai = rs.get(i);
					String processName = rai.processName;
					if (processName.equals("com.quasavio.appManager"))
						continue;
					try {
						ApplicationInfo api = mPackageManager
								.getApplicationInfo(processName, 0);
						RowItem ri = new RowItem();
						ri.setPakageName(processName);
						String appName = mPackageManager
								.getApplicationLabel(api).toString();
						ri.setAppName(appName);
						File file = new File(api.sourceDir);
						if (file.exists()) {
							Date lastModified = new Date(file.lastModified());
							DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
							String dateString = df.format(lastModified);
							ri.setDateTime(dateString);
							ri.setFileSize(file.length());
						}

						// Marks the row as backed up by the same <appName>.apk name check, without
						// comparing versions.
						File backupFile = new File(folderPath + "/" + appName + ".apk");
						if (backupFile.exists())
							ri.setBackedUp(true);
						addToCache(m_RunningProcess, false, ri);

						sendMessage(DISPLAY_RUNNING_APP, ri);

					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				me.setProgressBarIndeterminateVisibility(true);
				isLoading = false;
				sendMessage(LOADED);
			}
		}.start();
	}

	/**
	 * Only a MEDIA_MOUNTED state counts as present, so read-only or shared storage is treated as
	 * no SD card.
	 */
	private void checkSDcard() {
		boolean isSDPresent = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (!isSDPresent) {
			Toast.makeText(getBaseContext(),
					getString(R.string.CheckSDCard), Toast.LENGTH_SHORT).show();
			mSettings.setHasSdCard(false);
		} else {
			mSettings.setHasSdCard(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in initElements; the null check and reset keep this
		// from running twice.
		if (mSDCardMountEventReceiver != null) {
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Create an ad.
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);

		// Add the AdView to the view hierarchy. The view will have no size
		// until the ad is loaded.
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
		layout.removeAllViews();
		layout.addView(adView);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// Start loading the ad in the background.
		adView.loadAd(adRequest);

		// The folder is read again on every resume, so a folder changed in Settings while the
		// activity was paused takes effect on return.
		folderPath = mSettings.getBackupFolder(originalFolderpath);
		File backupFolder = new File(folderPath);
		if (!backupFolder.exists()) {
			backupFolder.mkdirs();
		}

		// Fresh empty caches make displayTab reload the current tab, because it reloads whenever a
		// cache is empty.
		m_InstalledApp = new ArrayList<RowItem>();
		m_RunningProcess = new ArrayList<RowItem>();
		m_BackedUpApp = new ArrayList<RowItem>();

		// Posted rather than called directly, so displayTab runs after onResume returns.
		sendMessage(REFRESHING);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * The installed and backup tabs reload only when their cache is empty or hasChange is set; the
	 * running tab reloads on every call. hasChange is cleared only on the backup path.
	 */
	private void displayTab() {
		switch (mTab) {
		case DISPLAY_INSTALL_APP:
			if (m_InstalledApp.isEmpty() || hasChange) {
				getInstalledApps();
			}
			lnlStopThemAll.setVisibility(View.GONE);
			tab03.setBackgroundDrawable(null);
			tab02.setBackgroundDrawable(null);
			tab01.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_bottom_selected));
			break;
		case DISPLAY_BACKUP_APP:
			lnlStopThemAll.setVisibility(View.GONE);
			try {
				if (m_BackedUpApp.isEmpty() || hasChange) {
					getBackUpApps();
					hasChange = false;
				}
				tab03.setBackgroundDrawable(null);
				tab01.setBackgroundDrawable(null);
				tab02.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_bottom_selected));
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case DISPLAY_RUNNING_APP:
			lnlStopThemAll.setVisibility(View.VISIBLE);
			btnStopThemAll.setText(R.string.stop_them_all);

			getRunningProcess();
			tab03.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_bottom_selected));
			tab02.setBackgroundDrawable(null);
			tab01.setBackgroundDrawable(null);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSherlock().getMenuInflater().inflate(R.menu.menu, menu);

		// The search item expands into an edit box and forces the soft keyboard open. Each text
		// change rebuilds mAppList from the current tab's cache.
		menu.add(getString(R.string.str_search))
				.setOnActionExpandListener(new OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(final MenuItem item) {
						searchView = (EditText) item.getActionView()
								.findViewById(R.id.search_box);
						searchView.requestFocus();
						InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
								0);

						searchView.setOnTouchListener(AppManager.this);
						searchView.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {

							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								ArrayList<RowItem> tmpArray = null;
								switch (mTab) {
								case DISPLAY_INSTALL_APP:
									tmpArray = m_InstalledApp;
									break;
								case DISPLAY_RUNNING_APP:
									tmpArray = m_RunningProcess;
									break;
								case DISPLAY_BACKUP_APP:
									tmpArray = m_BackedUpApp;
									break;
								default:
									break;
								}
								if (null != tmpArray) {
									mAppList.clear();
									// Matching is a case-insensitive substring test on the app
									// name; for example "ma" matches "City Maps" and "MailBox".
									String matchText = searchView.getText()
											.toString().toLowerCase();
									for (int i = 0; i < tmpArray.size(); i++) {
										RowItem ri = tmpArray.get(i);
										String appName = ri.getAppName();
										String lowerAppName = appName
												.toLowerCase();
										if (lowerAppName.contains(matchText)) {
											mAppList.add(ri);
										}
									}
									mAdapter.notifyDataSetChanged();
									batchButtonViewer();
								}
							}
						});
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// hide soft keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchView.getWindowToken(), 0);
						// Clearing the text fires afterTextChanged with an empty string, which
						// every name contains, so the whole cache is shown again.
						searchView.setText("");
						return true;
					}
				}).setIcon(R.drawable.ic_search)
				.setActionView(R.layout.collapsible_edittext)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
						| MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Sort menu
		SubMenu sortMenu = menu.addSubMenu("Action Item");

		sortMenu.add(R.string.str_menu_sort_by_date).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Each sort choice only swaps the comparator; the adapter's
						// notifyDataSetChanged override sorts mAppList before redrawing.
						comparator = dateComparator;
						mAdapter.notifyDataSetChanged();
						return true;
					}
				});

		sortMenu.add(R.string.str_menu_sort_by_name).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						comparator = nameComparator;
						mAdapter.notifyDataSetChanged();
						return true;
					}
				});

		sortMenu.add(R.string.str_menu_sort_by_size).setOnMenuItemClickListener(
				new OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						comparator = sizeComparator;
						mAdapter.notifyDataSetChanged();
						return true;
					}
				});

		MenuItem subMenu1Item = sortMenu.getItem();
		subMenu1Item.setIcon(R.drawable.ic_sort);
		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Fills a dialog with internal and SD free space from Utils, plus a button that closes it.
		case R.id.memory_stats:
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.memory);
			TextView txtInternalMem = (TextView) dialog
					.findViewById(R.id.textView5);
			txtInternalMem.setText(Utils.getInternalFreeSpace(this));
			TextView txtSDcardMem = (TextView) dialog
					.findViewById(R.id.textView4);
			txtSDcardMem.setText(Utils.getSDCardFreeSpace(this));
			Button button = (Button) dialog.findViewById(R.id.button1);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}

			});
			dialog.show();
			handled = true;
			break;
		case R.id.change_folder:
			// The folder browser opens only while an SD card is present.
			if (mSettings.hasSdCard()) {
				Intent intent = new Intent(this, FileBrowser.class);
				startActivity(intent);
			} else
				Toast.makeText(this, R.string.SDCardNotAvailable,
						Toast.LENGTH_SHORT).show();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// During a load every button except the batch button is refused with a toast.
		if (isLoading && v.getId() != R.id.btn_batch_action) {
			Toast.makeText(this, R.string.still_loading, Toast.LENGTH_SHORT)
					.show();
		} else
			switch (v.getId()) {
			case R.id.fl_allapps:
				// hasChange becomes true only when switching from another tab, which forces a
				// reload and clears the search text. Tapping the current tab sets it false, so the
				// cache is reused unless it is empty.
				hasChange = (mTab != DISPLAY_INSTALL_APP);
				mTab = DISPLAY_INSTALL_APP;
				mSettings.setLastTab(mTab);
				if ((null != searchView) && hasChange)
					searchView.setText("");
				displayTab();
				break;
			case R.id.fl_backup:
				if (mSettings.hasSdCard()) {
					hasChange = (mTab != DISPLAY_BACKUP_APP);
					mTab = DISPLAY_BACKUP_APP;
					mSettings.setLastTab(mTab);
					if ((null != searchView) && hasChange)
						searchView.setText("");
					displayTab();
				} else {
					Toast.makeText(this, R.string.insert_sd_card,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.fl_running:
				hasChange = (mTab != DISPLAY_RUNNING_APP);
				mTab = DISPLAY_RUNNING_APP;
				mSettings.setLastTab(mTab);
				if ((null != searchView) && hasChange)
					searchView.setText("");
				displayTab();
				break;
			case R.id.btn_batch_action:
				if (mTab == DISPLAY_INSTALL_APP) {
					batchBackup();
				} else if (mTab == DISPLAY_BACKUP_APP) {
					batchDelete();
				} else if (mTab == DISPLAY_RUNNING_APP) {
					batchStop();
				}
				batchButtonViewer();
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.btnStopAll:
				// The same button stops every app on the running tab. On other tabs it clears
				// caches through the non-public freeStorageAndNotify, found by reflection;
				// Long.MAX_VALUE asks it to free as much as it can, and mDataObserver then zeroes
				// cacheSum.
				if (mTab == DISPLAY_RUNNING_APP) {
					Utils.stopAll(AppManager.this);
					hasChange = true;
					displayTab();
				} else {
					try {
						Method freeStorageAndNotify = mPackageManager.getClass()
								.getMethod("freeStorageAndNotify", long.class,
										IPackageDataObserver.class);
						try {
							freeStorageAndNotify.invoke(mPackageManager,
									Long.MAX_VALUE, mDataObserver);
						} catch (IllegalArgumentException e) {
							Toast.makeText(this, R.string.clear_cache_fail,
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							Toast.makeText(this, R.string.clear_cache_fail,
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							Toast.makeText(this, R.string.clear_cache_fail,
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}

					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
	}

	@SuppressLint("NewApi")
	private void batchButtonViewer() {
		boolean hasCheckedItem = false;
		for (int i = 0; i < mAppList.size(); i++) {
			RowItem ri = mAppList.get(i);
			if (ri.isChecked()) {
				hasCheckedItem = true;
				break;
			}
		}
		if (!hasCheckedItem)
			hideBatchActionButton();
		else
			showBatchActionButton();
	}

	private void showBatchActionButton() {
		btnBatchAction.setVisibility(View.VISIBLE);
		switch (mTab) {
		case DISPLAY_INSTALL_APP:
			btnBatchAction.setText(R.string.backup_all);
			break;
		case DISPLAY_BACKUP_APP:
			btnBatchAction.setText(R.string.delete_all);
			break;
		case DISPLAY_RUNNING_APP:
			btnBatchAction.setText(R.string.stop_all);
			break;
		}
	}

	@SuppressLint("NewApi")
	private void hideBatchActionButton() {
		btnBatchAction.setVisibility(View.GONE);
	}

	/**
	 * Stops each checked row, using killBackgroundProcesses from API 8 and restartPackage on API 3
	 * to 7. The rows are collected first and removed after the loop, so indexes do not shift
	 * during it.
	 */
	private void batchStop() {
		int stopedPackages = 0;
		ArrayList<RowItem> removeList = new ArrayList<RowItem>();
		for (int i = 0; i < mAppList.size(); i++) {
			RowItem ri = mAppList.get(i);
			if (ri.isChecked()) {

				// Build.VERSION.SDK is a string, so it is parsed to an int before comparing it
				// with the version codes.
				int sdk = new Integer(Build.VERSION.SDK);
				if (sdk >= Build.VERSION_CODES.FROYO)
					((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
							.killBackgroundProcesses(ri.getPakageName());
				if (sdk >= Build.VERSION_CODES.CUPCAKE && sdk < Build.VERSION_CODES.FROYO)
					((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
							.restartPackage(ri.getPakageName());

				removeList.add(ri);
				stopedPackages++;
			}
		}
		mAppList.removeAll(removeList);
		String stopNotif = getResources().getQuantityString(
				R.plurals.stop_all_notif, stopedPackages, stopedPackages)
				.toString();
		Toast.makeText(this, stopNotif, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes folderPath/<appName> for each checked row; on the backup tab the app name is the
	 * file name. Only successful deletions are counted in the toast, and then the tab reloads.
	 */
	private void batchDelete() {
		int deletedFiles = 0;
		for (int i = 0; i < mAppList.size(); i++) {
			RowItem ri = mAppList.get(i);
			if (ri.isChecked()) {
				File f = new File(folderPath + "/" + ri.getAppName());
				if (f.delete()) {
					ri.setChecked(false);
					mAppList.set(i, ri);
					deletedFiles++;
				}
			}
		}
		hasChange = true;
		try {
			getBackUpApps();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String backupNotif = getResources().getQuantityString(
				R.plurals.delete_all_notif, deletedFiles, deletedFiles)
				.toString();
		Toast.makeText(this, backupNotif, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies each checked installed app, and unchecks and counts only the copies that return "OK".
	 * A row whose package is no longer installed is left checked.
	 */
	private void batchBackup() {
		int copyedItem = 0;
		for (int i = 0; i < mAppList.size(); i++) {
			RowItem ri = mAppList.get(i);
			if (ri.isChecked()) {
				try {
					String appDir = mPackageManager.getApplicationInfo(
							ri.getPakageName(), 0).sourceDir;
					String copyStatus = Utils.copyfile(appDir, folderPath
							+ "/" + ri.getAppName() + ".apk");
					if ("OK".equals(copyStatus)) {
						ri.setChecked(false);
						ri.setBackedUp(true);
						ri.setNewVersion(false);
						mAppList.set(i, ri);
						hasChange = true;
						copyedItem++;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		String backupNotif = getResources().getQuantityString(
				R.plurals.backup_all_notif, copyedItem, copyedItem).toString();
		Toast.makeText(this, backupNotif, Toast.LENGTH_SHORT).show();
	}

	private BroadcastReceiver mSDCardMountEventReceiver = null;
	boolean hasChange = false;
	/**
	 * Kept for the loader threads, which call setProgressBarIndeterminateVisibility through it.
	 */
	Activity me = this;

	/**
	 * Media broadcasts carry file: URIs, so the filter needs the "file" scheme to match them. An
	 * eject marks the SD card as missing; a mount redraws the current tab and marks it present.
	 */
	private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						Toast.makeText(AppManager.this, R.string.insert_sd_card,
								Toast.LENGTH_SHORT).show();
						mSettings.setHasSdCard(false);
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						displayTab();
						mSettings.setHasSdCard(true);
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addDataScheme("file");
			registerReceiver(mSDCardMountEventReceiver, iFilter);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While any row is checked, back clears every check and is consumed. It only leaves the
		// activity when nothing was checked.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean hasCheckedItem = false;
			for (int i = 0; i < mAppList.size(); i++) {
				RowItem ri = mAppList.get(i);
				if (ri.isChecked()) {
					hasCheckedItem = true;
					ri.setChecked(false);
					mAppList.set(i, ri);
				}
			}
			if (hasCheckedItem) {
				mAdapter.notifyDataSetChanged();
				batchButtonViewer();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// SEARCH METHODS
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		boolean consumed = false;
		if ((null != searchView)) {
			if (v == searchView) {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					break;
				default:
					break;
				}
				consumed = true;
			}
		}
		return consumed;
	}

	/**
	 * Draws mAppList rows and also handles the row checkboxes, reading each one's position from
	 * the tag that getView sets.
	 */
	private class AppListAdapter extends ArrayAdapter<RowItem> implements
			OnClickListener {

		public AppListAdapter(final Context context,
				final int textViewResourceId, final ArrayList<RowItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_list, null);
			}
			if (getCount() > 0) {
				final RowItem o = getItem(position);

				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				ImageView newtag = (ImageView) v.findViewById(R.id.newtag);
				ImageView checkbox = (ImageView) v.findViewById(R.id.checkBox1);
				TextView mt = (TextView) v.findViewById(R.id.middleText);

				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				checkbox.setOnClickListener(this);
				checkbox.setTag(position);

				String pakageName = "";
				// Backup rows carry no installed package here, so the first installed app whose
				// name is contained in the file name supplies one. For example, "Notes.apk"
				// contains "Notes".
				if (mTab == DISPLAY_BACKUP_APP) {
					for (int i = 0; i < m_InstalledApp.size(); i++) {
						RowItem ri = m_InstalledApp.get(i);
						if (o.getAppName().contains(ri.getAppName())) {
							pakageName = ri.getPakageName();
							break;
						}
					}
				} else {
					pakageName = o.getPakageName();
				}

				// Only icons loaded from archives are put in bitmapCache, keyed by app name; icons
				// of installed apps are looked up again on each draw.
				Drawable draw = bitmapCache.get(o.getAppName());
				if (!bitmapCache.containsKey(o.getAppName()) && draw == null) {
					try {
						draw = mPackageManager
								.getApplicationIcon(pakageName);
						icon.setImageDrawable(draw);
						if (mTab == DISPLAY_BACKUP_APP) {
							mt.setText(R.string.RowInstall);
						}
					} catch (NameNotFoundException e) {
						String filePath = folderPath + "/" + o.getAppName();
						PackageInfo packageInfo = getPackageManager()
								.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
						if (packageInfo != null) {
							final ApplicationInfo appInfo = packageInfo.applicationInfo;
							// point the archive's ApplicationInfo at the file so
							// its icon can be loaded
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								appInfo.sourceDir = filePath;
								appInfo.publicSourceDir = filePath;
								draw = appInfo
										.loadIcon(getPackageManager());
							} else {
								draw = getResources().getDrawable(
										R.drawable.ic_pakage48);
							}

							bitmapCache.put(o.getAppName(), draw);
						} else {
							draw = getResources().getDrawable(
									R.drawable.ic_pakage48);
						}
						icon.setImageDrawable(draw);
					}
				} else if (draw != null) {
					icon.setImageDrawable(draw);
				}

				// The newer-version label and tag take precedence over the backed-up label, and
				// neither is shown on the backup tab.
				if (o.isBackedUp() && mTab != DISPLAY_BACKUP_APP
						&& !o.isNewVersion()) {
					mt.setText(R.string.RowBackup);
				} else {
					mt.setText("");
				}
				if (o.isNewVersion() && mTab != DISPLAY_BACKUP_APP) {
					mt.setText(R.string.unupdate);
					newtag.setVisibility(View.VISIBLE);
				} else {
					newtag.setVisibility(View.GONE);
				}

				if (o.isChecked()) {
					checkbox.setImageResource(R.drawable.btn_check_on);
				} else
					checkbox.setImageResource(R.drawable.btn_check_off);
				String appName = o.getAppName();
				String template = "";

				if (null != searchView)
					template = searchView.getText().toString().toLowerCase();

				// indexOf returns 0 for an empty template, so the length check is what leaves an
				// unfiltered name unstyled. For example, "City Maps" with "map" gives i = 5 and
				// colours characters 5 to 8.
				int i = appName.toLowerCase().indexOf(template);
				if (i == -1 || template.length() <= 0) {
					tt.setText(appName);
				} else {
					SpannableString appNameCS = new SpannableString(appName);
					appNameCS.setSpan(mColorSpan, i, i + template.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					tt.setText(appNameCS);
				}
				bt.setText(o.getDateTime());
			}
			return v;
		}

		/**
		 * Every refresh in the activity goes through this override, so the chosen sort order is
		 * kept after loads, search and edits.
		 */
		@Override
		public void notifyDataSetChanged() {
			if (comparator != null) {
				Collections.sort(mAppList, comparator);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public void onClick(final View view) {
			// The tag is the position at bind time, so the checkbox toggles the row that is shown
			// at that position.
			final int pos = (Integer) view.getTag();
			final RowItem ri = mAppList.get(pos);
			ri.setChecked(!ri.isChecked());
			mAppList.set(pos, ri);
			mAdapter.notifyDataSetChanged();
			batchButtonViewer();
		}
	}

	/**
	 * Keyed by app name, so two rows with the same name share one icon.
	 */
	HashMap<String, Drawable> bitmapCache = new HashMap<String, Drawable>();

	// comparators

	Comparator<RowItem> dateComparator = new Comparator<RowItem>() {
		@Override
		public int compare(final RowItem o1, final RowItem o2) {
			return o2.getDateTime().compareTo(o1.getDateTime());
		}
	};

	Comparator<RowItem> nameComparator = new Comparator<RowItem>() {
		@Override
		public int compare(final RowItem o1, final RowItem o2) {
			// Ascending and case-sensitive, so names starting with capitals sort before lower-case
			// ones.
			return o1.getAppName().compareTo(o2.getAppName());
		}
	};

	Comparator<RowItem> sizeComparator = new Comparator<RowItem>() {
		@Override
		public int compare(final RowItem o1, final RowItem o2) {
			// Largest file first; equal sizes compare as 0.
			return o1.getFileSize() < o2.getFileSize() ? 1
					: o1.getFileSize() > o2.getFileSize() ? -1 : 0;
		}
	};

	AdView adView;

	/**
	 * One instance serves every size query of a load, so each callback adds to the same shared
	 * total and asks mHandler to redraw the clear-cache button.
	 */
	class PkgSizeObserver extends IPackageStatsObserver.Stub {
		/***
		 * Adds each package's cache size to the running total and refreshes the
		 * clear-cache button.
		 */
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			cacheSum += pStats.cacheSize;
			sendMessage(CACHESUM_VIEW);
		}

	}

	/**
	 * Called when a cache clear finishes. The total is set to 0 and CACHESUM_VIEW hides the
	 * button, whether or not the clear succeeded.
	 */
	class ClearUserDataObserver extends IPackageDataObserver.Stub {
		public void onRemoveCompleted(final String packageName,
				final boolean succeeded) {
			cacheSum = 0L;
			sendMessage(CACHESUM_VIEW);
		}
	}
}
