/*
 * Resolves and caches the app's external and internal storage directories, then builds file
 * helpers on those paths: choosing a native library for the device ABI, reading and writing byte
 * files, a small key=value property format, directory cleanup and SharedPreferences access.
 * getResRootDir and getDataPrivateDir compute their path once and keep it in a static field until
 * it is emptied. getResRootPath, the property loaders and savers, and getSOFromResRootDir all
 * build on getResRootDir. Property text is written by savePropertyData through writeByteToFile and
 * read back by loadPropertyData through readByteFromFile, both as UTF-8. Both cached paths are
 * stored with a trailing separator, so callers append relative names directly.
 */
package com.norlavex.manager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.components.AGMSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AGMFileUtil {

	/**
	 * Cached external root ending in a separator; null until the first successful lookup, and
	 * reset to empty by clearResRootDir so the next getResRootDir call resolves it again.
	 */
	private static String resRootDir 	= null;
	
	/**
	 * Cached internal files path, filled on the first getDataPrivateDir call and never cleared in
	 * this class.
	 */
	private static String dataPteDir 	= null;
	
	/**
	 * ABI directory name, or TYPE_SO_DEFAULT, recorded by the last getSOFromResRootDir call that
	 * found a file; left unchanged when nothing is found.
	 */
	private static String soFileType	= null;
	
	/**
	 * Names of the per-ABI subdirectories looked up under libs; TYPE_SO_DEFAULT marks a library
	 * taken directly from libs.
	 */
	public static final String TYPE_SO_ARM64_V8A = "arm64-v8a";
	public static final String TYPE_SO_ARMEABI = "armeabi";
	public static final String TYPE_SO_ARMEABI_V7A = "armeabi-v7a";
	public static final String TYPE_SO_X86_64 = "x86_64";
	public static final String TYPE_SO_X86 = "x86";
	public static final String TYPE_SO_DEFAULT = "default";
	
	/**
	 * 清空Res根目录
	 */
	public static void clearResRootDir(){
		// Empty rather than null, which getResRootDir treats the same way through
		// TextUtils.isEmpty.
		resRootDir = "";
	}
	
	/**
	 * 获取Res根目录，注意！！！该方法可能返回null值
	 * @return 外部存储下 Android/data/包名/files/ 目录
	 */
	public static String getResRootDir(){
		// The path is resolved only while the cache is empty; when storage is not mounted or
		// building the path throws, the field keeps its old null or empty value and that value is
		// returned.
		if (TextUtils.isEmpty(resRootDir)) {
			howToGetFilePath:
			{
				String packageName = AGMAdministrator.getPackageName();
				String sdCardState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
					// createFileDir creates only the missing ancestors of the files directory, not
					// the files directory itself.
					try {
						//获取外部存储根路径
						File sdFileDir = Environment.getExternalStorageDirectory();
						//组装res文件夹路径
						File resRootFileDir = new File(sdFileDir.getAbsolutePath() + File.separator + "Android" + File.separator + "data"
								+ File.separator + packageName + File.separator + File.separator + "files");
						//创建res文件夹路径
						createFileDir(resRootFileDir);
	
						// getAbsolutePath drops the trailing separator, so it is added back to let
						// getResRootPath append names like images/1.jpg directly.
						resRootDir = resRootFileDir.getAbsolutePath() + File.separator;
						break howToGetFilePath;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		AGMDebugUtil.logPrint("getResRootDir():resRootDir = "+resRootDir);
		return resRootDir;
	}
	
	/**
	 * 获取Res根目录下相对路径的完整路径，注意！！！该方法可能返回null值
	 * @param fileName 相对路径！！！不要包含根目录，例：images/1.jpg
	 * @return Res根目录与相对路径拼接后的路径
	 */
	public static String getResRootPath(String fileName){
		String resRootPath = getResRootDir();
		// A blank fileName returns the root unchanged; otherwise fileName is appended as is,
		// relying on the root's trailing separator.
		if (!AGMStringUtil.isStringBlank(fileName)) {
			resRootPath += fileName;
		}
		AGMDebugUtil.logPrint("getResRootDirOrPath():resRootPath = "+resRootPath);
		return resRootPath;
	}
	
	
	/**
	 * 从Res根目录下的libs中获取SO库文件，未找到时返回libs目录本身
	 * @return 匹配CPU架构的SO文件，或libs下的默认SO文件
	 */
	public static File getSOFromResRootDir(){
		// Search order: the first ABI subdirectory of libs, in the order
		// AGMSystem.getSupportedABIS returns, that has any entry, taking its first listed entry;
		// else the first regular file directly in libs; else the libs directory itself, so the
		// result is never null.
		File soFile = null;
		// resRootDir already ends with a separator, so this yields .../files/libs with no
		// separator at the end.
		String libFileDirString = getResRootDir() + "libs";
		File libFileDir = new File(libFileDirString);
		if (!libFileDir.exists()) {
			// When libs is missing it is created here, which leads to an empty listing and the
			// directory-itself result below.
			libFileDir.mkdirs();
		}
		File[] libAllFiles = libFileDir.listFiles();
		// The ABI search runs only when libs holds at least one entry of any kind.
		if (libAllFiles != null && libAllFiles.length > 0) {
			boolean isFindSO = false;
			
			String[] abisArray = AGMSystem.getSupportedABIS();
			for (int i = 0; i < abisArray.length; i++) {
				AGMDebugUtil.logPrint("getSOFromResRootDir():finding so to fit cpu -> "+abisArray[i]);
				File soFileDir = new File(libFileDirString+File.separator+abisArray[i]);
				if (soFileDir.exists() && soFileDir.isDirectory()) {
					AGMDebugUtil.logPrint("getSOFromResRootDir():find directory -> "+soFileDir.getAbsolutePath());
					File[] soFiles = soFileDir.listFiles();
					if (soFiles != null && soFiles.length > 0) {
						AGMDebugUtil.logPrint("getSOFromResRootDir():find so file -> "+soFiles[0].getName());
						soFileType = abisArray[i];
						AGMDebugUtil.logPrint("getSOFromResRootDir():find so type -> "+soFileType);
						// listFiles has no defined order, so with several files in one ABI
						// directory the chosen one is not fixed.
						soFile = soFiles[0];
						isFindSO = true;
						break;
					}else {
						// An ABI directory that exists but is empty is logged, and the loop moves
						// on to the next ABI.
						AGMDebugUtil.logErrorPrint("getSOFromResRootDir():no so file in this directory -> "+soFileDir.getAbsolutePath());
					}
				}
			}
			// Fallback example: libs holds only an empty arm64-v8a directory and libfoo.so; the
			// ABI loop finds nothing, so libfoo.so is returned with type default.
			if (!isFindSO) {
				for (File libFile : libAllFiles) {
					if (libFile.exists() && libFile.isFile()) {
						AGMDebugUtil.logPrint("getSOFromResRootDir():find default directory -> assets/lib");
						AGMDebugUtil.logPrint("getSOFromResRootDir():find default so file -> "+libFile.getName());
						soFileType = TYPE_SO_DEFAULT;
						AGMDebugUtil.logPrint("getSOFromResRootDir():find so type -> "+soFileType);
						soFile = libFile;
						break;
					}
				}
			}
		}
		if (soFile == null) {
			AGMDebugUtil.logErrorPrint("getSOFromResRootDir():no so file in the directory -> "+libFileDirString);
			AGMDebugUtil.logErrorPrint("getSOFromResRootDir():find so type -> unknown");
			// Callers receive a directory rather than a file in this case, and soFileType keeps
			// whatever value it had.
			soFile = new File(libFileDirString);
		}
		return soFile;
	}

	/**
	 * 获取应用私有files目录
	 * @return 应用内部存储files目录，以分隔符结尾
	 */
	public static String getDataPrivateDir(){
		// The first call needs AGMAdministrator.getActivity() to return an activity; later calls
		// return the cached value.
		if (TextUtils.isEmpty(dataPteDir)) {
			File rootFileDir = new File(AGMAdministrator.getActivity().getFilesDir().getAbsolutePath() + File.separator);
			try {
				createFileDir(rootFileDir);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The separator is re-added for the same reason as in getResRootDir.
			dataPteDir = rootFileDir.getAbsolutePath() + File.separator;
		}
		return dataPteDir;
	}
	
	/**
	 * 递归判断传入的File父目录是否存在，如果不存在则创建<br>
	 * 格式为：祖父目录未创建 -> 父目录未创建 ->自身目录<br> 
	 * @param file 目标文件对象
	 * @throws IOException
	 */
	public static void createFileDir(File file) throws IOException{
	    // Recurses up to the topmost missing ancestor first, then each mkdir on the way back
	    // creates one level, so the tree is built top-down. The path passed in is never created
	    // itself, only its parents. A parent that exists as a regular file also triggers the
	    // recursion, and mkdir then returns false without throwing.
	    if(file != null && file.getParentFile() != null && (!file.getParentFile().exists() || !file.getParentFile().isDirectory())){
	    	createFileDir(file.getParentFile());
	        file.getParentFile().mkdir();
	    }
	}
	
	
	
	public static void loadPropertyFile(File file, HashMap<String, String> prop){
		// A missing, non-regular or unreadable file leaves prop untouched.
		if (file != null && file.exists() && file.isFile()) {
			String filePathString = file.getAbsolutePath();
			byte[] data = readByteFromFile(filePathString);
			if (data != null) {
				loadPropertyData(data, prop);
			}
		}
	}
	public static void loadPropertyFile(String fileName, HashMap<String, String> prop){
		if (fileName != null && !fileName.equals("")) {
			// fileName is relative to the external root and is resolved through getResRootPath.
			String filePathString = getResRootPath(fileName);
			byte[] data = readByteFromFile(filePathString);
			if (data != null) {
				loadPropertyData(data, prop);
			}
		}
	}
	/**
	 * Entries are merged into prop: keys already present are overwritten, other keys are kept, and
	 * nothing is trimmed.
	 */
	public static void loadPropertyData(byte[] data, HashMap<String, String> prop){
		if (data != null) {
			StringBuilder keyBuilder = null;
			StringBuilder valueBuilder = null;
			
			ArrayList<StringBuilder> cacheList = new ArrayList<StringBuilder>();
			StringBuilder newLine = new StringBuilder();

			char chr = 0;
			// The file is UTF-8, as savePropertyData writes it.
			String text = new String(data, Charset.forName("UTF-8"));
			for (int i = 0; i < text.length(); i++) {
				chr = text.charAt(i);
				if (chr == 13) {// \r 后的一个字符一并跳过
					i++;
					cacheList.add(newLine);
					newLine = new StringBuilder();
				} else if (chr == 10) {
					cacheList.add(newLine);
					newLine = new StringBuilder();
				} else {
					newLine.append(chr);
				}
			}
			// The last line counts only when it has characters, so a trailing newline adds no
			// extra empty entry.
			if (newLine.length() != 0) {
				cacheList.add(newLine);
			}

			String key = "";
			String value = "";
			char needAddTo = 0;
			for (int j = 0, size = cacheList.size(); j < size; j++) {
				String entry = cacheList.get(j).toString();
				keyBuilder = new StringBuilder();
				valueBuilder = new StringBuilder();
				needAddTo = 'k';
				for (int i = 0, size2 = entry.length(); i < size2; i++) {
					chr = entry.charAt(i);
					// Only the first '=' switches to the value: "b=x=y" gives key "b" and value
					// "x=y", while a line with no '=' becomes a key with an empty value.
					if (needAddTo == 'k') {
						if (chr != '=') {
							keyBuilder.append(chr);
						} else {
							needAddTo = 'v';
							continue;
						}
					} else {
						valueBuilder.append(chr);
					}
				}
				key = keyBuilder.toString();
				value = valueBuilder.toString();
				// Duplicate keys keep the value from the later line.
				prop.put(key, value);
			}
		}
	}
	public static boolean savePropertyFile(String fileName, HashMap<String, String> prop){
		if (fileName != null && !fileName.equals("")) {
			String filePathString = getResRootPath(fileName);
			// Writes under the external root; null or empty names return false without touching
			// the disk.
			return savePropertyData(filePathString, prop);
		}else {
			return false;
		}
	}
	/**
	 * Overwrites the file with one key=value line per entry, in HashMap iteration order, each
	 * ended by CRLF; an empty map writes an empty file. Keys containing '=' or values containing
	 * line breaks do not read back unchanged through loadPropertyData.
	 */
	public static boolean savePropertyData(String filePathString, HashMap<String, String> prop){
		Set<Map.Entry<String, String>> set = prop.entrySet();
		StringBuilder stringBuilder = new StringBuilder();

		for (Map.Entry<String, String> entry : set) {
			stringBuilder.append(entry.getKey()).append('=')
					.append(entry.getValue()).append("\r\n");
		}
		String data = stringBuilder.toString();
		return writeByteToFile(filePathString, data.getBytes(Charset.forName("UTF-8")));
	}
	/**
	 * 读取文件
	 * @param filePathString 读取的文件路径
	 * @return byte data
	 */
	public static byte[] readByteFromFile(String filePathString){
		try {
			FileInputStream fileIS = new FileInputStream(filePathString);
			// The buffer is sized once by available(), and the loop keeps reading at the running
			// offset until the buffer is full, since a single read may return fewer bytes.
			byte[] data = new byte[fileIS.available()];
			int loopByteSize = 0;
			while (data.length - loopByteSize != 0) {
				loopByteSize += fileIS.read(data, loopByteSize, data.length - loopByteSize);
			}
			fileIS.close();
			return data;
		} catch (IOException e) {
			// A missing file raises FileNotFoundException, which is an IOException, so it also
			// yields null.
			return null;
		}
	}
	/**
	 * 读取文件
	 * @param context 上下文
	 * @param fileName assets目录下文件名
	 * @return byte data
	 */
	public static byte[] readByteFromAssets(Context context, String fileName){
		try {
			InputStream fileIS = context.getAssets().open(fileName);
			// Same fill-the-buffer loop as readByteFromFile, applied to an asset stream; a missing
			// asset yields null.
			byte[] data = new byte[fileIS.available()];
			int loopByteSize = 0;
			while (data.length - loopByteSize != 0) {
				loopByteSize += fileIS.read(data, loopByteSize, data.length - loopByteSize);
			}
			fileIS.close();
			return data;
		} catch (IOException e) {
			return null;
		}
	}
	/**
	 * 存储字节到文件，不追加写入
	 * @param filePathString 文件路径
	 * @param data 写入的数据
	 * @return 是否写入成功
	 */
	public static boolean writeByteToFile(String filePathString, byte[] data){
		// Overwrites the file and never decompresses.
		return writeDataToFile(filePathString, data, false, false);
	}
	/**
	 * 存储字节到文件，可追加写入，注意：解压缩不适用于常规加密压缩，仅使用于AGMGzipUtil压缩
	 * @param filePathString 文件路径
	 * @param data 写入的数据
	 * @param isAppend 是否追加写入
	 * @param isUnzip 是否解压缩
	 * @return 是否写入成功
	 */
	public static boolean writeDataToFile(String filePathString, byte[] data, boolean isAppend, boolean isUnzip){
		// Null data writes an empty file instead of failing.
		if (data == null) {
			data = new byte[0];
		}
		
		AGMDebugUtil.logPrint("writeDataToFile():save file byte size -> "+data.length);
		AGMDebugUtil.logPrint("writeDataToFile():save file to path -> "+filePathString);
		FileOutputStream fos = null;
		try {
			File f = new File(filePathString);
			// Parent directories are made first so the file can be created under a path that does
			// not exist yet.
			createFileDir(f);
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(filePathString, isAppend);
			// Decompression applies only when isUnzip is set and the path does not end in "apk";
			// files ending in "apk" are written as received.
			fos.write(isUnzip&&!filePathString.endsWith("apk")?AGMGzipUtil.fromGzipData(data):data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on both the success and the failure path, so the stream is closed either way.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取文件大小，文件不存在时为0，返回字节大小
	 * @param path
	 * @return 文件大小字节
	 */
	public static long getFileSize(String path){
		// Returns 0 for a missing path; for a directory the value is whatever File.length reports.
		long fileSize = 0;
		
		File f= new File(path);
        if(f!= null)
        {
        	if(f.exists()){
        		fileSize = f.length();
		    }
        }
        
		return fileSize;
	}
	
	
	/**
	 * 清理传入路径下除user.prop的所有文件
	 * @param fileDir  清理的文件路径
	 * @return 最后一次删除是否成功
	 */
	public static boolean cleanDirWithoutUserProp(String fileDir){
		// Walks fileDir recursively and deletes every regular file at any depth except those named
		// user.prop; directories remain. The result reflects only the last delete attempted, and
		// stays false when no delete was attempted or the walk threw.
		boolean isClean = false;
		try {
			String userPropFileName = "user.prop";
			ArrayList<File> fileList = new ArrayList<File>();
			getFilesInDir(fileList, fileDir);
			
			for (int i = 0; i < fileList.size(); i++) {
				File file = fileList.get(i);
				if (!file.getName().equals(userPropFileName)) {
					isClean = file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isClean;
	}
	
	/**
	 * 删除文件夹下的文件，不包括子文件夹
	 * @param fileDir  文件夹路径
	 */
	
	public static void deleteFileInDir(String fileDir){
		 
		File fileDirFile=new File(fileDir);
		if(fileDirFile.exists()&&fileDirFile.isDirectory()){
			// Only direct children are removed; subdirectories and their contents stay.
			File[] fileInDir=fileDirFile.listFiles();
			for(int i=0;i<fileInDir.length;i++){
				if(!fileInDir[i].isDirectory()){
					fileInDir[i].delete();
				}
			}
		}
	}
		
	/**
	 * 递归传入的路径下得到所有文件
	 * @param fileList 接受文件的集合
	 * @param fileDir  遍历的文件路径
	 */
	private static void getFilesInDir(ArrayList<File> fileList, String fileDir) {
		// A path that is missing or is not a directory gives null from listFiles and adds nothing.
		File[] filesIn = new File(fileDir).listFiles();
		if (filesIn != null) {
			for (int i = 0; i < filesIn.length; i++) {
				File file = filesIn[i];
				if (file.isFile()) {
					fileList.add(file);
				} else if (file.isDirectory()) {
					getFilesInDir(fileList, file.getAbsolutePath());
				}
			}
		}
	}

	/** 
	 * 更改SharedPreference<br> 
	 */
	public static void setSharedPreference(Context context, String fileName, HashMap<String, Object> params) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Only Integer, String and Boolean values are stored; nulls and other types are skipped,
		// and keys absent from params keep their stored values.
		if (params != null && params.size() > 0) {
			Iterator<String> keyIterator = params.keySet().iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				Object object = params.get(key);
				if (object != null) {
					if (object instanceof Integer) {
						editor.putInt(key, Integer.parseInt(object.toString()));
					}else if(object instanceof String){
						editor.putString(key, object.toString());
					}else if (object instanceof Boolean) {
						editor.putBoolean(key, Boolean.parseBoolean(object.toString()));
					}
				}
			}
		}
		// commit writes synchronously, and it runs even when params is empty.
		editor.commit();
	}

	/** 
	 * 获取SharedPreference<br> 
	 */
	public static HashMap<String, ?> getSharedPreference(Context context, String fileName) {
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Returns every stored entry of the named preferences file.
		return (HashMap<String, ?>) sp.getAll();
	}
	/** 
	 * 判断是否是第一次启动<br>
	 * 更改SharedPreference<br> 
	 * 
	 * @param activity Activity实例
	 * @return 是否是第一次启动
	 */
	public static boolean isFirstRun(Activity activity){
		SharedPreferences sharedPreferences = activity.getSharedPreferences("share", Context.MODE_PRIVATE);
		// A missing flag reads as true, so only the first call on a fresh "share" file returns
		// true.
		boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (isFirstRun) {
			// On the first run only, clear removes every other key in "share" before the flag is
			// written.
			editor.clear();
            editor.putBoolean("isFirstRun", false);
            editor.commit();
            return true;
        }else {
			return false;
		}
	}

}
