/*
 * Stand-in for the security provider that unlimited.util.Rsync registers (the published one is not served):
 * it supplies the MD4 digest, which the JDK lacks, from BouncyCastle.
 */
package org.A.A;

import java.security.Provider;

public class C extends Provider
{
  @SuppressWarnings("deprecation")
  public C()
  {
    super("RdiffMD4", 1.0, "MD4 digest for rdiff signatures");
    put("MessageDigest.MD4", org.bouncycastle.jcajce.provider.digest.MD4.Digest.class.getName());
  }
}
