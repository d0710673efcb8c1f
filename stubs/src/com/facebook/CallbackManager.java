// Stand-in for Facebook's CallbackManager: the stand-in login answers its callback directly, so no activity result is Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            // This manager never handles a result, unlike the SDK's, which passes Facebook's
            // results to the registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
