/*
 * Loads card-reader implementation classes for the app and keeps a newer downloaded package on
 * disk. All files live in a private app directory. Under it, "0" is the download cache and "1"
 * holds one directory per numeric version, plus the lock file "x" and a staging directory "-1".
 * startBackgroundDownload runs downloadIfNewer on a daemon thread while holding a file lock; it
 * stages a server archive in "-1" and renames that to the version number. findImplementation picks
 * the highest valid version directory on its first call and loads its class list through a
 * DexClassLoader, falling back to the bundled mediator classes; later lookups by interface are
 * answered from memory.
 */
package cn.com.ralvivan.sdkupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.com.ralvivan.sdkdefault.mediator.BCardRead;
import cn.com.ralvivan.sdkdefault.mediator.NCardRead;
import cn.com.ralvivan.sdkdefault.mediator.OCardRead;
import cn.com.ralvivan.sdkdefault.mediator.SPCardRead;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SdkLoader {
	// root directory of the sdk files
	private static File rootDir;

	// pathfile of downloading，each time before it downloads,it will be wipped
	// clean
	private static File downloadingDir;

	// pathfile of downloaded versions, one sub directory per version
	private static File downloadedDir;

	/**
	 * Created eagerly, so getInstance needs no lazy initialization; the synchronized getter only
	 * returns this object.
	 */
	private static SdkLoader instance = new SdkLoader();
	/**
	 * Set by the first startBackgroundDownload call and never cleared in this class, so each
	 * process starts at most one download thread.
	 */
	private static final AtomicBoolean downloading = new AtomicBoolean(false);

	// cache implementations
	private List<Class<?>> implementations;
	// cache map (interface -> implementation class)
	private HashMap<Class<?>, Class<?>> implementationCache = new HashMap<Class<?>, Class<?>>();

	private final HashMap<String, HashSet<String>> packageIndex = new HashMap<String, HashSet<String>>();

	private SdkLoader() {

	}

	public static final synchronized SdkLoader getInstance() {
		return instance;
	};

	// make dir if not existing
	private static final File ensureDir(File dir) throws IOException {
		// A missing directory is created and returned; failing to create it is the only case that
		// throws.
		if (!dir.exists()) {
			dir.mkdirs();
			if (!dir.exists()) {
				throw new IOException("无法创建SDK总目录");
			}
			return dir;
		}

		// A regular file standing at the directory path is deleted, and a failed delete is only
		// logged; the path is not recreated here.
		if (dir.exists() && !dir.isDirectory()) {
			if (SdkConfig.logEnabled)
				Log.w("SL", "目录存在，但不是一个文件夹:" + dir.toString());
			dir.delete();
			if (dir.exists()) {
				if (SdkConfig.logEnabled)
					Log.w("SL", "目录存在，但不是一个文件夹，且删除失败" + dir.toString());

			}
		}

		return dir;
	}

	// read content from url;
	// success=content
	// fail=exception;
	private final String readUrlText(URL url) throws IOException, InterruptedException {
		byte[] content = NetUtil.readBytes(url);
		// The bytes are decoded with the platform default charset and trimmed, so a trailing
		// newline from the server does not break Long parsing in downloadIfNewer.
		String result = new String(content);

		return result.trim();
	}

	// search out implementations from given place(parent).
	// success=implementations
	// fail=exception
	private List<Class<?>> loadImplementations(Context c, File parent) throws IOException, ClassNotFoundException {
		// Returns null when the parent is newly created or holds no valid version directory;
		// findImplementation then uses the built-in classes.
		File pathfile = pickLatestVersionDir(parent);
		if (pathfile == null)
			return null;

		File configurationFile = new File(pathfile, "a");
		File jarFile = new File(pathfile, "a.jar");
		FileInputStream indexIn = new FileInputStream(configurationFile);
		byte[] indexBytes = new byte[(int) configurationFile.length()];

		// read configuration from file, one class name per line
		try {
			// Keeps reading until the buffer, sized to the file length, is filled.
			for (int offset = 0; offset < indexBytes.length;) {
				offset += indexIn.read(indexBytes, offset, indexBytes.length - offset);
			}
		} finally {
			indexIn.close();
		}

		String indexText = new String(indexBytes);
		// The regex splits on runs of CR, LF and '|' characters. For example, "p.A\r\np.B\n" gives
		// "p.A" and "p.B"; empty entries are skipped in the loading loop below.
		String[] managerNames = indexText.split("[\r|\n]+");
		for (int i = 0; i < managerNames.length; i++) {
			if (managerNames[i] != null)
				managerNames[i] = managerNames[i].trim();
		}

		// optimized dex output pathfile
		final File optDir = new File(pathfile, "b");
		// clear files underpathfile b
		clearDir(optDir);

		// make dir
		optDir.mkdirs();
		if (!optDir.exists())
			throw new IOException("op files cannt create");

		// Native libraries are looked up in the version directory itself. The app's own loader is
		// the parent, so the interfaces the loaded classes implement resolve to the app's copies,
		// which is what findImplementation compares against.
		DexClassLoader myClassLoader = new DexClassLoader(jarFile.getAbsolutePath(), optDir.getAbsolutePath(),
				jarFile.getParentFile().getAbsolutePath(), c.getClassLoader());
		ArrayList<Class<?>> result = new ArrayList<Class<?>>();
		for (int i = 0; i < managerNames.length; i++) {
			if (managerNames[i] == null || managerNames[i].length() == 0) {
				continue;
			}
			// load the class by its name
			Class<?> impl = myClassLoader.loadClass(managerNames[i]);
			if (impl != null)
				result.add(impl);
		}

		if (this.implementations == null) {
			if (SdkConfig.logEnabled)
				Log.e("SL", "search out the implementation :" + pathfile.getName());
			// The system properties record the loaded version only on the first successful load,
			// while no implementations are cached yet.
			System.setProperty("idcard.sdk.current.fullpath", pathfile.getAbsolutePath());
			System.setProperty("idcard.sdk.current.fullpathname", jarFile.getAbsolutePath());
		}
		return Collections.unmodifiableList(result);
	}

	private void cleanStaleDownloads(File downloadCache, File downloadedParent) {
		try {
			clearDir(downloadCache);
			// A "-1" directory left here comes from a staging run that did not reach its rename,
			// so it is removed before a new one starts; any error is only logged.
			File file = new File(downloadedParent, "-1");
			if (file.exists()) {
				deleteRecursive(file);
				return;
			}

		} catch (Exception e) {
			if (SdkConfig.logEnabled) {
				e.printStackTrace();
			}
		}

	}

	private void unzip(String fileString, String outPathString, boolean newPathfile) throws IOException {
		File file = new File(fileString);
		if (newPathfile) {
			String pathName = file.getName();
			// With newPathfile set, the archive name minus its last extension becomes a
			// subdirectory; "pkg.zip" extracts into out/pkg. downloadIfNewer passes false.
			int end = pathName.lastIndexOf(".") > 0 ? pathName.lastIndexOf(".") : pathName.length();
			pathName = pathName.substring(0, end);
			outPathString += File.separator + pathName;
		}

		File pathfile = new File(outPathString);
		if (!pathfile.exists() || !pathfile.isDirectory())
			pathfile.mkdirs();
		String basePath = pathfile.getCanonicalPath();

		byte[] temp = new byte[1024]; // decompressing buffer
		ZipFile zipFile = new ZipFile(file);
		Enumeration<? extends ZipEntry> zipEntrys = zipFile.entries();
		while (zipEntrys.hasMoreElements()) {
			ZipEntry zipEntry = zipEntrys.nextElement();
			String zipName = outPathString + File.separator + zipEntry.getName();
			String entryPath = new File(zipName).getCanonicalPath();
			// Comparing canonical paths rejects entries such as "../x" that would resolve outside
			// the target directory, and the whole extraction aborts.
			if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
				zipFile.close();
				throw new IOException("zip entry outside target directory: " + zipEntry.getName());
			}
			int endPathIndex = zipName.lastIndexOf(File.separator);
			String endPathName = endPathIndex != -1 ? zipName.substring(0, endPathIndex) : "";

			File endPath = new File(endPathName);
			if (!endPath.exists() || !endPath.isDirectory())
				endPath.mkdirs();

			if (zipEntry.isDirectory())
				continue;

			File targetFile = new File(zipName);
			// An existing file is deleted first so the entry replaces it rather than being
			// appended to.
			if (targetFile.exists()) {
				SecurityManager securityMgr = new SecurityManager();
				securityMgr.checkDelete(zipName);
				targetFile.delete();
			}

			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
			BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			int readNum = 0;
			while ((readNum = in.read(temp, 0, 1024)) != -1) {
				out.write(temp, 0, readNum);
			}
			out.flush();
			out.close();
			// Extracted files are made readable and executable for all users, not only the owner.
			targetFile.setReadable(true, false);
			targetFile.setExecutable(true, false);
		}

		zipFile.close();
	}

	// 从服务器下载新版本的SDK到本地。
	// 版本信息从网络获取，服务器版本不高于本地版本则放弃下载；
	private final boolean downloadIfNewer(Context con, File parent, URL urlVersion, URL urlPackage)
			throws IOException, InterruptedException {

		if (SdkConfig.logEnabled)
			Log.e("SL", "loadClassesFromServer get in");

		// confirmPathFile_Root_Downloading
		final File downloadCache = getDownloadingDir();
		// confirmPathFile_Root_Downloaded
		final File downloadedParent = getDownloadedDir();

		// The lock file lives inside the downloaded directory, so both directories must exist
		// before getLockFile runs.
		ensureDirs(downloadCache, downloadedParent);

		File lockFile = getLockFile();//// confirmPathFile_x

		// 上锁
		FileOutputStream fOut = new FileOutputStream(lockFile);
		// The blocking exclusive lock on "x" serializes downloads across processes; it is held
		// until the finally block releases it.
		FileLock lock = fOut.getChannel().lock();

		cleanStaleDownloads(downloadCache, downloadedParent);

		try {

			String serverVersionText;
			serverVersionText = readUrlText(urlVersion);

			if (SdkConfig.logEnabled) {
				Log.e("SL", "loadClassesFromServer get version on server as " + serverVersionText);
			}

			try {
				// A server answer that is not a number makes the outer catch return false without
				// downloading.
				long serverVersion = Long.valueOf(serverVersionText);

				// Each entry whose name parses as a number is compared; non-numeric names such as
				// "x" throw and are skipped. For example, with server 12 and local "10" and "x",
				// no entry returns early, so 12 is downloaded; with a local "12" it stops.
				for (File file : downloadedParent.listFiles()) {
					try {

						final String localVersion = file.getName();

						if (SdkConfig.logEnabled)
							Log.e("SL", "loadClassesFromServer local versions: " + localVersion);

						if (serverVersion <= Long.valueOf(localVersion)) {
							// 比较本地SDK版本与服务器SDK版本

							// 服务器版本更高才更新
							if (SdkConfig.logEnabled) {
								Log.e("SL", "loadClassesFromServer 服务器版本不高于本地版本,无须更新,本地版本:" + localVersion);
							}
							return false;
						}

					} catch (Exception e) {
						if (SdkConfig.logEnabled) {
							if (e != null)
								e.printStackTrace();
						}
					}

				}

				{
					if (SdkConfig.logEnabled)
						Log.e("SL", "find new implementation on server " + serverVersion);
				}
			} catch (Exception e) {
				if (SdkConfig.logEnabled) {
					e.printStackTrace();
				}

				return false;
			}

			// The version text is used as the directory name exactly as served, so "12" lands in
			// 1/12.
			File targetPath = new File(downloadedParent, serverVersionText);
			File unzipDir = new File(downloadedParent, "-1");

			// 该版本已下载,不需要下载
			if (targetPath.exists()) {
				return false;
			}

			// 创建零时文件,把服务器的ZIP文件下载到此临时文件
			File unzipFile = File.createTempFile("000", "000", downloadCache);

			{
				NetUtil.download(urlPackage, unzipFile);
			}

			try {

				unzip(unzipFile.getAbsolutePath(), unzipDir.getAbsolutePath(), false);
				// 下载成功,把版本写到手机中
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(con);
				Editor editor = preferences.edit(); //
				// The version is stored in the default shared preferences under SOFTJARVER once
				// extraction succeeds, before the rename that makes the directory visible.
				editor.putString("SOFTJARVER", serverVersionText);
				editor.commit();

				if (SdkConfig.logEnabled) {
					Log.e("SL", "download zip ok1");
				}

			} catch (Exception e) {
				if (SdkConfig.logEnabled) {
					e.printStackTrace();
				}
				// On a failed extraction both the archive and the partial staging directory are
				// removed, so no half-written version can be picked up.
				deleteRecursive(unzipFile);
				deleteRecursive(unzipDir);
				return false;
			}

			// Until this rename, pickLatestVersionDir ignores the staged files because it skips
			// "-1"; only a complete version appears under a numeric name.
			if (!unzipDir.renameTo(targetPath)) {
				throw new IOException(unzipDir.toString() + " cannot be renamed to " + targetPath.toString());
			} else {

				if (SdkConfig.logEnabled) {
					Log.e("SL", "loadClassesFromServer complete successfully");
				}

			}

			return true;
		} finally {
			try {
				lock.release();
			} catch (Exception e) {
				if (SdkConfig.logEnabled) {
					e.printStackTrace();
				}
			}

			try {
				fOut.close();
			} catch (Exception e) {
				if (SdkConfig.logEnabled) {
					e.printStackTrace();
				}
			}
		}
	}

	// config pathfile internal IDCard
	private static final synchronized File getRootDir(Context context) throws IOException {
		if (SdkConfig.logEnabled)
			Log.e("SL", "confirmPathFile_Root");
		// The root path is resolved once from the context and cached in a static field.
		// getDownloadingDir and getDownloadedDir build on it, so this must run before them.
		if (rootDir == null) {
			Log.e("SL", "StIDCard");
			rootDir = context.getDir("StIDCard", Context.MODE_PRIVATE);
		}

		ensureDir(rootDir);
		return rootDir;
	}

	// 在pathfile中找出最新版本的jar

	private File pickLatestVersionDir(File parent) throws FileNotFoundException {
		// 目录已经存在，但不是pathfile
		if (parent.exists() && !parent.isDirectory()) {
			if (SdkConfig.logEnabled)
				Log.e("SL", parent.toString() + " is not a Directory,delete it");
			deleteRecursive(parent);
		}

		// 创建目录
		if (!parent.exists()) {
			parent.mkdirs();
			if (parent.exists())
				return null;
			else
				throw new FileNotFoundException(parent.toString() + " no exists");
		}

		File[] files = parent.listFiles();
		if (files == null)
			return null;
		if (files.length == 0)
			return null;

		ArrayList<File> lists = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			lists.add(files[i]);
		}

		for (int i = 0; i < lists.size(); i++) {
			File file = lists.get(i);
			final String name = file.getName();
			// unzip directory and lock file are kept, but are no candidates
			if (name.equals("-1") || name.equals("x")) {
				lists.remove(i);
				--i;
				continue;
			}

			if (!file.isDirectory()) {
				deleteRecursive(file);
				lists.remove(i);
				--i;
				continue;
			}

			File indexFile = new File(file, "a");
			File jarFile = new File(file, "a.jar");

			try {
				// A directory survives only with a numeric name plus both the index "a" and
				// "a.jar"; anything else is deleted from disk.
				Long.valueOf(name);

				if (indexFile.exists() && jarFile.exists())
					continue;
			} catch (Exception e) {
				// name is not a version number
			}

			deleteRecursive(file);
			lists.remove(i);
			--i;
		}

		// Sorts ascending by numeric name, so the highest version ends up last.
		Collections.sort(lists, new Comparator<Object>() {
			int compareFiles(File file, File file2) {
				final long v1 = Long.valueOf(file.getName());
				final long v2 = Long.valueOf(file2.getName());
				return (v1 == v2) ? 0 : (v1 > v2) ? 1 : -1;
			};

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareFiles((File) lhs, (File) rhs);
			}
		});

		// Deletes from the front until one entry remains. For example, sorted 3, 5, 7 removes 3,
		// then 5, and returns 7; older versions are wiped from disk here.
		for (int i = 0; i < lists.size() - 1;) {
			deleteRecursive(lists.remove(0));
		}

		if (lists.size() > 0)
			return lists.remove(0);

		return null;
	}

	/**
	 * Unlike ensureDir, this also throws when the path exists but cannot be made a directory.
	 */
	private void ensureDirs(File downing, File downed) throws IOException {
		if (!downing.exists()) {
			downing.mkdirs();
			if (!downing.exists() || !downing.isDirectory()) {
				throw new IOException("无法创建SDK下载目录");
			}
		}

		if (!downed.exists()) {
			if (SdkConfig.logEnabled)
				Log.w("SL", "sdk下载目录不存在，将尝试创建");
			downed.mkdirs();
			if (!downed.exists() || !downed.isDirectory()) {
				throw new IOException("无法创建已下载SDK目录");
			}
		}
	}

	// delete all items in pathfile
	private static final void deleteRecursive(File file) {
		if (file == null) {
			return;
		}
		if (!file.exists()) {
			return;
		}
		// Children are deleted depth-first so the directory is empty when its own delete runs; if
		// listing fails, the directory is left in place.
		if (file.isDirectory()) {
			File[] afiles = file.listFiles();
			if (afiles == null)
				return;

			for (File nextFile : afiles) {
				deleteRecursive(nextFile);
			}
		}

		file.delete();
		if (file.exists()) {
			if (SdkConfig.logEnabled)
				Log.e("SL", "文件" + file.toString() + "失败");
		}
	}

	//// confirmPathFile_Root_Downloading
	private static final File getDownloadingDir() throws IOException {
		if (SdkConfig.logEnabled)
			Log.e("SL", "confirmPathFile_Root_Downloading");

		if (downloadingDir == null) {
			// Relies on getRootDir having set rootDir.
			downloadingDir = new File(rootDir, "0");
		}

		ensureDir(downloadingDir);

		return downloadingDir;
	}

	//// clear files
	private static final void clearDir(File dir) {
		if (dir == null) {
			return;
		}
		if (!dir.exists()) {
			return;
		}
		// Only the contents are removed; the directory itself stays. A plain file at the path is
		// rejected with IllegalArgumentException.
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(dir.toString() + "不是一个目录");
		}
		File[] files = dir.listFiles();
		if (files == null)
			return;
		if (files.length == 0)
			return;

		for (File file : files) {
			deleteRecursive(file);
		}
	}

	//// confirmPathFile_Root_Downloaded

	private static final File getDownloadedDir() throws IOException {
		if (SdkConfig.logEnabled)
			Log.e("SL", "confirmPathFile_Root_Downloaded");

		if (downloadedDir == null) {
			downloadedDir = new File(rootDir, "1");
		}

		ensureDir(downloadedDir);

		return downloadedDir;
	}

	// get lockfile
	private static final File getLockFile() throws IOException {
		// Relies on getDownloadedDir having set downloadedDir; any directory or other non-file at
		// the path is removed and replaced by an empty file.
		File lockFile = new File(downloadedDir, "x");
		if (lockFile.exists() && lockFile.isFile())
			;
		else {
			deleteRecursive(lockFile);
			lockFile.createNewFile();

			if (lockFile.exists() && lockFile.isFile())
				;
			else
				throw new IOException("lockFile cannot be create");
		}

		return lockFile;
	}

	// return implementations interface according to Interface class
	// interface class cannot be null
	public synchronized Class<?> findImplementation(Context context, Class<?> interfaceClass) {
		// A null context is accepted only after the first call has filled implementations, because
		// loading needs it for paths and the parent class loader.
		if ((implementations == null && context == null) || interfaceClass == null)
			throw new IllegalArgumentException();

		// 初始化
		if (implementations == null) {
			// 加载jar到内存
			try {

				File parent;
				{
					getRootDir(context);
					parent = getDownloadingDir();
					parent = getDownloadedDir();

					// 加载下载的jar
					parent = getDownloadedDir();
					try {
						// 查找实现
						List<Class<?>> classes = loadImplementations(context, parent);

						// 有数据则标记为已下载的实现
						if (classes != null) {
							implementations = classes;

							if (SdkConfig.logEnabled)
								Log.e("SL", "load download");
						}
					} catch (ClassNotFoundException e) {
						if (SdkConfig.logEnabled) {
							e.printStackTrace();
						}
					}

				}

			} catch (IOException e) {
				if (SdkConfig.logEnabled) {
					e.printStackTrace();
				}
			}

			// 加载失败的情况，使用内置的版本。
			if (implementations == null) {
				// The four bundled mediator classes are used whenever no downloaded version was
				// loaded, whether because none exists, an IOException occurred or a class was
				// missing.
				implementations = new ArrayList<Class<?>>();
				implementations.add(NCardRead.class);
				implementations.add(OCardRead.class);
				implementations.add(BCardRead.class);
				implementations.add(SPCardRead.class);

				if (SdkConfig.logEnabled)
					Log.e("SL", "current using default implementation");
			}
		}

		// find out implementation from cached
		if (implementationCache.get(interfaceClass) != null) {
			return implementationCache.get(interfaceClass);
		}

		// 找出实现
		for (int i = 0; i < implementations.size(); i++) {
			Class<?> implClass = implementations.get(i);
			// Only interfaces declared directly on each class are checked, not those inherited
			// from superclasses; the first class in list order wins.
			Class<?>[] interfaceClasses = implClass.getInterfaces();
			for (Class<?> interClass : interfaceClasses) {
				if (interClass.equals(interfaceClass)) {
					implementationCache.put(interfaceClass, implClass);
					return implClass;
				}
			}
		}

		return null;
	}

	void startBackgroundDownload(final Context context, final String domain, final int port) {

		if (SdkConfig.logEnabled)
			Log.e("SL", "tryDownloadNewSdk2Local");

		// 只允许一次下载
		if (!downloading.compareAndSet(false, true)) {
			if (SdkConfig.logEnabled)
				Log.e("SL", "tryDownloadNewSdk2Local return");
			return;
		}

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					// 确认下载目录，然后下载新版本
					if (SdkConfig.logEnabled)
						Log.e("SL", "tryDownloadNewSdk2Local run");

					{
						// The root must be resolved first because the other two directory getters
						// build on the static rootDir.
						SdkLoader.getRootDir(context);
						SdkLoader.getDownloadingDir();
						SdkLoader.getDownloadedDir();
					}
					{

						if (SdkConfig.logEnabled)
							Log.e("SL", "tryDownloadNewSdk2Local run 1");

						File resavingDir = SdkLoader.getRootDir(context);
						final URL urlVersion;
						final URL urlPackage;
						try {

							urlVersion = SdkConfig.buildVersionUrl(domain, port);
							urlPackage = SdkConfig.buildPackageUrl(domain, port);

							if (SdkConfig.logEnabled)
								Log.e("SL", "tryDownloadNewSdk2Local run2");
						} catch (Exception e) {
							if (SdkConfig.logEnabled) {
								e.printStackTrace();
							}
							return;
						}

						try {
							// 下载最新的jar
							downloadIfNewer(context, resavingDir, urlVersion, urlPackage);
						} catch (IOException e) {

							if (SdkConfig.logEnabled) {
								e.printStackTrace();
							}
						} catch (InterruptedException e) {

							if (SdkConfig.logEnabled) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							if (SdkConfig.logEnabled) {
								e.printStackTrace();
							}
						}

					}

				} catch (IOException e) {
					if (SdkConfig.logEnabled) {
						e.printStackTrace();
					}
				}
			}
		};

		// As a daemon thread, it does not keep the process alive, so a download may stop when the
		// app exits; the staging cleanup in cleanStaleDownloads handles the remains on the next
		// run.
		thread.setDaemon(true);
		thread.start();
	}

}
