/*
 * Turns the server's ad and template JSON responses into static in-memory lists, stores each raw
 * response in LocalCache, and starts file downloads through FileCacheManager. parseAdResponse
 * fills the ad items, model settings, interstitial and location specs, recommend and targeting
 * info, and banner statuses, then requests banner images for active ads. parseTemplateResponse
 * fills the template list that downloadTemplates later fetches. All state is static and shared,
 * and the adParsed and templateParsed flags turn repeat parses into a null result until clearAll
 * resets them. loadLotteryData copies stored display and frequency counts onto whatever items are
 * already parsed, so it only has an effect after parseAdResponse.
 */
package jp.valdelix.sdk.common.addata;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import d.a.a.sdk.recommend.RecommendConfig;
import jp.valdelix.sdk.common.AppConfig;
import jp.valdelix.sdk.common.ErrorCode;
import jp.valdelix.sdk.common.LocalCache;
import jp.valdelix.sdk.common.PrefStore;
import jp.valdelix.sdk.common.SdkException;
import jp.valdelix.sdk.common.ad.AdType;
import jp.valdelix.sdk.common.http.ResultCallback;
import jp.valdelix.sdk.common.util.AppLogger;
import jp.valdelix.sdk.common.util.AppUtils;
import jp.valdelix.sdk.common.util.FileCacheManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdDataManager.java  JSONデータをクラス構造へ変換、保存、ステータス管理、リソース保持
 */
public class AdDataManager {

    // リソースcache時間
	private static long cacheTerm = 259200;
    /**
     * Evaluated once, when the class is first initialised, so it keeps whatever base URL AppConfig
     * returned at that moment. downloadVideoParts appends relative asset names to it.
     */
    public static final String imageBaseUrl = AppConfig.getInstance().getBaseUrl() + "/img/assets/";
    /**
     * These three start as the Japanese variants. downloadVideoParts overwrites them with English
     * ones when the device language is not "ja", and nothing here switches them back.
     */
    public static String backImageName = "media_player/back_ja.png";
    public static String downloadImageName = "media_player/dl_ja.png";
    public static String errorMessage = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";
    /**
     * Holds only the entries whose AdItem.parse returned true, in response order. clearAll empties
     * it, and findAdByAppliId depends on this order.
     */
    private static final List<AdItem> adItems = new ArrayList<>();
    private static final List<AdModelSetting> adModelSettings = new ArrayList<>();
    private static final List<BannerDisplayStatus> bannerStatuses= new ArrayList<>();
    private static final List<AdDisplaySpec> interstitialSpecs= new ArrayList<>();
    private static final List<AdLocationSpec> locationSpecs= new ArrayList<>();
    /**
     * Single shared instances that every parse mutates. clearAll empties their nested rating lists
     * rather than replacing the objects.
     */
    private static final RecommendInfo recommendInfo = new RecommendInfo();
    private static final TargetingInfo targetingInfo = new TargetingInfo();
    /**
     * Filled by parseTemplateResponse and consumed by downloadTemplates. Entries added before a
     * parse error stay here until clearAll.
     */
    private static final List<DownloadItem> templates = new ArrayList<>();
    /**
     * Only setLotteryLoaded sets this and only clearAll resets it. While it is true,
     * loadLotteryData returns without doing anything.
     */
    private static boolean lotteryLoaded = false;
    /**
     * Set before parsing starts. clearAll puts it back to false after a failed parse, so a later
     * response can be parsed again.
     */
    private static boolean adParsed = false;
    private static boolean templateParsed = false;
    /**
     * Keeps the last term string received, and the value survives across calls. A response without
     * the key therefore re-applies the previous server term.
     */
    private static String cacheTermText = "";

