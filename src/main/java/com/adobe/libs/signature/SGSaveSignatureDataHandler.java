/*
 * Callbacks reporting a saved signature's ID and the end of saving.
 */
package com.adobe.libs.signature;

abstract class SGSaveSignatureDataHandler {

    public abstract void onSignatureDataSaved(String signatureID);
    public abstract void onCompletion();
}
