/*
 * Keeps a local log of usage records and uploads it to the license server. Each record is one JSON
 * line with a sequence number, a status and a timestamp. The log lives in an InMemoryFile that is
 * loaded at startup from chunks in lib/cfusion-ua.jar and, outside Lambda, written back to the jar
 * on every save. recordUsage appends lines. uploadPending first asks the server for its last
 * sequence number, then sends records in batches of 10 and renumbers them when needed. When
 * logging is enabled, an unreachable server starts a grace period and any reply clears it.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.pojo.UsageDataModel;
import coldfusion.license.LicenseIdentity;
import coldfusion.license.UsageAnalytics.UsageMarkerFiles;
import coldfusion.log.CFLogs;
import coldfusion.serverless.InMemoryFile;
import coldfusion.serverless.InMemoryOutputStream;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UsageLogger {
  /**
   * firstSeqNo and lastSeqNo mirror the no values on the log's first and last lines and are
   * reloaded by loadUsageState. serverSeqNo is the last number the server reported.
   */
  private long firstSeqNo = 0L;
  private long lastSeqNo = 0L;
  private long serverSeqNo = 0L;

  private Path logPath = null;
  private static UsageLogger instance = null;
  private InMemoryFile logFile = null;
  private File jarFile = null;
  /**
   * False when no jar existed at startup, which makes the next upload renumber every record; a
   * successful upload sets it true.
   */
  private Boolean fileExists = false;

  private String identifier = null;
  private String identifier2 = null;
  private String jarPath = null;
  private Boolean enabled = false;
  /**
   * The grace period length in minutes; 21600 minutes is 15 days.
   */
  private long graceMinutes = 21600;

  private UsageLogger(String path, Boolean enabled) {
    // The minutes property is read only when the trimmed override token matches exactly. It must
    // then hold an integer, because Integer.valueOf throws otherwise and the constructor fails.
    if (
      System.getProperty("coldfusion.graceTime.overrideToken") != null &&
      System.getProperty("coldfusion.graceTime.overrideToken")
        .trim()
        .equals("GRACE_TIME_OVERRIDE_TOKEN_PLACEHOLDER")
    ) {
      this.graceMinutes =
        Integer.valueOf(
            System.getProperty("coldfusion.license.graceTimeInMinutes")
          );
    }

    this.logPath =
      Paths.get(
        path + File.separator + "logs" + File.separator + "licUsage.log"
      );

    this.jarPath =
      path + File.separator + "lib" + File.separator + "cfusion-ua.jar";
    this.enabled = enabled;

    // initJarFile must run first, because it creates logFile, which loadUsageState reads.
    initJarFile();
    loadUsageState();
  }

  /**
   * The first call with a non-null path creates the instance, and later paths are ignored. A
   * non-null enabled updates the flag on every call. Returns null until some call has passed a
   * path.
   */
  public static UsageLogger getInstance(String path, Boolean enabled) {
    if (null == instance && path != null) instance =
      new UsageLogger(path, enabled);

    if (null != enabled && instance != null) instance.setEnabled(enabled);
    return instance;
  }

  public Boolean isEnabled() {
    return this.enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Creates logFile only once. When the jar exists, each chunk is stripped of its first and last
   * character, unescaped from Java escapes, and the pieces are joined into the log. Exceptions are
   * swallowed.
   */
  private void initJarFile() {
    this.jarFile = new File(this.jarPath);

    ResourceLoader resLoader = new ResourceLoader();
    String[] data = resLoader.readChunks("", this.jarPath);

    if (this.logFile == null) {
      try {
        this.logFile = new InMemoryFile(this.logPath.toString(), this.jarFile);
        if (this.jarFile.exists()) {
          fileExists = true;

          StringBuilder logBuilder = new StringBuilder();
          for (String str : data) {
            logBuilder.append(
                StringEscapeUtils.unescapeJava(str.substring(1, str.length() - 1))
              );
          }

          byte[] b = logBuilder.toString().getBytes(StandardCharsets.UTF_8);

          InMemoryOutputStream stream = new InMemoryOutputStream(this.logFile);

          stream.write(b);
          stream.close();
        } else {
          fileExists = false;
        }
      } catch (Exception e) {}
    }
  }

  /**
   * With a single line, firstSeqNo and lastSeqNo both come from that line. An empty log leaves
   * both unchanged, while any read or parse failure resets both to 0.
   */
  private void loadUsageState() {
    try {
      String data = new String(
        this.logFile.read(),
        StandardCharsets.UTF_8
      );

      Scanner scanner = new Scanner(data);
      String line = null;
      ObjectMapper objectMapper = new ObjectMapper();

      if (scanner.hasNextLine()) {
        line = scanner.nextLine();
        JsonNode node = objectMapper.readTree(line);
        if (node.hasNonNull("no")) {
          this.firstSeqNo = node.get("no").longValue();
          if (this.firstSeqNo < 0L) this.firstSeqNo = 0L;
        }
      }

      while (scanner.hasNextLine()) line = scanner.nextLine();

      if (line != null) {
        JsonNode lastNode = objectMapper.readTree(line);
        if (lastNode.hasNonNull("no")) this.lastSeqNo = lastNode.get("no").longValue();
      }
      scanner.close();
    } catch (Exception exception) {
      firstSeqNo = 0L;
      lastSeqNo = 0L;
    }

    if (firstSeqNo < 0L) firstSeqNo = 0L;
    if (lastSeqNo < 0L) lastSeqNo = 0L;
  }

  /**
   * A null reply returns false and, when enabled, starts a grace period ending graceMinutes from
   * now; with the default that adds 21600 × 60000 = 1,296,000,000 ms. Any reply clears an active
   * grace marker and stores data.seq. Exceptions in the block are swallowed and the method still
   * returns true.
   */
  private Boolean reportUsage() {
    if (identifier == null || identifier2 == null) {
      LicenseIdentity identity = new LicenseIdentity();
      identifier = identity.getIdentifier();
      identifier2 = identity.getSecondaryIdentifier();
    }

    ObjectMapper objectMapper = new ObjectMapper();
    Map<String, String> queryParams = new HashMap<>();

    try {
      queryParams.put("identifier", identifier);
      queryParams.put("identifier_2", identifier2);
      queryParams.put(
        "requestId",
        UUID.randomUUID().toString().toUpperCase()
      );

      String response = new LicenseServerClient()
        .executeGet("v1/usage", queryParams);

      String basePath = Paths.get(this.jarPath).getParent().toString();

      if (response == null) {
        if (this.enabled) UsageMarkerFiles.startGracePeriod(basePath,
          Instant.now().toEpochMilli() + TimeUnit.MINUTES.toMillis(graceMinutes)
        ); return false;
      } else if (
        this.enabled && (UsageMarkerFiles.isGracePeriodActive() || UsageMarkerFiles.hasGraceMarker(basePath))
      ) UsageMarkerFiles.clearGraceMarker(basePath);

      try {
        JsonNode node = objectMapper.readTree(response);

        if (node.hasNonNull("data")) {
          if (node.get("data").hasNonNull("seq")) this.serverSeqNo =
            node.get("data").get("seq").asLong();
          CFLogs.LICENSINGDATA_LOG.debug(
            RB.getString(
              LicenseIdentity.class,
              "LicenseDataLog.message.usage.serverSeqNo",
              node.get("data").get("seq").asLong()
            )
          );
        }
      } catch(IOException iox) {}
    } catch (Exception exception) {}
    return true;
  }

  /**
   * Increments first, so after a log ending at 7 the new record is written as 8.
   */
  public void recordUsage(String status) {
    this.lastSeqNo += 1L;
    appendRecord(status, this.lastSeqNo);
  }

  /**
   * Renumbers every record after serverSeqNo when the server is ahead of the local count or no jar
   * existed at startup. Otherwise it sends only the records above serverSeqNo. Returns true
   * whenever the server answered, even if batches failed.
   */
  public boolean uploadPending() {
    if (reportUsage()) {
      String data = new String(this.logFile.read(), StandardCharsets.UTF_8);
      if (this.serverSeqNo > this.lastSeqNo || !this.fileExists) {
        if (uploadRecords(data, true)) if (!this.fileExists)
          this.fileExists = true;
      } else if (uploadRecords(data, false) && !this.fileExists) this.fileExists =
        true;
      return true;
    }
    return false;
  }

  /**
   * Rewrites the whole log plus one new JSON line, adding a separator unless the log was empty.
   * Failures are only logged at debug level, and the method returns true either way.
   */
  private boolean appendRecord(String state, long no) {
    try {
      StringBuilder sb = new StringBuilder();
      String sbInternal;

      if (this.logFile.read() != null) {
        sbInternal = new String(this.logFile.read(), StandardCharsets.UTF_8);
        sb.append(sbInternal);
      } else sbInternal = new String();

      UsageDataModel obj = new UsageDataModel();

      obj.setNo(no);
      obj.setStatus(state);
      obj.setTimestamp(Long.toString(Instant.now().toEpochMilli()));

      if (!sbInternal.isEmpty()) sb.append(System.lineSeparator());
      sb.append(new JSONObject(obj).toString());

      saveLocalLog(sb.toString());
    } catch (Exception exception) {
      CFLogs.LICENSINGDATA_LOG.debug(
        RB.getString(LicenseIdentity.class, "LicenseDataLog.message.usage.errorLocalLogging")
      );
    }
    return true;
  }

  /**
   * counter starts at serverSeqNo, and the log is rebuilt in sb; blank lines and lines without no
   * are dropped from it. Without rehash, lines at or below counter are kept but not sent, and
   * higher ones are sent unchanged. With rehash, every record is renumbered from counter+1 and
   * sent, so with serverSeqNo 5, records 1, 2 and 3 become 6, 7 and 8. Sent records stay in the
   * log. A parse error returns false before anything is saved.
   */
  private Boolean uploadRecords(String records, Boolean rehash) {
    StringBuilder sb = new StringBuilder();
    Long counter = this.serverSeqNo;
    JSONArray recordsArray = new JSONArray();
    Boolean batchStatus = true;

    try {
      Scanner scanner = new Scanner(records);
      ObjectMapper objectMapper = new ObjectMapper();

      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        if (line.length() != 0) {
          UsageDataModel obj = objectMapper
            .readValue(line, UsageDataModel.class);

          if (obj.getNo() != null) {
            Long no = obj.getNo();
            if (no > counter || rehash) {
              if (rehash || no < counter) {
                obj.setNo(++counter);
                if (sb.length() != 0) sb.append(System.lineSeparator());
                sb.append(new JSONObject(obj).toString());
              } else {
                if (sb.length() != 0) sb.append(System.lineSeparator());
                  sb.append(line);
              }

              // Records are sent in batches of 10; after a failed batch nothing more is sent.
              if (batchStatus) {
                recordsArray.put(new JSONObject(obj));

                // A failed send clears batchStatus, so any later records are only kept locally.
                if (
                  recordsArray.length() == 10 || !scanner.hasNextLine()
                ) {
                  if (sendBatch(recordsArray)) recordsArray =
                    new JSONArray(); else batchStatus =
                    false;
                }
              }
            } else {
              if (sb.length() != 0) sb.append(System.lineSeparator());
                sb.append(line);
            }
          }
        }
      }
      scanner.close();

      // Reloading the sequence numbers keeps lastSeqNo in step with the renumbered log.
      saveLocalLog(sb.toString());
      loadUsageState();
      return true;
    } catch (Exception exception) {
      CFLogs.LICENSINGDATA_LOG.info(
        RB.getString(LicenseIdentity.class, "LicenseDataLog.message.usage.errorServerLogging")
      );
      return false;
    }
  }

  /**
   * Returns true only when the reply is non-null and parses as JSON. A null reply starts a grace
   * period only when enabled.
   */
  private boolean sendBatch(JSONArray usage) {
    ObjectMapper objectMapper = new ObjectMapper();
    JSONObject data = new JSONObject();
    JSONObject wrapper = new JSONObject();

    try {
      data.put("usage", usage);
      data.put("identifier", identifier);
      data.put("identifier_2", identifier2);
      data.put(
        "requestId",
        UUID.randomUUID().toString().toUpperCase()
      );
      wrapper.put("data", data);

      String response = new LicenseServerClient()
        .executePost("v1/usage", wrapper);

      String basePath = Paths.get(this.jarPath).getParent().toString();

      if (response != null) {
        if (
          this.enabled && (UsageMarkerFiles.isGracePeriodActive() || UsageMarkerFiles.hasGraceMarker(basePath))
        ) UsageMarkerFiles.clearGraceMarker(basePath);

        JsonNode node = objectMapper.readTree(response);

        if (
          node.hasNonNull("data") && node.get("data").hasNonNull("seq")
        ) CFLogs.LICENSINGDATA_LOG.debug(
          RB.getString(
            LicenseIdentity.class,
            "LicenseDataLog.message.usage.serverSeqNo",
            node.get("data").get("seq").asLong()
          )
        );
      } else {
        if (!this.enabled) return false;

        UsageMarkerFiles.startGracePeriod(basePath,
          Instant.now().toEpochMilli() + TimeUnit.MINUTES.toMillis(graceMinutes)
        );

        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * In a Lambda environment the in-memory log is the only copy. Elsewhere this deletes any plain
   * file at logPath, leaving jarFile pointing there, and writes the records into the jar in
   * chunks.
   */
  private void saveLocalLog(String records) {
    this.logFile.write(records.getBytes());

    if (ServerlessUtil.isLambdaEnv()) return;

    this.jarFile = new File(this.logPath.toString());

    if (this.jarFile.exists()) this.jarFile.delete();

    try {
      Path jarDirPath = Paths.get(this.jarPath).getParent();

      UsageLogUploader.writeChunks(
        1L,
        splitIntoChunks(records),
        jarDirPath.toString(),
        this.jarPath
      );
    } catch (Exception e) {
      CFLogs.LICENSINGDATA_LOG.debug(
        RB.getString(LicenseIdentity.class, "LicenseDataLog.message.usage.errorLocalLogging")
      );
    }
  }

  /**
   * 130000 characters give chunks of 60000, 60000 and 10000, and an empty string gives an empty
   * array.
   */
  private String[] splitIntoChunks(String originalString) {
    List<String> chunks = new ArrayList<>();
    Integer chunkSize = 60000;
    for (int i = 0; i < originalString.length(); i += chunkSize) {
      chunks.add(
        originalString.substring(i,
          Math.min(i + chunkSize, originalString.length())
        )
      );
    }

    return chunks.toArray(new String[chunks.size()]);
  }

  private void noOp() {}

  private void cleanup() {}

  private long getFirstSeqNo() {
    return this.firstSeqNo;
  }

  private long getLastSeqNo() {
    return this.lastSeqNo;
  }

  private Path getLogPath() {
    return this.logPath;
  }

  /**
   * Clears only the counters; the log keeps its records, so loadUsageState restores them.
   */
  private void resetSeqNos() {
    this.firstSeqNo = 0L;
    this.lastSeqNo = 0L;
  }
}
