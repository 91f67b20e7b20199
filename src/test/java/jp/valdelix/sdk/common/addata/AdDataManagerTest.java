/*
 * Tests AdDataManager's parsing of the ad data: a response missing a required list, an ad's date
 * window and movie link, and the check that keeps download paths relative and inside the cache.
 */
package jp.valdelix.sdk.common.addata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.addata.AdDataManager.AdItem;
import jp.valdelix.sdk.common.addata.AdDataManager.DownloadItem;
import testhost.HostedTest;

public class AdDataManagerTest extends HostedTest {

    /** The ad data (L14) as the stand-in serves it. */
    private static JSONObject adData() throws Exception {
        return new JSONObject(service.data("l14.json"));
    }

    @Test
    public void aResponseMissingARequiredListLeavesNoAds() throws Exception {
        JSONObject response = adData();
        response.remove("banner_display_status_list");
        Answers answers = new Answers();

        // A missing list makes parsing answer a JSONException and leaves no ads, not a partial
        // set.
        AdDataManager.parseAdResponse(response, answers);
        assertTrue(answers.next() instanceof JSONException);
        assertNull(AdDataManager.findAdByAppliId("APP101"));

        // A full response parsed afterwards parses normally and answers the JSONObject.
        AdDataManager.parseAdResponse(adData(), answers);
        assertTrue(answers.next() instanceof JSONObject);
        assertNotNull(AdDataManager.findAdByAppliId("APP101"));
    }

    @Test
    public void anAdShowsOnlyWithinItsDatesAndItsMovieLinkGivesTheQuery() throws Exception {
        JSONObject movieAd = adData().getJSONArray("list").getJSONObject(0);
        AdItem ad = new AdItem();
        assertTrue(ad.parse(movieAd));
        // The served movie ad is within its dates.
        assertTrue(ad.isActive(true));
        assertTrue(ad.extractQuery().startsWith("movie_url=" + service.baseUrl() + "/movie/ad101.mp4&"));
        assertEquals(service.baseUrl() + "/movie/ad101.mp4", ad.getMovieUrl());

        // Neither link begins with movie_url=: one has it after a ?, the other lacks the =, and
        // both give a null query and a null movie URL.
        for (String link : new String[] {service.baseUrl() + "/play?movie_url=a.mp4", "movie_url"}) {
            AdItem withoutPrefix = new AdItem();
            assertTrue(withoutPrefix.parse(adData().getJSONArray("list").getJSONObject(0).put("movie_url", link)));
            assertNull(withoutPrefix.extractQuery());
            assertNull(withoutPrefix.getMovieUrl());
        }

        // An end date in the past still parses but makes the ad inactive.
        movieAd.getJSONObject("external_ad_disp_mng").put("end_date", "2001-01-01 00:00:00");
        AdItem ended = new AdItem();
        assertTrue(ended.parse(movieAd));
        assertFalse(ended.isActive(true));
    }

    @Test
    public void aDownloadPathMustStayInsideTheCache() throws Exception {
        // A relative path is accepted, while an absolute path or one that climbs out with .. is
        // rejected.
        assertTrue(new DownloadItem().parse(new JSONObject().put("path", "templates/list.html")));
        assertFalse(new DownloadItem().parse(new JSONObject().put("path", "/data/list.html")));
        assertFalse(new DownloadItem().parse(new JSONObject().put("path", "templates/../../list.html")));
    }
}
