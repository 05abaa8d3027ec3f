/*
 * Builds the on-disk locations the app uses for caches, logs, temp images, slide data, themes and
 * downloads, and adds helpers to copy, write, read, delete, measure and unzip files. Most paths
 * start from getDiskCacheDir, which prefers the external cache and falls back to the internal one;
 * helpers then append a fixed label or a String.hashCode() of a label or id. hashCode is
 * deterministic, so the same input maps to the same folder on every run. Nested folders are made
 * by chaining helpers, so each parent is created before mkdir makes its child, since mkdir creates
 * only the last level.
 */
package com.android.opo.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileMgr {

	
	/**
	 * True only when the state is MEDIA_MOUNTED, meaning mounted with write access; a read-only
	 * mount reports a different state and gives false.
	 */
	public static boolean isExistSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取应用程序缓存文件夹下的指定目录
	 * 
	 * @param context
	 * @param uniqueName
	 * @return
	 */
	public static String getDiskCacheDir(Context context, String uniqueName) {
		String cachePath = null;
		// The external cache is used only when storage is mounted and getExternalCacheDir returns
		// a directory; otherwise the internal cache is tried, and only if it exists.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = context.getExternalCacheDir();
			if (dir != null) {
				cachePath = dir.getPath();
			}
		}
		if (cachePath == null) {
			File dir = context.getCacheDir();
			if (dir != null && dir.exists()) {
				cachePath = dir.getPath();
			}
		}
		// Only joins the name; nothing is created here, so each caller decides whether to mkdir.
		return cachePath + File.separator + uniqueName;
	}
	
	/**
	 * 获取Log文件路径
	 * @param context
	 * @return
	 */
	public final static String getLogDir(Context context) {
		String cacheDir = getDiskCacheDir(context, "LOG");
		// mkdir makes just the LOG folder itself; the cache root above it is the directory already
		// located by getDiskCacheDir.
		if(!(new File(cacheDir)).isDirectory()){
			(new File(cacheDir)).mkdir();
		}
		
		return cacheDir;
	}
	
	public final static String getSystemConfigFile(Context context) {
		// Nothing is created, so the returned path can be used as a plain file name.
		String cacheDir = getDiskCacheDir(context, "SYSTEM_CONFIG");
		
		return cacheDir;
	}

	public final static String getPictureCachePath(Context context){
		// The folder name is the decimal hash of a fixed label; unlike getTempDir this helper does
		// not create the folder.
		String path = getDiskCacheDir(context, String.valueOf("picture".hashCode()));
		
		return path;
	}
	
	public final static String getTempDir(Context context){
		// Creating the temp folder here lets the capture, watermark and picture-edit helpers below
		// place files and folders inside it.
		String path = getDiskCacheDir(context, String.valueOf("TEMP".hashCode()));
		if(!(new File(path)).isDirectory()){
			(new File(path)).mkdir();
		}
		return path;
	}
	
	public final static String getCaputurePicFile(Context context){
		return getTempDir(context) + File.separator + "caputure";
	}
	
	public final static String getWaterMarkPicFile(Context context){
		return getTempDir(context) + File.separator + "water_mark";
	}
	
	public final static String getGalleryPicEditPath(Context context){
		// getTempDir runs first, so the parent exists when mkdir makes picture_edit.
		String dir = getTempDir(context) + File.separator + "picture_edit";
		if(!(new File(dir)).isDirectory()){
			(new File(dir)).mkdir();
		}
		return dir;
	}

	public final static String getTopCachPath(Context context, String typeName){
		// typeName is hashed, so passing a user id gives one top folder per id; a null typeName
		// throws NullPointerException at hashCode.
		String cacheDir = getDiskCacheDir(context, String.valueOf(typeName.hashCode()) );
		if(!(new File(cacheDir)).isDirectory()){
			(new File(cacheDir)).mkdir();
		}
		return cacheDir;
	}
	

	public final static String getPictureDownPath(){
		// Uses the public Pictures folder plus an app subfolder; this needs no Context and lies
		// outside app-private storage.
		String cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + File.separator + "YiJiaYi";
		
		File dir = new File(cacheDir);
		if(!dir.isDirectory()){
			dir.mkdir();
		}
		
		return cacheDir;
	}
	
	public final static String getDownloadPath(){
		String cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		
		File dir = new File(cacheDir);
		if(!dir.isDirectory()){
			dir.mkdir();
		}
		
		return cacheDir;
	}
	
	public final static String getUInfoCachePath(Context context, String userID){
		String topPath = getTopCachPath(context, userID);
		// The top folder is created but this leaf is not; concatenating an int yields the hash as
		// decimal text, the same as String.valueOf.
		String cacheDir = topPath + File.separator + "UINFO".hashCode();
		
		return cacheDir;
	}
	
	public final static String getHomeAlbumLstCachePath(Context context, String userID){
		String topPath = getTopCachPath(context, userID);
		String cacheDir = topPath + File.separator + "HOME_ALBUM_LIST".hashCode();
		
		return cacheDir;
	}
	
	public final static String getAllOneLifeChildrenCachePath(Context context, String userID){
		String topPath = getTopCachPath(context, userID);
		String cacheDir = topPath + File.separator + "ALL_ONE_LIFE_CHILDREN".hashCode();
		
		return cacheDir;
	}
	
	
	
	public final static String getEventChildrentPathParent(Context context){
		String topPath = getTopCachPath(context, "EVENT_CHILDREN");
		
		return topPath;
	}
	
	public final static String getEventChildrenCachePath(Context context, String userID){
		String topPath = getEventChildrentPathParent(context);
		// Each user gets a separate entry under the shared EVENT_CHILDREN folder, named by hashing
		// the prefixed string rather than the bare id.
		String cacheDir = topPath + File.separator + ("EVENT_" + userID).hashCode();
		
		return cacheDir;
	}
	
	
	public final static String getOtherAllOneLifeChildrenCachePath(Context context){
		// Sits under the common slide root, not under a per-user folder, so it is shared across
		// users.
		String topPath = getCommonSlidePath(context);
		String cacheDir = topPath + File.separator + ("OTHER_ALL_ONE_LIFE_CHILDREN").hashCode();
		
		return cacheDir;
	}
	
	
	
	
	
