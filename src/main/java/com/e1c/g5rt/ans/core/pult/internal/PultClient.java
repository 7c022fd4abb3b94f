/*
 * Sends feedback and platform statistics as JSON packets to the pult service over HTTP, hands user
 * statistics and actions to the PultGateway, and reports whether the service is reachable. Each
 * packet gets a header from the MessageHeaderBuilder and is posted to a URL that carries its id,
 * its packet number and an MD5 of the body. If the reply flags a duplicate id, the packet is sent
 * once more with a new id. Reachability is a cached GET of a check page, kept in static state
 * under one lock and refreshed at most every thirty minutes.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.pult.api.Actions;
import com.e1c.g5rt.ans.core.pult.api.Availability;
import com.e1c.g5rt.ans.core.pult.api.Feedback;
import com.e1c.g5rt.ans.core.pult.api.MessageHeaderBuilder;
import com.e1c.g5rt.ans.core.pult.api.PlatformStatistics;
import com.e1c.g5rt.ans.core.pult.api.PultException;
import com.e1c.g5rt.ans.core.pult.api.PultGateway;
import com.e1c.g5rt.ans.core.pult.api.PultMsgHeader;
import com.e1c.g5rt.ans.core.pult.api.Statistics;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.e1c.g5rt.ans.core.utils.TaggedValue;
import com.e1c.g5rt.appengine.ans.runtime.api.JobScheduler;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

public class PultClient implements com.e1c.g5rt.ans.core.pult.api.PultClient {

    private static final Logger LOG = LoggerFactory.getLogger(PultClient.class);

    private final ConnectionSettingsStorage settings;
    private final MessageHeaderBuilder headerBuilder;
    private final IHttpClient httpClient;
    private final DatabaseInfo database;
    private final JobScheduler jobScheduler;
    private final PultGateway statsSender;

    /**
     * Guards the static state below; that state is class-wide, so every PultClient instance sees
     * the same availability and check time.
     */
    private static final Lock STATE_LOCK = new ReentrantLock();
    private static Availability pultState = Availability.UNKNOWN;
    /**
     * Set while one thread pings the service, so other callers return the cached state instead of
     * starting a second check.
     */
    private static boolean checkInFlight = false;
    /**
     * Starts at the epoch, so the first getAvailability call always finds a check due.
     */
    private static Date lastCheck = new Date(0L);
    private static final long CHECK_INTERVAL_MS = 30 * 60 * 1000;

    /**
     * The ans.pult.url system property can override the service base URL; each instance derives
     * the packet and check-page URLs from it once.
     */
    private final String PULT_HOME_URL = System.getProperty("ans.pult.url", "https://feedback-service.example");
    private final String PACKET_URL = PULT_HOME_URL + "/pult/v1/packet/";
    private final String PULT_PAGE_URL = PULT_HOME_URL + "/check/pult.html";

    private final int TIMEOUT_SECONDS = 30;
    private final int MAX_WISH_LENGTH = 500;

    @Inject
    PultClient(ConnectionSettingsStorage settings,
               MessageHeaderBuilder pultHeaderBuilder,
               IHttpClient httpClient,
               DatabaseInfo database,
               JobScheduler jobScheduler,
               PultGateway statsSender)
    {
        this.settings = settings;
        this.headerBuilder = pultHeaderBuilder;
        this.httpClient = httpClient;
        this.database = database;
        this.jobScheduler = jobScheduler;
        this.statsSender = statsSender;
    }

    @Override
    @SneakyThrows
    public void sendFeedback(Feedback wishData) {
        // The length is checked before any header is built, so a rejected wish does not use up a
        // packet number. A null wish text fails here with a NullPointerException.
        if (wishData.wish.length() > MAX_WISH_LENGTH) {
            String err = "wish text is too long: " + wishData.wish.length() + ".  MAX_WITH_LENGTH = " + MAX_WISH_LENGTH;
            LOG.error(err);
            throw new PultException(err);
        }
        sendMessage(buildFeedbackMsg(wishData));
    }

    @Override
    public void sendStatistics(Statistics statistics) {
        if (!isSendingEnabled())
            return;

        statsSender.reportStatistics(jobScheduler, statistics);
    }

    @Override
    public void sendActions(Actions actions) {
        if (!isSendingEnabled())
            return;

        this.statsSender.reportActions(jobScheduler, actions);
    }

    @Override
    public synchronized void sendPlatformStatistics(PlatformStatistics platformStatistics) {
        // Each message builds a fresh header, which advances the persisted packet number even if
        // the post later fails.
        PultMsg msg = newMsg();
        msg.platformStatistics = platformStatistics;
        sendMessage(msg);
    }

    @Override
    public Availability getAvailability() {
        // First phase: under the lock, either return the cached state or claim the check. The
        // network call then runs without holding the lock.
        STATE_LOCK.lock();
        try {
            if (checkInFlight || !isCheckDue())
                return pultState;
            else
                checkInFlight = true;
        } finally {
            STATE_LOCK.unlock();
        }

        final boolean reachable = pingPult();
        STATE_LOCK.lock();
        try {
            checkInFlight = false;
            // lastCheck is stamped after the ping, so the next check is due 30 minutes after the
            // ping finished, not after it started.
            pultState = reachable ? Availability.AVAILABLE : Availability.NOT_AVAILABLE;
            lastCheck = new Date();
            return pultState;
        } finally {
            STATE_LOCK.unlock();
        }
    }

    @Override
    public boolean isSendingEnabled()  {

        // Sending requires a non-development build and the settings to allow it; availability
        // of the service is not checked.
        return !database.isDevBuild() && settings.isStatisticsSendingAllowed();
    }

    private boolean pingPult() {
        try {
            // Any completed response counts as reachable, whatever its status code. Only an
            // HttpClientException while executing or closing marks the service as not available;
            // other exceptions go to the outer catch, are logged and also give false.
            final IHttpRequest request = httpClient
                .withConnectionTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .createRequest("GET", PULT_PAGE_URL);
            try (ICloseableHttpResponse response = request.execute()) {
            } catch (HttpClientException e) {
                return false;
            }
            return true;
        } catch (Exception e1) {
            LOG.error("unknown send pult error", e1);
            return false;
        }
    }

    private boolean isCheckDue() {
        // A check is due only when strictly more than 1,800,000 ms have passed since the last
        // check.
        return new Date().getTime() - lastCheck.getTime() > CHECK_INTERVAL_MS;
    }

    private TaggedValue postPacket(PultMsg msg) throws IOException {

        String json = JsonUtils.toJson(msg);
        String hashStr = DataUtils.md5Hex(json + "<HASH_SALT>");
        StringBuilder url = new StringBuilder();
        url.append(PACKET_URL);
        // The URL is PACKET_URL followed by id/, pn/ and the hash; for example, id abc with packet
        // 5 ends in abc/5/ followed by the hex hash of the JSON plus the fixed suffix.
        url.append(msg.id).append("/");
        url.append(msg.pn).append("/");
        url.append(hashStr);

        try (ICloseableHttpResponse response = httpClient
                .withConnectionTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .createRequest("POST", url.toString())
                .setContent(json)
                .execute())
        {
            return new TaggedValue(response.getStatusCode(), response.getReason(), response.readBodyAsString());
        }
    }

    private void sendMessage(PultMsg msg) {
        try {
            final TaggedValue result = postPacket(msg);
            if (!isSuccess(result)) {
                LOG.error("pult response error: " + result.getBody());
                throw new RuntimeException(result.getBody());
            }

            // On a reported id collision, the builder makes and persists a new id, and the same
            // message, with its packet number unchanged, is posted once more.
            boolean clientIdCollision = JsonUtils.fromString(result.getBody(), FoundCopyResponse.class).foundCopy;
            if (clientIdCollision) {
                msg.id = headerBuilder.buildId(settings);
                postPacket(msg);
            }

        } catch (IOException e1) {
            // An IOException from posting is logged and rethrown as an unchecked exception that
            // carries only its message.
            LOG.error("unknown json parse error", e1);
            throw new RuntimeException(e1.getMessage());
        }
    }

    private PultMsg buildFeedbackMsg(Feedback wishData) {
        PultMsg packet = newMsg();
        packet.wishList = wishData;
        return packet;
    }

    private PultMsg newMsg() {
        PultMsgHeader header = headerBuilder.buildHeader(settings, database);
        return new PultMsg(header);
    }

    private boolean isSuccess(TaggedValue result) {
        // Success means any 2xx status, such as 200 or 204; 199 and 300 both fail.
        int statusCode = result.getStatusCode();
        return statusCode >= 200 && statusCode < 300;
    }
}
