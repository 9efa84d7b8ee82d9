package com.quavilio.app.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

/**
 * This class implements HTTP client for the SDK specific requests.
 */
class HttpClient{
    /**
     * Headers are set on the connection before any request is sent, because request properties
     * cannot be changed once the connection is open.
     */
    private static final String deviceUserAgentHeader = "X-Device-User-Agent";
    private static final String acceptCharsetHeader = "Accept-Charset";
    private static final String userAgentHeader = "User-Agent";
    private static final String contentTypeHeader = "Content-Type";
    /**
     * Each %% turns into one literal percent sign, so a user agent of "abc" is sent as
     * "%%%abc%%%".
     */
    private static final String userAgentFormat = "%%%%%%%s%%%%%%";
    private static final String plainTextType = "text/plain";
    private static final String formUrlEncodedType = "application/x-www-form-urlencoded";

    private String method = "GET";
    private String body = "";
    private AppApi api = null;
    private String userAgent = "";

    /** Used to indicate operation type such as "GET(1)","POST(2)" or none was initialized yet "idle(0)" */
    private int requestMode = 0;
    private URLConnection connection = null;
    private String charsetName = "";

    /**
     * Constructor
     * @param url_string encoded URL string (e.g. http://host.example/service.cgi?parm=9)
     * @param timeout_connection_ms timeout in ms to wait for connection established with the server
     * @param timeout_data_ms timeout in ms to wait for response after connection was established
     * @param httpMethod HTTP request method
     * @param custom_user_agent user agent header value; null means the device user agent is used
     * @param add_device_user_agent indicates if device user agent should be added as header variable
     * @param api App api implementation
     */
    public HttpClient(String url_string, int timeout_connection_ms, int timeout_data_ms, String httpMethod,
                        String custom_user_agent, boolean add_device_user_agent, AppApi api){
        try{
            this.method = httpMethod;
            this.api = api;
            // The Accept-Charset header is filled with the display name of the JVM default charset
            // in the default locale.
            this.charsetName = Charset.defaultCharset().displayName(Locale.getDefault());
            this.userAgent = System.getProperty("http.agent");
            // the query part of the URL is sent as the encoded request body
            if(this.method != null && this.method.equalsIgnoreCase("POST")){
                String[] urlStrings = url_string.split("\\?");
                url_string = urlStrings[0];
                String bodyStr = urlStrings[1];
                // Only the part after the first '?' is used, and it goes through
                // AppSession.encode. Anything after a second '?' is dropped by the split.
                this.body = AppSession.encode(bodyStr);
            }

            URL url = new URL(url_string);
            this.connection = url.openConnection();
            if(this.connection != null){
                String url_host = url.getHost();
                String conn_url_host = "";
                URL connec_url = this.connection.getURL();
                if(connec_url != null){
                    conn_url_host = connec_url.getHost();
                }
                // The check runs only when both hosts are known and non-empty. On a mismatch the
                // constructor returns before timeouts and headers are applied.
                if(conn_url_host != null && url_host != null && !conn_url_host.isEmpty() && !url_host.isEmpty() && !conn_url_host.equals(url_host)){
                    // connection host differs from the requested host
                    this.api.log(9, 'E', "HTTP connection was redirected. Verify connection sign in");
                    return;
                }
                this.connection.setRequestProperty(acceptCharsetHeader, this.charsetName);
                this.connection.setConnectTimeout(timeout_connection_ms);
                this.connection.setReadTimeout(timeout_data_ms);
                if(add_device_user_agent){
                    this.connection.setRequestProperty(deviceUserAgentHeader, this.userAgent);
                }
                // a non-empty custom user agent is wrapped in percent signs
                String header_user_agent = custom_user_agent;
                // A null custom agent falls back to the http.agent property, which may itself be
                // null. An empty custom agent is sent as an empty header without the wrapping.
                if(header_user_agent == null){
                    header_user_agent = this.userAgent;
                }else if(!header_user_agent.isEmpty()){
                    header_user_agent = String.format(userAgentFormat, header_user_agent);
                }
                this.connection.setRequestProperty(userAgentHeader, header_user_agent);
            }
        }catch (MalformedURLException ex){
            // Construction never throws. Any failure is logged, and it leaves connection null when
            // it happens before openConnection succeeds.
            this.api.log(ex, 9, 'E', "HTTP client creation failed. Malformated URL(%s)", url_string);
        }catch (IOException ex){
            this.api.log(ex, 9, 'E', "HTTP client creation failed");
        }catch (Exception ex){
            this.api.log(ex, 9, 'E', "HTTP client creation failed");
        }
    }

