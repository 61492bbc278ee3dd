/*
 * Answers NFC reader commands as the system-bound HostApduService. An exact PPSE select is
 * answered from PPSEAggregator's stored response after making sure a current product is loaded.
 * Every other APDU is handled by a fresh AppletMainPure, and its response buffer is returned. Each
 * APDU in and out is broadcast locally as ACTION_HCE_LOG, and ACTION_HCE_FINISHED is sent when the
 * aggregator flags the last operation and the applet answers 9000.
 */
package br.com.lorvelio.jiemvapplet;

import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.lorvelio.jiemvapplet.util.HexString;

public class HceOperation extends HostApduService {

    private void logMessage(String message) {
        System.out.println(message);
        // Sent through LocalBroadcastManager, so only receivers in this process get it; the result
        // code is always RESULT_SUCCESS.
        Intent intent = (new Intent (HceInterface.ACTION_HCE_LOG))
                .putExtra (HceInterface.PARAM_RESULT_CODE, HceInterface.RESULT_SUCCESS)
                .putExtra (HceInterface.PARAM_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called if the connection to the NFC card is lost, in order to let the application know the
     * cause for the disconnection (either a lost link, or another AID being selected by the
     * reader).
     *
     * @param reason Either DEACTIVATION_LINK_LOSS or DEACTIVATION_DESELECTED
     */
    @Override
    public void onDeactivated(int reason) {
        System.out.println("HceInterface.onDeactivated - reason = "+reason);
    }

    /**
     * Answers a PPSE select directly; any other APDU is processed by the applet.
     *
     * @param commandApdu The APDU bytes from the card reader
     * @param bundle Additional data
     * @return APDU response to card reader
     */
    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle bundle) {
        APDU apdu;

        StringBuilder entradaStr;
        entradaStr = new StringBuilder();
        // Each byte is logged as two uppercase hex digits with a 0x prefix.
        for (int i = 0; i < commandApdu.length; i++) {
            entradaStr.append(String.format("0x%02X ", commandApdu[i]));
        }

        logMessage("[HCE_DEBUG] APDU IN: " + entradaStr);

        apdu = new APDU(commandApdu);
        try {
            if (PPSEAggregator.getInstance().isPPSE(commandApdu)) {
                logMessage("[HCE_DEBUG] PPSE DETECTED!!!!");
                // If no product is current, the vault's default is loaded, creating a handler if
                // needed, and the PPSE answer is rebuilt; with no default, the stored answer is
                // returned unchanged.
                PPSEAggregator.getInstance().getCurrentProductTryHard(this);
                Log.d("lorveLioHCE", "out APDU " +
                        HexString.hexifyByteArray(PPSEAggregator.getInstance().getSELECTResponse()));
                logMessage("[HCE_DEBUG] out APDU " +
                        HexString.hexifyByteArray(PPSEAggregator.getInstance().getSELECTResponse()));
                return PPSEAggregator.getInstance().getSELECTResponse();
            }

            // A new applet is created for each APDU, so any state that must last across commands
            // is kept outside the instance.
            AppletMainPure applet = new AppletMainPure(this);
            applet.process(apdu);

            StringBuilder saidaStr;
            saidaStr = new StringBuilder();
            for (int i = 0; i < apdu.getDataOut ().length; i++) {
                saidaStr.append(String.format("0x%02X ", apdu.getDataOut ()[i]));
            }

            logMessage("[HCE_DEBUG] APDU OUT: " + saidaStr);

            // The status word is the last two bytes of the response, so this relies on the buffer
            // holding at least two bytes.
            int responseLength = apdu.getResponseAPDUBuffer().length;
            if(PPSEAggregator.getInstance().getLastOperation() && apdu.getResponseAPDUBuffer()[responseLength-2] == (byte) 0x90 && apdu.getResponseAPDUBuffer()[responseLength-1] == (byte) 0x00) {
                // Last op + success -> notify end of operation

                logMessage("[HCE_DEBUG] APDU HCE AQUIIIIIIIII (FIM) " + String.format("%02X", apdu.getResponseAPDUBuffer()[responseLength - 2]) + " " + String.format("%02X", apdu.getResponseAPDUBuffer()[responseLength - 1]));
                Intent intent = (new Intent (HceInterface.ACTION_HCE_FINISHED))
                        .putExtra (HceInterface.PARAM_RESULT_CODE, HceInterface.RESULT_SUCCESS)
                        .putExtra (HceInterface.PARAM_MESSAGE, "Hce Operation has been finished.");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            // Cleared after every non-PPSE response that did not throw, so a last-operation flag
            // never carries over to the next command.
            PPSEAggregator.getInstance().setLastOperation(false);
            return apdu.getResponseAPDUBuffer();
        } catch (ISOException e) {
            StringBuilder saidaStr;
            saidaStr = new StringBuilder();
            e.printStackTrace();
            // The two status-word bytes from the exception become the whole response.
            byte[] saida = e.getByteSW();
            for (int i = 0; i < saida.length; i++) {
                saidaStr.append(String.format("0x%02X ", saida[i]));
            }
            logMessage("[HCE_DEBUG] APDU OUT EXC (" + e.getMessage() + ") " + saidaStr);

            // Output error
            return e.getByteSW ();
        }
    }
}
