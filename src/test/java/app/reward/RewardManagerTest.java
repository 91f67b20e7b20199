/*
 * Checks RewardManager against the server requests it produces: batching of installed app ids, a
 * one-time install post, and the mapping of failed install answers to ErrorCode messages.
 */
package app.reward;

import static hostapp.HostAppExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import adservice.AdServiceStandIn;
import hostapp.HostAppExample;
import hostapp.HostAppExample.Answers;
import jp.valdelix.sdk.common.ErrorCode;
import testhost.HostedTest;

public class RewardManagerTest extends HostedTest {

    @Test
    public void reportInstalledAppsPostsTheInstalledIdsTenAtATime() throws Exception {
        // Ten packages, numbered 03 to 12, are put on the device, and ad tracking is limited, yet
        // the report must still be posted.
        HostAppExample.playDevice(service, IntStream.rangeClosed(3, 12)
                .mapToObj(i -> String.format("com.example.app%02d", i)).toArray(String[]::new));
        limitAdTracking(true);
        RewardManager reward = new RewardManager();
        Answers answers = new Answers();
        reward.fetchAppInfo(answers);
        // The report is made only after fetchAppInfo has answered.
        answers.next();

        reward.reportInstalledApps();
        idleUntil(() -> received("/reward/r8").size() == 2, 30);
        List<String> reported = new ArrayList<>();
        // Gathers each post's appli_id_list entries, sorted within the post, in the order the
        // posts arrived.
        for (AdServiceStandIn.Received batch : received("/reward/r8"))
            reported.addAll(batch.params.entrySet().stream().filter(e -> e.getKey().startsWith("appli_id_list["))
                    .map(e -> e.getKey() + "=" + e.getValue()).sorted().collect(Collectors.toList()));
        // There are twelve ids in two posts. The first post holds indices 0 to 9, with APP210 at
        // 9, and the second restarts at 0 with APP211 and APP212.
        assertEquals(12, reported.size());
        assertTrue(reported.subList(0, 10).contains("appli_id_list[9]=APP210"));
        assertEquals(List.of("appli_id_list[0]=APP211", "appli_id_list[1]=APP212"), reported.subList(10, 12));
        // Neither /reward/ra1 nor /reward/ra3 is sent in this flow.
        assertTrue(received("/reward/ra1").isEmpty() && received("/reward/ra3").isEmpty());
    }

    @Test
    public void theInstallIsPostedOnceForItsCampaign() throws Exception {
        RewardManager reward = new RewardManager();
        Answers answers = new Answers();
        reward.postApplicationInstall(answers);
        // A null answer means success; the repeat call also answers null but posts nothing.
        assertNull(answers.next());
        reward.postApplicationInstall(answers);
        assertNull(answers.next());
        assertEquals(1, received("/reward/r1").size());
    }

    @Test
    public void theInstallPostsErrorsMapToErrorCodes() throws Exception {
        RewardManager reward = new RewardManager();
        Answers answers = new Answers();
        // Each row gives the error_code and kind the server answers with, and the ErrorCode whose
        // message the callback must receive.
        Object[][] cases = {
                {"202400001", "other", ErrorCode.VALDELIX_APPLICATION_NOT_FOUND},
                {"999999999", "other", ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR},
                {"200000000", "authorization", ErrorCode.VALDELIX_AUTH_LOGIN_ERROR},
                {"200000000", "parameter_error", ErrorCode.VALDELIX_PARAMETER_ERROR},
                {"200000000", "other", ErrorCode.VALDELIX_UNEXPECTED_ERROR}};
        for (Object[] answer : cases) {
            // The failure applies to the next /reward/r1 answer only. Since every case posts
            // again, a failed install is not remembered as sent.
            service.answerNext("/reward/r1", AdServiceStandIn.json("{\"status\":false,\"error_code\":\"" + answer[0] + "\",\"kind\":\"" + answer[1] + "\"}"));
            reward.postApplicationInstall(answers);
            assertEquals(((ErrorCode) answer[2]).getMessage(), ((Throwable) answers.next()).getMessage());
        }
    }
}
