/*
 * Declares a one-method callback whose boxed Boolean argument may be null.
 */
package com.ixvorix;

interface OnUpdatedConsentInfoListener {
    void onFinished(Boolean isShowAdGDPRTerms);
}
