/*
 * Builds, signs, verifies, parses and decrypts compact JOSE strings in two ways: through the
 * Nimbus JOSE library (the partner methods, createJws and the A256KW path), and by hand, where
 * header JSON from the shared Jackson mapper is Base64 encoded and joined with dots to key
 * material, IV, cipher text and tags produced by GenericEncryptionUtility. Hand-built tokens go
 * through a header builder and then buildJwe or buildJws. Parsing runs the other way through
 * getType, JWEData and JWSData, which split on dots and map the header back into
 * JWEPushProvisioningHeader. A JWS made here often carries a whole JWE as its Base64 payload, so
 * several readers unwrap one level before reading the header. The static mapper, configured once
 * in the static block, is the only shared state.
 */
package com.pelvinex.dmpd.token;

import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.CEK_SIZE_BYTES;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.IV_SIZE_BYTES;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.bs64Decode;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.bs64Encode;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.decryptData;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.decryptKey;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.encryptData;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.encryptKey;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.generateKey;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.generateSalt;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.getKekBytes;
import static com.pelvinex.dmpd.encryption.GenericEncryptionUtility.utf8;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.pelvinex.dmpd.encryption.GenericEncryptionUtility;
import com.pelvinex.dmpd.encryption.GenericEncryptionUtility.CipherTextData;
import com.pelvinex.dmpd.encryption.exception.EncUtilityRuntimeException;
import com.pelvinex.dmpd.encryption.exception.ExceptionType;
import com.pelvinex.dmpd.encryption.exception.JWTUtilityException;
import com.pelvinex.dmpd.enums.JweEncMethod;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JWTUtility {
	
  private static final Logger LOG = LoggerFactory.getLogger(JWTUtility.class);

	/**
	 * Public, mutable and static, so every header serialization and parse in this class uses the
	 * same instance; reconfiguring it anywhere changes the JSON of every token produced afterwards
	 * and can change what JWEData and JWSData accept.
	 */
	public static ObjectMapper mapper;

  /**
   * Header algorithm names compared case-insensitively in the getMechanism methods; each returns
   * the constant rather than the header's own spelling, so callers can compare against these
   * values.
   */
  public static final String HMACSHA256 = "HS256";
  public static final String RSASHA256 = "RS256";
  public static final String A256GCMKW = "A256GCMKW";
  public static final String RSA1_5KW = "RSA1_5";
  public static final String RSA_OAEP_256KW = "RSA-OAEP-256";
  /**
   * Used by getChannelSecurityContext when a header has no channelSecurityContext or only
   * whitespace in it.
   */
  private static final String DEFAULT_CHANNEL_SECURITY = "SHARED_SECRET";

  static {
    // Ignoring unknown properties lets JWEData and JWSData read headers that carry fields
    // JWEPushProvisioningHeader does not declare, such as a Nimbus-built header's custom
    // parameters, without failing.
    mapper = new ObjectMapper();
    // Set serialization/deserialization mode here
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
    // With NON_NULL inclusion, a header field set to null is left out of the JSON entirely, while
    // an empty string is still written; the header builders below depend on this difference.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }

  /**
   * Only static members are used; the private constructor keeps the class from being instantiated.
   */
  private JWTUtility() {}

  /**
   * Legacy shared-secret JWE: a fresh content key is wrapped with the secret, then the payload is
   * encrypted under that key with the encoded header as associated data. The header carries no
   * channel context or iat. Any failure is logged and null is returned instead of throwing.
   */
  @Deprecated
  public static final String createJwe(String plainText, String kid, String secret) {
    String jwe = null;
    try {
      byte[] keySalt = generateSalt(IV_SIZE_BYTES);    // Salt to generate IV~CEK for encrypting secret key
      byte[] cek = generateKey(CEK_SIZE_BYTES);        // Secret Key here it's A256GCM (256 bit)
      CipherTextData keyWrapped = encryptKey(secret, keySalt, cek);   // IV~CEK encrypted with secret
      // This must follow the key wrap because the header records the wrap IV and its auth tag;
      // decryptJwe reads both back from the header's iv and tag fields.
      String encodedHeaderBytes = buildJweEncodedHeaderBytes(kid, keySalt, keyWrapped);   // Build URLEncoded + Base64 encoded JWE Header
      byte[] data = plainText.getBytes(utf8);
      byte[] dataSalt = generateSalt(IV_SIZE_BYTES);   // Salt to generate IV~Data for encrypting data with CEK
      // IV~Data encrypted with CEK with AAD = encodedHeaderBytes
      CipherTextData encryptedData = encryptData(cek, dataSalt, data, encodedHeaderBytes.getBytes(utf8));
      // The key wrap's auth tag does not go into any segment, because it already travels in the
      // header.
      jwe = buildJwe(encodedHeaderBytes, keyWrapped, dataSalt, encryptedData);
    } catch (Exception e) {
      LOG.error("Error in creating JWE", e);
    }
    return jwe;
  }

  /**
   * Reads publicKey as an X.509 DER RSA public key and verifies with RSASSAVerifier, which works
   * only for RS/PS algorithms. A key that cannot be parsed, a malformed token or a bad signature
   * all return false, with the cause only logged.
   */
  public static boolean verifyJws (String jws, byte[] publicKey) {
    try {
      RSAPublicKey rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
      JWSVerifier verifier = new RSASSAVerifier(rsaPublicKey);
      JWSObject jwsObject = JWSObject.parse(jws);
      return jwsObject.verify(verifier);
    }catch(Exception e){
      LOG.error("Cannot verify JWS: ", e);
      return false;
    }
  }

  /**
   * Input and algorithm problems throw GeneralSecurityException, because validation and
   * getMechanismForJWS sit outside the inner catch; a token that cannot be parsed or fails
   * verification returns false. For example, a null key throws, an RS384 header throws, and a JWS
   * with a wrong HS256 signature returns false.
   */
  public static boolean verifyJwsForPartner(String jws, byte[] keyBytes) throws GeneralSecurityException {
    boolean result = false;
    try{
      validateInputsForVerifyJWS(jws, keyBytes);
      JWSObject jwsObject = JWSObject.parse(jws);
      JWSHeader jwsHeader = jwsObject.getHeader();
      String mechanism = getMechanismForJWS(jwsHeader);
      try{

        // The RS256 branch parses the token again inside verifyJws, which expects keyBytes to be
        // an X.509 RSA public key.
        if(mechanism.equalsIgnoreCase(RSASHA256)){
          LOG.trace("Verifying JWS using RS256 : ");
          result = verifyJws(jws,keyBytes);
        }
        else if(isRsaPublicKey(keyBytes)){
          LOG.error("Cannot verify an HS256 JWS with an RSA public key");
        }
        else{
          LOG.trace("Verifying JWS using HS256 : ");
          // keyBytes are the raw HMAC secret here. MACVerifier rejects secrets shorter than 256
          // bits, and that rejection is caught below and logged.
          JWSVerifier verifier = new MACVerifier(keyBytes);
          result = jwsObject.verify(verifier);
        }

      }catch(Exception e){
        LOG.error("Cannot Verify JWS: ",e);
      }
    }catch(ParseException e){
      LOG.error("Unable to parse provided jws to JWSObject : [{}]",e);
    }
    return result;
  }

  /**
   * Returns true only when the bytes decode as an X.509 RSA public key; any parsing error means
   * false.
   */
  private static boolean isRsaPublicKey(byte[] keyBytes) {
    try {
      KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Accepts only RS256 and HS256, in any letter case, and maps them to the class constants. Every
   * other algorithm, including RS384 or PS256, throws GeneralSecurityException.
   */
  public static String getMechanismForJWS(JWSHeader jwsHeader) throws GeneralSecurityException {
    String alg = jwsHeader.getAlgorithm().getName();
    String mechanism ;
    if(RSASHA256.equalsIgnoreCase(alg)){
      mechanism = RSASHA256;
    }else if (HMACSHA256.equalsIgnoreCase(alg)){
      mechanism = HMACSHA256;
    }else{
      LOG.error("algorithm passed in jws header is not supported");
      throw new GeneralSecurityException("algorithm passed in jws header is not supported");
    }
    return mechanism;
  }

  /**
   * Checks the key first, then the token. An empty key array passes here and only fails later when
   * the key is used.
   */
  public static void validateInputsForVerifyJWS(String jws, byte[] keyBytes) throws GeneralSecurityException {
    if(keyBytes == null){
      LOG.error("Provided keyBytes is null.");
      throw new GeneralSecurityException("Provided keyBytes is null.");
    }
    if(jws == null){
      LOG.error("Provided jws is null.");
      throw new GeneralSecurityException("Provided jws is null.");
    }
    if(jws.isEmpty()){
      LOG.error("Provided jws is empty.");
      throw new GeneralSecurityException("Provided jws is empty.");
    }
  }

  /**
   * Only the header is checked for emptiness; empty data and empty key arrays pass and are left to
   * the signer.
   */
  public static void validateInputsForCreateJWS(byte[] plainDataToBeSigned,
                                                 byte[] keyBytes, String header) throws GeneralSecurityException {
    if(plainDataToBeSigned == null){
      LOG.error("Provided pain Data is null.");
      throw new GeneralSecurityException("Provided pain Data is null.");
    }
    if(keyBytes == null){
      LOG.error("Provided keyBytes is null.");
      throw new GeneralSecurityException("Provided keyBytes is null.");
    }
    if(header == null){
      LOG.error("Provided header is null.");
      throw new GeneralSecurityException("Provided header is null.");
    }
    if(header.isEmpty()){
      LOG.error("Provided header is empty.");
      throw new GeneralSecurityException("Provided header is empty.");
    }
  }

  /**
   * The header JSON decides the algorithm: RS256 takes keyBytes as a PKCS#8 RSA private key, and
   * HS256 takes them as the raw HMAC secret. A header that is not JSON throws ParseException
   * before any signing. Signing failures are rethrown as GeneralSecurityException with the cause
   * attached. The result is the three-part compact form.
   */
  public static String createJwsForPartner(byte[] plainDataToBeSigned, byte[] keyBytes, String header) throws ParseException, GeneralSecurityException {
    String jwsValue = null;
    validateInputsForCreateJWS(plainDataToBeSigned, keyBytes, header);
    JWSHeader jwsheader = JWSHeader.parse(header);
    String mechanism = getMechanismForJWS(jwsheader);
    JWSObject jwsObject = new JWSObject(jwsheader, new Payload(plainDataToBeSigned));
    try {
      if(mechanism.equalsIgnoreCase(RSASHA256)) {
        LOG.trace("Creating JWS using RS256 : ");
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        JWSSigner signer = new RSASSASigner(privateKey);
        jwsObject.sign(signer);
        jwsValue = jwsObject.serialize();
      }else{
        LOG.trace("Creating JWS using HS256 : ");
        // MACSigner rejects secrets shorter than 256 bits, so, for example, a 16-byte key ends in
        // GeneralSecurityException.
        jwsObject.sign(new MACSigner(keyBytes));
        jwsValue = jwsObject.serialize();
      }
    }catch(Exception e){
      LOG.error("Cannot Create JWS: ",e);
      throw new GeneralSecurityException("Cannot Create JWS", e);
    }
    return jwsValue;
  }

  /**
   * Supports three key-management algorithms: RSA1_5 and RSA-OAEP-256 for RSA keys, and A256GCMKW
   * for a symmetric key. Anything else throws.
   */
  public static String getMechanismForJWE(com.nimbusds.jose.JWEHeader jweHeader) throws GeneralSecurityException {
    String alg = jweHeader.getAlgorithm().getName();
    String mechanism = null;
    if(RSA1_5KW.equalsIgnoreCase(alg)){
      mechanism = RSA1_5KW;
    } else if(RSA_OAEP_256KW.equalsIgnoreCase(alg)){
      mechanism = RSA_OAEP_256KW;
    }else if(A256GCMKW.equalsIgnoreCase(alg)){
      mechanism = A256GCMKW;
    }else{
      LOG.error("the algorithm sent in the jwe header is not yet supported");
      throw new GeneralSecurityException("the algorithm sent in the jwe header is not supported");
    }
    return mechanism;
  }

  /**
   * Rejects null or empty payload and secret, and a null method. The only caller catches these
   * exceptions, so they end as a logged null result.
   */
  private static void validateInputsForCreateJWEWithA256KW(String plainText,
                                                       String encryptionSecret, JweEncMethod encryptionMethod) throws GeneralSecurityException {
    if(plainText == null || plainText.isEmpty()){
      LOG.error("Provided Payload is null/empty.");
      throw new GeneralSecurityException("Provided Payload is null/empty.");
    }
    if(encryptionSecret == null || encryptionSecret.isEmpty()){
      LOG.error("Provided SharedSecret is null/empty.");
      throw new GeneralSecurityException("Provided SharedSecret is null/empty.");
    }
    if(encryptionMethod == null){
      LOG.error("Provided encryptionMethod is null/empty.");
      throw new GeneralSecurityException("Provided encryptionMethod is null/empty.");
    }
  }

  /**
   * The key is checked before the payload and the header; an empty payload array is allowed.
   */
  public static void validateInputsForCreateJWE(byte[] plainText, String header, byte[] keyBytes) throws GeneralSecurityException {
    if(keyBytes == null){
      LOG.error("Provided keyBytes is null.");
      throw new GeneralSecurityException("Provided keyBytes is null.");
    }
    if(plainText == null){
      LOG.error("Provided plainText is null.");
      throw new GeneralSecurityException("Provided plainText is null.");
    }
    if(header == null){
      LOG.error("Provided header is null.");
      throw new GeneralSecurityException("Provided header is null.");
    }
    if(header.isEmpty()){
      LOG.error("Provided header is empty.");
      throw new GeneralSecurityException("Provided header is empty.");
    }
  }

  /**
   * Same order as the JWS check: null key, then null token, then empty token.
   */
  public static void validateInputsForDecryptJWE(String jwe, byte[] keyBytes) throws GeneralSecurityException {
    if(keyBytes == null){
      LOG.error("Provided keyBytes is null.");
      throw new GeneralSecurityException("Provided keyBytes is null.");
    }
    if(jwe == null){
      LOG.error("Provided jwe is null.");
      throw new GeneralSecurityException("Provided jwe is null.");
    }
    if(jwe.isEmpty()){
      LOG.error("Provided jwe is empty.");
      throw new GeneralSecurityException("Provided jwe is empty.");
    }
  }

  /**
   * Parses the header JSON, then picks the encrypter from its alg. Both RSA algorithms read
   * keyBytes as an X.509 public key; A256GCMKW passes keyBytes straight to AESEncrypter, whose
   * length must fit the AES key-wrap size. A JOSEException is rethrown as
   * GeneralSecurityException; a bad RSA key spec escapes as its own GeneralSecurityException
   * subtype.
   */
  public static final String createJweForPartner(byte[] plainText, String header, byte[] keyBytes) throws GeneralSecurityException, ParseException {
    validateInputsForCreateJWE(plainText,header,keyBytes);
    com.nimbusds.jose.JWEHeader jweHeader = com.nimbusds.jose.JWEHeader.parse(header);
    Payload payload = new Payload(plainText);
    JWEObject jweObject = new JWEObject(jweHeader, payload);
    String mechanism = getMechanismForJWE(jweHeader);
    try {
      if (mechanism.equalsIgnoreCase(RSA1_5KW) || mechanism.equalsIgnoreCase(RSA_OAEP_256KW)) {
        RSAPublicKey rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        RSAEncrypter encrypter = new RSAEncrypter(rsaPublicKey);
        jweObject.encrypt(encrypter);

      } else {
        JWEEncrypter encrypterForAES = new AESEncrypter(keyBytes);
        jweObject.encrypt(encrypterForAES);
      }
    }catch(JOSEException e){
      LOG.error("JOSEException ",e);
      throw new GeneralSecurityException("JOSEException has encountered.", e);
    }
    return jweObject.serialize();
  }

  /**
   * Mirror of createJweForPartner: RSA algorithms need a PKCS#8 private key, and A256GCMKW uses
   * the same raw AES key. The decrypted payload is returned as a UTF-8 string.
   */
  public static final String decryptJweForPartner(String jwe, byte[] keyBytes) throws GeneralSecurityException, ParseException {
    validateInputsForDecryptJWE(jwe,keyBytes);
    JWEObject jweObject = JWEObject.parse(jwe);
    com.nimbusds.jose.JWEHeader header = jweObject.getHeader();
    String mechanism = getMechanismForJWE(header);
    try {
      if (mechanism.equalsIgnoreCase(RSA1_5KW) || mechanism.equalsIgnoreCase(RSA_OAEP_256KW)) {
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        RSADecrypter decrypter = new RSADecrypter(privateKey);
        jweObject.decrypt(decrypter);
      } else {
        JWEDecrypter decrypterForAES = new AESDecrypter(keyBytes);
        jweObject.decrypt(decrypterForAES);
      }
    }catch(JOSEException e){
      LOG.error("JOSEException ",e);
      throw new GeneralSecurityException("JOSEException has encountered.");
    }
    return jweObject.getPayload().toString();
  }

  // Parse JWS Data
  public static JWS getJWSData(String jws) throws JWTUtilityException {
 
	// The JWS constructor reports parse failures as an unchecked EncUtilityRuntimeException; here
	// they are converted to a checked JWTUtilityException typed as input error.
	try{
      return new JWS(jws);
    } catch (Exception e) {
      LOG.error("Cannot parse JWS: ", e);
      throw new JWTUtilityException("Cannot parse JWS: " + e.toString(),
          ExceptionType.INPUT_ERROR);
    }
  }
		 
  /**
   * Always RS256, with privateKey read as PKCS#8; failures arrive as JWTUtilityException from
   * getJws.
   */
  public static String createJws(byte[] dataToBeSigned, byte[] privateKey) throws JWTUtilityException {
    return getJws(dataToBeSigned, privateKey, new JWSHeader(JWSAlgorithm.RS256));
  }

  // Create JWS Data
  public static String createJws(byte[] dataToBeSigned, byte[] privateKey, 
	String algorithm) throws JWTUtilityException {

    // JWSAlgorithm.parse accepts any name, but getJws always signs with an RSA key, so only names
    // RSASSASigner supports (RS and PS families) succeed; for example, "HS256" ends in
    // JWTUtilityException.
    try{  
      return getJws(dataToBeSigned, privateKey, new JWSHeader(JWSAlgorithm.parse(algorithm)));
    }catch(Exception e){
      LOG.error("Cannot create JWS: ", e);
	  throw new JWTUtilityException("Cannot create JWS: "+e.toString(), 
						ExceptionType.INPUT_ERROR);
    }
  }
  
  /**
   * The caller supplies the full header JSON, so extra header fields pass into the signed header;
   * its alg must still be an RSA signature algorithm.
   */
  public static String createJws(String jwsHeaderJson, byte[] dataToBeSigned, byte[] privateKey) throws JWTUtilityException {
	  try {	
		  return getJws(dataToBeSigned, privateKey, JWSHeader.parse(jwsHeaderJson));
	  } catch (Exception e) {
      LOG.error("Cannot create JWS : ", e);
      throw new JWTUtilityException("Cannot create JWS : " + e.toString(), ExceptionType.INPUT_ERROR);
	  } 
  }
  
  /**
   * Shared signing step for all three createJws overloads. Every exception, including an
   * unsupported algorithm, is rethrown as JWTUtilityException with type INPUT_ERROR.
   */
  private static String getJws(byte[] dataToBeSigned, byte[] privateKey, JWSHeader jwsHeader) 
   throws JWTUtilityException {
	  try {
	      RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
	      JWSSigner jwsSigner = new RSASSASigner(rsaPrivateKey);
	      JWSObject jwsObject = new JWSObject(jwsHeader, new Payload(dataToBeSigned));
	      jwsObject.sign(jwsSigner);
	      
	      return jwsObject.serialize();
	    } catch (Exception e) {
	      LOG.error("Cannot create JWS: ", e);
	      throw new JWTUtilityException("Cannot create JWS: " + e.toString(), ExceptionType.INPUT_ERROR);
	    }
  }

  /**
   * Builds a fresh header holding only kid and the constructor defaults, then delegates; the
   * delegate fills in alg, iv, tag, channel context and iat.
   */
  public static final String createSharedSecretJwe(String plainText, String kid, 
  	String encryptionSecret) {
		
		// Using header object
		JWEHeader jweheader = new JWEHeader();
		
		try {
			jweheader.setKid(kid);
		} catch (NullPointerException ex) {
			LOG.error("Error creating jwe header for shared secret " + ex);
		}		
		return createSharedSecretJwe(jweheader, plainText, encryptionSecret);
  }
   
  /**
   * Signs the ASCII text "header.payload" with HmacSHA256 via GenericEncryptionUtility. A failure
   * is logged and yields null, which callers must handle.
   */
  private static String createSharedSecretHS256JwsSignature(String encodedJWSHeaderBytes, 
  	String encodedJwe, String authenticationSecret){
  	
  	StringBuilder jwsSigningInput = new StringBuilder();
    jwsSigningInput.append(encodedJWSHeaderBytes).append(".").append(encodedJwe);
    
    String signature = null;
    try {
  	  signature = GenericEncryptionUtility.computeHmacBase64("HmacSHA256", authenticationSecret, jwsSigningInput.toString());
    }catch (Exception e) {
  	  LOG.error("Error in creating Shared Secret JWS Signature using HmacSHA256 algorithm", e);
    }
    return signature;
  }

  /**
   * Wraps an existing JWE in an HS256 JWS: the payload segment is the Base64 of the JWE text, and
   * the signature covers header plus "." plus that segment. Returns null on any failure.
   */
  public static final String createSharedSecretJws(String kid, String jwe, String authenticationSecret) {
    String jws = null;
    try {
      String encodedJWSHeaderBytes = buildSharedSecretJWSEncodedHeaderBytes(kid);   //  Build JWS URLEncoded + Base64 encoded JWE Header
      // Encoding the whole JWE string keeps its own dots out of the outer token, so the result
      // still splits into exactly three parts.
      String encodedJwe = bs64Encode(jwe.getBytes(utf8));
      
      String signature = createSharedSecretHS256JwsSignature(encodedJWSHeaderBytes, encodedJwe, authenticationSecret);
      
      CipherTextData cipherTextData = new CipherTextData(encodedJwe, signature);
      
      jws = buildJws(encodedJWSHeaderBytes, cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating Shared Secret JWS", e);
    }
    return jws;
  }

  /**
   * Recomputes the HMAC over the received header and payload segments exactly as sent, then
   * compares it with the received signature. A five-part token fails the JWSData cast, and a null
   * signature from the HMAC helper throws; both are caught, so any error returns false.
   */
  public static final Boolean validateSharedSecretJws(String jws, String authenticationSecret) {
    try {
      JWSData jwsData = (JWSData) parse(jws);
      String encodedJWSHeaderBytes = jwsData.getHeaderJsonEncoded();
      String encodedJwe = jwsData.getPayload();
      String signature = jwsData.getSignature();
      String generatedSignature = createSharedSecretHS256JwsSignature(encodedJWSHeaderBytes, encodedJwe, 
  	    authenticationSecret);
  	  // MessageDigest.isEqual compares the full byte arrays instead of stopping at the first
  	  // mismatch.
  	  if (MessageDigest.isEqual(generatedSignature.getBytes(utf8), signature.getBytes(utf8))) return true;

    }catch (Exception e) {
      LOG.error("Error in creating Shared Secret JWS", e);
    }
    return false;
  }
  
  /**
   * Assembles a JWE around cipher text and a MAC computed elsewhere. The key segment and the IV
   * segment come from empty inputs, and the header records OPACITY_B with the current iat. Returns
   * null on failure.
   */
  @Deprecated
  public static final String createOpacityJwe(String kid, String cipherText, String mac) {
    String jwe = null;
    try {
      String encodedHeaderBytes = buildOpacityBHeaderBytes(kid);   //  Build JWE Header of type Base64 encoded
      CipherTextData keyWrapped = new CipherTextData("", "");
      CipherTextData cipherTextData = new CipherTextData(cipherText, mac);
      jwe = buildJwe(encodedHeaderBytes, keyWrapped, new byte[0], cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating Opacity_B JWE", e);
    }
    return jwe;
  }

  /**
   * Non-deprecated name for the same OPACITY_B builder.
   */
  public static final String createOpacityBJwe(String kid, String cipherText, String mac) {
    return createOpacityJwe(kid, cipherText, mac);
  }
  
  /**
   * Like createOpacityJwe, but the header records OPACITY_A, and the IV segment comes from an
   * empty array instead of a salt.
   */
  @Deprecated
  public static final String createOpacityAJwe(String kid, String cipherText, String mac) {
    String jwe = null;
    try {
      String encodedHeaderBytes = buildOpacityAHeaderBytes(kid);   //  Build JWE Header of type Base64 encoded
      
      CipherTextData keyWrapped = new CipherTextData("", "");
      CipherTextData cipherTextData = new CipherTextData(cipherText, mac);
      jwe = buildJwe(encodedHeaderBytes, keyWrapped, new byte[0], cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating Opacity_A JWE", e);
    }
    return jwe;
  }
  
/**
 * Fresh header with only kid set; the overload taking a header object fills in the rest and
 * Base64-decodes salt for the IV segment.
 */
public static final String createOpacityAJweWithSalt(String kid, String salt, 
	String cipherText, String mac) {

	//Using jwe header object
	JWEHeader jweheader = new JWEHeader();
	try {
	  jweheader.setKid(kid);
	} catch (NullPointerException ex) {
	  LOG.error("error creating jweheader for opacityA with salt" + ex);
	}
   return createOpacityAJweWithSalt(jweheader, salt, cipherText, mac);
}

/**
 * Fresh header with only kid set, passed to the header-object overload, which writes the RSA_PKI
 * fields.
 */
public static final String createPKIJwe(String kid, String encryptedKey, String salt, 
	String cipherText, String authTag) {

	JWEHeader jweheader = new JWEHeader();
	try {
	  jweheader.setKid(kid);
	} catch (NullPointerException ex) {
	  LOG.error("error creating jwe header for RSA Pki" + ex);
	}
	return createPKIJwe(jweheader, encryptedKey, salt, cipherText, authTag);
}
  
  /**
   * Defaults the outer signature algorithm to RS256.
   */
  public static final String createPKIJws(String kid, String jwe, String signature) {
    return createPKIJws(kid, jwe, signature, RSASHA256);
  }
  
  /**
   * The signature is not computed here: the caller must already have signed
   * buildPKIJWSHeaderBase64String(kid, algorithm) plus "." plus the Base64 of jwe, which is the
   * text buildPKIMessageToSign returns for RS256. Because that header contains no iat, the same
   * inputs produce the same header each time, so the signed text matches. Returns null on failure.
   */
  public static final String createPKIJws(String kid, String jwe, String signature, String algorithm) {
    String jws = null;
    try {
      String encodedHeaderBytes = buildPKIJWSHeaderBase64String(kid, algorithm);   //  Build JWS URLEncoded + Base64 encoded JWE Header
      String encodedJwe = bs64Encode(jwe.getBytes(utf8));
      CipherTextData cipherTextData = new CipherTextData(encodedJwe, signature);
      jws = buildJws(encodedHeaderBytes, cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating PKI JWS", e);
    }
    return jws;
  }
  
  /**
   * Pre-encrypted parts are placed into a five-part JWE whose header is the RSA_CIPHER variant.
   * The key segment is encryptedKey as given, and authTag becomes the last segment.
   */
  public static final String createRSACIPHERJwe(String kid, String encryptedKey, String salt, String cipherText, String authTag) {    
    String jwe = null;
    try {
      String encodedHeaderBytes = buildRSACIPHERJWEHeaderBase64String(kid);
      CipherTextData keyWrapped = new CipherTextData(encryptedKey, "");
      CipherTextData cipherTextData = new CipherTextData(cipherText, authTag);
      // salt must be valid Base64; it is decoded here and re-encoded by buildJwe, so a salt that
      // cannot be decoded makes the method return null.
      jwe = buildJwe(encodedHeaderBytes, keyWrapped, bs64Decode(salt), cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating RSA_CIPHER JWE", e);
    }
    return jwe;
  }
  
  /**
   * Same layout as createPKIJws, but the header algorithm is always RS256.
   */
  public static final String createRSACIPHERJws(String kid, String jwe, String signature) {    
    String jws = null;
    try {
      String encodedHeaderBytes = buildRSACIPHERJWSHeaderBase64String(kid);
      String encodedJwe = bs64Encode(jwe.getBytes(utf8));
      CipherTextData cipherTextData = new CipherTextData(encodedJwe, signature);
      jws = buildJws(encodedHeaderBytes, cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating RSA_CIPHER JWS", e);
    }
    return jws;
  }
  
  /**
   * Splits the token, Base64-decodes the payload segment and reads it as a flat JSON object of
   * strings. JSON problems are reported as INPUT_ERROR, other I/O as SYSTEM_ERROR, and anything
   * else, such as a token that does not have three parts, as INPUT_ERROR.
   */
  public static final Map<String, String> parseJwsPayload(String jwsInput) throws JWTUtilityException {
    try {
      JWSData jwsData = new JWSData(jwsInput);
      String payload = new String(bs64Decode(jwsData.getPayload()), utf8);
      return mapper.readValue(payload, new TypeReference<Map<String, String>>() {
      });
    } catch (JsonParseException jpe) {
      throw new JWTUtilityException("JsonParseException in parsing jws payload: ", ExceptionType.INPUT_ERROR, jpe);
    } catch (JsonMappingException jme) {
      throw new JWTUtilityException("JsonMappingException in parsing jws payload: ", ExceptionType.INPUT_ERROR, jme);
    } catch (IOException ioe) {
      throw new JWTUtilityException("IOException in parsing jws payload: ", ExceptionType.SYSTEM_ERROR, ioe);
    } catch (Exception e) {
      throw new JWTUtilityException("Exception in parsing jws payload: ", ExceptionType.INPUT_ERROR, e);
    } 
  }
  
  // Parse JWE data
  public static final JWEData parseJwe(String encryptedJwe) {
    // Throws EncUtilityRuntimeException when the token cannot be split into five parts or its
    // header cannot be mapped.
    return new JWEData(encryptedJwe);
  }

  // Parse JWS/JWE data.
  public static final JWTObject parse(String jwt) {
    // Chooses the wrapper by segment count alone; any count other than 3 or 5 makes getType throw.
    JWTType type = getType(jwt);
    if (JWTType.JWS.equals(type)) {
      return new JWSData(jwt);
    } else {
      return new JWEData(jwt);
    }
  }
  
  /**
   * Parses the whole JWE, so a malformed token throws even though only kid is needed.
   */
  public static final String getKidFromJwe(String encryptedJwe){
    JWEData jwe = parseJwe(encryptedJwe);
    return jwe.getHeader().getKid();
  }
  
  // From JWS/JWE get channel security context. 
  public static final ChannelSecurityContext getChannelSecurityContext(JWTObject jwtData){
    // A JWS made here carries a Base64 JWE as its payload; that inner JWE is decoded and parsed,
    // and its header is the one read. A JWS whose payload is not such a JWE makes JWEData throw.
    JWEData jwe;
    if (JWTType.JWS.equals(jwtData.getType())) {
      String jweString = new String(bs64Decode(((JWSData) jwtData).getPayload()), utf8);
      jwe = new JWEData(jweString);
    } else {
      jwe = (JWEData) jwtData;
    }
    String channelSecurity = jwe.getHeader().getChannelSecurityContext();
    // A missing or blank value falls back to SHARED_SECRET, so tokens whose header has no channel
    // context are treated as shared-secret tokens.
    if(channelSecurity == null || channelSecurity.trim().length() == 0)
        channelSecurity = DEFAULT_CHANNEL_SECURITY;
    
    // ChannelSecurityContext.get matches case-insensitively and returns null for an unrecognized
    // value, so callers may receive null.
    return ChannelSecurityContext.get(channelSecurity);
  }

  // From JWS/JWE get IAT. 
  public static final Long getIAT(JWTObject jwtData){
	// Unwraps a JWS payload to its inner JWE in the same way as getChannelSecurityContext, then
	// reads iat from that JWE header. A missing or empty iat returns null.
	JWEData jwe;
    if (JWTType.JWS.equals(jwtData.getType())) {
      String jweString = new String(bs64Decode(((JWSData) jwtData).getPayload()), utf8);
      jwe = new JWEData(jweString);
    } else {
      jwe = (JWEData) jwtData;
    }
    
    String iat = jwe.getHeader().getIat();
    Long creationTime = null;
    if(iat == null || "".equals(iat)) return creationTime;
    try{
      // Long.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8, while
      // "12345" gives 12345. A value that cannot be parsed is logged as a warning, and null is
      // returned.
      creationTime = Long.decode(iat);
    } catch(Exception e){
    	LOG.warn("Error in parsing iat time to Long: " + e.getMessage(), e);
    }
    return creationTime;
  }
  
  /**
   * Returns the raw Base64 segment; nothing is decoded.
   */
  public static final String getCipherTextData(JWEData jweData) {
    return jweData.getCipherText();
  }

  /**
   * Returns the raw Base64 tag segment from the fifth part.
   */
  public static final String getMacData(JWEData jweData) {
    return jweData.getDataAuthTag();
  }

  /**
   * Legacy decryption in two stages. First the content key is unwrapped using the header's iv and
   * tag with the second segment. Then the payload is decrypted with the third segment as IV, the
   * fifth as tag, and the Base64 header string as associated data. The result is read as UTF-8.
   */
  public static final String decryptJwe(JWEData jwe, String secret) {
    byte[] cekBytes = decryptKey(secret, bs64Decode(jwe.getHeader().getIv()), bs64Decode(jwe.getCek()),
        bs64Decode(jwe.getHeader().getTag()));
    byte[] data;
    try {
      data =
          decryptData(cekBytes, bs64Decode(jwe.getDataSalt()), bs64Decode(jwe.getCipherText()),
              bs64Decode(jwe.getDataAuthTag()), jwe.getHeaderJsonEncoded().getBytes(utf8));
    } catch (Exception e) {
      // An authentication failure is retried with the decoded header JSON as associated data. If
      // that retry succeeds, the method still throws to report the old format; if it also fails,
      // the retry's own exception propagates.
      if (e instanceof RuntimeException && e.getCause() instanceof InvalidCipherTextException) {
        // Try decryption with old headerBytes format
        byte[] data1 =
            decryptData(cekBytes, bs64Decode(jwe.getDataSalt()), bs64Decode(jwe.getCipherText()),
                bs64Decode(jwe.getDataAuthTag()), jwe.getHeaderJsonBytes());
        LOG.warn("Old format of JWE is passed to decrypt call. Please use newer version of encryption library. decrypted data :" + data1);
        
        throw new EncUtilityRuntimeException("Old format of JWE is passed to decrypt call. Please use newer version of encryption library.");
      }
      throw new EncUtilityRuntimeException(e);
    }
    return new String(data, utf8);
  }

  /**
   * Routes by the header alg: "A256KW" tokens, as made by createSharedSecretJweWithAlgA256KW, go
   * through Nimbus with the key from getKekBytes; every other alg uses the hand-built path. Every
   * failure, including a header without alg, is wrapped in EncUtilityRuntimeException.
   */
  public static final String decryptJwe(String encryptedJwe, String secret) {
    try{
    JWEData jweData = new JWEData(encryptedJwe);
    // The comparison is exact and case-sensitive, so "a256kw" falls through to the legacy path.
    if("A256KW".equals(jweData.getHeader().getAlg().toString())) {
      
      JWEObject jweObject = JWEObject.parse(encryptedJwe);
      JWEDecrypter decrypter = new AESDecrypter(getKekBytes(secret));
      jweObject.decrypt(decrypter);
      
      return jweObject.getPayload().toString();
    }else {
      return decryptJwe(jweData, secret);
    }
    } catch(Exception ex) {
      LOG.error("Error while decryption JWE: {}", ex.getMessage());
      throw new EncUtilityRuntimeException("Error while decryption JWE", ex);
    }
  }

  /**
   * Serializes with the shared mapper, so null fields are omitted and subclass fields appear when
   * set. A serialization error becomes EncUtilityRuntimeException.
   */
  public static String getJson(JWEHeader header) {
    try {
      return mapper.writeValueAsString(header);
    } catch (Exception e) {
      LOG.error("Error in creating json for JWT header", e);
      throw new EncUtilityRuntimeException(e);
    }
  }

  /**
   * Header for createJwe. iv and tag hold the key-wrap IV and auth tag, which decryptJwe needs to
   * unwrap the content key.
   */
  private static String buildJweEncodedHeaderBytes(String kid, byte[] keySalt, CipherTextData keyWrapped) {
    JWEHeader header = new JWEHeader();
    header.setAlg(A256GCMKW);
    header.setKid(kid);
    header.setIv(bs64Encode(keySalt));
    header.setTag(keyWrapped.getAuthTag());
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }

  /**
   * Header for the shared-secret outer JWS. iv and tag are written as empty strings, and cty marks
   * the payload as a JWE.
   */
  private static String buildSharedSecretJWSEncodedHeaderBytes(String kid) {
    JWEHeader header = new JWEHeader();
    header.setAlg(HMACSHA256);
    header.setKid(kid);
    header.setIv("");
    header.setTag("");
    // Writes the enum constant's name, so the header reads "JWE".
    header.setCty(JWTType.JWE.toString());
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }
  
  /**
   * The caller signs "header.payload" with this header, then passes the same string to
   * createAuthorizeTokenJws.
   */
  public static String buildAuthorizeTokenJWSHeaderBase64String(String kid, String algorithm)  {
    JWEHeader header = new JWEHeader();
    header.setAlg(algorithm);
    header.setKid(kid);
    header.setTyp("JOSE");
    // With the mapper's NON_NULL setting, clearing enc drops it from the JSON, while typ stays
    // "JOSE".
    header.setEnc(null);
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }
  
  /**
   * Older variant: it adds jti and sets typ to "JWT", and enc keeps the constructor default, so
   * this header also contains "enc":"A256GCM".
   */
  @Deprecated
  public static String buildAuthorizeTokenJWSHeaderBase64String(String kid, String algorithm, String jti) {
    JWEHeader header = new JWEHeader();
    header.setJti(jti);
    header.setAlg(algorithm);
    header.setKid(kid);
    header.setTyp("JWT");
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }
  
  /**
   * The signature must already cover encodedHeaderStr plus "." plus the Base64 of message; this
   * method only joins the three parts and returns null on failure.
   */
  public static final String createAuthorizeTokenJws(String encodedHeaderStr, String message, String signature) {
    LOG.trace("Creating Authorize token JWS");
    String jws = null;
    try {
      String encodedPayload = bs64Encode(message.getBytes(utf8));
      CipherTextData cipherTextData = new CipherTextData(encodedPayload, signature);
      jws = buildJws(encodedHeaderStr, cipherTextData);
    } catch (Exception e) {
      LOG.error("Error in creating Authorize token JWS", e);
    }
    return jws;
  }
  
  /**
   * iv and tag are empty because there is no wrapped key; iat is whole seconds, so 1234567 ms
   * becomes "1234".
   */
  private static String buildOpacityBHeaderBytes(String kid) {
    JWEHeader header = new JWEHeader();
    header.setAlg(A256GCMKW);
    header.setKid(kid);
    header.setIv("");
    header.setTag("");
    header.setChannelSecurityContext(ChannelSecurityContext.OPACITY_B.getContext());
    header.setIat(String.valueOf(System.currentTimeMillis() / 1000));
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }
  
  /**
   * Delegates to the header-object overload after setting kid on a fresh header.
   */
  private static String buildOpacityAHeaderBytes(String kid) {
  JWEHeader jweheader = new JWEHeader();
  try {
  	jweheader.setKid(kid);
  } catch (NullPointerException ex) {
  	LOG.error("error building header for opacity A" + ex);
  }
  return buildOpacityAHeaderBytes(jweheader);
  }
    
  /**
   * Returns the ASCII bytes of the Base64 header string, not the decoded JSON.
   */
  @Deprecated
  public static byte[] buildPKIJWSHeaderBytes(String kid) {
    return buildPKIJWSHeaderBase64String(kid).getBytes(utf8);
  }
  
  public static String buildPKIJWSHeaderBase64String(String kid) {
    return buildPKIJWSHeaderBase64String(kid, RSASHA256);
  }
  
  /**
   * kid is only logged at debug level; the header's kid is written as an empty string, and no iat
   * is set, so the result depends only on algorithm. That stability lets a signature computed over
   * buildPKIMessageToSign still match the header createPKIJws inserts later.
   */
  public static String buildPKIJWSHeaderBase64String(String kid, String algorithm) {
    JWEHeader header = new JWEHeader();
    LOG.debug(kid);
    header.setAlg(algorithm);
    // Empty strings are still serialized under NON_NULL, so these fields appear in the JSON with
    // empty values instead of being omitted.
    header.setKid("");
    header.setIv("");
    header.setTag("");
    header.setChannelSecurityContext("");
    header.setEnc("");
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }
  
  /**
   * Same fixed layout as the PKI JWS header, with the algorithm always RS256.
   */
  public static String buildRSACIPHERJWSHeaderBase64String(String kid) {
    JWEHeader header = new JWEHeader();
    LOG.debug(kid);
    header.setAlg("RS256");
    header.setKid("");
    header.setIv("");
    header.setTag("");
    header.setChannelSecurityContext("");
    header.setEnc("");
    String headerJson = getJson(header);
    return bs64Encode(headerJson.getBytes(utf8));
  }

  /**
   * Gives the exact text an external RS256 signer must sign so that createPKIJws(kid, jwe,
   * signature) yields a verifiable token: fixed header, a dot, and the Base64 of the JWE.
   */
  public static String buildPKIMessageToSign(String kid, String jwe) {
    return buildPKIJWSHeaderBase64String(kid) 
            + '.'
            + bs64Encode(jwe.getBytes(utf8));
  }
  
  /**
   * Returns the ASCII bytes of the Base64 header string, not the decoded JSON.
   */
  @Deprecated
  public static byte[] buildPKIJWEHeaderBytes(String kid) {
      return buildPKIJWEHeaderBase64String(kid).getBytes(utf8);
  }
  
    /**
     * Fresh header with kid set, filled by the private overload with RSA1_5, A128GCM, RSA_PKI and
     * the current iat.
     */
    public static String buildPKIJWEHeaderBase64String(String kid) {
        JWEHeader jweheader = new JWEHeader();
        try {
          jweheader.setKid(kid);
        } catch (NullPointerException ex) {
          LOG.error("error building header for PKI" + ex);
        }
        return buildPKIJWEHeaderBase64String(jweheader);
    }
    
    /**
     * Differs from the PKI JWE header only in the channel context value, RSA_CIPHER; iat makes
     * each call's header change from one second to the next.
     */
    public static String buildRSACIPHERJWEHeaderBase64String(String kid) {
        JWEHeader header = new JWEHeader();
        header.setAlg(JWTUtility.RSA1_5KW);
        header.setKid(kid);
        header.setIv("");
        header.setTag("");
        header.setEnc("A128GCM");
        header.setChannelSecurityContext(ChannelSecurityContext.RSA_CIPHER.getContext());
        header.setIat(String.valueOf(System.currentTimeMillis() / 1000));
        String headerJson = getJson(header);
        return bs64Encode(headerJson.getBytes(utf8));
    }

  /**
   * Joins five dot-separated segments: header, wrapped key, Base64 IV, cipher text, data tag. The
   * wrapped key's own auth tag is left out; builders that need it put it in the header. An empty
   * input still yields its segment, so the result always has five parts for getType.
   */
  private static String buildJwe(String encodedHeader, CipherTextData keyWrapped, byte[] dataSalt,
      CipherTextData encryptedData) {
    StringBuilder jwe = new StringBuilder();
    jwe.append(encodedHeader).append(".").append(keyWrapped.getCipherText()).append(".")
        .append(bs64Encode(dataSalt)).append(".").append(encryptedData.getCipherText())
        .append(".").append(encryptedData.getAuthTag());

    return jwe.toString();
  }

  /**
   * Joins three segments. The CipherTextData is reused here as a carrier: its cipher text is the
   * payload segment and its auth tag is the signature.
   */
  private static String buildJws(String encodedHeader, CipherTextData encryptedData) {
    StringBuilder jws = new StringBuilder();
    jws.append(encodedHeader).append(".").append(encryptedData.getCipherText()).append(".")
        .append(encryptedData.getAuthTag());

    return jws.toString();
  }

  /**
   * Classifies by dot count only, without inspecting the header.
   */
  private static JWTType getType(String data) {
    // The limit of -1 keeps trailing empty segments, so "a.b." counts as 3 parts (JWS) and
    // "h.k.i.c.t" as 5 (JWE); a 4-part string throws.
    String[] parts = data.split("\\.", -1);
    if (parts.length == 3) {
      return JWTType.JWS;
    } else if (parts.length == 5) {
      return JWTType.JWE;
    } else {
      throw new EncUtilityRuntimeException("Unknown type of compact serialized JWT passed, contains "
          + parts.length + " parts.");
    }
  }

  /**
   * Channel types written into or read from the header's channelSecurityContext field; each
   * constant's context string equals its name.
   */
  public static enum ChannelSecurityContext {
    RSA_PKI("RSA_PKI"), OPACITY_A("OPACITY_A"), OPACITY_B("OPACITY_B"), SHARED_SECRET(
        "SHARED_SECRET"), RSA_CIPHER("RSA_CIPHER");

    private final String context;

    ChannelSecurityContext(String context) {
      this.context = context;
    }

    public String getContext() {
      return this.context;
    }

    /**
     * Case-insensitive linear search, so "opacity_a" gives OPACITY_A. A null or unknown value logs
     * a warning and returns null rather than throwing.
     */
    public static ChannelSecurityContext get(String ctx) {
      for (ChannelSecurityContext value : values()) {
        if (value.getContext().equalsIgnoreCase(ctx)) {
          return value;
        }
      }
      LOG.warn("Not able to find enum for channel security context: " + ctx);
      return null;
    }
  }
  
  /**
   * Base for the two parsed forms; parse and the unwrap helpers check this type tag and then cast,
   * so the tag must match the subclass.
   */
  public static class JWTObject {
    private JWTType type;

    public JWTObject(JWTType type) {
      this.type = type;
    }

    public JWTType getType() {
      return type;
    }
  }

  /**
   * Five-part hand-built JWE held as its raw Base64 segments, plus the decoded header. The encoded
   * header string is kept verbatim because decryptJwe uses it as associated data.
   */
  public static class JWEData extends JWTObject {
    private String headerJsonEncoded; // The actual Base64String for enryption section.
    private JWEPushProvisioningHeader header;

    private String cek;
    private String dataSalt;
    private String cipherText;
    private String dataAuthTag;

    public JWEData(String encryptedJwe) {
      super(JWTType.JWE);
      assert encryptedJwe != null;
      try {
        // The segment count is not checked: fewer than five parts fail on the array access and are
        // reported through the catch below, while any segment past the fifth is ignored.
        String[] parts = encryptedJwe.split("\\.", -1);

        cek = parts[1];
        dataSalt = parts[2];
        cipherText = parts[3];
        dataAuthTag = parts[4];
        // Header Parts
        headerJsonEncoded = parts[0];
        // Parse header parts
        byte[] hdBytes = bs64Decode(headerJsonEncoded);
        // The header is mapped into the richest header type, so the extra properties of
        // JWEPushProvisioningHeader are kept when present.
        header = mapper.readValue(hdBytes, JWEPushProvisioningHeader.class);
      } catch (Exception e) {
        LOG.error("Error in parsing jwe into sub-parts, jwe:" + encryptedJwe, e);
        throw new EncUtilityRuntimeException(e);
      }
    }

    public JWEPushProvisioningHeader getHeader() {
      return header;
    }

    public String getHeaderJsonEncoded() {
      return headerJsonEncoded;
    }

    public byte[] getHeaderJsonBytes() {
      return bs64Decode(headerJsonEncoded);
    }

    public String getCek() {
      return cek;
    }

    public String getDataSalt() {
      return dataSalt;
    }

    public String getCipherText() {
      return cipherText;
    }

    public String getDataAuthTag() {
      return dataAuthTag;
    }
  }

  /**
   * Three-part hand-built JWS held as raw segments plus the decoded header; the payload stays
   * Base64 so validateSharedSecretJws can recompute the HMAC over the exact received text.
   */
  public static class JWSData extends JWTObject {
    private String headerJsonEncoded; // The actual Base64String for enryption section.
    private JWEPushProvisioningHeader header;

    private String payload;
    private String signature;

    public JWSData(String jws) {
      super(JWTType.JWS);
      assert jws != null;
      try {
        String[] parts = jws.split("\\.", -1);
        // This exception is caught by the catch below and wrapped once more, so callers see it as
        // the cause of an EncUtilityRuntimeException.
        if (parts.length != 3) {
          throw new EncUtilityRuntimeException("Error parsing JWS, doesn't contain 3 parts, JWS:"
              + jws);
        }
        // Header/Payload/Signature Parts
        headerJsonEncoded = parts[0];
        payload = parts[1];
        signature = parts[2];

        // Parse header parts
        byte[] hdBytes = bs64Decode(headerJsonEncoded);
        header = mapper.readValue(hdBytes, JWEPushProvisioningHeader.class);

      } catch (Exception e) {
        LOG.error("Error in parsing jws into sub-parts, jws:" + jws, e);
        throw new EncUtilityRuntimeException(e);
      }
    }

    public JWEPushProvisioningHeader getHeader() {
      return header;
    }

    public String getHeaderJsonEncoded() {
      return headerJsonEncoded;
    }

    public byte[] getHeaderJsonBytes() {
      return bs64Decode(headerJsonEncoded);
    }

    public String getPayload() {
      return payload;
    }

    public String getSignature() {
      return signature;
    }
    
    /**
     * For tokens from createSharedSecretJws, createPKIJws or createRSACIPHERJws, this is the inner
     * JWE string.
     */
    public String getJwe() {
      return new String(bs64Decode(payload), utf8);
    }
    
    
  }

  /**
   * Thin wrapper over a Nimbus JWSObject, used by getJWSData; it parses only and never verifies
   * the signature.
   */
  public static class JWS {

    private JWSObject jwsObject;

    public JWS(String jwsData) {

      try {
        jwsObject = JWSObject.parse(jwsData);
      } catch (Exception e) {
        LOG.error("Cannot parse JWS: ", e);
        throw new EncUtilityRuntimeException("Cannot parse JWS: " + e.toString());
      }
    }

    public String getHeader() {
      return jwsObject.getHeader().toString();
    }

    public String getPayload() {
      return jwsObject.getPayload().toString();
    }

    public String getSignature() {
      return jwsObject.getSignature().toString();
    }

    /**
     * Uses a fresh default ObjectMapper rather than the shared one, so it does not pick up the
     * shared mapper's settings.
     */
    public Map<String, String> getHeaderMap() throws JWTUtilityException {
      ObjectMapper mapperHead = new ObjectMapper();

      try {
        return mapperHead.readValue(jwsObject.getHeader().toString(),
            new TypeReference<Map<String, String>>() {});
      } catch (IOException e) {
        LOG.error("Cannot convert JWS header JSON to <String,String> type map: ", e);
        throw new JWTUtilityException("IO Exception while parsing JSON: " + e.toString(),
            ExceptionType.INPUT_ERROR);
      }
    }

    public Map<String, String> getPayloadMap() throws JWTUtilityException {

      ObjectMapper mapperPayload = new ObjectMapper();

      try {
        return mapperPayload.readValue(jwsObject.getPayload().toString(),
            new TypeReference<Map<String, String>>() {});
      } catch (IOException e) {
        LOG.error("Cannot convert JWS payload JSON to <String,String> type map: ", e);
        throw new JWTUtilityException("IO Exception while parsing JSON: " + e.toString(),
            ExceptionType.INPUT_ERROR);
      }
    }
  }

  /**
   * Header model serialized by the shared mapper for hand-built tokens; JSON names follow the
   * getters (alg, iv, tag, enc, typ, kid, channelSecurityContext, iat, cty, jti). Fields left null
   * are omitted.
   */
  public static class JWEHeader {

    private String alg;
    private String iv;
    private String tag;

    private String enc; // Default as A256GCM
    private String typ; // Default as JOSE
    private String kid;

    private String channelSecurityContext;
    private String iat;

    private String cty;

    private String jti;

    public String getAlg() {
      return alg;
    }

    public String getIv() {
      return iv;
    }

    public String getTag() {
      return tag;
    }

    public String getEnc() {
      return enc;
    }

    public String getTyp() {
      return typ;
    }

    public String getKid() {
      return kid;
    }

    public String getChannelSecurityContext() {
      return channelSecurityContext;
    }

    public String getIat() {
      return iat;
    }

    public String getCty() {
      return cty;
    }

    public String getJti() {
      return jti;
    }

    public void setKid(String kid) {
      this.kid = kid;
    }

    public void setIv(String salt) {
      this.iv = salt;
    }

    public void setTag(String tag) {
      this.tag = tag;
    }

    public void setChannelSecurityContext(String channelSecurityContext) {
      this.channelSecurityContext = channelSecurityContext;
    }

    public void setAlg(String alg) {
      this.alg = alg;
    }
    
    public void setEnc(String enc) {
      this.enc = enc;
    }

    public void setIat(String iat) {
      this.iat = iat;
    }

    public void setCty(String cty) {
      this.cty = cty;
    }

    public void setJti(String jti) {
      this.jti = jti;
    }
    
    public void setTyp(String typ) {
        this.typ = typ;
      }

    /**
     * These defaults appear in every header unless a builder overwrites them, or sets them to null
     * so they are omitted.
     */
    public JWEHeader() {
      this.enc = "A256GCM";
      this.typ = "JOSE";
    }

  }
  
  /**
   * Shared-secret JWE built from a caller-supplied header: the key wrap, then the header, then
   * data encryption with the Base64 header as associated data, matching what decryptJwe expects.
   * Returns null on any failure. The caller's header object is modified in place.
   */
  public static final String createSharedSecretJwe(JWEHeader headerForSharedSecretJWE, String plainText, 
  	String encryptionSecret) {
  	LOG.trace("Creating JWE using new headers object");
    String jwe = null;
    try {
        byte[] keySalt = generateSalt(IV_SIZE_BYTES);    // Salt to generate IV~CEK for encrypting secret key
        byte[] cek = generateKey(CEK_SIZE_BYTES);        // Secret Key here it's A256GCM (256 bit)
        CipherTextData keyWrapped = encryptKey(encryptionSecret, keySalt, cek);   // IV~CEK encrypted with secret
        // Header building must come after the key wrap and before data encryption, because it
        // needs the wrap tag and its Base64 output is the associated data.
        String encodedHeaderBytes = buildSharedSecretJWEEncodedHeaderBytes(headerForSharedSecretJWE, keySalt, keyWrapped);   // Build URLEncoded + Base64 encoded JWE Header
        byte[] data = plainText.getBytes(utf8);
        byte[] dataSalt = generateSalt(IV_SIZE_BYTES);   // Salt to generate IV~Data for encrypting data with CEK
        // IV~Data encrypted with CEK with AAD = encodedHeaderBytes
        CipherTextData encryptedData = encryptData(cek, dataSalt, data, encodedHeaderBytes.getBytes(utf8));
        // Segments come out in the order decryptJwe reads them back: wrapped key, data IV, cipher
        // text, data tag.
        jwe = buildJwe(encodedHeaderBytes, keyWrapped, dataSalt, encryptedData);
    } catch (Exception e) {
      LOG.error("Error in creating JWE", e);
    }
    return jwe;
  	}
  
  /**
   * Overwrites alg, iv, tag, channel context and iat on the passed object, so a header reused
   * across calls takes the latest values and any earlier settings of those fields are lost.
   */
  private static String buildSharedSecretJWEEncodedHeaderBytes(JWEHeader headerForSharedSecretJWE, 
  	byte[] keySalt, CipherTextData keyWrapped){
  	try{
      // A null header makes these setters throw NullPointerException, which is logged here; the
      // getJson call below then serializes null.
      headerForSharedSecretJWE.setAlg(A256GCMKW);
	  headerForSharedSecretJWE.setIv(bs64Encode(keySalt));
	  headerForSharedSecretJWE.setTag(keyWrapped.getAuthTag());
	  headerForSharedSecretJWE.setChannelSecurityContext(ChannelSecurityContext.SHARED_SECRET.getContext());
	  headerForSharedSecretJWE.setIat(String.valueOf(System.currentTimeMillis() / 1000));
    }catch(NullPointerException ex){
      LOG.error("error creating jwe push provisioning for shared secret" + ex);
    }
	  String headerJson = getJson(headerForSharedSecretJWE);
	  return bs64Encode(headerJson.getBytes(utf8));
  }
  
	// Builds an RSA_PKI JWE (RSA1_5, A128GCM) from the given header and already encrypted parts.
	public static final String createPKIJwe(JWEHeader headerForPKIJWE, String encryptedKey, String salt, 
		String cipherText, String authTag) {
			
		LOG.trace("Creating PKI JWE usinng new headers object :");
		String jwe = null;
		try {
			// The caller's header object receives RSA1_5, A128GCM, RSA_PKI and the current iat in
			// place; other fields such as kid are kept.
			String encodedHeaderBytes = buildPKIJWEHeaderBase64String(headerForPKIJWE);
			CipherTextData keyWrapped = new CipherTextData(encryptedKey, "");
			CipherTextData cipherTextData = new CipherTextData(cipherText, authTag);
			// salt must be valid Base64; it is decoded and then re-encoded as the third segment.
			jwe = buildJwe(encodedHeaderBytes, keyWrapped, bs64Decode(salt), cipherTextData);
		} catch (Exception e) {
		  LOG.error("Error in creating PKI JWE", e);
		}
		return jwe;
	}
	
	/**
	 * Sets the same fixed fields as buildRSACIPHERJWEHeaderBase64String but with the RSA_PKI
	 * context, writing them onto the passed object.
	 */
	private static String buildPKIJWEHeaderBase64String(JWEHeader headerForPKIJWE) {
		try {
			headerForPKIJWE.setAlg(JWTUtility.RSA1_5KW);
			headerForPKIJWE.setIv("");
			headerForPKIJWE.setTag("");
			headerForPKIJWE.setEnc("A128GCM");
			headerForPKIJWE.setChannelSecurityContext(ChannelSecurityContext.RSA_PKI.getContext());
			headerForPKIJWE.setIat(String.valueOf(System.currentTimeMillis() / 1000));
		} catch (NullPointerException ex) {
			LOG.error("error creating jwe header object for creating pki " + ex);
		}
		
		String headerJson = getJson(headerForPKIJWE);
		return bs64Encode(headerJson.getBytes(utf8));
	}
  
  /**
   * Same assembly as createOpacityAJwe, except salt is Base64-decoded and placed as the IV
   * segment, and the caller's header object is filled in place.
   */
  public static final String createOpacityAJweWithSalt(JWEHeader headerForOpacityAJWE, 
	String salt, String cipherText, String mac) {
			
	  LOG.trace("Creating Opacity_A JWE with salt using new headers object :");
	  String jwe = null;
	  try {
		String encodedHeaderBytes = buildOpacityAHeaderBytes(headerForOpacityAJWE);	//Build JWE Header of type Base64 encoded
		CipherTextData keyWrapped = new CipherTextData("", "");
		CipherTextData cipherTextData = new CipherTextData(cipherText, mac);
		jwe = buildJwe(encodedHeaderBytes, keyWrapped, bs64Decode(salt), cipherTextData);
	  } catch (Exception e) {
		LOG.error("Error in creating jwe header push provision for Opacity_A with salt", e);
	  }
	  return jwe;
	}
	
	/**
	 * Marks the header A256GCMKW with empty iv and tag, OPACITY_A, and the current iat in seconds.
	 */
	private static String buildOpacityAHeaderBytes(JWEHeader headerForOpacityAJWE) {
		try {
			headerForOpacityAJWE.setAlg(A256GCMKW);
			headerForOpacityAJWE.setIv("");
			headerForOpacityAJWE.setTag("");
			headerForOpacityAJWE.setChannelSecurityContext(ChannelSecurityContext.OPACITY_A.getContext());
			headerForOpacityAJWE.setIat(String.valueOf(System.currentTimeMillis() / 1000));
		} catch (NullPointerException ex) {
			LOG.error("error creating jwe header object" + ex);
		}	
		String headerJson = getJson(headerForOpacityAJWE);
		return bs64Encode(headerJson.getBytes(utf8));
	}
	
  // From JWS/JWE get the push provisioning header.
  public static JWEPushProvisioningHeader getJWEPushProvisioningHeader(JWTObject jwtData){
    // Same one-level unwrap as getChannelSecurityContext, returning the whole inner header so its
    // extra properties can be read.
    JWEData jwe;
    if (JWTType.JWS.equals(jwtData.getType())) {
      String jweString = new String(bs64Decode(((JWSData) jwtData).getPayload()), utf8);
      jwe = new JWEData(jweString);
    } else {
      jwe = (JWEData) jwtData;
    }
    return jwe.getHeader();
  }
  
	
	/**
	 * Extends the header with five optional string properties. Because the shared mapper omits
	 * nulls, these appear in serialized JSON only when set, and parsing fills them only when the
	 * header contains them.
	 */
	public static class JWEPushProvisioningHeader extends JWEHeader {
		
		public String getVisaClientAppID() {
			return visaClientAppID;
		}

		public void setVisaClientAppID(String visaClientAppID) {
			this.visaClientAppID = visaClientAppID;
		}

		public String getVisaClientDeviceID() {
			return visaClientDeviceID;
		}

		public void setVisaClientDeviceID(String visaClientDeviceID) {
			this.visaClientDeviceID = visaClientDeviceID;
		}

		public String getVisaClientWalletAccountID() {
			return visaClientWalletAccountID;
		}

		public void setVisaClientWalletAccountID(String visaClientWalletAccountID) {
			this.visaClientWalletAccountID = visaClientWalletAccountID;
		}
		public String getVisaIsIDnV() {
			return visaIsIDnV;
		}

		public void setVisaIsIDnV(String visaIsIDnV) {
			this.visaIsIDnV = visaIsIDnV;
		}

		public String getVisaIntent() {
			return visaIntent;
		}

		public void setVisaIntent(String visaIntent) {
			this.visaIntent = visaIntent;
		}

		
		private String visaClientAppID;
		private String visaClientDeviceID;
		private String visaClientWalletAccountID;
		private String visaIsIDnV;
		private String visaIntent;
		
	}
	
	/**
	 * Standard Nimbus JWE with A256KW key wrap, the chosen content encryption, kid, typ JOSE, and
	 * custom ChannelSecurityContext and iat parameters. decryptJwe(String, String) detects this
	 * alg and decrypts it through Nimbus. Every failure, including the validation below, is caught
	 * and returns null.
	 */
	public static final String createSharedSecretJweWithAlgA256KW(String plainText, String kid, 
			  	String encryptionSecret, JweEncMethod encryptionMethod) {
					
			LOG.trace("Creating JWE using new headers object");
		    String jwe = null;
		    try {
		    	// The GeneralSecurityException thrown for bad input is caught by this method's own
		    	// handler, so callers see null rather than an exception.
		    	validateInputsForCreateJWEWithA256KW(plainText,encryptionSecret,encryptionMethod);
		    	JWEAlgorithm alg = JWEAlgorithm.A256KW;
		    	// EncryptionMethod.parse accepts any name, but AESEncrypter rejects methods it
		    	// does not support when encrypt runs.
		    	EncryptionMethod enc = EncryptionMethod.parse(encryptionMethod.getValue());
		    	com.nimbusds.jose.JWEHeader.Builder headerBuilder = new com.nimbusds.jose.JWEHeader.Builder(alg,enc);
		    	headerBuilder.keyID(kid);
		    	headerBuilder.customParam("ChannelSecurityContext",ChannelSecurityContext.SHARED_SECRET.getContext());	    	
		    	headerBuilder.type(JOSEObjectType.JOSE);
		    	headerBuilder.customParam("iat",String.valueOf(System.currentTimeMillis() / 1000));
		    	com.nimbusds.jose.JWEHeader header = headerBuilder.build();
		    	Payload payload = new Payload(plainText);
		    	JWEObject jweObject = new JWEObject(header, payload);
		    	// AESEncrypter picks its allowed algorithms from the key length, so this key must
		    	// be 32 bytes for A256KW or encrypt throws and null is returned.
		    	byte[] secretKey = GenericEncryptionUtility.getKekBytes(encryptionSecret);		    	
		    	JWEEncrypter encrypter = new AESEncrypter(secretKey);
		    	jweObject.encrypt(encrypter);
		    	jwe = jweObject.serialize();	
		    } catch (Exception e) {
		      LOG.error("Error in creating JWE", e);
		    }
		    return jwe;
	}
	
	/**
	 * Null, empty and whitespace-only input are rejected before parsing; JSON that cannot be
	 * parsed is reported as GeneralSecurityException.
	 */
	public static JWSHeader getJWSHeaderObject(String headerData) throws GeneralSecurityException{
		if (StringUtils.isBlank(headerData)) {
			throw new GeneralSecurityException("Header data passed is null/empty");
		}
		try {
			return JWSHeader.parse(headerData);
		}catch(ParseException ex) {
			LOG.error("JWS Parsing failed " + ex.getMessage());
			throw new GeneralSecurityException("Error while parsing jws header");
		}
	}
  
}
