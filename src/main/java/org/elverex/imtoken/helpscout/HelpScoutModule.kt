/*
 * Bridges React Native JavaScript to the Help Scout Beacon SDK. Building the module registers an
 * activity lifecycle handler on the application, so Beacon open and close events are sent to
 * JavaScript as "open" and "close" device events. The exposed methods set up the beacon, show it,
 * log a user in, and pass string fields from JavaScript maps on as Beacon attributes.
 */
package org.elverex.imtoken.helpscout

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.helpscout.beacon.Beacon
import com.helpscout.beacon.ui.BeaconActivity
import com.helpscout.beacon.ui.BeaconEventLifecycleHandler
import com.helpscout.beacon.ui.BeaconOnClosedListener
import com.helpscout.beacon.ui.BeaconOnOpenedListener

class HelpScoutModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val DOCS_ENABLED_KEY = "docsEnabled"
        private const val EMAIL_KEY = "email"
        private const val NAME_KEY = "name"
        const val MODULE_NAME = "HelpScoutModule"
    }

    override fun getName(): String = MODULE_NAME

    init {
        // The handler sees activity lifecycle changes across the whole app. Each module instance
        // registers its own handler.
        val listener = BeaconEventLifecycleHandler(
            object : BeaconOnOpenedListener() {
                override fun onOpened() {
                    emit("open")
                }
            },
            object : BeaconOnClosedListener() {
                override fun onClosed() {
                    emit("close")
                }
            }
        )
        val application = reactContext.applicationContext as Application
        application.registerActivityLifecycleCallbacks(listener)
    }

    @ReactMethod
    fun init(beaconId: String, options: ReadableMap?) {
        // Docs stay off when options is null or docsEnabled is missing or null.
        val docsEnabled = if (options != null && options.hasKey(DOCS_ENABLED_KEY)
            && !options.isNull(DOCS_ENABLED_KEY)
        )
            options.getBoolean(DOCS_ENABLED_KEY) else false
        Beacon.Builder().withBeaconId(beaconId).build()
        Beacon.setOverrideDocsEnabled(docsEnabled)
    }

    @ReactMethod
    fun open() {
        BeaconActivity.open(reactContext)
    }

    @ReactMethod
    fun addAttribute(attrs: ReadableMap) {
        putAttributes(attrs)
    }

    @ReactMethod
    fun identify(identity: ReadableMap) {
        // A missing or null email or name becomes an empty string, so the checks below only need
        // isNotEmpty.
        val email = (if (identity.hasKey(EMAIL_KEY)) identity.getString(EMAIL_KEY) else null) ?: ""
        val name = (if (identity.hasKey(NAME_KEY)) identity.getString(NAME_KEY) else null) ?: ""

        // With both email and name, login gets both. With email only, login gets just the email.
        // With a name only, or neither, nobody is logged in, but the attributes are still added.
        if (email.isNotEmpty() && name.isNotEmpty()) {
            Beacon.login(email, name)
        } else if (email.isNotEmpty()) {
            Beacon.login(email)
        }

        putAttributes(identity)
    }

    private fun putAttributes(map: ReadableMap) {
        for ((key, value) in map.entryIterator) {
            if (key == EMAIL_KEY || key == NAME_KEY) {
                continue
            }
            if (value is String) {
                Beacon.addAttributeWithKey(key, value)
            }
        }
    }

    /**
     * Events carry no payload, only their name.
     */
    private fun emit(eventName: String) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, null)
    }

    // Intentionally empty.
    @ReactMethod
    fun addListener(eventName: String) {
    }

    // Intentionally empty.
    @ReactMethod
    fun removeListeners(count: Int) {
    }
}
