/*
 * Drives a Zebra EMDK barcode scanner for single and repeated reads. initDevice must run first: it
 * stores the BarcodeManager, lists the supported devices, enables the first one, turns on four
 * symbologies and a 60000 ms beam timer, and enables decode sound and haptics. startScanBarcode
 * blocks the caller, polling every 100 ms until a result arrives or the timeout passes.
 * startScanBarcodeContinuous runs a worker thread that repeats reads and passes accepted labels to
 * the registered listener. Both paths wait on the EMDK onData callback, which writes the label
 * into shared fields that the waiting loop then turns into a pair of type code and raw bytes.
 */
package jp.co.galmemex.biz.util.rfid.zebra.reader;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

public class ZebraBarcodeManager  implements Scanner.DataListener, Scanner.StatusListener, BarcodeManager.ScannerConnectionListener {

    /**
     * Stop request for the continuous worker. It is static, so every instance shares it, and each
     * new worker clears it when it starts.
     */
    private static volatile boolean m_scanend;
    /**
     * Milliseconds the continuous worker sleeps after each read. Zero switches to duplicate
     * suppression instead, and negative input becomes 1000.
     */
    private int m_sameInterval;
    /**
     * Label type name from the last onData, or the sentinel "-1" while no label has arrived for
     * the current read.
     */
    private String m_outtype;
    private byte[] m_rawout;
    private ZebraBarcodeManager.ZebraBarcodeManagerListener m_listener;
    private BarcodeManager m_barcodeManager = null;
    private Scanner m_scanner = null;
    private List<ScannerInfo> m_deviceList = null;
    private int m_scannerIndex = 0;
    /**
     * Polling period in milliseconds for both wait loops, and the step by which timeouts advance.
     */
    private final int INTERVAL_SCAN = 100;
    private int m_timeoutMs = 0;
    /**
     * Elapsed wait in startScanBarcode. onData sets it to m_timeoutMs so that the loop ends on its
     * next pass.
     */
    private int m_totaltime = 0;
    /**
     * Set by onData or by a stop request to end the continuous worker's inner wait. It is static
     * like m_scanend.
     */
    private static volatile boolean m_getdata;
    /**
     * When true, the first label handed to the listener stops continuous scanning.
     */
    private boolean m_oneShot;
    /**
     * Last label delivered while m_sameInterval is 0, used to drop repeats.
     */
    private byte[] m_oldrawData;
    /**
     * Set to 1 by the continuous worker; labels reach the listener only while it is 1.
     */
    private int m_scantype;
    /**
     * Identity of the running worker. The worker exits once this no longer refers to its own
     * thread, which is how stopScanBarcode and a restart retire it.
     */
    private volatile Thread m_scanThread = null;
    /**
     * Pairs of type code and raw bytes from the current read. The list is replaced, not cleared,
     * at the start of each read.
     */
    private ArrayList<Pair<Integer, byte[]>> m_data;

    public interface ZebraBarcodeManagerListener {

        /**
         * Receives one pair per accepted label, called from the continuous worker thread through
         * onBarcodeData.
         */
        void onData(Pair<Integer, byte[]> data);
    }

    public interface OnScanListener extends EventListener {
        void onFinished();
    }

    public ZebraBarcodeManager(Context context) {
        super();
        // Starts with an empty list, so getLastReadData does not return null before the first
        // scan. The device list stays empty until initDevice runs.
        if(m_data == null) m_data = new ArrayList<Pair<Integer, byte[]>>();
        m_deviceList = new ArrayList<>();
    }

    public void setZebraBarcodeManagerListener(final ZebraBarcodeManager.ZebraBarcodeManagerListener listener) {
        m_listener = listener;
    }

