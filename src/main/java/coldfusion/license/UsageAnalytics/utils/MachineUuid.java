/*
 * Derives a machine identifier by hashing platform-specific hardware or instance identifiers with
 * DigestUtil.hash. computeUuid picks the source in order: cloud metadata through
 * CloudMetadataProbe, then the Docker container id, then the OS name (Windows WMI values, macOS
 * serial number, Linux machine id and product uuid, Solaris host id and zone). An unmatched OS or
 * a failed lookup leaves a fixed placeholder and logs an error. Shell commands go through
 * runCommand, which returns "" on an exception and "Err" on a non-zero exit. Each new instance
 * replaces the static state field, and each successful hash is also stored in the static
 * cachedUuid.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.SystemInfo;
import coldfusion.license.LicenseIdentity;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

public class MachineUuid {
  //last computed uuid
  private static String cachedUuid = null;
  /**
   * Placeholder returned when no identifier can be derived; computeUuid compares its result
   * against it to decide whether to log an error.
   */
  private static String unknownUuid = "000000000";

  public static String runCommand(String[] command) {
    String output = "";
    Process proc;
    int exit = -1;
    try {
      //the command's standard output is drained on a separate thread before waiting for it
      proc = Runtime.getRuntime().exec(command);
      OutputCollector collector = new OutputCollector(proc.getInputStream());
      Thread thread = new Thread(collector);
      thread.start();
      // The collector thread is joined before waitFor, so the command's output is read while the
      // process runs.
      thread.join();

      proc.waitFor();
      exit=proc.exitValue();
      output = collector.getOutput();
    } catch (Exception e) {
      return "";
    }
    // Callers receive "Err" as ordinary text, e.g. linuxUuid rejects it because its 3 characters
    // are not 32.
    if (exit != 0){
      return "Err";
    }
    return output;
  }

  public static CloudMetadataProbe state;

  public MachineUuid(){
    // Each new instance replaces the shared static probe.
    state = new CloudMetadataProbe();
  }

  public CloudMetadataProbe getState(){
    return state;
  }

  public String computeUuid() {
    String uuid = unknownUuid;
    // Upper-casing os.name makes the prefix checks below case-insensitive.
    String target = System.getProperty("os.name").toUpperCase();
    if (getState().detectCloud()) {
      // In the cloud case only the instance id is hashed; the cloud type name is only checked.
      uuid = hashFor(state.getCloudTypeName(), state.getInstanceId());
    } else if (SystemInfo.isRunningInsideDocker()){
      uuid = dockerUuid();
    } else if (target.startsWith("WINDOWS")) {
      uuid = windowsUuid();
    } else if (target.startsWith("MAC")) {
      uuid = macUuid();
    } else if (target.startsWith("LINUX")) {
      uuid = linuxUuid();
    } else if (target.startsWith("SOLARIS") || target.startsWith("SUNOS")) {
      uuid = solarisUuid();
    }
    if (uuid.equalsIgnoreCase(unknownUuid)){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidError"));
    }
    return uuid;
  }

  public String windowsUuid() {
    String diskdriveId = queryWmi("diskdrive", "SerialNumber");
    String cpuArchi = queryWmi("cpu", "Architecture");
    String cpuLevel = queryWmi("cpu", "Level");
    String cpuRev = queryWmi("cpu", "Revision");
    String puuid = queryWmi("CSProduct", "UUID");
    try{
      // The five WMI values are joined with dots, so a value that could not be read becomes an
      // empty field between two dots.
      cachedUuid = DigestUtil.hash(diskdriveId + "." + cpuArchi + "." + cpuLevel + "." + cpuRev + "." + puuid);
    } catch (Exception e){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
      return unknownUuid;
    }
    return cachedUuid;
  }

  public String queryWmi(String namespace, String property) {
    String result = "";
    try{
      String output = runCommand(new String[]{"wmic", namespace, "get", property});
      final Scanner sc = new Scanner(output);
      while (sc.hasNext()) {
        final String next = sc.next();
        // Scans whitespace-separated tokens until one equals the property name and takes the next
        // token as the value, so a value containing spaces is cut at the first space; a header
        // with nothing after it throws, and the method returns "".
        if (property.equals(next)) {
          result = sc.next().trim();
          break;
        }
      }
    } catch (Exception e){
      return result;
    }
    return result;
  }


  /**
   * Hashes the suffix followed by the parent directory of the server root, and returns null if the
   * hash algorithm is not available.
   */
  public String rootUuid(String suffix) {
    String root = Paths.get(CFService.getRoot()).getParent().toString();
    String mid = null;
    try {
      mid = DigestUtil.hash(suffix+root);
    } catch (NoSuchAlgorithmException e) {
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
      e.printStackTrace();
    }
    return mid;
  }

  public String macUuid() {
    String output = null;

    // The pipeline prints the quoted IOPlatformSerialNumber value from ioreg.
    output = runCommand(new String[]{"/bin/sh", "-c", "ioreg -c IOPlatformExpertDevice -d 2 | awk -F\\\" '/IOPlatformSerialNumber/{print $(NF-1)}'"});
    if (output == null) {
      return unknownUuid;
    }
    try {
      cachedUuid = DigestUtil.hash(output.trim());
    } catch (Exception e){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
      return unknownUuid;
    }
    return cachedUuid;
  }

  public String solarisUuid() {
    //if run in a zone, need to get the zone uuid
    String output = null, zoneName = null, hashId = null;
    try {
      output = runCommand(new String[]{"/bin/sh", "-c", "hostid"});
      if (output == null) {
        return unknownUuid;
      }
      String partialHash = output.trim();
      zoneName = runCommand(new String[]{"/bin/sh", "-c", "zonename"});
      if (zoneName.equalsIgnoreCase("global")){
        output = runCommand(new String[]{"/bin/sh", "-c", "prtdiag -v | awk '/Chassis Serial/{getline; getline; print}'"});
        // In the global zone the chassis serial is added after ".global."; in any other zone the
        // fifth colon-separated field of zoneadm's output is appended instead.
        partialHash = partialHash + ".global." + output.trim();
      } else {
        zoneName = runCommand(new String[]{"/bin/sh", "-c", "zoneadm list -ap | awk '{split($0,a,\":\"); print a[5]}'"});
        partialHash = partialHash + "." + zoneName.trim();
      }
      hashId = partialHash;
    } catch (Exception e) {
      return unknownUuid;
    }
    try {
      cachedUuid = DigestUtil.hash(hashId);
    } catch (Exception e){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
      return unknownUuid;
    }
    return cachedUuid;
  }

  public String linuxUuid() {
    //combines the machine id with the DMI product uuid when the latter is readable
    String output = null, hashId = null;
    String  productId = null;

    try {
      //Use /etc/machine-id as a default
      output = runCommand(new String[]{"/bin/sh", "-c", "cat /etc/machine-id"});
      //output should be the standard 32 character uuid
      if (output.trim().length() != 32){
        output = runCommand(new String[]{"/bin/sh", "-c", "cat /var/lib/dbus/machine-id"});
        if (output.trim().length() != 32) {
          output = null;
        } else {
          hashId = output;
        }
      } else { hashId = output; }

      //product_uuid is only read when running as root
      final String uid = runCommand(new String[]{"/bin/sh","-c","id -u"}).trim();
      if (uid.equalsIgnoreCase("0")){
        output = runCommand(new String[]{"/bin/sh", "-c", "cat /sys/class/dmi/id/product_uuid"});
        // 36 characters is the hyphenated uuid form; a valid product uuid is appended after a dot
        // when a machine id was found, and used alone otherwise.
        if (output.trim().length() != 36){
          output=null;
        } else if (hashId == null){
          productId = output.trim();
          hashId=productId;
        } else {
          productId = output.trim();
          hashId = hashId + "." + productId;
        }
      }
    } catch (Exception e) {
      return unknownUuid;
    }
    try {
      if (hashId == null){
        // Neither id was readable, so the placeholder is returned without hashing.
        cachedUuid = unknownUuid;
      }
      else{
        cachedUuid = DigestUtil.hash(hashId);
      }
    } catch (Exception e){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
    }
    return cachedUuid; //unless all failed, this is hashed
  }

  public String dockerUuid() {
    //uses the docker container id, read from /proc/self/cgroup with 'head', 'tail' and 'cut'

    String hashId = unknownUuid;
    String cid = null; //string for container id
    String command = null;

    try {
      //walk the first 24 lines of /proc/self/cgroup, taking the 3rd level entry of each
      for (int i=1; i < 25; i++){
        command = "head -" + i + " /proc/self/cgroup|tail -1|cut -d/ -f3" ;
        cid = runCommand(new String[]{"/bin/sh", "-c", command});
        // For example, the line "12:cpu:/docker/<id>" cut on '/' gives the 64-character id as
        // field 3.
        if (cid.trim().length() == 64){
          hashId = cid.trim();
          break;
        } else if (cid.trim().length() > 64){
          //try to extract the id from a "docker-<id>.scope" entry
          String find = "docker-";
          // The id is taken from between the last "docker-" and the last ".scope".
          int prefixIndex = cid.lastIndexOf(find);
          find = ".scope";
          int suffixIndex = cid.lastIndexOf(find);

          if (prefixIndex >=0 && suffixIndex > 0){
            String id = cid.substring(prefixIndex + "docker-".length(), suffixIndex);
            id = id.trim();
            if  (id.length() == 64) {
              hashId = id;
              break;
            }
          }
        }
      }

    } catch (Exception e) {
      return unknownUuid;
    }
    try {
      // When no line matched, the placeholder itself is hashed, so computeUuid's placeholder check
      // does not detect this case.
      cachedUuid = DigestUtil.hash(hashId);
    } catch (Exception e){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
      return unknownUuid;
    }
    return cachedUuid;
  }

  public String hashFor(String cloudName, String id) {
    String hashId = null;
    // valueOf throws IllegalArgumentException for a name that is not in CloudType, and because it
    // sits outside the try, that exception reaches the caller.
    CloudType.valueOf(cloudName);
    try {
      hashId = DigestUtil.hash(id);
    } catch (Exception e){
      CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.uuidHashingError"));
      return unknownUuid;
    }
    return hashId;
  }

}
