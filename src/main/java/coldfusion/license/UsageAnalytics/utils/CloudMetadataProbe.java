/*
 * Works out whether the process runs on a cloud instance or container, which cloud it is, and what
 * instance or container id it has. The constructor calls detectCloud, which runs probeAllClouds
 * once: one CloudProbeTask per CloudType runs on a thread pool, and the first result to finish
 * with found set wins. Each probe asks a metadata service over HTTP with one-second timeouts; the
 * AWS and Azure probes fall back to reading a container id from /proc/1/cgroup. The winning type
 * and id are kept in fields that the getters return, and any failure leaves detection false.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.log.CFLogs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility class to probe cloud instance metadata.
 *
 */
public class CloudMetadataProbe {

    /**
     * Set only when a probe succeeds, so it stays null when no cloud was found, and
     * getCloudTypeName then throws on its toString call.
     */
    private CloudType cloudType = null;
    /**
     * Holds the metadata instance id or a container id from the cgroup fallback, and is null when
     * nothing was detected.
     */
    private String instanceId = null;
    private boolean detected = false;

    /**
     * Set even when probing throws, so the network probes run at most once per object.
     */
    private boolean probed = false;

    public CloudMetadataProbe()
    {
        detectCloud();
    }

    private void setCloudType(CloudType cloudType)
    {
        this.cloudType = cloudType;
    }

    private void setInstanceId(String instanceId)
    {
        this.instanceId = instanceId;
    }

    public String getCloudTypeName()
    {
        return this.cloudType.toString();
    }

    /**
     * Takes results in completion order, so the fastest probe that found something wins, not the
     * first in enum order. Null or not-found results are skipped, and null is returned when no
     * probe found anything. shutdownNow then interrupts any probes that are still running. A
     * task's exception comes out of get() as an ExecutionException, which detectCloud logs.
     */
    CloudProbeResult probeAllClouds() throws InterruptedException, ExecutionException {
        int numOfClouds = 3;
        ExecutorService executor = Executors.newFixedThreadPool(numOfClouds);
        CompletionService<CloudProbeResult> threadService = new ExecutorCompletionService<>(executor);
        CloudProbeResult cloudResult = null;

        for(CloudType type: CloudType.values())
        {
            threadService.submit(new CloudProbeTask(type));
        }
        for(CloudType type: CloudType.values())
        {
            CloudProbeResult result = threadService.take().get();
            if(result!=null && result.found) {
                cloudResult = result;
                break;
            }
        }
        executor.shutdownNow();
        return cloudResult;
    }

    private final class CloudProbeTask implements Callable<CloudProbeResult>
    {
        private final CloudType cloudType;

        CloudProbeTask(CloudType cloudType)
        {
            this.cloudType = cloudType;
        }

        @Override
        public CloudProbeResult call() throws Exception {
            // A type with no branch here yields null, which probeAllClouds skips.
            if(cloudType.equals(CloudType.GoogleCloud))
            {
                return probeGoogle();
            }
            else if(cloudType.equals(CloudType.AWS))
            {
                return probeAws();
            }
            else if(cloudType.equals(CloudType.AZURE))
            {
                return probeAzure();
            }
            return null;
        }
    }

    /**
     * After the first call this returns the cached outcome, so a failed probe is logged at debug
     * level and never retried.
     */
    public boolean detectCloud()
    {
        if(!probed) {
            try {
                CloudProbeResult result = probeAllClouds();
                if(result!=null)
                {
                    this.instanceId = result.uuid;
                    this.cloudType = result.cloudType;
                    this.detected = true;
                }
            } catch (Exception ex) {
                CFLogs.LICENSINGDATA_LOG.debug(ex);
            }
            probed = true;
        }
        return this.detected;
    }

    //the setting coldfusion.license.metadataHost (host[:port]), when set, replaces the metadata services' host
    private static String metadataUrl(String url)
    {
        String host = System.getProperty("coldfusion.license.metadataHost");
        return (host == null) ? url : url.replaceFirst("//[^/]+/", "//" + host + "/");
    }

    public String getInstanceId()
    {
        return this.instanceId;
    }

