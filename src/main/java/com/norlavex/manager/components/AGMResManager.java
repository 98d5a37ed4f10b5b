/*
 * Prepares the game's native library and resource files on external storage before the game view
 * is shown. init() sets logging, checks that the res root dir exists and, on a first start, that
 * at least 300 MB are free. It then runs a worker thread that copies game.prop, unpacks the asset
 * chunks listed in file.prop, copies the .so into the private data dir and loads it, and finally
 * checks fonts/font.prop on the UI thread. A first start is decided by comparing version.prop in
 * the res dir with version0.prop in assets. Dialogs and progress are posted to the UI thread
 * through mMainActivity, while file copies run on background threads.
 */
package com.norlavex.manager.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.manager.bean.AGMProgress;
import com.norlavex.manager.bean.AGMPropBase;
import com.norlavex.manager.bean.AGMPropUser;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMDialogUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMResUtil;
import com.norlavex.manager.utils.AGMStringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AGMResManager {
	
	/**
	 * Held per activity; getInstance() replaces it when the administrator's activity changes, so
	 * per-instance fields such as eglsProgress do not outlive the activity.
	 */
	private static AGMResManager instance = null;
	/**
	 * Static rather than per-instance, so a new manager created for a new activity still sees the
	 * library as loaded and loadRunningLibary() skips a second System.load.
	 */
	private static boolean mIsSoLibLoaded = false;
	/**
	 * IS_SHOW_PRO_TITLE and IS_SHOW_PRO_MSG only take effect when resourceInit() is called with
	 * isForceHideWord false, which is the first-start path.
	 */
	public static boolean IS_SHOW_PRO_TITLE = false;
	public static boolean IS_SHOW_PRO_MSG = false;
	/**
	 * When false, init() stops after the storage checks: no worker thread runs, so nothing is
	 * copied, the library is not loaded and checkResFiles() is never reached.
	 */
	public static boolean gIsNeedResCheck = true;
	private Activity mMainActivity = null;
	private AssetManager mAssetManager = null;
	private String mResRootDir = null;
	private AGMProgress eglsProgress = null;
	/**
	 * mResFileCount and mCurrSaveFileIndex are reset by each resourceInit() call and drive the
	 * progress percentage shown in eglsProgress.
	 */
	private int mResFileCount = 0;
	private int mCurrSaveFileIndex = 0;

	public interface OnResourceInitOKListener {
	    void onFinish(boolean isContinue);
	}


	
	private AGMResManager(Activity activity) {
		mMainActivity = activity;
		mAssetManager = mMainActivity.getAssets();
		mResRootDir = AGMFileUtil.getResRootDir();
	}
	
	
	public synchronized static AGMResManager getInstance()
	{
		// A game activity created again gets a new manager, so its dialogs show on that activity.
		if(instance == null || instance.mMainActivity != AGMAdministrator.getActivity())
        {
           instance = new AGMResManager(AGMAdministrator.getActivity());
        }
        return instance;
	}
	
	/**
	 * Reports the shared static flag, which is set only after System.load succeeds inside the
	 * init() worker thread.
	 */
	public boolean getIsSoLibLoaded()
	{
		return mIsSoLibLoaded;
	}
	
	
	/**
	 * Runs on the caller's thread up to the storage checks, then hands all copying and library
	 * loading to a background thread, so it returns before resources are ready; readiness is
	 * signalled later through callbackInitOK() in updateContentView().
	 */
	public void init()  {
		// Done first so that the log settings apply to every message printed during the rest of
		// init().
		initProp();
		AGMDebugUtil.logPrint("[EglsResourceManager][init():START]");
		//Step 1 -> check if sdcard exist or not
		if(AGMFileUtil.getResRootDir() == null) {
			String message = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_talk_nosdcard"));
			// The dialog is posted to the UI thread and exits the process only when dismissed; the
			// else branch is skipped, so no worker thread starts.
			showMessageAndExit(message);
			//Show error message on UI
			AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0004", true, true);
		} else {
			AGMDebugUtil.logPrint("[EglsResourceManager][init():Check res root path ok -> " + AGMFileUtil.getResRootDir() + "]");
			//Step 2 -> get the free space of the sdcard (in MB)
			long availaleSize = getAvailaleSize();
			AGMDebugUtil.logPrint("[EglsResourceManager][init():availaleSize = " + availaleSize + "]");
			
			//Step 3 -> If first start the game, check free space
			if(isFirstStart()) {
				AGMDebugUtil.logPrint("[EglsResourceManager][init():is first start]");
				// The threshold is in MB, matching getAvailaleSize(); it is enforced only on a
				// first start, because later starts reuse files already in the res dir.
				if(availaleSize < 300L) {
					String sdcardSmallMessage = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_talk_sdcardsmall"));
					showMessageAndExit(sdcardSmallMessage + availaleSize + "m");
					//Show error message on UI
					AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0005", true, true);
					return;
				}
			} else {
				AGMDebugUtil.logPrint("[EglsResourceManager][init():is not first start]");
			}
			
			if(gIsNeedResCheck) {
				//Step 4 -> start the thread to init the eglsResource
				Thread resInitThread = new Thread(new Runnable()
				{
					@Override
					public void run() {
					    //Step 4.1 -> copy game.prop to the res root dir if missing
                        gamePropReset();
                        AGMDebugUtil.logPrint("[EglsResourceManager][init():the game.prop was already in res root path]");

						//Step 4.2 -> on the first start, release all game resources
						try {
							// Called again here, after the check in init(); isFirstStart() has no
							// cached result and rewrites versiontemp.prop each time, and
							// resourceInit() below writes version.prop only when no version was
							// recorded.
							if(isFirstStart()) {
								//Step 4.2.1 -> clean the res root dir, keeping the user prop
								AGMFileUtil.cleanDirWithoutUserProp(mResRootDir);
								AGMDebugUtil.logPrint("[EglsResourceManager][init():clean res root path]");
								
								try {
									// Called with a null listener, so no onFinish fires here; the
									// progress dialog opened by resourceInit() stays up until
									// checkResFiles() leads to updateContentView(), which
									// dismisses it.
									resourceInit(false, null);
									AGMDebugUtil.logPrint("[EglsResourceManager][init():release game resources ok]");
								} catch (Exception e) {
									AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0008", true, true);
									AGMDebugUtil.logErrorPrint("[EglsResourceManager][init():release game resources error]");
									e.printStackTrace();
								}
							}
							
							//Step 4.3 -> Check the so files
							try {
								// Puts the .so into the private data dir before it is loaded; a
								// false result means the copy into the res dir did not produce the
								// file.
								if(runningLibraryInit()) {
									AGMDebugUtil.logPrint("[EglsResourceManager][init():check so files ok]");
								} else {
									AGMDebugUtil.logErrorPrint("[EglsResourceManager][init():check so files error]");
									String libLoadFailMessage = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_talk_libloadfail"));
									showMessageAndExit(libLoadFailMessage);
									return;
								}
							} catch (IOException ex) {
								AGMDebugUtil.logErrorPrint("[EglsResourceManager][init():check so files exception]");
								Logger.getLogger(AGMResManager.class.getName()).log(Level.SEVERE, null, ex);
								AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0010", true, true);
							}
							//Step 4.4 -> Load the so lib!!!
							if(loadRunningLibary()) {
								// Both the native manager flag and the static mIsSoLibLoaded are
								// set, so later getInstance() managers skip reloading.
								AGMNativeManager.setLibLoadState(true);
								mIsSoLibLoaded = true;
								AGMDebugUtil.logPrint("[EglsResourceManager][init():load so files ok]");
							} else {
								AGMDebugUtil.logPrint("[EglsResourceManager][init():check so files error]");
								String libLoadFailMessage = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_talk_libloadfail"));
								showMessageAndExit(libLoadFailMessage);
								return;
							}

							AGMDebugUtil.logPrint("[EglsResourceManager][init():begin to upload native string in resource manager]");
							// Must follow a successful load, because it calls into the native
							// library.
							DemoGLSurfaceView.uploadNativeString();
							
							AGMDebugUtil.logPrint("[EglsResourceManager][init():init all res ok]");
						} catch (Exception e) {
							AGMDebugUtil.logErrorPrint("[EglsResourceManager][init():init some res error]");
							// On any failure the res root, fonts and maps dirs are emptied, so the
							// fonts/font.prop check that follows fails and offers a full
							// reinitialisation.
							AGMFileUtil.deleteFileInDir(mResRootDir);
							AGMFileUtil.deleteFileInDir(mResRootDir + File.separator + "fonts");
							AGMFileUtil.deleteFileInDir(mResRootDir + File.separator + "maps");
							e.printStackTrace();
							AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0012", true, true);
						}
						// Runs after both success and failure of the block above, but not after
						// the early returns taken when the library cannot be checked or loaded.
						checkResFiles();
					}
					
				});
				resInitThread.start();
				AGMDebugUtil.logPrint("[EglsResourceManager][init():END]");
			}
		}
	}
	
	/**
	 * Returns true when version.prop in the res dir yields a code below 1, meaning no version has
	 * been recorded yet. Otherwise, if the is_update_apk meta-data flag is false, it returns true
	 * only when the stored code is lower than the asset code, for example stored 3 against asset
	 * 4. If the flag is true, it writes the asset code into version.prop and returns false, so
	 * resources are not released again.
	 */
	public boolean isFirstStart() {
		boolean isFirstStart = true;
		AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():START]");
		int sdVersionCode = getSDVersionCode();
		AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():sdVersionCode = " + sdVersionCode + "]");
		if(sdVersionCode >= 1) {
			// Read only when a stored version exists; reading it also copies version0.prop into
			// the res dir as versiontemp.prop.
			int assetsVersionCode = getAssetsVersionCode();
			AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():assetsVersionCode = " + assetsVersionCode + "]");

			boolean isUpdateAPK = false;
			try {
				ApplicationInfo appInfo = mMainActivity.getPackageManager()
						.getApplicationInfo(mMainActivity.getPackageName(),
								PackageManager.GET_META_DATA);
				isUpdateAPK = appInfo.metaData.getBoolean("is_update_apk");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.e("libsnsgame","isUpdateAPK = " + isUpdateAPK);
			AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():isUpdateAPK = " + isUpdateAPK + "]");

			if (!isUpdateAPK) {
				if(sdVersionCode < assetsVersionCode) {
					isFirstStart = true;
					AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():END]");
				} else {
					isFirstStart = false;
					AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():END]");
				}
			}
			else
			{
				// Recording the asset version here means that, for an update APK, the stored and
				// asset codes match on the next start.
				HashMap<String, String> prop = new HashMap<String, String>();
				prop.put("version", String.valueOf(assetsVersionCode));
				AGMFileUtil.savePropertyFile("version.prop", prop);
				isFirstStart = false;
				AGMDebugUtil.logPrint("[EglsResourceManager][isFirstStart():END]");
			}
			

		}

		return isFirstStart;
	}



	/**
	 * Skipped entirely when either god-mode flag is set, leaving the log settings unchanged.
	 * Otherwise the user prop log flag wins; failing that, the EGLS_DEBUG_MODE meta-data value 1
	 * turns logging on, and any other value or missing meta-data turns it off. Each branch also
	 * sends the same on/off choice to the native side as the "log" string.
	 */
	private void initProp()
	{
        if(!AGMGlobal.isGodModeForGoodGuy && !AGMGlobal.isGodModeForRedeemer) {
            if (AGMPropUser.Create().isLogPrintOpen()) {
                AGMDebugUtil.logPrint("prop enable log");
                AGMDebugUtil.setStoreLog(true);
                AGMDebugUtil.setPrintLog(true);
                DemoGLSurfaceView.setNativeString("log", "true");
            } else {
                int debugMode = 0;
                if (AGMAdministrator.getApplicationInfo().metaData != null)
                    debugMode = AGMAdministrator.getApplicationInfo().metaData.getInt("EGLS_DEBUG_MODE");
                if (debugMode == 1) {
                    AGMDebugUtil.logPrint("debugMode enable log");
                    AGMDebugUtil.setStoreLog(true);
                    AGMDebugUtil.setPrintLog(true);
                    //enable log for native
                    DemoGLSurfaceView.setNativeString("log", "true");
                } else {
                    AGMDebugUtil.logPrint("disable log");
                    AGMDebugUtil.setStoreLog(false);
                    AGMDebugUtil.setPrintLog(false);
                    //disable log for native
                    DemoGLSurfaceView.setNativeString("log", "false");
                }
            }
	    }
	}
	
	
	/**
	 * Uses fonts/font.prop as the marker that resources were released completely. The check runs
	 * on the UI thread so a dialog can be shown directly.
	 */
	private void checkResFiles() {
		AGMDebugUtil.logPrint("[EglsResourceManager][checkResFiles():START]");
		mMainActivity.runOnUiThread(new Runnable(){
            public void run(){
            	// Assumes mResRootDir ends with a separator, as the other concatenations in this
            	// class do, except for the cleanup paths in init().
            	String fontFilePath = mResRootDir + "fonts" + File.separator + "font.prop";
    			File fontPropFile = new File(fontFilePath);
    			if(!fontPropFile.exists()) {
    				AGMDialogUtil.showDialog(mMainActivity, 
    						mMainActivity.getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_text_tip")), 
    						mMainActivity.getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_talk_resreinit")), 
    						mMainActivity.getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_text_sure")), 
    						new AGMDialogUtil.EglsDialogCallBack() {
								
								@Override
								public void dialogCallBack(DialogInterface dialog, int which) {
									AGMDebugUtil.logPrint("Warning!!! check res error");
									// Emptying the dirs first keeps the appended chunk writes in
									// saveResBigfile() from adding to stale data.
									AGMFileUtil.deleteFileInDir(mResRootDir);
									AGMFileUtil.deleteFileInDir(mResRootDir + "fonts");
									AGMFileUtil.deleteFileInDir(mResRootDir + "maps");
									
									// resourceInit() reads assets and sleeps, so it runs on a new
									// thread rather than inside this UI-thread callback.
									new Thread() {
										public void run() {
											try {
												// isForceHideWord true leaves the progress dialog
												// without a title or message, whatever the
												// IS_SHOW_PRO flags say.
												resourceInit(true, new OnResourceInitOKListener() {

                                                    @Override
                                                    public void onFinish(boolean isContinue) {
                                                        if(isContinue) {
                                                            updateContentView();
                                                        }
                                                    }

                                                });
											} catch (IOException e) {
												e.printStackTrace();
												AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0013", true, true);
											}
											
										}
									}.start();
									dialog.dismiss();
									
								}
							});
    				 
    			} else {
					// When the marker exists, the game view is shown at once without copying
					// anything.
					updateContentView();
    			}
            }
		});
		
	}

	/**
	 * Always posted to the UI thread because it is reached from both the UI thread and background
	 * threads. It closes any progress dialog left by resourceInit() before telling the library
	 * interface that init is done.
	 */
	private void updateContentView() {
        mMainActivity.runOnUiThread(new Runnable(){
            public void run(){
                if(eglsProgress != null) {
                    eglsProgress.dismiss();
                }
				AGMController.getInstance().getLibInterface().callbackInitOK();
                AGMViewContainer.getInstance().updateContentView();
            }
        });
	}
	
	
	/**
	 * Loads the .so from the private data dir, creating it through runningLibraryInit() if
	 * missing. It returns false only when the private file still does not exist afterwards; if the
	 * flag says the library is already loaded, it returns true without loading.
	 */
	private boolean loadRunningLibary() throws IOException {
		boolean isLoaded = true;
		if(mIsSoLibLoaded) {
			AGMDebugUtil.logPrint("=================Warning!!! so file is already loaded");
		} else {
			String privateLibPathString = AGMFileUtil.getDataPrivateDir() + AGMFileUtil.getSOFromResRootDir().getName();
			File privateLibFile = new File(privateLibPathString);
			if(privateLibFile != null && privateLibFile.exists()) {
				AGMDebugUtil.logPrint("load privateLibFile");
				System.load(privateLibPathString);
			} else {
				AGMDebugUtil.logPrint("reinit privateLibFile");
				// If runningLibraryInit() returns false, nothing is loaded, and the existence
				// check below decides the result.
				if(runningLibraryInit()) {
					System.load(privateLibPathString);
				}
			}
			if(privateLibFile == null || !privateLibFile.exists())
			{
				AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0011", true, true);
				isLoaded = false;
			}
		}
		
		return isLoaded;
	}
	
	
	//Copy the so from assets to res root dir if missing, then to the private data dir
	private boolean runningLibraryInit() throws IOException {
		AGMDebugUtil.logPrint("runningLibraryInit");
		InputStream resLibStream;
		String resPathString = AGMFileUtil.getSOFromResRootDir().getAbsolutePath();
		AGMDebugUtil.logPrint(resPathString);
		File resLibFile = new File(resPathString);
		if(!resLibFile.exists() || !resLibFile.isFile()) {
			//copy lib files from assets/libs to res root path
            AGMDebugUtil.logErrorPrint(
                            "runningLibraryInit():prepare to copy so files from asset to res");
            String assetRootDirName = "assets";
            String assetLibsDirName = "libs";
            boolean isFindLibInLocal = false;
            String localLibFileAssetPath = null;
            int localSubLibNum = 0;
            // Entries whose names do not contain ".so" are treated as subdirs and collected for
            // the second loop.
            String[] libAllAssetFileString = mAssetManager.list(assetLibsDirName);
            List<String> libFileAssetSubDirList = new ArrayList<String>();
            for (int i = 0; i < libAllAssetFileString.length; ++i) {
                AGMDebugUtil.logPrint("in the directory (" + assetRootDirName +
                        File.separator + assetLibsDirName + "), get one thing is No." + (i + 1) + " = " + libAllAssetFileString[i]);
                if(libAllAssetFileString[i].contains(".so")) {
                    localSubLibNum++;
                    if(!isFindLibInLocal) {
                        isFindLibInLocal = true;
                        localLibFileAssetPath = assetLibsDirName + File.separator +
                                libAllAssetFileString[i].replaceAll("\\d+", "");
                    }
                } else {
                    libFileAssetSubDirList.add(assetLibsDirName + File.separator +
                            libAllAssetFileString[i]);
                }
            }

            if(localSubLibNum > 0) {
                AGMDebugUtil.logPrint("find so files in the dir -> " + assetRootDirName +
                        File.separator + assetLibsDirName);
                saveResBigfile(localLibFileAssetPath, localSubLibNum, 3);
                AGMDebugUtil.logPrint("copy so files from assets to res success");
            } else {
                AGMDebugUtil.logErrorPrint("no so files in the dir -> " + assetRootDirName +
                        File.separator + assetLibsDirName);
            }

            for (int i = 0; i < libFileAssetSubDirList.size(); ++i) {
                // In a subdir the count is the number of entries listed, so the subdir must hold
                // only the chunks of one library.
                String[] libSubAssetFileString = mAssetManager.list(libFileAssetSubDirList.get(i));
                if(libSubAssetFileString == null || libSubAssetFileString.length <= 0) {
                    AGMDebugUtil.logErrorPrint("no so files in the dir -> "
                                 + assetRootDirName + File.separator + libFileAssetSubDirList.get(i));
                    continue;
                }
                AGMDebugUtil.logPrint("find so files in the dir -> " + assetRootDirName +
                        File.separator + libFileAssetSubDirList.get(i));
                saveResBigfile(libFileAssetSubDirList.get(i) + File.separator +
                        libSubAssetFileString[0].replaceAll("\\d+", ""),
                        libSubAssetFileString.length, 3);
				AGMDebugUtil.logPrint("copy so files from assets to res success");
            }
            // The path is looked up again after copying, and the copy is checked before the file
            // is opened.
            resPathString = AGMFileUtil.getSOFromResRootDir().getAbsolutePath();
            File copiedLibFile = new File(resPathString);
            if(!copiedLibFile.exists() || !copiedLibFile.isFile()) {
                AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0009", true, true);
                return false;
            }
            resLibStream = new FileInputStream(copiedLibFile);

		} else {
		    //get lib from res root path
			AGMDebugUtil.logErrorPrint("runningLibraryInit():get res so file");
			resLibStream = new FileInputStream(resLibFile);
		}
		
		// The private copy is written with isAppend false, so it is replaced on each call rather
		// than grown.
		String privatePathStr = AGMFileUtil.getDataPrivateDir() + AGMFileUtil.getSOFromResRootDir().getName();
		saveDataToPath(resLibStream, privatePathStr, false, false);
		return true;
	}
	
	/**
	 * Returns free space on external storage in whole MB: available blocks times block size, then
	 * integer-divided twice by 1024. For example, 100000 blocks of 4096 bytes give 409600000
	 * bytes, which is 390 MB after the fraction is dropped. blockSize is a long, so the product is
	 * computed in 64 bits on both API paths.
	 */
	private static long getAvailaleSize(){
		Log.e("getAvailaleSize()", "");
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	blockSize = stat.getBlockSizeLong();
        }else{
        	blockSize = stat.getBlockSize();
        }
        
		Log.e("getAvailaleSize()", "blockSize -> " + blockSize);
		long availableBlocks;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	availableBlocks = stat.getAvailableBlocksLong();
        }else{
        	availableBlocks = stat.getAvailableBlocks();
        }
		Log.e("getAvailaleSize()", "availableBlocks -> " + availableBlocks);
		Log.e("getAvailaleSize()", "result -> " + availableBlocks * blockSize / 1024 / 1024);
		return availableBlocks * blockSize / 1024 / 1024;
	}
	
	/**
	 * The title is resolved on the calling thread and the dialog on the UI thread; the only way
	 * out of the dialog is System.exit(0), so init() failures that use it end the process.
	 */
	private void showMessageAndExit(final String message) {
		final String title = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_text_tip"));
		
		mMainActivity.runOnUiThread(new Runnable(){
            public void run(){
            	AGMDialogUtil.showDialog(mMainActivity, title, message, null, new AGMDialogUtil.EglsDialogCallBack() {
					
					@Override
					public void dialogCallBack(DialogInterface dialog, int which) {
						dialog.dismiss();
						System.exit(0);
					}
				});
            }
		});
	}

	/**
	 * Copies game.prop only when it is missing in the res dir. Both asset files are written to the
	 * same target without append, so when game0.prop exists its content replaces the copy of
	 * game.prop. Only a failure on game0.prop shows ERROR:0007.
	 */
	private void gamePropReset() {
		AGMDebugUtil.logPrint("gamePropReset");
		File resGameFile = new File(mResRootDir + "game.prop");
		if(resGameFile != null && resGameFile.exists()) {
			AGMDebugUtil.logPrint("The game.prop file is already exist in res folder");
		} else {
			// 拷贝/assets/game.prop到res目录下
			try {
				InputStream gameInputStream = mAssetManager.open("game.prop");
				if (gameInputStream != null) {
					saveDataToPath(gameInputStream, mResRootDir + "game.prop", false, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 拷贝/assets/game0.prop到res目录下
			try {
				InputStream game0InputStream = mAssetManager.open("game0.prop");
				if (game0InputStream != null) {
					saveDataToPath(game0InputStream, mResRootDir + "game.prop", false, false);
				}
			} catch (Exception e) {
				AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0007", true, true);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the progress dialog on the UI thread, then copies every asset listed in file.prop,
	 * which maps an asset path to its number of chunks. After each file it posts a progress
	 * update. Runnables posted through runOnUiThread from a background thread run in order, so
	 * eglsProgress is assigned before any update uses it. With an empty file.prop the loop does
	 * not run, progress never reaches 100 and the listener is not called.
	 */
	private void resourceInit(final boolean isForceHideWord, final OnResourceInitOKListener listener) throws IOException {
		AGMDebugUtil.logPrint("[EglsResourceManager][resourceInit():START]");
		mMainActivity.runOnUiThread(new Runnable(){
            public void run(){
            	eglsProgress = new AGMProgress(mMainActivity);
            	if(!isForceHideWord) {
            		if(IS_SHOW_PRO_TITLE) {
            			String progressTitle = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_text_tip"));
            			eglsProgress.setTitle(progressTitle);
            		}
            		
            		if(IS_SHOW_PRO_MSG) {
            			String progressMessage = mMainActivity.getResources().getString(AGMResUtil.getStringId(mMainActivity, "egls_agm_talk_firstrun"));
            			eglsProgress.setMessage(progressMessage);
            		}
            	}
            	
            	eglsProgress.setCancelable(false);
            	eglsProgress.setMax(100);
            	eglsProgress.show();
            }
		});
		InputStream fileInpurStream = mAssetManager.open("file.prop");
		HashMap<String, String> fileProp = new HashMap<String, String>();
		if (fileInpurStream != null) {
			// The whole stream is read into a buffer sized by available(), looping because one
			// read() may return fewer bytes than asked for.
			byte[] fileByteArr = new byte[fileInpurStream.available()];
            System.out.println(fileByteArr.length);
            int index = 0;
            while (true) {
                if (fileByteArr.length - index == 0) {
                    break;
                }
                index += fileInpurStream.read(fileByteArr, index,
                        fileByteArr.length - index);
            }
			fileInpurStream.close();
			AGMFileUtil.loadPropertyData(fileByteArr, fileProp);
		}

		mResFileCount = fileProp.size();
		mCurrSaveFileIndex = 0;
		
		try { 
	    	   Thread.sleep(2000);
	    } catch (InterruptedException e) { 
	    	   e.printStackTrace();
	    }

		// Each value must parse as an int, or a NumberFormatException ends the call.
		for(Map.Entry<String, String> entry : fileProp.entrySet()){  
			final String keyStr = entry.getKey();
			int fileCount = Integer.parseInt(entry.getValue());
			saveResBigfile(keyStr, fileCount, 3);
			mCurrSaveFileIndex++;
			AGMDebugUtil.logPrint("[EglsResourceManager][resourceInit():save file(" + mCurrSaveFileIndex + ") -> " + keyStr + "]");
			// The UI runs this later: it reports the count saved now, not the one the loop has reached.
			final int savedFileIndex = mCurrSaveFileIndex;
			mMainActivity.runOnUiThread(new Runnable(){
				public void run(){
					if(savedFileIndex <= mResFileCount) {
						// Integer percentage of files saved so far. For example, with 4 files the
						// third update shows 3/4*100 = 75, and only the last one reaches 100,
						// which starts the listener after a one-second delay.
						int currProgress = (int)((float)savedFileIndex/(float)mResFileCount * 100);
						Log.e("libsnsgame", "currProgress = " + currProgress);
						eglsProgress.setProgress(currProgress);
		                if (currProgress == 100 && listener != null) {
		                    new Thread(){
		                        public void run(){
									try {
                                        Thread.sleep(1000);
                                        listener.onFinish(true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

		                        }
		                    }.start();
		                }
					}
				}
			});
		} 
		// Writes version "1" only when no version is recorded; a version already present, such as
		// one written for an update APK, is kept.
		if(getSDVersionCode() < 1) {
			HashMap<String, String> prop = new HashMap<String, String>();
			prop.put("version", "1");
			AGMFileUtil.savePropertyFile("version.prop", prop);
		}
		AGMDebugUtil.logPrint("[EglsResourceManager][resourceInit():END]");
	}
	
	/**
	 * Reads version.prop from the res dir; the value is converted by makeVersionInteger, and
	 * isFirstStart() treats a result below 1 as no record.
	 */
	private int getSDVersionCode() {
		AGMPropBase versionProp = new AGMPropBase();
		versionProp.loadPropByName("version.prop");
		return AGMStringUtil.makeVersionInteger(versionProp.getValue("version"));
	}
	
	/**
	 * The asset version0.prop is first copied into the res dir as versiontemp.prop and then read
	 * back through AGMPropBase by that name. If the file cannot be opened or copied, the "0"
	 * fallback is converted instead.
	 */
	private int getAssetsVersionCode() {
		String version = "0";
		try {
            InputStream is = mAssetManager.open("version0.prop");
            if(is != null) {
            	String fileFullPath = mResRootDir + "versiontemp.prop";
            	saveDataToPath(is, fileFullPath, false, false);
            	AGMPropBase versionProp = new AGMPropBase();
            	versionProp.loadPropByName("versiontemp.prop");
            	version = versionProp.getValue("version");
            	if(version != null) {
            		return AGMStringUtil.makeVersionInteger(version);
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AGMStringUtil.makeVersionInteger(version);
	}
	
	/**
	 * Rebuilds one file from numbered asset chunks and appends them into a single file under the
	 * res dir. The path is split on backslashes into parent dirs and a file name, and the name
	 * needs at least one dot. For example, "maps\city.dat" with count 3 reads maps/city0.dat,
	 * maps/city1.dat and maps/city2.dat into mResRootDir + "maps/city.dat". Only the text up to
	 * the second dot is used, so "a.b.c" reads a0.b.
	 */
	private void saveResBigfile(String desFileAssetPath, int count, int tryTime) throws IOException {
		String[] desFileAssetPathParts = desFileAssetPath.split("\\\\");
        String parentFilePath = "";
        for (int i = 0; i < desFileAssetPathParts.length - 1; ++i) {
            if(desFileAssetPathParts[i].length() > 0) {
                parentFilePath = parentFilePath + desFileAssetPathParts[i] + File.separator;
            }
        }
        String desFileName = desFileAssetPathParts[desFileAssetPathParts.length - 1];
		String[] fileNameArr = desFileName.split("\\.");
		if(fileNameArr.length < 2) {
			AGMDebugUtil.logPrint("Error! ===============the desFileAssertPath is error:" + desFileAssetPath);
			return;
		}
		String desFileFullPath = mResRootDir +  parentFilePath + desFileName;
		for(int i = 0; i < count; i++) {
			try {
				String srcFilePath = parentFilePath + fileNameArr[0] + i + "." + fileNameArr[1];
				InputStream is = mAssetManager.open(srcFilePath);
				if(is != null) {
					saveDataToPath(is, desFileFullPath, true, false);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		File f = new File(desFileFullPath);
		// If the result exists but is empty, the whole copy is repeated with one try fewer, so
		// tryTime 3 allows up to four passes. A file that was never created is not retried.
		if(f.exists()){
			FileInputStream is = new FileInputStream(f);
			if(is.available() == 0){
				is.close();
				if(tryTime > 0){
					saveResBigfile(desFileAssetPath, count, tryTime - 1);
				} else {
					System.out.println("error at file:" + f.getAbsolutePath());
				}
			}else{
				is.close();
			}
		}
	}
	
	/**
	 * Reads the whole stream into a buffer sized by available() and closes it before writing, so
	 * callers must not reuse the stream. isAppend true is what lets saveResBigfile() join chunks;
	 * a null stream passes null data to writeDataToFile.
	 */
	private void saveDataToPath(InputStream inputStream, String desFilePath, boolean isAppend, boolean isZip) throws IOException {
		if(inputStream != null) {
			byte[] data = new byte[inputStream.available()];
			int index = 0;
			while(true) {
	            if (data.length - index == 0) {
	                break;
	            }
	            index += inputStream.read(data, index, data.length - index);
	        }
			inputStream.close();
			AGMFileUtil.writeDataToFile(desFilePath, data, isAppend, isZip);
		} else {
			AGMFileUtil.writeDataToFile(desFilePath, null, isAppend, isZip);
		}
	}
}
