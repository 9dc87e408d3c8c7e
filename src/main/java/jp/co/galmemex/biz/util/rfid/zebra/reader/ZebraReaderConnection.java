/*
 * Wraps one RFID reader from the Zebra RFID API behind ReaderConnection. The constructor picks the
 * first available device, connects, configures it and registers this object as its event listener.
 * Tag reads and status events come back through the RfidEventsListener callbacks and are re-posted
 * to the main looper for the two app listeners. The setters turn app-level integers into SDK
 * settings on antenna 1: memory type 0–3, q exponent, channel bit mask, volume 0–100 and session
 * 0–3. Bad input or SDK failure raises DeviceOperationException. A nested LogClass writes optional
 * text logs governed by a settings file.
 */
package jp.co.galmemex.biz.util.rfid.zebra.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.FILTER_ACTION;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.LOCK_DATA_FIELD;
import com.zebra.rfid.api3.LOCK_PRIVILEGE;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.PreFilters;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RFIDResults;
import com.zebra.rfid.api3.RFModeTable;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RegulatoryConfig;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATE_AWARE_ACTION;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.TAG_FIELD;
import com.zebra.rfid.api3.TARGET;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagStorageSettings;
import com.zebra.rfid.api3.TriggerInfo;
import com.zebra.rfid.api3.UNIQUE_TAG_REPORT_SETTING;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util.BinaryConverter;
import jp.co.galmemex.biz.util.rfid.R;
import jp.co.galmemex.biz.util.rfid.reader.DeviceOperationException;
import jp.co.galmemex.biz.util.rfid.reader.OnReaderStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.OnScanStateChangedListener;
import jp.co.galmemex.biz.util.rfid.reader.RFID_DEVICE_STATE;
import jp.co.galmemex.biz.util.rfid.reader.ReaderConnection;
import jp.co.galmemex.biz.util.rfid.tag.SGTIN96Tag;
import jp.co.galmemex.biz.util.rfid.tag.Tag;

/**
 * Acts as ReaderConnection toward the app and as RfidEventsListener toward the SDK. The
 * constructor registers this instance with addEventsListener, and dispose removes it again.
 */
public final class ZebraReaderConnection implements ReaderConnection, RfidEventsListener {

    /**
     * リーダの接続先Bluetoothアドレス.<br>
     */
    public static String m_readerBTAddress = "";

    /**
     * RFIDのリーダーモード.<br>
     *   RFIDモード.
     */
    public static final int READERMODE_RFID = 0;

    /**
     * RFIDのリーダーモード.<br>
     *   バーコードモード.
     */
    public static final int READERMODE_BARCODE = 1;

    /**
     * Reader state changed listener.
     */
    private final OnReaderStateChangedListener mReaderStateChangedListener;

    /**
     * Tag scan listener.
     */
    private final OnScanStateChangedListener mScanListener;

    /**
     * ブザー.
     */
    private ToneGenerator m_toneGenerator;

    /**
     * RFID Readers.
     */
    private Readers mReaders;
    /**
     * RFIDリーダデバイス.<br>
     */
    private RFIDReader mReader;
    /**
     * Null until the private LogOpen runs and again after LogClose; the WriteLog methods drop
     * their messages while it is null.
     */
    LogClass mLogClass = null;
    private Context mContext;
    /**
     * Last volume that setBuzzerVolumeInternal applied without error, starting at 100.
     * getBuzzerVolume falls back to it when the beeper setting cannot be read from the device.
     */
    private int m_volume = 100;
    /**
     * Exponent q for the singulation tag population 2^q. Both setQValue and setTagAccessMask read
     * it, so a mask set later reuses the last q accepted here; the default 5 means a population of
     * 32.
     */
    private int  m_qvalue = 5;
    /**
     * When true, eventReadNotify tries to parse each EPC with an SGTIN-96 header into a Tag;
     * otherwise the listener receives a null Tag.
     */
    private boolean m_isTagDecode = false;
    /**
     * Cached session number 0–3 used as the state-aware target of the pre-filter. The constructor
     * fills it from getSessionFlag, which yields -1 on failure, and convertSessionTargetRfid maps
     * -1 to the S0 target.
     */
    private int     m_sessionFlag;
    /**
     * Readerデバイスのバッテリー残量.
     */
    private int m_batteryValue = 0;
    /**
     * リーダのモード.
     * 0 : RFID Module Scanning only
     * 1 : Barcode Module Scanning only.
     */
    private int m_readerMode = READERMODE_RFID;

    /**
     * ブザーの設定保存用プリファレンス名.
     */
    private static final String ZEBRA_READER_PREFERENCE_KEY = "ZebraReaderPreference";

    /**
     * ブザーの設定保存用プリファレンスキー.
     */
    private static final String PREF_BUZZER_VOLUME_KEY = "BeepVolume";

    /**
     * 1点でリーダーデバイスが動作すると決めている為に常にこのインデックス値を使う.<br>
     */
    private static final int ANTENNA_INDEX = 1;

    /**
     * Every listener callback goes through post on this handler. Listeners therefore run on the
     * main thread in posting order, not inside the SDK callback.
     */
    private final Handler mHandlerForListener = new Handler(Looper.getMainLooper());



