/*
 * Wraps a ServiceApi client in a process-wide singleton and turns each operation on a ride service
 * into a single call. The operations are status lookups, requests, confirm, start, cancel, finish,
 * destination changes, inquiries, driver cards and passenger counts. Each call builds a JSON body
 * or passes an id, then converts the JSON reply into typed values for an ApiCompletion callback.
 * Every method returns void and hands an anonymous RequestCompletion and the caller's ErrorHandler
 * to ServiceApi; this class never calls the ErrorHandler itself. Integers come from json-simple as
 * Long and are narrowed to int, and optional fields are parsed in separate try blocks so one bad
 * field only leaves that value at its default.
 */
package com.renneren.data.api.service;

import com.renneren.client.entity.Client;
import com.renneren.data.api.ErrorHandler;
import com.renneren.data.api.HttpRequestService;
import com.renneren.entity.DriverCard;
import com.renneren.entity.Inquiry;
import com.renneren.entity.Rate;
import com.renneren.entity.Route;
import com.renneren.entity.Service;
import com.renneren.settings.AppDefines;
import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServiceApiManager
{
    /**
     * Codes are scoped to one operation, and the same number means different things in different
     * groups: 2 is NO_TAXIS for a request but SERVICE_NOT_AVAILABLE for confirm. A status must
     * therefore be read against the constants of the call that produced it.
     */
    public static final int SERVICE_REQUEST_FAILED_NO_TAXIS = 2;
    public static final int SERVICE_REQUEST_FAILED_SERVER_ERROR = 3;
    public static final int SERVICE_REQUEST_FAILED_TAXI_NOT_AVAILABLE = 4;
    public static final int SERVICE_REQUEST_SUCCESS = 1;
    public static final int SERVICE_CONFIRM_SUCCESS = 1;
    public static final int SERVICE_CONFIRM_FAILED_SERVICE_NOT_AVAILABLE = 2;
    public static final int SERVICE_CONFIRM_FAILED_SERVER_ERROR = 3;

    /**
     * Some groups alias these shared bases. START_FAILED_SERVER_ERROR equals SERVICE_FAILED (2)
     * while CONFIRM_FAILED_SERVER_ERROR is 3, so server-error codes differ from one operation to
     * another.
     */
    public static final int SERVICE_FAILED = 2;
    public static final int SERVICE_SUCCESS = 1;
    public static final int SERVICE_FINISH_REQUEST_SUCCESS = SERVICE_SUCCESS;
    public static final int SERVICE_FINISH_REQUEST_FAILED_SERVICE_NOT_AVAILABLE = 2;
    public static final int SERVICE_FINISH_REQUEST_ERROR = 3;
    public static final int SERVICE_START_SUCCESS = 1;
    public static final int SERVICE_START_FAILED_SERVER_ERROR = SERVICE_FAILED;
    public static final int SERVICE_START_FAILED_SERVICE_NOT_AVAILABLE = 3;
    public static final int SERVICE_CANCEL_SUCCESS = 1;
    public static final int SERVICE_CANCEL_FAILED_SERVICE_NOT_AVAILABLE = 2;

    public static final String CLIENT = "CLIENT";
    /**
     * The not-finish codes run from 4 to 6, clear of the finish codes 1 to 3, so the two sets
     * never collide numerically.
     */
    public static final int SERVICE_NOT_FINISH_REQUEST_SUCCESS = 4;
    public static final int SERVICE_NOT_FINISH_REQUEST_FAILED_SERVICE_NOT_AVAILABLE = 5;
    public static final int SERVICE_NOT_FINISH_REQUEST_ERROR = 6;
    public static final int SERVICE_DESTINATION_CHANGED_SUCCESS = SERVICE_SUCCESS;
    public static final int SERVICE_DESTINATION_CHANGED_FAILED_SERVICE_NOT_AVAILABLE = SERVICE_FAILED;
    public static final int SERVICE_DESTINATION_CHANGED_ERROR = 3;

    public static final String DRIVER = "DRIVER";


    /**
     * Volatile so that a thread which sees a non-null instance in the unsynchronized check of
     * getInstance also sees the fully constructed manager.
     */
    private static volatile ServiceApiManager instance;

    private final ServiceApi serviceApi;

    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private ServiceApiManager()
    {
        // Created once and shared by every call through the singleton, so all requests use the
        // base URL read from AppDefines at construction.
        serviceApi = new ServiceApi(AppDefines.SERVICE_API_URL);
    }

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists. The
     * inner test, run under the lock, stops two threads that both saw null from each creating a
     * manager.
     */
    public static ServiceApiManager getInstance()
    {
        if (instance == null)
        {
            synchronized (ServiceApiManager.class)
            {
                if (instance == null)
                    instance = new ServiceApiManager();

            }
        }
        return instance;
    }


    /**
     * Fetches a service by id and reports its id, status, sub-status and cost. The client flag is
     * always false here, unlike taxiServiceStatus, which reads it from the reply.
     */
    public void status(int serviceId, final ApiCompletion.ServiceManagerStatusCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.status(serviceId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                // Each field starts from a default (0 or null) that survives a parse failure, so a
                // partly broken reply still reaches the completion.
                int id = 0;
                try
                {
                    // json.get returns Object, and the (long) cast unboxes a Long before narrowing
                    // to int. A missing key (NullPointerException) or a non-integer number
                    // (ClassCastException) is caught and leaves 0. Values beyond int range wrap:
                    // 2147483648 becomes -2147483648.
                    id = (int) ((long) json.get("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                Service.Status status = null;
                try
                {
                    // valueOf needs the exact enum constant name. An unknown name throws
                    // IllegalArgumentException and a missing key throws NullPointerException; both
                    // are caught and leave null. This reply uses the key service_status but
                    // subStatus for the next field.
                    status = Service.Status.valueOf((String) json.get("service_status"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                Service.SubStatus subStatus = null;
                try
                {
                    subStatus = Service.SubStatus.valueOf((String) json.get("subStatus"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                int cost = 0;
                try
                {
                    cost = (int) ((long) json.get("cost"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Reached even when every field failed to parse, so the completion must cope with
                // 0 and null values.
                completion.completion(id, status, subStatus, cost, false);
            }
        }, errorHandler);
    }

    /**
     * Same parsing as status, but keyed by taxi id and also reading the boolean client field.
     */
    public void taxiServiceStatus(int taxiId, final ApiCompletion.ServiceManagerStatusCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.taxiServiceStatus(taxiId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int id = 0;
                try
                {
                    id = (int) ((long) json.get("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                Service.Status status = null;
                try
                {
                    status = Service.Status.valueOf((String) json.get("service_status"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                Service.SubStatus subStatus = null;
                try
                {
                    subStatus = Service.SubStatus.valueOf((String) json.get("subStatus"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                int cost = 0;
                try
                {
                    cost = (int) ((long) json.get("cost"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                boolean client = false;
                try
                {
                    // The cast unboxes a Boolean; a missing key or a non-boolean value is caught
                    // and client stays false.
                    client = (boolean) json.get("client");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                completion.completion(id, status, subStatus, cost, client);
            }
        }, errorHandler);
    }

    /**
     * The two overloads named service differ only in completion type, and the static type of that
     * argument picks the endpoint: this one calls service, the next calls serviceAll. Passing a
     * bare null completion does not compile, because it matches both overloads.
     */
    public void service(int clientId, final ApiCompletion.ServiceManagerServiceCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.service(clientId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                // status is read outside any try block, so this callback depends on the reply
                // carrying an integer status. Only the nested service object is treated as
                // optional.
                int status = (int) ((long) json.get("status"));
                Service service = null;
                try
                {
                    service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                completion.completion(status, service);
            }
        }, errorHandler);
    }

    /**
     * Fetches the client's service together with its routes, rate, taxi and driver. Each part is
     * decoded on its own, so a missing taxi still yields the service, routes, rate and driver.
     */
    public void service(int clientId, final ApiCompletion.ServiceManagerClientServiceAllCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.serviceAll(clientId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                Service service = null;
                try
                {
                    service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Starts as an empty list rather than null, so the completion gets a usable list
                // when routes cannot be read.
                List<Route> routes = new ArrayList<>();
                try
                {
                    // The routes array is turned back into text and decoded as ArrayList.class. If
                    // routes is absent, the cast of null succeeds but toJSONString throws
                    // NullPointerException; that is caught and the empty list stays.
                    routes = JSONSerializer.toObject(((JSONArray) json.get("routes")).toJSONString(), ArrayList.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                Rate rate = null;
                try
                {
                    rate = JSONSerializer.toObject((JSONObject) json.get("rate"), Rate.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                Taxi taxi = null;
                try
                {
                    taxi = JSONSerializer.toObject((JSONObject) json.get("taxi"), Taxi.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                Driver driver = null;
                try
                {
                    driver = JSONSerializer.toObject((JSONObject) json.get("driver"), Driver.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                completion.completion(status, service, routes, rate, taxi, driver);
            }
        }, errorHandler);
    }

    /**
     * Driver-keyed counterpart of the first service overload, calling driverService with the same
     * status and service decoding.
     */
    public void driverService(int driverId, final ApiCompletion.ServiceManagerServiceCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.driverService(driverId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                Service service = null;
                try
                {
                    service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                completion.completion(status, service);
            }
        }, errorHandler);
    }

    /**
     * Driver's full view: service, routes and the client, in place of the rate, taxi and driver
     * that the client's full view returns.
     */
    public void driverService(int driverId, final ApiCompletion.ServiceManagerDriverServiceAllCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.driverServiceAll(driverId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));

                Service service = null;
                try
                {
                    service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                List<Route> routes = new ArrayList<>();
                try
                {
                    // Decoded as in the client's view; a missing routes array is caught and leaves
                    // the empty list.
                    routes = JSONSerializer.toObject(((JSONArray) json.get("routes")).toJSONString(), ArrayList.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                Client client = null;
                try
                {
                    // Here client is a nested object decoded to Client, not the boolean flag read
                    // by taxiServiceStatus.
                    client = JSONSerializer.toObject((JSONObject) json.get("client"), Client.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                completion.completion(status, service, routes, client);
            }
        }, errorHandler);
    }

    /**
     * Taxi-keyed version of the simple service lookup, with the same decoding.
     */
    public void taxiService(int taxiId, final ApiCompletion.ServiceManagerServiceCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.taxiService(taxiId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                Service service = null;
                try
                {
                    service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                completion.completion(status, service);
            }
        }, errorHandler);
    }

    /**
     * Uses the driver's completion type, so the taxi's full view has the same shape as the
     * driver's: status, service, routes and client.
     */
    public void taxiService(int taxiId, final ApiCompletion.ServiceManagerDriverServiceAllCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.taxiServiceAll(taxiId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));

                Service service = null;
                try
                {
                    service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);

                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                List<Route> routes = new ArrayList<>();
                try
                {
                    routes = JSONSerializer.toObject(((JSONArray) json.get("routes")).toJSONString(), ArrayList.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                Client client = null;
                try
                {
                    client = JSONSerializer.toObject((JSONObject) json.get("client"), Client.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                completion.completion(status, service, routes, client);

            }
        }, errorHandler);
    }

    /**
     * Gathers the taxi's current service together with its routes, rate, taxi, driver, driver
     * card, client, and company logo and signature URLs.
     */
    public void entertainmentService(int taxiId, final ApiCompletion.ServiceManagerEntertainmentServiceCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.entertainmentService(taxiId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                // Only this callback checks for a null reply. In that case it reports status 0,
                // time 0 and null for everything else, routes included, whereas a reply that
                // merely lacks routes yields an empty list.
                if (json != null)
                {
                    int status = (int) ((long) json.get("status"));
                    // time stays a long without narrowing. Like status, it is read outside a try
                    // block, so both must be present as integers.
                    long time = (long) json.get("time");

                    Service service = null;
                    try
                    {
                        service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    List<Route> routes = new ArrayList<>();
                    try
                    {
                        routes = JSONSerializer.toObject(((JSONArray) json.get("routes")).toJSONString(), ArrayList.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Rate rate = null;
                    try
                    {
                        rate = JSONSerializer.toObject((JSONObject) json.get("rate"), Rate.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Taxi taxi = null;
                    try
                    {
                        taxi = JSONSerializer.toObject((JSONObject) json.get("taxi"), Taxi.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Driver driver = null;
                    try
                    {
                        driver = JSONSerializer.toObject((JSONObject) json.get("driver"), Driver.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    DriverCard driverCard = null;
                    try
                    {
                        driverCard = JSONSerializer.toObject((JSONObject) json.get("driverCard"), DriverCard.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Client client = null;
                    try
                    {
                        client = JSONSerializer.toObject((JSONObject) json.get("client"), Client.class);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    String companyLogoUrl = null;
                    try
                    {
                        // A plain String cast: a missing key gives null without any exception, and
                        // only a non-string value reaches the catch.
                        companyLogoUrl = (String) json.get("companyLogo");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    String companySignatureUrl = null;
                    try
                    {
                        companySignatureUrl = (String) json.get("companySignature");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Eleven values in a fixed positional order that the completion interface
                    // defines. This call and the null branch below must stay in step with it.
                    completion.completion(status, time, service, routes, rate, taxi, driver, driverCard, client, companyLogoUrl, companySignatureUrl);
                } else
                {
                    completion.completion(0, 0, null, null, null, null, null, null, null, null, null);
                }
            }
        }, errorHandler);
    }

    /**
     * Lists the services available to a taxi at the given coordinates.
     */
    public void available(Taxi taxi, double latitude, double longitude, final ApiCompletion.ServiceManagerAvailableServicesCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.available(taxi, latitude, longitude, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                List<Service> services = new ArrayList<>();
                try
                {
                    // services is expected as a JSON string, not an array, and is decoded as
                    // ArrayList.class. Any failure in the cast or the decoding leaves the empty
                    // list.
                    services = JSONSerializer.toObject((String) json.get("services"), ArrayList.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                completion.completion(services);
            }
        }, errorHandler);
    }

    /**
     * Sends a fare calculation and forwards the raw reply; no status is decoded here.
     */
    public void calculate(Service service, List<Route> routes, JSONArray steps, Rate rate, final ApiCompletion.ServiceManagerRequestCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        // Unlike request, the rate and steps keys are always set, even when the arguments are
        // null.
        json.put("service", JSONSerializer.toJSONObject(service));
        json.put("rate", JSONSerializer.toJSONObject(rate));
        json.put("steps", steps);
        JSONArray jsonRoutes = new JSONArray();
        // routes must be non-null because it is iterated; an empty list sends an empty array, and
        // the array keeps list order.
        for (Route route : routes)
            jsonRoutes.add(JSONSerializer.toJSONObject(route));
        json.put("routes", jsonRoutes);
        serviceApi.calculate(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                completion.completion(json);
            }
        }, errorHandler);
    }

    /**
     * Client-side service request. rate and steps are optional, and their keys are left out
     * entirely when null. The reply JSON is forwarded as is.
     */
    public void request(Service service, List<Route> routes, Rate rate, JSONArray steps,
                        final ApiCompletion.ServiceManagerRequestCompletion completion,
                        ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("service", JSONSerializer.toJSONObject(service));
        if (rate != null)
            json.put("rate", JSONSerializer.toJSONObject(rate));
        JSONArray jsonRoutes = new JSONArray();
        for (Route route : routes)
            jsonRoutes.add(JSONSerializer.toJSONObject(route));
        json.put("routes", jsonRoutes);
        if (steps != null)
            json.put("steps", steps);
        serviceApi.request(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                completion.completion(json);
            }
        }, errorHandler);
    }

    /**
     * Sends the caller's body unchanged, with nothing added or checked, and forwards the raw
     * reply.
     */
    public void simpleRequest(JSONObject serviceRequest, final ApiCompletion.ServiceManagerRequestCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.simpleRequest(serviceRequest, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                completion.completion(json);
            }
        }, errorHandler);
    }

    /**
     * Builds the same body as request, in the same way, but sends it to the driver request
     * endpoint.
     */
    public void driverRequest(Service service, List<Route> routes, Rate rate, JSONArray steps,
                              final ApiCompletion.ServiceManagerRequestCompletion completion,
                              ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("service", JSONSerializer.toJSONObject(service));
        if (rate != null)
            json.put("rate", JSONSerializer.toJSONObject(rate));
        JSONArray jsonRoutes = new JSONArray();
        for (Route route : routes)
            jsonRoutes.add(JSONSerializer.toJSONObject(route));
        json.put("routes", jsonRoutes);
        if (steps != null)
            json.put("steps", steps);
        serviceApi.driverRequest(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                completion.completion(json);
            }
        }, errorHandler);
    }

    /**
     * Confirms a service with the given taxi and driver. The body keys are id, taxiId and
     * driverId, and only the integer status of the reply is passed on.
     */
    public void confirm(int serviceId, int taxiId, int driverId, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("taxiId", taxiId);
        json.put("driverId", driverId);
        serviceApi.confirm(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * reason must be non-null because toString is called on it, and that string form goes into the
     * body.
     */
    public void cancel(int serviceId, Service.CancellationReason reason, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("reason", reason.toString());
        serviceApi.cancel(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * Starts a service by id; status is the only field read from the reply.
     */
    public void start(int serviceId, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        serviceApi.start(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * Same body shape as cancel, sent to a separate driver cancellation endpoint.
     */
    public void driverCancel(int serviceId, Service.CancellationReason reason, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("reason", reason.toString());
        serviceApi.driverCancel(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * This id-only finish calls simpleFinish, while the two richer variants below both call finish
     * with more fields.
     */
    public void finish(int serviceId, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        serviceApi.simpleFinish(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * who, completed, cost and interrupted are sent exactly as supplied; no cost is computed here.
     */
    public void finish(int serviceId, String who, boolean completed, int cost, boolean interrupted, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("who", who);
        json.put("completed", completed);
        json.put("cost", cost);
        json.put("interrupted", interrupted);
        serviceApi.finish(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * Same body as the previous finish overload plus a float distance, sent to the same finish
     * endpoint.
     */
    public void finish2(int serviceId, String who, boolean completed, int cost, boolean interrupted, float distance, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("who", who);
        json.put("completed", completed);
        json.put("cost", cost);
        json.put("interrupted", interrupted);
        json.put("distance", distance);
        serviceApi.finish(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * Sends only the service id and who; the reply's status is passed on unchanged.
     */
    public void notFinish(int serviceId, String who, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("who", who);
        serviceApi.notFinish(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * Sends the updated service and routes plus who made the change. As in request, the rate and
     * steps keys are omitted when null, and routes must be non-null.
     */
    public void changeDestination(Service service, List<Route> routes, String who,
                                  Rate rate, JSONArray steps,
                                  final ApiCompletion.ServiceManagerServiceChangeDestination completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("service", JSONSerializer.toJSONObject(service));
        if (rate != null)
            json.put("rate", JSONSerializer.toJSONObject(rate));
        JSONArray jsonRoutes = new JSONArray();
        for (Route route : routes)
            jsonRoutes.add(JSONSerializer.toJSONObject(route));
        json.put("routes", jsonRoutes);
        if (steps != null)
            json.put("steps", steps);
        json.put("who", who);
        serviceApi.changeDestination(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                // Both fields are read without guards; if either is missing, the callback throws
                // before the completion is called.
                int status = (int) ((long) json.get("status"));
                int id = (int) ((long) json.get("id"));
                completion.completion(status, id);
            }
        }, errorHandler);
    }

    /**
     * type must be non-null because toString is called on it. rating is stored as a float, and a
     * null comments argument leaves a null value under the comments key.
     */
    public void saveInquiry(int serviceId, Inquiry.Type type, float rating, String comments, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("id", serviceId);
        json.put("type", type.toString());
        json.put("rating", rating);
        json.put("comments", comments);
        serviceApi.saveInquiry(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

    /**
     * Looks up the driver card for a driver and taxi pair. status is required, while the card is
     * optional and is null when absent or undecodable.
     */
    public void controlCard(int driverId, int taxiId, final ApiCompletion.ServiceManagerDriverCardCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.controlCard(driverId, taxiId, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                DriverCard driverCard = null;
                try
                {
                    driverCard = JSONSerializer.toObject((JSONObject) json.get("driverCard"), DriverCard.class);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                completion.completion(status, driverCard);
            }
        }, errorHandler);
    }

    public void getQrImageUrl(int id, final ApiCompletion.ServiceManagerQrImageUrlCompletion completion, ErrorHandler errorHandler)
    {
        serviceApi.getQrImageUrl(id, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                // completion is called inside the try, so an exception thrown by the completion
                // itself is also caught and followed by a second call with null.
                try
                {
                    String url = (String) json.get("url");
                    completion.completion(url);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    completion.completion(null);
                }
            }
        }, errorHandler);
    }

    /**
     * This body names the service with the key serviceId, rather than the id key used by the other
     * bodies in this class.
     */
    public void saveNumberOfPassengers(int numberOfPassengers, int serviceId, final ApiCompletion.ServiceManagerSimpleCompletion completion, ErrorHandler errorHandler)
    {
        JSONObject json = new JSONObject();
        json.put("serviceId", serviceId);
        json.put("numberOfPassengers", numberOfPassengers);
        serviceApi.saveNumberOfPassengers(json, new HttpRequestService.RequestCompletion()
        {
            @Override
            public void completion(JSONObject json)
            {
                int status = (int) ((long) json.get("status"));
                completion.completion(status);
            }
        }, errorHandler);
    }

}
