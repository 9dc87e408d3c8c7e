// Stand-in for the Zebra Scanner Control SDK, which no registry serves (see README): called members only.
package com.zebra.scannercontrol;

/**
 * Client callbacks; most of them name their scanner by an integer ID or by a DCSScannerInfo.
 */
public interface IDcsSdkApiDelegate {
    void dcssdkEventScannerAppeared(DCSScannerInfo scannerInfo);

    void dcssdkEventScannerDisappeared(int scannerID);

    void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scannerInfo);

    void dcssdkEventCommunicationSessionTerminated(int scannerID);

    void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int scannerID);

    void dcssdkEventImage(byte[] imageData, int scannerID);

    void dcssdkEventVideo(byte[] videoFrame, int scannerID);

    void dcssdkEventBinaryData(byte[] binaryData, int scannerID);

    void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent);

    void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
}
