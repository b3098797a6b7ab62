/*
 * Holds one process-wide set of Retrofit service proxies for the server's profile, referral,
 * invoice, country-code and image-upload actions, all built once by init on the first getInstance
 * call. Every proxy shares a single OkHttpClient with 30-second connect, read and write timeouts
 * and body logging only in debug builds, and Gson maps each JSON response onto its model class.
 * Each endpoint is a POST to xml.php whose daction query parameter selects the server action. The
 * public wrappers only return an unexecuted Call; the caller must execute or enqueue it, and each
 * Call can run once.
 */
package com.fenvorio.driver2v.helpers;

import com.fenvorio.driver2v.BuildConfig;
import com.fenvorio.driver2v.model.CodeData;
import com.fenvorio.driver2v.model.CountryCodeData;
import com.fenvorio.driver2v.model.EmailData;
import com.fenvorio.driver2v.model.InvoiceData;
import com.fenvorio.driver2v.model.PhoneData;
import com.fenvorio.driver2v.model.ProfileData;
import com.fenvorio.driver2v.model.ProfileImageData;
import com.fenvorio.driver2v.model.TableData;
import com.fenvorio.driver2v.model.UpdateProfile;
import com.fenvorio.driver2v.model.UserData;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

/**
 * Class for create API services
 */
public class SingletonRest {

  /**
   * Created lazily and never reset in this class, so every caller shares the same proxies and
   * client.
   */
  private static SingletonRest instance;

  /**
   * One Retrofit proxy per endpoint interface, each assigned once in init and reused for every
   * request.
   */
  private GetUserData getUserData;
  private Table tableData;
  private Phone phone;
  private Email email;
  private Invoice invoice;
  private GetProfileInformation getProfileInformation;
  private Code code;
  private Updateprofile updateprofile;
  private Image image;
  private CountryCode countryCode;

  /**
   * synchronized so two threads calling at the same time cannot each build an instance with its
   * own HTTP client.
   */
  public static synchronized SingletonRest getInstance() {
    if (instance == null) {
      instance = new SingletonRest();
    }
    return instance;
  }

  /**
   * Private so getInstance is the only way in; init runs here so every proxy field is set before
   * the instance is handed out.
   */
  private SingletonRest() {
    init();
  }

  private void init() {

    // Request and response bodies carry user data, so they are only logged in debug builds
    HttpLoggingInterceptor interceptor =
        new HttpLoggingInterceptor()
            .setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

    // Each phase (connecting, and every read or write) may take up to 30 seconds before the call
    // fails.
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(interceptor)
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build();

    // Interface paths start with a slash, which Retrofit treats as absolute, so only the host of
    // SERVER_URL is kept and any path in it is dropped.
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(BuildConfig.SERVER_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .build();

    // Each create call reads the interface's annotations and returns an independent proxy, so the
    // order of these assignments does not matter.
    tableData = retrofit.create(Table.class);
    phone = retrofit.create(Phone.class);
    email = retrofit.create(Email.class);
    invoice = retrofit.create(Invoice.class);
    getProfileInformation = retrofit.create(GetProfileInformation.class);
    code = retrofit.create(Code.class);
    updateprofile = retrofit.create(Updateprofile.class);
    image = retrofit.create(Image.class);
    countryCode = retrofit.create(CountryCode.class);
    getUserData = retrofit.create(GetUserData.class);
  }

  // Service interfaces for get and set actions
  interface Table {
    /**
     * Form-encoded: each map entry becomes a body field, while daction stays in the URL query.
     */
    @FormUrlEncoded
    @POST("/xml.php?daction=profile_totals")
    Call<TableData> getTable(@FieldMap Map<String, String> map);
  }

  /**
   * Every wrapper call creates a fresh Call, so a request is repeated by calling the wrapper again
   * rather than reusing a finished Call.
   */
  public Call<TableData> getTableData(Map<String, String> map) {
    return tableData.getTable(map);
  }


  interface GetUserData {
    @FormUrlEncoded
    @POST("/xml.php?daction=profile_image")
    Call<UserData> getUser(@FieldMap Map<String, String> map);
  }

  public Call<UserData> getUserInfo(Map<String, String> map) {
    return getUserData.getUser(map);
  }

  interface CountryCode {
    @FormUrlEncoded
    @POST("/xml.php?daction=get_country_codes")
    Call<CountryCodeData> getCode(@FieldMap Map<String, String> map);
  }

  public Call<CountryCodeData> getCountryCode(Map<String, String> map) {
    return countryCode.getCode(map);
  }

  interface Phone {
    @FormUrlEncoded
    @POST("/xml.php?daction=referral_send_sms")
    Call<PhoneData> setPhone(@FieldMap Map<String, String> map);
  }

  public Call<PhoneData> setPhone(Map<String, String> map) {
    return phone.setPhone(map);
  }

  interface Email {
    @FormUrlEncoded
    @POST("/xml.php?daction=referral_send_email")
    Call<EmailData> setEmail(@FieldMap Map<String, String> map);
  }

  public Call<EmailData> setEmail(Map<String, String> map) {
    return email.setEmail(map);
  }

  interface Invoice {
    @FormUrlEncoded
    @POST("/xml.php?daction=invoices")
    Call<InvoiceData> setInvoice(@FieldMap Map<String, String> map);
  }

  public Call<InvoiceData> setInvoices(Map<String, String> map) {
    return invoice.setInvoice(map);
  }

  interface Updateprofile {
    @FormUrlEncoded
    @POST("/xml.php?daction=update_profile")
    Call<UpdateProfile> setProfileData(@FieldMap Map<String, String> map);
  }

  public Call<UpdateProfile> setProfile(Map<String, String> map) {
    return updateprofile.setProfileData(map);
  }

  interface GetProfileInformation {
    @FormUrlEncoded
    @POST("/xml.php?daction=profile")
    Call<ProfileData> getProfile(@FieldMap Map<String, String> map);
  }

  public Call<ProfileData> getProfileData(Map<String, String> map) {
    return getProfileInformation.getProfile(map);
  }

  interface Code {
    @FormUrlEncoded
    @POST("/xml.php?daction=get_ref_code")
    Call<CodeData> getCode(@FieldMap Map<String, String> map);
  }

  public Call<CodeData> getCodeInfo(Map<String, String> map) {
    return code.getCode(map);
  }

  interface Image {
    /**
     * Multipart instead of form-encoded: the map goes into the URL query string via QueryMap and
     * only the file part travels in the body.
     */
    @Multipart
    @POST("/xml.php?daction=upload_profile_img")
    Call<ProfileImageData> setImage(@QueryMap Map<String, String> map, @Part MultipartBody.Part file);
  }

  /**
   * file must be a ready MultipartBody.Part that the caller builds with its field name and
   * content.
   */
  public Call<ProfileImageData> setImage(Map<String, String> map, MultipartBody.Part file) {
    return image.setImage(map, file);
  }

}
