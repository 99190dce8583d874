/*
 * Builds fixture jars with the JDK's keytool and jarsigner and checks the outcome codes that
 * NCJarVerify.doVerify returns for each one, along with how main handles bad arguments and its
 * exit status. makeFixtures runs once, before any test, and works in this order: write an unsigned
 * jar, create a test CA and the signer keys in keys.p12, mirror the JDK home, then sign copies of
 * the plain jar. Every keytool and jarsigner call runs with dir as its working directory, so the
 * relative names keys.p12, ca.cer and the .csr/.cer files all resolve there. The tests share the
 * static jar paths, and java.home stays redirected until restoreHome puts it back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* Keys, certificates and signed jars are made here with the JDK's keytool and jarsigner;
   java.home points at a copy of the JDK home whose lib/security/cacerts holds only the test CA. */
class NCJarVerifyTest {

  static final String ENTRY = "data.txt";
  static final String CN = "Signer\\, Inc";
  static final String[] CNS = {"Other", CN};
  static final String DNAME = "CN=" + CN + ", O=Test";

  static Path dir;
  static String realHome;
  static String plainJar, signerJar, expiredJar, selfJar;

  @BeforeAll
  static void makeFixtures() throws Exception {
    // The path is made absolute because it is both the child processes' working directory and the
    // base for the jar paths handed to doVerify.
    dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "fixtures").toAbsolutePath();
    realHome = System.getProperty("java.home");
    plainJar = dir.resolve("plain.jar").toString();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(plainJar))) {
      out.putNextEntry(new ZipEntry(ENTRY));
      out.write("signed data".getBytes());
    }

    // The CA starts five years back and lasts 3650 days, so it is valid now and spans both issued
    // certificates.
    keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-startdate", "-5y", "-validity", "3650");
    keytool("-exportcert", "-alias", "ca", "-file", "ca.cer");
    issued("signer", "-1d", "365");
    // Starting three years back and lasting 365 days, this certificate ran out about two years
    // ago, while its issuer is still valid.
    issued("expired", "-3y", "365");
    keytool("-genkeypair", "-alias", "self", "-dname", DNAME);

    // Only the cacerts path is left unlinked, so the importcert below creates a fresh keystore
    // there instead of writing through a link into the real JDK.
    Path security = mirror(Path.of(realHome), dir.resolve("home"), "lib/security/cacerts");
    keytool("-importcert", "-noprompt", "-alias", "ca", "-file", "ca.cer",
            "-keystore", security.resolve("cacerts").toString());
    // This is set after the keytool calls and before signing. The tools still run from realHome in
    // their own processes, so the property change reaches only code in this JVM.
    System.setProperty("java.home", dir.resolve("home").toString());
    signerJar = signed("signer");
    expiredJar = signed("expired");
    selfJar = signed("self");
  }

  @AfterAll
  static void restoreHome() {
    System.setProperty("java.home", realHome);
  }

  /* a key pair whose certificate the test CA issues from the given start, for the given days */
  static void issued(String alias, String start, String days) throws Exception {
    keytool("-genkeypair", "-alias", alias, "-dname", DNAME);
    keytool("-certreq", "-alias", alias, "-file", alias + ".csr");
    keytool("-gencert", "-alias", "ca", "-infile", alias + ".csr", "-outfile", alias + ".cer",
            "-startdate", start, "-validity", days);
    keytool("-importcert", "-alias", alias, "-file", alias + ".cer");
  }

  /* links every file of from into to, but the one at keep's path, whose directories are made; returns keep's directory */
  static Path mirror(Path from, Path to, String keep) throws Exception {
    Files.createDirectories(to);
    String[] parts = keep.split("/", 2);
    for (File f : from.toFile().listFiles()) {
      // If keep names this entry and has no deeper part, the entry is skipped rather than linked.
      if (f.getName().equals(parts[0])) {
        if (parts.length > 1) return mirror(f.toPath(), to.resolve(parts[0]), parts[1]);
      }
      else Files.createSymbolicLink(to.resolve(f.getName()), f.toPath());
    }
    return to;
  }

  static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(realHome + "/bin/keytool", "-keystore", "keys.p12", "-storepass", "changeit", "-keyalg", "RSA"));
    cmd.addAll(Arrays.asList(args));
    run(cmd);
  }

  static String signed(String alias) throws Exception {
    String jar = dir.resolve(alias + ".jar").toString();
    run(List.of(realHome + "/bin/jarsigner", "-keystore", "keys.p12", "-storepass", "changeit",
                "-signedjar", jar, plainJar, alias));
    return jar;
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    // The merged output is read before waitFor so that a full pipe cannot stall the child.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), cmd + "\n" + out);
  }

  @Test
  void trustedSignerWithListedCnIsValid() throws Exception {
    assertEquals(NCJarVerify.CERT_VALID, NCJarVerify.doVerify(signerJar, ENTRY, CNS, false));
  }

  @Test
  void cnOutsideTheListIsMismatch() throws Exception {
    assertEquals(NCJarVerify.CN_MISMATCH, NCJarVerify.doVerify(signerJar, ENTRY, new String[] {"Other"}, false));
    // the CN runs on past its escaped comma
    assertEquals(NCJarVerify.CN_MISMATCH, NCJarVerify.doVerify(signerJar, ENTRY, new String[] {"Signer\\"}, false));
  }

  @Test
  void missingOrUnsignedEntryIsBadInput() throws Exception {
    assertEquals(NCJarVerify.BAD_INPUT, NCJarVerify.doVerify(signerJar, "absent.txt", CNS, false));
    assertEquals(NCJarVerify.BAD_INPUT, NCJarVerify.doVerify(plainJar, ENTRY, CNS, false));
    // a run exits with the outcome
    Process p = new ProcessBuilder(realHome + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   "NCJarVerify", plainJar, ENTRY, CN).redirectErrorStream(true).start();
    // The output is drained so the child cannot block on a full pipe before it exits.
    p.getInputStream().readAllBytes();
    assertEquals(NCJarVerify.BAD_INPUT, p.waitFor());
  }

  @Test
  void chainReachingNoAnchorIsInvalid() throws Exception {
    assertEquals(NCJarVerify.CERT_INVALID, NCJarVerify.doVerify(selfJar, ENTRY, CNS, false));
  }

  @Test
  void expiredSignerIsExpiredUnlessIgnored() throws Exception {
    assertEquals(NCJarVerify.CERT_EXPIRED, NCJarVerify.doVerify(expiredJar, ENTRY, CNS, false));
    assertEquals(NCJarVerify.CERT_VALID, NCJarVerify.doVerify(expiredJar, ENTRY, CNS, true));
  }

  @Test
  void badArgumentsPrintUsage() {
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buf, true));
    try {
      NCJarVerify.main(new String[] {"a.jar", ENTRY});
      NCJarVerify.main(new String[] {"a.jar", ENTRY, "CN", "ignore"});
    }
    finally {
      System.setErr(err);
    }
    // With a limit of -1, split keeps trailing empty pieces, so the piece count minus one equals
    // the number of matches. For example, two usage lines give three pieces, which means one usage
    // line per bad call.
    assertEquals(2, buf.toString().split("usage: NCJarVerify", -1).length - 1, buf.toString());
  }
}
