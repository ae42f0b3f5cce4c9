/*
 * Stand-in for scuba's Android card service (scuba-sc-android is not served by a registry):
 * CardService.getInstance creates it by name for an android.nfc.tech.IsoDep, and it sends each
 * APDU through IsoDep.transceive.
 */
package net.sf.scuba.smartcards;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

public class IsoDepCardService extends CardService {

    private final IsoDep isoDep;

    public IsoDepCardService(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /** Safe to call twice: PassportService.open() calls it again. */
    @Override
    public void open() throws CardServiceException {
        if (isOpen()) {
            return;
        }
        try {
            isoDep.connect();
        } catch (IOException e) {
            throw new CardServiceException("Could not connect", e);
        }
        if (!isOpen()) {
            throw new CardServiceException("Could not connect");
        }
    }

    @Override
    public boolean isOpen() {
        state = isoDep.isConnected() ? SESSION_STARTED_STATE : SESSION_STOPPED_STATE;
        return state == SESSION_STARTED_STATE;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        try {
            byte[] response = isoDep.transceive(command.getBytes());
            if (response == null || response.length < 2) {
                throw new CardServiceException("Malformed response");
            }
            return new ResponseAPDU(response);
        } catch (IOException e) {
            throw new CardServiceException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getATR() {
        return isoDep.getHistoricalBytes();
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException ignored) {
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof TagLostException) {
                return true;
            }
        }
        return false;
    }
}
