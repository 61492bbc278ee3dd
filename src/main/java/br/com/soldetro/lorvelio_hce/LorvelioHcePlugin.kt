/*
 * Connects a Flutter app to the MobileTokenVault library so a card product can be provisioned,
 * opened and used for NFC payment, with the issuer backend reached over Retrofit. Dart calls
 * arrive on the "lorvelio_hce" method channel: setSessionData builds the HTTP service, and
 * startPayment stores the vault details and starts a step chain. That chain runs provision, open,
 * add product and NFC payment, each step only when needed. The vault library reports each step as
 * a local broadcast, which handleIntentActionResult turns into the next step and an event on
 * "lorvelio_hce_events". The steps share mutable state: mtv, which only exists while an activity
 * is attached, plus vaultData, sessionData and requestError.
 */
package br.com.soldetro.lorvelio_hce

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import br.com.soldetro.lorvelio_hce.model.AddProductRequest
import br.com.soldetro.lorvelio_hce.service.SoldeTroHCEService
import br.com.lorvelio.mtv.IssuerTSPMessage
import br.com.lorvelio.mtv.MobileTokenVault
import br.com.lorvelio.mtv.OtpTokenRequest
import br.com.lorvelio.mtv.OtpTokenResponse
import br.com.lorvelio.mtv.ProductRequest
import br.com.lorvelio.mtv.ProductResponse
import br.com.lorvelio.mtv.ProvisionRequest
import br.com.lorvelio.mtv.ProvisionResponse
import br.com.lorvelio.mtv.QrCodeRequest
import br.com.lorvelio.mtv.QrCodeResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class LorvelioHcePlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Constant names are sent to Dart as the "event" string by sendEvent, so renaming one changes
     * what the Dart listener receives.
     */
    private enum class Event {
        PERMISSIONS_GRANTED,
        PERMISSIONS_DENIED,
        PERMISSIONS_ERROR,
        PROVISION_SUCCESS,
        PROVISION_ERROR,
        OPEN_SUCCESS,
        OPEN_ERROR,
        ADD_PRODUCT_SUCCESS,
        ADD_PRODUCT_ERROR,
        NFC_START,
        NFC_ERROR,
        NFC_LOG,
        PAYMENT_SUCCESS,
        PAYMENT_ERROR,
    }

    /**
     * Filled by setSessionData; id, token1, token2 and appVersion are copied into every backend
     * request, and baseURL only feeds the Retrofit builder.
     */
    private data class SessionData(
        val id: String,
        val token1: String,
        val token2: String,
        val appVersion: String,
        val baseURL: String,
    )

    /**
     * Set by startPayment only when all six arguments are non-null, then read by every step of the
     * payment chain.
     */
    private data class VaultData(
        val vaultId: String,
        val passphrase: String,
        val productId: String,
        val userId: String,
        val email: String,
        val phoneNumber: String,
    )

    private lateinit var methodChannel: MethodChannel
    private var eventChannel: EventChannel? = null
    /**
     * Assigned in onListen and cleared in onCancel; while it is null, sendEvent drops events
     * silently.
     */
    private var eventSink: EventChannel.EventSink? = null

    private var currentActivity: Activity? = null
    /**
     * Created on each activity attach and closed and nulled on each detach; while null, every
     * vault step is skipped without error.
     */
    private var mtv: MobileTokenVault? = null

    private var sessionData: SessionData? = null
    private var vaultData: VaultData? = null

    /**
     * Each action is registered as its own IntentFilter, and only actions listed here reach the
     * receiver. "leavenfcpayment" is registered but has no branch in handleIntentActionResult, so
     * it produces no event.
     */
    private val intentList = listOf(
        "lorvelio.mtv.action.provision",
        "lorvelio.mtv.action.open",
        "lorvelio.mtv.action.addproduct",
        "lorvelio.mtv.action.paywithnfc",
        "lorvelio.mtv.action.leavenfcpayment",
        "lorvelio.hce.action.finished",
        "lorvelio.hce.action.log",
    )

    private val operationBroadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val bundle = intent?.extras
            val action = intent?.action ?: ""
            // A broadcast without this extra yields 0, which handleIntentActionResult counts as
            // success.
            val resultCode = bundle?.getInt("lorvelio.mtv.param.resultCode") ?: 0
            // Log broadcasts keep their text under an "hce" key, while all other actions use the
            // "mtv" key.
            val message = when (action) {
                "lorvelio.hce.action.log" -> bundle?.getString("lorvelio.hce.param.message")
                else -> bundle?.getString("lorvelio.mtv.param.message")
            } ?: "Unknown error"

            handleIntentActionResult(action, resultCode, message)
        }
    }

    private var retrofit: Retrofit? = null
    private var service: SoldeTroHCEService? = null
    /**
     * Backend failure from the last issuerTSPMessage call, as (code, message). Either part may be
     * null. handleIntentActionResult prefers it over the broadcast values for provision and
     * add-product errors, and a later successful request clears it.
     */
    private var requestError: Pair<String?, String?>? = null

    /**
     * Callback object passed to mtv.provision and mtv.addProduct; the library calls it to forward
     * its request message to the issuer backend. It returns the backend payload, and each request
     * blocks until execute() completes.
     */
    private val issuerTSPMessage = object: IssuerTSPMessage {
        override fun provision(request: ProvisionRequest?): ProvisionResponse {
            if (request == null) {
                throw IllegalArgumentException("Missing request info")
            }
            var provisionData = ""
            // If service, sessionData or vaultData is null, no request is sent and an empty
            // provisionData is returned, leaving requestError unchanged.
            service?.let { service ->
                sessionData?.let { sessionData ->
                    vaultData?.let { vaultData ->
                        val response = service.provision(
                            br.com.soldetro.lorvelio_hce.model.ProvisionRequest(
                                sessionData.id,
                                sessionData.token1,
                                sessionData.token2,
                                sessionData.appVersion,
                                vaultData.vaultId,
                                vaultData.vaultId,
                                request.provisionRequestMessage,
                            )
                        ).execute()
                        val responseBody = response.body()
                        // Success needs both an HTTP 2xx status and a body whose status flag is
                        // true; anything else is treated as a backend error.
                        if (response.isSuccessful && responseBody?.status == true) {
                            requestError = null
                            provisionData = responseBody.responseBody.mtv.provisionData
                        } else {
                            // When the body has no metadata code, the error code becomes "-1". The
                            // message falls back from metadata to the outer message and may end up
                            // null.
                            val errorCode = responseBody?.responseBody?.metadata?.code ?: "-1"
                            val message = responseBody?.responseBody?.metadata?.message
                                ?: responseBody?.responseBody?.message

                            requestError = Pair(errorCode, message)
                            provisionData = "Missing response body"
                        }
                    }
                }
            }

            return ProvisionResponse(provisionData)
        }

        override fun addProduct(request: ProductRequest?): ProductResponse {
            if (request == null) {
                throw IllegalArgumentException("Missing request info")
            }
            var addProductData = ""
            service?.let { service ->
                sessionData?.let { sessionData ->
                    vaultData?.let { vaultData ->
                        val response = service.addProduct(
                            AddProductRequest(
                                sessionData.id,
                                sessionData.token1,
                                sessionData.token2,
                                sessionData.appVersion,
                                vaultData.vaultId,
                                request.productRequestMessage,
                            )
                        ).execute()
                        val responseBody = response.body()
                        if (response.isSuccessful && responseBody?.status == true) {
                            requestError = null
                            addProductData = responseBody.responseBody.mtv.productData
                        } else {
                            // Unlike provision, there is no "-1" fallback here. A null code makes
                            // handleIntentActionResult use the broadcast's result code instead.
                            val errorCode = responseBody?.responseBody?.metadata?.code
                            val message = responseBody?.responseBody?.metadata?.message
                                ?: responseBody?.responseBody?.message

                            requestError = Pair(errorCode, message)
                            addProductData = "Missing response body"
                        }
                    }
                }
            }

            return ProductResponse(addProductData)
        }

        override fun generateQrCodeToken(request: QrCodeRequest?): QrCodeResponse {
            TODO("Not yet implemented")
        }

        override fun generatePayeeQrCode(request: QrCodeRequest?): QrCodeResponse {
            TODO("Not yet implemented")
        }

        override fun generateOtpToken(request: OtpTokenRequest?): OtpTokenResponse {
            TODO("Not yet implemented")
        }

        override fun removeProduct(request: ProductRequest?): ProductResponse {
            TODO("Not yet implemented")
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Both channel names must match the names the Dart side opens.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "lorvelio_hce")
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "lorvelio_hce_events")
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> initMTV(result)
            "startPayment" -> startPayment(
                call.argument<String>("vaultId"),
                call.argument<String>("passphrase"),
                call.argument<String>("userId"),
                call.argument<String>("email"),
                call.argument<String>("phoneNumber"),
                call.argument<String>("productId"),
                result,
            )
            "stopPayment" -> stopNfc(result)
            "decommission" -> decommission(result)
            "setSessionData" -> setSessionData(
                call.argument<String>("sessionId") ?: "",
                call.argument<String>("token1") ?: "",
                call.argument<String>("token2") ?: "",
                call.argument<String>("appVersion") ?: "",
                call.argument<String>("baseURL") ?: "",
                result
            )
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is detached here; the event stream handler stays set.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
        // Every attach, including a reattach after a configuration change, builds a fresh vault
        // object from the activity's base context.
        mtv = MobileTokenVault(binding.activity.baseContext, false)
        // The same receiver is registered once per action, so it receives every action in
        // intentList.
        intentList.forEach {
            LocalBroadcastManager.getInstance(binding.activity).registerReceiver(
                operationBroadCastReceiver,
                IntentFilter(it),
            )
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        currentActivity = binding.activity
        mtv = MobileTokenVault(binding.activity.baseContext, false)
        intentList.forEach {
            LocalBroadcastManager.getInstance(binding.activity).registerReceiver(
                operationBroadCastReceiver,
                IntentFilter(it),
            )
        }
    }

    override fun onDetachedFromActivity() {
        // Unregistering a receiver removes it from every filter it was registered with, so one
        // call undoes all the registrations.
        currentActivity?.let { activity ->
            LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(operationBroadCastReceiver)
        }
        currentActivity = null
        // The vault is closed on every detach, so a payment chain in progress does not carry over
        // to the new activity.
        mtv?.close()
        mtv = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        currentActivity?.let { activity ->
            LocalBroadcastManager.getInstance(activity)
                .unregisterReceiver(operationBroadCastReceiver)
        }
        currentActivity = null
        mtv?.close()
        mtv = null
    }

    /**
     * Each call replaces sessionData, the Retrofit instance and the service. Later backend calls
     * from issuerTSPMessage use the newest session values and base URL.
     */
    private fun setSessionData(
        id: String,
        token1: String,
        token2: String,
        appVersion: String,
        baseURL: String,
        result: Result
    ) {
        sessionData = SessionData(
            id = id,
            token1 = token1,
            token2 = token2,
            appVersion = appVersion,
            baseURL = baseURL,
        )

        // Request bodies carry session tokens, so only request lines and status codes are logged
        val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
            this.level = HttpLoggingInterceptor.Level.BASIC
        }

        val okHttpClient = OkHttpClient.Builder().apply {
            addInterceptor(httpLoggingInterceptor)
            // Connect fails after 20 seconds, while a read or write waits up to 30 seconds for
            // each step.
            connectTimeout(20, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
        }.build()

        retrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        service = retrofit?.create(SoldeTroHCEService::class.java)
        result.success(null)
    }

    /**
     * Dart receives a map with the event name under "event" and either the given details or null
     * under "data".
     */
    private fun sendEvent(event: Event, data: Map<String, Any>? = null) {
        eventSink?.success(
            mapOf(
                "event" to event.name,
                "data" to data,
            ),
        )
    }

    /**
     * A code of 0 means success. Each success event triggers the next step of the chain, and each
     * error event ends the chain there. Example: a provision broadcast with code 0 sends
     * PROVISION_SUCCESS, then checkVault opens the vault. The open broadcast leads to
     * checkProduct, the add-product broadcast to payWithNfc, and the final broadcast to NFC_START.
     */
    private fun handleIntentActionResult(action: String, code: Int, message: String) {
        val success = code == 0
        when (action) {
            "lorvelio.hce.action.finished" -> {
                if (success) {
                    sendEvent(Event.PAYMENT_SUCCESS)
                    // After a successful payment, NFC mode is left using the same call as
                    // "stopPayment", but with no channel result to answer.
                    stopNfc()
                } else {
                    sendEvent(
                        Event.PAYMENT_ERROR,
                        mapOf(
                            "code" to code,
                            "message" to message,
                        ),
                    )
                }
            }
            "lorvelio.mtv.action.provision" -> {
                if (success) {
                    sendEvent(Event.PROVISION_SUCCESS)
                    checkVault()
                } else {
                    // Example: if the backend returned code "42" with message "denied", the event
                    // carries "42" and "denied". If requestError is null, a broadcast code of 5 is
                    // sent as the string "5". Other branches send the code as an Int.
                    val errorCode = requestError?.first ?: code.toString()
                    sendEvent(
                        Event.PROVISION_ERROR,
                        mapOf(
                            "code" to errorCode,
                            "message" to (requestError?.second ?: message),
                        ),
                    )
                }
            }
            "lorvelio.mtv.action.paywithnfc" -> {
                if (success) {
                    sendEvent(Event.NFC_START)
                } else {
                    sendEvent(
                        Event.NFC_ERROR,
                        mapOf(
                            "code" to code,
                            "message" to message,
                        ),
                    )
                }
            }
            "lorvelio.hce.action.log" -> {
                // Log broadcasts are written to logcat and forwarded to Dart with no success or
                // error split.
                Log.i(LorvelioHcePlugin::class.java.name, "HCE: $message")
                sendEvent(
                    Event.NFC_LOG,
                    mapOf(
                        "message" to message,
                    ),
                )
            }
            "lorvelio.mtv.action.open" -> {
                if (success) {
                    sendEvent(Event.OPEN_SUCCESS)
                    checkProduct()
                } else {
                    sendEvent(
                        Event.OPEN_ERROR,
                        mapOf(
                            "code" to code,
                            "message" to message,
                        ),
                    )
                }
            }
            "lorvelio.mtv.action.addproduct" -> {
                if (success) {
                    sendEvent(Event.ADD_PRODUCT_SUCCESS)
                    payWithNfc()
                } else {
                    val errorCode = requestError?.first ?: code.toString()
                    sendEvent(
                        Event.ADD_PRODUCT_ERROR,
                        mapOf(
                            "code" to errorCode,
                            "message" to (requestError?.second ?: message),
                        ),
                    )
                }
            }
        }
    }

    private fun decommission(result: Result) {
        // Answers with whatever mtv.decommission returns for the stored vault id, or null if
        // startPayment never stored vaultData or no vault object exists.
        result.success(vaultData?.let {
            mtv?.decommission(it.vaultId)
        })
    }

    private fun initMTV(result: Result) {
        // Both an activity and a vault object exist only between an activity attach and the next
        // detach.
        if (currentActivity != null && mtv != null) {
            mtv?.init(currentActivity!!)
            result.success(null)
        } else {
            result.error("-1", "Initializing with an invalid state", null)
        }
    }

    private fun startPayment(
        vaultId: String?,
        passphrase: String?,
        userId: String?,
        email: String?,
        phoneNumber: String?,
        productId: String?,
        result: Result
    ) {
        // As in initMTV, error code -1 means no activity is attached. Code -2 is returned when any
        // of the six arguments is missing.
        if (currentActivity != null && mtv != null) {
            if (vaultId != null && passphrase != null && userId != null && email != null && phoneNumber != null && productId != null) {
                vaultData = VaultData(
                    vaultId,
                    passphrase,
                    productId,
                    userId,
                    email,
                    phoneNumber,
                )

                // Only the first step is started here. The result is returned at once, and later
                // outcomes reach Dart as events on "lorvelio_hce_events".
                checkProvisioning()

                result.success(null)
            } else {
                result.error("-2", "Attempt to open vault with invalid parameters", null)
            }
        } else {
            result.error("-1", "Initializing with an invalid state", null)
        }
    }

    /**
     * First step of the chain. Provisioning only runs when the vault id is not provisioned yet,
     * and its outcome arrives later as a provision broadcast. Otherwise the chain moves straight
     * on to opening the vault.
     */
    private fun checkProvisioning() {
        vaultData?.let { vault ->
            mtv?.let {
                if (!it.isProvisioned(vault.vaultId)) {
                    it.provision(
                        vault.vaultId,
                        vault.phoneNumber,
                        vault.userId,
                        vault.passphrase,
                        vault.email,
                        issuerTSPMessage,
                    )
                } else {
                    checkVault()
                }
            }
        }
    }

    private fun checkVault() {
        vaultData?.let { vault ->
            mtv?.let {
                // Opening is asynchronous as well; its result comes back as an "open" broadcast
                // that calls checkProduct.
                if (!it.isOpened) {
                    it.open(vault.vaultId, vault.passphrase)
                } else {
                    checkProduct()
                }
            }
        }
    }

    private fun checkProduct() {
        vaultData?.let { vault ->
            mtv?.let {
                // The product is added only when its id is missing from the vault's product list;
                // the add-product broadcast then continues to payWithNfc.
                if (!it.productIDList.contains(vault.productId)) {
                    it.addProduct(vault.productId, issuerTSPMessage)
                } else {
                    payWithNfc()
                }
            }
        }
    }

    /**
     * Last step of the chain; its outcome arrives as a "paywithnfc" broadcast, which becomes
     * NFC_START or NFC_ERROR.
     */
    private fun payWithNfc() {
        vaultData?.let { vault ->
            mtv?.payWithNfc(vault.productId)
        }
    }

    /**
     * The result is optional, so the Dart "stopPayment" call and the internal call after a
     * successful payment can share this method.
     */
    private fun stopNfc(result: Result? = null) {
        mtv?.leaveNfcPayment()
        result?.success(null)
    }
}
