/*
 * Drives one Zebra barcode scanner through the scanner control SDK, with this object as the SDK
 * event delegate. initBarcodeManager() subscribes to events, picks the available scanner whose
 * hardware serial matches the given string and opens a session with it. Reads are started by
 * pull-trigger and release-trigger commands, sent through an AsyncTask. The SDK barcode callback
 * fills shared volatile-flagged fields, and a polling loop watches them: startScanBarcode() polls
 * on the calling thread, while startScanBarcodeContinuous() polls on a worker thread. That loop
 * appends each result to m_data, forwards it to the BizBarcodeManagerListener and calls the
 * OnScanListener. stopScanBarcode() or a session-termination event ends the worker, and
 * disconnect() closes the SDK. Scans need a prior successful initBarcodeManager(), because
 * scannerId and sdkHandler are set there.
 */
package jp.co.galmemex.biz.util.rfid.zebra.reader;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;

//===============================================
//
// BizBarcode Manager
//
//===============================================

public class BizBarcodeManager extends Application implements IDcsSdkApiDelegate {

    //---------------------------------------
    // (リスナー public)
    //---------------------------------------
    public interface BizBarcodeManagerListener
    {
        /**
         * Receives the app-level barcode type from convertAimToBarcodeType and the raw bytes, on
         * the continuous-scan worker thread.
         */
        void onData(Pair<Integer, byte []> bcData);
    }

    /**
     * Called after each read the continuous loop records, once the release-trigger command has
     * been queued.
     */
    public interface OnScanListener extends EventListener {
        /**
         * 読み取り終了時に呼び出される。
         */
        void onFinished();
    }

    //---------------------------------------
    // 変数 (private)
    //---------------------------------------
    private BizBarcodeManagerListener m_listener = null;
    private OnScanListener m_finishListener;
    private Context m_ctx;
    /**
     * Replaced at the start of each scan; every read is appended here, whether or not it is
     * forwarded.
     */
    private ArrayList<Pair<Integer, byte [] >> m_data;
    /**
     * 0 means forward only reads that differ from m_oldrawData; n greater than 0 means forward
     * every read and sleep n × 100 ms; a negative value forwards nothing and skips the sleep.
     */
    private int m_sameInterval;

    //---------------------------------------
    // バーコードSDK用 (private)
    //---------------------------------------
    private volatile boolean m_getdata;
    /**
     * Set by stopScanBarcode() or a session-termination event; the worker checks it on every 100
     * ms poll and at the top of each pass.
     */
    private volatile boolean m_scanend;
    /** The worker of the latest continuous scan; a worker that a new start replaced ends. */
    private volatile Thread m_scanThread;
    /**
     * The worker resets it to -1 before each read, and -1 marks a pass that produced nothing to
     * record.
     */
    private int m_barcodeType;
    /**
     * Written by the SDK event thread and read by the polling loops.
     */
    private byte [] m_rawout;
    /**
     * The last bytes forwarded while m_sameInterval is 0, used to suppress repeats.
     */
    private byte [] m_oldrawData;

    /**
     * Elapsed milliseconds in startScanBarcode; the barcode event sets it to m_timeoutMs so that
     * the wait ends early.
     */
    private int m_totaltime;
    /**
     * The poll step for both wait loops.
     */
    private final int INTERVAL_SCAN = 100; //msec
    /**
     * After more than this many milliseconds without a read, the trigger is released and pulled
     * again; it is also the default timeout.
     */
    private final int HARD_TIMEOUT = 9000; //msec
    private int m_timeoutMs;

    //---------------------------------------
    // generate (public)
    //---------------------------------------
    public BizBarcodeManager(Context ctx) {
        // Only stores the context; the SDK is not touched until initBarcodeManager().
        m_ctx = ctx;
        m_finishListener = null;
    }

    //---------------------------------------
    // (リスナー)
    //---------------------------------------
    public void setBizBarcodeManagerListener(BizBarcodeManagerListener listener) {
        this.m_listener = listener;
    }

    /**
     * Does nothing while no listener is set.
     */
    public void onBarcodeData(Pair<Integer, byte []> data) {
        if (m_listener != null) {
            m_listener.onData(data);
        }
    }

    public void setScanListener(OnScanListener listener) {
        this.m_finishListener = listener;
    }

    //---------------------------------------
    // BarcodeSDK用 (イベント受信)
    //---------------------------------------
    @Override
    public void dcssdkEventScannerAppeared(DCSScannerInfo dcsScannerInfo) {}

