package co.braveno.epos.integrationlib

import android.app.Application

import co.braveno.epos.integrationlib.common.RequestSendingResult
import co.braveno.epos.integrationlib.common.log
import co.braveno.epos.integrationlib.di.CompositionRootImpl
import co.braveno.epos.integrationlib.di.prepareRootAccessor
import co.braveno.epos.models.request.ExtensionRequestModel
import co.braveno.epos.models.request.RequestModel

/**
 * API with the functions available to initialize and dispatch requests to the payment app.
 */
public interface EposRequestDispatcherApi {

    /**
     * Provides whether there is an available payment app installed.
     */
    public fun isPaymentAppAvailable(): Boolean

    /**
     * Provides the package name of the available payment app.
     */
    public fun getAvailablePaymentAppPackageName(): String?

    /**
     * Dispatches the provided [requestModel] to one of the available payment apps.
     */
    public fun request(requestModel: RequestModel): RequestSendingResult

    /**
     * Dispatches the provided [extensionRequestModel] to one of the available payment apps.
     */
    public fun extensionRequest(extensionRequestModel: ExtensionRequestModel): RequestSendingResult

    /**
     * Each overload fills the missing arguments with null and delegates to the four-argument init.
     */
    public companion object {

        /**
         * Initializes the integration library.
         *
         * @param app to fetch the necessary context for integration library.
         * @param listener for callbacks from requests dispatches.
         *
         * @return an instance of EposRequestDispatcherApi.
         */
        public fun init(app: Application, listener: EposResponseListener): EposRequestDispatcherApi =
            init(app, listener, null)

        /**
         * Initializes the integration library.
         *
         * @param app to fetch the necessary context for integration library.
         * @param listener for callbacks from requests dispatches.
         * @param extensionListener for callbacks from extension requests dispatches.
         *
         * @return an instance of EposRequestDispatcherApi.
         */
        public fun init(
            app: Application,
            listener: EposResponseListener,
            extensionListener: EposExtensionResponseListener?
        ): EposRequestDispatcherApi = init(app, listener, extensionListener, null)

        /**
         * Initializes the integration library.
         *
         * @param app to fetch the necessary context for integration library.
         * @param listener for callbacks from requests dispatches.
         * @param extensionListener for callbacks from extension requests dispatches.
         * @param owner identification for the package to which the responses of the requests dispatched with this dispatcher should be destined.
         *      When null, the default behavior will be to use the package name from the provided [app].
         *
         * @return an instance of EposRequestDispatcherApi.
         */
        public fun init(
            app: Application,
            listener: EposResponseListener,
            extensionListener: EposExtensionResponseListener?,
            owner: String?
        ): EposRequestDispatcherApi {
            // A null owner falls back to the app's package name as the destination for responses.
            val compositionRoot = CompositionRootImpl(owner ?: app.packageName, app, listener, extensionListener)
            // The root is prepared before the dispatcher is returned, so it is in place before any
            // request can be made through that instance.
            prepareRootAccessor(compositionRoot)
            // The returned dispatcher is the one held by the new composition root. The log line
            // marks each init call.
            return compositionRoot.eposRequestDispatcherApi.apply {
                log("EposRequestDispatcherApi", "init called!")
            }
        }
    }
}
