/*
 * Checks whether one entry of a signed JAR was signed by a certificate with an accepted common
 * name and whether that signer's chain validates under PKIX, returning the result as a process
 * exit code. doVerify drives the work: extractEntryCerts reads the entry so the JAR verifier can
 * attach its certificates, certHasCN matches the first certificate's CN, then createCertPath and
 * createPKIXParams build the chain and the trust anchors for CertPathValidator. Each helper prints
 * its own error and returns null, and doVerify maps that null to an exit code.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class NCJarVerify {

  /**
   * Exit codes from doVerify, passed to System.exit by main; 0 means the chain validated.
   */
  public static final int CERT_VALID = 0;
  public static final int BAD_INPUT = 1;
  public static final int CN_MISMATCH = 2;
  public static final int PKIX_ERR = 3;
  public static final int CERT_INVALID = 4;
  public static final int CERT_EXPIRED = 5;

  public static void main (String argv[]) {

    if ( argv.length < 3 ) {
      System.err.println("usage: NCJarVerify <jar_filename> <jar_entry> <match_cns> [ignoreexpired]");
      return;
    }

    String jar_filename  = argv[0];
    String entry_name    =argv[1];
    // Accepted CNs are given as one colon-separated argument, so "A:B" accepts either A or B.
    String match_cns[]   = argv[2].split(":");
    boolean ignore_expired = false;

    // Only the exact word "ignoreexpired" is allowed as a fourth argument; anything else prints
    // usage and stops.
    if ( argv.length >3 ) {
      if ( argv[3].equals("ignoreexpired") ) {
	ignore_expired = true;
      }
      else {
	System.err.println("usage: NCJarVerify <jar_filename> <jar_entry> <match_cns> [ignoreexpired]");
	return;
      }
    }


    System.exit(doVerify(jar_filename, entry_name, match_cns, ignore_expired));

  }


  public static int doVerify(String jar_filename, String entry_name, String match_cns[], boolean ignore_expired) {
    Object jarCerts[] =
      extractEntryCerts(jar_filename, entry_name);

    if ( jarCerts == null ) {
      System.err.println("jarCerts is null");
      return BAD_INPUT;
    }


    //checking common names
    int i=0;
    while (i<match_cns.length && (!certHasCN((X509Certificate)jarCerts[0], match_cns[i]))) i++;

    if ( i==match_cns.length ) {
      System.err.println("Object is not signed by given CN");
      return CN_MISMATCH;
    }


    CertPathValidator cpv = null;
    try {
      cpv = CertPathValidator.getInstance("PKIX");
    }
    catch(NoSuchAlgorithmException nsae) {
      System.err.println("Invalid algorithm for the validator: " + nsae.getMessage());
      return PKIX_ERR;
    }


    CertPath cp = createCertPath(jarCerts);
    if (cp == null) return PKIX_ERR;

    PKIXParameters params = createPKIXParams();
    if (params == null) return PKIX_ERR;



    // Validating at the midpoint of the first certificate's validity period lets an expired or
    // not-yet-valid signer pass; the other chain certificates are also checked at that date.
    if ( ignore_expired ) {
      Date valid_date = certGetValidDate((X509Certificate)jarCerts[0]);
      params.setDate(valid_date);
    }


    try {
      cpv.validate(cp, params);
      System.out.println("Certificate is valid");
      return CERT_VALID;
    }
    catch(CertPathValidatorException cpve) {
      String msg = cpve.getMessage();
      System.out.println("Validation failure, cert[" + cpve.getIndex() +"] :"
                         + msg);
      // The exception message text decides the code, so expiry-style and name-chaining failures
      // return CERT_EXPIRED and every other path failure returns CERT_INVALID.
      if ((msg.indexOf("timestamp check failed") >= 0) ||
          (msg.indexOf("validity check failed") >= 0) ||
          (msg.indexOf("subject/issuer name chaining check failed") >= 0)) {
          return CERT_EXPIRED;
      }
      else
	return CERT_INVALID;
    }
    catch(InvalidAlgorithmParameterException iape) {
      System.out.println("Invalid algorithm: " + iape.getMessage());
      return PKIX_ERR;
    }
  }


  private static boolean certHasCN(X509Certificate	cert,
                                   String		match_cn) {

    String cert_dn = cert.getSubjectX500Principal().getName();

    // getName returns the RFC 2253 form, so only the first "CN=" is used and its value runs to the
    // first comma not preceded by a backslash.
    int cn_idx = cert_dn.indexOf("CN=");
    if ( cn_idx < 0 )
      return false;
    cn_idx += 3;

    // skip escaped commas inside the CN value
    int comma_idx = cert_dn.indexOf(',',cn_idx);
    // For "CN=Foo\, Inc,O=Bar" the first comma follows a backslash, so the scan moves on and the
    // CN becomes "Foo\, Inc", compared verbatim with the escape kept.
    while (comma_idx>0 && cert_dn.charAt(comma_idx-1) == '\\')
      comma_idx = cert_dn.indexOf(',',comma_idx+1);
    if (comma_idx < 0)
      comma_idx = cert_dn.length();

    String cert_cn = cert_dn.substring(cn_idx, comma_idx);

    return cert_cn.equals(match_cn);

  }


  /* returns the midpoint of the certificate's validity period */
  private static Date certGetValidDate(X509Certificate	cert) {

    Date end = cert.getNotAfter();
    Date begin = cert.getNotBefore();

    // Halving the span before adding avoids summing two large millisecond values; notBefore 1000
    // and notAfter 3000 give 2000.
    return new Date(begin.getTime() + (end.getTime() - begin.getTime()) / 2);
  }

  /* returns the array of certificates (X509 certificate chain) or null
  */
  private static Object[] extractEntryCerts(String jar_filename,
					    String entry_name) {

    JarFile jarFile;
    try {
      // Opening with verification enabled is what makes the entry's certificates available after
      // it is read.
      jarFile = new JarFile(jar_filename, true);
    }
    catch(Exception e) {
      System.err.println("Failed to open the JAR file: " + e);
      return null;
    }

    JarEntry je = jarFile.getJarEntry(entry_name);

    InputStream jarIn;
    try {
      jarIn = jarFile.getInputStream(je);
    }
    catch(Exception e) {
      System.err.println("Failed to get the input stream for the JAR entry: " + e);
      try { jarFile.close(); } catch (IOException ioe) { }
      return null;
    }

    // the entry must be read fully before its certificates are available
    byte read_buf[] = new byte[256];
    try {
      while (jarIn.read(read_buf) >=0 ) ;
      // getCertificates is called after the file is closed; the entry object keeps what
      // verification attached.
      jarFile.close();
    }
    catch(Exception e) {
      System.err.println("Error while reading the JAR entry: " + e);
      try { jarFile.close(); } catch (IOException ioe) { }
      return null;
    }

    Object jarCerts[] = je.getCertificates();
    // A null result means the entry carries no signature, which doVerify reports as BAD_INPUT.
    if (jarCerts == null) {
      System.err.println("The JAR entry is not signed");
      return null;
    }
    return jarCerts;
  }


  /* returns the path to the beginning of the x509 chain or null, if
     error occurred
  */
  private static CertPath createCertPath(Object[] certs) {
    try {
      // The path keeps the array order, so it begins with the certificate whose CN was checked.
      List cl = Arrays.asList(certs);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      return cf.generateCertPath(cl);
    }
    catch(Exception e) {
      System.err.println("Exception while creating the certificate path: " + e);
      return null;
    }
  }


  /* creates parameters, that set validation rules necessary for the
     certificate chain to be accepted.
     Returns the PKIXParameters structure or 'null' if error occurred.
  */
  private static PKIXParameters createPKIXParams() {
    try {


      // Trust anchors come from the running JRE's cacerts keystore.
      String filename = (System.getProperty("java.home") + ("/lib/security/cacerts").replace('/',
                                                                                             File.separatorChar));
      KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      String password = "changeit";
      try (FileInputStream is = new FileInputStream(filename)) {
        keystore.load(is, password.toCharArray());
      } catch (IOException ioe) {
        // If loading with the first password fails with an IOException, the file is reopened and
        // loaded again with a second password; a second failure reaches the outer catch and yields
        // null.
        password = "changeme";
        try (FileInputStream is = new FileInputStream(filename)) {
          keystore.load(is, password.toCharArray());
        }
      }

      PKIXParameters params = new PKIXParameters(keystore);
      // Revocation is not checked, so the result depends only on the chain, the trust anchors and
      // the validation date.
      params.setRevocationEnabled(false);
      return(params);
    }
    catch(Exception e) {
      System.err.println("Exception occurred while setting up the validation parameters: " + e);
      return null;
    }
  }
}
