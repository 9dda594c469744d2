// Stand-in for the Egret runtime's INativePlayer (an engine, not rebuilt here): only the callback
// type that external interfaces are given.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