    @Override
    public void dcssdkEventScannerDisappeared(int i) {}

    @Override
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo dcsScannerInfo) {}

    /**
     * A dropped session stops the continuous worker on its next poll.
     */
    @Override
    public void dcssdkEventCommunicationSessionTerminated(int i) { m_scanend = true; }

    @Override
    public void dcssdkEventBarcode(byte[] barcode, int barcodeType, int scannerId) {
        // The SDK type is turned into text and mapped; an unlisted type gives -1. The continuous
        // loop then records nothing, calls no listener and pulls the trigger again.
        m_barcodeType = convertAimToBarcodeType(Integer.toString(barcodeType));
        // Makes the blocking loop's limit check succeed at once, so startScanBarcode returns after
        // this read.
        m_totaltime = m_timeoutMs;
        m_rawout = barcode;
        // Written last: this is a volatile write, so a poller that sees m_getdata true also sees
        // the type and bytes set above.
        m_getdata = true;
    }

    @Override
    public void dcssdkEventVideo(byte[] bytes, int i) {}

    @Override
    public void dcssdkEventBinaryData(byte[] bytes, int i) {}

    @Override
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {}

    @Override
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo dcsScannerInfo, DCSScannerInfo dcsScannerInfo1) {}

    @Override
    public void dcssdkEventImage(byte[] imageData, int i) {}

    //---------------------------------------
    // connect, initialize
    // ・シリアル番号は固定で1台（複数台未対応）
    //---------------------------------------
    public SDKHandler sdkHandler;
    /**
     * Static, so all instances share one list; it is refilled by initBarcodeManager() and cleared
     * by disconnect().
     */
    public static ArrayList<DCSScannerInfo> mScannerInfoList = new ArrayList<>();
    /**
     * Must run before any scan or trigger command: it creates the SDK handler, selects scannerId
     * and opens the session.
     */
    public void initBarcodeManager(String serialno)
    {
        // Initialize SDK and register app to receive scanner events
        sdkHandler = new SDKHandler(m_ctx);

        //set rfid delegate
        sdkHandler.dcssdkSetDelegate(this);

        // Builds one mask of appearance, session, barcode and binary-data events; the separate
        // subscribe calls below then repeat the appearance, session and barcode groups.
        int notifications_mask = 0;
        // We would like to subscribe to all scanner available/not-available events
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value| DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value;
        // We would like to subscribe to all scanner connection events
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value|DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value;
        // We would like to subscribe to barcode events
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;
        // We would like to subscribe to binary data event
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA.value;
        sdkHandler.dcssdkSubsribeForEvents(notifications_mask); // default set up for all

        // After notifications mask is selectively set, below call is required
        sdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value | DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value);
        sdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value|DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value);
        // After notifications mask is selectively set, below call is required
        sdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);
        //enable available scanner
        sdkHandler.dcssdkEnableAvailableScannersDetection(true);
        // Puts the SDK in Bluetooth normal mode before it lists the available scanners.
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);


        if (sdkHandler != null) {
            mScannerInfoList.clear();
            sdkHandler.dcssdkGetAvailableScannersList(mScannerInfoList);
        }
        boolean bexist = false;

        // Only a scanner whose serial matches gets automatic session re-establishment, and all
        // others have it turned off; if several match, the last one's ID is kept.
        for (DCSScannerInfo scannerInfo : mScannerInfoList) {

            //SerialNumber
            String sSerial = scannerInfo.getScannerHWSerialNumber();
            if (serialno.equals(sSerial))
            {
                bexist = true;
                sdkHandler.dcssdkEnableAutomaticSessionReestablishment(true, scannerInfo.getScannerID());
                scannerId = scannerInfo.getScannerID();
            }
            else
            {
                sdkHandler.dcssdkEnableAutomaticSessionReestablishment(false, scannerInfo.getScannerID());
            }
        }

        // With no matching scanner, no session is opened, scannerId keeps its earlier value (0 on
        // a new instance) and m_oldrawData stays null.
        if (bexist == false) return;

        // A non-positive ID is replaced with 1 before the session is opened.
        if( scannerId <=  0 ) scannerId = 1;
        sdkHandler.dcssdkEstablishCommunicationSession(scannerId);

        try {
            // Seeds the comparison buffer, so the first read in dedupe mode is forwarded unless
            // its bytes equal this text.
            m_oldrawData = "fast-sample".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //-------------------------------------------------
    // バーコード読み取り
    // ＞指定時間が経過するまで待ち、結果をバッファに保存する
    //-------------------------------------------------
    public void startScanBarcode(int timeoutMs)// non asynchronous task
    {
        // 初期化
        m_data = new ArrayList<>();
        // Blocks the caller, polling every 100 ms until m_totaltime reaches m_timeoutMs or a
        // barcode event forces that limit. It always appends exactly one pair; m_barcodeType is
        // not reset here, so a scan without a read records the previous type with empty bytes.
        m_totaltime = 0;
        m_timeoutMs = timeoutMs;

        //if no set, default HARD_CODE
        if( INTERVAL_SCAN > m_timeoutMs)
        {
            // Any timeout below 100 ms, including 0 or a negative value, becomes 9000 ms; for
            // example, 50 becomes 9000.
            m_timeoutMs = HARD_TIMEOUT;
        }

        m_rawout = "".getBytes();

        //HARD_TRIGGER
        pullTrigger();

        int scantime = 0;
        while (true) {
            if( m_totaltime >= m_timeoutMs)
            {
                break;
            }
            try {
                Thread.sleep(INTERVAL_SCAN);
            } catch (InterruptedException e) {
            }

            //目的の時間までwait
            if(m_timeoutMs > 0) {
                m_totaltime += INTERVAL_SCAN;
                scantime += INTERVAL_SCAN;

                // The trigger is released on the iteration that reaches the limit, either at the
                // end of the timeout or right after a barcode event.
                if( m_totaltime >= m_timeoutMs)
                {
                    //HARD trigger release at end
                    releaseTrigger();
                }
            }

            //noトリガーで読み取りやりなおし
            if( scantime > HARD_TIMEOUT)
            {
                //HARD trigger release for restart
                releaseTrigger();
                scantime = 0;

                //HARD_TRIGGER
                pullTrigger();
            }
        }

        // Appends the result after the loop; a scan without a read gives empty bytes.
        Pair<Integer, byte []> tmpNextData = new Pair<>(m_barcodeType, m_rawout);
        m_data.add(tmpNextData);
    }

    //-------------------------------------------
    // 連続的にバーコード読み取りを行う
    // -> 非同期
    // sameInterval(100ms単位)の間隔をあけて読み取りを繰り返す
    //-------------------------------------------
    public void startScanBarcodeContinuous(int sameInterval, boolean singleShot)
    {
        // Starts a worker and returns at once; each pass of the worker's outer loop waits for one
        // read.
        m_sameInterval = sameInterval;
        // Cleared before the worker starts, so that a stop made before it runs is kept.
        m_scanend = false;

        // Reset before the worker starts, so the list holds only this run's reads.
        m_data = new ArrayList<>();
        //asynchronous ... non-blocking
        Thread t1 = new Thread(new Runnable() {

            public void run()
            {
                while (true)
                {
                    // Ends when a stop is requested, or when a later start has replaced this
                    // worker as m_scanThread.
                    if( m_scanend || m_scanThread != Thread.currentThread() )
                    {   //event CloseSession
                        break;
                    }
                    if (m_data == null)
                    {
                        // 初期化
                        m_data = new ArrayList<>();
                    }

                    // 初期化
                    m_totaltime = 0;
                    // Per-read reset; -1 and empty bytes mean no read until the SDK event
                    // overwrites them.
                    m_barcodeType = -1;
                    m_rawout = "".getBytes();
                    m_getdata = false;

                    pullTrigger();

                    // バーコードを受信するまで待つ（HARD_TIMEOUTを超えたらトリガーを引き直す）
                    int scantime = 0;
                    while (true)
                    {
                        if (m_getdata == true) break;
                        try {
                            Thread.sleep(INTERVAL_SCAN);
                            // An interrupted sleep does not count toward scantime, so
                            // interruptions postpone re-triggering.
                            scantime += INTERVAL_SCAN;
                        } catch (InterruptedException e) {
                        }
                        //noトリガーで読み取りやりなおし
                        if (scantime > HARD_TIMEOUT)
                        {
                            //HARD trigger
                            releaseTrigger();
                            scantime = 0;

                            //HARD_TRIGGER(1.restart)
                            pullTrigger();
                        }
                        // A replaced worker leaves the flags and the trigger to the new one.
                        if (m_scanThread != Thread.currentThread()) { return; }
                        // A stop during the wait releases the trigger and leaves m_barcodeType at
                        // -1. The pass records nothing, and the outer loop exits at its next
                        // check.
                        if( m_scanend )
                        {   //event CloseSession
                            m_getdata = true; // you need exit...loop chk
                            releaseTrigger();
                            break;
                        }
                    }
                    //↓バーコード読み取りの結果が返ってきたとき処理を行う
                    if (m_barcodeType != -1)
                    {
                        // Reached only when an event gave a mapped type; the pair is recorded even
                        // when dedupe keeps it from the listener.
                        Pair<Integer, byte []> tmpNextData = new Pair<>(m_barcodeType, m_rawout);
                        //------------------------------------------------------
                        // ログ保存
                        //------------------------------------------------------
                        m_data.add(tmpNextData);

                        //------------------------------------------------------
                        // バッファ比較
                        //------------------------------------------------------
                        boolean result = Arrays.equals(m_oldrawData, m_rawout);

                        // With interval 3, every read is forwarded and then followed by a 300 ms
                        // pause. With interval 0, scanning the same code twice forwards only the
                        // first read, but both are recorded and onFinished runs each time.
                        if (m_sameInterval > 0)
                        {
                            //------------------------------------------------------
                            //間隔を開けるときは毎回Data送信
                            //------------------------------------------------------
                            onBarcodeData(tmpNextData);
                        }
                        else if (m_sameInterval == 0)
                        {
                            //------------------------------------------------------
                            // onBarcodeData入力（前回と異なるデータのときのみ）
                            //------------------------------------------------------
                            if( result != true)
                            {
                                onBarcodeData(tmpNextData);

                                //------------------------------------------------------
                                // 覚えておく
                                //------------------------------------------------------
                                m_oldrawData = m_rawout;
                            }
                        }

                        // Queued as a background command before onFinished is called; this method
                        // does not wait for it to run.
                        releaseTrigger();

                        //finish trigger
                        if (m_finishListener != null) { m_finishListener.onFinished(); }
                    }
                    //------------------------------------------------------
                    // sameIntervalで指定された時間(100msごと)待つ
                    //------------------------------------------------------
                    int same_intervalms = m_sameInterval * 100;//100ms
                    // m_sameInterval is read on every pass, so a new start also changes the pause
                    // of a worker that is still sleeping.
                    if(same_intervalms > 0)
                    {
                        try {
                            Thread.sleep(same_intervalms);
                        } catch (InterruptedException e) {
                        }
                    }

                    //----------------------------------
                    // 単発のときはループを出る
                    //----------------------------------
                    if ( singleShot )
                    {
                        // After one pass, which ends with a read, an unmapped type or a stop,
                        // single-shot mode sets the stop flag and leaves.
                        stopScanBarcode();
                        break;
                    }
                }
            }
        });
        // Assigned before start(), so the new worker sees itself as current and any earlier worker
        // sees a mismatch and exits.
        m_scanThread = t1;
        t1.start();
    }

    //---------------------------------------
    // バーコードスキャン停止
    //---------------------------------------
    public void stopScanBarcode()
    {
        // Queues a trigger release and sets the stop flag; a running worker notices within one 100
        // ms poll.
        releaseTrigger();

        //リトライをやめる
        m_scanend = true;
    }

    //---------------------------------------
    // BarcodeSDK用
    // ・connect / disconnect
    //---------------------------------------
    private int scannerId;
    /**
     * Ends the session, disables detection and closes the SDK. Once sdkHandler is null,
     * executeCommand returns false, so later trigger commands fail. A running worker keeps polling
     * until m_scanend is set.
     */
    public void disconnect() {
        if (sdkHandler != null)
        {
            sdkHandler.dcssdkTerminateCommunicationSession(scannerId);
            //disable available
            sdkHandler.dcssdkEnableAvailableScannersDetection(false);
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
            sdkHandler.dcssdkClose();
            mScannerInfoList.clear();
        }

        sdkHandler = null;
    }

    //---------------------------------------
    // BarcodeSDK用
    // ・直近に実行したトリガーコマンドのタスク
    //---------------------------------------
    static CommandTask cmdExecTask = null;


    //---------------------------------------
    // BarcodeSDK用
    // *** control trigger comand ***
    // トリガーを引く
    //---------------------------------------
    public void pullTrigger()
    {
       // Runs the command through an AsyncTask, so this returns before the scanner acts, and the
       // command's result is not checked.
       String inXML = "<inArgs><scannerID>" + scannerId + "</scannerID></inArgs>";
       cmdExecTask = new CommandTask(scannerId,
               DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, null);
       cmdExecTask.execute(inXML);
    }

    //---------------------------------------
    // BarcodeSDK用
    // *** control trigger comand ***
    // トリガーを離す
    //---------------------------------------
    public void releaseTrigger()
    {
       String inXML = "<inArgs><scannerID>" + scannerId + "</scannerID></inArgs>";
       cmdExecTask = new CommandTask(scannerId,
               DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER, null);
       cmdExecTask.execute(inXML);
    }

    //---------------------------------------
    // バッファからバーコードデータ取得
    //---------------------------------------
    public ArrayList<Pair<Integer, byte []> > getLastReadData()
    {
        // Appends the current type and bytes each time it is called, so two calls add two entries;
        // m_data must already exist from a scan start.
        Pair<Integer, byte []> tmpNextData = new Pair<>(m_barcodeType, m_rawout);
        m_data.add(tmpNextData);
        return m_data;
    }

    //---------------------------------------
    // BarcodeSDK用
    // (SDKのバーコード種別 -> アプリのバーコード種別)
    //---------------------------------------
    public static int convertAimToBarcodeType(String barcodeType) {
        // A fixed lookup from SDK type codes, passed as text, to app codes; for example, "11"
        // becomes 1 and any unlisted code becomes -1.
        if (barcodeType.equals("11"))  { return 1; }
        if (barcodeType.equals("10"))  { return 2; }
        if (barcodeType.equals("9"))   { return 3; }
        if (barcodeType.equals("8"))   { return 4; }
        if (barcodeType.equals("45"))  { return 5; }
        if (barcodeType.equals("34"))  { return 6; }
        if (barcodeType.equals("3"))   { return 11; }
        if (barcodeType.equals("7"))   { return 12; }
        if (barcodeType.equals("1"))   { return 13; }
        if (barcodeType.equals("2"))   { return 14; }
        if (barcodeType.equals("14"))  { return 16; }
        if (barcodeType.equals("28"))  { return 17; }
        if (barcodeType.equals("48"))  { return 18; }
        if (barcodeType.equals("183")) { return 22; }
        if (barcodeType.equals("15"))  { return 23; }
        if (barcodeType.equals("37"))  { return 24; }
        if (barcodeType.equals("17"))  { return 25; }
        if (barcodeType.equals("27"))  { return 26; }

        return -1;
    }

    //-------------------------------------
    // 通知ブザーの設定
    //-------------------------------------
    public void setNotificationBuzzer(boolean isVibrate)
    {
        // true writes 1 and false writes 2 into attribute 140 through an RSM attribute-set
        // command, run in the background.
        int value = isVibrate ? 1 : 2;

        String inXML = "<inArgs>" +
                "<scannerID>" + scannerId + "</scannerID>" +
                "<cmdArgs>" +
                "<arg-xml>" +
                "<attrib_list>" +
                "<attribute>" +
                "<id>140</id>" +
                "<datatype>B</datatype>" + //byte
                "<value>" + value + "</value>" + //1 : on, 2 : off
                "</attribute>" +
                "</attrib_list>" +
                "</arg-xml>" +
                "</cmdArgs>" +
                "</inArgs>";
        CommandTask attrSetTask = new CommandTask(scannerId,
                DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, null);
        attrSetTask.execute(inXML);
    }
    //---------------------------------------
    // BarcodeSDK用
    // コマンドをバックグラウンドで実行する
    // （executeCommand）
    //---------------------------------------
    private class CommandTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * The scanner ID and opcode are copied when the task is built, so a later change to
         * scannerId does not affect a queued command.
         */
        int scannerId;
        StringBuilder outXML;
        DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode;

        public CommandTask(int scannerId, DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, StringBuilder outXML) {
            super();
            this.scannerId = scannerId;
            this.opcode = opcode;
            this.outXML = outXML;
        }

        @Override//ui thread
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override//background thread
        protected Boolean doInBackground(String... params) {
            // Uses only the first parameter as the input XML.
            return executeCommand(opcode, params[0], outXML, scannerId);
        }

        @Override//ui thread
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    //---------
    // BarcodeSDK用
    //---------
    public boolean executeCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerId) {
        // Returns true only on DCSSDK_RESULT_SUCCESS; returns false for any other result, any
        // exception or a null handler. The response goes into a new local builder, so the outXML
        // argument is not written.
        boolean result = false;
        if (sdkHandler != null) {
            outXML = new StringBuilder();
            try {
                DCSSDKDefs.DCSSDK_RESULT dcssdkResult = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXML, outXML, scannerId);
                if (dcssdkResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                    result = true;
                }
                else if (dcssdkResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE)
                { //func fail
                    result = false;
                }

            } catch (Exception ex) {
                return false;
            }
        }
        return result;
    }
}
