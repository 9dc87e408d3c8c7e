package jp.co.galmemex.biz.util.rfid.zebra

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import com.zebra.rfid.api3.RFIDReader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A reply of the service: ok, and the result or the error's message. */
data class Reply(val ok: Boolean, val text: String?)

/**
 * A host of MainService under Robolectric, as a host app and Android are on a device: it binds, says
 * hello, calls on a thread of its own while the main looper runs, collects the events, starts the
 * permission activity (by the reverse invoke, or when the service starts it) and answers its
 * permission request as the user would.
 */
class Host(version: Int, params: String = "[]", var grant: Boolean = true, private val print: Boolean = false) {
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val service: MainService = Robolectric.buildService(MainService::class.java).create().get()
    private val binder = service.onBind(Intent())
    private val callThread = Executors.newSingleThreadExecutor()
    private val app = RuntimeEnvironment.getApplication()

    private val callback = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            val name = data.readString()!!
            val args = data.readString()!!
            if (code == ExternalServiceStub.CALLBACK_EVENT) {
                events.add(Pair(name, JSONObject(args)))
                if (print) println("event $name $args")
            } else {
                if (print) println("reverse invoke $name $args")
                val task = FutureTask { startActivity(Intent().setClassName(app, JSONObject(args).getString("className"))) }
                Handler(Looper.getMainLooper()).post(task)
                reply!!.writeInt(ExternalServiceStub.STATUS_OK)
                reply.writeString(task.get().toString())
            }
            return true
        }
    }

    val hello = transact(ExternalServiceStub.TRANSACTION_HELLO) {
        writeInt(version)
        writeString(params)
        writeStrongBinder(callback)
    }

    fun call(name: String, args: String = "[]") = transact(ExternalServiceStub.TRANSACTION_INVOKE) {
        writeString(name)
        writeString(args)
    }

    private fun transact(code: Int, write: Parcel.() -> Unit): Reply {
        val future = callThread.submit<Reply> {
            val data = Parcel.obtain().apply(write)
            val reply = Parcel.obtain()
            binder.transact(code, data, reply, 0)
            Reply(reply.readInt() == ExternalServiceStub.STATUS_OK, reply.readString())
        }
        while (!future.isDone) idle(5)
        idle(0)
        return future.get()
    }

    /** Runs the main looper and starts the activities started, for ms milliseconds at least. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let { startActivity(it) }
            if (ms > 0) Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** @return the activity's result code, once the user has answered its permission request */
    @Suppress("UNCHECKED_CAST")
    private fun startActivity(intent: Intent): Int {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        shadowOf(activity).lastRequestedPermission?.let { request ->
            if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { result })
        }
        return shadowOf(activity).resultCode
    }

    fun unbind() {
        service.onUnbind(Intent())
        idle(0)
        callThread.shutdown()
    }
}

/**
 * The example host: `mvn -q test-compile exec:java -Dexec.args="VERSION [HELLO_PARAMS]" < calls.txt`.
 * Each line is a call, its name and a JSON array of arguments (`connect [0]`), or a stand-in step:
 * `!trigger 1|0`, `!lose` (the reader loses its connection) or `!wait MS`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val args = System.getProperty("example.args", "").split(' ').filter { it.isNotEmpty() }
        val host = Host(args.getOrNull(0)?.toInt() ?: 3, args.getOrNull(1) ?: "[]", print = true)
        println("hello ${host.hello.text}")
        while (true) {
            val line = readLine()?.trim() ?: break
            val words = line.split(Regex("\\s+"), 2)
            when (words[0]) {
                "" -> continue
                "!trigger" -> RFIDReader.simulateTrigger(words[1] == "1")
                "!lose" -> RFIDReader.simulateConnectionLoss()
                "!wait" -> host.idle(words[1].toLong())
                else -> host.call(words[0], words.getOrElse(1) { "[]" }).let {
                    println("${if (it.ok) "result" else "error"} ${words[0]}: ${it.text}")
                }
            }
            host.idle(0)
        }
        host.unbind()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("example.args", args.joinToString(" "))
            val result = JUnitCore().run(Request.method(ExampleHost::class.java, "run"))
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** Makes the stand-ins read these device file lines. */
fun useDevices(vararg lines: String) {
    val file = java.io.File.createTempFile("devices", ".txt").apply { deleteOnExit() }
    file.writeText(lines.joinToString("\n"))
    System.setProperty(com.zebra.rfid.api3.DeviceFile.PROPERTY, file.path)
}

/** Calls and asserts that the call succeeded. */
fun Host.ok(name: String, args: String = "[]"): String? =
    call(name, args).also { org.junit.Assert.assertTrue("$name $args: ${it.text}", it.ok) }.text

/** Calls and asserts that the call failed with this error text. */
fun Host.fails(message: String, name: String, args: String = "[]") =
    org.junit.Assert.assertEquals("$name $args", Reply(false, message), call(name, args))
