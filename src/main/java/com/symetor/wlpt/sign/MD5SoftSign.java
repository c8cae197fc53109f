/*
 * Loads a PKCS#12 keystore through the Bouncy Castle provider and produces an MD5-with-RSA
 * signature along with a PEM-wrapped signer certificate. Callers set the file path and password,
 * call verifyPWD to load the key, then call signMsg and read the results through getSignedData and
 * getUserSignCert. Each step returns 0 on success or a distinct negative code on failure: -1 to
 * -14 from verifyPWD and -15 to -20 from signMsg. The keystore, key and chain stay in instance
 * fields between the two calls, but the alias is kept in a static field that every instance
 * shares.
 */
package com.symetor.wlpt.sign;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class MD5SoftSign {

	private String signedData;
	private String userSignCert;
	private  KeyStore keystore = null;
	private  PrivateKey priv = null;
	private  Certificate storecert = null;
	private Certificate[] certChain = null;
	private ArrayList certList = new ArrayList();
	private CertStore certs = null;
	
	public String KEYSTORE;
	public String PSWD;
	
	/**
	 * Because this field is static, each verifyPWD call on any instance overwrites the alias that
	 * all instances then use in signMsg.
	 */
	public static String ALIAS;
	static {
		// The provider is registered once at class load, so the "BC" lookups in verifyPWD and the
		// CertStore creation can find it.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static String replaceBlank(String str) {

		// Strips every whitespace character, including CR and LF, so the Base64 signature becomes
		// a single unbroken line.
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(str);
		return m.replaceAll("");

	}

	public MD5SoftSign(String keystore) {
		KEYSTORE = keystore;
	}
	
	public void setPSWD(String pswd){
		PSWD = pswd;
	}
 
	/**
	 * Must run before signMsg, because it fills keystore, priv and the alias that signing reads.
	 */
	public int verifyPWD() {
		try {
			keystore = KeyStore.getInstance("PKCS12", "BC");
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			return -1;
		} catch (NoSuchProviderException e2) {
			e2.printStackTrace();
			return -2;
		}

		Enumeration em = null;
		try {
			keystore.load(new FileInputStream(KEYSTORE),
					PSWD.toCharArray());
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return -3;
		} catch (CertificateException e1) {
			e1.printStackTrace();
			return -4;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// FileNotFoundException is caught before IOException, so a missing file yields -5.
			// Other read failures, including a password the keystore rejects, yield -6.
			return -5;
		} catch (IOException e1) {
			e1.printStackTrace();
			return -6;
		}

		try {
			// Walks every alias and keeps only the last one, so a keystore holding several entries
			// signs with whichever alias the enumeration returns last.
			for (em = keystore.aliases(); em.hasMoreElements();) {
				ALIAS = em.nextElement().toString();
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return -7;
		}

		try {
			certChain = keystore.getCertificateChain(ALIAS);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return -8;
		}

		for (int i = 0; i < certChain.length; i++) {
			certList.add(certChain[i]);
		}
		try {
			certs = CertStore
					.getInstance("Collection", new CollectionCertStoreParameters(
							certList), "BC");
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			return -9;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return -10;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return -11;
		}
		// get the private key
		try {
			// The keystore password is also used to unlock the private key entry.
			priv = (PrivateKey) keystore.getKey(ALIAS, PSWD
					.toCharArray());
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return -12;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return -13;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return -14;
		}
		return 0;
	}

	public MD5SoftSign(String keystore, String pwd) {
		KEYSTORE = keystore;
		 PSWD = pwd;
	}

	public static String EncodeBase64String(byte[] srcBytes) {

		return Base64.toBase64String(srcBytes);

	}
	public static byte[] DecodeBase64String(String base64Src) throws IOException {

		return Base64.decode(base64Src);

	}
	/**
	 * On success, stores the whitespace-free Base64 signature in signedData and the signer
	 * certificate as PEM text in userSignCert, then returns 0.
	 */
	public int signMsg(byte[] srcBytes, int cspVersion) {
		Signature sig = null;
		try {
			sig = Signature.getInstance("MD5WithRSA");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
			return -15;
		}
		try {
			sig.initSign(priv);
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
			return -16;
		}
		try {
			sig.update(srcBytes);
		} catch (SignatureException e) {
			e.printStackTrace();
			return -17;
		}
		byte[] signature = null;
		try {
			signature = sig.sign();
		} catch (SignatureException e) {
			e.printStackTrace();
			return -18;
		}
		setSignedData (replaceBlank(EncodeBase64String(signature)));
		try {
			// The certificate is looked up by the same static alias, so it matches priv only if no
			// other instance has loaded a different keystore since this one's verifyPWD.
			storecert = keystore.getCertificate(ALIAS);
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			return -19;
			
		}
		
		
		
		try {
			// Wraps the DER-encoded certificate in PEM header and footer lines; the Base64 body
			// between them is a single line.
			setUserSignCert(new StringBuilder("-----BEGIN CERTIFICATE-----\n")
					.append(EncodeBase64String(storecert
							.getEncoded())).append("\n-----END CERTIFICATE-----").toString());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return -20;
		}
		
		return 0;
	}



	public String getSignedData() {
		return signedData;
	}

	public void setSignedData(String signedData) {
		this.signedData = signedData;
	}

	public String getUserSignCert() {
		return userSignCert;
	}

	public void setUserSignCert(String userSignCert) {
		this.userSignCert = userSignCert;
	}

	

}
