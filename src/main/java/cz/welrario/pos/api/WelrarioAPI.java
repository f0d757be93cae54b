/*
 * Declares the Retrofit endpoints for orders, items, buttons, customers, shifts, printers,
 * reports, the paged sync, device commands, QR payments and loyalty cards. Each method returns an
 * unstarted Call<JsonObject>, which a caller runs, for example through CallApi. Most requests
 * carry the token and register headers. The setup and login calls, ping, ares and sendLog send
 * neither, and two send only token. Paths begin with a slash, so Retrofit resolves them from the
 * host root of the base URL and drops any path the base URL has.
 */
package cz.welrario.pos.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WelrarioAPI {

    /**
     * Posts a new order to the v2 path, with the order JSON built by the caller as the body.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/v2/orders")
    Call<JsonObject> createOrder(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * The static Content-Type header is sent even though this GET has no body.
     */
    @GET("/checkupdate")
    @Headers({
            "Content-Type: application/json"
    })
    Call<JsonObject> checkUpdate(@Header("token") String token, @Header("register") String id);

    /**
     * Creates an item with a POST to /items; updateItem and deleteItem address one item by id.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @POST("/items")
    Call<JsonObject> createItem(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * item_id fills the {item_id} segment, so the body alone does not choose which item is
     * updated.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @PUT("/items/{item_id}")
    Call<JsonObject> updateItem(@Header("token") String token, @Header("register") String id, @Body JsonObject data, @Path("item_id") long item_id);

    /**
     * The Java parameter is item_id, but the annotation binds it to {id}; Retrofit matches by the
     * annotation name.
     */
    @Headers({
            "Content-Type: application/json"
    })
    @DELETE("/items/{id}")
    Call<JsonObject> deleteItem(@Header("token") String token, @Header("register") String id, @Path("id") long item_id);


    /**
     * Fetches the whole item list in one request, unlike the paged syncItems.
     */
    @GET("/topos/items")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> downloadItems(@Header("token") String token, @Header("register") String id);

    /**
     * Clock-in and clock-out differ only in path; both are GETs with the employee id in the path.
     */
    @GET("/shift/clockin/{employee_id}")
    Call<JsonObject> clockin(@Header("token") String token, @Header("register") String id, @Path("employee_id") long employee_id);

    @GET("/shift/clockout/{employee_id}")
    Call<JsonObject> clockout(@Header("token") String token, @Header("register") String id, @Path("employee_id") long employee_id);

    /**
     * Same id-in-path pattern, keyed by employee id under /tip.
     */
    @GET("/tip/{employee_id}")
    Call<JsonObject> reloadGraduity(@Header("token") String token, @Header("register") String id, @Path("employee_id") long employee_id);

    /**
     * A GET of one customer by id; the reply is returned as raw JSON.
     */
    @GET("/customers/{customer_id}")
    Call<JsonObject> reloadCredit(@Header("token") String token, @Header("register") String id, @Path("customer_id") long customer_id);

    @Headers({"Content-Type: application/json"})
    @POST("/customers")
    Call<JsonObject> createCustomer(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Retrofit URL-encodes the barcode as a path value, so characters such as a slash or a space
     * do not split the path.
     */
    @GET("/item/barcode/{barcode}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> getItemByBarcode(@Header("token") String token, @Header("register") String id, @Path("barcode") String barcode);


    @Headers({"Content-Type: application/json"})
    @PUT("/register/tabs/button")
    Call<JsonObject> updateButton(@Header("token") String token, @Header("register") String id, @Body JsonObject data);


    /**
     * Both ids go into the path and no body is sent; for example, drop 4 and target 9 request
     * /register/tabs/4/9.
     */
    @Headers({"Content-Type: application/json"})
    @PUT("/register/tabs/{drop}/{target}")
    Call<JsonObject> reorderButton(@Header("token") String token, @Header("register") String id, @Path("drop") long drop, @Path("target") long target);

    @Headers({"Content-Type: application/json"})
    @POST("/mail/receipt")
    Call<JsonObject> emailReceipt(@Header("token") String token, @Header("register") String id, @Body JsonObject data);


    /**
     * Opening and closing a shift both post a JSON body, to /shift and /shift/end.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/shift")
    Call<JsonObject> shiftOpen(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/shift/end")
    Call<JsonObject> shiftClose(@Header("token") String token, @Header("register") String id, @Body JsonObject data);


    @Headers({"Content-Type: application/json"})
    @POST("/payinspayouts")
    Call<JsonObject> setPayinPayout(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/warehouse/work")
    Call<JsonObject> createDeposit(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * This call and the five setup calls after it carry no token or register header, only the JSON
     * body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/setup/login")
    Call<JsonObject> authenticate(@Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/setup/forgetpass")
    Call<JsonObject> forgetPassword(@Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/setup/checkemail")
    Call<JsonObject> checkEmail(@Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/setup/pin")
    Call<JsonObject> loginbypin(@Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/setup")
    Call<JsonObject> registration(@Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/setup/newsalespoint")
    Call<JsonObject> newSalesPoint(@Body JsonObject data);

    /**
     * Unlike the other setup calls, this one sends the token and register headers along with its
     * body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/setup/device")
    Call<JsonObject> getToken(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/register/pushy")
    Call<JsonObject> registerPushy(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Reads orders through a POST, with the criteria in the JSON body instead of query parameters.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/orders/filtered")
    Call<JsonObject> getOrders(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Retrofit rejects a null order_id, since path values must not be null.
     */
    @GET("/orders/{order_id}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> getOrder(@Header("token") String token, @Header("register") String id, @Path("order_id") Long order_id);

    /**
     * This GET and the two after it each request a value from a path ending in /next and take no
     * body.
     */
    @GET("/orders/invoiceid/next")
    Call<JsonObject> getInvoiceId(@Header("token") String token, @Header("register") String id);

    @GET("/orders/orderidkitchen/next")
    Call<JsonObject> getOrderIdKitchen(@Header("token") String token, @Header("register") String id);

    @GET("/orders/orderidbar/next")
    Call<JsonObject> getOrderIdBar(@Header("token") String token, @Header("register") String id);

    @GET("/item/{item_id}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> getItem(@Header("token") String token, @Header("register") String id, @Path("item_id") Long item_id);

    @GET("/item/{item_id}/element")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> getElementByItem(@Header("token") String token, @Header("register") String id, @Path("item_id") Long item_id);

    @GET("/item/{item_id}/buttons")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> getButtonByItem(@Header("token") String token, @Header("register") String id, @Path("item_id") Long item_id);

    /**
     * Sent with no headers at all, only the path.
     */
    @GET("/ping")
    Call<JsonObject> ping();

    /**
     * Carries the token but no register header, as getLastShift below also does.
     */
    @GET("/tables/categories")
    Call<JsonObject> getCategories(@Header("token") String token);

    /**
     * Retrofit binds path values by name, so the argument order, order id before printer id, need
     * not match the path, where the printer segment comes first.
     */
    @GET("/printer/{printer_id}/print/receipt/{order_id}")
    Call<JsonObject> printReceiptOnCloud(@Header("token") String token, @Header("register") String id, @Path("order_id") Long order_id, @Path("printer_id") Long printer_id);

    /**
     * Both EET calls post a JSON body: sendToEET goes to /etrzby and editEET to /eetdata.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/etrzby")
    Call<JsonObject> sendToEET(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/eetdata")
    Call<JsonObject> editEET(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Report parameters travel in the JSON body of a POST to the v2 path.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v2/register/report")
    Call<JsonObject> getReport(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @GET("/shift/last")
    Call<JsonObject> getLastShift(@Header("token") String token);

    @Headers({"Content-Type: application/json"})
    @POST("/shift/from_pos")
    Call<JsonObject> pushShift(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Adding a printer posts JSON, while deletePrinter addresses one printer by its long id.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/printer")
    Call<JsonObject> addPrinter(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @DELETE("/printer/{printer_id}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> deletePrinter(@Header("token") String token, @Header("register") String id, @Path("printer_id") long printer_id);

    /**
     * Besides token and register, version, versioncode and environment go as headers; Retrofit
     * leaves out any header whose value is null.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/syncpos")
    Call<JsonObject> syncData(@Header("token") String token,
                              @Header("register") String id,
                              @Header("version") String version,
                              @Header("versioncode") String versioncode,
                              @Header("environment") String environment,
                              @Body JsonObject data);

    /**
     * Sends no token or register header; the value is URL-encoded into the path.
     */
    @GET("/ares/{ares}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> ares(@Path("ares") String ares);

    /**
     * The paged sync (synchronize.*): one path per SyncData type under /v2/sync. Pages start at
     * 1; partial is 1 for an update of what changed, 0 for everything.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v2/sync/settings")
    Call<JsonObject> syncSettings(@Header("token") String token,
                                  @Header("register") String id,
                                  @Header("version") String version,
                                  @Header("versioncode") String versioncode,
                                  @Header("environment") String environment,
                                  @Body JsonObject data);

    /**
     * page and partial become query parameters; for example, syncItems(t, r, 2, 1) requests
     * /v2/sync/items?page=2&partial=1.
     */
    @GET("/v2/sync/items")
    Call<JsonObject> syncItems(@Header("token") String token, @Header("register") String id, @Query("page") int page, @Query("partial") int partial);

    @GET("/v2/sync/buttons")
    Call<JsonObject> syncButtons(@Header("token") String token, @Header("register") String id, @Query("page") int page, @Query("partial") int partial);

    @GET("/v2/sync/customers")
    Call<JsonObject> syncCustomers(@Header("token") String token, @Header("register") String id, @Query("page") int page, @Query("partial") int partial);

    @GET("/v2/sync/elements")
    Call<JsonObject> syncElements(@Header("token") String token, @Header("register") String id, @Query("page") int page, @Query("partial") int partial);

    /**
     * Paged like the others, but it takes no partial parameter.
     */
    @GET("/v2/sync/item_dependents")
    Call<JsonObject> syncItemDependents(@Header("token") String token, @Header("register") String id, @Query("page") int page);

    /**
     * Neither modifiers nor orders take a page or partial value, so each is a single request.
     */
    @GET("/v2/sync/modifiers")
    Call<JsonObject> syncModifiers(@Header("token") String token, @Header("register") String id);

    @GET("/v2/sync/orders")
    Call<JsonObject> syncOrders(@Header("token") String token, @Header("register") String id);

    /**
     * Posts a JSON body to /v2/sync/finish; besides settings, it is the only sync endpoint that
     * uses POST.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/v2/sync/finish")
    Call<JsonObject> syncFinish(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/register/google")
    Call<JsonObject> googleToken(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * command_id is a String here, so non-numeric ids pass through, URL-encoded into the path.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/rdm/commands/{command_id}/ack")
    Call<JsonObject> acknowledgeCommand(@Header("token") String token, @Header("register") String id, @Path("command_id") String command_id, @Body JsonObject data);

    /**
     * uploadLogs and reportStatus follow the same token, register and JSON-body pattern under
     * /rdm.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/rdm/logs")
    Call<JsonObject> uploadLogs(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/rdm/status")
    Call<JsonObject> reportStatus(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Creates a QR payment with a POST, and checkQRPlatba reads one back by id.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/qrplatba")
    Call<JsonObject> createQRPlatba(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * payment_id is an int, unlike the long ids used by most other path methods.
     */
    @GET("/qrplatba/{payment_id}")
    Call<JsonObject> checkQRPlatba(@Header("token") String token, @Header("register") String id, @Path("payment_id") int payment_id);

    /**
     * Like ping, sent with no headers.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/log")
    Call<JsonObject> sendLog(@Body JsonObject data);

    @Headers({"Content-Type: application/json"})
    @POST("/pos/events")
    Call<JsonObject> sendPosEvents(@Header("token") String token, @Header("register") String id, @Body JsonObject data);

    /**
     * Looks up a loyalty card by barcode, which is URL-encoded into the path.
     */
    @GET("/loyalty/card/{barcode}")
    Call<JsonObject> loadLoyaltyCard(@Header("token") String token, @Header("register") String id, @Path("barcode") String barcode);

    /**
     * Looks up the card by customer id instead of by barcode.
     */
    @GET("/loyalty/customer/{customer_id}/card")
    Call<JsonObject> loadLoyaltyCardByCustomer(@Header("token") String token, @Header("register") String id, @Path("customer_id") long customer_id);
}
