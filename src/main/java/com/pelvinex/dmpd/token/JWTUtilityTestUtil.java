/*
 * Command-line harness that builds sample JWE and JWS strings with JWTUtility from XML test data
 * and logs them. main checks -env, setValues maps the mode switch to an inputType and an optional
 * data-file path, and loadXMLData unmarshals that file and hands it to executeXMLData. For each
 * entry whose name matches the inputType, executeXMLData copies its fields into static variables,
 * and runTest dispatches on the entry's flag to a test method. That method reads the statics,
 * builds a header and a token, and logs the parsed header through displayValues. All state is
 * static, so the calls must run in this order, and values carry over from one entry to the next.
 */
package com.pelvinex.dmpd.token;

import com.pelvinex.dmpd.encryption.GenericEncryptionUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTUtilityTestUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JWTUtilityTestUtil.class.getName());
    /**
     * Holds the suite unmarshalled by the last loadXMLData call.
     */
    private static JWTUtilityTestSuite testData = null;
    /**
     * Set from args[1] and used only to build the default data-file name.
     */
    private static String env = "";
    /**
     * flag through signature hold the current entry's values for the test methods, which take no
     * arguments. Each branch of executeXMLData overwrites only the fields it reads, so the other
     * fields keep values from earlier entries.
     */
    private static String flag = "";
    private static String kid = "";
    private static String encryptedKey = "";
    private static String salt = "";
    private static String cipherText = "";
    private static String authTag = "";
    private static String mac = "";
    private static String visaClientAppId = "";
    private static String visaClientDeviceId = "";
    private static String visaClientWalletAccId = "";
    private static String visaIsIdnV = "";
    private static String visaIntent = "";
    /**
     * Set by setValues. It stays empty when the switch is unknown or there are too many arguments,
     * and then no entry matches.
     */
    private static String inputType = "";
    private static String dataProviderPath = "";
    /**
     * True only when a fourth argument supplies an explicit data-file path.
     */
    private static boolean dataPath = false;
    private static String rsaPublicKeyPath = "";
    private static String message = "";
    private static String plainText = "";
    private static String encryptionSecret = "";
    private static String signature = "";

    /**
     * Byte length of the random CEK in testCreatePkifromKey. With RSA PKCS#1 v1.5 padding it must
     * stay at most the modulus length minus 11 bytes, for example 245 for a 2048-bit key.
     */
    public static final int RSAPKICEKSIZEINBYTES = 16;
    /**
     * Byte length of the random salt passed to generateSalt and then to encryptData.
     */
    public static final int RSAPKISALTSIZEINBYTES = 12;

    /**
     * Expects at least three arguments: "-env" in any case, the environment name and a mode
     * switch. For example, -env qa -r data.xml sets env to qa, inputType to createPKIJwe and
     * dataProviderPath to data.xml. Fewer arguments, or a different first token, only logs an
     * error.
     */
    public static void main(final String[] args) {

        if (args != null && args.length > 2 && "-env".equalsIgnoreCase(args[0])) {
            env = args[1];
            // Must run before loadXMLData, since it decides dataPath and inputType.
            setValues(args);
            loadXMLData();
        } else {
            LOG.error("Error in command arguements, provide correct command to run utility.");
        }

    }

    /**
     * Reads args[2] as the mode, which main has already guaranteed exists. When exactly four
     * arguments are given, args[3] becomes the data-file path. With five or more arguments, or an
     * unknown switch, it only logs; loadXMLData still runs, but executeXMLData then matches no
     * entry.
     */
    private static void setValues(String[] args) {
        int i = 2;
        if (args.length <= 4) {
            if ("-r".equalsIgnoreCase(args[i])) {
                inputType = "createPKIJwe";
                // Every branch repeats this step: i moves from 2 to 3, so args[3] becomes the
                // path.
                if (args.length == 4) {
                    dataPath = true;
                    ++i;
                    dataProviderPath = args[i];
                }
            } else if ("-o".equalsIgnoreCase(args[i])) {
                inputType = "createOpacityJwe";
                if (args.length == 4) {
                    dataPath = true;
                    ++i;
                    dataProviderPath = args[i];
                }
            } else if ("-s".equalsIgnoreCase(args[i])) {
                inputType = "createSharedSecretJwe";
                if (args.length == 4) {
                    dataPath = true;
                    ++i;
                    dataProviderPath = args[i];
                }
            } else if ("-rk".equalsIgnoreCase(args[i])) {
                inputType = "createPKIForKeyJwe";
                if (args.length == 4) {
                    dataPath = true;
                    ++i;
                    dataProviderPath = args[i];
                }
            } else if ("-rj".equalsIgnoreCase(args[i])) {
                inputType = "createPKIJws";
                if (args.length == 4) {
                    dataPath = true;
                    ++i;
                    dataProviderPath = args[i];
                }
            } else {
                LOG.error("expecting arguments : -r -o -s -rk -rj");
            }
        } else {
            LOG.error("number of arguments are more than required");
        }
    }

    /**
     * Returns false when the file is missing, when the suite unmarshals to null, or when JAXB or
     * StAX fails. It returns true once executeXMLData returns, even if no entry matched; runtime
     * exceptions thrown by the tests propagate out.
     */
    public static boolean loadXMLData() {
        LOG.trace("In LoadXMLData() : ");
        try {
            String testDataProvider = "";
            if (dataPath) {
                testDataProvider = dataProviderPath;
            } else {
                // For example, env qa resolves to
                // src/main/resources/JWTUtilityTest_dataprovider_qa.xml, relative to the working
                // directory.
                testDataProvider = "src/main/resources/JWTUtilityTest_dataprovider_" + env + ".xml";

            }

            File testDataProviderFile = new File(testDataProvider);

            if (!testDataProviderFile.exists()) {
                LOG.error("Data Provider File [{}] doesn't exist", testDataProvider);
                return false;
            }

            // Read the Xml to the XML object
            JAXBContext jaxbContext = JAXBContext.newInstance(JWTUtilityTestSuite.class);

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            // Parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // Unmarshalling from this configured reader, not from the File itself, is what makes
            // the two parser settings above take effect.
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StreamSource(testDataProviderFile));

            // The cast holds because JWTUtilityTestSuite is the only class in the context. A
            // document with any other root element makes unmarshal throw a JAXBException, which is
            // caught below.
            testData = (JWTUtilityTestSuite) unmarshaller.unmarshal(xmlReader);

            if (testData == null) {
                LOG.error("test data is null ");
                return false;
            }

            executeXMLData(testData);

        } catch (JAXBException e) {
            LOG.error("Problem while loading data from the data provider...", e);
            return false;
        } catch (XMLStreamException e) {
            LOG.error("Problem while loading data from the data provider...", e);
            return false;
        }

        return true;

    }

    /**
     * Walks the entries in document order. An entry runs only when its name, compared ignoring
     * case, pairs with the current inputType, for example create_pki_jwe with createPKIJwe.
     * runTest then receives the entry's own flag, so the flag, not the name, picks the routine. A
     * create_pki_jwe entry flagged op would run the opacity test with whatever mac is left from an
     * earlier entry. Several entries with the same name each run.
     */
    public static void executeXMLData(JWTUtilityTestSuite testData) {

        for (JWTUtilityTestData test : testData.getTestData()) {

            // getName() may be null; a literal's equalsIgnoreCase(null) returns false, so an
            // unnamed entry falls through every branch.
            if ("create_pki_jwe".equalsIgnoreCase(test.getName()) && "createPKIJwe".equalsIgnoreCase(inputType)) {
                LOG.trace("Assigning test data for createPKI Jwe : ");
                flag = test.getFlag();
                kid = test.getKid();
                encryptedKey = test.getEncryptedKey();
                salt = test.getSalt();
                cipherText = test.getCipherText();
                authTag = test.getAuthTag();
                visaClientAppId = test.getVisaClientAppId();
                visaClientDeviceId = test.getVisaClientDeviceId();
                visaClientWalletAccId = test.getVisaClientWalletAccId();
                visaIsIdnV = test.getVisaIsIdnV();
                visaIntent = test.getVisaIntent();
                runTest(flag);
            } else if ("create_opacity_jwe".equalsIgnoreCase(test.getName()) && "createOpacityJwe".equalsIgnoreCase(inputType)) {
                LOG.trace("Assigning test data to create OpacityA Jwe : ");
                flag = test.getFlag();
                kid = test.getKid();
                salt = test.getSalt();
                cipherText = test.getCipherText();
                mac = test.getMac();
                visaClientAppId = test.getVisaClientAppId();
                visaClientDeviceId = test.getVisaClientDeviceId();
                visaClientWalletAccId = test.getVisaClientWalletAccId();
                visaIsIdnV = test.getVisaIsIdnV();
                visaIntent = test.getVisaIntent();
                runTest(flag);
            } else if ("create_rsa_key_jwe".equalsIgnoreCase(test.getName()) && "createPKIForKeyJwe".equalsIgnoreCase(inputType)) {
                LOG.trace("Assigning test data to create RSA pki Jwe from public key : ");
                flag = test.getFlag();
                rsaPublicKeyPath = test.getRsaPublicKeyPath();
                message = test.getMessage();
                kid = test.getKid();
                visaClientAppId = test.getVisaClientAppId();
                visaClientDeviceId = test.getVisaClientDeviceId();
                visaClientWalletAccId = test.getVisaClientWalletAccId();
                visaIsIdnV = test.getVisaIsIdnV();
                visaIntent = test.getVisaIntent();
                runTest(flag);
            } else if ("create_SharedSecret_Jwe".equalsIgnoreCase(test.getName()) && "createSharedSecretJwe".equalsIgnoreCase(inputType)) {
                LOG.trace("Assigning test data to create shared secret Jwe : ");
                flag = test.getFlag();
                kid = test.getKid();
                visaClientAppId = test.getVisaClientAppId();
                visaClientDeviceId = test.getVisaClientDeviceId();
                visaClientWalletAccId = test.getVisaClientWalletAccId();
                visaIsIdnV = test.getVisaIsIdnV();
                visaIntent = test.getVisaIntent();
                plainText = test.getPlainText();
                encryptionSecret = test.getEncryptionSecret();
                runTest(flag);
            } else if ("create_PKI_Jws".equalsIgnoreCase(test.getName()) && "createPKIJws".equalsIgnoreCase(inputType)) {
                LOG.trace("Assigning test data to create RSA Jwe : ");
                flag = test.getFlag();
                kid = test.getKid();
                encryptedKey = test.getEncryptedKey();
                salt = test.getSalt();
                cipherText = test.getCipherText();
                authTag = test.getAuthTag();
                visaClientAppId = test.getVisaClientAppId();
                visaClientDeviceId = test.getVisaClientDeviceId();
                visaClientWalletAccId = test.getVisaClientWalletAccId();
                visaIsIdnV = test.getVisaIsIdnV();
                visaIntent = test.getVisaIntent();
                signature = test.getSignature();
                runTest(flag);
            }

        }
    }

    /**
     * Maps rs, op, ss, rk and rj to the five tests; unlike the name check, this match is
     * case-sensitive. Other values are logged at info level and the method returns. A null flag
     * makes the String switch throw NullPointerException, and no caller above catches it.
     */
    private static void runTest(String flag) {
        switch (flag) {
            case "rs":
                testCreatePkiJwe();
                break;
            case "op":
                testCreateOpacityWithSalt();
                break;
            case "ss":
                testCreateSharedSecretJwe();
                break;
            case "rk":
                testCreatePkifromKey();
                break;
            case "rj":
                testCreatePkiJws();
                break;
            default:
                LOG.info("no such util avaliable");
                break;

        }

    }

    /**
     * Builds the same PKI JWE as testCreatePkiJwe, then wraps it with createPKIJws using the
     * entry's kid and signature. It parses the JWS back through JWSData, so the logged header
     * comes from the JWE extracted from the JWS, not from encBlob.
     */
    private static void testCreatePkiJws() {
        JWTUtility.JWEPushProvisioningHeader headerPushProv = new JWTUtility.JWEPushProvisioningHeader();
        headerPushProv.setVisaClientAppID(visaClientAppId);
        headerPushProv.setVisaClientDeviceID(visaClientDeviceId);
        headerPushProv.setVisaClientWalletAccountID(visaClientWalletAccId);
        headerPushProv.setVisaIntent(visaIntent);
        headerPushProv.setVisaIsIDnV(visaIsIdnV);
        headerPushProv.setKid(kid);
        String encBlob = JWTUtility.createPKIJwe(headerPushProv, encryptedKey, salt, cipherText, authTag);
        LOG.info("encrypted jwe : " + encBlob);
        String encBlobJws = JWTUtility.createPKIJws(kid, encBlob, signature);
        LOG.info("encrypted jws  : " + encBlobJws);
        JWTUtility.JWSData jwsData = new JWTUtility.JWSData(encBlobJws);
        String extractedjwe = jwsData.getJwe();
        displayValues(extractedjwe);

    }

    /**
     * Unlike the PKI tests, this one passes plaintext and a secret and leaves the encryption to
     * createSharedSecretJwe, so the entry needs no precomputed key, salt or tag.
     */
    private static void testCreateSharedSecretJwe() {
        JWTUtility.JWEPushProvisioningHeader headerPushProv = new JWTUtility.JWEPushProvisioningHeader();
        headerPushProv.setVisaClientAppID(visaClientAppId);
        headerPushProv.setVisaClientDeviceID(visaClientDeviceId);
        headerPushProv.setVisaClientWalletAccountID(visaClientWalletAccId);
        headerPushProv.setVisaIntent(visaIntent);
        headerPushProv.setVisaIsIDnV(visaIsIdnV);
        headerPushProv.setKid(kid);
        String encBlob = JWTUtility.createSharedSecretJwe(headerPushProv, plainText, encryptionSecret);
        LOG.info(encBlob);
        displayValues(encBlob);

    }

    /**
     * The key, salt, ciphertext and tag all come from the XML entry and are passed to createPKIJwe
     * as given; nothing is generated here.
     */
    private static void testCreatePkiJwe() {

        JWTUtility.JWEPushProvisioningHeader headerPushProv = new JWTUtility.JWEPushProvisioningHeader();
        headerPushProv.setVisaClientAppID(visaClientAppId);
        headerPushProv.setVisaClientDeviceID(visaClientDeviceId);
        headerPushProv.setVisaClientWalletAccountID(visaClientWalletAccId);
        headerPushProv.setVisaIntent(visaIntent);
        headerPushProv.setVisaIsIDnV(visaIsIdnV);
        headerPushProv.setKid(kid);
        String encBlob = JWTUtility.createPKIJwe(headerPushProv, encryptedKey, salt, cipherText, authTag);
        LOG.info(encBlob);
        displayValues(encBlob);
    }

    /**
     * Parses the compact string back with parseJwe and logs only header fields, so the output
     * shows whether the header values round-trip. The key, ciphertext and tag are not printed.
     */
    public static void displayValues(String encryptedJwe) {

        JWTUtility.JWEData jweData = JWTUtility.parseJwe(encryptedJwe);

        LOG.info("-----------------------------");
        LOG.info("JWE Header Data : ");
        LOG.info("-----------------------------");

        LOG.info("kid                       :   " + jweData.getHeader().getKid());
        LOG.info("visa.ClientAppId          :   " + jweData.getHeader().getVisaClientAppID());
        LOG.info("visa.ClientDeviceId       :   " + jweData.getHeader().getVisaClientDeviceID());
        LOG.info("visa.ClientWalletAccId    :   " + jweData.getHeader().getVisaClientWalletAccountID());
        LOG.info("visa.Intent               :   " + jweData.getHeader().getVisaIntent());
        LOG.info("visa.IsIDnV               :   " + jweData.getHeader().getVisaIsIDnV());

        LOG.info("-----------------------------------");

    }

    /**
     * Uses salt, cipherText and mac from the entry; encryptedKey and authTag play no part.
     */
    private static void testCreateOpacityWithSalt() {

        JWTUtility.JWEPushProvisioningHeader headerPushProv = new JWTUtility.JWEPushProvisioningHeader();
        headerPushProv.setVisaClientAppID(visaClientAppId);
        headerPushProv.setVisaClientDeviceID(visaClientDeviceId);
        headerPushProv.setVisaClientWalletAccountID(visaClientWalletAccId);
        headerPushProv.setVisaIntent(visaIntent);
        headerPushProv.setVisaIsIDnV(visaIsIdnV);
        headerPushProv.setKid(kid);
        String encBlob = JWTUtility.createOpacityAJweWithSalt(headerPushProv, salt, cipherText, mac);
        LOG.info(encBlob);
        displayValues(encBlob);
    }

    /**
     * Produces the crypto parts itself instead of reading them from XML. A random 16-byte CEK is
     * RSA-encrypted with the certificate's public key, and a random 12-byte salt is generated and
     * base64-encoded. The message is then encrypted under that CEK and salt to give the ciphertext
     * and tag. Only NoSuchAlgorithmException from key or salt generation is caught here.
     */
    private static void testCreatePkifromKey() {
        LOG.trace("in testCreatePkiFromKey() : ");
        try {
            RSAPublicKey pubKey = generatePubkeyFromPem(rsaPublicKeyPath);
            if (pubKey == null) {

                LOG.error("error generating public key from pem file");
                return;
            }
            byte[] cek = GenericEncryptionUtility.generateKey(RSAPKICEKSIZEINBYTES);

            String encryptedCek = generateEncryptedKey(cek, pubKey);
            // generateEncryptedKey reports failure with the string "fail" rather than null or an
            // exception, so the result is compared against it.
            if ("fail".equalsIgnoreCase(encryptedCek)) {
                LOG.error("Error creating the encrypted Cek");
                return;
            }
            byte[] salt = GenericEncryptionUtility.generateSalt(RSAPKISALTSIZEINBYTES);
            if (salt == null) {
                LOG.error("Error generating salt value");
            }
            String encSalt = GenericEncryptionUtility.bs64Encode(salt);
            // Both helpers call encryptData with the same cek, salt and message, one keeping the
            // ciphertext and the other the tag. The two values form a matching pair only if
            // encryptData returns the same output for equal inputs.
            String cipherTextGen = generateCipherText(cek, salt, message);
            String authTagGen = generateAuthTag(cek, salt, message);
            JWTUtility.JWEPushProvisioningHeader headerPushProv = new JWTUtility.JWEPushProvisioningHeader();
            headerPushProv.setVisaClientAppID(visaClientAppId);
            headerPushProv.setVisaClientDeviceID(visaClientDeviceId);
            headerPushProv.setVisaClientWalletAccountID(visaClientWalletAccId);
            headerPushProv.setVisaIntent(visaIntent);
            headerPushProv.setVisaIsIDnV(visaIsIdnV);
            headerPushProv.setKid(kid);
            // Either generated value is the string "fail" if its UTF-8 conversion failed, and it
            // would be passed on as such.
            String encBlob = JWTUtility.createPKIJwe(headerPushProv, encryptedCek, encSalt, cipherTextGen, authTagGen);
            LOG.info(encBlob);
            displayValues(encBlob);

        } catch (NoSuchAlgorithmException ex) {
            LOG.error("no such algorithm to generate key or salt", ex);
        }

    }

    /**
     * Registers the Bouncy Castle provider, because the converter below asks for "BC" by name;
     * addProvider leaves an already-installed provider in place and returns -1. The file must hold
     * an X.509 certificate with an RSA key, since the first PEM object is cast to
     * X509CertificateHolder and the key to RSAPublicKey. A failed cast throws ClassCastException,
     * which is not caught. It returns null when the file cannot be opened or when reading or
     * conversion fails.
     */
    public static RSAPublicKey generatePubkeyFromPem(String pubKeyPath) {
        Security.addProvider(new BouncyCastleProvider());
        FileInputStream fileISPub = null;
        try {
            fileISPub = new FileInputStream(pubKeyPath);
        } catch (FileNotFoundException e) {
            LOG.error("Problem loading RSA public key file in RSA Decrypt request ", e);
            return null;
        }
        // try-with-resources closes the parser, which also closes the reader and the
        // FileInputStream opened above.
        try (PEMParser pemRdPub = new PEMParser(new InputStreamReader(fileISPub))) {
            X509CertificateHolder certificateHolder = (X509CertificateHolder) pemRdPub.readObject();

            JcaX509CertificateConverter jcaConvertor = new JcaX509CertificateConverter().setProvider("BC");
            return (RSAPublicKey) jcaConvertor.getCertificate(certificateHolder).getPublicKey();

        } catch (IOException ex) {
            LOG.error("error while reading pem object" + ex);
        } catch (CertificateException ex) {
            LOG.error("the certificate holder doesn't match for conversion" + ex);
        }
        return null;
    }

    /**
     * Encrypts cek with RSA and PKCS#1 v1.5 padding and returns the ciphertext in base64. The
     * ciphertext is as long as the key modulus, for example 256 bytes for a 2048-bit key. Any of
     * the caught exceptions yields the sentinel "fail".
     */
    public static String generateEncryptedKey(byte[] cek, RSAPublicKey rsapub) {
        try {

            Cipher rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, rsapub);
            byte[] encryptedCek = rsaCipher.doFinal(cek);
            return GenericEncryptionUtility.bs64Encode(encryptedCek);

        } catch (NoSuchAlgorithmException ex) {
            LOG.error("no such algorithm for cipher instance", ex);
        } catch (NoSuchPaddingException ex) {
            LOG.error("Error while padding RSA", ex);
        } catch (InvalidKeyException ex) {
            LOG.error("The given RSA public key is not valid for init rsaCipher", ex);
        } catch (IllegalBlockSizeException ex) {
            LOG.error("size of cek is not correct", ex);
        } catch (BadPaddingException ex) {
            LOG.error("Padding was wrong for rsaCiper");
        }

        return "fail";

    }

    /**
     * Encodes message as UTF-8 and returns only the ciphertext part of encryptData's result, or
     * "fail" on UnsupportedEncodingException. A null message throws NullPointerException.
     */
    public static String generateCipherText(byte[] cek, byte[] salt, String message) {

        try {
            GenericEncryptionUtility.CipherTextData cipherTextData = GenericEncryptionUtility.encryptData(cek, salt, message.getBytes("UTF-8"), null);
            return cipherTextData.getCipherText();
        } catch (UnsupportedEncodingException ex) {
            LOG.error("encoding used for message to getBytes is incorrect", ex);
        }
        return "fail";
    }

    /**
     * Makes the same encryptData call as generateCipherText but returns the tag part instead.
     */
    public static String generateAuthTag(byte[] cek, byte[] salt, String message) {

        try {

            GenericEncryptionUtility.CipherTextData cipherTextData = GenericEncryptionUtility.encryptData(cek, salt, message.getBytes("UTF-8"), null);
            return cipherTextData.getAuthTag();
        } catch (UnsupportedEncodingException ex) {
            LOG.error("encoding used for message to getBytes is incorrect", ex);
        }
        return "fail";
    }

}
