/*
 * Runs an Android service that, for each registered MobileTokenVault, long-polls an Amazon SQS
 * queue named after the vault's UUID and passes each received push message to the vault through
 * sendSuccessMessage. Monitored vaults live in a static map guarded by a shared lock and are
 * registered through safeAddTokenVault. PushServiceTask checks that map every five seconds, starts
 * a TokenVaultMonitor thread for each newly seen key and stops the service once the map is empty.
 * Each monitor keeps polling while its vault has pending pushes, reports OTP or QR code pushes
 * that expire, and then ends. Static helpers show a notification and create a vault's queue ahead
 * of time.
 */
package br.com.lorvelio.mtv.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import br.com.lorvelio.mtv.GenericProtectData;
import br.com.lorvelio.mtv.MobileTokenVault;
import br.com.lorvelio.mtv.PushMessage;
import br.com.lorvelio.mtv.TokenInfo;
import br.com.lorvelio.mtv.TransactionData;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.google.gson.Gson;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PushNotificationService extends Service {

    /**
     * Age in milliseconds after which cleanExpiredPendingPushes drops a pending push: 1000 * 60 *
     * 15 = 900000 ms, fifteen minutes.
     */
    public static final Long PUSH_CHECK_EXPIRATION_TIME = 1000L * 60L * 15L;
    /**
     * Target length of one monitor cycle, 30000 ms. A cycle sleeps only for the time left after
     * its work, so a cycle whose receive call took 20 s sleeps about 10 s.
     */
    public static final Long CHECK_CYCLE_DURATION = 1000L * 30L;

    private final IBinder binder = new PushServiceBinder();

    /**
     * Keyed by getMTokenVaultID. It is created lazily by safeAddTokenVault or
     * safeCheckForTokenVault, so it stays null until one of them runs. The static helpers
     * synchronize every access on lock.
     */
    private static HashMap<String, MobileTokenVault> vaultMap;
    private static final Object lock = new Object();

    /**
     * One monitor runs per vault on its own thread and ends once that vault has no pending pushes
     * left.
     */
    private static class TokenVaultMonitor implements Runnable
    {
        MobileTokenVault vault;
        Service service;

        TokenVaultMonitor(MobileTokenVault vault, Service service)
        {
            this.vault = vault;
            this.service = service;
        }

        /**
         * SQS treats a create call with an existing name and the same attributes as a no-op, so
         * this both creates and looks up the queue. Retention is 1800 s (30 minutes), and receives
         * wait up to 20 s by default.
         */
        private String getOrCreateQueueUrl(AmazonSQS sqs, String queueName) throws Exception
        {
            CreateQueueRequest createQueueRequest = new CreateQueueRequest(queueName)
                    .addAttributesEntry("MessageRetentionPeriod", "1800")
                    .addAttributesEntry("ReceiveMessageWaitTimeSeconds", "20");

            sqs.createQueue(createQueueRequest);

            return sqs.getQueueUrl(queueName).getQueueUrl();
        }

        @Override
        public void run() {
            // Without a context the vault cannot be used, so the thread ends at once and leaves
            // the vault's map entry in place.
            if (vault == null || vault.getMContext() == null)
                return;

            try
            {
                // GenericProtectData supplies the credentials. Its crypto exceptions reach the
                // outer catch, which ends the thread.
                BasicAWSCredentials cred = new BasicAWSCredentials(GenericProtectData.decrypt3DESCred(), GenericProtectData.decrypt3DESK());

                ClientConfiguration clientConfig = new ClientConfiguration();
                // 12 s connect timeout. The 60 s socket timeout is longer than the 20 s long-poll
                // wait, so a waiting receive is not cut off.
                clientConfig.setConnectionTimeout(12 * 1000);
                clientConfig.setSocketTimeout(60 * 1000);

                AmazonSQS sqs = new AmazonSQSClient(cred, clientConfig);

                String queueUrl = null;
                String vaultUuid = null;

                // The outer loop only resolves the queue URL. Once the URL is set, control stays
                // in the inner loop, which leaves the thread by return.
                while (true)
                {
                    Long cycleStart = System.currentTimeMillis();

                    if (queueUrl == null)
                    {
                        Exception createException;

                        try {
                            vaultUuid = vault.getMTokenVaultUUID();
                            queueUrl = getOrCreateQueueUrl(sqs, vaultUuid);
                            // Re-enters the outer loop with queueUrl set, which skips the failure
                            // cleanup and the sleep below.
                            continue;
                        } catch (Exception e) {
                            createException = e;
                        }

                        // When queue setup fails, old pushes are still expired, using throwaway
                        // TokenInfo objects. If none remain, the vault leaves the map so
                        // PushServiceTask can stop the service once every vault is gone.
                        vault.cleanExpiredPendingPushes(PUSH_CHECK_EXPIRATION_TIME, new TokenInfo(), new TokenInfo());

                        if (vault.getPendingPushes().size() <= 0) {
                            PushNotificationService.safeRemoveTokenVault(vault);
                            System.out.println("FILA LIMPA PARA O TOKEN VAULT " + vault.getMTokenVaultID() + ". Saindo...");
                            return;
                        }

                        // Sleeps for the rest of the 30 s cycle before retrying; for example, a
                        // failure after 2 s sleeps 28 s.
                        Long sleepTime = (CHECK_CYCLE_DURATION - (System.currentTimeMillis() - cycleStart));

                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                //Do nothing
                            }
                        }

                        System.out.println("EXCECAO CRIANDO QUEUE");
                        createException.printStackTrace();
                        continue;
                    }

                    // The 20 s wait matches the queue's ReceiveMessageWaitTimeSeconds attribute.
                    ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest().withQueueUrl(queueUrl).withWaitTimeSeconds(20);

                    while (true) {
                        // Each pass is one cycle: receive and dispatch messages, expire and report
                        // pushes, then sleep.
                        cycleStart = System.currentTimeMillis();

                        try
                        {
                            String currentUuid = vault.getMTokenVaultUUID();

                            // Recreate the queue when the vault UUID has changed
                            if (!currentUuid.equals(vaultUuid))
                            {
                                // deleteMessage takes its queue URL from receiveMessageRequest, so
                                // replacing the request here moves deletes to the new queue as
                                // well. The outer queueUrl keeps the old value but is not read
                                // again.
                                String newQueueUrl = getOrCreateQueueUrl(sqs, currentUuid);
                                receiveMessageRequest = new ReceiveMessageRequest().withQueueUrl(newQueueUrl).withWaitTimeSeconds(20);
                                vaultUuid = currentUuid;
                            }

                            // receiveMessage blocks up to 20 s. An exception while receiving,
                            // parsing or dispatching is logged and the cycle goes on to expiry
                            // handling. A message whose handling threw before deleteMessage stays
                            // in the queue and is received again after its visibility timeout.
                            for (Message message : sqs.receiveMessage(receiveMessageRequest).getMessages()) {

                                PushMessage pushMessage = new Gson().fromJson(message.getBody(), PushMessage.class);

                                // Key that identifies the token to the vault's receivers; for
                                // example, product "P1" and ATC 42 give "P1@@@42". Expiry reports
                                // build the same key from getProductATC.
                                String indexData = pushMessage.getProductID() + "@@@" + pushMessage.getTokenATC();
                                String jsonTransactionData = null;
                                String amount = null;
                                String freeBalance = null;
                                String dateTime = null;

                                if (pushMessage.getTransactionData() != null) {
                                    if (pushMessage.getTransactionData().getPsResponseCode() != null) {
                                        // Matches "BK" in any case. The message is set before
                                        // serialization below so that the JSON carries it.
                                        if (pushMessage.getTransactionData().getPsResponseCode().toUpperCase().equals("BK")) {
                                            pushMessage.getTransactionData().setPsResponseMessage("Saldo Insuficiente");
                                        }
                                    }

                                    // Wraps the serialized transaction data under a
                                    // transaction_data key. It stays null when the push has no
                                    // transaction data.
                                    jsonTransactionData =
                                            "{\"transaction_data\": " + new Gson().toJson(pushMessage.getTransactionData()) + "}";

                                    if (pushMessage.getTransactionData().getAmount() != null) {
                                        if (!pushMessage.getTransactionData().getAmount().isEmpty()) {
                                            try {
                                                // The amount is an integer count of cents: "12345"
                                                // gives 123.45 and then "123,45". Where the default
                                                // locale already prints a comma, replaceAll changes
                                                // nothing. A non-numeric value gives "".
                                                Double amountValue = Long.parseLong(pushMessage.getTransactionData().getAmount()) / 100.0;
                                                amount = (String.format("%.2f", amountValue).replaceAll("\\.", ","));
                                            } catch (NumberFormatException e) {
                                                amount = "";
                                            }
                                        }
                                    }

                                    if (pushMessage.getTransactionData().getAccountBalance() != null) {
                                        if (!pushMessage.getTransactionData().getAccountBalance().isEmpty()) {
                                            try {
                                                Double accountBalanceValue = Long.parseLong(pushMessage.getTransactionData().getAccountBalance()) / 100.0;
                                                freeBalance = String.format("%.2f", accountBalanceValue).replaceAll("\\.", ",");
                                            } catch (NumberFormatException e) {
                                                freeBalance = "";
                                            }
                                        }
                                    }

                                    if (pushMessage.getTransactionData().getTimestamp() != null) {
                                        if (!pushMessage.getTransactionData().getTimestamp().isEmpty()) {
                                            try {
                                                // The timestamp is epoch milliseconds, shown in the
                                                // device's default time zone as day-month
                                                // hour:minute, such as "05-03 14:07". A non-numeric
                                                // value gives "".
                                                Date date = new Date(Long.parseLong(pushMessage.getTransactionData().getTimestamp()));
                                                dateTime = new SimpleDateFormat("dd-MM HH:mm").format(date);
                                            } catch (NumberFormatException e) {
                                                dateTime = "";
                                            }
                                        }
                                    }
                                }

                                // The pending push is removed before the expiry checks below, so a
                                // push answered here is never also reported as expired. The queue
                                // message is deleted only after sendSuccessMessage returns without
                                // throwing.
                                vault.removePendingPush(pushMessage.getProductID(), pushMessage.getTokenATC());
                                vault.sendSuccessMessage("lorvelio.mtv.action.actionpushnotificationreceived", MobileTokenVault.RESULT_SUCCESS, "Transaç\u00e3o concluída",
                                        Arrays.asList("lorvelio.mtv.param.uniqueTokenId", "lorvelio.mtv.param.paramTransactionData"),
                                        Arrays.asList(indexData, jsonTransactionData));

                                sqs.deleteMessage(receiveMessageRequest.getQueueUrl(), message.getReceiptHandle());
                            }

                        } catch (Exception ex) {
                            System.out.println("EXCECAO MANIPULANDO FILA");
                            ex.printStackTrace();
                        }

                        // These flags are read before cleanup so the cycle can tell which kinds
                        // vanished by expiry. The two TokenInfo objects go to
                        // cleanExpiredPendingPushes and are read afterwards to build the expiry
                        // reports.
                        boolean hadOTPPushes = vault.checkForOtpPushes();
                        boolean hadQRCODEPushes = vault.checkForQrCodePushes();
                        TokenInfo qrCodeToken = new TokenInfo();
                        TokenInfo otpToken = new TokenInfo();

                        vault.cleanExpiredPendingPushes(PUSH_CHECK_EXPIRATION_TIME, otpToken, qrCodeToken);

                        // With nothing left pending, each kind that was pending before cleanup is
                        // reported as expired, then the vault is unbound and the thread ends.
                        if (vault.getPendingPushes() == null || vault.getPendingPushes().size() <= 0) {

                            if (hadOTPPushes) {
                                String indexData = otpToken.getProductID() + "@@@" + otpToken.getProductATC();
                                String jsonTransactionData = buildExpiredTransactionJson(otpToken);

                                vault.sendSuccessMessage("lorvelio.mtv.action.actionpushnotificationreceived", MobileTokenVault.RESULT_SUCCESS, "Transaç\u00e3o concluída",
                                        Arrays.asList("lorvelio.mtv.param.uniqueTokenId", "lorvelio.mtv.param.paramTransactionData"),
                                        Arrays.asList(indexData, jsonTransactionData));
                            }

                            if (hadQRCODEPushes) {
                                String indexData = qrCodeToken.getProductID() + "@@@" + qrCodeToken.getProductATC();
                                String jsonTransactionData = buildExpiredTransactionJson(qrCodeToken);

                                vault.sendSuccessMessage("lorvelio.mtv.action.actionpushnotificationreceived", MobileTokenVault.RESULT_SUCCESS, "Transaç\u00e3o concluída",
                                        Arrays.asList("lorvelio.mtv.param.uniqueTokenId", "lorvelio.mtv.param.paramTransactionData"),
                                        Arrays.asList(indexData, jsonTransactionData));
                            }

                            System.out.println("FILA LIMPA PARA O TOKEN VAULT " + vault.getMTokenVaultID() + ". Saindo...");
                            vault.unbindPushService();
                            return;
                        }

                        // A kind present before cleanup and gone after it had its pushes expired,
                        // so it is reported while other pushes stay pending.
                        boolean hasOTPPushes = vault.checkForOtpPushes();
                        boolean hasQRCODEPushes = vault.checkForQrCodePushes();

                        if (hadOTPPushes && !hasOTPPushes) {
                            String indexData = otpToken.getProductID() + "@@@" + otpToken.getProductATC();
                            String jsonTransactionData = buildExpiredTransactionJson(otpToken);

                            vault.sendSuccessMessage("lorvelio.mtv.action.actionpushnotificationreceived", MobileTokenVault.RESULT_SUCCESS, "Transaç\u00e3o concluída",
                                    Arrays.asList("lorvelio.mtv.param.uniqueTokenId", "lorvelio.mtv.param.paramTransactionData"),
                                    Arrays.asList(indexData, jsonTransactionData));
                        }

                        if (hadQRCODEPushes && !hasQRCODEPushes) {
                            String indexData = qrCodeToken.getProductID() + "@@@" + qrCodeToken.getProductATC();
                            String jsonTransactionData = buildExpiredTransactionJson(qrCodeToken);

                            vault.sendSuccessMessage("lorvelio.mtv.action.actionpushnotificationreceived", MobileTokenVault.RESULT_SUCCESS, "Transaç\u00e3o concluída",
                                    Arrays.asList("lorvelio.mtv.param.uniqueTokenId", "lorvelio.mtv.param.paramTransactionData"),
                                    Arrays.asList(indexData, jsonTransactionData));
                        }

                        // Same remaining-time sleep as in queue setup, keeping each cycle near 30
                        // s.
                        Long sleepTime = (CHECK_CYCLE_DURATION - (System.currentTimeMillis() - cycleStart));

                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                //Do nothing
                            }
                        }
                    }
                }
            }
            catch (NoClassDefFoundError | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                    InvalidKeyException | BadPaddingException | IllegalBlockSizeException error)
            {
                // Covers AWS classes missing at runtime and failures while decrypting the
                // credentials. The thread ends without removing the vault from the map.
                System.out.println("AWS classes not found");
                error.printStackTrace();
            }
        }

        /**
         * Builds an expiry report in the same transaction_data shape as received messages. OTP
         * gets code EO and QR code gets EQ; any other type leaves the code and message unset.
         * Issuer name and product type are added only when the generation timestamp is 0 or
         * greater.
         */
        private String buildExpiredTransactionJson(TokenInfo token)
        {
            TransactionData transactionData = new TransactionData();

            if (token.getTokenType() == TokenInfo.TokenType.OTP) {
                transactionData.setPsResponseCode("EO");
                transactionData.setPsResponseMessage("Token OTP expirado");
            } else if (token.getTokenType() == TokenInfo.TokenType.QRCODE) {
                transactionData.setPsResponseCode("EQ");
                transactionData.setPsResponseMessage("QR Code expirado");
            }

            transactionData.setTimestamp(String.valueOf(System.currentTimeMillis()));

            if (token.getGenerationTimestamp() > -1L) {
                transactionData.setTxIssuerName(token.getProductIssuerName());
                transactionData.setTxProductType(token.getProductType());
            }

            return "{\"transaction_data\": " + new Gson().toJson(transactionData) + "}";
        }
    }

    /**
     * The service field must be set before the task runs, because stopSelf is called on it when
     * the loop ends.
     */
    public static class PushServiceTask extends AsyncTask<Void, Void, String> {

        PushNotificationService service;

        @Override
        protected String doInBackground(Void... params) {

            Set<String> previousSet = null;

            try
            {
                while(true)
                {
                    Set<String> currentSet;
                    synchronized (lock) {
                        // The keys are copied under the lock so that iteration is not disturbed by
                        // concurrent adds or removes.
                        currentSet = new HashSet<>(vaultMap.keySet());
                    }

                    for (String key : currentSet) {

                        // Starts monitors only for keys not seen in the previous pass; for
                        // example, {A} followed by {A, B} starts only B. A key removed and
                        // re-added between two passes is not seen as new.
                        if (previousSet == null || !previousSet.contains(key))
                        {
                            TokenVaultMonitor monitor = new TokenVaultMonitor(vaultMap.get(key), service);
                            new Thread(monitor).start();
                        }
                    }

                    previousSet = new HashSet<>(currentSet);

                    // The map size is checked after the sleep, and the loop ends once the map is
                    // empty or null. Any exception, including an interrupted sleep, also ends the
                    // loop, and the service is stopped either way.
                    Thread.sleep(5000);

                    if (safeGetTokenVaultMapSize() <= 0) {
                        System.out.println("Nao ha mais token vaults monitorados pelo servico. Saindo...");
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                //Quebra do Loop
            }

            service.stopSelf();
            return null;
        }
    }

    /**
     * Does nothing when context is null. On API 26 and later the channel is created on every call;
     * Android ignores re-creating an existing channel ID.
     */
    public static void displayNotification(Context context, Activity activity, String title, String message)
    {
        if (context != null) {

            String channelID = "0xaff";

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelID, "#channel", NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(4)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true);

            // Tapping the notification opens the given activity's class, or Activity.class when no
            // activity is passed.
            Intent onclickIntent = new Intent(context, activity == null ? Activity.class : activity.getClass());

            // Android 12 and later require an explicit mutability flag on a PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, onclickIntent, PendingIntent.FLAG_IMMUTABLE));

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID 0 means each call replaces the notification shown before it.
            nm.notify(0, builder.build());
        }
    }

    public static void safeAddTokenVault(MobileTokenVault vault)
    {
        synchronized (lock)
        {
            if (vaultMap == null)
                vaultMap = new HashMap<>();

            // A vault with the same ID replaces the earlier entry, so the map holds one vault per
            // ID.
            vaultMap.put(vault.getMTokenVaultID(), vault);
        }
    }

    public static boolean safeCheckForTokenVault(MobileTokenVault vault)
    {
        synchronized (lock)
        {
            if (vaultMap == null)
                vaultMap = new HashMap<>();

            // Creates the map when it is missing, so this check never sees null.
            return vaultMap.keySet().contains(vault.getMTokenVaultID());
        }
    }

    public static void safeClearTokenVaultMap()
    {
        synchronized (lock)
        {
            if (vaultMap != null)
            {
                // The map is emptied, not set to null. PushServiceTask then sees size 0 on its
                // next check and stops the service.
                vaultMap.clear();
            }
        }
    }

    public static Integer safeGetTokenVaultMapSize()
    {
        synchronized (lock)
        {
            return vaultMap != null ? vaultMap.size() : 0;
        }
    }

    public static void safeRemoveTokenVault(MobileTokenVault vault)
    {
        synchronized (lock) {
            // Expects the map to exist already, created by an earlier add or check.
            vaultMap.remove(vault.getMTokenVaultID());
        }
    }

    /**
     * Returns the running service instance, so bound clients can call startMonitoringThread on it.
     */
    public class PushServiceBinder extends Binder {
        public PushNotificationService getService() {
            return PushNotificationService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {

        return binder;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        System.out.println("on createt SERVICE MTVVVVVVVVVVVVVVVVVVVVVVVVVVV");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        System.out.println("DESTRUINDO");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY makes the system recreate the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }

    /**
     * Starts a monitor directly, apart from the map polling done by PushServiceTask.
     */
    public void startMonitoringThread(MobileTokenVault mobileTokenVault) {
        TokenVaultMonitor monitor = new TokenVaultMonitor(mobileTokenVault, this);
        new Thread(monitor).start();
    }

    /**
     * Creates the queue with the same attributes the monitor uses, so its later create-and-lookup
     * finds a matching queue. Nothing happens when the vault has no context, and SQS or decryption
     * exceptions go to the caller.
     */
    public static void touchSQSQueue(MobileTokenVault vault, String vaultID) throws Exception
    {
        BasicAWSCredentials cred = null;

        if (vault.getMContext() != null)
        {
            cred = new BasicAWSCredentials(GenericProtectData.decrypt3DESCred(), GenericProtectData.decrypt3DESK());

            ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setConnectionTimeout(12 * 1000);
            clientConfig.setSocketTimeout(60 * 1000);

            AmazonSQS sqs = new AmazonSQSClient(cred, clientConfig);

            CreateQueueRequest createQueueRequest = new CreateQueueRequest(vaultID)
                    .addAttributesEntry("MessageRetentionPeriod", "1800")
                    .addAttributesEntry("ReceiveMessageWaitTimeSeconds", "20");

            sqs.createQueue(createQueueRequest);
        }
    }
}