////////////////Slide Start//////////////////////////////////
	/**
	 * 获取当前Slide配置存放目录
	 * @param context
	 * @return
	 */
	public final static String getCurrSlideDir(Context context){
		// Folder for the slide being edited; the config, head image, recording and filter
		// thumbnails below all go here, and each getter re-creates the folder if missing.
		String cacheDir = getDiskCacheDir(context, String.valueOf("MY_SLIDE".hashCode()));
		if(!(new File(cacheDir)).isDirectory()){
			(new File(cacheDir)).mkdir();
		}
		
		return cacheDir;
	}
	
	/**
	 * 获取当前幻灯片配置文件路径
	 * @param context
	 * @return
	 */
	public final static String getSlideConfFile(Context context){
		String file = getCurrSlideDir(context) + File.separator + "config.json";
		return file;
	}
	
	/**
	 * 获取头像存放的文件路径
	 * @param context
	 * @return
	 */
	public final static String getSlideHeaderFile(Context context){
		String file = getCurrSlideDir(context) + File.separator + "head.jpg";
		return file;
	}
	
	/**
	 * 获取录音文件路径
	 * @param context
	 * @return
	 */
	public final static String getSlideRecordFile(Context context){
		String file = getCurrSlideDir(context) + File.separator + "record.mp3";
		return file;
	}
	
	public final static String getSlidePicFilterThumbFile(Context context, int gId){
		// The group id is embedded in the name, e.g. gId 3 gives picture_filter_thumb_3.jpg.
		String file = getCurrSlideDir(context) + File.separator + "picture_filter_thumb_" + gId + ".jpg";
		return file;
	}
	
	public final static String getAllUserSlideDir(Context context, String userId){
		String topPath = getTopCachPath(context, userId);
		// Per-user SLIDES folder; getUserSlideCacheDir nests one folder per hashed slide id inside
		// it, after this call has created the parent.
		String cacheDir = topPath + File.separator + "SLIDES".hashCode();
		
		File dir = new File(cacheDir);
		if(!dir.isDirectory()){
			dir.mkdir();
		}
		return cacheDir;
	}
	
	public final static String getUserSlideCacheDir(Context context, String userId, String mySlideId){
		String topPath = getAllUserSlideDir(context, userId);
		String cacheDir = topPath + File.separator + mySlideId.hashCode();
		File dir = new File(cacheDir);
		if(!dir.isDirectory()){
			dir.mkdir();
		}
		return cacheDir;
	}
	
	
	public final static String getCommonThemePath(Context context){
		// String.valueOf on a String returns it unchanged, so unlike the other roots this folder
		// is literally named THEME, not a hash.
		String cacheDir = getDiskCacheDir(context, String.valueOf("THEME"));
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir;
	}
	
	public final static String getThemePath(Context context, String themeId){
		// themeId is joined as given; isThemeExist then reports true for any file or folder with
		// that name.
		String path = getCommonThemePath(context) + File.separator + themeId;
		return path;
	}
	
	public final static boolean isThemeExist(Context context, String htmlId){
		File theme = new File(getThemePath(context, htmlId));
		return theme.exists();
	}
	
	
	public final static String getThemeConfFile(Context context, String themeId){
		String path = getThemePath(context, themeId) + File.separator + "config.json";
		return path;
	}
	
	
	
	public final static String getCommonSlidePath(Context context){
		// Shared slide root named from the hash of "SILDES"; the code, cover, template, data,
		// music and config folders below all hang off it.
		String cacheDir = getDiskCacheDir(context, String.valueOf("SILDES".hashCode()));
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir;
	}
	
	
	public final static String getSlideCodeDir(Context context){
		String cacheDir = getCommonSlidePath(context) + File.separator + "CODE";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir;
	}
	
	public final static String getSlideCodePath(Context context, String fold, String fileName){
		String cacheDir = getSlideCodeDir(context) + File.separator + fold;
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		// Only the fold folder is created, not the file; e.g. fold "a" and fileName "main" give
		// .../CODE/a/main.js.
		cacheDir = cacheDir + File.separator + fileName + ".js";
		return cacheDir;
	}
	
	
	 
	public final static String getSlideCoverListConfPath(Context context, int gId){
		String cacheDir = getCommonSlidePath(context) + File.separator + "COVER_LIST_CONF";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		// The group id becomes the file name inside COVER_LIST_CONF, so each group has one cached
		// list file.
		return cacheDir + File.separator + gId;
	}
	
	public final static String getSlideTempListConfPath(Context context, int gId){
		String cacheDir = getCommonSlidePath(context) + File.separator + "TEMPLATE_LIST_CONF";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir + File.separator + gId;
	}
	
	public final static String getSlideData(Context context, String url){
		String cacheDir = getCommonSlidePath(context) + File.separator + "DATA";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		// The url is hashed for the file name and always gets a .png suffix, whatever the url
		// points to.
		return cacheDir + File.separator + url.hashCode() + ".png";
	}
	
	public final static String getTplConfDir(Context context){
		String cacheDir = getCommonSlidePath(context) + File.separator + "TEMPLATE_CONFIG";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir;
	}
	
	public final static String getTplConfFile(Context context, String tid){
		return getTplConfDir(context) + File.separator + tid;
	}
	
	/**
	 * Private; reached only through getSlideMusicFile, which adds the hashed url and .mp3.
	 */
	private final static String getSlideMusicDir(Context context){
		String cacheDir = getCommonSlidePath(context) + File.separator + "MUSICS";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir;
	}
	
	public final static String getSlideMusicFile(Context context, String url){
		String cacheDir = getSlideMusicDir(context) + File.separator + url.hashCode() + ".mp3";
		return cacheDir;
	}
	
	
	
	public final static String getSlideConfCacheFile(Context context, int gId){
		String cacheDir = getCommonSlidePath(context) + File.separator + "SLIDE_CONFIGS";
		File f = new File(cacheDir);
		if(!f.isDirectory()){
			f.mkdir();
		}
		return cacheDir + File.separator + gId;
	}