    private CloudProbeResult probeAws()
    {
        CloudProbeResult cloudProbeResult = null;
        String uuid = fetchAwsInstanceId();
        if (uuid != null){
            cloudProbeResult = new CloudProbeResult(CloudType.AWS,true, uuid);
            return cloudProbeResult;
        }
        return cloudProbeResult;
    }

    /**
     * Accepts the vmId only when its trimmed text is 36 characters long. Otherwise it looks in
     * /proc/1/cgroup for a line containing :/containers/ whose third slash-separated part is 64
     * characters long. If neither check matches, it returns null.
     */
    private CloudProbeResult probeAzure()
    {
        CloudProbeResult cloudProbeResult = null;
        Boolean azureIdFound = false;
        Boolean containerIdFound = false;
        String vmId = fetchMetadata(metadataUrl("http://169.254.169.254/metadata/instance/compute/vmId"), "2020-06-01", "format=text");
        String uuid;
        // fetchMetadata never returns null. Its failure text "false" has 5 characters, so a
        // failure falls through to the cgroup scan.
        if (vmId.trim().length() == 36){
            azureIdFound = true;
            uuid = vmId;
        }
        else{
            File fCgroup = new File("/proc/1/cgroup");
            String containerId = null;

            if (fCgroup.exists()) {
                // A read error ends the scan silently, with containerIdFound still false.
                try (BufferedReader br = new BufferedReader(new FileReader(fCgroup))){
                   String line;
                   while (( line = br.readLine()) != null) {
                        if (line.toLowerCase().contains(":/containers/")) {
                            // For a line such as 12:memory:/containers/<id>, split gives
                            // ["12:memory:", "containers", "<id>"], so index 2 holds the id.
                            String parts[] = line.split("/");
                            if (parts.length > 2 && parts[2] != null && parts[2].length() == 64){
                                containerId = parts[2].trim();
                                containerIdFound = true;
                                break;
                            }
                        }
                    }
                } catch (IOException ioe) { }
            }
            else{
                containerIdFound = false;
            }
            uuid = containerId;
        }
        if(azureIdFound || containerIdFound){
            cloudProbeResult = new CloudProbeResult(CloudType.AZURE,true,uuid.trim());
        }
        return cloudProbeResult;
    }

    /**
     * Builds url?api-version=<apiVersion>, adding &<format> when format is given, and sends a GET
     * with the Metadata: true header. The lines of the body are joined without separators. An
     * error response or any exception yields "false", never null, so callers must test the
     * content.
     */
    private String fetchMetadata(String url, String apiVersion, String format){
        String output = "";
        try {
            url = url + "?api-version=" + apiVersion;
            if(format != null && !format.isEmpty()) {
                url = url + "&" + format;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Metadata", "true");
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            // getResponseCode sends the request, so getErrorStream can then tell whether the
            // server reported an error with a body.
            conn.getResponseCode();
            InputStream errStream = conn.getErrorStream();
            if (errStream == null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sbuff = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    CFLogs.LICENSINGDATA_LOG.debug(line);
                    sbuff.append(line);
                }
                reader.close();
                output = sbuff.toString();
            }
            else{
                CFLogs.LICENSINGDATA_LOG.debug(errStream);
                output = "false";
            }
        } catch (Exception ex) {
            output = "false";
        }
        return output;
    }

