package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * Determine whether JRebel DI should support VSCode.
 */
public class VSCodeSupport {

  /**
   * Both settings are read once at class load, defaulting to true and 300 ms; later config changes
   * are not seen.
   */
  private static final boolean VS_CODE_SUPPORTED = RebelConf.getBooleanOrDefault("rebel.di.vscode.supported", true);

  /**
   * Delay in milliseconds before resuming after a hot code replace.
   */
  private static final int VSCODE_POST_HCR_RESUME_DELAY_MS = RebelConf.getInteger("rebel.di.post.hcr.resume.delay.ms", 300);

  public static boolean isVsCodeSupported() {
    return VS_CODE_SUPPORTED;
  }

  public static int getVscodePostHcrResumeDelayMs() {
    return VSCODE_POST_HCR_RESUME_DELAY_MS;
  }

}