////////////////Slide End///////////////////////////////////////
	
	
	/**
	 * 复制单个文件
	 * 
	 * @param oldPathFile
	 *            String 原文件路径 如：c:/fqf.txt
	 * @param newPathFile
	 *            String 复制后路径 如：f:/fqf.txt
	 */
	public static void copyFile(String oldPathFile, String newPathFile) {
		FileInputStream fosfrom = null;
		FileOutputStream fosto = null;
		FileChannel inch = null;
		FileChannel outch = null;
		// 输入流、输出流、输入通道以及输出通道 都要进行close。
		try {
			fosfrom = new FileInputStream(oldPathFile);
			// Opening the output creates the target or truncates an existing one before any bytes
			// move.
			fosto = new FileOutputStream(newPathFile);
			inch = fosfrom.getChannel(); // 得到对应的文件通道
			outch = fosto.getChannel();// 得到对应的文件通道
			// Copies from position 0 for the full input size straight between the two channels.
			inch.transferTo(0, inch.size() ,outch); // 连接两个通道，并且从in通道读取，然后写入out通道
		} catch (IOException e) {
			// Errors are printed and not rethrown, so the caller gets no sign of whether the copy
			// worked.
			e.printStackTrace();
		}finally{
			// Each stream and channel is closed if it was opened; a failing close is printed and
			// ends the remaining closes.
			try {
				if (fosfrom != null) {
					fosfrom.close();
				}
				if (inch != null) {
					inch.close();
				}
				if (fosto != null) {
					fosto.close();
				}
				if (outch != null) {
					outch.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public static void writeFile(String path, byte[] data) {
		try {
			// FileOutputStream replaces any existing content; the inner finally closes the stream
			// even when the write fails, and the outer catches print both open and write errors.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
 
	public static byte[] readFile(String filename) {
 
	    FileChannel fc = null;
	    byte[] result = null;
	    
	    try {
	       // Maps the whole file read-only; on any IOException result stays null, so callers must
	       // handle a null return.
	       fc = new RandomAccessFile(filename, "r").getChannel();
	       MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()).load();
	       // The array is sized to the file length; for a 10-byte file, get fills all 10 bytes,
	       // while an empty file yields a zero-length array because remaining is 0.
	       result = new byte[(int) fc.size()];
	       if (byteBuffer.remaining() > 0) {
	        byteBuffer.get(result, 0, byteBuffer.remaining());
	       }
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
	    	try {
				if(fc != null)
					fc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		return result;
	}
	
	/**
	 * 从Assets中读取文本文件
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static String readStringFromAssets(Context context, String fileName) {
		// Returns whatever was read, so a missing asset or read error gives an empty string rather
		// than an exception.
		StringBuffer sb = new StringBuffer();
		InputStream in = null;
		BufferedReader reader = null;
		try {
			in = context.getResources().getAssets().open(fileName);
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				// Each line gets a newline added, so the result always ends with one and Windows
				// line endings come out as plain newlines.
				sb.append("\n");
			}

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}
	
	
	/**
	 * Deletes depth-first, children before the folder, because File.delete fails on a non-empty
	 * directory; a path that does not exist is ignored.
	 */
	public static void deleteDirctory(String pFilePath){
		File file = new File(pFilePath);
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}
			else{
				File[] childFiles = file.listFiles();
				for(int i=0; i< childFiles.length; i++){
					deleteDirctory(childFiles[i].getPath());
				}
				file.delete();
			}
		}
	}
	
	/**
	 * Returns megabytes summed over the tree, e.g. a single 1572864-byte file gives 1572864 / 1024
	 * / 1024 = 1.5; a missing path gives 0.
	 */
	public static double getDirSize(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				double result = 0;
				File[] children = file.listFiles();
				for (File f : children) {
					result += getDirSize(f);
				}
				
				return result;
			} else {
				double size = file.length() / 1024.0 / 1024.0;
				return size;
			}
		}
		return 0;
	}
	
	public static void unZipFolder(String zipFileString, String outPathString) throws IOException {
		// The stream is closed by the overload, because closing the ZipInputStream also closes the
		// stream it wraps.
		InputStream is = new FileInputStream(zipFileString);
		unZipFolder(is, outPathString);
	}
	
	public static void unZipFolder(InputStream input, String outPathString) throws IOException {
        ZipInputStream inZip = new ZipInputStream(input);
        ZipEntry zipEntry;
        String szName = "";

        try {
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();

                // Directory entry names end with a slash, which is dropped first, e.g. "img/"
                // becomes "img"; mkdirs then creates every missing level.
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = resolveZipEntry(outPathString, szName);
                    folder.mkdirs();
                } else {
                    File file = resolveZipEntry(outPathString, szName);
                    // createNewFile needs the parent folder to exist already, which holds when the
                    // archive lists that folder's entry first.
                    file.createNewFile();
                    // 获取文件的输出流
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so this loop copies exactly one entry.
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            inZip.close();
        }
    }

	private static File resolveZipEntry(String outPathString, String entryName) throws IOException {
		// Canonical paths resolve ".." and links before comparing, e.g. base /data/out with entry
		// "../x" resolves to /data/x and throws, which stops unZipFolder but keeps entries already
		// written.
		String basePath = new File(outPathString + File.separator).getCanonicalPath();
		File target = new File(outPathString + File.separator + entryName);
		String targetPath = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/outer from matching the base
		// /data/out by prefix.
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the target dir: " + entryName);
		}
		return target;
	}
}
