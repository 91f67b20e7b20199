/*
 * A core built with null activity, SDK type and listener container.
 */
package jp.valdelix.sdk.common.adview;

public class DefaultAdViewCore extends AdViewCore {
  protected DefaultAdViewCore() {
    super(null, null, null);
  }
}
