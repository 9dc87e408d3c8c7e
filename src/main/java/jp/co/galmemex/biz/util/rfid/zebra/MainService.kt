/*
 * Android bound service that exposes RFID reader functions to a client over an ExternalServiceStub
 * binder. Each bind builds a new stub. The HardwareController and the two API objects are created
 * only when the stub reports a handshake, and then they are added to the stub's function store.
 * Unbinding disposes the controller first and then the stub.
 */
package jp.co.galmemex.biz.util.rfid.zebra

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import jp.co.galmemex.biz.util.rfid.zebra.api.HardwareController
import jp.co.galmemex.biz.util.rfid.zebra.api.HighLevelApi
import jp.co.galmemex.biz.util.rfid.zebra.api.MidLevelApi
import org.json.JSONException

class MainService : Service() {
    companion object {
        const val TAG: String = "RFID_POWERUPTOOL"
    }

    /**
     * Null until a handshake completes and set back to null on unbind, so onUnbind can tell
     * whether there is a controller to dispose.
     */
    private var controller: HardwareController? = null
    private lateinit var stub: ExternalServiceStub

    override fun onBind(intent: Intent): IBinder {
        Log.i(TAG, "onBind")

        this.stub = ExternalServiceStub
                .Builder(this)
                .setServiceName(MainService::class.java.name)
                .setOnHandshakingListener { this@MainService.onHandshaking() }
                .build()
        return stub
    }

    private fun onHandshaking() {
        val newController = HardwareController(stub)
        controller = newController
        // Both API objects share newController. HighLevelApi only forwards to intrinsicApi, so
        // calls through either one run the same connection checks.
        val intrinsicApi = MidLevelApi(this@MainService, newController)
        val publicApi = HighLevelApi(intrinsicApi)
        // The intrinsic API is registered with its prefix only when the hello flag enables it
        val isIntrinsicApiEnabled = try {
            val helloParams = stub.helloParams
            // helloParams is read as a JSON array. A null array, an empty array or a false first
            // element leaves the intrinsic API off. A first element that getBoolean cannot read
            // throws JSONException, which is also treated as off.
            helloParams != null && helloParams.length() > 0 && helloParams.getBoolean(0)
        } catch (e: JSONException) {
            false
        }

        with(stub) {
            // publicApi is always added. intrinsicApi, which also carries setInventoryReportMode,
            // is added under the "intrinsic." prefix only when enabled.
            functionStore.add(publicApi)
            if (isIntrinsicApiEnabled) {
                functionStore.add(intrinsicApi, "intrinsic.")
            }
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "onUnbind")

        // The ?. call skips disposal when unbinding happens before any handshake.
        controller?.dispose()
        controller = null
        stub.dispose()

        // Returning false means Android will not call onRebind, so a later bind runs onBind again
        // and builds a fresh stub.
        return false
    }
}