    /**
     * Takes the first device that enumeration found; with none there is no scanner. If enable
     * fails, the scanner is released and cleared, and the buzzer and vibrator setters then return
     * without doing anything.
     */
    private void initScanner() {
        Log.w("barcode","initScanner");
        // Gives the duplicate filter a starting value before any label is read.
        m_oldrawData = "fast-sample".getBytes(StandardCharsets.UTF_8);

        // A scanner that is already held is kept, so only the first successful call picks a
        // device.
        if(m_scanner==null) {
            if (m_barcodeManager != null && m_deviceList != null && !m_deviceList.isEmpty()) {
                m_scannerIndex = 0;
                m_scanner = m_barcodeManager.getDevice(m_deviceList.get(0));
            }
        }

        if (m_scanner != null) {
            // Registers this object so that EMDK results reach onData, which both scan loops wait
            // on.
            m_scanner.addDataListener(this);
            m_scanner.addStatusListener(this);

            try {
                m_scanner.enable();
                Log.w("barcode","initScanner 2");
            } catch (ScannerException e) {
                finalizeBarcodeManager();
                return;
            }

            try {
                // A failure to read or write the config is ignored, leaving the scanner enabled
                // with its existing decoder settings.
                ScannerConfig config = m_scanner.getConfig();

                //EAN-8
                config.decoderParams.ean8.enabled = true;
                //EAN-13
                config.decoderParams.ean13.enabled = true;
                //Code39
                config.decoderParams.code39.enabled = true;
                //Code128
                config.decoderParams.code128.enabled = true;

                //set beam time
                config.readerParams.readerSpecific.imagerSpecific.beamTimer = 60000;
                m_scanner.setConfig(config);
            } catch (ScannerException e) {

            }
        }

        setNotificationBuzzer(true);
        setNotificationVibrator(true);
        Log.w("barcode","initScanner 3");
    }



    /**
     * Must precede startScanBarcode, which uses m_scanner without a null check. The continuous
     * worker just exits when there is no scanner.
     */
    public void initDevice(BarcodeManager manager) {
        Log.w("barcode","initDevice");
        m_barcodeManager = manager;
        enumerateScannerDevices();

        initScanner();
    }

