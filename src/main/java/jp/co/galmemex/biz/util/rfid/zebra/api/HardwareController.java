/*
 * Connects an external service stub to a Zebra RFID reader and its paired barcode scanner, and
 * turns their callbacks into events posted back through the stub. connect() first gets runtime
 * permissions, either through the host (reverseInvoke, protocol version 3 or later) or through a
 * local activity it waits on. It then maps the connect type to a transport and builds a
 * ZebraReaderConnection with this object as both scan and state listener. Next it creates a
 * BizBarcodeManager bound to the reader's Bluetooth address. Tag reads, trigger changes, state
 * changes and barcode reads are posted as "ReadTag", "TriggerChanged", "DeviceStateChanged" and
 * "ReadBarcode". The barcode methods need a prior connect(), because the manager only exists from
 * then until disconnect().
 */
package jp.co.galmemex.biz.util.rfid.zebra.api;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zebra.rfid.api3.ENUM_TRANSPORT;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.RequestPermissionActivity;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.Tag;
import jp.co.galmemex.biz.util.rfid.zebra.reader.BizBarcodeManager;
import jp.co.galmemex.biz.util.rfid.zebra.reader.ZebraReaderConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareController implements OnScanStateChangedListener, OnReaderStateChangedListener {
    private final Context mContext;

    /**
     * Supplies the Context and receives every event this controller posts.
     */
    private ExternalServiceStub mStub;
    private ReaderConnection mReaderConnection = null;

    /**
     * Set only by onReaderStateChanged and cleared by dispose(); it gates tag events and makes
     * connect() a no-op once the reader has reported Connected.
     */
    private boolean mIsConnected = false;
    /**
     * While true, state callbacks are ignored; connect() clears it again before building a new
     * connection.
     */
    private boolean mIsDisposing = false;

    /**
     * Chosen through setDecodeTagEPC; only the value 61441 makes onTagScanned add a "decodedata"
     * field.
     */
    private int mDecodeTagEPCType = 0; //TAG_ENCODING

    public HardwareController(ExternalServiceStub stub) {
        Log.i("HardwareController", "HardwareController init");
        mContext = stub.getContext();
        mStub = stub;
    }

    public boolean isConnected() { return mIsConnected; }

    /**
     * The flag is set before disconnect() so that state callbacks fired during teardown are
     * neither posted nor allowed to change mIsConnected.
     */
    public void dispose() {
        mIsDisposing = true;
        disconnect();
        // The Disconnected event is dropped while disposing, so the flag is cleared here, or a
        // later connect() would return at once.
        mIsConnected = false;
    }

    /**
     * Blocks until the permission step ends, throws DeviceOperationException (ERR901) if any
     * permission is missing, and does not mark the controller connected; that waits for the
     * reader's Connected state callback.
     */
    public void connect(int connect_type) {
        if (mIsConnected) { return; }
        Log.i("HardwareController", "connect");

        if (mStub.getUsingProtocolVersion() >= BIZ_HT_REVERSE_INVOKE_SUPPORT_VERSION) {
            Map<String, Object> args = new HashMap<>();
            args.put("packageName", "jp.co.galmemex.biz.util.rfid.zebra");
            args.put("className", "jp.co.galmemex.biz.util.rfid.RequestPermissionActivity");
            // 画面を表示させて、パーミッションの有無を確認させる
            mStub.reverseInvoke("startActivityForResult", args);
        } else {
            // 画面を表示させて、パーミッションの有無を確認させる
            RequestPermissionActivity.startPermissionRequest(mContext);
            // Blocks the calling thread until the permission activity reports back, so the grant
            // check below sees the user's answer.
            RequestPermissionActivity.waitForPermissionRequested(mContext);
        }

        // パーミッション許可の結果を判定する
        if (!RequestPermissionActivity.isAllPermissionGranted(mContext)) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR901));
        }

        ENUM_TRANSPORT type;
        // Any unlisted value falls back to ALL; for example, connect(5) behaves like
        // connect(READER_ZEBRA_ALL).
        switch (connect_type) {
            case HardwareController.READER_ZEBRA_ALL:    // 0 all
                type = ENUM_TRANSPORT.ALL;
                break;
            case HardwareController.READER_ZEBRA_BT:     // 1 BT
                type = ENUM_TRANSPORT.BLUETOOTH;
                break;
            case HardwareController.READER_ZEBRA_SERIAL: // 2 SERIAL
                type = ENUM_TRANSPORT.SERVICE_SERIAL;
                break;
            default:
                type = ENUM_TRANSPORT.ALL;
                break;
        }

        mIsDisposing = false;
        // A connection that never reached Connected is disposed, together with its barcode
        // manager, before it is replaced.
        if (mReaderConnection != null) { disconnect(); }
        mReaderConnection = new ZebraReaderConnection(mContext,  type, this, this);
        // Reads the static Bluetooth address right after the connection is built; the barcode
        // manager only opens a session with a scanner whose hardware serial equals this string.
        initBarcodeManager(ZebraReaderConnection.m_readerBTAddress);
        // Must follow initBarcodeManager, because m_bm is assigned there.
        setBizListener();
    }

    /**
     * Can be called repeatedly; each resource is released only if present and then cleared.
     * mIsConnected is left to onReaderStateChanged or dispose().
     */
    public void disconnect() {
        Log.d("HardwareController", "disconnect");
        if (mReaderConnection != null) {
            mReaderConnection.dispose();
        }
        mReaderConnection = null;

        if (m_bm != null) {
            m_bm.disconnect();
        }
        m_bm = null;
    }

    /** 非同期に付与されるRFIDシリアル値やタグの読み取り情報を取得するリスナ */
    @Override
    public void onTagScanned(String serial, Tag tag, String data, float rssi) {
        // Reads that arrive before the reader reports Connected, or after it reports Disconnected,
        // are dropped.
        if (!mIsConnected) { return; }

        Map<String, Object> args = new HashMap<>();
        args.put("epc", serial.toUpperCase());
        args.put("rssi", rssi);

        if (data != null) {args.put("data", data.toUpperCase());}

        // EPCの16進表記を文字列に変換して付与する
        if (mDecodeTagEPCType == 61441)
        {
            // For example, serial "4142" yields decodedata "AB". A NumberFormatException from
            // toBytesDecode (a non-hex character or an odd digit count) reaches this callback's
            // caller.
            args.put("decodedata", new String(toBytesDecode(serial.toUpperCase())));
        }

        // The tag adds its own fields to the same map before it is posted.
        if (tag != null) { tag.writeToJSON(args); }
        mStub.postEvent("ReadTag", args);
    }

    @Override
    public void onReadBarcode(int barcode_type, byte[] data) {}

    @Override
    public void onScannerEvent(String data) {}

    /** 非同期に付与されるトリガーの押下状態を取得するリスナ */
    @Override
    public void onScanTriggerStateChanged(boolean isPull) {
        // Unlike ReadTag, which passes a Map, this event carries the JSON text; pressed is 1 for a
        // pulled trigger and 0 otherwise.
        JSONObject args = new JSONObject();
        try {
            args.put("pressed", isPull ? 1 : 0);
        } catch (JSONException e) {
        }

        EventInfo info = new EventInfo("TriggerChanged", args.toString());
        mStub.postEvent(info);
    }

    /** 非同期に付与されるデバイスの状態を取得するリスナ */
    @Override
    public void onReaderStateChanged(RFID_DEVICE_STATE state) {
        // While disposing, no state event is posted and dispose() clears mIsConnected itself.
        if (mIsDisposing) { return; }
        // Any state other than Connected or Disconnected is posted as "Finding" and leaves
        // mIsConnected unchanged.
        String state_name = "Finding";
        switch (state) {
            case Connected:
                state_name = "Connected";
                mIsConnected = true;
                break;

            case Disconnected:
                state_name = "Disconnected";
                mIsConnected = false;
                break;

            default:
                break;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("state", state_name);
        } catch (JSONException e) {
        }

        EventInfo info = new EventInfo("DeviceStateChanged", args.toString());
        mStub.postEvent(info);
    }

    /**
     * Returns null after disconnect() or before the first connect().
     */
    public ZebraReaderConnection getReaderConnection() { return (ZebraReaderConnection)mReaderConnection; }

    /**
     * Protocol versions at or above this let connect() ask the host to show the permission screen.
     */
    private static final int BIZ_HT_REVERSE_INVOKE_SUPPORT_VERSION = 3;

    /**
     * Values accepted by connect(); anything else is treated as READER_ZEBRA_ALL.
     */
    public static final int READER_ZEBRA_ALL = 0;
    public static final int READER_ZEBRA_BT = 1;
    public static final int READER_ZEBRA_SERIAL = 2;

    private BizBarcodeManager m_bm;
    /**
     * A new manager is created on each connect. Its finish listener runs on the scan worker thread
     * after each completed read and puts the reader back out of barcode mode.
     */
    protected void initBarcodeManager(String serialno) {
        m_bm = new BizBarcodeManager(mContext);
        m_bm.initBarcodeManager(serialno);
        // 処理終了のリスナーの設定
        m_bm.setScanListener(new BizBarcodeManager.OnScanListener() {
            public void onFinished() {
                Log.i("zebras", "onFinished");
                // 読み取り終了時は、バーコード読み取り前の状態に戻す
                restoreBarcodeMode();
            }
        });
    }

    //---------------------------------------
    // バーコードスキャン開始(連続)
    //---------------------------------------
    public void startScanBarcodeContinuous(int sameInterval, boolean singleshot)
    {
        // A negative interval is rejected with ERR005. With 0, the manager forwards a read only
        // when it differs from the previous one; with n greater than 0, it forwards every read and
        // pauses n × 100 ms between reads.
        if (sameInterval < 0)
        {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        m_bm.startScanBarcodeContinuous(sameInterval, singleshot);
    }

    //---------------------------------------
    // バーコードスキャン停止
    //---------------------------------------
    public void stopScanBarcode()
    {
        m_bm.stopScanBarcode();
    }

    //---------------------------------------
    // バーコード読み取り後の状態を復元
    //---------------------------------------
    public void restoreBarcodeMode()
    {
        // 読み込み前の状態に戻す
        // Runs on the barcode worker thread through onFinished and needs a live mReaderConnection.
        getReaderConnection().setBarcodeMode(false);
    }

    //---------------------------------------
    // リスナー設定
    //---------------------------------------
    public void setBizListener()
    {
        // onData is called on the manager's worker thread, so onHardwareData and postEvent run
        // there and not on the caller's thread.
        BizBarcodeManager.BizBarcodeManagerListener listener = new BizBarcodeManager.BizBarcodeManagerListener() {
            public void onData(Pair<Integer, byte []> data) {
                HardwareController.this.onHardwareData(data);
            }
        };
        m_bm.setBizBarcodeManagerListener(listener);
    }

    //---------------------------------------
    // バーコードデータ取得
    // ・非同期
    //---------------------------------------
    public void onHardwareData(Pair<Integer, byte []> data)
    {
        // These defaults are posted when data is null or its type is not positive. For example,
        // type 1 with bytes "AB" posts data "AB", type "1" and the hex string of those bytes as
        // rawdata.
        String bcdata = "   ";
        byte [] rawdata = null;
        String bctype = "-1";

        if (data != null)
        {
            if (data.first > 0) {
                // Decodes the raw bytes with the platform default charset; the hex rawdata field
                // keeps the exact bytes.
                bcdata = new String(data.second);
                bctype = String.valueOf(data.first);
                rawdata = data.second;
            }
        }

        JSONObject args = new JSONObject();
        try {
            args.put("data", bcdata);
            args.put("type", bctype);
            if (rawdata != null) {
                args.put("rawdata", BinaryConverter.toHexString(rawdata));
            }
        } catch (JSONException e) {
        }

        EventInfo info = new EventInfo("ReadBarcode", args.toString());
        mStub.postEvent(info);
    }

    //---------------------------------------
    // TAG_ENCODING
    //---------------------------------------
    public void setDecodeTagEPC(int type)
    {
        mDecodeTagEPCType = type;
    }

    //---------------------------------------
    // toBytesDecode
    //---------------------------------------
    public static byte[] toBytesDecode(String text)
    {
        // Reads hex digit pairs into bytes, skipping whitespace, and writes each byte outside
        // 0x20–0x7E as 'X'. For example, "41 0A" gives "AX". A pair such as "C1" is negative as a
        // Java byte, fails the range test and also becomes 'X'.
        char c_current;
        byte b_current = 0;
        // 0 while a high nibble is expected and 1 while a low nibble is expected; it flips after
        // every digit.
        int parity = 0;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        for (int i = 0; i < text.length(); i++)
        {
            c_current = text.charAt(i);
            if (Character.isWhitespace(c_current))
            {
                continue;
            }
            byte b_next;
            if (c_current >= '0' && c_current <= '9')
            {
                b_next = (byte)(c_current - '0');
            }
            else if (c_current >= 'A' && c_current <= 'F')
            {
                b_next = (byte)(c_current - 'A' + 10);
            }
            else if (c_current >= 'a' && c_current <= 'f')
            {
                b_next = (byte)(c_current - 'a' + 10);
            }
            else
            {
                throw new NumberFormatException();
            }

            if (parity != 0)
            {
                b_current |= b_next;
                // 表示可能なASCII文字以外は'X'に置き換える
                if ((b_current >= 0x20) && (b_current <= 0x7e))
                {
                    bs.write(b_current);
                }
                else
                {
                    bs.write('X');
                }
            }
            else
            {
                // Holds the high nibble until the next digit supplies the low one; for "4",
                // b_current becomes 0x40.
                b_current = (byte)(b_next << 4);
            }

            parity ^= 1;
        }

        // An odd number of digits, such as "414", leaves a dangling high nibble and is rejected.
        if (parity != 0)
        {
            throw new NumberFormatException();
        }

        return bs.toByteArray();
    }

    /**
     * Declares the same onData(Pair) callback shape as
     * BizBarcodeManager.BizBarcodeManagerListener.
     */
    public interface HardwareControllerListener {
        /** 読み取り完了時に呼び出される。 */
        void onData(Pair<Integer, byte[]> bcData);
    }
}