    /**
     * Reports through the callback in four ways: an SdkException for null input, onResult(null)
     * when data is already parsed, the same JSON object on success, and the JSONException itself
     * on a parse failure.
     */
    public static void parseAdResponse(JSONObject result, ResultCallback callback)
    {
        // This path leaves adParsed untouched, so a later call with real data still parses.
        if (result == null) {
            AppLogger.log("########## Error : parase L-14 jsonObject is null. ##########");
            callback.onError(new SdkException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        }
        // Here a null result means the data is already loaded, not that anything failed.
        if (adParsed) {
            AppLogger.log("########## parase L-14 jsonObject is parsed. ##########");
            callback.onResult(null);
            return;
        }
        adParsed = true;
        try {
            AppLogger.log("########## parase L-14 jsonObject start. ##########");
            if (result.has("ad_id")) {
                result.getString("ad_id");
            }
            if (result.has("NS")) {
                result.getString("NS");
            }
            if (result.has("self")) {
                result.getString("self");
            }
            if (result.has("country_code")) {
                result.getString("country_code");
            }
            // The term arrives as text. For example "3600" becomes cacheTerm 3600 and is also
            // passed to FileCacheManager as the file cache lifetime. A non-numeric value makes
            // Long.parseLong throw NumberFormatException, which the JSONException handler below
            // does not catch.
            if (result.has("update_term_format_second")) {
                cacheTermText = result.getString("update_term_format_second");
            }
            AppLogger.log("########## parase L-14 update_term_format_second: " + cacheTermText);
            if (!TextUtils.isEmpty(cacheTermText)) {
                AppLogger.log("########## CACHE TERM IN SECOND: " + cacheTermText);
                cacheTerm = Long.parseLong(cacheTermText);
                FileCacheManager.setCacheLifetime(cacheTerm);
            }
            // The raw response is stored under the current term before any list is read. A
            // response that fails later in this block has therefore already been cached, and
            // clearAll does not remove that entry.
            LocalCache.put("responseaddata_L14", result, cacheTerm);
            // getJSONArray and getJSONObject throw when a key is missing. This makes "list",
            // "ad_model_setting_list", "interstitial_spec_list", "recommend_info",
            // "targeting_info" and "banner_display_status_list" all required, and any one missing
            // sends control to the catch block.
            JSONArray list = result.getJSONArray("list");
            AppLogger.log("--------------------- list jsonObject ---------------------");
            // An entry whose parse returns false is skipped and the rest still load. Only
            // exceptions thrown at this level abort the whole response.
            for (int i = 0; i < list.length(); i++) {
                AdItem item = new AdItem();
                if (item.parse(list.getJSONObject(i)))
                    adItems.add(item);
            }
            JSONArray list2 = result.getJSONArray("ad_model_setting_list");
            AppLogger.log("--------------------- admodel jsonObject ---------------------");
            for (int k = 0; k < list2.length(); k++) {
                AdModelSetting item = new AdModelSetting();
                if (item.parse(list2.getJSONObject(k)))
                    adModelSettings.add(item);
            }
            // This value is an object that wraps two arrays, "ad_display_spec" and
            // "ad_location_display_spec", and both must be present.
            JSONObject interstitialSpecList = result.getJSONObject("interstitial_spec_list");
            AppLogger.log("--------------------- spec jsonObject ---------------------");
            JSONArray adSpec = interstitialSpecList.getJSONArray("ad_display_spec");
            for (int k = 0; k < adSpec.length(); k++) {
                AdDisplaySpec item = new AdDisplaySpec();
                if (item.parse(adSpec.getJSONObject(k)))
                    interstitialSpecs.add(item);
            }
            AppLogger.log("--------------------- location spec jsonObject ---------------------");
            JSONArray adSpecLoc = interstitialSpecList.getJSONArray("ad_location_display_spec");
            for (int k = 0; k < adSpecLoc.length(); k++) {
                AdLocationSpec item = new AdLocationSpec();
                if (item.parse(adSpecLoc.getJSONObject(k)))
                    locationSpecs.add(item);
            }
            AppLogger.log("--------------------- recommend_info jsonObject ---------------------");
            // The boolean results of these two parse calls are not checked. Parsing stops only if
            // getJSONObject itself throws.
            recommendInfo.parse(result.getJSONObject("recommend_info"));
            AppLogger.log("--------------------- targeting_info jsonObject ---------------------");
            targetingInfo.parse(result.getJSONObject("targeting_info"));
            JSONArray list3 = result.getJSONArray("banner_display_status_list");
            AppLogger.log("--------------------- banner jsonObject ---------------------");
            for (int k = 0; k < list3.length(); k++) {
                BannerDisplayStatus item = new BannerDisplayStatus();
                if (item.parse(list3.getJSONObject(k)))
                    bannerStatuses.add(item);
            }
            AppLogger.log("########## parase L-14 jsonObject end. ##########");
            // Runs after every list is filled, because it sorts interstitialSpecs and reads the
            // complete adItems list. The callback fires once the downloads have been requested,
            // and whether they have finished depends on FileCacheManager.
            downloadBannerFiles();
            callback.onResult(result);
        } catch (JSONException e) {
            AppLogger.log("########## Error : parase L-14 jsonObject error. ##########");
            AppLogger.logException(e);
            // Empties the partly filled lists, deletes the cache folder and resets all three
            // flags, so no half-parsed state remains before the error is reported.
            clearAll();
            callback.onError(e);
        }
    }

    /**
     * Uses the same null and already-parsed guards as parseAdResponse. On failure it resets only
     * its own flag and does not clear anything.
     */
    public static void parseTemplateResponse(JSONObject result, ResultCallback callback)
    {
        AppLogger.log("########## parase L-15 jsonObject start. ##########");
        if (result == null) {
            AppLogger.log("########## Error : parase L-15 jsonObject is null. ##########");
            callback.onError(new SdkException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        }
        if (templateParsed) {
            AppLogger.log("########## parase L-15 jsonObject is parsed. ##########");
            callback.onResult(null);
            return;
        }
        templateParsed = true;
        // Stored with the current cacheTerm. If this runs after parseAdResponse has applied a
        // server term, that term is used here; otherwise the field's initial value is used.
        LocalCache.put("templatedata_L15", result, cacheTerm);
        try
        {
            // toString(4) pretty-prints the JSON with an indent of four spaces and can also throw
            // JSONException, which ends up in the catch below.
            AppLogger.log("########## L-15 json : " + result.toString(4));
            JSONArray list = result.getJSONArray("list");
            for (int i = 0; i < list.length(); i++)
            {
                DownloadItem item = new DownloadItem();
                if (item.parse(list.getJSONObject(i)))
                    templates.add(item);
            }
            AppLogger.log("########## parse L-15 jsonObject end. ##########");
            callback.onResult(result);
        } catch (JSONException exception) {
            AppLogger.log("########## Error : parse L-15 jsonObject error. ##########");
            AppLogger.logException(exception);
            callback.onError(exception);
            // Templates added before the failing entry remain in the list. Because the flag is
            // cleared, a retry appends the parsed entries again unless clearAll runs first.
            templateParsed = false;
        }
    }

    public static boolean isLotteryLoaded() {
        return lotteryLoaded;
    }

    /**
     * One ad entry from the "list" array. Only the fields used for the active check, package and
     * launch lookup, movie URL extraction, poster download and banner file names are kept on the
     * object.
     */
    public static class AdItem
    {
        private int adId = 0;
        private String appliId = null;
        private String defaultPackage = null;
        private String launchClass = null;
        private boolean primary = false;
        private int adType = 0;
        /**
         * Written only by loadLotteryData, from the stored per-day counts whose ad_id and appli_id
         * both match this item.
         */
        private int displayCount;
        private String posterUrlRect = null;
        private String movieUrl = null;
        private String[] bannerUrls = null;
        private String[] bannerIconUrls = null;
        private String[] interstitialBannerUrls = null;
        private String[] movieUrls = null;
        private String[] posterUrlRects = null;
        private String[] movieEndImgUrls = null;
        /**
         * These arrays line up index by index with the matching URL arrays. Each entry is the last
         * path segment of the URL at the same index, and downloadBannerFiles uses it as the local
         * file name.
         */
        private String[] bannerIconFileNames = null;
        private String[] bannerFileNames = null;
        private String[] interstitialFileNames = null;
        /**
         * Both dates are compared to the current date and time as plain strings, so the lexical
         * order only matches the time order when they use the same format as AppUtils. An item
         * with no end_date keeps this empty default, which sorts below any non-empty current
         * timestamp, so the item is never active.
         */
        private String startDate = "";
        private String endDate = "";

        /**
         * Active means start < now <= end, with the start bound strict and the end bound
         * inclusive. Inside that window, an installed package makes the result equal to
         * installCheck and an uninstalled one gives true, so false excludes installed apps. Every
         * call in this file passes true.
         */
        public boolean isActive(boolean installCheck)
        {
            String nowDate = AppUtils.getCurrentDate();
            String nowTime = AppUtils.getTimestamp();
            String nowDateTime = nowDate + " " + nowTime;
            if ((    startDate.compareTo(nowDateTime) < 0) && (  endDate.compareTo(nowDateTime) >= 0))
            {
                if (AppUtils.isPackageInstalled(defaultPackage))
                    return installCheck;
            }
            else
            {
                AppLogger.log("ad_id " + adId + " : publication over");
                AppLogger.log("now : " + nowDateTime);
                AppLogger.log("start : " + startDate);
                AppLogger.log("end : " + endDate);
                return false;
            }

            return true;
        }

        public int getAdType() {
            return adType;
        }

        public String getDefaultPackage() {
            return defaultPackage;
        }

        public String getLaunchClass() {
            return launchClass;
        }

        /**
         * Reads the query returned by extractQuery, splits it on '&', and URL-decodes the text
         * after the first "movie_url=" marker as UTF-8. For example, the pair
         * "movie_url=abc%2Fv.mp4" gives "abc/v.mp4". It returns null when there is no query or no
         * pair contains the marker.
         */
        public String getMovieUrl()
        {
            String query = extractQuery();
            if (query == null)
                return null;

            String element [] = query.split("&");
            for (String value : element) {
                try {
                    int idx = value.indexOf("movie_url=");
                    if (idx >= 0) {
                        // Skips the ten characters of "movie_url=" itself. indexOf also matches
                        // the marker in the middle of a pair, and everything after the marker is
                        // taken.
                        idx = idx + 10;
                        if (idx > 0) {
                            String url = value.substring(idx);
                            url = URLDecoder.decode(url,	"utf-8");
                            AppLogger.log("getMovieUrl = " + url);
                            return url;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Expects movieUrl to be set, because contains on a null field throws. It returns the text
         * after the fixed scheme prefix, or null when the URL lacks "movie_url" or the prefix. For
         * example, the prefix followed by "movie_url=x" gives "movie_url=x".
         */
        public String extractQuery() {
            AppLogger.log("movie_url = " + movieUrl);
            String query = null;
            if (movieUrl.contains("movie_url")) {
                String prefix = "valdelix://ext-app:80/movie?";
                int index = movieUrl.indexOf(prefix);
                if (index >= 0)
                    query = movieUrl.substring(index + prefix.length());
                AppLogger.log("query = " + query);
            }
            return query;
        }

        /**
         * Returns false on any JSONException, such as a missing "external_ad_disp_mng" object or a
         * non-boolean "primary_flg", and parseAdResponse then drops the item.
         */
        public boolean parse(JSONObject element)
        {
            try {
                // optInt yields 0 when the value is not numeric, so a malformed id or type becomes
                // 0 instead of rejecting the item.
                if (element.has("ad_id"))
                    adId = element.optInt("ad_id");
                if (element.has("genre"))
                    element.getString("genre");
                if (element.has("title"))
                    element.getString("title");
                if (element.has("short_title"))
                    element.getString("short_title");
                if (element.has("country_code"))
                    element.getString("country_code");
                if (element.has("category_id"))
                    element.getString("category_id");
                if (element.has("appli_id"))
                    appliId = element.getString("appli_id");
                if (element.has("target_url"))
                    element.getString("target_url");
                if (element.has("banner_icon_url"))
                    element.getString("banner_icon_url");
                if (element.has("banner_url"))
                    element.getString("banner_url");
                if (element.has("interstitial_banner_url"))
                    element.getString("interstitial_banner_url");
                if (element.has("description"))
                    element.getString("description");
                if (element.has("introduction"))
                    element.getString("introduction");
                if (element.has("indicator"))
                    element.getString("indicator");
                if (element.has("carrier"))
                    element.getString("carrier");
                if (element.has("pay"))
                    element.getString("pay");
                if (element.has("default_scheme"))
                    element.getString("default_scheme");
                if (element.has("default_package"))
                    defaultPackage = element.getString("default_package");
                if (element.has("launch_class"))
                    launchClass = element.getString("launch_class");
                if (element.has("incentive_type"))
                    element.getString("incentive_type");
                if (element.has("read_flg"))
                    element.optInt("read_flg");
                if (element.has("primary_flg"))
                    primary = element.getBoolean("primary_flg");
                if (element.has("ad_type"))
                    adType = element.optInt("ad_type");
                if (element.has("poster_url_rect"))
                    posterUrlRect = element.getString("poster_url_rect");
                if (element.has("movie_url"))
                    movieUrl = element.getString("movie_url");
                if (element.has("movie_end_img_url"))
                    element.getString("movie_end_img_url");
                if (element.has("delete_flg"))
                    element.getString("delete_flg");
                if (element.has("popup_image_url"))
                    element.getString("popup_image_url");
                if (element.has("last_update"))
                    element.getString("last_update");
                if (element.has("entry_date"))
                    element.getString("entry_date");
                if (element.has("save_target_url"))
                    element.getString("save_target_url");
                if (element.has("rate"))
                    element.optDouble("rate");
                // Only a non-empty array replaces the null default. An empty list leaves the field
                // null, so downloadBannerFiles treats the ad as having no images of that kind.
                if (element.has("banner_url_list"))
                {
                    if (element.getJSONArray("banner_url_list").length() >= 1)
                    {
                        JSONArray list = element.getJSONArray("banner_url_list");
                        bannerUrls = new String[list.length()];
                        for (int j = 0; j < list.length(); j++)
                            bannerUrls[j] = list.getString(j);
                    }
                }
                if (element.has("banner_icon_url_list"))
                {
                    if (element.getJSONArray("banner_icon_url_list").length() >= 1)
                    {
                        JSONArray list = element.getJSONArray("banner_icon_url_list");
                        bannerIconUrls = new String[list.length()];
                        for (int j = 0; j < list.length(); j++)
                            bannerIconUrls[j] = list.getString(j);
                    }
                }
                if (element.has("interstitial_banner_url_list"))
                {
                    if (element.getJSONArray("interstitial_banner_url_list").length() >= 1)
                    {
                        JSONArray list = element.getJSONArray("interstitial_banner_url_list");
                        interstitialBannerUrls = new String[list.length()];
                        for (int j = 0; j < list.length(); j++)
                            interstitialBannerUrls[j] = list.getString(j);
                    }
                }
                if (element.has("movie_url_list"))
                {
                    if (element.getJSONArray("movie_url_list").length() >= 1)
                    {
                        JSONArray list = element.getJSONArray("movie_url_list");
                        movieUrls = new String[list.length()];
                        for (int j = 0; j < list.length(); j++)
                            movieUrls[j] = list.getString(j);
                    }
                }
                if (element.has("poster_url_rect_list"))
                {
                    if (element.getJSONArray("poster_url_rect_list").length() >= 1)
                    {
                        JSONArray list = element.getJSONArray("poster_url_rect_list");
                        posterUrlRects = new String[list.length()];
                        for (int j = 0; j < list.length(); j++)
                            posterUrlRects[j] = list.getString(j);
                    }
                }
                if (element.has("movie_end_img_url_list"))
                {
                    if (element.getJSONArray("movie_end_img_url_list").length() >= 1)
                    {
                        JSONArray list = element.getJSONArray("movie_end_img_url_list");
                        movieEndImgUrls = new String[list.length()];
                        for (int j = 0; j < list.length(); j++)
                            movieEndImgUrls[j] = list.getString(j);
                    }
                }
                // get ad image file names
                if (bannerIconUrls != null)
                {
                    bannerIconFileNames = new String[bannerIconUrls.length];
                    for (int l = 0; l < bannerIconUrls.length; l++)
                    {
                        // split drops trailing empty strings, so "a/b/c.png" gives "c.png" and
                        // "a/b/" gives "b".
                        String[] paths = bannerIconUrls[l].split("/");
                        bannerIconFileNames[l] = paths[paths.length - 1];
                    }
                }
                if (bannerUrls != null)
                {
                    bannerFileNames = new String[bannerUrls.length];
                    for (int l = 0; l < bannerUrls.length; l++)
                    {
                        String[] paths = bannerUrls[l].split("/");
                        bannerFileNames[l] = paths[paths.length - 1];
                    }
                }
                if (interstitialBannerUrls != null)
                {
                    interstitialFileNames = new String[interstitialBannerUrls.length];
                    for (int l = 0; l < interstitialBannerUrls.length; l++)
                    {
                        String[] paths = interstitialBannerUrls[l].split("/");
                        interstitialFileNames[l] = paths[paths.length - 1];
                    }
                }
                // Required: without this object the getJSONObject call throws and the whole item
                // is rejected. The publication window dates are the only values taken from it.
                JSONObject disp = element.getJSONObject("external_ad_disp_mng");
                if (disp.has("sort_no"))
                    disp.optInt("sort_no");
                if (disp.has("special_frame_flg"))
                    disp.optInt("special_frame_flg");
                if (disp.has("indicator"))
                    disp.getString("indicator");
                if (disp.has("start_date"))
                    startDate = disp.getString("start_date");
                if (disp.has("end_date"))
                    endDate = disp.getString("end_date");
                if (disp.has("indicator_start_date"))
                    disp.getString("indicator_start_date");
                if (disp.has("indicator_end_date"))
                    disp.getString("indicator_end_date");
                if (disp.has("indicator_status"))
                    disp.optInt("indicator_status");
                if (disp.has("targeting_disp_flg"))
                    disp.optInt("targeting_disp_flg");
                if (disp.has("withdrawal_disp_flg"))
                    disp.optInt("withdrawal_disp_flg");
                if (disp.has("movie_voice_flg"))
                    disp.optInt("movie_voice_flg");
                if (disp.has("ad_content_kind")) {
                    disp.optInt("ad_content_kind");
                }
            } catch (JSONException exception) {
                AppLogger.logException(exception);
                return false;
            }

            return true;
        }
    }

    /**
     * Keeps no fields. parse returns true unless a read raises JSONException, and parseAdResponse
     * keeps only the entries that return true.
     */
    public static class AdModelSetting
    {
        public boolean parse(JSONObject element)
        {
            try {
                if (element.has("ad_model"))
                    element.optInt("ad_model");
                if (element.has("ad_location"))
                    element.getString("ad_location");
                if (element.has("ad_type"))
                    element.optInt("ad_type");
                if (element.has("last_update"))
                    element.getString("last_update");
                if (element.has("delete_flg"))
                    element.optInt("delete_flg");
                if (element.has("entry_date"))
                    element.getString("entry_date");
                if (element.has("carrier"))
                    element.getString("carrier");
                if (element.has("category_id"))
                    element.getString("category_id");
                if (element.has("ad_model_setting_id"))
                    element.optInt("ad_model_setting_id");
            } catch (JSONException exception) {
                AppLogger.logException(exception);
                return false;
            }
            return true;
        }
    }

    /**
     * Keeps no fields. parse reports only whether the reads completed without JSONException.
     */
    public static class BannerDisplayStatus
    {
        public boolean parse(JSONObject element) {
            try {
                if (element.has("entry_date"))
                    element.getString("entry_date");
                if (element.has("category_id"))
                    element.getString("category_id");
                if (element.has("last_update"))
                    element.getString("last_update");
                if (element.has("delete_flg"))
                    element.optInt("delete_flg");
                if (element.has("ad_model"))
                    element.optInt("ad_model");
                if (element.has("mng_id"))
                    element.optInt("mng_id");
                if (element.has("status"))
                    element.optInt("status");
            } catch (JSONException exception) {
                AppLogger.logException(exception);
                return false;
            }
            return true;
        }
    }

    /**
     * Each parse appends to levelRatings rather than replacing it, so the list grows until
     * clearAll empties it.
     */
    public static class TargetingInfo
    {
        public boolean parse(JSONObject element)
        {
            try {
                if (element.has("targeting_flg"))
                    element.optInt("targeting_flg");
                if (element.has("find_flg"))
                    element.optInt("find_flg");
                if (element.has("display_flg"))
                    element.optInt("display_flg");
                if (element.has("level_rating_list"))
                {
                    JSONArray list = element.getJSONArray("level_rating_list");
                    AppLogger.log("--------------------- level_rating_list jsonObject ---------------------");
                    for (int j = 0; j < list.length(); j++)
                    {
                        LevelRatingInfo item = new LevelRatingInfo();
                        if (item.parse(list.getJSONObject(j)))
                            levelRatings.add(item);
                    }
                }
                // The nested object is parsed only when present and not JSON null. Its own boolean
                // result is not checked here.
                if (element.has("external_ad") && !element.isNull("external_ad"))
                {
                    externalAd.parse(element.getJSONObject("external_ad"));
                }
            } catch (JSONException e) {
                AppLogger.logException(e);
                return false;
            }
            return true;
        }

        /**
         * Declared after parse but created with the object. clearAll empties it directly from the
         * outer class.
         */
        private final List<LevelRatingInfo> levelRatings = new ArrayList<>();
        private final ExternalAdInfo externalAd = new ExternalAdInfo();
    }

    /**
     * Catches every Exception rather than only JSONException, so it reports false instead of
     * throwing for any failure inside.
     */
    public static class RecommendInfo
    {
        public boolean parse(JSONObject element) {
            try {
                if (element.has("use_rate_flg"))
                    element.optInt("use_rate_flg");
            } catch (Exception e) {
                AppLogger.logException(e);
                return false;
            }
            return true;
        }
    }

    public static class AdDisplaySpec
    {
        /**
         * The only value this class keeps. PriorityComparator reads it when downloadBannerFiles
         * sorts interstitialSpecs.
         */
        private int priority = 0;

        public boolean parse(JSONObject element)
        {
            try {
                if (element.has("max_display_count_total"))
                    element.optInt("max_display_count_total");
                if (element.has("last_update"))
                    element.getString("last_update");
                if (element.has("installed_ad_display_flg"))
                    element.optInt("installed_ad_display_flg");
                if (element.has("max_display_count_daily"))
                    element.optInt("max_display_count_daily");
                if (element.has("priority"))
                    priority = element.optInt("priority");
                if (element.has("ad_id_to"))
                    element.optInt("ad_id_to");
                if (element.has("entry_date"))
                    element.getString("entry_date");
                if (element.has("ad_type"))
                    element.optInt("ad_type");
            } catch (JSONException exception) {
                AppLogger.logException(exception);
                return false;
            }
            return true;
        }
    }

    /**
     * adType and adLocation together form the key that loadLotteryData matches against stored
     * "ad_location_data" to set frequencyCount.
     */
    public static class AdLocationSpec
    {
        private int adType = 0;
        /**
         * Set only by loadLotteryData, and it keeps its previous value when no stored entry
         * matches.
         */
        private int frequencyCount;
        private String adLocation = null;

        public boolean parse(JSONObject element)
        {
            try {
                if (element.has("frequency_m"))
                    element.optInt("frequency_m");
                if (element.has("entry_date"))
                    element.getString("entry_date");
                if (element.has("frequency_n"))
                    element.optInt("frequency_n");
                if (element.has("category_id"))
                    element.getString("category_id");
                if (element.has("last_update"))
                    element.getString("last_update");
                if (element.has("ad_type"))
                    adType = element.optInt("ad_type");
                if (element.has("ad_location"))
                    adLocation = element.getString("ad_location");
            } catch (JSONException exception) {
                AppLogger.logException(exception);
                return false;
            }
            return true;
        }
    }

    /**
     * Keeps no fields. It catches every Exception, so parse returns false instead of throwing.
     */
    public static class LevelRatingInfo
    {
        public boolean parse(JSONObject element)
        {
            try {
                if (element.has("ad_type"))
                    element.optInt("ad_type");
                if (element.has("rate"))
                    element.optDouble("rate");
            } catch (Exception e) {
                AppLogger.logException(e);
                return false;
            }
            return true;
        }
    }

    /**
     * Handles "level_rating_list" the same way TargetingInfo does, but into its own list, which
     * clearAll also empties.
     */
    public static class ExternalAdInfo
    {
        public boolean parse(JSONObject element)
        {
            try {
                if (element.has("find_flg"))
                    element.optInt("find_flg");
                if (element.has("display_flg"))
                    element.optInt("display_flg");
                if (element.has("level_rating_list"))
                {
                    JSONArray list = element.getJSONArray("level_rating_list");
                    AppLogger.log("--------------------- level_rating_list jsonObject ---------------------");
                    for (int j = 0; j < list.length(); j++)
                    {
                        LevelRatingInfo levelRatingInfo = new LevelRatingInfo();
                        if (levelRatingInfo.parse(list.getJSONObject(j)))
                            levelRatings.add(levelRatingInfo);
                    }
                }
            } catch (JSONException e) {
                AppLogger.logException(e);
                return false;
            }
            return true;
        }

        private final List<LevelRatingInfo> levelRatings = new ArrayList<>();
    }

    /**
     * Orders specs by ascending priority, so priorities 3, 1, 2 sort to 1, 2, 3. Integer.compare
     * avoids the overflow a subtraction could produce with extreme values.
     */
    public static class PriorityComparator implements Comparator<AdDisplaySpec>
    {
        @Override
        public int compare(AdDisplaySpec spec1,
                           AdDisplaySpec spec2) {
            return Integer.compare(spec1.priority, spec2.priority);
        }
    }

    /**
     * Picks one URL array per ad according to its type and skips unknown types, inactive ads and
     * ads without URLs. It then gathers each distinct URL once and fetches it into "res/" under
     * its last path segment.
     */
    public static void downloadBannerFiles()
    {
        List<String> bannerUrlsAll = new ArrayList<>();
        List<String> bannerFilesAll = new ArrayList<>();

        int l;

        // Collections.sort is stable, so specs with equal priority keep their parse order.
        if (interstitialSpecs.size() > 1)
            Collections.sort(interstitialSpecs, new PriorityComparator());

        for (int i = 0; i < adItems.size(); i++)
        {
            String[] bannerUrls = null;
            String[] bannerFiles = null;
            if (adItems.get(i).getAdType() == AdType.BANNER.getValue())
            {
                if (adItems.get(i).bannerUrls != null) {
                    bannerUrls = adItems.get(i).bannerUrls.clone();
                    // parse fills each file name array whenever it fills the matching URL array,
                    // so the file array is non-null here and has the same length.
                    bannerFiles = adItems.get(i).bannerFileNames.clone();
                }
            } else if (adItems.get(i).getAdType() == AdType.INTERSTITIAL.getValue())
            {
                if (adItems.get(i).interstitialBannerUrls != null) {
                    bannerUrls = adItems.get(i).interstitialBannerUrls.clone();
                    bannerFiles = adItems.get(i).interstitialFileNames.clone();
                }
            } else if (adItems.get(i).getAdType() == AdType.ICON.getValue())
            {
                if (adItems.get(i).bannerIconUrls != null) {
                    bannerUrls = adItems.get(i).bannerIconUrls.clone();
                    bannerFiles = adItems.get(i).bannerIconFileNames.clone();
                }
            } else continue;

            // The type check comes before isActive, so ads of other types are skipped without
            // logging a publication-over message.
            if (!adItems.get(i).isActive(true) || bannerUrls == null) continue;
            for (l = 0; l < bannerUrls.length; l++)
            {
                boolean alreadyListed = false;
                // A linear search over the URLs collected so far. When two ads share a URL, it is
                // fetched once under the first ad's file name.
                for (int k = 0; k < bannerUrlsAll.size(); k++)
                    if (bannerUrlsAll.get(k).equals(bannerUrls[l]))
                    {
                        alreadyListed = true;
                        break;
                    }
                if (!alreadyListed)
                {
                    bannerUrlsAll.add(bannerUrls[l]);
                    bannerFilesAll.add(bannerFiles[l]);
                }
            }
        }
        // Each distinct URL goes to "res/" plus its file name. Two different URLs with the same
        // last segment map to the same local path. Success does nothing further and failures are
        // only logged.
        for (l = 0; l < bannerUrlsAll.size(); l++)
        {
            /*
             * バナー画像ダウンロード
             */
            FileCacheManager.fetchFile(
                    bannerUrlsAll.get(l),
                    "res/" + bannerFilesAll.get(l), new FileCacheManager.CacheListener() {
                        @Override
                        public void onLoaded(String url, String filePath) {
                        }

                        @Override
                        public void onError(String url, Exception e) {
                            AppLogger.log("getFile Failed : " + url);
                            AppLogger.logException(e);
                        }
                    }
            );
        }
    }

    /**
     * Resets every parsed list, the nested rating lists, the cache folder and all three flags.
     * cacheTerm, the LocalCache entries, the display strings and the stored lottery preference are
     * left as they are.
     */
    public static void clearAll()
    {
        adItems.clear();
        adModelSettings.clear();
        interstitialSpecs.clear();
        bannerStatuses.clear();
        templates.clear();
        locationSpecs.clear();
        targetingInfo.levelRatings.clear();
        targetingInfo.externalAd.levelRatings.clear();
        deleteCacheFolder();
        lotteryLoaded = false;
        adParsed = false;
        templateParsed = false;
    }

    /**
     * Removes only the stored preference entry. Counts already copied onto adItems or
     * locationSpecs, and the lotteryLoaded flag, stay as they are.
     */
    public static void clearLotteryData()
    {
        PrefStore preferences = new PrefStore();
        preferences.attach(AppUtils.getPreferences(RecommendConfig.recommendType));
        preferences.remove("lotteryaddatakey");
    }

    /**
     * Calls init before reading the cache directory, the same order downloadTemplate uses.
     */
    public static void deleteCacheFolder()
    {
        FileCacheManager.init();
        deleteFolder(FileCacheManager.getCacheDir());
    }

    /**
     * Deletes depth-first: each subfolder's contents go before the subfolder itself, and the
     * folder at path is kept. It returns false only when listFiles gives null, which happens for a
     * missing path or one that is not a directory. Failed deletes are not reported.
     */
    public static boolean deleteFolder(String path) {
        File folder = new File(path);
        File files[] = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f.getPath());
                    f.delete();
                } else if (f.isFile()) {
                    f.delete();
                }
                AppLogger.log("delfile : " + f.getPath());
            }
            return true;
        } else {
            AppLogger.log("########## error: not exist folder. ##########");
            AppLogger.log("folder path : " + path);
            return false;
        }
    }

    /**
     * A file to fetch, holding a relative local path, a source URL and a status. The status goes
     * from NOT_DOWNLOAD to NOW_DOWNLOAD, then to DOWNLOADED on success or back to NOT_DOWNLOAD on
     * error.
     */
    static public class DownloadItem {
        enum DownloadStatus {
            NOT_DOWNLOAD(0),
            NOW_DOWNLOAD(1),
            DOWNLOADED(2);

            /**
             * Appears only in the log message printed when downloadTemplate skips an item.
             */
            private final int code;

            DownloadStatus(int code) {
                this.code = code;
            }
        }

        private String path = null;
        private String url = null;
        private DownloadStatus status = DownloadStatus.NOT_DOWNLOAD;

        public DownloadItem() {
        }

        public DownloadItem(String path, String fileName, String url) {
            this.path = path;
            this.url = url;
        }

        public DownloadStatus getStatus() {
            return status;
        }

        public void setStatus(DownloadStatus status) {
            this.status = status;
        }

        public String getPath() {
            return path;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Rejects the entry when the stored path is absolute or climbs out through "..". A missing
         * path passes this check and stays null.
         */
        public boolean parse(JSONObject element) {
            try {
                if (element.has("path"))
                    path = element.getString("path");
                if (element.has("file_name"))
                    element.getString("file_name");
                if (element.has("url"))
                    url = element.getString("url");
            } catch (JSONException exception) {
                AppLogger.logException(exception);
                return false;
            }
            if (!isRelativeCachePath(path)) {
                AppLogger.log("########## Error : invalid template path : " + path + " ##########");
                return false;
            }
            return true;
        }

        /**
         * null gives true, an absolute path gives false, and any segment exactly equal to ".."
         * gives false. So "tpl/a.html" passes, "../x" and "a/../b" fail, and "a/..b" passes
         * because "..b" is not "..".
         */
        private static boolean isRelativeCachePath(String value) {
            if (value == null)
                return true;
            if (new File(value).isAbsolute())
                return false;
            for (String part : value.split("/")) {
                if (part.equals(".."))
                    return false;
            }
            return true;
        }
    }

    /**
     * Collects the decoded movie URLs of active ads whose type is 5, with the HashSet removing
     * duplicates. It returns null rather than an empty set when nothing matches.
     */
    public static HashSet<String> collectMovieUrls(){
        // adItemsからmovieUrlのリストを抽出
        HashSet<String> movieUrls = new HashSet<>();
        for (int i = 0; i < adItems.size(); i++) {
            if (!adItems.get(i).isActive(true)
                    || adItems.get(i).getAdType() != 5)
                continue;
            String url = adItems.get(i).getMovieUrl();
            if (url != null)
                movieUrls.add(url);
        }
        if (movieUrls.size() <= 0) {
            AppLogger.log("########## Error : Not Match ad_type list num : num = " + movieUrls.size()) ;
            return null;
        }
        return movieUrls;
    }

    /**
     * Each URL is stored under "movie/" plus its last segment, so "a/b/clip.mp4" goes to
     * "movie/clip.mp4". Any exception here is only logged.
     */
    public static void downloadMovies() {
        HashSet<String> movieUrls = collectMovieUrls();
        try {
            // エラー
            if (movieUrls == null) {
                AppLogger.log("########## Error : movieUrls is null. ##########") ;
                return;
            }
            // ダウンロード処理
            for (String url : movieUrls) {
                // url を保存
                downloadTemplate(new DownloadItem("movie/" + url.substring(url.lastIndexOf("/") + 1), url.substring(url.lastIndexOf("/") + 1), url));
            }
        }
        catch (Exception e) {
            AppLogger.log("########## Error : getMovieData error. ##########");
            AppLogger.logException(e);
        }
    }

    /**
     * For example, matches A, B (primary) and C in list order give B, while matches A and C with
     * no primary give C. An empty or null id returns null without scanning.
     */
    public static AdItem findAdByAppliId(String appliId) {
        if (TextUtils.isEmpty(appliId))
            return null;
        // the primary entry wins, otherwise the last match is returned
        List<AdItem> sponsorFirstList = new ArrayList<>();
        for (AdItem ad: adItems) {
            if (appliId.equals(ad.appliId)) {
                sponsorFirstList.add(ad);
            }
        }
        AdItem adItem = null;
        for (AdItem ad: sponsorFirstList) {
            adItem = ad;
            if (ad.primary) {
                break;
            }
        }
        return adItem;
    }

    /**
     * Starts a fetch only for items in NOT_DOWNLOAD. The status becomes NOW_DOWNLOAD before the
     * request, so calls made while it is pending or after it succeeds do nothing. An error puts
     * the status back so a later call retries.
     */
    public static void downloadTemplate(final DownloadItem item)
    {
        FileCacheManager.init();
        if (FileCacheManager.getInstance() == null)
        {
            AppLogger.log("########## StorageFileManager not Initialize. ##########");
            return;
        }
        if (item.getStatus() != DownloadItem.DownloadStatus.NOT_DOWNLOAD)
        {
            AppLogger.log("########## getTemplateFile Status" + item.getStatus().code + " . ##########");
            return ;
        }
        item.setStatus(DownloadItem.DownloadStatus.NOW_DOWNLOAD);
        FileCacheManager.fetchFile(item.getUrl(), item.getPath(), new FileCacheManager.CacheListener() {
            @Override
            public void onLoaded(String url, String filePath) {
                AppLogger.log("getFile OK URL : " + url);
                AppLogger.log("getFile OK LOCAL : " + filePath);
                item.setStatus(DownloadItem.DownloadStatus.DOWNLOADED);
            }

            @Override
            public void onError(String url, Exception e) {
                AppLogger.log("getFile Failed : " + url);
                item.setStatus(DownloadItem.DownloadStatus.NOT_DOWNLOAD);
            }
        });
    }

    /**
     * Fetches the parsed templates in list order, and each item's own status prevents it from
     * being fetched twice.
     */
    public static void downloadTemplates() {
        if (templates.size() > 0) {
            for (int i = 0; i < templates.size(); i++) {
                downloadTemplate(templates.get(i));
            }
        }
        else
            AppLogger.log("########## no parse L-15 data. ##########");
    }

    /**
     * Six player images are fetched, each saved under its relative name with the URL formed from
     * imageBaseUrl plus that name. Every call creates fresh DownloadItems in NOT_DOWNLOAD, so
     * repeated calls request the files again.
     */
    public static void downloadVideoParts() {
        try {
            AppLogger.log("########## getVideoParts start. ##########");
            // check ja or en
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? AppConfig.getContext().getResources().getConfiguration().getLocales().get(0)
                    : AppConfig.getContext().getResources().getConfiguration().locale).getLanguage().equals("ja")) {
                backImageName = "media_player/back_en.png";
                downloadImageName = "media_player/dl_en.png";
                errorMessage = "An error occurred\n\n\nduring video playback.";
            }
            // set template
            String urlDict[] = {
                    backImageName,
                    downloadImageName,
                    "media_player/play.png",
                    "media_player/stop.png",
                    "media_player/sound_off.png",
                    "media_player/sound_on.png"};

            // set template parts info
            for (int i = 0; i < urlDict.length; i++) {
                String fileName = urlDict[i];
                downloadTemplate(new DownloadItem(fileName, fileName.substring(fileName.lastIndexOf("/") + 1), imageBaseUrl + fileName));
            }

            AppLogger.log("########## getVideoParts end. ##########");
        }
        catch (Exception e) {
            AppLogger.log("########## Error : getVideoParts error. ##########");
            AppLogger.logException(e);
        }
    }

    /**
     * Covers every parsed ad with a poster URL, whatever its active state. The poster is saved
     * under "res/" with its last path segment, the same folder the banner images use.
     */
    public static void downloadPosterImages() {
        try {
            AppLogger.log("########## getVideoPosterImages start. ##########");
            for (AdItem item : adItems) {
                if (TextUtils.isEmpty(item.posterUrlRect))
                    continue;
                String fileName = item.posterUrlRect.substring(item.posterUrlRect.lastIndexOf("/") + 1);
                downloadTemplate(new DownloadItem("res/" + fileName, fileName, item.posterUrlRect));
            }
            AppLogger.log("########## getVideoPosterImages end. ##########");
        }
        catch (Exception e) {
            AppLogger.log("########## Error : getVideoPosterImages error. ##########");
            AppLogger.logException(e);
        }
    }

    /**
     * Applies the stored per-day counts to the parsed items. It returns early when there is no
     * stored text, the text is at most one character long, or the data is already loaded. It does
     * not set lotteryLoaded itself.
     */
    public static void loadLotteryData() {
        PrefStore preferences = new PrefStore();
        preferences.attach(AppUtils.getPreferences(RecommendConfig.recommendType));

        String storedData = preferences.getString("lotteryaddatakey");
        if (storedData == null || storedData.length() <= 1 || isLotteryLoaded())
            return;
        AppLogger.log("########## Load Lottery Data : " + storedData);
        JSONObject jobject = null ;
        try {
            jobject = new JSONObject(storedData);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
        // Unparseable stored text is logged and left in place; only the date checks below remove
        // it.
        if (jobject == null) {
            AppLogger.log("########## Clear Lottery Data : null ");
            return;
        }
        try {
            // Data without a "date", or with a date other than today's, is removed from
            // preferences and nothing is applied.
            if (jobject.has("date")) {
                if (!jobject.getString("date").equals(AppUtils.getCurrentDate())) {
                    AppLogger.log("########## Clear Lottery Data : " + jobject.toString(4));
                    clearLotteryData() ;
                    return;
                }
            } else {
                AppLogger.log("########## Clear Lottery Data : " + jobject.toString(4));
                clearLotteryData() ;
                return;
            }
            AppLogger.log("########## Load Lottery Data : " + jobject.toString(4));
            // "ad_display_data" is required. If it is missing, the JSONException is logged and the
            // location counts below are not applied either.
            JSONArray jsonArray = jobject.getJSONArray("ad_display_data");
            for (int l = 0; l < jsonArray.length(); l++)
            {
                int adId = jsonArray.getJSONObject(l).optInt("ad_id");
                String appliId = jsonArray.getJSONObject(l).getString("appli_id");
                int displayCount = jsonArray.getJSONObject(l).optInt("display_cnt");
                for (int i = 0; i < adItems.size(); i++) {
                    // String.valueOf turns a null appliId into the text "null", so the comparison
                    // never throws. An item without appli_id matches only a stored "null".
                    if (adItems.get(i).adId == adId && appliId.equals(String.valueOf(adItems.get(i).appliId)))
                        adItems.get(i).displayCount = displayCount;
                }

            }
            // This part is optional. A matching spec gets its frequencyCount, and specs with no
            // stored entry keep their previous value.
            if (jobject.has("ad_location_data"))
            {
                JSONArray jsonArray2 = jobject.getJSONArray("ad_location_data");
                for (int l = 0; l < jsonArray2.length(); l++)
                {
                    int adType = jsonArray2.getJSONObject(l).optInt("ad_type");
                    String adLoc = jsonArray2.getJSONObject(l).getString("ad_location");
                    int freCnt = jsonArray2.getJSONObject(l).optInt("frequency_cnt");
                    for (int i = 0; i < locationSpecs.size(); i++) {
                        if (locationSpecs.get(i).adType == adType && adLoc.equals(locationSpecs.get(i).adLocation))
                            locationSpecs.get(i).frequencyCount = freCnt;
                    }
                }
            }
        } catch (JSONException e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Removes the two raw responses stored by the parse methods. The in-memory lists and flags are
     * not touched.
     */
    public static void clearCacheFiles()
    {
        LocalCache.remove("responseaddata_L14");
        LocalCache.remove("templatedata_L15");
    }

    /**
     * The only way to set the flag. After this call, loadLotteryData does nothing until clearAll
     * resets it.
     */
    public static void setLotteryLoaded() {
        lotteryLoaded = true;
    }
}
