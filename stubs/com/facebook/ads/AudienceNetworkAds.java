// Stand-in for the Meta Audience Network SDK (not the real SDK): SDK init, which answers success.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final boolean success;
        private final String message;

        public InitResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike the real SDK, which does the actual setup and can report failure, this always
         * answers success, and does nothing without a listener.
         */
        public void initialize() {
            InitListener target = listener;
            if (target != null) {
                new Handler(Looper.getMainLooper()).post(
                        () -> target.onInitialized(new InitResult(true, "Initialized")));
            }
        }
    }
}
