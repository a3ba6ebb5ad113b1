package com.selbezo.core.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A callback's hooks answer under every name of the hook, also when one name calls another. */
public class CallbackAliasesTest {

    private boolean finishing;
    private final StringBuilder got = new StringBuilder();

    /** The screens' pattern: the cancel hook calls isFinishing() unqualified, inside the callback. */
    private ApiCallback2<String> screenCallback() {
        return new ApiCallback2<String>() {
            @Override
            public boolean isCanceled() {
                return isFinishing() || finishing;
            }

            @Override
            public void onApiSuccess(String result) {
                if (isFinishing()) {
                    return;
                }
                got.append(result);
            }
        };
    }

    @Test
    public void aHookCallingAnotherNameOfItselfAnswersInsteadOfLooping() {
        ApiCallback2<String> callback = screenCallback();
        assertFalse(callback.isDetached());
        callback.onSuccess("page1");
        assertEquals("page1", got.toString());

        finishing = true;
        assertTrue(callback.isDetached());
        assertTrue(callback.isCancelled());
    }
}