    /**
     * Any response without an error stream counts as found, and its trimmed body becomes the id.
     * Errors and exceptions return null.
     */
    public CloudProbeResult probeGoogle(){
        CloudProbeResult cloudProbeResult = null;
        String baseUrl = metadataUrl("http://metadata.google.internal/computeMetadata/v1/instance/id");
        HttpURLConnection con;
        try {
            con = (HttpURLConnection) new URL(baseUrl).openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Metadata-Flavor", "Google");
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            con.getResponseCode();
            InputStream errStream = con.getErrorStream();
            if (errStream == null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer sbuff = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    CFLogs.LICENSINGDATA_LOG.debug(line);
                    sbuff.append(line);
                }
                reader.close();
                cloudProbeResult = new CloudProbeResult(CloudType.GoogleCloud,true,sbuff.toString().trim());
            } else
                CFLogs.LICENSINGDATA_LOG.debug(errStream);
        } catch (Exception ex) {}
        return cloudProbeResult;
    }

    /**
     * Tries a plain GET first. If the reply is not an instance id, it gets a session token by PUT
     * with a 21600-second TTL header and repeats the GET carrying only the token header. If both
     * attempts fail or anything throws, it uses the ECS container id from cgroup, and returns null
     * if that is missing too.
     */
    public String fetchAwsInstanceId() {
        String uuid = null;

        try {
            final String apiEndpoint = metadataUrl("http://169.254.169.254/latest/meta-data/instance-id");
            final String metadataTokenEndpoint = metadataUrl("http://169.254.169.254/latest/api/token");

            Map<String, String> headers = new HashMap<>();

            String resp = sendHttpRequest(apiEndpoint, "GET", headers);

            if (resp != null && isAwsInstanceId(resp)) {
                uuid = resp.trim();
            } else {
                headers.put("X-aws-ec2-metadata-token-ttl-seconds", "21600");
                String metadataToken = sendHttpRequest(metadataTokenEndpoint, "PUT", headers);

                if (metadataToken != null) {
                    headers.clear();
                    headers.put("X-aws-ec2-metadata-token", metadataToken);

                    resp = sendHttpRequest(apiEndpoint, "GET", headers);
                    uuid = (isAwsInstanceId(resp) ? resp : null);
                }
            }
        } catch (Exception e) {
            uuid = null;
        }

        if (uuid == null) {
            String id = readEcsContainerId();
            if (id == null) return null;
            uuid = id.trim();
        }

        return uuid;
    }

    /**
     * Returns the trimmed body, or null on an error response or any exception. headers must be
     * non-null, and an empty map adds no headers.
     */
    public static String sendHttpRequest(String urlString, String method, Map<String, String> headers) {
        String response = null;

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);

            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            con.getResponseCode();
            InputStream errStream = con.getErrorStream();
            if (errStream == null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer sbuff = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    sbuff.append(line);
                }
                reader.close();
                response = sbuff.toString().trim();
            }
        } catch (Exception ex) {}

        return response;
    }

    /**
     * After trimming, the text must start with i- in any case and be 10 or 19 characters long,
     * which is the prefix plus 8 or 17 characters. For example, i-0123456789abcdef0 has 19
     * characters and passes.
     */
    public static boolean isAwsInstanceId(String instanceId) {
        if (instanceId != null) {
            instanceId = instanceId.trim();

            if (instanceId.toLowerCase().startsWith("i-")) {
                int len = instanceId.length();
                if (len == 19 || len == 10) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the first line containing :/ecs/ whose fourth slash-separated part has a hyphen. For
     * 9:cpu:/ecs/<task>/<container>, split gives ["9:cpu:", "ecs", "<task>", "<container>"], so
     * index 3 is used. It returns null when the file is missing or unreadable, or when no line
     * matches.
     */
    public static String readEcsContainerId() {
        File fCgroup = new File("/proc/1/cgroup");
        Boolean flag = false;
        String id = null;

        if (fCgroup.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(fCgroup))){
                 String line;
                 while (( line = br.readLine()) != null) {
                     if (line.toLowerCase().contains(":/ecs/")) {
                         flag = true;
                         String parts[] = line.split("/");
                         if (parts.length > 3 && parts[3] != null && parts[3].contains("-")) {
                             id = parts[3].trim();
                             break;
                         }
                     }
                 }
            } catch (IOException ioe) { }
        }
        return (flag && id != null ? id : null);
    }

    /**
     * found is a Boolean that probeAllClouds unboxes, so it must not be null.
     */
    private static final class CloudProbeResult
    {
        CloudType cloudType;

        String uuid;

        Boolean found;

        public CloudProbeResult(CloudType cloudType, Boolean found, String uuid)
        {
            this.cloudType = cloudType;
            this.uuid = uuid;
            this.found = found;
        }

        @Override
        public String toString()
        {
            return "Result:"+this.found + " Cloud Type "+this.cloudType+"with UUID"+this.uuid;
        }
    }
}
