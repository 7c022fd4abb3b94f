/*
 * Builds pult message headers and keeps the identity data they carry: a replaceable packet id, a
 * constant id and a packet counter. Each of these is read from ConnectionSettingsStorage on first
 * use, cached in the instance, and written back whenever it changes. The public methods are
 * synchronized, so concurrent headers from this instance get distinct numbers.
 */
package com.e1c.g5rt.ans.core.pult.internal;

import com.e1c.g5rt.ans.core.database.api.DatabaseInfo;
import com.e1c.g5rt.ans.core.pult.api.MessageHeaderBuilder;
import com.e1c.g5rt.ans.core.pult.api.PultMsgHeader;
import com.e1c.g5rt.ans.core.settings.api.ConnectionSettingsStorage;
import com.e1c.g5rt.ans.core.utils.DataUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

public class PultHeaderBuilder implements MessageHeaderBuilder {

    /**
     * -1 means the counter is not yet loaded; the first header reads the stored counter, and each
     * header then increments it and saves it.
     */
    private long packetNumber = -1; // persistent
    private String packetId = null;
    private String constId = null;

    private final String application = "ans";

    private final String datePattern = "yyyy-MM-dd'T'HH:mm:ss"; // ISO_LOCAL_DATETIME time

    private final String versionPacket = "1.0.7.0";

    @Override
    public synchronized PultMsgHeader buildHeader(ConnectionSettingsStorage settings, DatabaseInfo database) {
        PultMsgHeader h = new PultMsgHeader();

        h.id = loadPacketId(settings);
        h.idConst = loadConstId(settings);
        h.application = application;
        h.applicationVersion = readAppVersion(database);
        h.pn = nextPacketNumber(settings);
        h.datePacket = formatDatePacket();
        h.versionPacket = versionPacket;

        return h;
    }

    @Override
    public synchronized String buildId(ConnectionSettingsStorage settings) {
        // Replaces the current id both in memory and in settings, so later headers from this
        // instance use the new value.
        packetId = UUID.randomUUID().toString();
        settings.setPultId(packetId);
        return packetId;
    }

    private long nextPacketNumber(ConnectionSettingsStorage settings) {

        // For example, a stored "41" gives packet 42 and saves "42". A non-numeric stored value
        // makes Long.parseLong throw, which aborts the header.
        if (packetNumber == -1) {
            // The packet counter is persisted in the settings' pult packet number; blank starts
            // from 0 so the first packet is 1.
            String nStr = settings.getPultPacketNumber();
            if (DataUtils.isBlank(nStr)) {
                packetNumber = 0;
            } else {
                packetNumber = Long.parseLong(nStr);
            }
        }
        packetNumber = packetNumber + 1;
        settings.setPultPacketNumber(Long.toString(packetNumber));
        return packetNumber;
    }

    private String loadPacketId(ConnectionSettingsStorage settings) {

        // A blank stored id is replaced by a fresh random UUID, which buildId also persists.
        if (packetId == null) {
            packetId = settings.getPultId();
            if (DataUtils.isBlank(packetId)) {
                packetId = buildId(settings);
            }
        }

        return packetId;
    }

    private String loadConstId(ConnectionSettingsStorage settings) {

        if (constId == null) {
            // The constant id is kept in the pult const id setting and generated once if blank.
            constId = settings.getPultConstId();
            if (DataUtils.isBlank(constId)) {
                constId = UUID.randomUUID().toString();
                settings.setPultConstId(constId);
            }
        }

        return constId;
    }

    private String formatDatePacket() {
        // Uses the system default zone; the pattern drops both the offset and the fractional
        // seconds.
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(datePattern, Locale.forLanguageTag("us-US"));
        return ZonedDateTime.now().format(dateFormat);
    }

    private String readAppVersion(DatabaseInfo infoBaseService) {

        String version = infoBaseService.getVersion();
        // Version is required; a null aborts header building.
        if (version == null) {
            throw new RuntimeException("To work with ExampleCorp pult application version is needed");
        }

        StringBuilder builder = new StringBuilder();
        // A fourth component is appended to the platform version; for example, 8.3.20 becomes
        // 8.3.20.0.
        builder.append(version).append(".0");
        return builder.toString();
    }
}
