// Stand-in for the Zebra Scanner Control SDK, which no registry serves (see README): called members only.
package com.zebra.scannercontrol;

import android.content.Context;

import com.zebra.rfid.api3.DeviceFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The scanners paired with the device file's readers: scanner i + 1 has the hardware serial number
 * of reader i's address. A pulled trigger reads the device file's next barcode.
 */
public class SDKHandler {
    private IDcsSdkApiDelegate mDelegate;
    private int mEvents = 0;
    private DCSSDKDefs.DCSSDK_MODE mMode = DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED;
    private final List<DCSScannerInfo> mScanners = new ArrayList<>();
    private volatile int mSessionScannerID = 0;

    public SDKHandler(Context context) {
    }

    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        mDelegate = delegate;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int events) {
        mEvents |= events;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Ignores the flag and returns success, so scanner-appeared events never reach the delegate,
     * whereas the Zebra SDK starts or stops detecting available scanners and reports them to the
     * delegate.
     */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        mMode = mode;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkGetAvailableScannersList(ArrayList<DCSScannerInfo> scanners) {
        if (mMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        mScanners.clear();
        try {
            for (String[] reader : DeviceFile.load().getReaders()) {
                mScanners.add(new DCSScannerInfo(mScanners.size() + 1, reader[2]));
            }
        } catch (IOException e) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        scanners.addAll(mScanners);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Ignores both arguments and returns success, whereas the Zebra SDK re-establishes this
     * scanner's session by itself after the connection drops.
     */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerID) {
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID) {
        for (DCSScannerInfo scanner : mScanners) {
            if (scanner.getScannerID() == scannerID) {
                mSessionScannerID = scannerID;
                if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT)) {
                    mDelegate.dcssdkEventCommunicationSessionEstablished(scanner);
                }
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID) {
        if (!inSession(scannerID)) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        mSessionScannerID = 0;
        if (subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION)) {
            mDelegate.dcssdkEventCommunicationSessionTerminated(scannerID);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    public DCSSDKDefs.DCSSDK_RESULT dcssdkClose() {
        mSessionScannerID = 0;
        mDelegate = null;
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** A command to the scanner in session; a pulled trigger reads the next barcode, if one is left. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(
            DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String inXML, StringBuilder outXML, int scannerID) {
        final IDcsSdkApiDelegate delegate = mDelegate;
        if (!inSession(scannerID)) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        if (opcode == DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER) {
            final DeviceFile.Barcode barcode;
            try {
                barcode = DeviceFile.load().nextBarcode();
            } catch (IOException e) {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }
            if (barcode != null && delegate != null && subscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE)) {
                delegate.dcssdkEventBarcode(barcode.data, barcode.type, scannerID);
            }
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    private boolean inSession(int scannerID) {
        return scannerID != 0 && mSessionScannerID == scannerID;
    }

    private boolean subscribed(DCSSDKDefs.DCSSDK_EVENT event) {
        return mDelegate != null && (mEvents & event.value) != 0;
    }
}
