package co.dratania.indixital

import android.app.Application
import android.content.Context
import android.util.Log
import app.init.SdkInitHelper
import app.support.LogLevel
import app.support.SdkContextManager
import app.support.SdkLogger
import co.dratania.indixital.event.subscriber.SubscriberResult
import co.dratania.indixital.feature.deeplink.DeepLinkListener
import co.dratania.indixital.feature.deeplink.DeepLinkManager
import co.dratania.indixital.feature.referrer.ReferrerListener
import installreferrer.ReferrerManager
import kotlin.jvm.JvmStatic

/**
 * Public entry point. It tracks the init state and queues subscriptions made before init succeeds.
 */
object IndixitalSDK {
    private const val TAG = "IndixitalSDK"

    /**
     * Volatile because the startup callback may write these flags from a thread other than the
     * caller's.
     */
    @Volatile
    private var isSDKInitialized = false

    @Volatile
    private var initInProgress = false

    /**
     * Guarded by actionLock. It is flushed after a successful init and discarded on failure, so
     * deferred subscriptions are never retried.
     */
    private val pendingActions = mutableListOf<() -> Unit>()
    private val actionLock = Any()

    /**
     * Enables or disables SDK logging for internal debugging.
     *
     * @param enable True to enable logs, false to disable.
     */
    @JvmStatic
    fun enableDebugLog(enable: Boolean) {
        SdkLogger.enabled = enable
    }

    /**
     * Initializes the Indixital SDK without a callback.
     * If initialization is already in progress, the call is ignored.
     *
     * @param context The application context.
     * @param apiKey The API key provided during registration.
     */
    @JvmStatic
    fun init(context: Context, apiKey: String) {
        // Only the in-progress flag is checked. After init completes the flag is false again, so a
        // later call runs the whole sequence again.
        if (initInProgress) {
            return
        }
        initInProgress = true
        validateAndInitSdk(context, apiKey)
    }

    /**
     * Initializes the Indixital SDK with a callback to receive success/failure status.
     * If initialization is already in progress, the call is ignored.
     *
     * @param context The application context.
     * @param apiKey The API key provided during registration.
     * @param result A callback to receive initialization success or failure messages.
     */
    @JvmStatic
    fun init(context: Context, apiKey: String, result: SubscriberResult) {
        if (initInProgress) {
            return
        }
        initInProgress = true
        validateAndInitSdk(context, apiKey, result)
    }

    /**
     * Registers a deep link listener to receive deep link events.
     * If the SDK isn't initialized yet, the request is deferred until after successful initialization.
     *
     * @param listener The listener to handle deep link events.
     */
    @JvmStatic
    fun subscribeForDeepLink(listener: DeepLinkListener) {
        // Fast path outside the lock. deferUntilInitialized re-checks under the lock, so an init
        // finishing in between runs the action at once instead of stranding it.
        if (!isSDKInitialized) {
            deferUntilInitialized {
                DeepLinkManager.setDeepLinkListener(listener)
            }
            if (SdkLogger.enabled) {
                Log.d(TAG, "SubscribeForDeepLink deferred until SDK is initialized.")
            }
        } else {
            DeepLinkManager.setDeepLinkListener(listener)
        }
    }

    /**
     * Subscribes for Play Install Referrer data.
     * If the SDK isn't initialized yet, the request is deferred until after successful initialization.
     *
     * @param listener The listener to handle the referrer data callback.
     */
    @JvmStatic
    fun fetchInstallReferrerData(listener: ReferrerListener) {
        if (!isSDKInitialized) {
            deferUntilInitialized {
                ReferrerManager.dispatchCallback(listener)
            }
            if (SdkLogger.enabled) {
                Log.d(TAG, "InstallReferrerData deferred until SDK is initialized.")
            }
        } else {
            ReferrerManager.dispatchCallback(listener)
        }
    }

