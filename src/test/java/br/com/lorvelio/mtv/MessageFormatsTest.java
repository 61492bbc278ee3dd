/*
 * Pins the JSON key names of the vault's messages. Each request is filled through its setters and
 * serialised, and its body keys are compared as a set. Each answer is parsed from hand-written
 * JSON and read back through its getters. keys also checks that the outer object holds only the
 * envelope name, so a renamed annotation, an extra field or a changed envelope fails here.
 */
package br.com.lorvelio.mtv;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class MessageFormatsTest {

    /**
     * Fails unless the root holds exactly one key, the envelope, and returns the body's keys; set
     * equality ignores their order.
     */
    private static Set<String> keys(String json, String envelope) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(Set.of(envelope), root.keySet());
        return new TreeSet<>(root.getAsJsonObject(envelope).keySet());
    }

    @Test
    public void requestsWriteTheKeysTheirAnnotationsName() {
        ProvisionRequestEnvelope provision = new ProvisionRequestEnvelope();
        ProvisionRequestBody provisionBody = provision.getMtvProvisionRequest();
        provisionBody.setTimestamp(1L);
        provisionBody.setEmail("user@example.com");
        provisionBody.setMtvUID("uid");
        provisionBody.setDeviceID("device");
        provisionBody.setUserID("user");
        provisionBody.setCellPhone("5511999990000");
        provisionBody.setPosition(-23.5, -46.6);
        // version appears though no setter was called for it, so the body fills it itself.
        assertEquals(Set.of("timestamp", "version", "email", "mtvUID", "deviceID", "userID", "cellPhone", "position"),
                keys(provision.toJsonString(), "mtvProvisionRequest"));
        // setPosition(-23.5, -46.6) is written as an object with keys a and b in that order,
        // compared as text.
        assertEquals("{\"a\":-23.5,\"b\":-46.6}", JsonParser.parseString(provision.toJsonString()).getAsJsonObject()
                .getAsJsonObject("mtvProvisionRequest").get("position").toString());

        ProductRequestEnvelope product = new ProductRequestEnvelope();
        ProductRequestBody productBody = product.getMtvProductRequest();
        productBody.setTimestamp(1L);
        productBody.setDeviceID("device");
        productBody.setMtvUID("uid");
        productBody.setProductID("product");
        productBody.setProductIDList(List.of("product"));
        productBody.setPosition(1, 2);
        assertEquals(Set.of("timestamp", "version", "deviceID", "mtvUID", "productID", "productIDList", "position"),
                keys(product.toJsonString(), "mtvProductRequest"));

        OtpTokenRequestEnvelope otp = new OtpTokenRequestEnvelope();
        OtpTokenRequestBody otpBody = otp.getOtpTokenRequest();
        otpBody.setProductATC(1);
        otpBody.setNumDigits(6);
        otpBody.setProductID("product");
        otpBody.setDeviceID("device");
        otpBody.setPin("1234");
        otpBody.setPosition(1, 2);
        otpBody.setTimestamp(1L);
        // The OTP body writes short key names that differ from its setter names, and v appears
        // without being set.
        assertEquals(Set.of("patc", "numDigits", "pid", "mtvid", "pin", "v", "pos", "t"), keys(otp.toJsonString(), "mtvOtpTokenRequest"));

        PixQrCodeRequestEnvelope pix = new PixQrCodeRequestEnvelope();
        PixQrCodeRequestBody pixBody = pix.getPixQrCodeRequest();
        pixBody.setAmount(1000L);
        pixBody.setTimestamp(1L);
        pixBody.setPosition(1, 2);
        pixBody.setDeviceID("device");
        pixBody.setDynamic(true);
        // No key is written for the dynamic flag, while numDigits and v appear without their
        // setters being called.
        assertEquals(Set.of("t", "amount", "numDigits", "mtvid", "pos", "v"), keys(pix.toJsonString(), "mtvPixQrCodeRequest"));

        QrCodeTokenRequestEnvelope qrCode = new QrCodeTokenRequestEnvelope();
        QrCodeTokenRequestBody qrCodeBody = qrCode.getMtvQrCodeTokenRequest();
        qrCodeBody.setAmount(1000);
        qrCodeBody.setProductATC(1);
        qrCodeBody.setDeviceID("device");
        qrCodeBody.setNumDigits(6);
        qrCodeBody.setProductID("product");
        qrCodeBody.setPosition(1, 2);
        qrCodeBody.setTimestamp(1L);
        qrCodeBody.setPin("1234");
        assertEquals(Set.of("t", "v", "mtvid", "pid", "patc", "numDigits", "amount", "pos", "pin"),
                keys(qrCode.toJsonString(), "mtvQrCodeTokenRequest"));

        // Compared as a string, so the key order key, type, cipherMode, iv is part of the format.
        assertEquals("{\"key\":\"k\",\"type\":\"t\",\"cipherMode\":\"c\",\"iv\":\"i\"}",
                new TransportKeyMessageJson("k", "t", "c", "i").toJson());
    }

    @Test
    public void answersReadTheKeysTheirAnnotationsName() {
        ProvisionResponseMtv provision = ProvisionResponseEnvelope.fromJson("{\"mtvProvisionResponse\":{\"allowedDrift\":30,"
                + "\"instance\":\"uid\",\"otpKey\":\"a2V5\",\"timestamp\":5,\"version\":\"0.1\"}}").getMtvProvisionResponse();
        // List equality compares boxed values, so allowedDrift must come back as an Integer and
        // timestamp as a Long; a getter of the other width would fail.
        assertEquals(List.of(30, "uid", "a2V5", 5L, "0.1"), List.of(provision.getAllowedDrift(), provision.getInstance(),
                provision.getOtpKey(), provision.getTimestamp(), provision.getVersion()));

        String product = "{\"issuerName\":\"Issuer\",\"mtvUID\":\"uid\",\"productAID\":\"A0000005551010\",\"productCustomJson\":\"{}\","
                + "\"productId\":\"p\",\"productKey\":\"a2V5\",\"productType\":\"credit\",\"version\":\"0.1\",\"productRemoved\":false,"
                + "\"productATC\":3,\"timestamp\":5,\"virtualProduct\":{\"vProductPAN\":5482740000001234,\"vProductCVV\":\"123\","
                + "\"vProductExpDate\":\"12/30\"}}";
        // The same product JSON is reused inside the bundle below, so both envelopes read one body
        // format.
        ProductResponseMtv mtv = ProductResponseEnvelope.fromJson("{\"mtvProductResponse\":" + product + "}").getMtvProductResponse();
        assertEquals(List.of("Issuer", "uid", "A0000005551010", "{}", "p", "a2V5", "credit", "0.1", false, 3, 5L),
                List.of(mtv.getIssuerName(), mtv.getMtvUID(), mtv.getProductAID(), mtv.getProductCustomJson(), mtv.getProductId(),
                        mtv.getProductKey(), mtv.getProductType(), mtv.getVersion(), mtv.getProductRemoved(), mtv.getProductATC(),
                        mtv.getTimestamp()));
        VirtualProduct card = mtv.getVirtualProduct();
        // The PAN arrives as a JSON number and is read as a Long.
        assertEquals(List.of(5482740000001234L, "123", "12/30"),
                List.of(card.getvProductPAN(), card.getvProductCVV(), card.getvProductExpDate()));

        List<ProductResponseMtv> bundle = ProductBundleResponseEnvelope.fromJson(
                "{\"mtvProductResponseBundle\":{\"mtvProductResponseList\":[" + product + "]}}")
                .getMtvProductResponseBundle().getMtvProductResponseList();
        assertEquals("p", bundle.get(0).getProductId());

        // OTP and QR code answers read the same otpToken and productId keys under different
        // envelope names.
        OtpTokenResponseBody otp = OtpTokenResponseEnvelope.fromJson(
                "{\"mtvOtpTokenResponse\":{\"otpToken\":\"123456\",\"productId\":\"p\"}}").getOtpTokenResponse();
        assertEquals(List.of("123456", "p"), List.of(otp.getOtpToken(), otp.getProductId()));

        QrCodeResponseBody qrCode = QrCodeResponseEnvelope.fromJson(
                "{\"mtvQrCodeResponse\":{\"otpToken\":\"654321\",\"productId\":\"p\"}}").getMtvQrCodeResponse();
        assertEquals(List.of("654321", "p"), List.of(qrCode.getOtpToken(), qrCode.getProductId()));
    }
}
