/*
 * Client for the service's JSON endpoints: authenticating, fetching form definitions, uploading an
 * inspection report and uploading a media file. Each call builds a new HTTP client and adds a
 * Basic authorization header from the request's username and password. It then runs synchronously
 * on the calling thread and maps the HTTP status to a response object. Authenticate, FormUpdate
 * and BefundUpload log and rethrow transport errors, while FileUpload reports every failure inside
 * its response.
 */
package at.evlaza.mobba.proxy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.proxy.messages.AuthenticateRequest;
import at.evlaza.mobba.proxy.messages.AuthenticateResponse;
import at.evlaza.mobba.proxy.messages.BefundUploadRequest;
import at.evlaza.mobba.proxy.messages.BefundUploadResponse;
import at.evlaza.mobba.proxy.messages.FileUploadRequest;
import at.evlaza.mobba.proxy.messages.FileUploadResponse;
import at.evlaza.mobba.proxy.messages.FormUpdateRequest;
import at.evlaza.mobba.proxy.messages.FormUpdateResponse;

import java.io.File;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * MobbaServiceAsync finds these methods by reflection. Each public call must be named after its
 * request class without the Request suffix, and take exactly that class as its only parameter.
 * Renaming either breaks the async path without a compile error.
 */
public class MobbaService {

    // the system property mobba.serviceUrl points the app at another service, e.g. a local stand-in
    private String serviceUrl = System.getProperty("mobba.serviceUrl", "https://www.mobile-service.example/service/v1/MobileService.svc/json/");
    private final String authenticateUrl;
    private final String befunduploadUrl;
    private final String multimediaUrl;
    private final String formupdateUrl;

    /**
     * In debug mode the dev base replaces both the default and any mobba.serviceUrl value. The
     * endpoint fields are derived once, from whichever base is in effect at construction.
     */
    public MobbaService(){

        // switch to dev server in debug mode
        if(Adam.GetInstance().isDebugMode())
            serviceUrl = "https://www.mobile-service.example/dev/service/v1/MobileService.svc/json/";

        authenticateUrl = serviceUrl + "authenticate";
        befunduploadUrl = serviceUrl + "uploadInspectionReport";
        multimediaUrl = serviceUrl + "uploadMultimediaContent";
        formupdateUrl = serviceUrl + "updateformdefinitions";

        // allow network on ui thread
        StrictMode.ThreadPolicy tp = StrictMode.ThreadPolicy.LAX;
        StrictMode.setThreadPolicy(tp);
    }

    /**
     * A 200 body is parsed as JSON into the result. Any other status returns an empty
     * AuthenticateResponse carrying only that code, e.g. 401 gives httpCode 401, so callers must
     * check the code rather than expect an exception.
     */
    public AuthenticateResponse Authenticate(AuthenticateRequest request) throws Exception{

        DefaultHttpClient httpClient = createHttpsClient();
        HttpGet get = new HttpGet(this.authenticateUrl);
        Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(request.getUsername(), request.getPassword()), "UTF-8", false);
        get.addHeader(auth);