    /**
     * Posts Finding, connects to the first listed device, configures it, enables events and
     * restores the buzzer volume, then posts Connected. Any failure on the way releases what was
     * opened through dispose and surfaces as DeviceOperationException, with ERR003 for lookup and
     * connect errors.
     */
    public ZebraReaderConnection(final Context context,
                                 final ENUM_TRANSPORT connectionType,
                                 final OnReaderStateChangedListener readerStateChangedListener,
                                 final OnScanStateChangedListener scanListener) throws DeviceOperationException {
        Log.d("Reader", "ZebraReaderConnection : ctor");
        mReaderStateChangedListener = readerStateChangedListener;
        mScanListener = scanListener;
        // The local reference serves the first lookup only; the catch below may replace mReaders,
        // and later steps use the field.
        final Readers readers = new Readers(context, connectionType);
        mReaders = readers;
        mContext = context;

        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Finding));

        List<ReaderDevice> devices = null;
        try {
            devices = readers.GetAvailableRFIDReaderList();
        } catch (final InvalidUsageException iuex) {
            // mReader is still null here, so dispose only releases the Readers. The list is then
            // fetched again through a new Bluetooth Readers, whatever connectionType was passed.
            dispose();
            mReaders = new Readers(context, ENUM_TRANSPORT.BLUETOOTH);
        }
        try {
            // インスタンス再生成後に必要
            if (devices == null) { devices = mReaders.GetAvailableRFIDReaderList(); }
            if (devices == null || devices.isEmpty()) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR003));
            }

            // Only the first listed device is used; any further devices are ignored.
            final ReaderDevice device = devices.get(0);
            mReader = device.getRFIDReader();
            m_readerBTAddress = device.getAddress();
            mReader.connect();

            final TagStorageSettings tagStorageSettings = new TagStorageSettings();
            tagStorageSettings.setTagFields(TAG_FIELD.ALL_TAG_FIELDS);
            // The reader starts in RFID trigger mode, matching the initial m_readerMode;
            // setBarcodeMode can switch it later.
            mReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true);
            mReader.Config.setTagStorageSettings(tagStorageSettings);
            mReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);

            mReader.PostConnectReaderUpdate();

            // The listener is registered before the event types are enabled, so this instance is
            // already the receiver for the events they produce.
            mReader.Events.addEventsListener(this);
            mReader.Events.setReaderDisconnectEvent(true);
            mReader.Events.setTagReadEvent(true);
            mReader.Events.setHandheldEvent(true);
            mReader.Events.setBatteryEvent(true);

            // イベント報告を有効に
            mReader.Config.getDeviceStatus(true, true, true);

            // Caches the current session so that setTagAccessMask targets it even if
            // setSessionFlag is never called; the value is -1 if the read failed.
            m_sessionFlag = getSessionFlag();

            // Runs last because it reads the connected reader's host name. A rejected volume
            // throws DeviceOperationException, which the first catch handles.
            loadBuzzerVolumeSetting();

        } catch (final DeviceOperationException dex) {
            // No reader, or the buzzer setting was refused: what was opened is released as well.
            dispose();
            throw dex;
        } catch (final OperationFailureException opex) {
            // Every OperationFailureException result reaches the caller as ERR003, including an
            // unconfigured region and a connection password error.
            dispose();
            if (opex.getResults() == RFIDResults.RFID_READER_REGION_NOT_CONFIGURED) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR003));
            } else if (opex.getResults() == RFIDResults.RFID_CONNECTION_PASSWORD_ERROR) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR003));
            } else {
                throw new DeviceOperationException(mContext.getString(R.string.ERR003));
            }
        } catch (final InvalidUsageException e) {
            dispose();
            throw new DeviceOperationException(mContext.getString(R.string.ERR003));
        }

        // Reached only when every step above succeeded, because each failure path throws first.
        mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Connected));

    }

    /**
     * Can be called more than once: each resource is set to null after release, so a later call
     * skips it. Disconnected is posted before disconnecting, and only while the reader still
     * reports a connection. Exceptions from disconnect or listener removal are printed and
     * swallowed, and the reference is still cleared.
     */
    @Override
    public void dispose() {
        // resource to be discarded.
        if (mReader != null) {
            try {
                if (mReader.isConnected() == true) {
                    mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
                    mReader.disconnect();
                }
                if (mReader.Events != null) {
                    mReader.Events.removeEventsListener(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With mReader null, eventReadNotify and eventStatusNotify return at their first line.
            mReader = null;
        }
        if (mReaders != null) {
            try {
                // An IllegalArgumentException from Dispose is printed only, and the field is
                // cleared either way.
                mReaders.Dispose();
            } catch (final IllegalArgumentException iex) {
                iex.printStackTrace();
            }
            mReaders = null;
        }
        // The ToneGenerator that setBuzzerVolumeInternal may have created is released here as
        // well.
        if (m_toneGenerator != null) {
            m_toneGenerator.release();
            m_toneGenerator = null;
        }
    }

    /**
     * Drains the tags the SDK has stored and hands every accepted tag to the scan listener in one
     * main-thread post. One beep sounds per batch, not per tag.
     */
    @Override
    public void eventReadNotify(final RfidReadEvents e) {
        if (mReader == null) { return; }
        // Fetches at most 100 stored tags per event.
        final TagData[] tagDataArray = mReader.Actions.getReadTags(100);
        if (tagDataArray != null && tagDataArray.length != 0) {
            final ArrayList<Runnable> tasks = new ArrayList<>();
            tasks.ensureCapacity(tagDataArray.length);

            for (final TagData tagData : tagDataArray) {

                final String epc = tagData.getTagID();
                if (epc != null) {
                    final ACCESS_OPERATION_STATUS operationStatus = tagData.getOpStatus();
                    // A null status from a plain inventory, or a successful access, is accepted.
                    // Tags from failed access operations are dropped.
                    if (operationStatus == null || operationStatus == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {

                        // 0x30 : SGTIN-96 のヘッダ
                        Tag tag = m_isTagDecode && epc.length() >= 2 && Tag.getEpcHeader(epc) == 0x30
                                ? SGTIN96Tag.parse(epc) : null;

                        // Memory bank data carries the words returned by tag access reads such as
                        // startReadTag, and it is passed to the listener as userData.
                        final String userData = tagData.getMemoryBankData();
                        final float maxRssi = tagData.getPeakRSSI();
                        // The values are captured now because the lambda runs later on the main
                        // thread.
                        tasks.add(() -> mScanListener.onTagScanned(epc, tag, userData, maxRssi));
                    }
                }
            }

            // When every tag in the batch was filtered out, nothing is posted and no beep sounds.
            if (!tasks.isEmpty()) {
                // Taken now: the reader may be disposed before the post runs.
                final String hostName = mReader.getHostName();
                // For a batch of three accepted tags this posts once: one beep, then three
                // onTagScanned calls in array order.
                mHandlerForListener.post(() -> {
                    if (m_toneGenerator != null) {
                        // Hosts with this name prefix have their beeper set on the device through
                        // setBeeperVolume, so the phone tone is skipped for them. The null check
                        // also covers a ToneGenerator released by dispose before the post ran.
                        if (hostName.startsWith("RFD8500") == false) {
                            m_toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                    }
                    for (final Runnable task : tasks) {
                        task.run();
                    }
                });
            }

        }
    }

    /**
     * Handles trigger, disconnection and battery events; other status types are ignored.
     */
    @Override
    public void eventStatusNotify(final RfidStatusEvents e) {
        if (mReader == null) { return; }
        if (e.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
            // Any handheld event other than pressed, such as a release, is reported as false.
            final boolean pushed = (e.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
            mHandlerForListener.post(() -> mScanListener.onScanTriggerStateChanged(pushed));

        } else if (e.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.DISCONNECTION_EVENT) {
            mHandlerForListener.post(() -> mReaderStateChangedListener.onReaderStateChanged(RFID_DEVICE_STATE.Disconnected));
            // Runs after the Disconnected post is queued and releases the reader, the Readers and
            // the tone generator.
            dispose();
        } else if (e.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.BATTERY_EVENT) {
            m_batteryValue = e.StatusEventData.BatteryData.getLevel();
            // Clamps the level: 120 becomes 100 and -5 becomes 0.
            m_batteryValue = Math.max(0, Math.min(100, m_batteryValue));
        }
    }

    /**
     * @param memoryType メモリ種別(0:RESERVED, 1:EPC, 2:TID, 3:USER)
     * @return RFIDのMEMORY_BANK値
     */
    private static MEMORY_BANK convertMemoryTypeToBank(final int memoryType) {
        // Values outside 0–3 fall back to the EPC bank, but every caller rejects those values
        // before calling.
        switch (memoryType) {
            case 0:
                return MEMORY_BANK.MEMORY_BANK_RESERVED;
            case 1:
                return MEMORY_BANK.MEMORY_BANK_EPC;
            case 2:
                return MEMORY_BANK.MEMORY_BANK_TID;
            case 3:
                return MEMORY_BANK.MEMORY_BANK_USER;
            default:
                return MEMORY_BANK.MEMORY_BANK_EPC;
        }
    }

    /**
     * Affects only tags reported after the call, since eventReadNotify reads the flag per tag.
     */
    public void setTagDecode(boolean isTagDecode) {
        m_isTagDecode = isTagDecode;
    }

    /**
     * Asks the SDK to purge its stored tags, which is the store eventReadNotify reads with
     * getReadTags.
     */
    public void clearAccessTagList() {
        mReader.Actions.purgeTags();
    }

    /**
     * SDK errors are swallowed, so the caller gets no sign that the inventory did not start. Tags
     * found arrive through eventReadNotify.
     */
    public void startInventoryTag() {
        try {
            mReader.Actions.Inventory.perform();
        } catch (InvalidUsageException e) {
        } catch (OperationFailureException e) {
        }
    }
    /**
     * Turns the SDK unique tag report on or off; SDK failures become ERR006.
     */
    public void setNoRepeat(boolean isNoRepeat) {
        try {
            mReader.Config.setUniqueTagReport(isNoRepeat);
        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }
    /**
     * Returns false both when the setting is disabled and when it could not be read.
     */
    public boolean isNoRepeat() {
        boolean isNoRepeat = false;
        try {
            isNoRepeat = (mReader.Config.getUniqueTagReport() == UNIQUE_TAG_REPORT_SETTING.ENABLE);

        } catch (InvalidUsageException e) {
        } catch (OperationFailureException e) {
        }
        return isNoRepeat;

    }

    /**
     * Offset, word count and password must not be negative, and memoryType must be 0–3; otherwise
     * ERR005 is thrown. A word count of 0 passes the checks. SDK errors from readEvent are
     * swallowed, and any data read reaches the listener through eventReadNotify.
     */
    public void startReadTag(final int memoryType, final int offset, final int readWordCount,
                             final int accessPassword) {
        final TagAccess.ReadAccessParams readAccessParams =
                mReader.Actions.TagAccess.new ReadAccessParams();

        if (offset < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (readWordCount < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (accessPassword < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (memoryType < 0 || memoryType > 3) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // The arguments are copied into the SDK params only after all four checks have passed.
        readAccessParams.setMemoryBank(convertMemoryTypeToBank(memoryType));
        readAccessParams.setOffset(offset);
        readAccessParams.setCount(readWordCount);
        readAccessParams.setAccessPassword(accessPassword);

        try {
            mReader.Actions.TagAccess.readEvent(readAccessParams, null, null);
        } catch (InvalidUsageException e) {
        } catch (OperationFailureException e) {
        }
    }

    /**
     * Writes to the tag with the given EPC and waits for the result. Failures become ERR007, and
     * argument errors become ERR005.
     */
    public void startWriteTag(final int memoryType, final int offset, final byte[] writeData, final String epc, int accessPassword) {
        final TagAccess.WriteAccessParams tagAccessWriteParam =
                mReader.Actions.TagAccess.new WriteAccessParams();

        if (offset < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // A negative access password is sent as 0 rather than rejected.
        if (accessPassword <= -1) {
            accessPassword = 0;
        }
        if (memoryType < 0 || memoryType > 3) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        tagAccessWriteParam.setMemoryBank(convertMemoryTypeToBank(memoryType));

        tagAccessWriteParam.setOffset(offset);
        // The bytes go to the SDK as a hex string.
        tagAccessWriteParam.setWriteData(BinaryConverter.toHexString(writeData));
        // The length is writeData.length / 2, so 4 bytes give 2 words.
        tagAccessWriteParam.setWriteDataLength(writeData.length / 2);
        tagAccessWriteParam.setAccessPassword(accessPassword);

        try {
            mReader.Actions.TagAccess.writeWait(epc, tagAccessWriteParam, null, null);
        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }
    }

    /**
     * Locks one area of the tag with the given EPC. lockTarget is a bit set and lockType a code
     * 0–3. An empty EPC or an unknown lockType throws ERR005, and SDK failures throw ERR007.
     */
    public void lockTag(final int lockTarget, final int lockType, final String epc, final int accessPassword) {
        final TagAccess.LockAccessParams lockAccessParams =
                mReader.Actions.TagAccess.new LockAccessParams();

        // An empty EPC is rejected. A null EPC fails earlier, with a NullPointerException from
        // equals.
        if (epc.equals("")) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // Used when none of the listed bits is set; for example lockTarget 0 or 0x04 locks EPC
        // memory.
        LOCK_DATA_FIELD dataField = LOCK_DATA_FIELD.LOCK_EPC_MEMORY;

        final int LOCKAREA_KILLPASSWORD      = 0x01;
        final int LOCKAREA_ACCESSPASSWORD    = 0x02;
        final int LOCKAREA_EPCBANK           = 0x10;
        final int LOCKAREA_TIDBANK           = 0x20;
        final int LOCKAREA_USERBANK          = 0x40;

        // The checks run from the lowest bit upward and each match overwrites dataField, so the
        // highest listed bit wins. For example, 0x03 selects the access password and 0x50 selects
        // user memory, and only that one field is locked per call.
        if ((lockTarget & LOCKAREA_KILLPASSWORD) != 0) {
            dataField = LOCK_DATA_FIELD.LOCK_KILL_PASSWORD;
        }
        if ((lockTarget & LOCKAREA_ACCESSPASSWORD) != 0) {
            dataField = LOCK_DATA_FIELD.LOCK_ACCESS_PASSWORD;
        }
        if ((lockTarget & LOCKAREA_EPCBANK) != 0) {
            dataField = LOCK_DATA_FIELD.LOCK_EPC_MEMORY;
        }
        if ((lockTarget & LOCKAREA_TIDBANK) != 0) {
            dataField = LOCK_DATA_FIELD.LOCK_TID_MEMORY;
        }
        if ((lockTarget & LOCKAREA_USERBANK) != 0) {
            dataField = LOCK_DATA_FIELD.LOCK_USER_MEMORY;
        }

        final int LOCK_OPERATION_UNLOCK  = 0;
        final int LOCK_OPERATION_LOCK    = 1;
        final int LOCK_OPERATION_PERMAUNLOCK = 2;
        final int LOCK_OPERATION_PERMALOCK = 3;

        LOCK_PRIVILEGE lockPrivilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_UNLOCK;
        // Code 1 maps to READ_WRITE privilege. Codes 0, 2 and 3 map to unlock, perma-unlock and
        // perma-lock; any other code throws ERR005.
        switch(lockType) {
            case LOCK_OPERATION_UNLOCK:
                lockPrivilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_UNLOCK;
                break;
            case LOCK_OPERATION_LOCK:
                lockPrivilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_READ_WRITE;
                break;
            case LOCK_OPERATION_PERMAUNLOCK:
                lockPrivilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_UNLOCK;
                break;
            case LOCK_OPERATION_PERMALOCK:
                lockPrivilege = LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK;
                break;
            default:
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // Only the single field chosen above receives the privilege.
        lockAccessParams.setLockPrivilege(dataField, lockPrivilege);
        lockAccessParams.setAccessPassword(accessPassword);

        try {
            mReader.Actions.TagAccess.lockWait(epc, lockAccessParams, null);
        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }
    }

    /**
     * Passes the EPC and kill password through without checks; SDK failures become ERR007.
     */
    public void killTag(final String epc, final int killPassword) {
        final TagAccess.KillAccessParams killAccessParams =
                mReader.Actions.TagAccess.new KillAccessParams();
        killAccessParams.setKillPassword(killPassword);
        try {
            mReader.Actions.TagAccess.killWait(epc, killAccessParams, null);
        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR007));
        }
    }

    /**
     * Both stop calls share one try, so an exception from stopAccess skips Inventory.stop and is
     * swallowed.
     */
    public void stopScan() {
        try {
            mReader.Actions.TagAccess.stopAccess();
            mReader.Actions.Inventory.stop();
        } catch (InvalidUsageException e) {
        } catch (OperationFailureException e) {
        }
    }

    /**
     * Removes every pre-filter, then returns the antenna singulation to inventory state A with
     * state-aware action. SDK errors are swallowed.
     */
    public void clearTagAccessMask() {
        try {
            if (mReader.Actions.PreFilters.length() > 0) {
                // Walks from the last index down, so deleting a filter does not shift the index of
                // filters still to be visited.
                for (int i = mReader.Actions.PreFilters.length() - 1; i >= 0; i--) {
                    final PreFilters.PreFilter preFilter = mReader.Actions.PreFilters.getPreFilter(i);
                    if (preFilter != null) {
                        mReader.Actions.PreFilters.delete(preFilter);
                    }
                }
            }

            // The same state A setting that setTagAccessMask applies, without changing the tag
            // population.
            final Antennas.SingulationControl sc = mReader.Config.Antennas.getSingulationControl(ANTENNA_INDEX);
            // AB状態を変更（A状態変更）
            sc.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
            sc.Action.setPerformStateAwareSingulationAction(true);
            mReader.Config.Antennas.setSingulationControl(ANTENNA_INDEX, sc);

        } catch (final InvalidUsageException e) {
        } catch (final OperationFailureException e) {
        }
    }

    /**
     * Replaces the pre-filter at index 0 with a state-aware filter on the given bank, bit offset
     * and pattern. It then re-applies the q-based population and state A, and returns true or
     * throws.
     */
    public boolean setTagAccessMask(final int memoryType, final int startBitAddr, final int maskBitLen,
                                    final String mask){
        try {

            // These ERR005 exceptions are thrown inside the try, but the catches below take only
            // SDK exceptions, so they reach the caller unchanged. A mask shorter than 16 bits is
            // rejected.
            if (maskBitLen < 16) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            }
            if (memoryType < 0 || memoryType > 3) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            }
            if (startBitAddr < 0) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            }

            // 既存のマスクを削除
            if (mReader.Actions.PreFilters.length() > 0) {
                // Only the filter at index 0 is removed, matching refreshMask, which also works on
                // index 0 alone.
                final PreFilters.PreFilter preFilter = mReader.Actions.PreFilters.getPreFilter(0);
                if (preFilter != null) {
                    mReader.Actions.PreFilters.delete(preFilter);
                }
            }

            {
                // The new filter is bound to antenna 1, the only antenna this class configures.
                final PreFilters.PreFilter preFilter = mReader.Actions.PreFilters.new PreFilter();

                preFilter.setAntennaID((short)ANTENNA_INDEX);
                preFilter.setMemoryBank(convertMemoryTypeToBank(memoryType));
                preFilter.setBitOffset(startBitAddr);
                preFilter.setTagPatternBitCount(maskBitLen);
                preFilter.setTagPattern(mask);

                // The target follows m_sessionFlag, so the filter acts on the session that
                // setSessionFlag last set.
                preFilter.setFilterAction(FILTER_ACTION.FILTER_ACTION_STATE_AWARE);
                // 現在のセッションフラグに対応するターゲット
                preFilter.StateAwareAction.setTarget(convertSessionTargetRfid(m_sessionFlag));
                preFilter.StateAwareAction.setStateAwareAction(STATE_AWARE_ACTION.STATE_AWARE_ACTION_NOT_INV_B);

                // Added after the old filter was deleted, so this method leaves one filter in
                // place of index 0.
                mReader.Actions.PreFilters.add(preFilter);
            }

            // Q値からタグ母数を設定
            final Antennas.SingulationControl sc = mReader.Config.Antennas.getSingulationControl(ANTENNA_INDEX);
            // The tag population is 2^q: the default q of 5 gives 32. 2^15 does not fit in a short,
            // so q 15 gives 32767. getQValue() turns this back into q with a base-2 log.
            sc.setTagPopulation((short)Math.min(1 << m_qvalue, Short.MAX_VALUE));
            // AB状態を変更（A状態変更）
            sc.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
            sc.Action.setPerformStateAwareSingulationAction(true);
            // Writes population and state together, with the q from setQValue or the default 5.
            mReader.Config.Antennas.setSingulationControl(ANTENNA_INDEX, sc);

            // Never returns false; every failure throws.
            return true;
        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }

    /**
     * Accepts q 0 to 15 and writes the population 2^q to antenna 1; out-of-range q throws ERR005,
     * and SDK failures throw ERR006.
     */
    public void setQValue(final int qValue) {
        if (qValue < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (qValue > 15) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // Stored before the device write, so even when the write fails, a later setTagAccessMask
        // uses this q.
        m_qvalue = qValue;

        try {
            // Q値からタグ母数を設定
            final Antennas.SingulationControl sc = mReader.Config.Antennas.getSingulationControl(ANTENNA_INDEX);
            // For q 4 the population is 1 << 4 = 16.
            sc.setTagPopulation((short)Math.min(1 << m_qvalue, Short.MAX_VALUE));
            mReader.Config.Antennas.setSingulationControl(ANTENNA_INDEX, sc);

        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }

    /**
     * Reads the population back and takes its base-2 log, truncated by the int cast. 32 gives 5,
     * and 32767 gives 14 because its log is just under 15. Zero population or an SDK failure
     * returns 0.
     */
    public int getQValue() {
        int qvalue = 0;
        try {
            final Antennas.SingulationControl sc = mReader.Config.Antennas.getSingulationControl(ANTENNA_INDEX);
            final short pop = sc.getTagPopulation();
            if (pop != 0) {
                qvalue = (int)(Math.log(pop) / Math.log(2.0));
            }
        } catch (InvalidUsageException e) {

        } catch (OperationFailureException e) {
        }
        return qvalue;
    }

    /**
     * Accepts a power of 0 to 30 that does not exceed the reader maximum, and selects the transmit
     * power table entry equal to it in tenths. Range errors throw ERR005, and SDK errors throw
     * ERR006.
     */
    public void setRadioPower(final double radioPower) {
        // 正の値のみ対応
        if (radioPower < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // 30dBmを超える値は設定不可
        if (radioPower > 30) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // 最大出力を超える値は設定不可
        if (radioPower > getMaxRadioPower()) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        // Converted to tenths with truncation: 27.5 becomes 275, and 27.55 also becomes 275.
        int workDbm10 = (int)(radioPower * 10.0);
        try {
            final Antennas.AntennaRfConfig antennaRfconfig =
                    mReader.Config.Antennas.getAntennaRfConfig(ANTENNA_INDEX);
            final int[] powerLevels = mReader.ReaderCapabilities.getTransmitPowerLevelValues();
            // Without a power table the call returns silently and changes nothing.
            if (powerLevels == null) { return;}
            // Compared with the last table entry, which is taken as the highest.
            if (workDbm10 > powerLevels[powerLevels.length - 1]) {
                throw new DeviceOperationException(mContext.getString(R.string.ERR005));
            }
            final int size = powerLevels.length;
            // Only an exact match is applied. A value between two entries passes the checks but
            // changes nothing and raises no error.
            for (int i = 0; i < size; i++) {
                if (workDbm10 == powerLevels[i]) {
                    antennaRfconfig.setTransmitPowerIndex(i);
                    mReader.Config.Antennas.setAntennaRfConfig(ANTENNA_INDEX, antennaRfconfig);
                    break;
                }
            }

        } catch (final InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (final OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }

    /**
     * Returns the largest table entry divided by 10, so a largest entry of 300 gives 30.0. With no
     * reader it returns 0, and with no table -1.
     */
    public double getMaxRadioPower() {
        if (mReader == null) { return 0; }
        int maxValue = -1;
        final int[] powerLevels = mReader.ReaderCapabilities.getTransmitPowerLevelValues();
        if (powerLevels == null) { return -1.0f; }
        for (final int l : powerLevels) {
            if (maxValue < l) {
                maxValue = l;
            }
        }
        return  ((float)maxValue) / 10f;
    }

    /**
     * Looks up the current power index in the transmit power table and returns that entry in units
     * of 1/10. Returns -1 when the config or the table is unavailable.
     */
    public double getRadioPower() {
        Antennas.AntennaRfConfig antennaRfconfig;
        try {
            antennaRfconfig = mReader.Config.Antennas.getAntennaRfConfig(ANTENNA_INDEX);
        } catch (final InvalidUsageException e) {
            return -1;
        } catch (final OperationFailureException e) {
            return -1;
        }
        final int[] powerLevels = mReader.ReaderCapabilities.getTransmitPowerLevelValues();
        if (powerLevels == null) { return -1.0; }
        return  ((float)powerLevels[antennaRfconfig.getTransmitPowerIndex()]) / 10f ;
    }

    /**
     * Takes a channel bit mask from 1 to 0x3F, so only the six lowest bits can be set. The mask
     * becomes the regulatory list of enabled channels; bad masks throw ERR005, and SDK errors
     * throw ERR006.
     */
    public void setRadioChannel(final int radioChannel) {

        if (radioChannel <= 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }
        if (radioChannel >= 0x40) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        try {
            final RegulatoryConfig regulatoryconfig =
                    mReader.Config.getRegulatoryConfig();

            // For mask 0x05 the enabled list is {"916800", "919200"}.
            regulatoryconfig.setEnabledChannels(convertChannelsToArray(radioChannel));
            mReader.Config.setRegulatoryConfig(regulatoryconfig);

        } catch (InvalidUsageException e) {

            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }

    /**
     * Returns the bit mask of enabled channels; entries not in the conversion table add no bit.
     * Returns 0 when the config cannot be read.
     */
    public int getRadioChannel() {

        int channels = 0;
        try {
            final RegulatoryConfig regulatoryConfig =
                    mReader.Config.getRegulatoryConfig();
            channels = convertChannelsFromArray(regulatoryConfig.getEnabledchannels());
        } catch (InvalidUsageException e) {
        } catch (OperationFailureException e) {
        }
        return channels;
    }


    /**
     * Returns the period of the periodic start trigger, or -1 when the SDK call fails.
     */
    public int getTxtime() {

        try {
            /* start trigger */
            return mReader.Config.getStartTrigger().Periodic.getPeriod();
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Accepts 0 to 5000 and installs a periodic start trigger with that period; out-of-range
     * values throw ERR005. SDK failures are only printed, so the caller cannot tell whether the
     * change took effect.
     */
    public void setTxtime(final int txtime) {

        if (txtime < 0) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        if (txtime > 5000) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR005));
        }

        // A fresh TriggerInfo is built, and only its start trigger is sent to the reader.
        TriggerInfo triggerInfo = new TriggerInfo();/* Structure to hold trigger details */

        /* start trigger */
        triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_PERIODIC);// PERIODIC
        triggerInfo.StartTrigger.Periodic.setPeriod(txtime);

        try {
            mReader.Config.setStartTrigger(triggerInfo.StartTrigger);
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }

    }

    /**
     * ブザーの設定をプリファレンスから復元.
     */
    private void loadBuzzerVolumeSetting() {
        // Falls back to 100 when the key is absent, as it is after setBuzzerVolume with isSave
        // false.
        final SharedPreferences pref =
                mContext.getSharedPreferences(ZEBRA_READER_PREFERENCE_KEY, Context.MODE_PRIVATE);

        // 設定の取得
        final int beepVolume = pref.getInt(PREF_BUZZER_VOLUME_KEY, 100);
        setBuzzerVolumeInternal(beepVolume);
    }
    /**
     * For hosts with the checked prefix, the volume maps to the device beeper in bands: 100 is
     * HIGH, 67–99 MEDIUM, 34–66 LOW and 0–33 QUIET. Values above 100 or below 0 throw ERR005. For
     * other hosts, the old ToneGenerator is replaced by one at this volume on the DTMF stream. SDK
     * errors become ERR006.
     */
    private boolean setBuzzerVolumeInternal(final int volume) {
        try {
            if (mReader.getHostName().startsWith("RFD8500") == true) {
                if (volume > 100) {
                    throw new DeviceOperationException(mContext.getString(R.string.ERR005));
                }
                if (volume == 100) {
                    mReader.Config.setBeeperVolume(BEEPER_VOLUME.HIGH_BEEP);
                } else if (volume >= 67) { /*volume >= 67 && volume <= 99*/
                    mReader.Config.setBeeperVolume(BEEPER_VOLUME.MEDIUM_BEEP);
                } else if (volume >= 34) {/*volume >= 34 && volume <= 66*/
                    mReader.Config.setBeeperVolume(BEEPER_VOLUME.LOW_BEEP);
                } else { /*volume >= 0 && volume <= 33*/
                    // The negative check sits only in the lowest band, but every negative value
                    // falls into that band, so all negatives are rejected.
                    if (volume < 0) {
                        throw new DeviceOperationException(mContext.getString(R.string.ERR005));
                    }
                    mReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
                }
            } else {
                // ブザー
                if (m_toneGenerator != null) { m_toneGenerator.release(); }
                m_toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, volume);
            }
            // Only reached after the device or tone change succeeded, so m_volume keeps the last
            // applied value.
            m_volume = volume;
            return true;

        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));

        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }

    }

    /**
     * Applies the volume and retries once on DeviceOperationException, including ERR005 for an
     * out-of-range value. If the retry also throws, the exception propagates and the preferences
     * are not touched. Then the volume is saved, or the saved key is removed.
     */
    public boolean setBuzzerVolume(final int volume, final boolean isSave) {
        boolean ret;
        try {
            ret = setBuzzerVolumeInternal(volume);
        } catch (final DeviceOperationException ex) {
            // 失敗時は一度だけ再試行する
            Log.i("zebras", "retry");
            ret = setBuzzerVolumeInternal(volume);
        }

        final SharedPreferences pref =
                mContext.getSharedPreferences(ZEBRA_READER_PREFERENCE_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        // 設定を保存
        if (isSave == true) {
            editor.putInt(PREF_BUZZER_VOLUME_KEY, volume);
            editor.commit();
        } else {
            // Removing the key makes the next connection restore the default 100 through
            // loadBuzzerVolumeSetting.
            editor.remove(PREF_BUZZER_VOLUME_KEY);
            editor.commit();
        }
        return ret;
    }

    /**
     * Maps the device beeper back to a volume: HIGH is 100, MEDIUM 67, LOW 34 and any other value
     * 0. A value set to 80 therefore reads back as 67. If the SDK call fails, m_volume is
     * returned.
     */
    public int getBuzzerVolume() {
        int volume = -1;
        try {
            final BEEPER_VOLUME beeper = mReader.Config.getBeeperVolume();
            if (beeper == BEEPER_VOLUME.HIGH_BEEP) {
                volume = 100;
            } else if (beeper == BEEPER_VOLUME.MEDIUM_BEEP) {
                volume = 67;
            } else if (beeper == BEEPER_VOLUME.LOW_BEEP) {
                volume = 34;
            } else {
                volume = 0;
            }
        } catch (final InvalidUsageException e) {
            // 取得エラーでvolumeは-1
        } catch (final OperationFailureException e) {
            // 取得エラーでvolumeは-1
        }

        return volume == -1 ? m_volume : volume;
    }

    /**
     * Sets session S0–S3 on antenna 1 and re-targets the existing mask to the new session. Session
     * 0 uses AB flip; sessions 1–3 inventory state A, with the SL flag deasserted in both cases.
     */
    public void setSessionFlag(final int flag) {
        try {

            final Antennas.SingulationControl sc = mReader.Config.Antennas.getSingulationControl(ANTENNA_INDEX);
            switch (flag) {
                case 0:
                    sc.setSession(SESSION.SESSION_S0 );
                    break;
                case 1:
                    sc.setSession(SESSION.SESSION_S1 );
                    break;
                case 2:
                    sc.setSession(SESSION.SESSION_S2 );
                    break;
                case 3:
                    sc.setSession(SESSION.SESSION_S3 );
                    break;
                default:
                    // Thrown before m_sessionFlag changes; the catches below take only SDK
                    // exceptions, so this reaches the caller unchanged.
                    throw new DeviceOperationException(mContext.getString(R.string.ERR005));

            }
            // Updated before the device write so that refreshMask, run afterwards, targets the new
            // session.
            m_sessionFlag = flag;

            // Session 0 alternates between A and B states, while the other sessions query state A
            // only.
            if (flag == 0) {
                sc.Action.setSLFlag(SL_FLAG.SL_FLAG_DEASSERTED);
                sc.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_AB_FLIP);
            } else {
                sc.Action.setSLFlag(SL_FLAG.SL_FLAG_DEASSERTED);
                sc.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
            }

            mReader.Config.Antennas.setSingulationControl(ANTENNA_INDEX, sc);

            // セッションが変わったのでマスクのセッションも変更する
            refreshMask();

        } catch (InvalidUsageException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (OperationFailureException e) {
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }

    }


    /**
     * Maps the antenna session to 0–3; returns -1 on an SDK failure or an unlisted session.
     */
    public int getSessionFlag() {
        int flag = -1;
        try {
            final Antennas.SingulationControl sc = mReader.Config.Antennas.getSingulationControl(ANTENNA_INDEX);
            final SESSION session = sc.getSession();
            if (session == SESSION.SESSION_S0) {
                flag = 0;
            } else if (session == SESSION.SESSION_S1) {
                flag = 1;
            } else if (session == SESSION.SESSION_S2) {
                flag = 2;
            } else if (session == SESSION.SESSION_S3) {
                flag = 3;
            }

        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * マスクのセッションフラグを再設定.
     * セッションが変更されると元のセッションフラグが残るので
     * マスクのセッションフラグを現在のものとすげ替える.
     */
    private void refreshMask() {
        try {
            // Re-adds the filter taken from index 0 with the current session as target. When no
            // filter exists, the method returns without change, and SDK errors are only printed.
            PreFilters.PreFilter preFilter = null;
            if (mReader.Actions.PreFilters.length() > 0) {
                preFilter = mReader.Actions.PreFilters.getPreFilter(0);
                if (preFilter != null) {
                    mReader.Actions.PreFilters.delete(preFilter);
                }
            }
            if (preFilter == null) { return; }

            preFilter.StateAwareAction.setTarget(convertSessionTargetRfid(m_sessionFlag));
            preFilter.StateAwareAction.setStateAwareAction(STATE_AWARE_ACTION.STATE_AWARE_ACTION_NOT_INV_B);
            mReader.Actions.PreFilters.add(preFilter);

        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

    /**
     * m_readerMode is set before the SDK call, and SDK failures are only printed, so
     * getBarcodeMode reports the request even if the trigger mode did not change.
     */
    public void setBarcodeMode(boolean isBarcode) {
        try {
            if (isBarcode == true) {
                m_readerMode = READERMODE_BARCODE;
                mReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.BARCODE_MODE, false);
            } else {
                m_readerMode = READERMODE_RFID;
                mReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, false);
            }
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached mode; the device is not queried.
     */
    public int getBarcodeMode() {
        return m_readerMode;
    }
    /**
     * リーダデバイスのバッテリー残量を取得する.<br>
     *
     * @return バッテリー残量(0～100の範囲).<br>
     */
    public int getBatteryLevel() {
        // Requests a device status report but does not wait for it. The return is whatever
        // eventStatusNotify last stored, which is 0 until a battery event has arrived.
        try {
            mReader.Events.setBatteryEvent(true);
            mReader.Config.getDeviceStatus(true, true, true);

        } catch (final InvalidUsageException e) {
            e.printStackTrace();
        } catch (final OperationFailureException e) {
            e.printStackTrace();
        }

        return m_batteryValue;
    }

    /**
     * Writes the RF mode table index to antenna 1's RF config without a range check; SDK failures
     * become ERR006.
     */
    public void setLinkProfile(int index) {
        try {

            final Antennas.AntennaRfConfig antennaRfConfig =
                    mReader.Config.Antennas.getAntennaRfConfig(ANTENNA_INDEX);
            antennaRfConfig.setrfModeTableIndex(index);

            mReader.Config.Antennas.setAntennaRfConfig(ANTENNA_INDEX, antennaRfConfig);

        } catch (InvalidUsageException e) {
            e.printStackTrace();
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        } catch (OperationFailureException e) {
            e.printStackTrace();
            throw new DeviceOperationException(mContext.getString(R.string.ERR006));
        }
    }

    /**
     * @return RFモードテーブルのインデックス. 取得失敗時は-1.
     */
    public int getLinkProfile() {
        try {
            final Antennas.AntennaRfConfig antennaRfConfig =
                    mReader.Config.Antennas.getAntennaRfConfig(ANTENNA_INDEX);

            // A failure while reading mode table 0 also returns -1, even though the antenna config
            // was read.
            final RFModeTable rfModeTable = mReader.ReaderCapabilities.RFModes.getRFModeTableInfo(0);

            final int length = rfModeTable.length();
            // エントリを取得するだけで結果は使用しない
            for (int i = 0; i < length; i++) {
                rfModeTable.getRFModeTableEntryInfo(i);
            }

            return (int)antennaRfConfig.getrfModeTableIndex();
        } catch (InvalidUsageException e) {
            return -1;
        } catch (OperationFailureException e) {
            return -1;
        }

    }

    /**
     * セッションフラグからターゲットを取得.
     *
     * @param sessionFlag セッションフラグ(0～3)
     * @return ターゲット
     */
    private static TARGET convertSessionTargetRfid(int sessionFlag) {

        // Any flag outside 0–3, such as the -1 that getSessionFlag reports on failure, falls
        // through to the S0 target.
        switch (sessionFlag) {
            case 0:
                return TARGET.TARGET_INVENTORIED_STATE_S0;
            case 1:
                return TARGET.TARGET_INVENTORIED_STATE_S1;
            case 2:
                return TARGET.TARGET_INVENTORIED_STATE_S2;
            case 3:
                return TARGET.TARGET_INVENTORIED_STATE_S3;

        }
        return TARGET.TARGET_INVENTORIED_STATE_S0;

    }

    // 916.8 918 919.2 920.4 920.6 920.8 921.0 921.2 921.4 921.6 921.8 922 922.2 922.4 922.6 922.8 923 923.2 923.4
    private static int convertChannelsFromArray(final String[] channels) {
        // Each known string sets one bit, so order and duplicates do not matter and unknown
        // strings add nothing. {"918000", "920400"} gives 0x0A.
        int workChannelMask = 0;

        for (int i = 0; i < channels.length; i++) {
            if ("916800".equals(channels[i])) {
                workChannelMask |= 0x01;
            } else if ("918000".equals(channels[i])) {
                workChannelMask |= 0x02;
            } else if ("919200".equals(channels[i])) {
                workChannelMask |= 0x04;
            } else if ("920400".equals(channels[i])) {
                workChannelMask |= 0x08;
            } else if ("920600".equals(channels[i])) {
                workChannelMask |= 0x10;
            } else if ("920800".equals(channels[i])) {
                workChannelMask |= 0x20;
            } else if ("921000".equals(channels[i])) {
                workChannelMask |= 0x40;
            } else if ("921200".equals(channels[i])) {
                workChannelMask |= 0x80;
            } else if ("921400".equals(channels[i])) {
                workChannelMask |= 0x100;
            } else if ("921600".equals(channels[i])) {
                workChannelMask |= 0x200;
            } else if ("921800".equals(channels[i])) {
                workChannelMask |= 0x400;
            } else if ("922000".equals(channels[i])) {
                workChannelMask |= 0x800;
            } else if ("922200".equals(channels[i])) {
                workChannelMask |= 0x1000;
            } else if ("922400".equals(channels[i])) {
                workChannelMask |= 0x2000;
            } else if ("922600".equals(channels[i])) {
                workChannelMask |= 0x4000;
            } else if ("922800".equals(channels[i])) {
                workChannelMask |= 0x8000;
            } else if ("923000".equals(channels[i])) {
                workChannelMask |= 0x10000;
            } else if ("923200".equals(channels[i])) {
                workChannelMask |= 0x20000;
            } else if ("923400".equals(channels[i])) {
                workChannelMask |= 0x40000;
            }
        }

        return workChannelMask;
    }

    /**
     * リーダーデバイス設定のチャンネル指定用フォーマットをSDK設定用フォーマットに変換．
     *
     * @param channels リーダーデバイス設定のチャンネル指定用フォーマット
     * @return SDK設定用フォーマット
     */
    private static String[] convertChannelsToArray(final int channels) {
        // The inverse of convertChannelsFromArray: the strings come out in ascending bit order,
        // and bits above 0x40000 are ignored. A mask of 0 gives an empty array.
        final ArrayList<String> workChannelAry = new ArrayList<String>();

        if ((channels & 0x01) != 0) {
            workChannelAry.add("916800");
        }
        if ((channels & 0x02) != 0) {
            workChannelAry.add("918000");
        }
        if ((channels & 0x04) != 0) {
            workChannelAry.add("919200");
        }
        if ((channels & 0x08) != 0) {
            workChannelAry.add("920400");
        }
        if ((channels & 0x10) != 0) {
            workChannelAry.add("920600");
        }
        if ((channels & 0x20) != 0) {
            workChannelAry.add("920800");
        }
        if ((channels & 0x40) != 0) {
            workChannelAry.add("921000");
        }
        if ((channels & 0x80) != 0) {
            workChannelAry.add("921200");
        }
        if ((channels & 0x100) != 0) {
            workChannelAry.add("921400");
        }
        if ((channels & 0x200) != 0) {
            workChannelAry.add("921600");
        }
        if ((channels & 0x400) != 0) {
            workChannelAry.add("921800");
        }
        if ((channels & 0x800) != 0) {
            workChannelAry.add("922000");
        }
        if ((channels & 0x1000) != 0) {
            workChannelAry.add("922200");
        }
        if ((channels & 0x2000) != 0) {
            workChannelAry.add("922400");
        }
        if ((channels & 0x4000) != 0) {
            workChannelAry.add("922600");
        }
        if ((channels & 0x8000) != 0) {
            workChannelAry.add("922800");
        }
        if ((channels & 0x10000) != 0) {
            workChannelAry.add("923000");
        }
        if ((channels & 0x20000) != 0) {
            workChannelAry.add("923200");
        }
        if ((channels & 0x40000) != 0) {
            workChannelAry.add("923400");
        }

        return workChannelAry.toArray(new String[workChannelAry.size()]);
    }



    /**
     * Inner class: reads logging settings from a file in the app's external documents directory,
     * prunes old log files and writes timestamped lines to one open log file.
     */
    class LogClass {

        // ログファイル出力の有効無効（true：ログファイル出力有効、false：ログファイル出力無効）
        private static final boolean ENABLE_RFID_EXTENSION_LOG_DEFAULT = true;

        // Max Log count.
        private static final int MAX_LOGFILE_COUNT_DEFAULT = 20;

        // SDK Log level.
        private static final int SDK_LOGLEVEL_DEFAULT = 2;

        // SDK Log output.
        private static final int SDK_LOGOUTPUT_DEFAULT = 1;

        /**
         * Keys include the colon and must start a line, for example "LogFileCountMax:10"; the text
         * after the key is parsed as a number.
         */
        private final static String LOG_SETTINGS_FILE_NAME = "/RFIDExtensionZebra.ini"; // ファイル名
        private final static String KEY_ENABLE_RFID_EXTENSION_LOG = "RfidExtensionLog:";
        private final static String KEY_MAX_LOGFILE_COUNT = "LogFileCountMax:";
        private final static String KEY_SDK_LOGLEVEL = "SdkLogLevel:";
        private final static String KEY_SDK_LOGOUTPUT = "SdkLogOutput:";

        /**
         * Null while closed or when opening the file failed; LogWrite then does nothing.
         */
        private FileWriter mLogWriter = null; // ログファイルオブジェクト
        private LogFileFilter mFileFilter = new LogFileFilter();
        Context mCtx;

        boolean enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT; // ログファイル出力の有効無効
        int maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
        int sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
        int sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;

        public LogClass(Context ctx) {
            this.mCtx = ctx;
            Init();
        }

        private void Init() {
            // The settings file sits in the app's external documents directory.
            String strSettingPath = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + LOG_SETTINGS_FILE_NAME;
            File settingFile = new File(strSettingPath);

            // Defaults are restored before reading, so a missing file or missing keys leave the
            // default values.
            Reset();
            if(!settingFile.exists()) {
                return;
            }
            try (BufferedReader br = new BufferedReader(new FileReader(strSettingPath))) {

                String line;

                while ((line = br.readLine()) != null) {

                    // RFID拡張シナリオログを採取するか否かの設定を読み込み
                    int pos = line.indexOf(KEY_ENABLE_RFID_EXTENSION_LOG);
                    // Matched only at position 0, so a line with a leading space is ignored.
                    if(pos == 0) {

                        String strProc = line.substring(KEY_ENABLE_RFID_EXTENSION_LOG.length());

                        try {

                            // A nonzero number enables logging and 0 disables it. Non-numeric
                            // "true" in any case enables it; other non-numeric text leaves the
                            // value unchanged.
                            enableRfidExtensionLog = (Integer.parseInt(strProc) != 0);

                        } catch(NumberFormatException ex ){
                            if(strProc.compareToIgnoreCase("true") == 0) {
                                enableRfidExtensionLog = true;
                            }
                            continue;
                        }
                        continue;
                    }

                    // ログの最大保存数を読み込み
                    pos = line.indexOf(KEY_MAX_LOGFILE_COUNT);
                    if(pos == 0) {

                        String strProc = line.substring(KEY_MAX_LOGFILE_COUNT.length());

                        try {

                            // Not range-checked here; DeleteLogFile clamps a negative count to 0.
                            maxLogFileCount = Integer.parseInt(strProc);

                        } catch(NumberFormatException ex ){
                            continue;
                        }
                        continue;
                    }

                    // SDK採取ログのレベルを読み込み
                    pos = line.indexOf(KEY_SDK_LOGLEVEL);
                    if(pos == 0) {

                        String strProc = line.substring(KEY_SDK_LOGLEVEL.length());

                        try {

                            sdkLogLevel = Integer.parseInt(strProc);
                            // Clamped to 0..3, so 5 becomes 3 and -1 becomes 0.
                            if(sdkLogLevel < 0) {
                                sdkLogLevel = 0x00;
                            }
                            else if(sdkLogLevel > 0x03) {
                                sdkLogLevel = 0x03;
                            }

                        } catch(NumberFormatException ex ){
                            continue;
                        }
                        continue;
                    }

                    // SDK採取ログの出力先を読み込み
                    pos = line.indexOf(KEY_SDK_LOGOUTPUT);
                    if(pos == 0) {

                        String strProc = line.substring(KEY_SDK_LOGOUTPUT.length());

                        try {

                            // Clamped to 0..2.
                            sdkLogOutput = Integer.parseInt(strProc);
                            if(sdkLogOutput < 0) {
                                sdkLogOutput = 0x00;
                            }
                            else if(sdkLogOutput > 0x02) {
                                sdkLogOutput = 0x02;
                            }

                        } catch(NumberFormatException ex ){
                            continue;
                        }
                        continue;
                    }
                }

            } catch (FileNotFoundException ex) {
                // Read errors are printed, and the values parsed before the error stay in effect.
                ex.printStackTrace();

            } catch (IOException ex) {
                ex.printStackTrace();

            }
        }

        private void Reset() {

            enableRfidExtensionLog = ENABLE_RFID_EXTENSION_LOG_DEFAULT; // ログファイル出力の有効無効（true：ログファイル出力有効、false：ログファイル出力無効）
            maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT; // ログファイルの最大保持数
            sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
            sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;
        }

        /**
         * Deletes the oldest matching log files until at most maxLogFileCount remain. If logging
         * is enabled, one fewer remains, to leave room for the file LogOpen is about to create.
         */
        private void DeleteLogFile()
        {
            String strLogsPath = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";

            File logs = new File(strLogsPath);
            if(!logs.exists()) {
                return;
            }

            // Only names accepted by LogFileFilter are counted or deleted.
            String[] strLogFileList = logs.list(mFileFilter);
            int countMax = maxLogFileCount;

            // With the default 20 and logging on, 19 are kept, so 25 files means 6 deletions.
            if(enableRfidExtensionLog) {
                countMax--; // これから作成するログの分、保持数を1引き下げる
            }

            if(countMax < 0) {
                countMax = 0;
            }

            if(strLogFileList.length <= countMax) {
                return;
            }

            // ログ名時間順で並べ替え
            List<String> sortedLogFileList = new ArrayList<String>();
            for (String strLogFileName : strLogFileList) {

                sortedLogFileList.add(strLogFileName);
            }

            // Sorts oldest first by the timestamp after the "log_" prefix and before the first
            // dot. Names that do not parse compare as equal.
            Collections.sort(sortedLogFileList, (s1,s2) -> {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
                Date date1;
                Date date2;
                try {
                    date1 = sdf.parse(s1.substring(4, s1.indexOf('.')));
                    date2 = sdf.parse(s2.substring(4, s2.indexOf('.')));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                    return 0;
                }

                return Long.compare(date1.getTime(), date2.getTime());
            });

            // The first delCount entries are the oldest, so those are removed.
            int delCount = sortedLogFileList.size() - countMax;
            for (int index = 0; index < delCount; index++) {

                File delLogFile = new File(strLogsPath + "/" + sortedLogFileList.get(index));
                delLogFile.delete();
            }
        }

        // ログファイル作成
        public void LogOpen() {

            // 既存オブジェクトの終了処理
            LogClose();

            // ログファイルの整理
            DeleteLogFile();

            // 設定ファイルで明示的にファイル出力が無効にされている場合は以後の処理を行わない
            if(!enableRfidExtensionLog) {

                // Pruning has already run, with the full limit, because the count is lowered only
                // when logging is enabled.
                return;
            }

            // ログファイル出力ディレクトリの作成
            String strLogsPath = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
            File logs = new File(strLogsPath);

            // A missing "logs" directory is created directly.
            if(!logs.exists()) {

                logs.mkdir();

            } else {

                // If "logs" exists but is a file, tries "logs_1", "logs_2" and so on until a name
                // is free or already a directory.
                int index = 1;

                while(logs.exists() && !logs.isDirectory()) {

                    logs = new File(strLogsPath + "_" + index);
                    ++index;
                }

                if(!logs.exists()) {

                    logs.mkdir();
                }
            }

            // ログファイル作成
            Date timeStamp = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

            try {

                // The file name embeds the time down to milliseconds, the form DeleteLogFile
                // parses back when sorting.
                mLogWriter = new FileWriter(logs.getPath() + "/log_" + sdf.format(timeStamp) + ".log");
            }
            catch (IOException e) {

                // On failure mLogWriter stays null, so later LogWrite calls do nothing.
                e.printStackTrace();
            }
        }

        // ログファイル解放
        public void LogClose() {

            // Safe to call when nothing is open, which LogOpen relies on before opening.
            if (mLogWriter == null) {
                return;
            }

            try {
                mLogWriter.flush();
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so that LogWrite stops writing after close.
            mLogWriter = null;
        }

        // ログ出力
        public void LogWrite(String level, String tag, String msg) {

            if (mLogWriter == null) {
                return;
            }

            // The thread id stays -1 if no current thread is returned.
            Thread nowThread = Thread.currentThread();
            long nowThreadId = -1;

            if(nowThread != null) {

                nowThreadId = nowThread.getId();
            }

            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

            // One line per call: level, timestamp, " TID:", thread id, tag and message, separated
            // by ": " and ended by a newline.
            StringBuffer strBuf = new StringBuffer();
            strBuf.append(level);       // ログレベル
            strBuf.append(" ");
            strBuf.append(sdf.format(date)); // 日付
            strBuf.append(" TID:");
            strBuf.append(nowThreadId);     // スレッドID
            strBuf.append(": ");
            strBuf.append(tag);         // ログ出力タグ
            strBuf.append(": ");
            strBuf.append(msg);         // ログメッセージ
            strBuf.append("\n");

            try {
                mLogWriter.write(strBuf.toString());
                // Flushed after each line, so the content is on disk even if LogClose is never
                // called.
                mLogWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Parsed and clamped SDK log level, 0–3.
         */
        int sdkLogLevel() {

            return sdkLogLevel;
        }
        /**
         * Parsed and clamped SDK log output, 0–2.
         */
        int sdkLogOutput() {

            return sdkLogOutput;
        }

        /**
         * Accepts only regular files whose names fit the log pattern; directories with such names
         * are rejected.
         */
        class LogFileFilter implements FilenameFilter
        {
            @Override
            public boolean accept(File dir, String name) {

                // The third group accepts 1–3 digits, and LogOpen always writes 3.
                if(name.matches("log_[0-9]{8}_[0-9]{6}_[0-9]{1,3}.log")) {

                    return new File(dir.getAbsolutePath() + "/" + name).isFile();
                }

                return false;
            }
        }

    }
    /**
     * Inventory Report Trigger setting
     *
     * @param interlocking attach control
     * @param ignoreDup duplicate ignore flag
     * @return success
     */
    public boolean setInventoryReportMode(final boolean interlocking, final boolean ignoreDup) {

        return false;
    }



    /**
     * A new LogClass is built on each call, so the settings file is read again every time logging
     * is opened.
     */
    private synchronized void LogOpen() {
        LogClose();
        mLogClass = new LogClass(mContext);
        mLogClass.LogOpen();

    }
    /**
     * Closes the file and drops the LogClass, after which the WriteLog methods do nothing.
     */
    private synchronized void LogClose() {
        if (mLogClass == null) {
            return;
        }
        mLogClass.LogClose();

        mLogClass = null;
    }
    /**
     * All log methods synchronize on this connection, so a write cannot overlap LogOpen or
     * LogClose replacing mLogClass.
     */
    synchronized void WriteLogW(String tag, String message) {
        if (mLogClass != null) {
            mLogClass.LogWrite("W", tag, message);

        }
    }
    /**
     * Like the other WriteLog methods, this differs only in the one-letter level written at the
     * start of the line.
     */
    synchronized void WriteLogD(String tag, String message) {
        if (mLogClass != null) {
            mLogClass.LogWrite("D", tag, message);
        }
    }

    synchronized void WriteLogE(String tag, String message) {
        if (mLogClass != null) {
            mLogClass.LogWrite("E", tag, message);
        }
    }
    synchronized void WriteLogF(String tag, String message) {
        if (mLogClass != null) {
            mLogClass.LogWrite("F", tag, message);
        }
    }
    synchronized void WriteLogI(String tag, String message) {
        if (mLogClass != null) {
            mLogClass.LogWrite("I", tag, message);
        }
    }
    synchronized void WriteLogV(String tag, String message) {
        if (mLogClass != null) {
            mLogClass.LogWrite("V", tag, message);
        }
    }

}
