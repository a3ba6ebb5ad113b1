// Stand-in: the exception observer of the game launcher's own Rhino build (Rhino 1.7.14, which the
// app uses, has none). ScriptManager (the host stand-in) keeps it and hands it the message of each
// error a script raises.
package org.mozilla.javascript.observe;

public interface ExceptionObserve {
    void obtainMessage(String message);
}
