/*
 * Caches an ADID per app as a "adid;adflag;deviceId" text file under an SDK-specific
 * external-storage directory, and reads it back for a list of related apps. fetchAppliList gets
 * that list of apps (each with appli_id and default_package) from the APP_A1 endpoint, or from
 * LocalCache once it has been loaded. searchAdid goes through the list and returns the first
 * readable file whose device id matches, clearStaleAdids deletes the file of every listed package,
 * and saveAdid writes the file for the current package. All file access is skipped when external
 * storage is not mounted.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ad.platform.sdk.init.MainConfig;

import jp.valdelix.sdk.common.AdSdk.SdkType;
import jp.valdelix.sdk.common.AnalysisEvent;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.RequestSender;
import jp.valdelix.sdk.common.http.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ADIDをファイルに記録する処理を行う。
 */
public class AdidStore implements BaseColumns {

	/**
	 * Chooses the subdirectory name, via getName(), under which every file in this class is read
	 * or written.
	 */
	private final SdkType sdkType;

	public AdidStore(SdkType sdkType) {
		this.sdkType = sdkType;
	}

	/**
	 * 指定したアプリの ADID を記録するファイルを記録する。
	 * @param adid 端末固有の ADID 値
	 * @param adflag ADID のフラグ
	 * @param deviceId デバイスID
	 * @param comeFrom ログに出力する文字列
	 */
	private void writeAdidFile(String adid, String adflag, String deviceId, String comeFrom) {
		// Writes only the current app's file, named after its own package name. A later
		// readAdidFile call with that package name reads it back.
		if (!AppUtils.isExternalStorageMounted()) {
			return;
		}
		File rootDir = AppUtils.getExternalFile(this.sdkType.getName());
		if (!rootDir.exists()) {
			rootDir.mkdir();
		}

		String path = rootDir.getPath() + "/" + AppConfig.getContext().getPackageName() + ".txt";
		File file = new File(path);
		// Creates the parent directory with a single mkdir, which creates one level only, and
		// ignores the result.
		file.getParentFile().mkdir();

		// 古いデータを消去して上書き
		try (FileOutputStream stream = new FileOutputStream(file, false);
			 OutputStreamWriter streamWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
			 BufferedWriter bufferedWriter = new BufferedWriter(streamWriter)) {

			// "adid;adflag;deviceId" の形で保存
			bufferedWriter.write(adid + ";" + adflag + ";" + deviceId);
			// The file is opened with append set to false, so each save replaces the previous
			// contents. Write errors are only logged, and the caller is not told.
			bufferedWriter.flush();

			AppLogger.log("wrote ADID: " + path + " => " + adid + "/" + deviceId + "(" + comeFrom + ")");

		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * 指定したアプリ用のADIDを外部ストレージから削除する。
	 * @param packageName ADIDの対象となっている Android パッケージ名
	 */
	private void deleteAdidFile(String packageName) {
		// Deletes the file whether or not it holds this device's id. A missing directory or
		// missing file is a silent no-op.
		if (!AppUtils.isExternalStorageMounted()) {
			return;
		}
		File rootDir = AppUtils.getExternalFile(this.sdkType.getName());
		if (!rootDir.exists()) {
			return;
		}

		String filename = rootDir.getPath() + "/" + packageName + ".txt";
		File file = new File(filename);
		// Skips any package name whose file would resolve outside rootDir, for example one
		// containing "../".
		if (!isInsideDir(rootDir, file)) {
			return;
		}
		if (file.exists()) {
			if (file.delete()) {
				AppLogger.log("deleted: " + filename);
			} else {
				AppLogger.log("delete failed: " + filename);
			}
		}
	}

	/**
	 * ADID 書き出し用のファイルを読み出す。
	 * @param packageName Android のパッケージ名
	 * @return ADID とパッケージが記録されている場合、その値が返る。存在しない場合、null を返す。
	 */
	private String[] readAdidFile(String packageName) {
		// Returns null on every failure: storage not mounted, no directory, a path outside the
		// directory, no file, fewer than three fields, a device id mismatch, or an I/O exception.
		if (!AppUtils.isExternalStorageMounted()) {
			return null;
		}
		File rootDir = AppUtils.getExternalFile(this.sdkType.getName());
		if (!rootDir.exists()) {
			return null;
		}

		String path = rootDir.getPath() + "/" + packageName + ".txt";
		File file = new File(path);
		if (!isInsideDir(rootDir, file) || !file.exists()) {
			return null;
		}

		try (InputStream in = new FileInputStream(file)) {
			// Sizes the buffer from available() and decodes it with the platform default charset.
			byte[] buff = new byte[in.available()];
			in.read(buff);
			String str = new String(buff);
			// The expected layout is "adid;adflag;deviceId" with an optional fourth field. For
			// example, "X;1;D" gives adid "X", ignores adflag "1", and leaves comeFrom null.
			String[] arr = str.split(";");
			if (arr.length >= 3) {

				String adid = arr[0]; // ADID本体
				String deviceId = arr[2]; // デバイスID
				String comeFrom = null;
				if (arr.length >= 4) {
					comeFrom = arr[3];
				}

				// 記録されたデバイスIDが一致する場合のみ有効とする
				if (!AppConfig.getDeviceId().equals(deviceId)) {
					// A file written on another device (a different device id) is treated exactly
					// like a missing file.
					return null;// 都合，探して見つからなかった時と同じ扱いにする
				}

				// The returned array always has two elements: {adid, comeFrom}, where comeFrom may
				// be null.
				String[] ret = { adid, comeFrom };
				AppLogger.log("ADID found (ES): " + packageName + " => " + adid + "/" + comeFrom);
				return ret;
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return null;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// Appending the separator means a sibling such as "/root/sdk2" does not pass as being
			// inside "/root/sdk". Canonical paths resolve ".." and symbolic links before the
			// prefix test.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			AppLogger.logException(e);
			return false;
		}
	}

	/**
	 * APP_A1 を呼び出し、Appliアプリのリストを取得する。
	 * @param callback Appliアプリのリストを取得した結果(JSONArray)と共にコールされる。エラー時は Throwable と共にコールされる。
	 */
	private void fetchAppliList(final ResultCallback callback) {

		// The list is cached under the key "APP_A1" after the first successful fetch. A cache hit
		// calls callback without a null check, while the network paths do check for null.
		final JSONArray cached = (JSONArray) LocalCache.get("APP_A1");
		if (cached != null) {
			AppLogger.log("=== get Appli list (APP_A1) : cached");
			callback.onResult(cached);
			return;
		}

		AppLogger.log(">>> get Appli list (APP_A1)");
		// Uses MainConfig.mainType for the request rather than this store's sdkType.
		RequestSender sender = RequestSender.create(MainConfig.mainType);

		HashMap<String, String> params = new HashMap<String, String>(AppConfig.getBaseParams());

		sender.get(AnalysisEvent.APP_A1_APP_INFO.getUrl(), params, new JsonResponseHandler() {

			@Override
			protected void onJsonSuccess(JSONObject json) {
				try {
					// Appliリストを取得
					JSONArray arr = json.getJSONArray("list");
					// Only the "list" array is cached. A response without it goes to onError and
					// nothing is cached.
					LocalCache.put("APP_A1", arr);
					AppLogger.log("<<< get Appli list (APP_A1)");

					if (callback != null) {
						callback.onResult(arr);
					}
				} catch (JSONException e) {
					if (callback != null) {
						callback.onError(e);
					}
				}
			}

			@Override
			protected void onJsonFailure(Throwable error, JSONObject errorResponse) {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
	}

	/**
	 * Appliアプリの外部ストレージにあるADIDキャッシュを全削除
	 */
	public void clearStaleAdids() {
		// Errors from fetching the list are only logged. A list entry without default_package is
		// skipped, and the remaining entries are still processed.
		fetchAppliList(new ResultCallback() {

			@Override
			public void onError(Throwable throwable) {
				AppLogger.logException(throwable);
			}

			@Override
			public void onResult(Object result) {
				if (result instanceof JSONArray) {

					final JSONArray arr = (JSONArray) result;
					for (int i = 0; i < arr.length(); ++i) {
						try {
							JSONObject obj = arr.getJSONObject(i);
							// 個々のappliパッケージ名を取得
							String packageName = obj.getString("default_package");

							// キャッシュを削除 (他の端末のデバイスIDが記録されたファイルも含む)
							deleteAdidFile(packageName);
						} catch (Exception e) {
							AppLogger.logException(e);
						}
					}
				}
			}
		});
	}

	/**
	 * Appliアプリ群の外部ストレージ内のADID情報を検索する。
	 * @param callback ADIDを取得できた場合はその値を引数として呼び出す。取得できなかった場合は引数がnullで callback が呼び出される。
	 */
	public void searchAdid(final ResultCallback callback) {
		// The callback gets onResult(String[] {adid, comeFrom}) when a file is found,
		// onResult(null) when none is, or onError when the list fetch fails.
		fetchAppliList(new ResultCallback() {

			@Override
			public void onError(Throwable throwable) {
				AppLogger.logException(throwable);
				if (callback != null) {
					callback.onError(throwable);
				}
			}

			@Override
			public void onResult(Object result) {
				if (result instanceof JSONArray) {

					final JSONArray arr = (JSONArray) result;
					// Collects {appli_id, default_package} pairs. Entries missing either field are
					// logged and left out.
					List<String[]> obtainAdidFrom = new ArrayList<String[]>();
					for (int i = 0; i < arr.length(); ++i) {
						try {
							JSONObject obj = arr.getJSONObject(i);
							// 個々のappliアプリのappli_id、を取得
							obtainAdidFrom.add(new String[] {
									obj.getString("appli_id"),
									obj.getString("default_package") });
						} catch (Exception e) {
							AppLogger.logException(e);
						}
					}

					// 外部ストレージの ADID 情報を読み出す。
					AppLogger.log("### Searching ADID from ExternalStorage.");
					String[] adidArray = null;
					for (String[] item : obtainAdidFrom) {
						// Packages are tried in list order, and the first match wins. Only
						// default_package (item[1]) is used to find the file.
						if ((adidArray = readAdidFile(item[1])) != null) {
							break;
						}
					}

					// 結果をコールバック
					if (adidArray != null) {
						// adidArray[1] is the comeFrom field and may be null.
						AppLogger.log("### found (" + adidArray[0] + "/" + adidArray[1] + ")");
						if (callback != null) {
							callback.onResult(adidArray);
						}
					} else {
						AppLogger.log("### not found.");
						if (callback != null) {
							callback.onResult(null);
						}
					}
				}
			}
		});
	}

	/**
	 * 与えられた ADIDの値を外部ストレージの指定ディレクトリに記録する。
	 * @param adid 保存したい ADID
	 * @param comeFrom ログに出力する文字列
	 */
	public void saveAdid(String adid, String adflag, String deviceId, String comeFrom) {

		// The deviceId passed here is written unchanged. readAdidFile accepts the file only if it
		// equals AppConfig.getDeviceId().
		writeAdidFile(adid, adflag, deviceId, comeFrom);
	}
}
