package com.adobe.libs.esignservices;

import android.content.Context;

import com.adobe.libs.esignservices.signature.ESSignatureServicesIMSClient;

/**
 * {@link ESContext} stores stuff from the host app to be used inside the Module
 * like Context, server API client id and the IMS client handler.
 */
public class ESContext {

    /**
     * Created on the first getInstance() call. All state lives in static fields, so the instance
     * only gives access to them.
     */
    private static ESContext sESContext = null;

    private static IMSClientAuthInterface sImsClientHandler;
    private static Context                sGlobalAppContext;
    private static String                 sServerApiClientId ;

    /**
     * Get instance of ESContext. This will throw Runtime Exception if
     * getInstance is called without Registering.
     *
     * @return -instance of ESContext.
     */
    public static synchronized ESContext getInstance()
    {
        // The constructor throws until register() has set a context. sESContext then stays null,
        // so a call made after registering still succeeds.
        if (sESContext == null)
        {
            sESContext = new ESContext();
        }
        return sESContext;
    }

    /**
     * private constructor to enforce singleton behaviour.
     *
     */
    private ESContext()
    {
        if (sGlobalAppContext == null)
        {
            throw new RuntimeException("Library not registered.");
        }

    }


    /**
     * This method needs to be invoked for SDK to initialize
     *
     * @param application - required to extract out application context
     * @param serverApiClientId - server API client id
     */
    public static void register(Context application, String serverApiClientId)
    {
        // A second registration through this overload throws, and the first one stays in effect.
        if (sGlobalAppContext != null)
        {
            throw new RuntimeException("Library already registered");
        }

        sGlobalAppContext = application;
        sServerApiClientId = serverApiClientId ;
    }

    /**
     * Registers the SDK along with the IMS client handler
     *
     * @param application - required to extract out application context
     * @param serverApiClientId - server API client id
     * @param imsClientAuthInterface - handler to get token, client id and environment for IMS User
     *
     */
    public static void register(Context application, String serverApiClientId, IMSClientAuthInterface imsClientAuthInterface)
    {
        if (sGlobalAppContext != null && imsClientAuthInterface != null)
        {
            throw new RuntimeException("Library already registered");
        }
        sGlobalAppContext = application;
        sServerApiClientId = serverApiClientId ;
        // This overload also hands the handler to the signature IMS client; the two-argument
        // overload touches neither.
        sImsClientHandler = imsClientAuthInterface;

        // additional setup work
        ESSignatureServicesIMSClient.setIMSCLientHandler(imsClientAuthInterface);

    }


    public interface IMSClientAuthInterface {

        public String getIMSCLientID();

        public String getIMSAccessToken();

        public ESServicesAccount.ES_ENIVRONMENT getCloudEnvironment()  ;

    }

    /**
     * Returns the registered application context
     * @return application context
     */
    public Context getAppContext()
    {
        // Returns the context exactly as it was passed to register().
        return sGlobalAppContext;
    }

    public IMSClientAuthInterface getIMSClientAuthInterface()
    {
        return sImsClientHandler;
    }

    public static String getServerApiClientId()
    {
        // Static, so it can be read before registration; it is null until then.
        return sServerApiClientId;
    }

}
