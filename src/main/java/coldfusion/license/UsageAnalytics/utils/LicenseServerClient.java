/*
 * Sends GET and POST requests with JSON headers to a licensing server and returns the response
 * body as a string, or null when no attempt succeeds. The constructor picks the base URL and reads
 * proxy host, port, user and password from the update settings, and both request methods apply
 * them to every call. Each method loops while a RetryPolicy allows, building a fresh HTTP client
 * per attempt and closing it afterward. Non-200 statuses and exceptions back off and try again,
 * while POST stops early on a 400 response whose error code is not one of the retryable codes.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.pojo.LicensingErrorResponsePojo;
import coldfusion.license.LicenseIdentity;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.util.Charsets;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LicenseServerClient {

    /**
     * Endpoint names are appended straight onto this prefix, so it keeps its trailing slash.
     */
    private String baseUrl = "https://licensing.example/claus/";
    Map settings=null;
    String proxyHost=null;
    Integer proxyPort=null;
    String proxyUser=null;
    String proxyPassword=null;

    /**
     * Keys looked up in the update settings map to find the proxy configuration.
     */
    private static final String hostnameKey = "hostname";
    private static final String portKey = "port";
    private static final String usernameKey = "username";
    private static final String passwordKey = "password";


    public LicenseServerClient(){
        if (System.getProperty("coldfusion.license.overrideToken")!=null &&
                System.getProperty("coldfusion.license.overrideToken").trim().equals("OVERRIDE_TOKEN_PLACEHOLDER")) {
            // The default URL is replaced only when the override property, once trimmed, equals
            // the fixed token exactly.
            baseUrl = System.getProperty("coldfusion.license.server");
        }
        //pull any proxy config out of felix settings
        settings  = coldfusion.server.felix.FelixUtil.getUpdatesSettings(coldfusion.server.CFService.getRoot());
        proxyHost = (String)settings.get(hostnameKey);
        proxyPort = (Integer)settings.getOrDefault(portKey, -1); //-1: the scheme's default port
        proxyUser = (String)settings.get(usernameKey);
        proxyPassword =(String)settings.get(passwordKey);
    }

    /**
     * Builds the URI from baseUrl plus endpoint with params as query parameters, and returns the
     * body of the first 200 response or null once retries run out.
     */
    public String executeGet(String endpoint, Map<String, String> params) {
        String responseString = null;
        CloseableHttpResponse response = null;
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        // One request object is reused across attempts; setHeader replaces rather than adds, so
        // repeated attempts do not pile up headers.
        HttpGet get = new HttpGet();
        CloseableHttpClient httpClient = null;

        //create proxy settings
        if (proxyHost != null){
            HttpHost proxy = new HttpHost(proxyHost, proxyPort.intValue());
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
            requestConfig.setProxy(proxy);
            if (proxyUser!=null){
                // The preemptive proxy header encodes the user alone when there is no password,
                // otherwise "user:password", e.g. user "u" and password "p" are encoded as "u:p".
                String auth = (proxyPassword== null) ? proxyUser : proxyUser+":"+proxyPassword;
                get.setHeader(new BasicHeader(HttpHeaders.PROXY_AUTHORIZATION, "Basic " + Base64Encoder.encode(auth.getBytes())));
            }
        }
        HttpClientContext context = null;
        // A credentials provider is set up only when host, user and password are all present;
        // otherwise context stays null and only the preemptive header above carries the proxy
        // login.
        if (proxyHost != null && proxyUser!= null && proxyPassword != null){
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword));
            context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);

        }
        // Only the connect timeout is set; the other timeouts stay at the builder defaults.
        requestConfig.setConnectTimeout(10*1000); //milliseconds wait for a connection w/ the server

        boolean hasMoreRetries = true;
        RetryPolicy retryPolicy = new RetryPolicy(2, 1000);
        // hasMoreRetries is cleared at the start of each attempt and set again only on failure, so
        // a success ends the loop, and shouldRetry caps the number of attempts.
        while (hasMoreRetries && retryPolicy.shouldRetry()) {
            try {
                hasMoreRetries = false;

                // A new client per attempt, closed in the finally below, so no connection state
                // carries into the next attempt.
                httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig.build()).build();
                try {
                    URIBuilder builder = new URIBuilder(baseUrl + endpoint);

                    // Null or empty params give a URI with no query string.
                    if (params != null && !params.isEmpty()) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            builder.addParameter(entry.getKey(), entry.getValue());
                        }
                    }

                    get.setURI(builder.build());
                    get.setHeader("Accept", "application/json");
                    get.setHeader("Content-type", "application/json");
                    get.setHeader("x-api-key", "API_KEY_PLACEHOLDER");

                    CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.executeGETCallRequest", get.toString()));
                    response = httpClient.execute(get, context);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        Header encoding = entity.getContentEncoding();
                        // The Content-Encoding header value is used as the charset name, and UTF-8
                        // when the header is absent.
                        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charsets.toCharset(encoding.getValue());
                        responseString = EntityUtils.toString(entity, charset);
                        CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.executeGETCallResponse", responseString));
                        // Leaving the loop still runs the finally block that closes the client.
                        break;
                    } else {
                        CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.errorGetRequestFail", Integer.toString(statusCode), statusLine.getReasonPhrase()));
                        hasMoreRetries = true;
                        // The backoff runs before the loop condition is checked again, so a failed
                        // attempt waits even when it was the last one allowed.
                        retryPolicy.backOff();
                    }
                }
                finally {
                    if (httpClient != null){
                        httpClient.close();
                    }
                }
            } catch (SSLHandshakeException e) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.errorSSLHandshake"));
                hasMoreRetries = true;
                retryPolicy.backOff();
            } catch (Exception ex) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.errorContactServer", ex));
                hasMoreRetries = true;
                retryPolicy.backOff();
            }
        }
        // Still null if every attempt failed.
        return responseString;
    }

    /**
     * Same proxy, timeout and retry handling as executeGet, but sends requestData as a JSON body
     * and interprets the error codes in 400 responses.
     */
    public String executePost(String endpoint, JSONObject requestData) {
        String responseString = null;
        CloseableHttpResponse response = null;
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        // The target URL is fixed here, once, rather than being rebuilt on each attempt.
        HttpPost post = new HttpPost(baseUrl + endpoint);
        CloseableHttpClient httpClient = null;

        //create proxy settings
        if (proxyHost != null){
            HttpHost proxy = new HttpHost(proxyHost, proxyPort.intValue());
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
            requestConfig.setProxy(proxy);
            if (proxyUser!=null){
                String auth = (proxyPassword== null) ? proxyUser : proxyUser+":"+proxyPassword;
                post.setHeader(new BasicHeader(HttpHeaders.PROXY_AUTHORIZATION, "Basic " + Base64Encoder.encode(auth.getBytes())));
            }
        }
        HttpClientContext context = null;
        if (proxyHost != null && proxyUser!= null && proxyPassword != null){
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword));
            context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);

        }
        requestConfig.setConnectTimeout(10*1000); //milliseconds wait for a connection w/ the server

        boolean hasMoreRetries = true;
        RetryPolicy retryPolicy = new RetryPolicy(2, 1000);
        while (hasMoreRetries && retryPolicy.shouldRetry()) {
            try {
                hasMoreRetries = false;

                httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig.build()).build();
                try {
                    // The body is set again on each attempt, so every retry sends the full JSON.
                    post.setEntity(new StringEntity(requestData.toString(), ContentType.APPLICATION_JSON));
                    post.setHeader("Accept", "application/json");
                    post.setHeader("Content-type", "application/json");
                    post.setHeader("x-api-key", "API_KEY_PLACEHOLDER");

                    CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.executePOSTCallRequest", baseUrl+endpoint, requestData.toString()));
                    response = httpClient.execute(post, context);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    if (statusCode == HttpStatus.SC_OK) {
                        HttpEntity entity = response.getEntity();
                        Header encoding = entity.getContentEncoding();
                        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charsets.toCharset(encoding.getValue());
                        responseString = EntityUtils.toString(entity, charset);
                        CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.executePOSTCallResponse", responseString));
                        break;
                    } else {
                        CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.errorPostRequestFail", Integer.toString(statusCode), statusLine.getReasonPhrase()));
                        // A 400 body is read as a LicensingErrorResponsePojo; abort, reject, deny
                        // and every code other than the retry and transient codes end the loop
                        // with null, while those two codes fall through to the backoff below.
                        if (statusCode == HttpStatus.SC_BAD_REQUEST){
                            ObjectMapper mapper = new ObjectMapper();
                            HttpEntity entity = response.getEntity();
                            Header encoding = entity.getContentEncoding();
                            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charsets.toCharset(encoding.getValue());
                            String content = EntityUtils.toString(entity, charset);
                            // A body that Jackson cannot parse, or a missing error code, throws
                            // into the general catch below, which retries.
                            LicensingErrorResponsePojo result = mapper.readValue(content, LicensingErrorResponsePojo.class);
                            String errorCode = result.getErrorCode();
                            if (errorCode.equalsIgnoreCase(LicensingErrorCodes.ABORT_ERROR_CODE)) {
                                responseString = null;
                                break;
                            }
                            else if (errorCode.equalsIgnoreCase(LicensingErrorCodes.REJECT_ERROR_CODE)) {
                                responseString = null;
                                break;
                            }
                            else if (errorCode.equalsIgnoreCase(LicensingErrorCodes.DENY_ERROR_CODE)) {
                                responseString = null;
                                break;
                            }
                            //only these two codes are retried, any other code ends the request
                            else if (!errorCode.equalsIgnoreCase(LicensingErrorCodes.RETRY_ERROR_CODE) &&
                                    !errorCode.equalsIgnoreCase(LicensingErrorCodes.TRANSIENT_ERROR_CODE)) {
                                responseString = null;
                                break;
                            }
                        }
                        // Reached for non-200 statuses other than 400 and for retryable 400 codes;
                        // the response is cleared and the loop tries again.
                        responseString = null;
                        hasMoreRetries = true;
                        retryPolicy.backOff();
                    }
                }
                finally {
                    if (httpClient != null){
                        httpClient.close();
                    }
                }
            } catch (SSLHandshakeException e) {
                // Clearing the response here keeps a failed attempt from returning a value left
                // over from an earlier one.
                responseString = null;
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.errorSSLHandshake"));
                hasMoreRetries = true;
                retryPolicy.backOff();
            } catch (Exception ex) {
                responseString = null;
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.errorContactServer", ex));
                hasMoreRetries = true;
                retryPolicy.backOff();
            }
        }
        return responseString;
    }
}