    /**
     * Blocks the calling thread for up to timeout milliseconds and leaves at most one pair for
     * getLastReadData.
     */
    public void startScanBarcode(BarcodeManager manager, int timeout) {

        m_data = new ArrayList<Pair<Integer, byte[]>>();

        m_totaltime = 0;
        m_timeoutMs = timeout;

        // Sentinel values: if onData never replaces them, no pair is stored.
        m_outtype = "-1";
        m_rawout = new byte[0];

        m_scanner.triggerType = Scanner.TriggerType.SOFT_ONCE;
        try {
            m_scanner.read();
        } catch (ScannerException e) {
            // A failed read returns at once, leaving the fresh, empty m_data.
            return;
        }

        //タイムアウト成るまで
        while (m_totaltime < m_timeoutMs) {
            try {
                Thread.sleep(INTERVAL_SCAN);
            } catch (InterruptedException e) {
            }

            if (m_timeoutMs > 0) {//タイムアウトチェックする場合
                m_totaltime = m_totaltime + INTERVAL_SCAN;
                if (m_totaltime >= m_timeoutMs)
                {//規定時間以上なら読み取り中断
                    try {
                        // cancelRead runs on both exits, including after data has already arrived.
                        m_scanner.cancelRead();
                    } catch (ScannerException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        if(m_barcodeManager!=null) {
            // The pair is built from whatever onData stored. A type name that
            // convertAimToBarcodeType does not know gives the code -1.
            if(m_outtype != "-1") {
                int tp = convertAimToBarcodeType(m_outtype);
                Pair<Integer, byte[]> pair = new Pair<Integer, byte[]>(tp, m_rawout);
                m_data.add(pair);
            }
        }
    }

    public void startScanBarcodeContinuous(final int sametime, final boolean oneShot) {

        m_sameInterval = sametime;
        // Example: -5 becomes 1000, so every label is delivered and the worker waits 1 s before
        // the next read. With 0, only labels whose bytes differ from the last delivered one are
        // passed on.
        if(sametime<0) m_sameInterval = 1000;

        m_oneShot = oneShot;

        // The interval and the one-shot flag are already updated above, so a second call while
        // running changes the live worker's behaviour without starting another one.
        if(m_scanThread!=null) {
            Log.w("barcode","already started.");
            return;
        }

        m_scanThread = new Thread(new Runnable() {
            public void run() {
                // Clearing the static stop flag here undoes an earlier stopScanBarcode, so a start
                // after a stop runs normally.
                m_scanend = false;
                m_scantype = 1;
                while(true)
                {
                    m_data = new ArrayList<Pair<Integer, byte[]>>();

                    m_totaltime = 0;

                    m_outtype = "-1";
                    m_rawout = new byte[0];

                    m_getdata = false;

                    // The stop flag is checked before each new read, so a stop during the sleep
                    // ends the loop here. A worker that a stop and a new start have replaced ends
                    // here too.
                    if(m_scanner==null ||m_scanend || m_scanThread != Thread.currentThread())
                    {
                        return;
                    }

                    int scantime = 0;
                    m_scanner.triggerType = Scanner.TriggerType.SOFT_ONCE;
                    try {
                        m_scanner.read();
                        Log.w("barcode","read start.");
                    } catch (ScannerException e) {
                        // On a read error the worker clears its own handle, so a later start call
                        // can create a new worker.
                        m_scanThread = null;
                        return;
                    }

                    //データあるまで
                    while (m_getdata == false) {
                        try {
                            Thread.sleep(INTERVAL_SCAN);
                            scantime += INTERVAL_SCAN;
                        } catch (InterruptedException e) {
                        }
                        // Counts 100 ms ticks. Once the count passes 58000 ms (at 58100), the
                        // pending read is cancelled and restarted, staying under the 60000 ms beam
                        // timer from initScanner. If the restart fails, the count is not reset, so
                        // it is retried on every tick.
                        if(scantime > 58*1000)
                        {
                            try
                            {
                                m_scanner.cancelRead();
                                m_scanner.read();
                                scantime = 0;
                            } catch (ScannerException e) {
                            }
                        }
                        // Checked on each tick, so a stop ends the wait within about 100 ms and
                        // cancels the pending read.
                        if(m_scanend || m_scanThread != Thread.currentThread())
                        {//停止
                            m_getdata = true;
                            try {
                                m_scanner.cancelRead();
                            } catch (ScannerException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }

                    Log.w("barcode","read end.");
                    if(m_barcodeManager!=null) {
                        if(m_outtype != "-1") {
                            int tp = convertAimToBarcodeType(m_outtype);
                            Pair<Integer, byte[]> pair = new Pair<Integer, byte[]>(tp, m_rawout);
                            m_data.add(pair);
                            if(m_scantype == 1)//連続の場合は処理する
                            {
                                //比較する
                                boolean isSame = Arrays.equals(m_oldrawData, m_rawout);
                                // With a positive interval every label is delivered, repeats
                                // included. Only interval 0 compares against m_oldrawData and
                                // updates it.
                                if(m_sameInterval > 0) {
                                    onBarcodeData(pair);
                                }else if(m_sameInterval == 0 && isSame == false){
                                    onBarcodeData(pair);
                                    //前回の読み取りデータ更新
                                    m_oldrawData = m_rawout;
                                }
                            }
                        }
                    }

                    // Pause between reads. With interval 0 the next read starts at once.
                    if(m_sameInterval> 0) {
                        try {
                            Thread.sleep(m_sameInterval);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        });
        m_scanThread.start();
    }

    /**
     * With no listener set, nothing is delivered, and one-shot mode never stops the worker.
     */
    public void onBarcodeData(final Pair<Integer, byte[]> p) {
        if(m_listener != null) {
            m_listener.onData(p);
            if(m_oneShot == true) {
                // This runs on the worker thread, so the worker sees the stop at its next check
                // and returns before starting another read.
                stopScanBarcode();
            }
        }
    }

    /**
     * Returns the live list, which the next read replaces. In continuous mode it holds at most the
     * latest pair.
     */
    public ArrayList<Pair<Integer, byte[]>> getLastReadData() {
        return m_data;
    }

    public void stopScanBarcode() {

        Log.w("barcode","read stop.");
        // Does not cancel the read itself: the worker notices the flag or its cleared handle,
        // cancels, and exits. Clearing the handle lets a new start call create a fresh worker
        // right away.
        m_scanend = true;

        m_scanThread = null;
    }

    /**
     * Always returns true. Errors from disable or release are ignored, release is tried even when
     * disable fails, and the scanner is dropped regardless.
     */
    public boolean finalizeBarcodeManager() {
        if (m_scanner != null) {
            try{
                m_scanner.disable();
            } catch(Exception e){

            }
            try{
                m_scanner.release();
            } catch(Exception e){

            }
            m_scanner=null;
        }
        return true;
    }

    /**
     * Maps an EMDK label type name, spelled exactly, to an integer code; for example "CODE128"
     * gives 11. Any other name gives -1, and null throws NullPointerException.
     */
    static public int convertAimToBarcodeType(String aimtype) {
        if(aimtype.equals("EAN13")) {
            return 1;
        } else if(aimtype.equals("EAN8")) {
            return 2;
        } else if(aimtype.equals("UPCE")) {
            return 3;
        } else if(aimtype.equals("UPCA")) {
            return 4;
        } else if(aimtype.equals("AZTEC")) {
            return 5;
        } else if(aimtype.equals("JAPPOSTAL")) {
            return 6;
        } else if(aimtype.equals("CODE128")) {
            return 11;
        } else if(aimtype.equals("CODE93")) {
            return 12;
        } else if(aimtype.equals("CODE39")) {
            return 13;
        } else if(aimtype.equals("CODABAR")) {
            return 14;
        } else if(aimtype.equals("MSI")) {
            return 16;
        } else if(aimtype.equals("QRCODE")) {
            return 17;
        } else if(aimtype.equals("GS1_DATABAR")) {
            return 18;
        } else if(aimtype.equals("HANXIN")) {
            return 22;
        } else if(aimtype.equals("MAXICODE")) {
            return 24;
        } else if(aimtype.equals("PDF417")) {
            return 25;
        } else if(aimtype.equals("DATAMATRIX")) {
            return 26;
        } else if(aimtype.equals("MICROPDF")) {
            return 27;
        }
        return -1;//UnKnown
    }

    /**
     * Called on the EMDK callback thread. Both wait loops are released even on a failed result,
     * which then leaves the sentinel in place, and only after the label is stored. When a
     * collection holds several labels, the last one wins.
     */
    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            for (ScanDataCollection.ScanData scanData : scanDataCollection.getScanData()) {
                m_rawout = scanData.getRawData();
                m_outtype = String.valueOf(scanData.getLabelType());
            }
        }
        m_totaltime = m_timeoutMs;
        m_getdata = true;
    }

    /**
     * Connection and status events are ignored.
     */
    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {

    }

    public void onStatus(StatusData statusData) {

    }
    //----------------------------------------------------------------------------------------------
    //  AVAILABLE SCANNER DEVICES
    //----------------------------------------------------------------------------------------------

    private void enumerateScannerDevices()
    {
        // Does nothing until initDevice has supplied a manager.
        if(m_barcodeManager!=null)
        {
            List <String>	friendlyNameList = new ArrayList<>();

            // Get supported scanner devices
            List<ScannerInfo> deviceList =	m_barcodeManager.getSupportedDevicesInfo();
            // initScanner takes element 0 of this list. A null or empty list leaves the scanner
            // unset.
            m_deviceList = deviceList;

            // none found
            if((m_deviceList ==null) || (m_deviceList.size()==0))
            {
            }
            else
            {
                // build list of friendly names
                for(ScannerInfo device : deviceList)
                {
                    friendlyNameList.add(device.getFriendlyName());
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------
    //  BUZZER NOTIFICATION
    //----------------------------------------------------------------------------------------------
    public void setNotificationBuzzer(boolean enabled) {

        // Without a scanner the call is dropped silently, and config errors are dropped the same
        // way.
        if (m_scanner == null) {
            return;
        }
        try {
            ScannerConfig config = m_scanner.getConfig();
            if (enabled == false) {
                // An empty URI turns off the decode sound. True sets a fixed media URI that
                // getNotificationBuzzer looks for.
                config.scanParams.decodeAudioFeedbackUri = "";
            } else {
                config.scanParams.decodeAudioFeedbackUri = "//media/internal/audio/media/87";
            }
            m_scanner.setConfig(config);
        } catch(ScannerException e) {
        }
    }
    public boolean getNotificationBuzzer() {
        if (m_scanner == null) {
            // With no scanner, the buzzer is reported as on.
            return true;
        }
        int nStart = 0;
        try {
            ScannerConfig config = m_scanner.getConfig();
            // This is a substring match, so any configured URI containing the searched text counts
            // as enabled.
            nStart = config.scanParams.decodeAudioFeedbackUri.indexOf("87");
        }
        catch(ScannerException e){

        }
        // Returns false only when the sound that setNotificationBuzzer(true) sets is missing. A
        // config read error reports true.
        if (nStart < 0) {
            return false;
        } else {
            return true;
        }
    }

    //----------------------------------------------------------------------------------------------
    //  VIBRATOR NOTIFICATION
    //----------------------------------------------------------------------------------------------
    public void setNotificationVibrator(boolean enabled) {

        if(m_scanner == null) {
            return;
        }

        try {
            ScannerConfig config = m_scanner.getConfig();
            // Turns haptic feedback on decode on or off, taken directly from the argument.
            config.scanParams.decodeHapticFeedback = enabled;
            m_scanner.setConfig(config);
        } catch(ScannerException e){

        }
    }

    public boolean getNotificationVibrator() {
        if(m_scanner == null) {
            // Unlike the buzzer getter, this reports false both when there is no scanner and when
            // reading the config fails.
            return false;
        }
        boolean enabled = false;
        try {
            ScannerConfig config = m_scanner.getConfig();
            enabled = config.scanParams.decodeHapticFeedback;
        } catch (ScannerException e) {

        }
        return enabled;
    }
}
