/*
 * JAXB-bound record for one Test entry of the data file. Because access is FIELD, the unmarshaller
 * fills the fields directly, and the getters and setters below are only for callers. type and mode
 * are required attributes and name is optional; the rest are child elements holding strings, which
 * JWTUtilityTestUtil.executeXMLData copies out according to the entry's name. The required flags
 * describe the schema only: unless a schema is set on the unmarshaller, an absent element just
 * leaves its field null.
 */
package com.pelvinex.dmpd.token;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JWTUtilityTestData {

    @XmlAttribute(required = true)
    private String type;

    @XmlAttribute(required = true)
    private String mode;

    /**
     * executeXMLData compares this case-insensitively with names such as create_pki_jwe. An entry
     * without a name never equals any of them and is skipped.
     */
    @XmlAttribute
    private String name;

    /**
     * Chooses the routine in JWTUtilityTestUtil.runTest. The values rs, op, ss, rk and rj are
     * matched case-sensitively; any other value is only logged.
     */
    @XmlElement(name = "flag", required = true)
    private String flag;

    @XmlElement(name = "kid", required = true)
    private String kid;

    /**
     * encryptedKey, salt, cipherText and authTag arrive as finished strings. They are passed
     * unchanged to JWTUtility.createPKIJwe for create_pki_jwe and create_PKI_Jws entries.
     */
    @XmlElement(name = "encryptedKey", required = true)
    private String encryptedKey;
    
    @XmlElement(name = "salt", required = true)
    private String salt;
    
    @XmlElement(name = "cipherText", required = true)
    private String cipherText;
    
    @XmlElement(name = "authTag", required = true)
    private String authTag;
    
    /**
     * Read only for create_opacity_jwe entries, together with salt and cipherText, in place of
     * encryptedKey and authTag.
     */
    @XmlElement(name = "mac", required = true)
    private String mac;
    
    /**
     * These visa values and kid fill the JWE header in every test, and they are the values
     * displayValues logs after parsing the result back.
     */
    @XmlElement(name = "visaClientAppId", required = true)
    private String visaClientAppId;
    
    @XmlElement(name = "visaClientDeviceId", required = true)
    private String visaClientDeviceId;
    
    @XmlElement(name = "visaClientWalletAccId", required = true)
    private String visaClientWalletAccId;
    
    @XmlElement(name = "visaIsIdnV", required = true)
    private String visaIsIdnV;
    
    @XmlElement(name = "visaIntent", required = true)
    private String visaIntent;
    
    /**
     * Filesystem path to a PEM file holding an X.509 certificate, read by generatePubkeyFromPem
     * for create_rsa_key_jwe entries.
     */
    @XmlElement(name = "rsaPublicKeyPath", required = true)
    private String rsaPublicKeyPath;
    
    /**
     * plainText and encryptionSecret feed JWTUtility.createSharedSecretJwe for
     * create_SharedSecret_Jwe entries.
     */
    @XmlElement(name = "plainText", required = true)
    private String plainText;
    
    @XmlElement(name = "encryptionSecret", required = true)
    private String encryptionSecret;
    
    /**
     * Encrypted as UTF-8 under a freshly generated key for create_rsa_key_jwe entries, so such an
     * entry needs no ciphertext of its own.
     */
    @XmlElement(name = "message", required = true)
    private String message;
    
    /**
     * Passed with kid to JWTUtility.createPKIJws for create_PKI_Jws entries.
     */
    @XmlElement(name = "signature", required = true)
    private String signature;
   
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getFlag() {
        return flag;
    }

    public void setFlag(final String flag) {
        this.flag = flag;
    }
    
    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getCipherText() {
        return cipherText;
    }

    public void setCipherText(String cipherText) {
        this.cipherText = cipherText;
    }

    public String getAuthTag() {
        return authTag;
    }

    public void setAuthTag(String authTag) {
        this.authTag = authTag;
    }

    public String getVisaClientAppId() {
        return visaClientAppId;
    }

    public void setVisaClientAppId(String visaClientAppId) {
        this.visaClientAppId = visaClientAppId;
    }

    public String getVisaClientDeviceId() {
        return visaClientDeviceId;
    }

    public void setVisaClientDeviceId(String visaClientDeviceId) {
        this.visaClientDeviceId = visaClientDeviceId;
    }

    public String getVisaClientWalletAccId() {
        return visaClientWalletAccId;
    }

    public void setVisaClientWalletAccId(String visaClientWalletAccId) {
        this.visaClientWalletAccId = visaClientWalletAccId;
    }

    public String getVisaIsIdnV() {
        return visaIsIdnV;
    }

    public void setVisaIsIdnV(String visaIsIdnV) {
        this.visaIsIdnV = visaIsIdnV;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getVisaIntent() {
        return visaIntent;
    }

    public void setVisaIntent(String visaIntent) {
        this.visaIntent = visaIntent;
    }
    
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getRsaPublicKeyPath() {
        return rsaPublicKeyPath;
    }

    public void setRsaPublicKeyPath(String rsaPublicKeyPath) {
        this.rsaPublicKeyPath = rsaPublicKeyPath;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getEncryptionSecret() {
        return encryptionSecret;
    }

    public void setEncryptionSecret(String encryptionSecret) {
        this.encryptionSecret = encryptionSecret;
    }
    
    
}