    /**
     * This method can be used by the execute() method to get HTTP response when called.
     * @return structure that contains response code, response body and redirect header fields
     * @throws IOException
     */
    private HttpResponse readResponse() throws IOException {
        // The connection must exist, and execute() must have set requestMode to 1 or 2, or this
        // method throws.
        if(this.connection == null){
            throw new IllegalStateException("There is no HTTP connection object");
        }
        Map header = null;
        int responseCode = -1;
        String responseBody = null;

        if(this.requestMode == 0){
            throw new IllegalStateException("HTTP operation was not set yet");
        }
        // getResponseCode returns -1 when the reply is not valid HTTP, and that case ends in the
        // IOException below.
        responseCode = ((HttpURLConnection)(this.connection)).getResponseCode();
        if(responseCode >= 0){
            String statusLine = "HTTP/1.1:" + responseCode + "-" + ((HttpURLConnection)this.connection).getResponseMessage();
            if (responseCode < 200) { // Information
                this.api.log('D', "Request information - %s", statusLine);
            }else if (responseCode < 300){  // Success
                this.api.log('D', "Request succeeded - %s", statusLine);
            }else if (responseCode < 400){ // Redirection
                this.api.log(9, 'E', "Request failed due to relocation/redirect error - %s", statusLine);
                // Header fields are kept only for 301, 302 and 303. For every other code the
                // response carries a null header map.
                if(responseCode == 302 || responseCode == 301 || responseCode == 303){
                    header = ((HttpURLConnection)this.connection).getHeaderFields();
                }
            }else if (responseCode < 500){  // Client error
                this.api.log(9, 'E', "Request failed due to client error - %s", statusLine);
            }else if (responseCode < 600){  // Server error
                this.api.log(9, 'E', "Request failed due to server error - %s", statusLine);
            }else{
                this.api.log(9, 'E', "Request failed due to unknown error - %s", statusLine);
            }

            InputStream responseStream = null;
            InputStreamReader streamReader = null;
            BufferedReader reader = null;

            // For codes of 300 and above, and when reading fails, responseBody stays null.
            if (responseCode < 300) {
                try {
                    // the response body is read only for informational and successful responses
                    responseStream = this.connection.getInputStream();
                    streamReader = new InputStreamReader(responseStream, Charset.defaultCharset());
                    reader = new BufferedReader(streamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String lineSeparator = System.getProperty("line.separator");

                    if(lineSeparator == null){
                        lineSeparator = "\n";
                    }

                    String line = null;
                    // readLine strips the original line endings, and each line gets the platform
                    // separator appended, including the last one.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                        stringBuilder.append(lineSeparator);
                    }

                    // Replace HTML line breaks with line separators
                    String htmlBreak = "<br>";
                    int breakStartPos = stringBuilder.indexOf(htmlBreak);
                    while (breakStartPos != -1) {
                        stringBuilder.replace(breakStartPos, breakStartPos + htmlBreak.length(), lineSeparator);
                        // The search resumes after the inserted separator, so "a<br>b" becomes
                        // "a\nb\n" with "\n". Only the exact lowercase "<br>" is matched.
                        breakStartPos = stringBuilder.indexOf(htmlBreak, breakStartPos + lineSeparator.length());
                    }
                    responseBody = stringBuilder.toString();
                } catch (Exception e) {
                    this.api.log(e, 9, 'E', "Failed to access request response");
                } finally {
                    try {
                        if (responseStream != null) {
                            responseStream.close();
                        }
                        if (streamReader != null) {
                            streamReader.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e1) {
                        this.api.log(e1, 9, 'E', "Failed closing resources");
                    }
                    this.requestMode = 0;
                }
            }
            this.requestMode = 0;
            return new HttpResponse(responseCode, responseBody, header);
        }else{
            throw new IOException("Could not retrieve response code from HttpUrlConnection");
        }
    }

    /**
     * This method can be used to execute&send configured HTTP request (in case of connection with the server is established).
     * In case of exception occurs no reconnection attempt is performed.
     * @param pingRequestType request type (not used)
     * @return structure that contains response code, response body and redirect header fields
     * @throws IOException
     */
    HttpResponse execute(int pingRequestType) throws IOException {
        // Only http and https URLs work here, because other connection types fail the
        // HttpURLConnection casts.
        if(this.connection == null){
            throw new IllegalStateException("No connection object to execute HTTP GET");
        }

        try{
            ((HttpURLConnection)this.connection).setRequestMethod(this.method);
            // Methods other than GET and POST leave requestMode at 0, so readResponse throws
            // IllegalStateException.
            if(this.method != null && this.method.equalsIgnoreCase("GET")){
                this.connection.setRequestProperty(contentTypeHeader, plainTextType);
                this.requestMode = 1;
                this.connection.setDoInput(true);
            }else if(this.method != null && this.method.equalsIgnoreCase("POST")){
                this.connection.setRequestProperty(contentTypeHeader, formUrlEncodedType);
                this.requestMode = 2;
                // setDoOutput has to come before getOutputStream. Opening the output stream also
                // connects, so the connect() call below has no further effect for POST.
                this.connection.setDoOutput(true);
                Writer writer = new OutputStreamWriter(this.connection.getOutputStream(), Charset.defaultCharset());
                PrintWriter printWriter = new PrintWriter(writer);
                printWriter.print(this.body);
                printWriter.flush();
                printWriter.close();
                writer.close();
            }
            this.connection.connect();
            // The connection is disconnected whether reading succeeds or throws, so each
            // HttpClient instance serves a single request.
            return this.readResponse();
        }finally{
            ((HttpURLConnection)this.connection).disconnect();
        }
    }
}
