// Stand-in for the BLE test-pouch device (not the real unit), for tests and the example under
// Robolectric. It advertises on the shadow BLE scanner (its bootloader at the MAC address plus one
// beside it), takes the GATT connection the SDK opens
// and answers every packet the SDK writes to TX with the packets the device sends on RX, built
// from the values it is given. Its clock is Robolectric's main looper: it moves when the caller
// idles the looper (runFor). A DfuService that the SDK starts for its bootloader is reported through
// the DFU library's progress broadcasts, as the transfer it cannot run here would report.
package stubs

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.time.Duration
import java.util.UUID
import no.nordicsemi.android.dfu.DfuBaseService
import kr.co.welrelix.homekit_ad_sdk.Model.Constants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.DeviceStep as Step
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet.PacketType as Packet
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class OnePotDevice(
    private val context: Context,
    /** The 16 hex digits of the device QR's uuid. */
    val uuid: String,
    var macAddress: String = "C0:FF:EE:00:10:01",
    var fwVersion: Int = 20,
    /** RSSI of the advertisements; below -80 is a weak signal. */
    var rssi: Int = -50,
) {
    /** Temperature in hundredths of a degree, and how fast it climbs towards the target a second. */
    var temperature = 2500
    var heatingPerSecond = 100
    /** T and C the device reads from the tube it holds; null when it holds none. */
    var tube: Pair<Int, Int>? = 1500 to 1500
    /** T and C read at the given second of the reaction and of the cool-down. */
    var reactionCurve: (Int) -> Pair<Int, Int> = { 1500 to 1500 }
    var coolDownCurve: (Int) -> Pair<Int, Int> = { 1500 to 1500 }
    /** Seconds between two absorbance readings (Packet.HN15), and between two status packets (Packet.HN13). */
    var readingInterval = 30
    var statusInterval = 2
    var heatUpSeconds = 10
    var battery = 80
    /** Response byte of the answers; anything but 0 is a refusal. */
    var response: Byte = 0

    /** Types of every packet the SDK wrote, in order, and how often the device beeped (Packet.MQ31). */
    val received = mutableListOf<Byte>()
    var beeps = 0
    var step: Byte = Step.step2_standby
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private var gatt: BluetoothGatt? = null
    private var sdkCallback: BluetoothGattCallback? = null
    private var rx = BluetoothGattCharacteristic(Constants.UUID_CHAR_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private var advertising = false
    private var targetTemperature: Int? = null
    private var lidOpen = false
    private var tilted = false
    private var errorCode: Byte = 0
    private var leftTime = 0
    private var reactionTime = 0
    private var coolDownTime = 0
    private val reactionRecords = mutableListOf<Pair<Int, Int>>()
    private val coolDownRecords = mutableListOf<Pair<Int, Int>>()
    private var recorded = IntArray(8)
    private var phase = 0

    /** Set to make a firmware transfer abort; firmwareUpdates counts the transfers completed. */
    var abortFirmwareUpdate = false
    var firmwareUpdates = 0
    /** The bootloader advertises at the MAC address plus one. */
    val bootloaderAddress: String
        get() = "%012X".format(macAddress.replace(":", "").toLong(16) + 1).chunked(2).joinToString(":")

    /** Starts advertising once a second to every scan whose filter matches, with the bootloader beside it. */
    fun advertise() {
        shadowOf(adapter.getRemoteDevice(macAddress)).setGattConnectionInterceptor(ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { connect(it) })
        advertising = true
        handler.removeCallbacks(radio)
        handler.post(radio)
    }

    private val radio = object : Runnable {
        override fun run() {
            val results = mutableListOf<ScanResult>()
            if (advertising) results += ScanResult(adapter.getRemoteDevice(macAddress), ScanRecord.parseFromBytes(advertisement()), rssi, 0L)
            results += ScanResult(adapter.getRemoteDevice(bootloaderAddress), ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), rssi, 0L)
            val scanner = shadowOf(adapter.bluetoothLeScanner)
            for (result in results) for (scan in scanner.activeScans.toList()) {
                if (scan in scanner.activeScans && (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }))
                    scan.scanCallback()?.onScanResult(ScanSettingsAllMatches, result)
            }
            takeFirmwareUpdate()
            handler.postDelayed(this, 1000)
        }
    }

    /** Reports a DfuService started for the bootloader as the DFU library reports a transfer. */
    private fun takeFirmwareUpdate() {
        val app = shadowOf(context.applicationContext as Application)
        val intent = app.peekNextStartedService() ?: return
        if (intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS) != bootloaderAddress) return
        app.nextStartedService
        val zip = File(intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH) ?: "")
        val broadcasts = LocalBroadcastManager.getInstance(context)
        val progress = { value: Int ->
            broadcasts.sendBroadcast(Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, bootloaderAddress).putExtra(DfuBaseService.EXTRA_DATA, value))
        }
        progress(DfuBaseService.PROGRESS_STARTING)
        if (abortFirmwareUpdate || !zip.isFile || zip.length() == 0L) {
            progress(DfuBaseService.PROGRESS_ABORTED)
            return
        }
        for (percent in 0..100 step 25) progress(percent)
        progress(DfuBaseService.PROGRESS_COMPLETED)
        firmwareUpdates++
    }

    fun stopAdvertising() {
        advertising = false
    }

    /** Lets the device's time, and the SDK's, run on for the given seconds. */
    fun runFor(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    fun setLidOpen(open: Boolean) {
        val previous = lidOpen
        lidOpen = open
        send(byteArrayOf(Packet.HN14, step, flag(previous), flag(open)))
        sendStatus()
    }

    fun setTilted(tilted: Boolean) {
        this.tilted = tilted
        sendStatus()
    }

    /** Goes to the error step with the given device error code. */
    fun fail(code: Byte) {
        errorCode = code
        step = Step.step11_error
        send(byteArrayOf(Packet.HN12, 0, step, code))
    }

    /** Drops the link; the device goes on with what it was doing and can advertise again. */
    fun dropLink() {
        val gatt = gatt ?: return
        this.gatt = null
        sdkCallback?.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED)
    }

    val isConnected: Boolean get() = gatt != null

    private fun connect(gatt: BluetoothGatt) {
        val service = BluetoothGattService(Constants.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(Constants.UUID_CHAR_TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        rx = BluetoothGattCharacteristic(Constants.UUID_CHAR_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        val callback = shadow.gattCallback
        sdkCallback = callback
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    this@OnePotDevice.gatt = gatt
                    advertising = false
                    handler.post(statusLoop)
                }
                callback.onConnectionStateChange(gatt, status, newState)
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = callback.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                callback.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val packet = characteristic.value.copyOf()
                handler.post { receive(packet) }
                callback.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
    }

    private val statusLoop = object : Runnable {
        override fun run() {
            if (gatt == null) return
            targetTemperature?.let { target ->
                val change = heatingPerSecond * statusInterval
                temperature = if (temperature < target) minOf(target, temperature + change) else maxOf(target, temperature - change)
            }
            sendStatus()
            handler.postDelayed(this, statusInterval * 1000L)
        }
    }

    private fun receive(packet: ByteArray) {
        val type = packet[0]
        received.add(type)
        when (type) {
            Packet.MQ11 -> send(byteArrayOf(Packet.HA11, response, fwVersion.toByte(), step) + stepData())
            Packet.MQ26 -> {
                answer(Packet.HA26)
                if (response == 0.toByte()) targetTemperature = word(packet, 1)
            }
            Packet.MQ25 -> {
                val (t, c) = tube ?: (0 to 0)
                send(byteArrayOf(Packet.HA25, response) + le(t) + le(c))
            }
            Packet.MQ21 -> {
                answer(Packet.HA21)
                if (response == 0.toByte()) {
                    targetTemperature = word(packet, 1)
                    reactionTime = word(packet, 3)
                    coolDownTime = word(packet, 5)
                    startMeasuring()
                }
            }
            Packet.MQ22, Packet.MQ27, Packet.MQ23, Packet.MQ28 -> {
                answer((type + 1).toByte())
                if (response == 0.toByte()) toStandby()
            }
            Packet.MQ24 -> {
                answer(Packet.HA24)
                if (response == 0.toByte() && (step == Step.step7_wait || step == Step.step8_cool)) {
                    handler.removeCallbacks(phaseRunner)
                    leftTime = 0
                    if (step == Step.step7_wait) announce(Step.step8_cool, 4, reactionRecords.lastOrNull() ?: (recorded[2] to recorded[3]), 0)
                    finishMeasuring()
                }
            }
            Packet.MQ29 -> sendPage(Packet.HA29, reactionRecords, packet[1].toInt())
            Packet.MQ30 -> sendPage(Packet.HA30, coolDownRecords, packet[1].toInt())
            Packet.MQ31 -> {
                beeps++
                answer(Packet.HA31)
            }
            Packet.MQ32 -> answer(Packet.HA32)
        }
    }

    private fun answer(type: Byte) = send(byteArrayOf(type, response))

    private fun startMeasuring() {
        reactionRecords.clear()
        coolDownRecords.clear()
        val (t0, c0) = tube ?: (0 to 0)
        recorded = intArrayOf(t0, c0, 0, 0, 0, 0, 0, 0)
        step = Step.step6_heat
        handler.postDelayed({
            send(byteArrayOf(Packet.HN12, 0, step) + stepData())
            phase = 0
            handler.postDelayed(phaseRunner, heatUpSeconds * 1000L)
        }, 1000)
    }

    /** Moves through the reaction and the cool-down one reading at a time. */
    private val phaseRunner = object : Runnable {
        override fun run() {
            if (step == Step.step6_heat) {
                announce(Step.step7_wait, 2, reactionCurve(0), reactionTime)
            } else {
                phase += readingInterval
                val reaction = step == Step.step7_wait
                val total = if (reaction) reactionTime else coolDownTime
                val (t, c) = (if (reaction) reactionCurve else coolDownCurve)(minOf(phase, total))
                (if (reaction) reactionRecords else coolDownRecords).add(t to c)
                leftTime = maxOf(0, total - phase)
                send(byteArrayOf(Packet.HN15, step) + le(t) + le(c))
                if (phase >= total) {
                    if (reaction) {
                        announce(Step.step8_cool, 4, t to c, coolDownTime)
                    } else {
                        finishMeasuring()
                        return
                    }
                }
            }
            handler.postDelayed(this, readingInterval * 1000L)
        }
    }

    /** Keeps the step's reading in its slot and announces the new step (Packet.HN12). */
    private fun announce(newStep: Byte, slot: Int, reading: Pair<Int, Int>, left: Int) {
        recorded[slot] = reading.first
        recorded[slot + 1] = reading.second
        leftTime = left
        step = newStep
        send(byteArrayOf(Packet.HN12, 0, step) + stepData())
        phase = 0
    }

    private fun finishMeasuring() {
        val (t, c) = coolDownRecords.lastOrNull() ?: reactionRecords.lastOrNull() ?: (recorded[4] to recorded[5])
        recorded[6] = t
        recorded[7] = c
        step = Step.step10_result
        targetTemperature = null
        send(byteArrayOf(Packet.HN12, 0, step) + stepData())
    }

    private fun toStandby() {
        handler.removeCallbacks(phaseRunner)
        targetTemperature = null
        step = Step.step2_standby
        send(byteArrayOf(Packet.HN12, 0, step))
    }

    /** Pages of at most 4 recorded points: total, start and end index, then T and C of each. */
    private fun sendPage(type: Byte, records: List<Pair<Int, Int>>, start: Int) {
        val page = records.drop(start).take(4)
        val end = if (page.isEmpty()) start else start + page.size - 1
        var packet = byteArrayOf(type, records.size.toByte(), start.toByte(), end.toByte())
        page.forEach { (t, c) -> packet += le(t) + le(c) }
        send(packet)
    }

    /** The step's fields after the step byte of Packet.HA11 and Packet.HN12. */
    private fun stepData(): ByteArray = when (step) {
        Step.step6_heat -> le(recorded[0]) + le(recorded[1])
        Step.step7_wait -> le(leftTime) + le(temperature) + le(recorded[2]) + le(recorded[3])
        Step.step8_cool -> le(leftTime) + le(temperature) + le(recorded[4]) + le(recorded[5])
        Step.step10_result -> recorded.fold(ByteArray(0)) { bytes, value -> bytes + le(value) }
        Step.step11_error -> byteArrayOf(errorCode)
        else -> ByteArray(0)
    }

    private fun sendStatus() {
        val heating = flag(targetTemperature != null)
        send(byteArrayOf(Packet.HN13, heating) + le(temperature) + le(leftTime) + byteArrayOf(battery.toByte(), 0, flag(lidOpen), flag(tilted)))
    }

    private fun send(packet: ByteArray) {
        val gatt = gatt ?: return
        handler.post {
            if (this.gatt === gatt) {
                rx.value = packet
                sdkCallback?.onCharacteristicChanged(gatt, rx)
            }
        }
    }

    /** Flags, Tx power, then the manufacturer data under key 89 holding the uuid at bytes 11 to 18. */
    private fun advertisement(): ByteArray {
        val id = uuid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return byteArrayOf(2, 1, 6, 3, 0x0A, 0, 0, 11, 0xFF.toByte(), 89, 0) + id
    }

    private fun flag(on: Boolean): Byte = if (on) 1 else 0

    private fun le(value: Int) = byteArrayOf((value and 0xFF).toByte(), (value shr 8 and 0xFF).toByte())

    private fun word(packet: ByteArray, at: Int) = (packet[at].toInt() and 0xFF) or ((packet[at + 1].toInt() and 0xFF) shl 8)

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val ScanSettingsAllMatches = 1
    }
}
