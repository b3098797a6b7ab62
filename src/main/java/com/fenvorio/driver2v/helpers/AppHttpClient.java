/*
 * Wraps every call the app makes to the server in a singleton that sends form-encoded POST
 * requests to the server's xml.php endpoint, each picked by a daction query value, and hands the
 * body and status back through Callback. Each endpoint method builds its parameter list, mostly
 * from AppManager's user id and device id, turns it into a request with getPostRequest, and passes
 * it to doRequest or doRequestWithoutProgress. Those check connectivity with the stored context
 * and then run an AsyncTask that executes the request off the main thread and reports back in
 * onPostExecute. setContext must be called before any request, and showProgress arms a dialog that
 * only the next doRequest shows and then clears.
 */
package com.fenvorio.driver2v.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.Toast;

import com.fenvorio.driver2v.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AppHttpClient
{

    public static final String HOST_URL = BuildConfig.SERVER_URL;
    /**
     * Every endpoint URL is this path plus "?daction=name", so the action travels in the query
     * string while all other values travel in the POST body.
     */
    private static final String BASE_URL = HOST_URL + "xml.php/";
    public static final String testUrl = "http://staging-host.example:88/xml.php/";


    public static final String docUrl = "https://www.driver-portal.example/index.php?page=driver-sign-up";

    /**
     * Status code given to a callback by doRequestWithoutProgress when no network is connected;
     * doRequest shows a toast in that case and calls no callback.
     */
    public static int NO_INET = -123456;
    /**
     * Status code set in doInBackground when executing the request or reading its body throws; the
     * body then becomes "{}".
     */
    public static int NO_RESULT = -123;

    /**
     * Created lazily by getInstance and returned by showProgress, so every caller shares the one
     * dialog and context held below.
     */
    private static AppHttpClient client = null;

    /**
     * Built by showProgress, shown in DoRequest.onPreExecute and dismissed and set to null in
     * DoRequest.onPostExecute, so a dialog covers exactly one doRequest call;
     * doRequestWithoutProgress never touches it.
     */
    private ProgressDialog pd = null;
    /**
     * Used by isConnectingToInternet and by every toast; it stays null until setContext is called,
     * and any request made before that calls getSystemService on null.
     */
    private Context context = null;

    /**
     * Called from onPostExecute, so it runs on the main thread; statusCode is the HTTP status,
     * NO_RESULT, NO_INET, or 204 when doRequest replaces a failed or empty reply.
     */
    public interface Callback
    {
        public void onCompleted(int statusCode, String result);
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static AppHttpClient getInstance()
    {
        if(client == null)
        {
            client = new AppHttpClient();
        }

        return client;
    }

    /**
     * Prepares, but does not show, a non-cancelable dialog for the next doRequest; returning the
     * shared instance allows calls such as getInstance().showProgress(ctx).login(...). The dialog
     * uses the passed context, while the stored context field stays whatever setContext last set.
     */
    public AppHttpClient showProgress(Context context)
    {
        if( context == null )
        {
            // With no context no dialog is built, so any dialog left from an earlier call stays in
            // place.
            return client;
        }

        // A dialog prepared earlier but never used is dismissed so only one dialog is armed at a
        // time.
        if(pd != null)
        {
            pd.dismiss();
            pd = null;
        }

        pd = new ProgressDialog(context);

        SpannableString ss  = new SpannableString("Please Wait...");
        // Enlarges the whole message to 1.2 times the normal text size by spanning from index 0 to
        // its full length.
        ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);

        pd.setMessage(ss);
        pd.setCancelable(false);

        return client;
    }

    /**
     * Must run before the first request, since the connectivity check and the toasts depend on
     * this context.
     */
    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * Sends the logged-in driver id and device id to the check_essential action.
     */
    public void checkIfDocRequired(AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));

        String url = BASE_URL + "?daction=check_essential";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }


    /**
     * Sends the email, password and device id to the login action; unlike most calls it does not
     * read AppManager's user id.
     */
    public void login(String email, String password, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));

        String url = BASE_URL + "?daction=login";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Asks load_data for the current driver's data, with json=1 sent as in most calls.
     */
    public void getUserData(AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=load_data";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * The caller's did goes out as target_did, while the logged-in driver's own id is sent as did,
     * so one driver can load another's profile.
     */
    public void getUserInfo(String did, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("target_did", did));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=profile";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Sends the chosen car, on-demand settings and current suburb with its coordinates to
     * go_online; note the signature takes lng before lat.
     */
    public void goOnline(String carId, boolean onDemand, String onDemandTime, String currSuburb, String lng, String lat, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        // The boolean goes out as the literal text "true" or "false".
        params.add(new BasicNameValuePair("on_demand", onDemand ? "true" : "false"));
        params.add(new BasicNameValuePair("on_demand_time", onDemandTime));
        params.add(new BasicNameValuePair("car_id", carId));
        params.add(new BasicNameValuePair("suburb", currSuburb));
        params.add(new BasicNameValuePair("suburb_lat",lat));
        params.add(new BasicNameValuePair("suburb_lng", lng));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=go_online";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Unlike the other calls, the did sent here comes from the argument rather than from
     * AppManager, and only the device id is added to it.
     */
    public void goOffline(String did, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", did));

        String url = BASE_URL + "?daction=go_online";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Needs only the email, so it can run before any user is logged in.
     */
    public void forgotPassword(String email, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=forgot_password";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Lists the driver network groups for the current driver, with neither preference flag set.
     */
    public void getGpuDriverGroups(AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_groups";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Exactly one flag is sent: include=true adds have_preferred=1, include=false adds
     * have_excluded=1, to the same action getGpuDriverGroups uses.
     */
    public void getMyGpuDriverGroups(boolean include, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        if(include)
        {
            params.add(new BasicNameValuePair("have_preferred", "1"));
        }
        else
        {
            params.add(new BasicNameValuePair("have_excluded", "1"));
        }
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_groups";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Searches drivers by term within a group; both values are sent as given, including null.
     */
    public void getGpuDrivers(String term, String groupId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("term", term));
        params.add(new BasicNameValuePair("group_id", groupId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_gpu";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Same search as getGpuDrivers, narrowed by one flag chosen from include in the same way as
     * getMyGpuDriverGroups.
     */
    public void getMyGpuDrivers(String term, String groupId, boolean include, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("term", term));
        params.add(new BasicNameValuePair("group_id", groupId));
        if(include)
        {
            params.add(new BasicNameValuePair("have_preferred", "1"));
        }
        else
        {
            params.add(new BasicNameValuePair("have_excluded", "1"));
        }
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_gpu";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Loads details for one driver, sent as search_did alongside the current driver's own id.
     */
    public void getGpuDriverDetails(String searchDid, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("search_did", searchDid));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_driverinfo";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Sends the other driver's id as target_did to the exclude action; addDriverPreferred sends
     * the same parameters to the add action.
     */
    public void excludeDriver(String theirDid, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("target_did", theirDid));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_exclude";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    public void addDriverPreferred(String theirDid, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("target_did", theirDid));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=drivernetwork_add";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Unlike the other endpoints this uses doRequestWithoutProgress, so no dialog is shown, the
     * callback receives NO_INET when offline, and empty or logged-out replies reach the callback
     * unchanged.
     */
    public void getLiveOrders(String lat, String lng, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        // Latitude is sent as pos_x and longitude as pos_y.
        params.add(new BasicNameValuePair("pos_x", lat));
        params.add(new BasicNameValuePair("pos_y", lng));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=live_orders";

        HttpPost postRequest = getPostRequest(url, params);
        doRequestWithoutProgress(callback, postRequest);
    }

    /**
     * Loads one order by id through order_info, with the current driver and device ids.
     */
    public void getLiveOrderDetails(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("oid", orderId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=order_info";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Sends limit and offset as empty strings; history=1 is added only when history is true,
     * otherwise the key is left out entirely.
     */
    public void getFutureHistoryOffload(boolean history, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));

        params.add(new BasicNameValuePair("limit", ""));
        params.add(new BasicNameValuePair("offset", ""));
        if(history)
        {
            params.add(new BasicNameValuePair("history", "1"));
        }
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=offload_future";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Loads the latest future trips for the current driver, who is identified here by driver_id
     * rather than did.
     */
    public void getFutureOrders(AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=get_latest_future_trips";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    public void getHistoryOrders(AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=load_latest_history";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Requests the signboard for an order, identified by order_id together with the driver's
     * driver_id.
     */
    public void sendSignboardRequest(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=get_signboard";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Uses the did, oid and udid naming, unlike sendConfirmRequest below, which uses driver_id and
     * order_id.
     */
    public void sendReconfirmRequest(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("oid", orderId));
        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=reconfirm_order";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    public void sendConfirmRequest(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=confirm_trip";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Only the order id is sent; no driver or device id goes with it.
     */
    public void sendBeginRequest(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=begin_trip";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * meter_value is always sent empty.
     */
    public void sendCloseRequest(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("meter_value", ""));
        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=close_order";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Cancel and refuse send the same three values, order id, reason and driver id, and differ
     * only in the action name.
     */
    public void sendCancelRequest(String orderId, String reason, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("reason", reason));
        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=cancel_order";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    public void sendRefuseRequest(String orderId, String reason, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("order_id", orderId));
        params.add(new BasicNameValuePair("reason", reason));
        params.add(new BasicNameValuePair("driver_id", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=refuse_order";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Marks arrival at the order's site through on_site.
     */
    public void sendOnSiteRequest(String orderId, AppHttpClient.Callback callback)
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("oid", orderId));
        params.add(new BasicNameValuePair("udid", AppManager.getInstance().getUdId()));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=on_site";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     * Registers AppManager's deviceToken for the driver with type "1"; the token is sent as it
     * stands, even if null.
     */
    public void registerForNotifications(AppHttpClient.Callback callback)
    {
        Log.e("Rub", "Registering for notifications");

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("did", AppManager.getInstance().userId));
        params.add(new BasicNameValuePair("token", AppManager.getInstance().deviceToken));
        params.add(new BasicNameValuePair("type", "1"));
        params.add(new BasicNameValuePair("json", "1"));

        String url = BASE_URL + "?daction=device_add";

        HttpPost postRequest = getPostRequest(url, params);
        doRequest(callback, postRequest);
    }

    /**
     Setup a http get request
     */
    private HttpGet getGetRequest(String url)
    {
        // Sets the form content type even though a GET carries no body; no shown method calls
        // this.
        HttpGet getRequest = new HttpGet(url);
        getRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

        return getRequest;
    }

    /**
     * Every endpoint above goes through this, so every request is a POST whose body is the
     * parameter list encoded as a form.
     */
    private HttpPost getPostRequest(String url, List<NameValuePair> list)
    {
        HttpPost postRequest = new HttpPost(url);
        postRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

        try {
            // UrlEncodedFormEntity percent-encodes each name and value and joins them with '&', so
            // the server receives did=...&udid=... in the body.
            postRequest.setEntity(new UrlEncodedFormEntity(list));
        }
        catch (UnsupportedEncodingException ex){
            // If encoding fails the error is only logged and the request is still returned and
            // sent without a body.
            Log.e("Rub", "set params error-----------> " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        return postRequest;
    }

    /**
    Setup a http put request
     */
    private HttpPut getPutRequest(String url, List<NameValuePair> list)
    {
        // Builds a form-encoded PUT in the same way as getPostRequest, including returning the
        // request without a body when encoding fails.
        HttpPut putRequest = new HttpPut(url);

        putRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");

        try {
            putRequest.setEntity(new UrlEncodedFormEntity(list));
        }
        catch (UnsupportedEncodingException ex){
            Log.e("Rub", "set params error-----------> " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        return putRequest;
    }

    /**
    Setup a http DELETE request
     */
    private HttpDelete getDeleteRequest(String url)
    {
        HttpDelete deleteRequest = new HttpDelete(url);

        // Unlike the other builders this declares JSON content, and it sends no body.
        deleteRequest.addHeader("Content-Type", "application/json");

        return deleteRequest;
    }

    /**
     * Returns true as soon as any network reported by the system is in the CONNECTED state, and
     * false when the service or its list is null or none is connected.
     */
    public boolean isConnectingToInternet()
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null)
        {
            // getAllNetworkInfo returns every interface, so one connected interface is enough for
            // the scan below to succeed.
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the request on AsyncTask's thread pool, so several requests can be in flight at once
     * rather than queued one after another.
     */
    private void doRequest(AppHttpClient.Callback callback, HttpUriRequest httpUriRequest)
    {
        if(isConnectingToInternet())
        {
            new DoRequest(callback, httpUriRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // When offline the callback is never called, so a caller waiting on it gets no reply;
            // any armed dialog is also left unshown and uncleared.
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Executes one request on a worker thread and then, on the main thread, dismisses the shared
     * dialog, sorts the reply and calls back. statusCode is written in doInBackground and read in
     * onPostExecute, which AsyncTask runs strictly after it.
     */
    class DoRequest extends AsyncTask<Void, Void, String>
    {

        private Callback callback;
        private HttpUriRequest request;
        private int statusCode;

        public DoRequest(Callback callback, HttpUriRequest request)
        {
            this.callback = callback;
            this.request = request;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Shows the dialog that showProgress prepared, if any; it is the outer class's field,
            // so it is shared by all tasks.
            if(pd != null)
            {
                pd.show();
            }
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String ret;

            // A new client is created for each request, so no connection or cookie state carries
            // over between calls.
            HttpClient client = new DefaultHttpClient();

            try
            {
                HttpResponse response = client.execute(request);

                // A reply with no entity becomes an empty string, which onPostExecute treats as a
                // failure.
                if(response.getEntity() == null )
                {
                    ret = "";
                }
                else
                {
                    ret = EntityUtils.toString(response.getEntity());
                }
                // The status is read only after the body was read, so a failure while reading the
                // body also ends in the catch branch.
                statusCode =  response.getStatusLine().getStatusCode();
            }
            catch(Exception ex)
            {
                // Any exception, such as no route to host or a read error, yields NO_RESULT with
                // "{}"; since "{}" is neither empty nor status 500, it reaches the callback as
                // (-123, "{}").
                Log.e("Rub", ex.getLocalizedMessage());
                statusCode = AppHttpClient.NO_RESULT;
                ret = "{}";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.e("Rub", "Status code: " + statusCode + "   Result: " + result);

            super.onPostExecute(result);

            // The dialog is dismissed and cleared before any branch below, so a later doRequest
            // shows none unless showProgress is called again.
            if(pd != null)
            {
                pd.dismiss();
                pd = null;
            }

            // A logged-out reply is checked first and posts AppManager.goOffline without calling
            // the callback; the first test is case-insensitive, but the second needs the exact
            // case "FAIL?driver_is_not_logged_in".
            if(result.toLowerCase().contains("fail?security") || result.contains("FAIL?driver_is_not_logged_in"))
            {
                AppManager.getInstance().postNotification(AppManager.goOffline);

            }
            else if(statusCode == 500 || result.isEmpty())
            {
                // A 500 status or an empty body is reported to the callback as (204, ""), so
                // callers see the same code for both and never the real 500.
                Toast.makeText(context, "Whoops, probably something went wrong with internet connection.", Toast.LENGTH_LONG).show();

                if(callback != null)
                {
                    callback.onCompleted(204, "");
                }
            }
            else
            {
                // Every other result passes through as received, including other 4xx and 5xx
                // codes, as in (404, body).
                if(callback != null && result != null)
                {
                    callback.onCompleted(statusCode, result);
                }
            }
        }
    }

    /**
     * Same connectivity gate as doRequest, but when offline the callback is first told NO_INET and
     * then the toast is shown.
     */
    private void doRequestWithoutProgress(AppHttpClient.Callback callback, HttpUriRequest httpUriRequest)
    {
        if(isConnectingToInternet())
        {
            new DoRequestWithoutProgress(callback, httpUriRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            if(callback != null)
            {
                callback.onCompleted(AppHttpClient.NO_INET, "");
            }
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Variant of DoRequest with no dialog and a narrower check on the reply: it does not look for
     * logged-out strings or empty bodies, so those reach the callback unchanged.
     */
    class DoRequestWithoutProgress extends AsyncTask<Void, Void, String>
    {

        private Callback callback;
        private HttpUriRequest request;
        private int statusCode;

        public DoRequestWithoutProgress(Callback callback, HttpUriRequest request)
        {
            this.callback = callback;
            this.request = request;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            String ret;

            // As in DoRequest, a new client for each call and the same mapping of errors to
            // NO_RESULT with "{}".
            HttpClient client = new DefaultHttpClient();

            try
            {
                HttpResponse response = client.execute(request);

                if(response.getEntity() == null )
                {
                    ret = "";
                }
                else
                {
                    ret = EntityUtils.toString(response.getEntity());
                }
                statusCode =  response.getStatusLine().getStatusCode();
            }
            catch(Exception ex)
            {
                // An exception gives (-123, "{}"), which is not 500 and so is passed on to the
                // callback.
                Log.e("Rub", ex.getLocalizedMessage());
                statusCode = AppHttpClient.NO_RESULT;
                ret = "{}";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result)
        {
            Log.e("Rub", "Status code: " + statusCode + "   Result: " + result);

            super.onPostExecute(result);

            // Only status 500 is held back: the user sees a toast and the callback is not called
            // at all, unlike DoRequest, which reports 204.
            if(statusCode == 500)
            {
                Toast.makeText(context, "Something wrong with server, please try again later", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Any other status, including an empty body, goes to the callback as received.
                if(callback != null && result != null)
                {
                    callback.onCompleted(statusCode, result);
                }
            }
        }
    }

}