        AuthenticateResponse authenticateResponse;
        try {
            HttpResponse response = httpClient.execute(get);
            int responseCode = response.getStatusLine().getStatusCode();
            switch (responseCode) {
                case 200:
                    HttpEntity e = response.getEntity();
                    String json = EntityUtils.toString(e);
                    authenticateResponse = AuthenticateResponse.parseJSON(json);
                    break;
                default:
                    authenticateResponse = new AuthenticateResponse();
                    authenticateResponse.setHttpCode(responseCode);
                    break;
            }
        }
        catch (Exception e){
            Log.e(getClass().getName(), "Authenticate error: " + e.getMessage(), e);
            throw e;
        }
        return authenticateResponse;
    }

    /**
     * Unlike Authenticate, a non-200 status keeps no code and only sets success to false.
     */
    public FormUpdateResponse FormUpdate(FormUpdateRequest request) throws Exception{

        DefaultHttpClient httpClient = createHttpsClient();
        HttpGet get = new HttpGet(this.formupdateUrl);
        Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(request.getUsername(), request.getPassword()), "UTF-8", false);
        get.addHeader(auth);
        FormUpdateResponse formUpdateResponse;
        try {
            HttpResponse response = httpClient.execute(get);
            switch (response.getStatusLine().getStatusCode()) {
                case 200:
                    HttpEntity e = response.getEntity();
                    String json = EntityUtils.toString(e);
                    formUpdateResponse = FormUpdateResponse.parseJSON(json);
                    break;
                default:
                    formUpdateResponse = new FormUpdateResponse();
                    formUpdateResponse.setSuccess(false);
                    break;
            }
        }
        catch (Exception e){
            Log.e(getClass().getName(), "FormUpdate error: " + e.getMessage(), e);
            throw e;
        }
        return formUpdateResponse;
    }

    /**
     * Registers only an https scheme on port 443, using the default SSL socket factory with the
     * browser-compatible host verifier. It wraps that in a single-connection manager, so each
     * client handles one request at a time. It also sets the process-wide default host verifier
     * for HttpsURLConnection, which reaches connections made outside this class.
     */
    private DefaultHttpClient createHttpsClient(){

        X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        DefaultHttpClient client = new DefaultHttpClient();

        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

        // Set verifier
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        return httpClient;
    }

    /**
     * Never throws: the result starts as a failure with the message unknown error. Each later step
     * only replaces that message or, on a 200, the whole object. The file's path and MIME type
     * come from the MediaStore columns of the request's content URI. If that path doesn't exist on
     * disk, nothing is sent and the unknown error result comes back.
     */
    public FileUploadResponse FileUpload(FileUploadRequest request) {
        FileUploadResponse r = new FileUploadResponse();
        r.setSuccess(false);
        r.setMessage("unknown error");

        try
        {
            DefaultHttpClient httpClient = createHttpsClient();
            ContentResolver cr = Adam.GetInstance().GetStartActivity().getContentResolver();
            Cursor c = cr.query(request.getFile().getUri(), null, null, null, null);
            // Only the first row is read. A null cursor or an empty result throws, and the
            // exception's message ends up in the response.
            c.moveToFirst();

            int column_data = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            int column_mime = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

            String fileMime = c.getString(column_mime);
            String fileUrl = c.getString(column_data);
            c.close();

            MultipartEntity me = new MultipartEntity(
                    HttpMultipartMode.STRICT);

            JSONObject jo = new JSONObject();
            // The json part holds only the report id under the key Id, encoded with the default
            // charset.
            jo.put("Id", request.getBefundId());

            StringBody jsonPart = StringBody.create(
                    jo.toString(),
                    "multipart/form-data",
                    Charset.defaultCharset() );

            me.addPart( "json", jsonPart );

            File f = new File(fileUrl);
            if(f.exists()) {
                FileBody filePart = new FileBody(f,
                        f.getName(), fileMime, Charset.defaultCharset().name());
                me.addPart("file", filePart);

                HttpPost post = new HttpPost(this.multimediaUrl);
                Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(request.getUsername(), request.getPassword()), "UTF-8", false);
                post.addHeader(auth);
                post.setEntity(me);

                HttpResponse response = httpClient.execute(post);


                int responseCode = response.getStatusLine().getStatusCode();

                if (responseCode == 200) {
                    String res = EntityUtils.toString(response.getEntity());
                    r = FileUploadResponse.parseJSON(res);
                } else {
                    // A non-200 status keeps success false and reports the code, e.g. 413 gives
                    // error 413.
                    r.setMessage("error " + responseCode);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(getClass().getName(), "file upload failed.", e);
            // The exception message replaces unknown error, and it can be null for exceptions
            // created without one.
            r.setMessage(e.getMessage());
        }
        return r;
    }

    /**
     * The localized messages are loaded from the start activity before any request, so that
     * activity must be available even when the upload would fail. On 200 the body is parsed and
     * its message is overwritten with the upload-completed text. A 400, a 500 or any other code
     * produces a failed response whose exception field holds the raw body and whose message is the
     * matching text.
     */
    public BefundUploadResponse BefundUpload(BefundUploadRequest request) throws Exception{

        Context context = Adam.GetInstance().GetStartActivity().getBaseContext();

        String error500 = context.getString(R.string.service_message_login_error500);
        String error400 = context.getString(R.string.service_message_login_error400);
        String errorMsg = context.getString(R.string.service_message_login_error);
        String successMsg = context.getString(R.string.service_message_upload_completed);

        DefaultHttpClient httpClient = createHttpsClient();
        HttpPost post = new HttpPost(this.befunduploadUrl);
        Header auth = BasicScheme.authenticate(new UsernamePasswordCredentials(request.getUsername(), request.getPassword()), "UTF-8", false);
        post.addHeader(auth);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json;charset=utf-8");
        // The report is sent as its toJSON text, encoded in UTF-8 to match the Content-type
        // header.
        StringEntity se = new StringEntity(request.getBefund().toJSON(), "UTF-8");
        post.setEntity(se);

        BefundUploadResponse buResponse;
        try {
            HttpResponse response = httpClient.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();
            HttpEntity e = response.getEntity();
            String res = EntityUtils.toString(e);
            switch (responseCode) {
                case 200:
                    buResponse = BefundUploadResponse.parseJSON(res);
                    buResponse.setMessage(successMsg);
                    break;
                case 500:
                    buResponse = new BefundUploadResponse();
                    buResponse.setSuccess(false);
                    buResponse.setMessage(error500);
                    buResponse.setException(res);
                    break;
                case 400:
                    buResponse = new BefundUploadResponse();
                    buResponse.setSuccess(false);
                    buResponse.setMessage(error400);
                    buResponse.setException(res);
                    break;
                default:
                    buResponse = new BefundUploadResponse();
                    buResponse.setSuccess(false);
                    buResponse.setMessage(errorMsg);
                    buResponse.setException(res);
                    break;
            }
        }
        catch (Exception e){
            Log.e(getClass().getName(), "BefundUpload error", e);
            throw e;
        }
        return buResponse;
    }
}
