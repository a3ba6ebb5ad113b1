// Stand-in for the game launcher's advertising manager: an ad service, not rebuilt; the launcher
// hands none out.
package com.selbezo.advertising;

public interface IMMAdvertisingManager {
}