    /**
     * Validates the inputs and dependencies before initializing the SDK.
     * Throws exceptions for invalid context, missing API key, non-Application context,
     * or missing Play Install Referrer library.
     *
     * @param context The application context.
     * @param apiKey The API key.
     * @param result Optional callback for initialization success/failure.
     */
    private fun validateAndInitSdk(
        context: Context?,
        apiKey: String?,
        result: SubscriberResult? = null
    ) {
        if (context == null) {
            val errorMessage = "Indixital SDK initialization error: Context cannot be null"
            if (SdkLogger.enabled) {
                Log.i(TAG, errorMessage)
            }
            result?.onFailure(errorMessage)
            initInProgress = false
            // Each check reports through result and clears the in-progress flag before throwing, so
            // a callback user hears of the failure, the caller still gets the exception, and init
            // can be called again.
            throw IllegalArgumentException(errorMessage)
        }

        if (apiKey.isNullOrBlank()) {
            val errorMessage = "Indixital SDK initialization error: API key cannot be null or blank"
            if (SdkLogger.enabled) {
                Log.i(TAG, errorMessage)
            }
            result?.onFailure(errorMessage)
            initInProgress = false
            throw IllegalArgumentException(errorMessage)
        }

        // Only an Application context is accepted as the application context.
        if (context.applicationContext !is Application) {
            val errorMessage = "Indixital SDK initialization error: Provide an Application context"
            if (SdkLogger.enabled) {
                Log.i(TAG, errorMessage)
            }
            result?.onFailure(errorMessage)
            initInProgress = false
            throw IllegalStateException(errorMessage)
        }

        try {
            // Checks at runtime for the library. If it is missing, init fails instead of failing
            // later inside the referrer feature.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient")
            if (SdkLogger.enabled) {
                Log.d(TAG, "Install Referrer library is available to initialize the feature.")
            }

        } catch (e: ClassNotFoundException) {
            val errorMessage ="""
                Indixital SDK initialization error: Play Install Referrer library not found.
                Add this to your app's build.gradle:
                implementation 'com.android.installreferrer:installreferrer:2.2'
            """.trimIndent()
            if (SdkLogger.enabled) {
                Log.i(TAG, errorMessage)
            }
            result?.onFailure(errorMessage)
            initInProgress = false
            throw RuntimeException(errorMessage)
        }

        initAndRegisterSdk(context, apiKey, result)
    }

    /**
     * Initializes the SDK infrastructure by:
     * - Setting up context manager
     * - Running the startup tasks
     * - Executing any actions that were queued before initialization
     *
     * @param context The application context.
     * @param apiKey The API key.
     * @param result Optional callback for initialization success/failure.
     */
    private fun initAndRegisterSdk(
        context: Context,
        apiKey: String,
        result: SubscriberResult? = null
    ) {
        try {
            // Only the last 8 characters are logged, taken after trimming. For example,
            // "abcd1234efgh5678" logs as "********efgh5678".
            val logKey = apiKey.trim().takeLast(8)
            if (SdkLogger.enabled) {
                Log.d(TAG, "Initializing SDK with ClientId: ********$logKey")
            }

            // Must run before the helper, so that code reading SdkContextManager.application, such
            // as request headers, sees the package name.
            SdkContextManager.init(context)

            val initializationHelper = SdkInitHelper(context, apiKey)

            initializationHelper.scheduleStartUpTasks { success, message ->
                isSDKInitialized = success
                initInProgress = false

                if (success) {
                    if (SdkLogger.enabled) {
                        Log.d(TAG, "SDK initialization completed successfully with tracked data: $message")
                    }
                    result?.onSuccess("Indixital SDK initialized. collected: $message")

                    // Actions run while the lock is held. An action that defers again re-enters
                    // the same monitor and runs immediately, because the flag is already true.
                    synchronized(actionLock) {
                        pendingActions.forEach { it() }
                        pendingActions.clear()
                    }
                } else {
                    if (SdkLogger.enabled) {
                        Log.d(TAG, "SDK initialization failed. reason: $message")
                    }
                    result?.onFailure("Indixital SDK initialization error: $message")

                    synchronized(actionLock) {
                        // Queued actions are dropped. The flag stays false, so new subscriptions
                        // queue again until a later init succeeds.
                        pendingActions.clear()
                    }
                }
            }

        } catch (e: Exception) {
            // Covers only synchronous setup errors. Resetting the flag lets init be called again.
            initInProgress = false
            SdkLogger.log(
                level = LogLevel.ERROR,
                errorMessage = "SDK initialization failed: Unexpected exception - ${e.message}",
                className = "IndixitalSDK",
                methodName = "initAndRegisterSdk"
            )
            result?.onFailure("Indixital SDK initialization error: Unexpected exception occurred - ${e.message}")

            synchronized(actionLock) {
                pendingActions.clear()
            }
        }
    }

    /**
     * Queues actions to be executed later once the SDK has been initialized.
     *
     * @param action The action to be deferred until SDK is ready.
     */
    private fun deferUntilInitialized(action: () -> Unit) {
        // The check and the add share the lock used by the flush, so no action can be queued after
        // the flush has already run.
        synchronized(actionLock) {
            if (isSDKInitialized) {
                action() // Execute now if already initialized
            } else {
                pendingActions.add(action) // Otherwise, queue for later
            }
        }
    }

}
